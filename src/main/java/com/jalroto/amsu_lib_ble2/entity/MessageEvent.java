package com.jalroto.amsu_lib_ble2.entity;

import com.jalroto.amsu_lib_ble2.constants.StatusConstants;

/**
 * What the BLE module posts on the EventBus (BleBusPostUtil). messageType says which fields carry
 * data:
 * msgType_Connect: singleValue 0 disconnected, 1 connected, 2 timeout; address.
 * msgType_Bind: singleValue 0 bind started, 1 bound, 2 failed, 3 released, 4 bound by another
 * account (StatusConstants.BIND_*); address.
 * msgType_Device: bleDevice (a scanned device).
 * msgType_RELEASE: address of the released device.
 * msgType_BatteryPercent: singleValue (%).
 * msgType_Synthesize: Synthesize.
 * msgType_DEVICE_INFO: the current device's model and versions were read (BleMainProxy.BLE_CUR_CONNECT).
 * device_info: msg, the band's answer to the device-info command as text.
 * msgType_Offline_WIFI_Data: msg, "name,password" of the band's Wi-Fi, or "nodata".
 */
public class MessageEvent {
    public StatusConstants.MsgEventType messageType;
    public int singleValue;
    public String msg;
    public SynthesizeEntity Synthesize;
    public String address;
    public BleDevice bleDevice;

    public MessageEvent(StatusConstants.MsgEventType messageType) {
        this.messageType = messageType;
    }

    @Override
    public String toString() {
        return "MessageEvent{" + messageType + ", singleValue=" + singleValue + ", msg=" + msg
                + ", Synthesize=" + Synthesize + ", address=" + address + '}';
    }
}
