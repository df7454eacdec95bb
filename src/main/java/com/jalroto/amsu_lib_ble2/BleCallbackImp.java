package com.jalroto.amsu_lib_ble2;

import com.jalroto.amsu_lib_ble2.entity.BleDevice;

/**
 * What BleServiceProxy tells its owner (BleMainProxy) about a link, on the main thread.
 */
public interface BleCallbackImp {
    /** The link to mac is up. */
    void connectSuccess(String mac);

    /** The link to mac is down (lost, or closed on request). */
    void disconnect(String mac);

    /** The link to mac could not be made (the Bluetooth stack answered with an error). */
    void connectError(String mac);

    /** No answer from mac within the connect timeout. */
    void connectTimeout(String mac);

    /** The band at this device accepted the user: keep it (and its versions) among the bound devices. */
    void saveBleDevice(BleDevice bleDevice);
}
