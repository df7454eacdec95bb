package com.jalroto.amsu_lib_ble2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ble.ble.BleService;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants.DeviceBindType;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants.MsgEventType;
import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.BaseDataUtil;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.DeviceCmdUtil;
import com.jalroto.amsu_lib_ble2.util.FileWriteHelper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleServiceProxyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BleServiceProxy proxy = BleServiceProxy.getInstance();
    private final List<MessageEvent> events = new ArrayList<>();
    private final Owner owner = new Owner();

    /** BleMainProxy's part, recorded. */
    static class Owner implements BleCallbackImp {
        String connected;
        String disconnected;
        BleDevice saved;

        public void connectSuccess(String mac) {
            connected = mac;
        }

        public void disconnect(String mac) {
            disconnected = mac;
        }

        public void connectError(String mac) {
        }

        public void connectTimeout(String mac) {
        }

        public void saveBleDevice(BleDevice bleDevice) {
            saved = bleDevice;
        }
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
        BleConstants.bleConfiguration = new BleConfiguration(30, true, 1, "1001", StatusConstants.LoginWay.phone);
        BleService service = Robolectric.setupService(BleService.class);
        proxy.setBleService(service.onBind(null), false, owner);
    }

    @After
    public void tearDown() {
        proxy.disconnect(BleService.bandMac());
        EventBus.getDefault().unregister(this);
        System.clearProperty("band.silent");
        BleMainProxy.BLE_CUR_CONNECT = null;
        BleConstants.bleConfiguration = null;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private List<Integer> values(MsgEventType type) {
        List<Integer> out = new ArrayList<>();
        for (MessageEvent e : events) {
            if (e.messageType == type) out.add(e.singleValue);
        }
        return out;
    }

    private MessageEvent last(MsgEventType type) {
        MessageEvent found = null;
        for (MessageEvent e : events) {
            if (e.messageType == type) found = e;
        }
        return found;
    }

    @Test
    public void heartRateFrameBecomesSynthesizeEvent() {
        proxy.bandCallback.onCharacteristicChanged("C0:00:00:00:00:09", BleConstants.DEVICE_CHAR_UUID_3,
                new byte[]{'H', 'R', (byte) 150, (byte) 172, 17, 0, 6, 0});

        MessageEvent e = last(MsgEventType.msgType_Synthesize);
        assertNotNull(e);
        assertEquals(150, e.Synthesize.hr);
        assertEquals(172, e.Synthesize.stride);
        assertEquals(17, e.Synthesize.step);
        assertEquals(6, e.Synthesize.time);
        assertEquals("C0:00:00:00:00:09", e.address);
    }

    /** Raw samples go to the before listener and into the file EcgParseManager reads; filtered ones to the after listener. */
    @Test
    public void ecgFrameReachesListenersAndRecording() throws Exception {
        File file = new File(tmp.getRoot(), "run.ecg");
        proxy.startRecording(file.getPath(), null);
        final int[][] got = new int[2][];
        proxy.setBeforeFilterbleDataChangeListener(new BleServiceProxy.BleDataChangeListener() {
            public void onBleDataChange(int[] data) {
                got[0] = data;
            }
        });
        proxy.setAfterFilterbleDataChangeListener(new BleServiceProxy.BleDataChangeListener() {
            public void onBleDataChange(int[] data) {
                got[1] = data;
            }
        });
        proxy.bandCallback.onCharacteristicChanged("C0:00:00:00:00:09", BleConstants.DEVICE_CHAR_UUID_3,
                new byte[]{'E', 'C', 7, (byte) 0xE8, 0x03, 0x00, (byte) 0xFF, 0x2C, 0x01});
        String[] paths = proxy.stopRecording();
        proxy.setBeforeFilterbleDataChangeListener(null);
        proxy.setAfterFilterbleDataChangeListener(null);

        assertArrayEquals(new int[]{1000, -256, 300}, got[0]);
        assertEquals(3, got[1].length);
        assertEquals(2, paths.length);
        assertEquals(file.getPath(), paths[0]);
        assertTrue(new File(paths[1]).exists());
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        assertEquals(150, FileWriteHelper.readEcgFileHead(in).sampleFre);
        byte[] rest = new byte[in.available()];
        in.readFully(rest);
        in.close();
        assertEquals(6, rest.length);
        assertEquals(-256, BaseDataUtil.getShortByTwoBytes(rest[2], rest[3]));
    }

    /** A band not bound yet: bind started (0), bound (1), the device saved with the user's bind type, data; then released (3). */
    @Test
    public void newBandIsBoundSavedStreamsAndIsReleased() {
        BleDevice device = new BleDevice("band", "", BleService.bandMac(), BleService.bandName(), 1, -50);
        BleMainProxy.BLE_CUR_CONNECT = device;
        assertTrue(proxy.connect(BleService.bandMac(), false));
        idle(1);

        assertEquals(BleService.bandMac(), owner.connected);
        assertEquals(2, values(MsgEventType.msgType_Bind).size());
        assertEquals(StatusConstants.BIND_START, (int) values(MsgEventType.msgType_Bind).get(0));
        assertEquals(StatusConstants.BIND_SUCCESS, (int) values(MsgEventType.msgType_Bind).get(1));
        assertFalse(StatusConstants.IN_BIND);
        assertSame(device, owner.saved);
        assertEquals(1, device.getBindType());              // bindByPhone
        assertNotNull(last(MsgEventType.msgType_DEVICE_INFO));
        assertNotNull(device.getSoftWareVersion());

        idle(2);
        assertEquals(75, last(MsgEventType.msgType_Synthesize).Synthesize.hr);
        // what the band now advertises reads as bound by this user, and by another for someone else
        assertEquals(DeviceBindType.bindByPhone, BleUtil.getBindType(BleService.advertisingData()));
        BleConstants.bleConfiguration = new BleConfiguration(30, true, 1, "1002", StatusConstants.LoginWay.phone);
        assertEquals(DeviceBindType.bindByOther, BleUtil.getBindType(BleService.advertisingData()));

        BleMainProxy.BLE_CUR_CONNECT = null;
        DeviceCmdUtil.sendReleaseBle(BleService.bandMac());
        idle(1);
        assertEquals(StatusConstants.BIND_RELIEVE, (int) values(MsgEventType.msgType_Bind).get(2));
        assertEquals(DeviceBindType.bindByNO, BleUtil.getBindType(BleService.advertisingData()));
    }

    /** A band that never answers the bind: bind failed (2) after 30 s and the link closed. */
    @Test
    public void unansweredBindFailsAfterTimeout() {
        System.setProperty("band.silent", "true");
        BleMainProxy.BLE_CUR_CONNECT = new BleDevice("band", "", BleService.bandMac(), BleService.bandName(), 1, -50);
        proxy.connect(BleService.bandMac(), false);
        idle(29);
        assertEquals(1, values(MsgEventType.msgType_Bind).size());
        assertTrue(StatusConstants.IN_BIND);

        idle(2);
        assertEquals(StatusConstants.BIND_FAIL, (int) values(MsgEventType.msgType_Bind).get(1));
        assertEquals(BleService.bandMac(), owner.disconnected);
        assertFalse(StatusConstants.IN_BIND);
    }
}
