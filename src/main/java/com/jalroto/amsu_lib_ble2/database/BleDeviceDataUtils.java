package com.jalroto.amsu_lib_ble2.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The bound devices, kept across starts as a JSON array (gson) in the SharedPreferences file
 * "ble_device_db". One device per MAC. getBleDeviceList() hands out the live set: callers change
 * its devices in place (setIsDB, setMac) and then call updateBleDevice, which stores them and
 * re-keys the set (always the same Set object).
 */
public class BleDeviceDataUtils {
    private static final String TAG = "BleDeviceDataUtils";
    static final String SP_NAME = "ble_device_db";
    private static final String KEY_DEVICES = "devices";
    private static BleDeviceDataUtils mInstance;

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();
    private final Set<BleDevice> devices = new LinkedHashSet<>();

    public static synchronized BleDeviceDataUtils getInstance(Context context) {
        if (mInstance == null && context != null) {
            mInstance = new BleDeviceDataUtils(context);
        }
        return mInstance;
    }

    BleDeviceDataUtils(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        findAllBleDevice();
    }

    /** Reloads the set from storage. */
    public synchronized void findAllBleDevice() {
        List<BleDevice> list = null;
        String json = preferences.getString(KEY_DEVICES, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                list = gson.fromJson(json, new TypeToken<List<BleDevice>>() {
                }.getType());
            } catch (Exception e) {
                LogUtil.e(TAG, "stored devices unreadable: " + e);
            }
        }
        devices.clear();
        if (list != null) {
            for (BleDevice device : list) {
                if (device != null && device.getMac() != null) {
                    devices.add(device);
                }
            }
        }
    }

    public synchronized Set<BleDevice> getBleDeviceList() {
        return devices;
    }

    public synchronized boolean checkBleInDB(BleDevice bleDevice) {
        return bleDevice != null && devices.contains(bleDevice);
    }

    /** Adds the device, or replaces the stored one with the same MAC. */
    public synchronized void saveBleDevice(BleDevice bleDevice) {
        if (bleDevice == null || bleDevice.getMac() == null) {
            return;
        }
        List<BleDevice> list = new ArrayList<>(devices);
        int i = list.indexOf(bleDevice);
        if (i >= 0) {
            list.set(i, bleDevice);
        } else {
            list.add(bleDevice);
        }
        store(list);
    }

    /** Stores a changed device: the same object (changed in place, perhaps its MAC) or one with its MAC. Unknown devices are not added. */
    public synchronized void updateBleDevice(BleDevice bleDevice) {
        if (bleDevice == null) {
            return;
        }
        List<BleDevice> list = new ArrayList<>(devices);
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == bleDevice) {
                found = true;
            } else if (list.get(i).equals(bleDevice)) {
                list.set(i, bleDevice);
                found = true;
            }
        }
        if (found) {
            store(list);
        }
    }

    public synchronized void deleteBleDevice(BleDevice bleDevice) {
        if (bleDevice == null) {
            return;
        }
        List<BleDevice> list = new ArrayList<>(devices);
        if (list.remove(bleDevice)) {
            store(list);
        }
    }

    private void store(List<BleDevice> list) {
        devices.clear();
        devices.addAll(list);
        preferences.edit().putString(KEY_DEVICES, gson.toJson(new ArrayList<>(devices))).apply();
    }
}
