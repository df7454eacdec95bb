// Stand-in for the DFU library's DfuBaseService (no.nordicsemi.android.dfu). The served library needs AndroidX
// at run time, which is not served here. This IntentService takes the job DfuServiceInitiator puts in its
// intent (device address, firmware file path), reads the file in chunks on its worker thread as if sending it
// to the device, and reports through DfuServiceListenerHelper (listeners called on the main thread):
// connecting, connected, process starting, process started, progress (each new percent), validating,
// disconnecting, disconnected, completed; or, for a missing, empty or unreadable file, onError with
// ERROR_FILE_NOT_FOUND / ERROR_FILE_INVALID / ERROR_FILE_IO_EXCEPTION (type ERROR_TYPE_OTHER) and then
// disconnected. No radio is used and no notification is shown: getNotificationTarget is there for the app's
// service to name the activity a notification would open.
package no.nordicsemi.android.dfu;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class DfuBaseService extends IntentService {
    public static final String EXTRA_DEVICE_ADDRESS = "dfu.deviceAddress";
    public static final String EXTRA_FILE_PATH = "dfu.filePath";

    /** The stand-in's error codes. */
    public static final int ERROR_FILE_NOT_FOUND = 1;
    public static final int ERROR_FILE_INVALID = 2;
    public static final int ERROR_FILE_IO_EXCEPTION = 3;
    public static final int ERROR_TYPE_OTHER = 0;

    /** Bytes read per step. */
    static final int CHUNK = 4096;

    public DfuBaseService() {
        super("DfuBaseService");
    }

    protected abstract Class<? extends Activity> getNotificationTarget();

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        String path = intent.getStringExtra(EXTRA_FILE_PATH);
        post(address, Step.CONNECTING);
        post(address, Step.CONNECTED);
        post(address, Step.STARTING);
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            error(address, ERROR_FILE_NOT_FOUND, "固件文件不存在: " + path);
            return;
        }
        final long total = file.length();
        if (total == 0) {
            error(address, ERROR_FILE_INVALID, "固件文件为空: " + path);
            return;
        }
        post(address, Step.STARTED);
        long start = SystemClock.elapsedRealtime(), last = start, sent = 0;
        int lastPercent = -1;
        byte[] buffer = new byte[CHUNK];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                sent += n;
                long now = SystemClock.elapsedRealtime();
                final int percent = (int) (sent * 100 / total);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    final float speed = (float) n / Math.max(1, now - last);
                    final float avgSpeed = (float) sent / Math.max(1, now - start);
                    DfuServiceListenerHelper.post(new DfuServiceListenerHelper.Event() {
                        @Override
                        public void tell(DfuProgressListener l) {
                            l.onProgressChanged(address, percent, speed, avgSpeed, 1, 1);
                        }
                    });
                }
                last = now;
            }
        } catch (IOException e) {
            error(address, ERROR_FILE_IO_EXCEPTION, "固件文件读取失败: " + e.getMessage());
            return;
        }
        if (sent != total) {
            error(address, ERROR_FILE_IO_EXCEPTION, "固件文件读取不完整: " + sent + "/" + total);
            return;
        }
        post(address, Step.VALIDATING);
        post(address, Step.DISCONNECTING);
        post(address, Step.DISCONNECTED);
        post(address, Step.COMPLETED);
    }

    private enum Step {
        CONNECTING, CONNECTED, STARTING, STARTED, VALIDATING, DISCONNECTING, DISCONNECTED, COMPLETED
    }

    private static void post(final String address, final Step step) {
        DfuServiceListenerHelper.post(new DfuServiceListenerHelper.Event() {
            @Override
            public void tell(DfuProgressListener l) {
                switch (step) {
                    case CONNECTING: l.onDeviceConnecting(address); break;
                    case CONNECTED: l.onDeviceConnected(address); break;
                    case STARTING: l.onDfuProcessStarting(address); break;
                    case STARTED: l.onDfuProcessStarted(address); break;
                    case VALIDATING: l.onFirmwareValidating(address); break;
                    case DISCONNECTING: l.onDeviceDisconnecting(address); break;
                    case DISCONNECTED: l.onDeviceDisconnected(address); break;
                    default: l.onDfuCompleted(address); break;
                }
            }
        });
    }

    private static void error(final String address, final int error, final String message) {
        DfuServiceListenerHelper.post(new DfuServiceListenerHelper.Event() {
            @Override
            public void tell(DfuProgressListener l) {
                l.onError(address, error, ERROR_TYPE_OTHER, message);
            }
        });
        post(address, Step.DISCONNECTED);
    }
}
