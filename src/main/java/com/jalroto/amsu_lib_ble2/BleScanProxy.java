/*
 * Runs a Bluetooth LE scan through the Nordic scanner compat library and turns each advertised
 * device whose non-empty name passes BleUtil.isSupportBindByHardware into a BleDevice. That device
 * is posted on the event bus as msgType_Device and then offered to BleMainProxy for connection.
 * Results arrive in batches on scanCallback, and each result passes through disposeScanReceive and
 * then createCurConnectDevice. State is shared through statics: BleMainProxy.BLE_CUR_CONNECT
 * decides between connecting the new device and re-checking the current one, while
 * StatusConstants.BLE_CONNECT and BLE_CONNECT_ING gate connection attempts. stopScanBle works only
 * because it passes the same scanCallback instance that startScanBle registered.
 */
package com.jalroto.amsu_lib_ble2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.database.BleDeviceDataUtils;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.util.BleBusPostUtil;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

@SuppressLint("NewApi")
public class BleScanProxy {
    public final String TAG = BleScanProxy.class.getSimpleName();
    /**
     * Stays null when the system returns no BluetoothManager, and startScanBle then returns
     * without scanning.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Used by connectDevice(String) to run the connection on the UI thread, and skipped once the
     * activity is finishing.
     */
    private Activity context;
    private BleDeviceDataUtils bleDeviceDataUtils;
    /**
     * Loaded in the constructor and reloaded in connectDevice(String, DeviceBindType); it stays
     * null when no BleDeviceDataUtils was given.
     */
    private Set<BleDevice> bleDevices;

    public BleScanProxy(Activity context, BleDeviceDataUtils bleDeviceDataUtils) {
        this.context = context;
        this.bleDeviceDataUtils = bleDeviceDataUtils;
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (this.bleDeviceDataUtils != null) {
            bleDevices = this.bleDeviceDataUtils.getBleDeviceList();
        }
    }

    public void startScanBle() {
        // With no adapter or Bluetooth switched off, the method returns silently, so the caller
        // gets no callback and no error.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }

        try {
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            // A report delay of 1000 ms makes the library deliver results in batches of about one
            // second through onBatchScanResults. With hardware batching off, the library does that
            // batching in software. setLegacy(false) also allows extended advertising reports
            // where the phone supports them.
            ScanSettings settings = new ScanSettings.Builder()
                    .setLegacy(false)
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(1000)
                    .setUseHardwareBatchingIfSupported(false)
                    .build();
            List<ScanFilter> filters = new ArrayList<>();
            // A filter built with no criteria matches every device, so name filtering happens
            // later in disposeScanReceive.
            filters.add((new ScanFilter.Builder()).build());
            scanner.startScan(filters, settings, scanCallback);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.toString());
        }
    }

    public void stopScanBle() {
        // The scanner identifies a scan by its callback, so this stops only the scan started with
        // this same scanCallback instance.
        BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
    }

    private void connectDevice(String mac, StatusConstants.DeviceBindType type) {
        // Acts only while no link is up and a current device exists. The device list is refreshed,
        // and if the scanned MAC matches the current device, its bind type is updated. A connect
        // is then requested only if BleUtil.deviceSupport accepts the type. For example, a
        // matching MAC that reports bindByOther still has its bind type updated, but it connects
        // only if deviceSupport returns true.
        if (!StatusConstants.BLE_CONNECT && BleMainProxy.BLE_CUR_CONNECT != null) {
            if (bleDeviceDataUtils != null) {
                bleDevices = bleDeviceDataUtils.getBleDeviceList();
            }
            if (TextUtils.equals(mac, BleMainProxy.BLE_CUR_CONNECT.getMac())) {
                BleMainProxy.BLE_CUR_CONNECT.setBindType(BleUtil.getTypeByBind(type));
                if (BleUtil.deviceSupport(type)) {
                    BleMainProxy.getInstance().connectDevice(BleMainProxy.BLE_CUR_CONNECT);
                }
            }
        }
    }

    /**
     * Only the batch callback is overridden, because the nonzero report delay routes every result
     * here.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.e(TAG, "scan ble count=" + results.size());
            for (ScanResult result : results) {
                disposeScanReceive(result);
            }
        }
    };

    private void disposeScanReceive(ScanResult result) {
        try {
            // Results that carry no scan record are skipped.
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord != null) {
                BluetoothDevice device = result.getDevice();
                byte[] data = scanRecord.getBytes();
                int rssi = result.getRssi();
                String devName = device.getName();
                // Drops devices with an empty name or a name the hardware-bind check rejects, so
                // createCurConnectDevice sees only named devices from here.
                if (!TextUtils.isEmpty(devName) && BleUtil.isSupportBindByHardware(devName)) {
                    String mac = device.getAddress();
                    // The bind type is parsed from the raw advertisement bytes, not from stored
                    // data.
                    StatusConstants.DeviceBindType bindType = BleUtil.getBindType(data);
                    BleDevice bleDevice = createCurConnectDevice(device, rssi, bindType);
                    // 通知蓝牙配对列表更新设备
                    BleBusPostUtil.postBleDataOnBus(StatusConstants.MsgEventType.msgType_Device, bleDevice);
                    // With no current device, the new BleDevice goes to connectDBDevice; otherwise
                    // a connect happens only when the MAC matches the current device.
                    if (BleMainProxy.BLE_CUR_CONNECT == null) {
                        BleMainProxy.getInstance().connectDBDevice(bleDevice);
                    } else {
                        connectDevice(mac, bindType);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "disposeScanReceive error:" + e.toString());
        }
    }

    /**
     * Passes BleConstants.sportType_Insole for names starting with "AMSU_P" and sportType_Cloth
     * otherwise.
     */
    private BleDevice createCurConnectDevice(BluetoothDevice device, int rssi, StatusConstants.DeviceBindType bindType) {
        BleDevice bleDevice;
        String bleName = device.getName();
        if (!TextUtils.isEmpty(bleName) && bleName.startsWith("AMSU_P")) {
            bleDevice = new BleDevice("鞋垫", "", device.getAddress(), bleName, BleConstants.sportType_Insole, rssi);
        } else {
            bleDevice = new BleDevice("运动衣:" + bleName, "", device.getAddress(), bleName, BleConstants.sportType_Cloth, rssi);
        }
        // disposeScanReceive calls this only after the same check has passed, so the hardware-bind
        // cloth type is set for insoles as well.
        if (BleUtil.isSupportBindByHardware(bleName)) {
            bleDevice.setClothDeviceType(BleConstants.clothDeviceType_secondGeneration_AMSU_BindByHardware);
        }
        // Stores the int form of the bind type, which DeviceAdapter turns back into the enum with
        // getBindByType.
        bleDevice.setBindType(BleUtil.getTypeByBind(bindType));
        return bleDevice;
    }

    public void connectDevice(final String macAddress) {
        // The flag is read on the caller's thread before the work is posted, and set to true only
        // inside the runnable.
        if (StatusConstants.BLE_CONNECT_ING) return;
        // Nothing happens when there is no activity or it is finishing.
        if (context != null && !context.isFinishing()) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StatusConstants.BLE_CONNECT_ING = true;
                    boolean connect = BleServiceProxy.getInstance().connect(macAddress, false);
                    LogUtil.i(TAG, "开始连接 connect:" + connect);
                    // A failed start clears the flag at once so a later call can retry. On success
                    // the flag stays set and blocks further calls here.
                    if (!connect) {
                        StatusConstants.BLE_CONNECT_ING = false;
                    }
                }
            });
        }
    }
}
