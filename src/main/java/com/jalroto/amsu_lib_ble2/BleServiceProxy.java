package com.jalroto.amsu_lib_ble2;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.ble.api.DataUtil;
import com.ble.ble.BleService;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants.MsgEventType;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;
import com.jalroto.amsu_lib_ble2.util.BaseDataUtil;
import com.jalroto.amsu_lib_ble2.util.BleBusPostUtil;
import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.DeviceCmdUtil;
import com.jalroto.amsu_lib_ble2.util.EcgFilterUtil;
import com.jalroto.amsu_lib_ble2.util.FileWriteHelper;
import com.jalroto.amsu_lib_ble2.util.IOUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

/**
 * The one way the app talks to the band: through the band SDK's BleService binder handed in by
 * setBleService. It links by MAC, writes commands, turns what the band notifies into ECG samples
 * (listeners) and MessageEvents (EventBus, main thread), runs the bind that follows every link, and
 * records the raw ECG of a run.
 *
 * <h3>Link</h3>
 * connect(mac) → the SDK's onConnected → BleCallbackImp.connectSuccess, notifications of the
 * UART notify characteristic (DEVICE_NOTIFY_CHAR_UUID) on, then the bind frame (DeviceCmdUtil.bingDevice).
 * A device not yet bound to this user (BleMainProxy.BLE_CUR_CONNECT's bind type not one of
 * BleUtil.deviceSupport) is a new bind: msgType_Bind 0 is posted and StatusConstants.IN_BIND set.
 * The band's answer: 1 → the device gets the user's bind type and is saved (saveBleDevice),
 * msgType_Bind 1 for a new bind, then user info, heart-rate zone (when a base heart rate is set),
 * the Device Information and Battery reads, and, with offline mode on, the offline switch and the
 * Wi-Fi query; 4 → msgType_Bind 4 and the link is closed; anything else, or no answer within
 * StatusConstants.BIND_TIMEOUT (30 s) → msgType_Bind 2 and the link is closed.
 *
 * <h3>Frames</h3>
 * Commands (app → band) are written to DEVICE_SER_UUID / DEVICE_WRITE_CHAR_UUID as DeviceCmdUtil builds them: two
 * ASCII bytes naming the command, then '+' (0x2B) and the data for a setting:
 * <pre>
 *   41 37 2B id[16] way      bind ("A7+"): first 16 bytes of AesEncodeUtil(user id), login way 01..04
 *   41 3A                    release the binding ("A:")
 *   41 31                    device info ("A1")
 *   42 31                    reboot into firmware update ("B1", no answer: the link drops)
 *   43 36 2B sex age h w     user info ("C6+"), one byte each;   43 37  read it back
 *   43 32 2B id[4, LE]       user number ("C2+")
 *   43 38 2B low high        heart-rate zone ("C8+");            43 39  read it back
 *   44 32 2B len text        Wi-Fi name ("D2+"), UTF-8; a name over 16 bytes goes on in a second
 *                            frame with len 00;                  44 33  read it back
 *   44 34 2B len text        Wi-Fi password ("D4+"), the same;   44 35  read it back
 *   44 38 2B 00|01           offline mode off/on ("D8+")
 * </pre>
 * Everything from the band is notified on DEVICE_NOTIFY_CHAR_UUID:
 * <pre>
 *   c0 c1 3D payload         answer to command c0 c1 ('='): settings answer 01 (done); bind answers
 *                            01 bound, 02 failed, 04 bound by another user; release 01; reads answer
 *                            the stored bytes; "A1" answers UTF-8 text "Model=..;Hardware=..;..",
 *                            posted as device_info (msg, one item a line); D3/D5 answer the Wi-Fi
 *                            name/password as UTF-8, posted together as msgType_Offline_WIFI_Data
 *                            "name,password" ("nodata" without a name)
 *   45 43 seq s[n]           ECG ("EC"): a frame counter, then n samples, signed 16 bit, low byte
 *                            first, at BleConstants.oneSecondFrame (150) samples/s (8 a frame)
 *   48 52 hr stride step[2] time[2]   heart rate ("HR"), once a second: hr in beats/min, stride in
 *                            steps/min, step = steps in the last `time` seconds (LE; the band counts
 *                            steps over 6 s, the other frames carry 0 and 0) → msgType_Synthesize
 * </pre>
 * The standard characteristics are read after a bind: Battery Level (180F/2A19, one byte, also
 * notified) → StatusConstants.CUR_BATTERY_VALUE and msgType_BatteryPercent; Model Number (2A24),
 * Hardware (2A27) and Software Revision (2A28) of Device Information (180A), ASCII → the current
 * BleDevice, saved, then msgType_DEVICE_INFO.
 *
 * <h3>ECG</h3>
 * Each ECG frame's raw samples go to the before-filter listener, into the recording, and through
 * this proxy's own EcgFilterUtil (set up at each link) to the after-filter listener. Listeners are
 * called on the main thread; one of each kind (a new one replaces the old, null removes it).
 *
 * <h3>Recording</h3>
 * startRecording() starts a new raw ECG file (app files/ecg/ecg_&lt;ms&gt;.ecg) and returns its path;
 * startRecording(path, companionPath) goes on appending to an existing one (a resumed run). The ECG
 * file is FileWriteHelper's head, then every raw sample received meanwhile (16 bit, LE). The
 * companion file (same name, ".hr") is text, a line per heart-rate frame:
 * "seconds since the recording started,hr,stride,step,time". stopRecording() closes both and returns
 * {ecgPath, companionPath}, or an empty array when nothing was recording.
 */
