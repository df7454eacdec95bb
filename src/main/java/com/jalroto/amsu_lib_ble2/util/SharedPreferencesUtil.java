/*
 * Keeps one SharedPreferences file named bleConfig in a static field and offers typed get and put
 * helpers over it, plus whole-object storage as JSON through Gson. initSharedPreferences must run
 * first: until then every put is dropped and every get returns a default. DeviceCmdUtil reads its
 * heart-zone base through getIntValueFromSP.
 */
package com.jalroto.amsu_lib_ble2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

public class SharedPreferencesUtil {

    public static final String spName = "bleConfig";
    private static SharedPreferences mPreferences;

    public static void initSharedPreferences(Context mContext) {
        // MODE_PRIVATE limits the file to this app; calling this again replaces the stored
        // instance.
        mPreferences = mContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public static void putIntValueFromSP(String key, int value) {
        if (mPreferences != null) {
            // apply() updates memory at once and writes to disk in the background, so no success
            // result is reported.
            mPreferences.edit().putInt(key, value).apply();
        }
    }

    public static int getIntValueFromSP(String key) {
        if (mPreferences != null) {
            // A missing key and an uninitialised store both give 0, so callers cannot tell either
            // from a stored 0.
            return mPreferences.getInt(key, 0);
        }
        return 0;
    }

    public static void putFloatValueFromSP(String key, float value) {
        if (mPreferences != null) {
            mPreferences.edit().putFloat(key, value).apply();
        }
    }

    public static float getFloatValueFromSP(String key, float defaultValue) {
        if (mPreferences != null) {
            return mPreferences.getFloat(key, defaultValue);
        }
        // Before initialisation this returns 0, not defaultValue.
        return 0;
    }

    public static void putBooleanValueToSP(String key, boolean value) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(key, value).apply();
        }
    }

    public static boolean getBooleanValueFromSP(String key) {
        if (mPreferences != null) {
            return mPreferences.getBoolean(key, false);
        }
        return false;
    }

    public static void putStringValueFromSP(String key, String value) {
        if (mPreferences != null) {
            mPreferences.edit().putString(key, value).apply();
        }
    }

    public static String getStringValueFromSP(String key) {
        if (mPreferences != null) {
            return mPreferences.getString(key, "");
        }
        return "";
    }

    private static boolean check(String value) {
        boolean result = false;
        if (TextUtils.isEmpty(value) || (!value.contains("bindByPhone") && !value.contains("bindByWeiXin") && !value.contains("bindByOther") && !value.contains("bindByNO") && !value.contains("devideNOSupport") && !value.contains("bindByLocalSave"))) {
            result = true;
        }
        return result;
    }

    public static Object getObjectFromSP(String keyInSharedPre, Class clazz) {
        Gson gson = new Gson();
        // An empty or missing string gives null; otherwise Gson parses the JSON into clazz, and
        // the caller casts the result.
        String jsonData = getStringValueFromSP(keyInSharedPre);
        if (!TextUtils.isEmpty(jsonData)) {
            return gson.fromJson(jsonData, clazz);
        } else {
            return null;
        }
    }

    public static void putObjectToSP(String keyInSharedPre, Object configuration) {
        // A null object is stored as an empty string, which getObjectFromSP later reads back as
        // null.
        if (configuration != null) {
            Gson gson = new Gson();
            String jsonData = gson.toJson(configuration);
            putStringValueFromSP(keyInSharedPre, jsonData);
        } else {
            putStringValueFromSP(keyInSharedPre, "");
        }
    }


}
