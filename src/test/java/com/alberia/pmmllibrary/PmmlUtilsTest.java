package com.alberia.pmmllibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PmmlUtilsTest {

    private static Double calories(int hr, int sex, float weight) {
        return PmmlUtils.calculateCalorie(RuntimeEnvironment.getApplication(), hr, 160, sex, 175f, 80, 30, weight, 15f);
    }

    /** The asset is Keytel et al.'s heart-rate formula in kcal/min: a harder heart burns more. */
    @Test
    public void higherHeartRateBurnsMoreCalories() {
        Double easy = calories(100, 1, 70f);
        Double hard = calories(150, 1, 70f);
        // male, 30 years, 70 kg, HR 150: (-55.0969 + 0.6309*150 + 0.1988*70 + 0.2017*30) / 4.184
        assertEquals(14.222, hard, 0.001);
        assertTrue(hard > easy);
        // sex 2 is female: her equation, 60 kg at HR 150
        assertEquals(9.876, calories(150, 2, 60f), 0.001);
    }
}
