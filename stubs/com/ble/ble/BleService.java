/*
 * Stand-in for the band maker's BLE SDK service (com.ble.ble.BleService). The real service wraps
 * Android's GATT client; this one is a bound Service that plays one ECG/heart-rate band in memory,
 * so the app's BLE module (BleMainProxy, BleServiceProxy, DeviceCmdUtil) runs without a radio.
 *
 * Settings (System properties, read when used):
 *   band.mac      the band's address                       default C0:00:00:00:00:01
 *   band.name     its advertised name (BleUtil accepts it)  default AMSU_R-0001
 *   band.hr       heart rate of the synthetic heartbeat     default 75 (beats/min)
 *   band.stride   cadence reported with the heart rate      default 160 (steps/min)
 *   band.battery  battery level                             default 80 (%)
 *   band.software its firmware (Software Revision)           default V1.1.0, older than the
 *                 backend stand-in's V1.2.0, so the app offers the update (forced below V1.0.0)
 *   band.silent   "true": the band never answers a bind frame (the app's bind timeout path)
 *
 * What it does: binder.connect(mac) links to the band after 0.5 s when mac is the band's address
 * (any other address times out after 10 s); commands written to the UART characteristic are
 * answered on the notify characteristic; the Device Information and Battery characteristics can be
 * read; once a bind frame has been accepted on a link, the band streams ECG samples (150 Hz, 9830
 * counts a millivolt, R waves of about 1 mV) and one
 * heart-rate/cadence/steps frame per second. The band remembers its binding, user data and Wi-Fi
 * for the life of the process, as a real band keeps them across links. All callbacks arrive on the
 * main looper. Frame formats: see com.jalroto.amsu_lib_ble2.BleServiceProxy.
 *
 * advertisingData() gives the band's advertising record (name, bind state) for whoever feeds a
 * scanner with it. After the firmware-update command ("B1") the band reboots into its bootloader,
 * which advertises as DFU_NAME at the band's address for the DFU library to send the package to.
 * factoryReset() makes it a band out of the box (unbound, no user data, no Wi-Fi).
 */
package com.ble.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.ble.api.DataUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.UUID;

public class BleService extends Service {
    private static final String TAG = "BleService";

    public static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID INFO_HARDWARE = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID INFO_SOFTWARE = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID INFO_MODEL = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    public static final int SAMPLE_RATE = 150;
    public static final int SAMPLES_PER_FRAME = 8;
    public static final String MODEL = "HB-02";
    public static final String HARDWARE = "V1.2";
    /** The name the band's bootloader advertises in firmware-update mode. */
    public static final String DFU_NAME = "AMSU_DFU_E";
    /** Company id 0xFFFF (reserved for tests) in the manufacturer data of the advertising record. */
    public static final int COMPANY_ID = 0xFFFF;

    private static final long CONNECT_DELAY_MS = 500;
    private static final long CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final long ANSWER_DELAY_MS = 30;
    private static final long TICK_MS = 50;
    /** ADC counts per millivolt: the gain the app's ECG screens and analysis are given (9830). */
    private static final int COUNTS_PER_MV = 9830;

    /** Events of a link, as the real SDK reports GATT events. */
    public interface BleCallback {
        void onConnected(String mac);

        void onDisconnected(String mac);

        void onConnectTimeout(String mac);

        void onConnectionError(String mac, int status);

        void onCharacteristicRead(String mac, UUID characteristic, byte[] value);

        void onCharacteristicChanged(String mac, UUID characteristic, byte[] value);
    }

    // The band's own memory: it survives links, as a real band keeps its bond.
    private static byte[] boundId;          // 16 bytes of the bound user's encrypted id, null = unbound
    private static int boundWay;            // login way byte of the binding (1..4)
    private static byte[] userInfo = new byte[4];
    private static byte[] hrZone = new byte[2];
    private static String wifiName = "";
    private static String wifiPwd = "";
    private static boolean offlineMode;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocalBinder binder = new LocalBinder();
    private BleCallback callback;

    private String connectedMac;            // null: no link
    private String pendingMac;
    private Runnable pendingConnect;
    private boolean authorised;             // a bind frame was accepted on this link
    private boolean notifyUart;

    private long streamStart;
    private long samplesSent;
    private int secondsSent;
    private int frameSeq;
    private final Deque<Double> beats = new ArrayDeque<>();
    private double lastBeat;

    private final ByteArrayOutputStream wifiNameBuf = new ByteArrayOutputStream();
    private int wifiNameLen;
    private final ByteArrayOutputStream wifiPwdBuf = new ByteArrayOutputStream();
    private int wifiPwdLen;

    public static String bandMac() {
        return System.getProperty("band.mac", "C0:00:00:00:00:01").toUpperCase();
    }

