package com.alberia.marathon.ui.main;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.ListView;

import com.alberia.marathon.AppDriver;
import com.alberia.marathon.R;
import com.ble.ble.BleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The host's side of the band tests: the phone's Bluetooth (Robolectric's adapter and LE scanner,
 * which the Nordic compat scanner wraps on API 21+) hearing the band stand-in advertise, and a
 * signed-in app whose band service binds. Each test starts from AppDriver.freshPhoneWithBand(): a
 * fresh install beside a new band.
 */
final class BandHost {

    private BandHost() {
    }

    /** A user signed in (phone of the tests' range) on MainAct, its band module started. */
    static MainAct signedIn(String phone) {
        return AppDriver.main(AppDriver.signedIn(phone, "run123456"));
    }

    /** The band's advertising reaches the phone's running LE scans, as the host reports it. */
    static void advertise(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(BleService.bandMac());
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(BleService.advertisingData()), -60,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, BleService.advertisingData());
        }
        AppDriver.idle(1);                        // the scanner hands results on in batches once a second
    }

    static void advertise() {
        advertise(BleService.bandName());
    }

    /** Another phone binds the band to its own user: the band is bound by another account. */
    static void boundElsewhere() {
        BleService.LocalBinder phone = (BleService.LocalBinder) Robolectric.setupService(BleService.class).onBind(null);
        String mac = BleService.bandMac();
        phone.connect(mac, false);
        AppDriver.idle(0.6);
        byte[] bind = new byte[20];
        Arrays.fill(bind, (byte) 0x5A);
        bind[0] = 'A';
        bind[1] = '7';
        bind[2] = '+';
        bind[19] = 1;
        phone.send(mac, BleService.UART_SERVICE, BleService.UART_WRITE, bind, false);
        AppDriver.idle(0.1);
        phone.disconnect(mac);
        AppDriver.idle(0.1);
    }

    /** Binds the band from Home's band icon through the device screen; returns that screen. */
    static BleDeviceActivity bind(MainAct main) {
        main.findViewById(R.id.iv_connect).performClick();
        BleDeviceActivity screen = AppDriver.next(main);
        advertise();
        ListView list = screen.findViewById(R.id.lv_data);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppDriver.idle(2.5);                      // link 0.5 s, bind, "bound" shown 1.5 s
        return screen;
    }

    /** The user switches Bluetooth off or on; the system tells the apps. */
    static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        AppDriver.idle(0);
    }
}
