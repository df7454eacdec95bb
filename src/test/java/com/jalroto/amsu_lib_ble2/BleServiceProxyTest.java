/*
 * Feeds fake band notifications to the BleServiceProxy singleton's bandCallback and checks the
 * results. A heart-rate frame must become a Synthesize MessageEvent on the default EventBus, and
 * an ECG frame must reach the raw and filtered listeners and a recording file. Before each test
 * the instance subscribes to the bus, and after it unsubscribes, so events collects every
 * MessageEvent sent in between. The ECG test clears both listeners after stopping the recording,
 * so the shared proxy carries no listeners into later tests.
 */
package com.jalroto.amsu_lib_ble2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants.MsgEventType;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.util.BaseDataUtil;
import com.jalroto.amsu_lib_ble2.util.FileWriteHelper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleServiceProxyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same instance serves every test, so listeners or a recording set on it persist until
     * reset.
     */
    private final BleServiceProxy proxy = BleServiceProxy.getInstance();
    private final List<MessageEvent> events = new ArrayList<>();

    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Scans the whole list and keeps overwriting, so the latest matching event wins; returns null
     * when none arrived.
     */
    private MessageEvent last(MsgEventType type) {
        MessageEvent found = null;
        for (MessageEvent e : events) {
            if (e.messageType == type) found = e;
        }
        return found;
    }

    @Test
    public void heartRateFrameBecomesSynthesizeEvent() {
        // The bytes after the 'H','R' tag map to hr, stride, step and time as asserted below, and
        // the device address is copied onto the event.
        proxy.bandCallback.onCharacteristicChanged("C0:00:00:00:00:09", BleConstants.DEVICE_NOTIFY_CHAR_UUID,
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
        // Recording starts before the frame arrives so that its samples reach the file.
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
        // After the 'E','C' tag and one more byte, each byte pair is one sample read low byte
        // first. E8 03 gives 1000, 00 FF gives -256, and 2C 01 gives 300.
        proxy.bandCallback.onCharacteristicChanged("C0:00:00:00:00:09", BleConstants.DEVICE_NOTIFY_CHAR_UUID,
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
        // After the header come the raw samples at two bytes each. Three samples make 6 bytes, and
        // bytes 2 and 3 hold the second sample, -256.
        byte[] rest = new byte[in.available()];
        in.readFully(rest);
        in.close();
        assertEquals(6, rest.length);
        assertEquals(-256, BaseDataUtil.getShortByTwoBytes(rest[2], rest[3]));
    }
}
