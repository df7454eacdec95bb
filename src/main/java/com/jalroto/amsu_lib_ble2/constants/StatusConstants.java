/*
 * Holds process-wide mutable status flags shared by the BLE classes, such as the connecting and
 * connected flags, bind and update state, and the current battery and heart-rate lists. It also
 * defines int codes for connection and binding results and enums for event-bus message types,
 * device bind types and login ways. In the code shown, BleScanProxy reads BLE_CONNECT, sets and
 * clears BLE_CONNECT_ING, and posts msgType_Device. DeviceAdapter reads BLE_CONNECT to decide
 * which row shows as connected.
 */
package com.jalroto.amsu_lib_ble2.constants;

import java.util.ArrayList;

public class StatusConstants {

    public static boolean BLE_IN_UPDATE = false;    // 表示正在更新固件
    /**
     * Null until a value is assigned.
     */
    public static String AFTER_UPDATE_VERSION = null;
    public static boolean isShowUpdateDialog = false;

    //蓝牙连接的相关标志位
    public static boolean BLE_CONNECT = false;
    /**
     * While true, BleScanProxy.connectDevice(String) ignores new requests. It is set just before
     * connect is called and cleared only if connect returns false.
     */
    public static boolean BLE_CONNECT_ING = false;

    public static boolean isChangerDevice = false;//用于记录是否切换过设备
    public static boolean isFinishSport = true;//用于标记 前一次运动是否结束
    public static int steps =0;

    public static String CUR_DEVICE_MAC = "";
    /**
     * Defaults to 0 until a battery value is written.
     */
    public static int CUR_BATTERY_VALUE;

    /**
     * Both lists are created once when the class loads and are shared by every user of this class.
     */
    public static ArrayList<Integer> heartList = new ArrayList<>();
    public static ArrayList<Integer> heartListNew = new ArrayList<>();

    /**
     * BleScanProxy posts msgType_Device with each scanned BleDevice so the pairing list can
     * update.
     */
    public enum MsgEventType {
        msgType_Connect,
        msgType_BatteryPercent,
        msgType_OfflineFile,
        msgType_ecgDataArray_BeforeFiter,
        msgType_ecgDataArray_AfterFiter,
        msgType_Bind, //绑定成功/解绑
        msgType_Device,
        msgType_Offline_WIFI_Data,
        msgType_DEVICE_INFO,
        msgType_Synthesize,
        msgType_RELEASE,
        msgType_Light,
        msgType_Warm,
        device_info,
        msgType_Clear,
        msgType_Zone;
    }

    /**
     * Starts at 0 until a connection attempt records a time.
     */
    public static long CONNECT_START_TIME = 0L;


    public static final int CONNECT_TYPE_DISCONNECTED = 0;      //表示断开连接
    public static final int CONNECT_TYPE_CONNECTED = 1;      //表示连接成功
    public static final int CONNECT_TYPE_TIMEOUT = 2;      //表示连接超时


    //表示当前正在进行蓝牙绑定
    public static boolean IN_BIND = false;

    public static final int BIND_START = 0; // 配对开始
    public static final int BIND_SUCCESS = 1; // 配对成功
    public static final int BIND_FAIL = 2; // 配对失败
    public static final int BIND_RELIEVE = 3; // 解绑成功
    public static final int BIND_OTHER = 4; // 被其他账号绑定
    /**
     * Evaluates to 30000.
     */
    public static final int BIND_TIMEOUT =  30 * 1000; // 蓝牙绑定超时
    public static long BIND_START_TIME = 0L; // 绑定/解绑开始计时

    /**
     * Parsed from advertisement bytes by BleUtil.getBindType and stored on BleDevice as an int
     * through getTypeByBind. DeviceAdapter shows bindByOther as bound to another account, shows
     * types accepted by BleUtil.deviceSupport as unconnected, and shows the rest as click to bind.
     */
    public enum DeviceBindType {
        bindByPhone,    // 手机app绑定
        bindByWeiXin,   // 微信app绑定
        bindByEmail,    // 邮箱app绑定
        bindByFacebook, // Facebook绑定
        bindByOther,    // 被其他账号绑定了
        bindByNO,       // 没有绑定
        devideNOSupport // 当前app不支持的绑定方式
    }

    public enum LoginWay {
        phone,      //手机登录
        WeiXin,     //微信登录
        Email,      //邮箱登录
        Facebook    //Facebook登录
    }
}