public class BleServiceProxy {
    private static final String TAG = "BleServiceProxy";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int INFO_MODEL = 1;
    private static final int INFO_HARDWARE = 2;
    private static final int INFO_SOFTWARE = 4;
    private static final int INFO_ALL = 7;
    private static BleServiceProxy mInstance;

    public interface BleDataChangeListener {
        void onBleDataChange(int[] datas);
    }

    private BleService.LocalBinder binder;
    private BleCallbackImp bleCallback;
    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleDataChangeListener beforeFilterListener;
    private BleDataChangeListener afterFilterListener;
    private final EcgFilterUtil ecgFilter = new EcgFilterUtil();

    private String bindMac;        // the link whose bind answer is awaited
    private boolean newBind;
    private int infoRead;
    private String wifiName = "";

    private IOUtil.WriteReadDataToFileStrategy ecgWriter;
    private Writer hrWriter;
    private String ecgPath;
    private String hrPath;
    private long recordStart;

    public static synchronized BleServiceProxy getInstance() {
        if (mInstance == null) {
            mInstance = new BleServiceProxy();
        }
        return mInstance;
    }

    /**
     * Takes the band SDK's binder (from bindService); isBLE tells whether the selected device is a
     * plain BLE device (its name starts with "BLE"); it is only logged. Anything but the SDK's binder leaves the proxy
     * without a service: connect and send then return false.
     */
    public void setBleService(IBinder service, boolean isBLE, BleCallbackImp callback) {
        this.bleCallback = callback;
        if (service instanceof BleService.LocalBinder) {
            binder = (BleService.LocalBinder) service;
            binder.setBleCallback(bandCallback);
            context = binder.getService().getApplicationContext();
        } else {
            binder = null;
            LogUtil.e(TAG, "setBleService: not the band service's binder: " + service);
        }
        LogUtil.i(TAG, "setBleService isBLE=" + isBLE + " service=" + (binder != null));
    }

    /** Starts a link to mac; the outcome comes through BleCallbackImp. */
    public boolean connect(String mac, boolean autoConnect) {
        if (binder == null || TextUtils.isEmpty(mac)) {
            return false;
        }
        return binder.connect(mac, autoConnect);
    }

    public void disconnect(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        if (TextUtils.equals(mac, bindMac)) {
            endBind();
        }
        if (binder != null) {
            binder.disconnect(mac);
        }
    }

