package com.alberia.marathon.ui.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.alberia.marathon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The run screen's layout, shared by NewRunAct and RunAct: every view they look up is there with
 * the type they cast it to, and the screen opens on the big heart rate with the map hidden.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RunLayoutTest {

    @Test
    public void runLayoutHoldsWhatBothRunScreensLookUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.a_run, null);

        int[] images = {R.id.runStartFL, R.id.iv_shanghua, R.id.runEcgIb};
        for (int id : images) {
            assertTrue(root.findViewById(id) instanceof ImageView);
        }
        int[] texts = {R.id.tv_hr, R.id.tv_dis, R.id.tv_speed, R.id.tv_step, R.id.tv_cal,
                R.id.tv_show_hr, R.id.tv_show_hr_state};
        for (int id : texts) {
            assertTrue(root.findViewById(id) instanceof TextView);
        }
        assertTrue(root.findViewById(R.id.tv_time) instanceof Chronometer);
        // The map fragment is added into this container.
        assertTrue(root.findViewById(R.id.fragments) instanceof ViewGroup);
        int[] clickables = {R.id.left_layer, R.id.right_layer, R.id.hr_layer, R.id.iv_sound,
                R.id.iv_lock, R.id.heart_layer, R.id.top_layer, R.id.bottom_layer};
        for (int id : clickables) {
            assertTrue(root.findViewById(id) != null);
        }

        // swithTopView(false) is the state the run starts in.
        assertEquals(View.VISIBLE, root.findViewById(R.id.heart_layer).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.fragments).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tv_hr).getVisibility());
    }
}
