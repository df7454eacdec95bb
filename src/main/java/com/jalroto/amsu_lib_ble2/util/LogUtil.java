package com.jalroto.amsu_lib_ble2.util;

import android.util.Log;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;

/**
 * android.util.Log for the app and the module. Silent when the module's configuration turns its log
 * off (BleConfiguration.isLog false); before any configuration everything is written.
 */
public class LogUtil {

    private static boolean on() {
        return BleConstants.bleConfiguration == null || BleConstants.bleConfiguration.isLog;
    }

    public static void d(String tag, String msg) {
        if (on()) Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (on()) Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (on()) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (on()) Log.w(tag, String.valueOf(msg));
    }
}