    /** Writes a command given as hex text ("4131"); false for bad hex or when it cannot be written. */
    public boolean send(String mac, UUID service, UUID characteristic, String hexCmd, boolean withResponse) {
        byte[] data;
        try {
            data = DataUtil.hexToByteArray(hexCmd);
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "send: " + e.getMessage());
            return false;
        }
        return hexCmd != null && send(mac, service, characteristic, data, withResponse);
    }

    /** Writes a command; true when the band's service took it. */
    public boolean send(String mac, UUID service, UUID characteristic, byte[] data, boolean withResponse) {
        if (binder == null || TextUtils.isEmpty(mac) || data == null) {
            return false;
        }
        boolean ok = binder.send(mac, service, characteristic, data, withResponse);
        LogUtil.d(TAG, "send " + DataUtil.byteArrayToHex(data) + " -> " + ok);
        return ok;
    }

    public void setBeforeFilterbleDataChangeListener(BleDataChangeListener listener) {
        beforeFilterListener = listener;
    }

    public void setAfterFilterbleDataChangeListener(BleDataChangeListener listener) {
        afterFilterListener = listener;
    }

    // ------------------------------------------------------------------ band events

    final BleService.BleCallback bandCallback = new BleService.BleCallback() {
        @Override
        public void onConnected(String mac) {
            LogUtil.i(TAG, "connected " + mac);
            ecgFilter.Initfilter(BleConstants.oneSecondFrame);
            if (bleCallback != null) {
                bleCallback.connectSuccess(mac);
            }
            if (binder != null) {
                binder.setCharacteristicNotification(mac, BleConstants.DEVICE_SER_UUID, BleConstants.DEVICE_NOTIFY_CHAR_UUID, true);
            }
            startBind(mac);
        }

        @Override
        public void onDisconnected(String mac) {
            LogUtil.i(TAG, "disconnected " + mac);
            if (TextUtils.equals(mac, bindMac)) {
                endBind();
            }
            if (bleCallback != null) {
                bleCallback.disconnect(mac);
            }
        }

        @Override
        public void onConnectTimeout(String mac) {
            LogUtil.i(TAG, "connect timeout " + mac);
            if (bleCallback != null) {
                bleCallback.connectTimeout(mac);
            }
        }

        @Override
        public void onConnectionError(String mac, int status) {
            LogUtil.e(TAG, "connect error " + mac + " status " + status);
            if (bleCallback != null) {
                bleCallback.connectError(mac);
            }
        }

        @Override
        public void onCharacteristicRead(String mac, UUID characteristic, byte[] value) {
            onValue(mac, characteristic, value);
        }

        @Override
        public void onCharacteristicChanged(String mac, UUID characteristic, byte[] value) {
            if (BleConstants.DEVICE_NOTIFY_CHAR_UUID.equals(characteristic)) {
                onFrame(mac, value);
            } else {
                onValue(mac, characteristic, value);
            }
        }
    };

    /** The current device when it is the one at mac. */
    private static BleDevice currentDevice(String mac) {
        BleDevice cur = BleMainProxy.BLE_CUR_CONNECT;
        return cur != null && mac != null && mac.equalsIgnoreCase(cur.getMac()) ? cur : null;
    }

    // ------------------------------------------------------------------ bind

    private final Runnable bindTimeout = new Runnable() {
        @Override
        public void run() {
            LogUtil.e(TAG, "no bind answer from " + bindMac);
            bindAnswered(bindMac, StatusConstants.BIND_FAIL);
        }
    };

    private void startBind(String mac) {
        BleDevice cur = currentDevice(mac);
        newBind = cur == null || !BleUtil.deviceSupport(BleUtil.getBindByType(cur.getBindType()));
        bindMac = mac;
        if (newBind) {
            StatusConstants.IN_BIND = true;
            StatusConstants.BIND_START_TIME = System.currentTimeMillis();
            BleBusPostUtil.postBleDataOnBus(MsgEventType.msgType_Bind, StatusConstants.BIND_START, mac);
        }
        handler.removeCallbacks(bindTimeout);
        handler.postDelayed(bindTimeout, StatusConstants.BIND_TIMEOUT);
        if (!DeviceCmdUtil.bingDevice(mac)) {
            LogUtil.e(TAG, "bind frame not sent to " + mac);
            bindAnswered(mac, StatusConstants.BIND_FAIL);
        }
    }

    private void endBind() {
        handler.removeCallbacks(bindTimeout);
        bindMac = null;
        if (newBind) {
            StatusConstants.IN_BIND = false;
            StatusConstants.BIND_START_TIME = 0;
        }
    }

    private void bindAnswered(String mac, int result) {
        if (mac == null || !TextUtils.equals(mac, bindMac)) {
            return;
        }
        boolean wasNew = newBind;
        endBind();
        BleDevice cur = currentDevice(mac);
        if (result == StatusConstants.BIND_SUCCESS) {
            if (cur != null) {
                StatusConstants.LoginWay way = BleConstants.bleConfiguration == null ? null : BleConstants.bleConfiguration.userLoginWay;
                cur.setBindType(BleUtil.getTypeByBind(BleUtil.getBindByLoginWay(way)));
                if (bleCallback != null) {
                    bleCallback.saveBleDevice(cur);
                }
            }
            if (wasNew) {
                BleBusPostUtil.postBleDataOnBus(MsgEventType.msgType_Bind, StatusConstants.BIND_SUCCESS, mac);
            }
            afterBind(mac);
        } else {
            if (result == StatusConstants.BIND_OTHER && cur != null) {
                cur.setBindType(BleUtil.getTypeByBind(StatusConstants.DeviceBindType.bindByOther));
            }
            BleBusPostUtil.postBleDataOnBus(MsgEventType.msgType_Bind, result, mac);
            disconnect(mac);
        }
    }

    private void afterBind(String mac) {
        if (binder == null) {
            return;
        }
        binder.setCharacteristicNotification(mac, BleConstants.READ_BATTERY_SER_UUID, BleConstants.READ_BATTERY_CHAR_UUID, true);
        DeviceCmdUtil.sendUserInfo(mac);
        if (SharedPreferencesUtil.getIntValueFromSP("sport_base_heart") > 0) {
            DeviceCmdUtil.sendHearDateZone(mac);
        }
        infoRead = 0;
        binder.read(mac, BleConstants.READ_INFO_SER_UUID, BleConstants.READ_MODELINFO_CHAR_UUID);
        binder.read(mac, BleConstants.READ_INFO_SER_UUID, BleConstants.READ_HARDINFO_CHAR_UUID);
        binder.read(mac, BleConstants.READ_INFO_SER_UUID, BleConstants.READ_SOFTINFO_CHAR_UUID);
        binder.read(mac, BleConstants.READ_BATTERY_SER_UUID, BleConstants.READ_BATTERY_CHAR_UUID);
        if (SharedPreferencesUtil.getBooleanValueFromSP(BleConstants.IS_OPEN_OFFLINE_KEY)) {
            DeviceCmdUtil.sendOfflineOpen(mac, true);
            DeviceCmdUtil.queryWifi(mac);
        }
    }

    // ------------------------------------------------------------------ standard characteristics

    private void onValue(String mac, UUID characteristic, byte[] value) {
        if (value == null || value.length == 0) {
            return;
        }
        if (BleConstants.READ_BATTERY_CHAR_UUID.equals(characteristic)) {
            int level = value[0] & 0xFF;
            StatusConstants.CUR_BATTERY_VALUE = level;
            BleBusPostUtil.postBleDataOnBus(MsgEventType.msgType_BatteryPercent, level, mac);
            return;
        }
        String text = new String(value, UTF8).trim();
        BleDevice cur = currentDevice(mac);
        if (BleConstants.READ_MODELINFO_CHAR_UUID.equals(characteristic)) {
            if (cur != null) cur.setModelNumber(text);
            infoRead |= INFO_MODEL;
        } else if (BleConstants.READ_HARDINFO_CHAR_UUID.equals(characteristic)) {
            if (cur != null) cur.setHardWareVersion(text);
            infoRead |= INFO_HARDWARE;
        } else if (BleConstants.READ_SOFTINFO_CHAR_UUID.equals(characteristic)) {
            if (cur != null) cur.setSoftWareVersion(text);
            infoRead |= INFO_SOFTWARE;
        } else {
            return;
        }
        if (infoRead == INFO_ALL) {
            infoRead = 0;
            if (cur != null && bleCallback != null) {
                bleCallback.saveBleDevice(cur);
            }
            BleBusPostUtil.postBleDataOnBus(MsgEventType.msgType_DEVICE_INFO, mac);
        }
    }

    // ------------------------------------------------------------------ UART frames

    private void onFrame(String mac, byte[] v) {
        if (v == null || v.length < 2) {
            return;
        }
        if (v[0] == 'E' && v[1] == 'C') {
            if (v.length >= 5) {
                onEcg(v);
            }
        } else if (v[0] == 'H' && v[1] == 'R') {
            if (v.length >= 8) {
                onSynthesize(mac, v);
            }
        } else if (v.length >= 3 && v[2] == '=') {
            onAnswer(mac, (char) v[0], (char) v[1], Arrays.copyOfRange(v, 3, v.length));
        } else {
            LogUtil.w(TAG, "unknown frame " + DataUtil.byteArrayToHex(v));
        }
    }

    private void onEcg(byte[] v) {
        int n = (v.length - 3) / 2;
        int[] raw = new int[n];
        int[] filtered = new int[n];
        for (int i = 0; i < n; i++) {
            raw[i] = BaseDataUtil.getShortByTwoBytes(v[3 + 2 * i], v[4 + 2 * i]);
            filtered[i] = ecgFilter.miniEcgFilterLp(ecgFilter.miniEcgFilterHp((short) raw[i]));
        }
        if (ecgWriter != null) {
            ecgWriter.writeArrayDataToBinaryFile(raw);
        }
        if (beforeFilterListener != null) {
            beforeFilterListener.onBleDataChange(raw);
        }
        if (afterFilterListener != null) {
            afterFilterListener.onBleDataChange(filtered);
        }
    }

    private void onSynthesize(String mac, byte[] v) {
        SynthesizeEntity synthesize = new SynthesizeEntity(v[2] & 0xFF, v[3] & 0xFF,
                (v[4] & 0xFF) | ((v[5] & 0xFF) << 8), (v[6] & 0xFF) | ((v[7] & 0xFF) << 8));
        if (hrWriter != null) {
            try {
                long seconds = (System.currentTimeMillis() - recordStart) / 1000;
                hrWriter.write(seconds + "," + synthesize.hr + "," + synthesize.stride + ","
                        + synthesize.step + "," + synthesize.time + "\n");
            } catch (IOException e) {
                LogUtil.e(TAG, "heart-rate file: " + e);
            }
        }
        BleBusPostUtil.postBleDataOnBus(MsgEventType.msgType_Synthesize, synthesize, mac);
    }

    private void onAnswer(String mac, char c0, char c1, byte[] payload) {
        int status = payload.length > 0 ? payload[0] & 0xFF : -1;
        String text = new String(payload, UTF8);
        if (c0 == 'A' && c1 == '7') {
            bindAnswered(mac, status == 1 ? StatusConstants.BIND_SUCCESS
                    : status == 4 ? StatusConstants.BIND_OTHER : StatusConstants.BIND_FAIL);
        } else if (c0 == 'A' && c1 == ':') {
            if (status == 1) {
                released(mac);
            }
        } else if (c0 == 'A' && c1 == '1') {
            BleBusPostUtil.postBleMsgOnBus(MsgEventType.device_info, text.replace(';', '\n'), mac);
        } else if (c0 == 'D' && c1 == '2') {     // Wi-Fi name taken: the password follows
            if (status == 1 && !TextUtils.isEmpty(BleConstants.TEMP_WIFI_PWD)) {
                DeviceCmdUtil.setWifiPassword(mac, BleConstants.TEMP_WIFI_PWD);
            }
        } else if (c0 == 'D' && c1 == '4') {     // password taken: read both back
            if (status == 1) {
                DeviceCmdUtil.queryWifi(mac);
            }
        } else if (c0 == 'D' && c1 == '3') {
            wifiName = text;
            DeviceCmdUtil.queryWifiPwd(mac);
        } else if (c0 == 'D' && c1 == '5') {
            String wifi = TextUtils.isEmpty(wifiName) ? "nodata" : wifiName + "," + text;
            BleBusPostUtil.postBleMsgOnBus(MsgEventType.msgType_Offline_WIFI_Data, wifi, mac);
        } else {
            LogUtil.d(TAG, "answer " + c0 + c1 + " " + DataUtil.byteArrayToHex(payload));
        }
    }

    /** The band let go of its binding: forget the device, tell the screens, close the link. */
    private void released(String mac) {
        if (currentDevice(mac) != null) {
            BleMainProxy.getInstance().delDeviceInDB(mac);
        }
        BleBusPostUtil.postBleDataOnBus(MsgEventType.msgType_Bind, StatusConstants.BIND_RELIEVE, mac);
        disconnect(mac);
    }

    // ------------------------------------------------------------------ recording

    /** Starts a new raw ECG file and returns its path ("" when there is no service to give a folder yet). */
    public String startRecording() {
        if (context == null) {
            LogUtil.e(TAG, "startRecording: no band service yet");
            return "";
        }
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        String path = new File(new File(base, "ecg"), "ecg_" + System.currentTimeMillis() + ".ecg").getPath();
        startRecording(path, null);
        return ecgPath != null ? path : "";
    }

    /**
     * Records into ecgFilePath: a new file gets the head first, an existing one is appended to.
     * companionFilePath null: the ECG path with ".hr" for ".ecg".
     */
    public void startRecording(String ecgFilePath, String companionFilePath) {
        closeRecording();
        if (TextUtils.isEmpty(ecgFilePath)) {
            return;
        }
        File file = new File(ecgFilePath);
        try {
            if (file.length() < FileWriteHelper.ECG_FILE_HEAD_SIZE) {
                recordStart = System.currentTimeMillis();
                FileWriteHelper.writeEcgFileHead(file, new FileWriteHelper.EcgFileHead(BleConstants.oneSecondFrame, recordStart));
            } else {
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    recordStart = FileWriteHelper.readEcgFileHead(in).startTime;
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "startRecording " + ecgFilePath + ": " + e);
            return;
        }
        ecgPath = ecgFilePath;
        ecgWriter = new IOUtil.WriteReadDataToBinaryFile(ecgFilePath, true);
        hrPath = companionFilePath != null ? companionFilePath
                : (ecgFilePath.endsWith(".ecg") ? ecgFilePath.substring(0, ecgFilePath.length() - 4) : ecgFilePath) + ".hr";
        try {
            hrWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(hrPath, true), UTF8));
        } catch (IOException e) {
            LogUtil.e(TAG, "heart-rate file " + hrPath + ": " + e);
        }
        LogUtil.i(TAG, "recording " + ecgPath);
    }

    /** Stops recording: {ecg file, companion heart-rate file}, or an empty array when none was recording. */
    public String[] stopRecording() {
        if (ecgWriter == null) {
            return new String[0];
        }
        String[] paths = {ecgPath, hrPath};
        closeRecording();
        return paths;
    }

    private void closeRecording() {
        if (ecgWriter != null) {
            ecgWriter.closeArrayDataStreamResource();
        }
        if (hrWriter != null) {
            try {
                hrWriter.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "heart-rate file: " + e);
            }
        }
        ecgWriter = null;
        hrWriter = null;
        ecgPath = null;
        hrPath = null;
    }
}
