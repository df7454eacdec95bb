/*
 * Verifies the byte frames DeviceCmdUtil writes for binding and for user info, by capturing them
 * through a BleService binder installed in BleServiceProxy. The fake send keeps the last payload
 * and returns true only for the device write characteristic, so a true result also shows the frame
 * went to that characteristic. Each test sets the shared BleConstants.bleConfiguration, which
 * tearDown clears so that no test sees another's user.
 */
package com.jalroto.amsu_lib_ble2.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ble.ble.BleService;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants.LoginWay;
import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;

import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceCmdUtilTest {
    private static final String MAC = "C0:00:00:00:00:01";
    private byte[] sent;

    @Before
    public void setUp() {
        BleService service = Robolectric.setupService(BleService.class);
        BleService.LocalBinder wire = service.new LocalBinder() {
            @Override
            public boolean send(String mac, UUID s, UUID c, byte[] data, boolean withResponse) {
                sent = data;
                return BleConstants.DEVICE_WRITE_CHAR_UUID.equals(c);
            }
        };
        BleServiceProxy.getInstance().setBleService(wire, false, null);
    }

    @After
    public void tearDown() {
        BleConstants.bleConfiguration = null;
    }

    @Test
    public void bindFrameIsHeaderSixteenIdBytesAndLoginWay() {
        BleConstants.bleConfiguration = new BleConfiguration(30, true, 1, "12345", LoginWay.WeiXin);
        assertTrue(DeviceCmdUtil.bingDevice(MAC));

        assertEquals(20, sent.length);
        assertArrayEquals(new byte[]{0x41, 0x37, 0x2B}, Arrays.copyOfRange(sent, 0, 3));
        byte[] id = Arrays.copyOfRange(sent, 3, 19);
        // The 16 id bytes are the first 16 of the AES encryption of the user id; the neighbouring
        // id 12346 must give other bytes, so the frame really depends on the id.
        assertArrayEquals(Arrays.copyOf(AesEncodeUtil.encryptReturnBytes("12345"), 16), id);
        assertFalse(Arrays.equals(Arrays.copyOf(AesEncodeUtil.encryptReturnBytes("12346"), 16), id));
        // The last byte is the login way, expected to be 0x02 for WeiXin.
        assertEquals(0x02, sent[19]);
    }

    @Test
    public void userInfoFrameCarriesOneByteEach() {
        BleConfiguration user = new BleConfiguration(30, true, 2, "12345", LoginWay.phone);
        user.height = 175.9f;
        user.weight = 60;
        BleConstants.bleConfiguration = user;
        assertTrue(DeviceCmdUtil.sendUserInfo(MAC));
        // 0x1E is 30, 0xAF is 175 and 0x3C is 60: height 175.9 goes in truncated, not rounded,
        // since 176 would be 0xB0.
        assertArrayEquals(new byte[]{0x43, 0x36, 0x2B, 0x01, 0x1E, (byte) 0xAF, 0x3C}, sent);
    }
}
