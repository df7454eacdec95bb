/*
 * Holds shared constants for the BLE layer: GATT service and characteristic UUIDs, the device
 * category codes that BleScanProxy gives to scanned devices, the name prefix DeviceAdapter uses to
 * pick a type label, and storage key names for WiFi settings. Some fields are mutable statics that
 * any class can change at runtime, such as bleConfiguration, oneSecondFrame and the WiFi flags.
 */
package com.jalroto.amsu_lib_ble2.constants;

import com.jalroto.amsu_lib_ble2.entity.BleConfiguration;

import java.util.UUID;

public class BleConstants {

    public static final short bleSupplyData = 500;
    /**
     * Chosen by BleScanProxy.createCurConnectDevice: names starting with "AMSU_P" get 2 (insole),
     * and every other name gets 1 (cloth).
     */
    public final static int sportType_Cloth = 1;
    public final static int sportType_Insole = 2;
    /**
     * Assigned to every scanned device whose name passes BleUtil.isSupportBindByHardware.
     */
    public final static int clothDeviceType_secondGeneration_AMSU_BindByHardware = 5;//心电衣设备类型
    /**
     * DeviceAdapter shows the ecgDevice_2 label for names starting with this prefix and
     * ecgDevice_1 for all other names.
     */
    public final static String ecgDevice = "AMSU_R";

    /*****心电衣服务********/
    public final static UUID DEVICE_SER_UUID = UUID.fromString(
            "6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * These seven UUIDs share one 128-bit base and differ only in the segment after the leading
     * 6e40, which runs from 0001 to 0007.
     */
    public final static UUID DEVICE_WRITE_CHAR_UUID = UUID.fromString(
            "6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID DEVICE_NOTIFY_CHAR_UUID = UUID.fromString(
            "6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID DEVICE_CHAR_UUID_4 = UUID.fromString(
            "6e400004-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID DEVICE_CHAR_UUID_5 = UUID.fromString(
            "6e400005-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID DEVICE_CHAR_UUID_6 = UUID.fromString(
            "6e400006-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID DEVICE_CHAR_UUID_7 = UUID.fromString(
            "6e400007-b5a3-f393-e0a9-e50e24dcca9e");
    /*****心电衣服务********/

    /**
     * 电池服务、信息服务的UUID
     *
     * **/
    public final static UUID READ_BATTERY_SER_UUID        = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * Bluetooth SIG Battery Level characteristic (0x2A19), read within the Battery Service
     * (0x180F) declared just above.
     */
    public final static UUID READ_BATTERY_CHAR_UUID       = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * Bluetooth SIG Device Information service (0x180A), which holds the three characteristics
     * below.
     */
    public final static UUID READ_INFO_SER_UUID           = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Hardware Revision String (0x2A27).
     */
    public final static UUID READ_HARDINFO_CHAR_UUID      = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    /**
     * Software Revision String (0x2A28).
     */
    public final static UUID READ_SOFTINFO_CHAR_UUID      = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    /**
     * Model Number String (0x2A24).
     */
    public final static UUID READ_MODELINFO_CHAR_UUID      = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    /**
     * Null until some code assigns it.
     */
    public static BleConfiguration bleConfiguration;

    //一秒数据帧个数
    public static int oneSecondFrame = 150;

    //不同版本异常值
    public static int EXCEPTION_V6_GAINK = 9830;


    public static String FORCED_FIRMWARE_KEY = "forcedFirmware";   //用来存储目标固件类型

    public static String BLE_WIFI_NAME_KEY = "wifi_name_key";  //暂存wifi名称
    public static String BLE_WIFI_PWD_KEY = "wifi_pwd_key";  //暂存wifi密码
    public static String IS_OPEN_OFFLINE_KEY = "is_open_offline_key";  //wifi是否开启了离线模式
    public static String HAS_SETTING_KEY = "has_setting_key";  //当前设备是否已经联网

    public static String TEMP_WIFI_PWD = ""; //编辑wifi是临时存储密码

    /**
     * Starts false and is not final, so it keeps whatever value was last written.
     */
    public  static boolean IS_WIFI_SET_SUCCESS = false; //是否设置wifi成功
}
