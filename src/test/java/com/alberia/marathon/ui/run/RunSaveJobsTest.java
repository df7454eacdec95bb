package com.alberia.marathon.ui.run;

import static com.alberia.marathon.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.alberia.marathon.AppDriver;
import com.alberia.marathon.MPApp;
import com.alberia.marathon.R;
import com.alberia.marathon.TestBackend;
import com.alberia.marathon.adapter.SaveSportDataAdapter;
import com.alberia.marathon.entity.HistoryDataItem;
import com.alberia.marathon.entity.SportData;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.ui.main.MainAct;
import com.alberia.marathon.utils.DBUtil;
import com.alberia.marathon.view.RasDialog;
import com.alberia.marathon.view.VProgressBarLayout;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.util.FileWriteHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class RunSaveJobsTest {

    /** A 20-minute outdoor run of 3.2 km, left in MPApp.curSportData and the DB as NewRunAct's stop leaves it. */
    static SportData finishedRun() throws Exception {
        SportData run = new SportData();
        run.timestamp = System.currentTimeMillis();
        run.state = 2;
        run.intervalstate = 1;
        run.time = 1200;
        run.distance = 3200f;
        run.calorie = 201.6f;   // 1.05 x 60 kg x 3.2 km, as NewRunAct counts it
        run.latitudeLongitude = "[[39.90,116.40],[39.91,116.41],[39.92,116.40]]";
        run.ae = "[360,380,385]";
        run.hr = "[100,105,180,185,190]";
        run.hrrc = "[300,330]";
        run.cadence = "[170,172,175]";
        run.maxhr = 190;
        run.minhr = 100;
        run.aae = 375;
        run.ahr = 152;
        run.cadenceAverage = 172;
        run.maxcadence = 175;
        run.ecAbnormalKm = "[[\"1000\",\"370\",\"180\",\"140\",\"100\",\"900\",\"750\",\"\",\"\",\"0\"],"
                + "[\"2000\",\"380\",\"190\",\"187\",\"185\",\"950\",\"750\",\"\",\"\",\"0\"]]";
        File ecg = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ecg/ecg_" + run.timestamp + ".ecg");
        FileWriteHelper.writeEcgFileHead(ecg, new FileWriteHelper.EcgFileHead(BleConstants.oneSecondFrame, run.timestamp));
        DataOutputStream out = new DataOutputStream(new FileOutputStream(ecg, true));
        for (int i = 0; i < BleConstants.oneSecondFrame * 4; i++) {
            int v = (int) (2000 * Math.sin(i / 10.0));
            out.write(v & 0xff);
            out.write(v >> 8 & 0xff);
        }
        out.close();
        run.ecFilePath = ecg.getPath();
        DBUtil.getDbManager().saveOrUpdate(run);
        MPApp.curSportData = run;
        return run;
    }

    /** Writes the note in RunFeelEditAct, opened from the screen's feeling row, and hands it back to the screen. */
    static void writeFeeling(Activity screen, String note) {
        screen.findViewById(R.id.feel_layer).performClick();
        RunFeelEditAct feel = AppDriver.next(screen);
        ((EditText) feel.findViewById(R.id.feedback_content_edit)).setText(note);
        feel.findViewById(R.id.sentBt).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                shadowOf(feel).getResultCode(), shadowOf(feel).getResultIntent());
    }

    /** Picks a new picture through the add tile, "pick" and the gallery stand-in; returns its path. */
    static String pickPicture(Activity activity, String name) throws Exception {
        String picture = AppDriver.devicePictures(name)[0];
        RecyclerView photos = activity.findViewById(R.id.mPhotoRecyclerView);
        ShadowLooper.idleMainLooper();
        photos.getChildAt(photos.getChildCount() - 1).performClick();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
        AppDriver.tickAllInGallery(activity);
        return picture;
    }

    /** The session has expired: the app's cookie is gone, and the backend answers its requests with 401. */
    static void sessionExpired() {
        new SharedPrefsCookiePersistor(RuntimeEnvironment.getApplication()).clear();
    }

    static final String EXPIRED = "登录已失效，请重新登录";

    /** Taps the screen's save, which the server turns down: returns the reason shown once no loading dialog is left. */
    static String refusedSave(Activity screen) {
        ShadowToast.reset();
        screen.findViewById(R.id.tv_save).performClick();
        AppDriver.until(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        return ShadowToast.getTextOfLatestToast();
    }

    /** The phone has no network. */
    static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** On a report of a run kept on the phone: writes a note in its editor, then opens the editor again; returns the note it starts from. */
    static String editNoteAndReopen(Activity report, String note) {
        report.findViewById(R.id.tv_feel_edit).performClick();
        RunReportEditAct edit = AppDriver.next(report);
        writeFeeling(edit, note);
        edit.findViewById(R.id.tv_save).performClick();
        shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        report.findViewById(R.id.tv_feel_edit).performClick();
        return text(AppDriver.next(report), R.id.tv_feel);
    }

    @Test
    public void saveUploadsTheRunWithFeelingAndPhotos() throws Exception {
        MainAct main = AppDriver.next(AppDriver.signedIn("13914000001", "run14pass"));
        SportData run = finishedRun();
        RunSaveAct save = Robolectric.buildActivity(RunSaveAct.class, new Intent(main, RunSaveAct.class)).setup().get();
        assertEquals("3.2", text(save, R.id.tv_dis));
        assertEquals("00:20:00", text(save, R.id.tv_time));
        assertEquals("6'15''", text(save, R.id.tv_speed));

        // the feeling: a face and a note written in RunFeelEditAct
        save.findViewById(R.id.iv_face_m).performClick();
        writeFeeling(save, "轻松的一次跑步");
        assertEquals("轻松的一次跑步", text(save, R.id.tv_feel));

        // a photo from the gallery stand-in comes back to the adapter that asked
        String picture = pickPicture(save, "park.png");
        RecyclerView photos = save.findViewById(R.id.mPhotoRecyclerView);
        assertEquals(2, photos.getAdapter().getItemCount());
        assertEquals(picture, ((SaveSportDataAdapter) photos.getAdapter()).getItem(0).getImageFilePath());

        // save: the picture, then the run with its ECG file; the report opens, the DB copy goes
        save.findViewById(R.id.tv_save).performClick();
        AppDriver.until(save::isFinishing);
        RunReportAct report = AppDriver.next(save);
        assertEquals("3.2", text(report, R.id.tv_dis));
        assertTrue(DBUtil.getDbManager().selector(SportData.class).findAll().isEmpty());
        Map<String, Object> params = new HashMap<>();
        params.put("id", run.id);
        JSONObject detail = new JSONObject(AppDriver.post(HttpConstants.GET_SPORT_DETAIL, params)).getJSONObject("errDesc");
        assertEquals(201.6, detail.getDouble("calorie"), 0.01);
        assertEquals(2, detail.getInt("sportEvaluate"));
        assertEquals("轻松的一次跑步", detail.getString("feeling"));
        assertTrue(detail.getString("ec").contains("/files/ecg_"));
        assertTrue(detail.getString("pictureUrls").contains("/files/p203_"));

        // an edit on the report reloads the run from the server: its ECG is then the uploaded file
        report.findViewById(R.id.tv_feel_edit).performClick();
        RunReportEditAct edit = AppDriver.next(report);
        edit.findViewById(R.id.tv_save).performClick();
        AppDriver.until(edit::isFinishing);
        shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        AppDriver.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        report.findViewById(R.id.tv_hr_check).performClick();
        assertTrue(shadowOf(report).getNextStartedActivity().getStringExtra("ec").contains("/files/ecg_"));

        // Home's last run and the History tab's week show it
        AppDriver.until(() -> text(main, R.id.tv_last_dis).equals("3.2公里"));
        main.findViewById(R.id.btn_his).performClick();
        AppDriver.until(() -> {
            HistoryDataItem week = ((VProgressBarLayout) main.findViewById(R.id.mVProgressBarLayout)).getHistoryDataItem();
            return week != null && week.getEverydayTotalDistance().contains(3200.0);
        });
    }

    /**
     * The server cannot be reached: the run stays on the save screen and is kept in the DB (inuse 1)
     * for MainAct to send later. (The backend is stopped, then started again empty on its port.)
     */
    @Test
    public void uploadThatFailsKeepsTheRunCached() throws Exception {
        MainAct main = AppDriver.next(AppDriver.signedIn("13914000002", "run14pass"));
        SportData run = finishedRun();
        RunSaveAct save = Robolectric.buildActivity(RunSaveAct.class, new Intent(main, RunSaveAct.class)).setup().get();
        Class.forName("stub.backend.BackendServer", true, ClassLoader.getSystemClassLoader()).getMethod("stop").invoke(null);
        try {
            save.findViewById(R.id.tv_save).performClick();
            AppDriver.until(() -> DBUtil.getDbManager().findById(SportData.class, run.timestamp).inuse == 1);
        } finally {
            TestBackend.url();
        }
        assertFalse(save.isFinishing());
    }

    /**
     * The server turns the save down (the session has expired): the run is kept for later and the reason shows,
     * and the recovery countdown that was skipped does not save again. A photo turned down stops the next save with
     * the reason; signed in again, the save sends the run once, with its one photo.
     */
    @Test
    public void refusedSavesKeepTheRunThenItGoesUpOnceWithItsPhoto() throws Exception {
        MainAct main = AppDriver.next(AppDriver.signedIn("13914000003", "run14pass"));
        SportData run = finishedRun();
        RunSaveAct save = Robolectric.buildActivity(RunSaveAct.class, new Intent(main, RunSaveAct.class)).setup().get();
        sessionExpired();
        StatusConstants.BLE_CONNECT = true;     // the band is linked: save offers to wait out the recovery
        try {
            save.findViewById(R.id.tv_save).performClick();
            ((RasDialog) ShadowDialog.getLatestDialog()).tvJump.performClick();
            AppDriver.until(() -> DBUtil.getDbManager().findById(SportData.class, run.timestamp).inuse == 1);
            assertEquals(EXPIRED, ShadowToast.getTextOfLatestToast());
            int dialogs = ShadowDialog.getShownDialogs().size();
            AppDriver.idle(120);        // the skipped countdown runs out: no new save (and its loading dialog)
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        } finally {
            StatusConstants.BLE_CONNECT = false;
        }

        pickPicture(save, "retry.png");
        assertEquals(EXPIRED, refusedSave(save));
        AppDriver.session("13914000003", "run14pass");
        save.findViewById(R.id.tv_save).performClick();
        AppDriver.until(save::isFinishing);
        Map<String, Object> params = new HashMap<>();
        params.put("id", run.id);
        JSONObject detail = new JSONObject(AppDriver.post(HttpConstants.GET_SPORT_DETAIL, params)).getJSONObject("errDesc");
        assertEquals(1, new JSONArray(detail.getString("pictureUrls")).length());
    }

    /**
     * Saved without network, the run is kept with its photo's path: the report shows the photo, also once the
     * phone is turned, and a note written there is where its editor starts the next time.
     */
    @Test
    public void offlineSaveKeepsThePhotoForTheReportAndItsEdit() throws Exception {
        MainAct main = AppDriver.next(AppDriver.signedIn("13914000004", "run14pass"));
        SportData run = finishedRun();
        RunSaveAct save = Robolectric.buildActivity(RunSaveAct.class, new Intent(main, RunSaveAct.class)).setup().get();
        String picture = pickPicture(save, "offline.png");
        offline();
        save.findViewById(R.id.tv_save).performClick();
        assertTrue(DBUtil.getDbManager().findById(SportData.class, run.timestamp).pictureUrls.contains(picture));
        RunReportAct report = Robolectric.buildActivity(RunReportAct.class, shadowOf(save).getNextStartedActivity())
                .setup().recreate().get();
        RecyclerView photos = report.findViewById(R.id.mPhotoRecyclerView);
        assertEquals(1, photos.getAdapter().getItemCount());
        assertEquals(picture, ((SaveSportDataAdapter) photos.getAdapter()).getItem(0).getImageFilePath());
        assertEquals("没有网络也记下了", editNoteAndReopen(report, "没有网络也记下了"));
    }
}
