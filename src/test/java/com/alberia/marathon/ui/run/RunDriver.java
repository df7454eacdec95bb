package com.alberia.marathon.ui.run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.alberia.marathon.AppDriver;
import com.alberia.marathon.ui.main.MainAct;
import com.ble.ble.BleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the run tests share: a signed-in user on Home with its band service bound, the voice cues asked for, the clock. */
final class RunDriver {

    private RunDriver() {
    }

    /** MainAct of a signed-in user (permissions granted); the band's service binds when MainAct starts its BLE part. */
    static MainAct home(String phone) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
        MainAct main = AppDriver.next(AppDriver.signedIn(phone, "run12345"));
        idle(1);
        return main;
    }

    /** The voice cue ids the app plays from now on, in order (each clip is taken as 10 ms long). */
    static List<Integer> cues() {
        final List<Integer> ids = new ArrayList<>();
        final Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String s = ReflectionHelpers.getField(source, "dataSource");
            int resId = Integer.parseInt(s.substring(s.lastIndexOf('/') + 1));
            ids.add(Integer.parseInt(app.getResources().getResourceEntryName(resId).substring("voice_".length())));
            return new ShadowMediaPlayer.MediaInfo(10, 0);
        });
        return ids;
    }

    /** Runs the main looper's clock on by the given seconds. */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
