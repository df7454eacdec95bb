package com.alberia.marathon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * DeviceUpdateAct's firmware step: DfuServiceInitiator starts the app's DFU service with the downloaded file and
 * the listener registered through DfuServiceListenerHelper follows it. DfuService (and DeviceUpdateAct) need
 * MainAct, which does not compile yet, so a subclass shaped like DfuService stands in here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DfuServiceTest {
    public static class AppDfuService extends DfuBaseService {
        @Override
        protected Class<? extends Activity> getNotificationTarget() {
            return Activity.class;
        }
    }

    private final List<String> steps = new ArrayList<>();
    private final DfuProgressListener listener = new DfuProgressListener() {
        @Override public void onDeviceConnecting(String a) { }
        @Override public void onDeviceConnected(String a) { }
        @Override public void onDfuProcessStarting(String a) { steps.add("starting " + a); }
        @Override public void onDfuProcessStarted(String a) { }
        @Override public void onEnablingDfuMode(String a) { }
        @Override public void onProgressChanged(String a, int percent, float s, float avg, int part, int parts) {
            steps.add(percent + "%");
        }
        @Override public void onFirmwareValidating(String a) { }
        @Override public void onDeviceDisconnecting(String a) { }
        @Override public void onDeviceDisconnected(String a) { }
        @Override public void onDfuCompleted(String a) { // DeviceUpdateAct updates its views here
            steps.add(Looper.myLooper() == Looper.getMainLooper() ? "completed" : "completed off the main thread");
        }
        @Override public void onDfuAborted(String a) { steps.add("aborted"); }
        @Override public void onError(String a, int error, int type, String message) { steps.add("error " + error); }
    };

    /** Runs DeviceUpdateAct.startUpload's calls and waits (up to 10 s) for the service's last report. */
    private void upload(String path) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        DfuServiceListenerHelper.registerProgressListener(app, listener);
        try {
            new DfuServiceInitiator("C4:7F:51:00:00:01").setDisableNotification(true).setZip(path)
                    .start(app, AppDfuService.class);
            Intent started = shadowOf(app).getNextStartedService();
            Robolectric.buildService(AppDfuService.class, started).create().startCommand(0, 1);
            for (int i = 0; i < 1000 && !steps.toString().matches(".*(completed|error).*"); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            DfuServiceListenerHelper.unregisterProgressListener(app, listener);
        }
    }

    @Test
    public void firmwareFileReachesCompletion() throws Exception {
        File zip = File.createTempFile("firmware", ".zip");
        zip.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(new byte[10 * 1024]);
        }
        upload(zip.getPath());
        assertEquals("starting C4:7F:51:00:00:01", steps.get(0));
        assertEquals("completed", steps.get(steps.size() - 1));
        assertEquals("100%", steps.get(steps.size() - 2));
        assertTrue(steps.size() > 3); // progress came in steps
    }

    @Test
    public void missingFileIsAnError() throws Exception {
        upload(new File(System.getProperty("java.io.tmpdir"), "no-such-firmware.zip").getPath());
        assertEquals("error " + DfuBaseService.ERROR_FILE_NOT_FOUND, steps.get(steps.size() - 1));
    }
}
