package com.alberia.marathon.ui.run;

import static com.alberia.marathon.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.marathon.AppDriver;
import com.alberia.marathon.MPApp;
import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.SportData;
import com.alberia.marathon.ui.main.MainAct;
import com.alberia.marathon.utils.DBUtil;
import com.alberia.marathon.view.BottomSelectDialog;
import com.alberia.marathon.view.PickerView;
import com.alberia.marathon.view.SlideUnlockView;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.Polyline;
import com.google.gson.Gson;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The run (issue 13, jobs 3 to 6), each from Home's start button. Windows count as shown (real graphics) so the
 * run's Chronometer ticks and its hold-to-finish ring animates, and the app's packages are instrumented so their
 * System.currentTimeMillis() is the clock the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {"com.alberia.marathon.ui", "com.alberia.marathon.utils", "com.jalroto", "com.amap"})
public class RunJobsTest {

    @After
    public void tearDown() {
        System.clearProperty("band.hr");
        System.clearProperty("band.stride");
    }

    private static int color(Activity a, int id) {
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    /** Opens the stop dialog and holds its finish ring until it has gone round. */
    private static void holdToFinish(Activity run) {
        run.findViewById(R.id.runStartFL).performClick();
        View ring = ShadowDialog.getLatestDialog().findViewById(R.id.runFinishBut2);
        ring.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppDriver.idle(2);
    }

    private static SportData stored(long timestamp) throws Exception {
        return DBUtil.getDbManager().findById(SportData.class, timestamp);
    }

    /** A second on, the run is paused and the app lost (its row stays unfinished); home's start opens the run again. */
    private static NewRunAct lostAndReopened(MainAct main, NewRunAct run) {
        AppDriver.idle(1);
        run.findViewById(R.id.runStartFL).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(run);
        return RunDriver.startRun(main, true);
    }

    /** The photo button, and the camera writing the file it is given; returns the file's path. */
    private static String photo(NewRunAct run) throws Exception {
        run.findViewById(R.id.iv_sound).performClick();
        Intent camera = shadowOf(run).getNextStartedActivityForResult().intent;
        File shot = new File(run.getExternalCacheDir(), ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        assertTrue(shot.createNewFile());
        shadowOf(run).receiveResult(camera, Activity.RESULT_OK, null);
        return shot.getPath();
    }

    /** Outdoors with the band: track, distance, pace, time, heart zones, ECG per kilometre, cues, pause, band lost, save. */
    @Test
    public void outdoorRunWithBand() throws Exception {
        MainAct main = RunDriver.home("13913000011");
        SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_BASE_HEART, 150);
        AppDriver.connectBand();
        NewRunAct run = RunDriver.startRun(main, true);
        AppDriver.idle(2);
        assertEquals("75", text(run, R.id.tv_show_hr));
        assertEquals(run.getResources().getColor(R.color.hr_noraml_color), color(run, R.id.top_layer));
        System.setProperty("band.hr", "180");
        AppDriver.idle(2);
        assertEquals("180", text(run, R.id.tv_show_hr));
        assertEquals(run.getResources().getColor(R.color.hr_bad_color), color(run, R.id.top_layer));
        assertEquals(run.getString(R.string.sport_state_3), text(run, R.id.tv_show_hr_state));
        System.clearProperty("band.hr");

        List<Integer> cues = RunDriver.cues();
        for (int i = 0; i < 12; i++) {          // 100 m every 30 s
            AppDriver.idle(30);
            RunDriver.gps(39.9 + i * 0.0009, 116.4, 3.3f);
        }
        assertEquals("1.1", text(run, R.id.tv_dis));
        assertEquals("4'59''", text(run, R.id.tv_speed));
        assertTrue(text(run, R.id.tv_time).startsWith("00:06:0"));
        MapFrag map = (MapFrag) run.getSupportFragmentManager().findFragmentById(R.id.fragments);
        Polyline track = ((TextureMapView) map.getView().findViewById(R.id.gaodeMap)).getMap().getPolylines().get(0);
        assertEquals(12, track.getPoints().size());
        assertEquals(Arrays.asList(82, 74, 1, 67, 75), cues.subList(0, 5));      // "distance 1 km, time ..."
        // The first kilometre: its ECG file, its sample count and the beats EcgNewNDK found in it (75/min).
        List<String> km1 = run.eachKmDataList.get(0);
        assertEquals("1000", km1.get(0));
        assertEquals("180", km1.get(2));
        long samples = Long.parseLong(km1.get(6));
        assertEquals(2 * samples, new File(km1.get(8)).length());
        assertTrue(samples > 300 * 150);
        int beats = Integer.parseInt(km1.get(5));
        assertTrue("beats " + beats, Math.abs(beats - samples / 150 * 75 / 60) < 10);
        assertEquals(2, run.eachKmDataList.size());

        cues.clear();
        run.findViewById(R.id.runStartFL).performClick();
        String paused = text(run, R.id.tv_time);
        AppDriver.idle(30);
        assertEquals(paused, text(run, R.id.tv_time));
        ShadowDialog.getLatestDialog().findViewById(R.id.runFinishBut1).performClick();
        AppDriver.idle(2);
        assertFalse(paused.equals(text(run, R.id.tv_time)));
        assertEquals(Arrays.asList(79, 80), cues);

        cues.clear();
        run.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        AppDriver.idle(59);
        assertTrue(cues.isEmpty());
        AppDriver.idle(2);
        assertEquals(Arrays.asList(82, 73), cues.subList(cues.size() - 2, cues.size()));
        assertEquals(run.getString(R.string.bind_device_p_5), ShadowToast.getTextOfLatestToast());

        holdToFinish(run);
        assertEquals(RunSaveAct.class.getName(), shadowOf(run).getNextStartedActivity().getComponent().getClassName());
        SportData done = MPApp.curSportData;
        assertEquals(2, done.state);
        assertEquals(75, done.minhr);
        assertEquals(1100, done.distance, 2);
        assertTrue(done.time > 400);
        assertEquals(done.distance, stored(done.timestamp).distance, 0);
        assertTrue(new File(done.ecFilePath).length() > 2 * samples);
    }

    /** The lock button locks; a drag short of the end leaves it locked, to the end unlocks. A stop under 3 minutes says so. */
    @Test
    public void lockUnlocksAtTheEndAndShortRunIsNotSaved() throws Exception {
        MainAct main = RunDriver.home("13913000012");
        SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_BASE_HEART, 150);
        NewRunAct run = RunDriver.startRun(main, true);
        run.findViewById(R.id.iv_lock).performClick();
        AppDriver.idle(1);
        Dialog lock = ShadowDialog.getLatestDialog();
        SlideUnlockView slide = (SlideUnlockView) lock.findViewById(R.id.lockView);
        int w = slide.getWidth(), h = slide.getHeight();
        assertTrue(w > 2 * h);
        drag(slide, h / 2, w / 2);
        assertTrue(lock.isShowing());
        drag(slide, h / 2, w);
        assertFalse(lock.isShowing());

        AppDriver.idle(60);
        // a press the system takes back (cancel) is no hold: the ring does not finish the run
        run.findViewById(R.id.runStartFL).performClick();
        View ring = ShadowDialog.getLatestDialog().findViewById(R.id.runFinishBut2);
        ring.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 10, 10, 0));
        AppDriver.idle(2);
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.runFinishBut1).performClick();
        holdToFinish(run);
        MaterialDialog hint = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(run.getString(R.string.less_min), hint.getContentView().getText().toString());
        hint.getActionButton(DialogAction.NEGATIVE).performClick();
        AppDriver.idle(1);
        assertFalse(run.isFinishing());
        holdToFinish(run);
        AppDriver.confirm();
        assertTrue(run.isFinishing());
        assertEquals(0, DBUtil.getDbManager().selector(SportData.class).count());
    }

    private static void drag(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, to, v.getHeight() / 2f, 0));
        AppDriver.idle(1);
    }

    /** Indoors: no map, distance from the band's steps and stride, set right at the end with the distance picker. */
    @Test
    public void indoorRunTakesDistanceFromStepsAndCalibration() throws Exception {
        MainAct main = RunDriver.home("13913000014");
        SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_BASE_HEART, 150);
        AppDriver.connectBand();
        NewRunAct run = RunDriver.startRun(main, false);
        assertEquals(View.GONE, run.findViewById(R.id.iv_shanghua).getVisibility());
        List<Integer> cues = RunDriver.cues();
        AppDriver.idle(440);                    // 16 steps every 6 s of 0.88 m (55 % of 160 cm)
        assertEquals("160", text(run, R.id.tv_step));
        assertEquals("7'06''", text(run, R.id.tv_speed));
        assertTrue(Float.parseFloat(text(run, R.id.tv_dis)) >= 1f);
        assertEquals("1000", run.eachKmDataList.get(0).get(0));
        assertEquals(Arrays.asList(82, 74, 1, 67, 75), cues.subList(0, 5));
        AppDriver.idle(112);                    // 1295.4 m
        holdToFinish(run);
        BottomSelectDialog picker = (BottomSelectDialog) ShadowDialog.getLatestDialog();
        PickerView km = (PickerView) picker.getBody().getChildAt(0);
        PickerView fraction = (PickerView) picker.getBody().getChildAt(1);
        assertEquals("1", km.getCurrentSelected());
        assertEquals(".30", fraction.getCurrentSelected());
        km.setSelected(km.getSelectedIndex() + 1);
        fraction.setSelected(25);
        picker.getConfirmButton().performClick();
        assertEquals(RunSaveAct.class.getName(), shadowOf(run).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, MPApp.curSportData.state);
        assertEquals(2250, MPApp.curSportData.distance, 0.01);
        assertEquals(2250, stored(MPApp.curSportData.timestamp).distance, 0.01);
    }

    /** Without a network the saved run stays in the database; MainAct sends it when the network is back. */
    @Test
    public void offlineRunIsUploadedWhenNetworkIsBack() throws Exception {
        MainAct main = RunDriver.home("13913000013");
        SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_BASE_HEART, 150);
        NewRunAct run = RunDriver.startRun(main, true);
        for (int i = 0; i < 7; i++) {
            AppDriver.idle(30);
            RunDriver.gps(39.9 + i * 0.0009, 116.4, 3.3f);
        }
        holdToFinish(run);
        long timestamp = MPApp.curSportData.timestamp;
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        RunSaveAct save = AppDriver.next(run);
        save.findViewById(R.id.tv_save).performClick();
        assertEquals(RunReportAct.class.getName(), shadowOf(save).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, stored(timestamp).inuse);

        shadowOf(cm).setActiveNetworkInfo(network);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppDriver.until(() -> stored(timestamp) == null && text(main, R.id.tv_total_dis).equals("0.6"));
    }

    /**
     * A run the app lost on the way goes on when home's start opens the run again: first before any fix (no track),
     * then mid-kilometre with the band linked only now. The kilometre keeps its time, the run its photos; the photo
     * button asks for the storage it writes to.
     */
    @Test
    public void lostRunGoesOnWhereItWas() throws Exception {
        MainAct main = RunDriver.home("13913000016");
        SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_BASE_HEART, 150);
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NewRunAct run = RunDriver.startRun(main, true);
        run.findViewById(R.id.iv_sound).performClick();
        assertTrue(Arrays.asList(shadowOf(run).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String first = photo(run);
        AppDriver.idle(30);
        run = lostAndReopened(main, run);
        double lat = 39.9;
        for (int i = 0; i < 5; i++) {           // 400 m, 90 s of them in the kilometre's entry (made at the second fix)
            AppDriver.idle(30);
            RunDriver.gps(lat += 0.0009, 116.4, 3.3f);
        }
        run = lostAndReopened(main, run);
        AppDriver.connectBand();
        String second = photo(run);
        AppDriver.idle(28);
        RunDriver.gps(lat, 116.4, 3.3f);        // the first fix, where the run stopped
        for (int i = 0; i < 6; i++) {
            AppDriver.idle(30);
            RunDriver.gps(lat += 0.0009, 116.4, 3.3f);
        }
        List<String> km1 = run.eachKmDataList.get(0);
        assertEquals("1000", km1.get(0));
        assertEquals(90 + 30 + 180, Integer.parseInt(km1.get(1)), 5);     // its seconds before and after (the ticks run a little late)
        assertEquals("75", km1.get(2));
        SportData row = DBUtil.getDbManager().selector(SportData.class).findFirst();
        assertEquals(Arrays.asList(first, second), new Gson().fromJson(row.pictureUrls, List.class));
    }

    /** The interval run: 10 minutes' warm-up, each group's 800 m and its rest until the heart rate is under 120, with their cues; then RunJXSaveAct. */
    @Test
    public void intervalRunGoesThroughWarmUpGroupsAndRests() throws Exception {
        MainAct main = RunDriver.home("13913000015");
        SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_BASE_HEART, 150);
        AppDriver.connectBand();
        RunJXAct run = intervalRun(main, true);
        run.findViewById(R.id.runStartFL).performClick();       // a pause in the warm-up, then on
        ShadowDialog.getLatestDialog().findViewById(R.id.runFinishBut1).performClick();
        List<Integer> cues = RunDriver.cues();
        double lat = 39.9;
        for (int i = 0; i < 20; i++) {          // warm-up jog: fixes count to no group
            AppDriver.idle(30);
            RunDriver.gps(lat += 0.0005, 116.4, 2f);
        }
        AppDriver.idle(10);                     // the one-second ticks run a little late: 10 minutes take ~608 s
        assertEquals(run.getString(R.string.complete), text(run, R.id.tv_reshen_label2));
        assertEquals(Arrays.asList(84, 85, 86, 87), cues);      // 5 min, 1 min, done; "end of run" with the dialog
        for (int group = 1; group <= 2; group++) {
            cues.clear();
            ShadowDialog.getLatestDialog().findViewById(R.id.runFinishBut1).performClick();
            System.setProperty("band.hr", "150");
            AppDriver.idle(7);                  // "group n, start", 3, 2, 1
            assertEquals("第" + group + "组", text(run, R.id.tv_zu));
            for (int i = 0; i < 9; i++) {       // 100 m every 10 s
                RunDriver.gps(lat += 0.0009, 116.4, 5f);
                AppDriver.idle(10);
            }
            assertEquals(run.getString(R.string.complete), text(run, R.id.tv_tab1_label1));
            System.setProperty("band.hr", "100");
            AppDriver.idle(10);                 // rest until the heart rate is under 120
            List<Integer> expected = new ArrayList<>(Arrays.asList(87 + group, 98, 3, 2, 1, 99, 100, 101, 102, 103, 104));
            if (group == 2) {
                expected.add(105);              // all groups done
            }
            expected.add(87);
            assertEquals(expected, cues);
        }
        holdToFinish(run);
        assertEquals(RunJXSaveAct.class.getName(), shadowOf(run).getNextStartedActivity().getComponent().getClassName());
        SportData done = MPApp.curSportData;
        assertEquals(2, done.intervalstate);
        assertEquals(2, done.section);
        assertEquals(1600, done.distance, 0);
        assertEquals(2, new JSONArray(done.sectionfortrendarr).length());
        JSONArray recovery = new JSONArray(done.hrrecoveryarr);      // beats per second from 150 down to 100
        assertEquals(2, recovery.length());
        assertTrue(recovery.getDouble(0) > 0 && recovery.getDouble(1) > 0);
        assertTrue(new JSONArray(done.ras).length() > 0);
    }

    /** Home's start on the interval page, outdoors or indoors: the disclaimer, the fewest groups, the countdown skipped. */
    private static RunJXAct intervalRun(MainAct main, boolean outdoor) {
        main.findViewById(R.id.btn_start).performClick();
        RunReadyAct ready = AppDriver.next(main);
        ((ViewPager) ready.findViewById(R.id.runTypePager)).setCurrentItem(1);
        ready.findViewById(outdoor ? R.id.tab1 : R.id.tab2).performClick();
        ready.findViewById(R.id.runStartFL).performClick();
        DisclaimerActivity disclaimer = AppDriver.next(ready);
        disclaimer.findViewById(R.id.disclaimerBut1).performClick();
        IntervalTrainingSetActivity groups = AppDriver.next(disclaimer);
        groups.findViewById(R.id.changeIntervalTargetTv).performClick();
        BottomSelectDialog count = (BottomSelectDialog) ShadowDialog.getLatestDialog();
        ((PickerView) count.getBody().getChildAt(0)).setSelected(0);
        count.getConfirmButton().performClick();
        groups.findViewById(R.id.disclaimerBut1).performClick();
        RunTimeCountdownActivity countdown = AppDriver.next(groups);
        countdown.findViewById(R.id.tv_skip).performClick();
        return AppDriver.next(countdown);
    }

    /**
     * Indoors a group's 800 m come from the steps; a standstill (no steps in the band's count) is the slowest pace in
     * the group's average. The timer's thread ends with the screen.
     */
    @Test
    public void indoorIntervalGroupCountsAStandstill() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainAct main = RunDriver.home("13913000017");
        SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_BASE_HEART, 150);
        AppDriver.connectBand();
        RunJXAct run = intervalRun(main, false);
        AppDriver.idle(610);
        ShadowDialog.getLatestDialog().findViewById(R.id.runFinishBut1).performClick();
        System.setProperty("band.hr", "150");
        System.setProperty("band.stride", "0");
        AppDriver.idle(6);                      // one count of no steps
        System.clearProperty("band.stride");
        AppDriver.idle(360);                    // 16 steps every 6 s
        assertEquals(run.getString(R.string.complete), text(run, R.id.tv_tab1_label1));
        System.setProperty("band.hr", "100");
        AppDriver.idle(10);
        ShadowDialog.getLatestDialog().findViewById(R.id.runFinishBut1).performClick();
        holdToFinish(run);
        int pace = new JSONArray(MPApp.curSportData.sectionfortrendarr).getJSONArray(0).getInt(0);
        assertTrue("pace " + pace, pace > 426 && pace < 500);     // 7'06'' a count, lifted by the standstill
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(run);
        AppDriver.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));
    }
}
