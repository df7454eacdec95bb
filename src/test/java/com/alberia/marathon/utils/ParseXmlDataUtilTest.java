/*
 * Loads the province and city data bundled in the app's assets through ParseXmlDataUtil under
 * Robolectric, then checks the count, which entry comes first, and that each province's cities
 * belong to it.
 */
package com.alberia.marathon.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alberia.marathon.entity.ProvinceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParseXmlDataUtilTest {

    /** The area picker gets every provincial-level division, each with its own cities. */
    @Test
    public void provincesComeWithTheirCities() {
        List<ProvinceModel> provinces = ParseXmlDataUtil.parseXmlDataFromAssets(RuntimeEnvironment.getApplication());
        // The list must hold 34 entries with 北京市 first. A province with an empty city list fails,
        // and its name is the failure message.
        assertEquals(34, provinces.size());
        assertEquals("北京市", provinces.get(0).getName());
        for (ProvinceModel province : provinces) {
            assertFalse(province.getName(), province.getCityList().isEmpty());
            if (province.getName().equals("广东省")) {
                assertTrue(province.getCityList().contains("深圳市"));
                assertFalse(province.getCityList().contains("杭州市"));
            }
        }
    }
}
