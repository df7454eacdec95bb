/*
 * Each overload builds a new MessageEvent of the given type, sets only the fields it takes and
 * posts it on EventBus.getDefault(), so every other field keeps its default: singleValue 0, the
 * rest null.
 */
package com.jalroto.amsu_lib_ble2.util;

import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts the module's MessageEvents on the default EventBus (see MessageEvent for what each type
 * carries).
 */
public class BleBusPostUtil {

    /**
     * For a scanned device: address is taken from its MAC, so subscribers can match it without the
     * device; a null device leaves both fields null.
     */
    public static void postBleDataOnBus(StatusConstants.MsgEventType type, BleDevice bleDevice) {
        MessageEvent event = new MessageEvent(type);
        event.bleDevice = bleDevice;
        if (bleDevice != null) {
            event.address = bleDevice.getMac();
        }
        EventBus.getDefault().post(event);
    }

    /** An event about the device at address. */
    public static void postBleDataOnBus(StatusConstants.MsgEventType type, String address) {
        MessageEvent event = new MessageEvent(type);
        event.address = address;
        EventBus.getDefault().post(event);
    }

    /**
     * Carries a state code or a percent in singleValue, such as 1 for connected or 3 for released.
     */
    public static void postBleDataOnBus(StatusConstants.MsgEventType type, int singleValue, String address) {
        MessageEvent event = new MessageEvent(type);
        event.singleValue = singleValue;
        event.address = address;
        EventBus.getDefault().post(event);
    }

    /**
     * The heart-rate frame goes into the event as the same object, not a copy.
     */
    public static void postBleDataOnBus(StatusConstants.MsgEventType type, SynthesizeEntity synthesize, String address) {
        MessageEvent event = new MessageEvent(type);
        event.Synthesize = synthesize;
        event.address = address;
        EventBus.getDefault().post(event);
    }

    /** An event whose data is text (msg). */
    public static void postBleMsgOnBus(StatusConstants.MsgEventType type, String msg, String address) {
        MessageEvent event = new MessageEvent(type);
        event.msg = msg;
        event.address = address;
        EventBus.getDefault().post(event);
    }
}
