package com.alberia.marathon.ui.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.alberia.marathon.AppDriver;
import com.alberia.marathon.R;
import com.alberia.marathon.ui.main.MainAct;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * What the run tests share: a signed-in user on Home (the clock set to the real date, so runs carry today's date)
 * with the band's service bound, the way into a run, the host's GPS, the voice cues asked for.
 */
final class RunDriver {

    private RunDriver() {
    }

    /**
     * MainAct of a signed-in user (permissions granted); the band's service binds when MainAct starts its BLE part.
     * Static state outlives a test in Robolectric's sandbox: earlier tests' screens leave the event bus, the band
     * forgets its binding and the link flags go back.
     */
    static MainAct home(String phone) {
        AppDriver.freshPhoneWithBand();
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        MainAct main = AppDriver.next(AppDriver.signedIn(phone, "run12345"));
        AppDriver.idle(1);
        return main;
    }

    /** Home's start button, the ready screen's start (outdoor or indoor tab first), the countdown skipped: the run screen. */
    static NewRunAct startRun(MainAct main, boolean outdoor) {
        main.findViewById(R.id.btn_start).performClick();
        RunReadyAct ready = AppDriver.next(main);
        ready.findViewById(outdoor ? R.id.tab1 : R.id.tab2).performClick();
        ready.findViewById(R.id.runStartFL).performClick();
        RunTimeCountdownActivity countdown = AppDriver.next(ready);
        countdown.findViewById(R.id.tv_skip).performClick();
        return AppDriver.next(countdown);
    }

    /** The host's GPS reports a position (with the given speed, m/s). */
    static void gps(double lat, double lng, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        fix.setAccuracy(5);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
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
}