    public static String bandName() {
        return System.getProperty("band.name", "AMSU_R-0001");
    }

    public static String software() {
        return System.getProperty("band.software", "V1.1.0");
    }

    /** The band's offline mode switch ("D8+"), as its own display would show it. */
    public static synchronized boolean offlineMode() {
        return offlineMode;
    }

    /** Forgets the binding, user data, heart-rate zone and Wi-Fi, as a new band has none. */
    public static synchronized void factoryReset() {
        boundId = null;
        boundWay = 0;
        userInfo = new byte[4];
        hrZone = new byte[2];
        wifiName = "";
        wifiPwd = "";
        offlineMode = false;
    }

    static int intSetting(String key, int def) {
        try {
            return Integer.parseInt(System.getProperty(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * The band's advertising record: flags, complete local name, and manufacturer data
     * (company 0xFFFF) = [bind state: 0 unbound, else the login way of its binding]
     * [first 4 bytes of the bound encrypted user id, zeros when unbound].
     */
    public static synchronized byte[] advertisingData() {
        byte[] name = bandName().getBytes(Charset.forName("UTF-8"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        out.write(8);
        out.write(0xFF);
        out.write(COMPANY_ID & 0xFF);
        out.write((COMPANY_ID >> 8) & 0xFF);
        out.write(boundId == null ? 0 : boundWay);
        for (int i = 0; i < 4; i++) {
            out.write(boundId == null ? 0 : boundId[i]);
        }
        return out.toByteArray();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        connectedMac = null;
        pendingMac = null;
        authorised = false;
        super.onDestroy();
    }

    /** What BleServiceProxy gets from bindService. */
    public class LocalBinder extends Binder {

        public BleService getService() {
            return BleService.this;
        }

        public void setBleCallback(BleCallback cb) {
            callback = cb;
        }

        /** Starts a link; the result comes as onConnected or onConnectTimeout. False for a bad address. */
        public boolean connect(final String mac, boolean autoConnect) {
            if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase())) {
                return false;
            }
            if (same(mac, connectedMac) || same(mac, pendingMac)) {
                return true;
            }
            if (connectedMac != null) {     // one link at a time: the stack answers with an error
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onConnectionError(mac, 257);
                    }
                });
                return true;
            }
            cancelPending();
            final boolean isBand = same(mac, bandMac());
            pendingMac = mac;
            pendingConnect = new Runnable() {
                @Override
                public void run() {
                    pendingMac = null;
                    pendingConnect = null;
                    if (isBand && connectedMac == null) {
                        connectedMac = mac;
                        authorised = false;
                        notifyUart = false;
                        Log.i(TAG, "connected " + mac);
                        if (callback != null) callback.onConnected(mac);
                    } else {
                        Log.i(TAG, "connect timeout " + mac);
                        if (callback != null) callback.onConnectTimeout(mac);
                    }
                }
            };
            handler.postDelayed(pendingConnect, isBand ? CONNECT_DELAY_MS : CONNECT_TIMEOUT_MS);
            return true;
        }

        public void disconnect(String mac) {
            if (same(mac, pendingMac)) {
                cancelPending();
            }
            if (same(mac, connectedMac)) {
                dropLink();
            }
        }

        /** Writes a command to the band; false when not linked to mac or not its UART characteristic. */
        public boolean send(final String mac, UUID service, UUID characteristic, byte[] data, boolean withResponse) {
            if (!same(mac, connectedMac) || data == null
                    || !UART_SERVICE.equals(service) || !UART_WRITE.equals(characteristic)) {
                return false;
            }
            final byte[] cmd = data.clone();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (same(mac, connectedMac)) {
                        onCommand(cmd);
                    }
                }
            }, ANSWER_DELAY_MS);
            return true;
        }

        /** Reads a Device Information or Battery characteristic; the value comes as onCharacteristicRead. */
        public boolean read(final String mac, UUID service, final UUID characteristic) {
            if (!same(mac, connectedMac)) {
                return false;
            }
            final byte[] value = readValue(service, characteristic);
            if (value == null) {
                return false;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (same(mac, connectedMac) && callback != null) {
                        callback.onCharacteristicRead(mac, characteristic, value);
                    }
                }
            }, ANSWER_DELAY_MS);
            return true;
        }

        /**
         * Turns notifications of the UART notify characteristic on or off. The Battery Level one is accepted too;
         * the band sends no battery notifications (its level is read).
         */
        public boolean setCharacteristicNotification(String mac, UUID service, UUID characteristic, boolean enable) {
            if (!same(mac, connectedMac)) {
                return false;
            }
            if (UART_SERVICE.equals(service) && UART_NOTIFY.equals(characteristic)) {
                notifyUart = enable;
                return true;
            }
            return BATTERY_SERVICE.equals(service) && BATTERY_LEVEL.equals(characteristic);
        }
    }

    private static boolean same(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    private void cancelPending() {
        if (pendingConnect != null) {
            handler.removeCallbacks(pendingConnect);
        }
        pendingConnect = null;
        pendingMac = null;
    }

    private void dropLink() {
        final String mac = connectedMac;
        handler.removeCallbacks(tick);
        connectedMac = null;
        authorised = false;
        notifyUart = false;
        Log.i(TAG, "disconnected " + mac);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onDisconnected(mac);
            }
        });
    }

    private byte[] readValue(UUID service, UUID characteristic) {
        Charset ascii = Charset.forName("US-ASCII");
        if (INFO_SERVICE.equals(service)) {
            if (INFO_MODEL.equals(characteristic)) return MODEL.getBytes(ascii);
            if (INFO_HARDWARE.equals(characteristic)) return HARDWARE.getBytes(ascii);
            if (INFO_SOFTWARE.equals(characteristic)) return software().getBytes(ascii);
        } else if (BATTERY_SERVICE.equals(service) && BATTERY_LEVEL.equals(characteristic)) {
            return new byte[]{(byte) Math.max(0, Math.min(100, intSetting("band.battery", 80)))};
        }
        return null;
    }

    private void notifyUart(byte[] frame) {
        if (notifyUart && connectedMac != null && callback != null) {
            callback.onCharacteristicChanged(connectedMac, UART_NOTIFY, frame);
        }
    }

    /** Answer frame: the command's two bytes, '=', payload. */
    private void answer(byte[] cmd, byte... payload) {
        byte[] frame = new byte[3 + payload.length];
        frame[0] = cmd[0];
        frame[1] = cmd[1];
        frame[2] = '=';
        System.arraycopy(payload, 0, frame, 3, payload.length);
        notifyUart(frame);
    }

    private void onCommand(byte[] cmd) {
        Log.i(TAG, "command " + DataUtil.byteArrayToHex(cmd));
        if (cmd.length < 2) {
            return;
        }
        char c0 = (char) cmd[0];
        char c1 = (char) cmd[1];
        boolean set = cmd.length > 2 && cmd[2] == '+';
        if (c0 == 'A' && c1 == '7') {
            bind(cmd);
            return;
        }
        if (!authorised) {
            return;                         // a band talks only to the user it is bound to
        }
        Charset utf8 = Charset.forName("UTF-8");
        if (c0 == 'A' && c1 == ':') {       // release the binding
            boundId = null;
            boundWay = 0;
            authorised = false;
            handler.removeCallbacks(tick);
            answer(cmd, (byte) 1);
        } else if (c0 == 'A' && c1 == '1') {
            String info = "Model=" + MODEL + ";Hardware=" + HARDWARE + ";Software=" + software()
                    + ";MAC=" + bandMac() + ";Battery=" + intSetting("band.battery", 80) + "%";
            answer(cmd, info.getBytes(utf8));
        } else if (c0 == 'B' && c1 == '1') {   // reboot into firmware-update mode: the link drops
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (connectedMac != null) dropLink();
                }
            }, 200);
        } else if (c0 == 'C' && c1 == '6' && set && cmd.length >= 7) {
            userInfo = Arrays.copyOfRange(cmd, 3, 7);
            answer(cmd, (byte) 1);
        } else if (c0 == 'C' && c1 == '7') {
            answer(cmd, userInfo);
        } else if (c0 == 'C' && c1 == '2' && set && cmd.length >= 7) {   // user number: accepted, never read back
            answer(cmd, (byte) 1);
        } else if (c0 == 'C' && c1 == '8' && set && cmd.length >= 5) {
            hrZone = Arrays.copyOfRange(cmd, 3, 5);
            answer(cmd, (byte) 1);
        } else if (c0 == 'C' && c1 == '9') {
            answer(cmd, hrZone);
        } else if (c0 == 'D' && c1 == '2' && set && cmd.length >= 4) {
            wifiNameLen = collect(cmd, wifiNameBuf, wifiNameLen);
            if (wifiNameBuf.size() >= wifiNameLen) {
                wifiName = new String(wifiNameBuf.toByteArray(), 0, wifiNameLen, utf8);
                answer(cmd, (byte) 1);
            }
        } else if (c0 == 'D' && c1 == '4' && set && cmd.length >= 4) {
            wifiPwdLen = collect(cmd, wifiPwdBuf, wifiPwdLen);
            if (wifiPwdBuf.size() >= wifiPwdLen) {
                wifiPwd = new String(wifiPwdBuf.toByteArray(), 0, wifiPwdLen, utf8);
                answer(cmd, (byte) 1);
            }
        } else if (c0 == 'D' && c1 == '3') {
            answer(cmd, wifiName.getBytes(utf8));
        } else if (c0 == 'D' && c1 == '5') {
            answer(cmd, wifiPwd.getBytes(utf8));
        } else if (c0 == 'D' && c1 == '8' && set && cmd.length >= 4) {
            offlineMode = cmd[3] == 1;
            answer(cmd, (byte) 1);
        }
    }

    /** Wi-Fi text arrives as <len><bytes>; a following frame with len 00 continues it. */
    private static int collect(byte[] cmd, ByteArrayOutputStream buf, int expected) {
        int len = cmd[3] & 0xFF;
        if (len != 0) {
            buf.reset();
            expected = len;
        }
        buf.write(cmd, 4, cmd.length - 4);
        return expected;
    }

    private void bind(byte[] cmd) {
        if (Boolean.getBoolean("band.silent")) {
            Log.i(TAG, "bind frame ignored (band.silent)");
            return;
        }
        int status;
        if (cmd.length != 20 || cmd[2] != '+') {
            status = 2;
        } else {
            byte[] id = Arrays.copyOfRange(cmd, 3, 19);
            if (boundId == null || Arrays.equals(boundId, id)) {
                boundId = id;
                boundWay = cmd[19];
                status = 1;
            } else {
                status = 4;                 // bound to someone else
            }
        }
        answer(cmd, (byte) status);
        if (status == 1 && !authorised) {
            authorised = true;
            startStream();
        }
    }

    // ------------------------------------------------------------------ data stream

    private void startStream() {
        streamStart = SystemClock.uptimeMillis();
        samplesSent = 0;
        secondsSent = 0;
        beats.clear();
        lastBeat = 0.3;
        beats.add(lastBeat);
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (connectedMac == null || !authorised) {
                return;
            }
            long elapsed = SystemClock.uptimeMillis() - streamStart;
            long due = elapsed * SAMPLE_RATE / 1000;
            while (due - samplesSent >= SAMPLES_PER_FRAME && connectedMac != null) {
                byte[] frame = new byte[3 + 2 * SAMPLES_PER_FRAME];
                frame[0] = 'E';
                frame[1] = 'C';
                frame[2] = (byte) frameSeq++;
                for (int i = 0; i < SAMPLES_PER_FRAME; i++) {
                    int v = sample((samplesSent + i) / (double) SAMPLE_RATE);
                    frame[3 + 2 * i] = (byte) v;
                    frame[4 + 2 * i] = (byte) (v >> 8);
                }
                samplesSent += SAMPLES_PER_FRAME;
                notifyUart(frame);
            }
            while (elapsed >= (secondsSent + 1) * 1000L && connectedMac != null) {
                secondsSent++;
                int stride = Math.max(0, Math.min(255, intSetting("band.stride", 160)));
                int steps = 0;
                int time = 0;
                if (secondsSent % 6 == 0) {     // steps are counted over 6 s windows
                    time = 6;
                    steps = Math.round(stride * time / 60f);
                }
                notifyUart(new byte[]{'H', 'R', (byte) heartRate(), (byte) stride,
                        (byte) steps, (byte) (steps >> 8), (byte) time, (byte) (time >> 8)});
            }
            if (connectedMac != null) {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    private static int heartRate() {
        return Math.max(30, Math.min(220, intSetting("band.hr", 75)));
    }

    /** One raw sample (counts, 1 mV = COUNTS_PER_MV) of a plain PQRST heartbeat at band.hr, with slow breathing wander. */
    private int sample(double t) {
        double rr = 60.0 / heartRate();
        while (lastBeat < t + 1) {
            lastBeat += rr;
            beats.addLast(lastBeat);
        }
        while (!beats.isEmpty() && beats.peekFirst() < t - 1) {
            beats.removeFirst();
        }
        double mv = 0;
        double scale = Math.min(1.0, rr / 0.8);
        for (double b : beats) {
            double x = t - b;
            mv += wave(x, -0.16 * scale, 0.12, 0.025)
                    + wave(x, -0.025, -0.12, 0.008)
                    + wave(x, 0, 1.0, 0.01)
                    + wave(x, 0.025, -0.22, 0.008)
                    + wave(x, 0.28 * scale, 0.28, 0.045);
        }
        mv += 0.08 * Math.sin(2 * Math.PI * 0.25 * t);
        return (int) Math.round(mv * COUNTS_PER_MV);
    }

    private static double wave(double x, double mu, double a, double sigma) {
        double d = (x - mu) / sigma;
        return a * Math.exp(-0.5 * d * d);
    }
}
