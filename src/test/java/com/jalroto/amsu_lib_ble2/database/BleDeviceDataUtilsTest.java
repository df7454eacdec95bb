/*
 * Checks that device records saved through BleDeviceDataUtils are still there for a newly built
 * instance on the same Robolectric context. It saves a scanned band, saves it again under a
 * lowercase MAC with bind details, and moves a second band to a new MAC with updateBleDevice. It
 * then expects a delete to be seen by yet another instance.
 */
package com.jalroto.amsu_lib_ble2.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.jalroto.amsu_lib_ble2.entity.BleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleDeviceDataUtilsTest {

    /**
     * The LE name ends with the MAC from index 15 on, its last two characters: "C0:00:00:00:00:01"
     * gives "AMSU_R-01".
     */
    private static BleDevice band(String mac) {
        return new BleDevice("band", "", mac, "AMSU_R-" + mac.substring(15), 1, -60);
    }

    @Test
    public void boundDevicesSurviveANewInstance() {
        Context context = RuntimeEnvironment.getApplication();
        BleDeviceDataUtils db = new BleDeviceDataUtils(context);
        db.saveBleDevice(band("C0:00:00:00:00:01"));        // found by a scan
        BleDevice bound = band("c0:00:00:00:00:01");         // the same band after its bind
        bound.setBindType(2);
        bound.setHardWareVersion("V1.2");
        db.saveBleDevice(bound);
        BleDevice second = band("C0:00:00:00:00:02");
        db.saveBleDevice(second);
        second.setMac("C0:00:00:00:00:03");                  // the list screen saw it under a new MAC
        db.updateBleDevice(second);

        BleDeviceDataUtils fresh = new BleDeviceDataUtils(context);
        // Two records, not three: the lowercase resave is expected to merge with the scanned
        // entry, and the update to replace the second band's record, so only its new MAC is found.
        assertEquals(2, fresh.getBleDeviceList().size());
        assertTrue(fresh.checkBleInDB(band("C0:00:00:00:00:03")));
        assertFalse(fresh.checkBleInDB(band("C0:00:00:00:00:02")));
        for (BleDevice d : fresh.getBleDeviceList()) {
            // equals is expected to match the lowercase bound band to the stored record, whose
            // bind type and hardware version must come from the later save.
            if (d.equals(bound)) {
                assertEquals(2, d.getBindType());
                assertEquals("V1.2", d.getHardWareVersion());
                assertEquals("AMSU_R-01", d.getLEName());
            }
        }

        // Deleting by the uppercase MAC is expected to remove the bound band, leaving only the
        // moved second band.
        fresh.deleteBleDevice(band("C0:00:00:00:00:01"));
        assertEquals(1, new BleDeviceDataUtils(context).getBleDeviceList().size());
    }
}
