package com.alberia.marathon.ui.main;

import static com.alberia.marathon.AppDriver.icon;
import static com.alberia.marathon.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.alberia.marathon.AppDriver;
import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.RunAddEvent;
import com.alberia.marathon.entity.SportData;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.ui.me.EditUserInfoAct;
import com.alberia.marathon.ui.run.RunJXReportAct;
import com.alberia.marathon.ui.run.RunReportAct;
import com.alberia.marathon.utils.DBUtil;
import com.alberia.marathon.utils.UserUtil;
import com.ble.ble.BleService;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.util.DeviceCmdUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** MainAct and its home tab, from the login screen on, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    public static final long DAY = 24 * 3600 * 1000L;

    @After
    public void close() {
        AppDriver.closeMain();
    }

    /** A run the app cached while offline (RunSaveAct's rows: inuse 1), for MainAct to upload. */
    public static void cacheRun(long timestamp, float metres, int intervalstate) throws Exception {
        SportData run = new SportData();
        run.timestamp = timestamp;
        run.distance = metres;
        run.time = 1800;
        run.ahr = 150;
        run.aae = 360;
        run.state = 1;
        run.intervalstate = intervalstate;
        run.section = intervalstate == 2 ? 6 : 0;
        run.inuse = 1;
        DBUtil.getDbManager().saveOrUpdate(run);
    }

    /**
     * Job 1: with the permissions granted MainAct loads the profile, uploads the runs and the resting
     * heart rate cached offline, locates (北京市) and shows that city's weather on home; the band
     * connects, its firmware is checked against the server's, and home shows it connected; the tabs
     * switch fragments and icons.
     */
    @Test
    public void mainLoadsUploadsLocatesChecksFirmwareAndSwitchesTabs() throws Exception {
        AppDriver.freshPhoneWithBand();
        Application app = RuntimeEnvironment.getApplication();
        Activity login = AppDriver.signedIn("13912000001", "secret1");
        UserInfoEntity stale = UserUtil.getUser();
        stale.username = "旧名字";
        UserUtil.saveUser(stale);
        cacheRun(new Date().getTime() - DAY, 5000, 1);
        SharedPreferencesUtil.putStringValueFromSP(Constants.HAS_SAVE_BASE, "yes");
        SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_BASE_HEART, 62);

        MainAct main = AppDriver.main(login);
        View screen = main.getWindow().getDecorView();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppDriver.until(() -> "跑者0001".equals(UserUtil.getUser().username) && "5.0".equals(text(screen, R.id.tv_total_dis))
                && "良".equals(text(screen, R.id.tv_zhiliang)) && "22℃".equals(text(screen, R.id.tv_temp))
                && SharedPreferencesUtil.getStringValueFromSP(Constants.HAS_SAVE_BASE).isEmpty());
        List<SportData> left = DBUtil.getDbManager().selector(SportData.class).findAll();
        assertTrue(left == null || left.isEmpty());
        assertTrue(AppDriver.post(HttpConstants.GET_INFO_URL, new HashMap<String, Object>()).contains("\"recommendHeartRate\":\"62\""));

        // the band is picked (as on the device screen): it links, binds and reports its versions
        AppDriver.connectBand();
        AppDriver.until(() -> "V1.0.0".equals(SharedPreferencesUtil.getStringValueFromSP(BleConstants.FORCED_FIRMWARE_KEY)));
        assertEquals(R.drawable.ic_connected, icon(main.findViewById(R.id.iv_connect)));
        DeviceCmdUtil.sendReleaseBle(BleService.bandMac());
        AppDriver.idle(1);
        BleMainProxy.getInstance().bleDisconnected(StatusConstants.CUR_DEVICE_MAC);
        BleMainProxy.BLE_CUR_CONNECT = null;
        StatusConstants.isShowUpdateDialog = false;

        // tabs: a fragment each, created on first selection, the others hidden; icons follow
        int[] tabs = {R.id.btn_his, R.id.btn_me, R.id.btn_index};
        Class<?>[] frags = {HistoryFrag.class, MeFrag.class, HomeFrag.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            ShadowLooper.idleMainLooper();
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                assertEquals(f.getClass() == frags[i], !f.isHidden());
            }
            assertTrue(main.findViewById(tabs[i]).isSelected());
        }
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());
        assertEquals(R.drawable.shouye2, icon(main.findViewById(R.id.btn_index).findViewById(R.id.iv_item)));
        assertEquals(R.drawable.lishi1, icon(main.findViewById(R.id.btn_his).findViewById(R.id.iv_item)));
    }

    /**
     * Job 2: home shows the total, this week's distance and its change from last week, and the last
     * run, whose tap opens its report; a run added later (RunAddEvent) reloads it, and an interval
     * run opens the interval report.
     */
    @Test
    public void homeShowsWeekAndLastRunAndReloadsWhenARunIsAdded() throws Exception {
        Activity login = AppDriver.signedIn("13912000002", "secret2");
        long now = new Date().getTime();
        cacheRun(now - 7 * DAY, 4000, 1);
        cacheRun(now - 1000, 5000, 1);
        AtomicInteger indexRequests = new AtomicInteger();
        Runnable startAnswer = AppDriver.holdAnswers(request -> request.url().toString().equals(HttpConstants.GET_INDEX_INFO)
                && indexRequests.getAndIncrement() == 0);
        MainAct main = AppDriver.main(login);
        View screen = main.getWindow().getDecorView();
        AppDriver.until(() -> "9.0".equals(text(screen, R.id.tv_total_dis)));
        startAnswer.run();          // the start's answer, from before the uploads, comes last: it is not shown
        assertEquals("9.0", text(screen, R.id.tv_total_dis));
        assertEquals("5.0", text(screen, R.id.tv_week_dis));
        assertEquals("较上周增加25%", text(screen, R.id.tv_dis_up));
        assertEquals("室内有氧跑", text(screen, R.id.tv_type));
        main.findViewById(R.id.last_layer).performClick();
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(RunReportAct.class.getName(), report.getComponent().getClassName());
        String firstId = report.getStringExtra("id");

        Map<String, Object> run = new HashMap<>();
        run.put("timestamp", now);
        run.put("time", 1200);
        run.put("distance", 3000);
        run.put("state", 1);
        run.put("intervalstate", 2);
        run.put("section", 4);
        AppDriver.post(HttpConstants.SPORT_ADD_URL, run);
        EventBus.getDefault().post(new RunAddEvent());
        AppDriver.until(() -> "12.0".equals(text(screen, R.id.tv_total_dis)));
        assertEquals("室内间歇跑", text(screen, R.id.tv_type));
        main.findViewById(R.id.last_layer).performClick();
        report = shadowOf(main).getNextStartedActivity();
        assertEquals(RunJXReportAct.class.getName(), report.getComponent().getClassName());
        assertFalse(firstId.equals(report.getStringExtra("id")));

        // Start with the profile not filled in (no birthday): the profile opens to complete it.
        UserInfoEntity user = UserUtil.getUser();
        user.birthday = 0;
        UserUtil.saveUser(user);
        main.findViewById(R.id.btn_start).performClick();
        assertEquals(EditUserInfoAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A last run three years back reads so on home. */
    @Test
    public void lastRunYearsAgoReadsInYears() throws Exception {
        Activity login = AppDriver.signedIn("13912000028", "secret28");
        cacheRun(new Date().getTime() - 3 * 365 * DAY - 30 * DAY, 5000, 1);
        MainAct main = AppDriver.main(login);
        AppDriver.until(() -> "5.0".equals(text(main, R.id.tv_total_dis)));
        assertEquals("3年前", text(main, R.id.tv_time));
    }
}
