/*
 * Exercises what follows a saved run: the figures on RunReportAct and RunJXReportAct, the ECG
 * report, editing notes and photos, comparison, comments on a shared run, the share card, offline
 * saving, and a run the server no longer has. The helper savedRun signs in, prepares a run with
 * RunSaveJobsTest.finishedRun and saves it through RunSaveAct. It can post heart-rate events on
 * EventBus during recovery. finishedIntervalRun writes an interval run to the database and to
 * MPApp.curSportData. Screens are driven by clicks and waited on with AppDriver.until. Charts are
 * made to run onDraw by drawing onto bitmaps. Account switching, expired sessions and offline mode
 * come from AppDriver and RunSaveJobsTest, so the order of those calls decides what the server
 * answers.
 */
package com.alberia.marathon.ui.run;

import static com.alberia.marathon.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alberia.marathon.AppDriver;
import com.alberia.marathon.MPApp;
import com.alberia.marathon.R;
import com.alberia.marathon.adapter.SaveSportDataAdapter;
import com.alberia.marathon.entity.CommentEntity;
import com.alberia.marathon.entity.SportData;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.ui.history.HistoryListAct;
import com.alberia.marathon.ui.history.ShareToMeAct;
import com.alberia.marathon.ui.main.MainAct;
import com.alberia.marathon.ui.me.ShowImageActivity;
import com.alberia.marathon.utils.DBUtil;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.view.EcgNewView;
import com.alberia.marathon.view.FaceChooseView;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.entity.MessageEvent;
import com.jalroto.amsu_lib_ble2.entity.SynthesizeEntity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RunReportJobsTest {

    /** Draws the whole screen, so that its charts' onDraw run on the data shown. */
    private static void draw(Activity activity) {
        // The bitmap takes the decor view's current size, so the screen must have been laid out
        // before this is called; drawing the root walks every child's draw.
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** What a view draws (the legacy canvas keeps its lines and rectangles). */
    private static ShadowLegacyCanvas drawn(View view) {
        // Each call draws the view again onto a new canvas, and Shadow.extract gives that canvas's
        // shadow, whose recorded lines and rounded rectangles the tests index into.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return Shadow.extract(canvas);
    }

    private static void heartRate(int hr) {
        // Posts a heart-rate event on the default EventBus; only hr varies, and the other
        // SynthesizeEntity fields are fixed at 170, 0 and 0.
        MessageEvent event = new MessageEvent(StatusConstants.MsgEventType.msgType_Synthesize);
        event.Synthesize = new SynthesizeEntity(hr, 170, 0, 0);
        EventBus.getDefault().post(event);
    }

    /** Signs in, saves a finished run through RunSaveAct and returns MainAct once Home shows it as the last run. */
    private static MainAct savedRun(String phone, boolean recovery) throws Exception {
        // signedIn returns the sign-in screen; next takes the MainAct it started.
        MainAct main = AppDriver.next(AppDriver.signedIn(phone, "run14pass"));
        RunSaveJobsTest.finishedRun();
        // RunSaveAct is built directly on an intent with no extras, after finishedRun has prepared
        // the run.
        RunSaveAct save = Robolectric.buildActivity(RunSaveAct.class, new Intent(main, RunSaveAct.class)).setup().get();
        if (recovery) {
            // the band during the two-minute recovery window: 170, a minute later 100
            heartRate(170);
            AppDriver.idle(60);
            heartRate(100);
            AppDriver.idle(60);
        }
        // Saving finishes RunSaveAct; Home shows last_layer only once the saved run reaches it, so
        // the helper waits for that before returning.
        save.findViewById(R.id.tv_save).performClick();
        AppDriver.until(save::isFinishing);
        AppDriver.until(() -> main.findViewById(R.id.last_layer).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Home's last run, tapped: its report, once it shows the run. */
    private static RunReportAct lastRunReport(MainAct main) {
        main.findViewById(R.id.last_layer).performClick();
        RunReportAct report = AppDriver.next(main);
        // The report fills in later; a distance of 3.2 shows that the saved run has loaded, and
        // every caller relies on this wait.
        AppDriver.until(() -> text(report, R.id.tv_dis).equals("3.2"));
        return report;
    }

    @Test
    public void reportFromHistoryShowsFiguresAndPlaysTheEcg() throws Exception {
        MainAct main = savedRun("13914000011", true);
        RunReportAct report = lastRunReport(main);
        // 20 minutes over 3.2 km is 1200 / 3.2 = 375 s per kilometre, shown as 6'15''.
        assertEquals("00:20:00", text(report, R.id.tv_time2));
        assertEquals("6'15''", text(report, R.id.tv_speed));
        assertEquals("201.6", text(report, R.id.tv_cal));
        assertEquals("一般", text(report, R.id.tv_hr_hf));
        assertEquals("5'15''", text(report, R.id.tv_hr_lc));
        assertEquals(View.VISIBLE, report.findViewById(R.id.heart_lyaer).getVisibility());
        assertEquals(report.getString(R.string.quancheng), text(report, R.id.tv_hr_aq));   // no early beats
        // Drawing runs the report's charts on the saved data, so an exception in their onDraw
        // fails the test.
        draw(report);

        // the ECG report: heart-rate zones, each kilometre, the recorded ECG fetched from its URL and played
        report.findViewById(R.id.tv_hr_check).performClick();
        RunReportEcgAct ecg = AppDriver.next(report);
        assertEquals("40%", text(ecg, R.id.intervalProgressTv1));
        assertEquals("60%", text(ecg, R.id.intervalProgressTv5));
        // The list has two rows for 3.2 km, so the final part-kilometre gets no row.
        assertEquals(2, ((ListView) ecg.findViewById(R.id.lv_data)).getAdapter().getCount());
        View km1 = ((ListView) ecg.findViewById(R.id.lv_data)).getAdapter().getView(0, null, null);
        // For the first kilometre, tv_xl joins three heart-rate figures with slashes and tv_yc
        // shows 0.
        assertEquals("180/140/100", text(km1, R.id.tv_xl));
        assertEquals("0", text(km1, R.id.tv_yc));
        // Waits until the recorded ECG has been fetched and its length of 4 seconds shows after
        // the slash.
        AppDriver.until(() -> text(ecg, R.id.tv_ecg_protime).endsWith("/00:04"));
        ecg.findViewById(R.id.iv_ecg_toggle).performClick();    // pause and play again within the second
        ecg.findViewById(R.id.iv_ecg_toggle).performClick();
        ShadowLooper.idleMainLooper();
        AppDriver.idle(1);
        assertEquals("00:03/00:04", text(ecg, R.id.tv_ecg_protime));
        // drawIndex is private to EcgNewView and is read by reflection; a positive value means
        // playback has moved the view forward.
        Field drawIndex = EcgNewView.class.getDeclaredField("drawIndex");
        drawIndex.setAccessible(true);
        assertTrue((int) drawIndex.get(ecg.findViewById(R.id.pv_ecg_path)) > 0);
        draw(ecg);
        // the recovery chart's time lines end where its bottom line (drawn first) ends
        ShadowLegacyCanvas grid = drawn(ecg.findViewById(R.id.lc_huifu));
        for (int i = 1; i < grid.getLinePaintHistoryCount(); i++) {
            assertTrue(grid.getDrawnLine(i).startX <= grid.getDrawnLine(0).stopX + 1);
        }
    }

    @Test
    public void reportEditAddsNoteAndPhotoThenComparison() throws Exception {
        MainAct main = savedRun("13914000012", false);
        RunReportAct report = lastRunReport(main);

        report.findViewById(R.id.tv_feel_edit).performClick();
        RunReportEditAct edit = AppDriver.next(report);
        // A face is picked before the note is written.
        edit.findViewById(R.id.iv_face_h).performClick();
        RunSaveJobsTest.writeFeeling(edit, "最后一公里很累");
        // the server turns the edit down, then its photo (the session has expired); signed in again, save sends it once
        RunSaveJobsTest.sessionExpired();
        assertEquals(RunSaveJobsTest.EXPIRED, RunSaveJobsTest.refusedSave(edit));
        RunSaveJobsTest.pickPicture(edit, "1717203456789.png");     // named by its time, as the camera does: "203" in it
        assertEquals(RunSaveJobsTest.EXPIRED, RunSaveJobsTest.refusedSave(edit));
        // A new session ends the refusals; this save must go through and finish the editor.
        AppDriver.session("13914000012", "run14pass");
        edit.findViewById(R.id.tv_save).performClick();
        AppDriver.until(edit::isFinishing);
        // Robolectric does not deliver activity results by itself, so the editor's result code and
        // intent are handed back to the report here.
        shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        RecyclerView photos = report.findViewById(R.id.mPhotoRecyclerView);
        AppDriver.until(() -> photos.getAdapter().getItemCount() == 1);
        // The kept photo is stored under /files/ with a p203_ prefix taken from the picked name,
        // not at the picked path.
        assertTrue(((SaveSportDataAdapter) photos.getAdapter()).getItem(0).getImageFilePath().contains("/files/p203_"));
        assertEquals("最后一公里很累", text(report, R.id.tv_feel));

        // Lays out the RecyclerView so that its first child exists before it is clicked.
        ShadowLooper.idleMainLooper();
        photos.getChildAt(0).performClick();
        PicPreviewAct preview = AppDriver.next(report);
        assertEquals(1, ((ViewPager) preview.findViewById(R.id.view_pager)).getAdapter().getCount());

        report.findViewById(R.id.tv_comparison).performClick();
        ComparisonAct comparison = AppDriver.next(report);
        ListView runs = comparison.findViewById(R.id.mRecyclerView);
        // The comparison list loads later; its single row shows this run's distance with two
        // decimals, 3.20.
        AppDriver.until(() -> runs.getAdapter().getCount() == 1);
        assertEquals("3.20公里", text(runs.getAdapter().getView(0, null, runs), R.id.tv_comparison_distance));
        draw(comparison);
    }

    /** An interval run, as RunJXAct's stop leaves it: three sections, their paces as text. */
    private static SportData finishedIntervalRun() throws Exception {
        SportData run = new SportData();
        // The run started 900 000 ms ago, matching its time of 900 s.
        run.timestamp = System.currentTimeMillis() - 900_000L;
        run.state = 2;
        run.intervalstate = 2;
        run.section = 3;
        run.time = 900;
        // The 5'10'' asserted later is 310 s, the aae value; time over distance would be 900 / 2.4
        // = 375 s, shown as 6'15''.
        run.distance = 2400f;
        run.aae = 310;
        run.hr = "[130,160,168,150,171]";
        // Three sections of three strings each; the report later lists exactly three rows.
        run.sectionfortrendarr = "[[\"300\",\"160\",\"170\"],[\"310\",\"165\",\"172\"],[\"320\",\"170\",\"171\"]]";
        run.hrrecoveryarr = "[0.3,0.6,0.4]";
        run.ras = "[171,160,150]";
        run.zaobo = 7;
        // Both the database row and MPApp.curSportData are set before RunJXSaveAct is built on a
        // plain intent.
        DBUtil.getDbManager().saveOrUpdate(run);
        MPApp.curSportData = run;
        return run;
    }

    /** An interval run is saved through RunJXSaveAct; its report from Home shows the sections, and its edit starts from the saved feeling. */
    @Test
    public void intervalRunSavedThenItsReportAndEdit() throws Exception {
        MainAct main = AppDriver.next(AppDriver.signedIn("13914000013", "run14pass"));
        finishedIntervalRun();
        RunJXSaveAct save = Robolectric.buildActivity(RunJXSaveAct.class, new Intent(main, RunJXSaveAct.class)).setup().get();
        // tv_zu shows the section count, and 900 s is formatted as 00:15:00.
        assertEquals("3", text(save, R.id.tv_zu));
        assertEquals("00:15:00", text(save, R.id.tv_time));
        assertEquals("5'10''", text(save, R.id.tv_speed));
        save.findViewById(R.id.iv_face_h).performClick();
        ((TextView) save.findViewById(R.id.tv_feel)).setText("间歇跑完很累");
        RunSaveJobsTest.pickPicture(save, "interval.png");
        save.findViewById(R.id.tv_save).performClick();
        AppDriver.until(save::isFinishing);
        // Saving starts RunJXReportAct itself; the test then opens the same report class again
        // from Home's last run.
        assertEquals(RunJXReportAct.class.getName(), shadowOf(save).getNextStartedActivity().getComponent().getClassName());

        AppDriver.until(() -> main.findViewById(R.id.last_layer).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.last_layer).performClick();
        RunJXReportAct report = AppDriver.next(main);
        AppDriver.until(() -> text(report, R.id.tv_zu).equals("3"));
        assertEquals("5'10''", text(report, R.id.tv_speed));
        assertEquals("一般", text(report, R.id.tv_hr_hf));
        assertEquals(3, ((RecyclerView) report.findViewById(R.id.mHeartLinearRL)).getAdapter().getItemCount());
        // early beats only: the early-beat bar takes the whole width, the missed-beat bar none
        View beats = report.findViewById(R.id.lar_view);
        // drawn is called twice, so each check draws the view again on a new canvas; rounded rect
        // 1 ends at the view's full width.
        assertEquals(beats.getWidth(), drawn(beats).getDrawnRoundRect(1).right, 0);
        assertTrue(drawn(beats).getDrawnRoundRect(2).rect.isEmpty());
        assertEquals("间歇跑完很累", text(report, R.id.tv_feel));
        AppDriver.until(() -> ((RecyclerView) report.findViewById(R.id.mPhotoRecyclerView)).getAdapter().getItemCount() == 1);

        report.findViewById(R.id.tv_feel_edit).performClick();
        RunReportEditAct edit = AppDriver.next(report);
        // The editor opens on face 3, which iv_face_h chose on the save screen, and on the saved
        // note.
        assertEquals(3, ((FaceChooseView) edit.findViewById(R.id.faceview)).getSelectFace());
        assertEquals("间歇跑完很累", text(edit, R.id.tv_feel));
    }

    /** A friend shares a run with me; I comment on it with two pictures, an empty comment is refused, and I delete mine. */
    @Test
    public void commentsOnARunSharedToMe() throws Exception {
        savedRun("13914000021", false);
        // The friend's id is read while that account is signed in, before signedIn switches the
        // current user.
        int friend = UserUtil.getUser().id;
        AppDriver.signedIn("13914000022", "run14pass");         // my MainAct is not needed
        int me = UserUtil.getUser().id;
        // The friend's session posts the share addressed to my id, and then my session is restored
        // for the screens.
        AppDriver.session("13914000021", "run14pass");
        Map<String, Object> share = new HashMap<>();
        share.put("toUid", me);
        AppDriver.post(HttpConstants.ADD_SHARE_URL, share);
        AppDriver.session("13914000022", "run14pass");

        ShareToMeAct sharers = Robolectric.buildActivity(ShareToMeAct.class).setup().get();
        ListView sharerList = sharers.findViewById(R.id.dataShareRl);
        AppDriver.until(() -> sharerList.getAdapter().getCount() == 1);
        sharerList.performItemClick(null, 0, 0);
        HistoryListAct runs = AppDriver.next(sharers);
        ListView runList = runs.findViewById(R.id.mExpandableListView);
        // The run list holds two rows, and row 1 opens the friend's run.
        AppDriver.until(() -> runList.getAdapter().getCount() == 2);
        runList.performItemClick(null, 1, 1);
        RunReportAct report = AppDriver.next(runs);
        AppDriver.until(() -> text(report, R.id.tv_dis).equals("3.2"));
        // The report got the sharer's id as the string extra fromUid.
        assertEquals(String.valueOf(friend), report.getIntent().getStringExtra("fromUid"));

        ViewGroup topbar = report.findViewById(R.id.topbar);
        topbar.getChildAt(topbar.getChildCount() - 1).performClick();   // its right icon: comment
        CommentAct comment = AppDriver.next(report);
        comment.findViewById(R.id.sentBt).performClick();
        assertEquals(comment.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) comment.findViewById(R.id.feedback_content_edit)).setText("配速不错，加油");
        // Two pictures are placed on the device; ticking them in the gallery leaves the adapter
        // with three items.
        AppDriver.devicePictures("a.png", "b.png");
        RecyclerView images = comment.findViewById(R.id.image_lists);
        ShadowLooper.idleMainLooper();
        images.getChildAt(0).findViewById(R.id.show_feedback_image).performClick();
        AppDriver.tickAllInGallery(comment);
        assertEquals(3, images.getAdapter().getItemCount());
        images.getChildAt(0).findViewById(R.id.show_feedback_image).performClick();     // preview the first
        assertEquals(ShowImageActivity.class.getName(), shadowOf(comment).getNextStartedActivity().getComponent().getClassName());
        AppDriver.secondUploadRefused(comment.findViewById(R.id.sentBt));      // the reason shows
        AppDriver.until(() -> RunSaveJobsTest.EXPIRED.equals(ShadowToast.getTextOfLatestToast()));
        // After the refused upload, no dialog the comment screen showed is still open.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // Signed in again, sending goes through, the screen finishes, and its result is handed
        // back by hand.
        AppDriver.session("13914000022", "run14pass");
        comment.findViewById(R.id.sentBt).performClick();
        AppDriver.until(comment::isFinishing);
        shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivityForResult().intent,
                shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());

        ListView comments = report.findViewById(R.id.lv_comment);
        AppDriver.until(() -> comments.getAdapter().getCount() == 1);
        CommentEntity mine = (CommentEntity) comments.getAdapter().getItem(0);
        assertEquals("配速不错，加油", mine.comment);
        // pictureurl parses as a JSON array with one entry for each of the two pictures.
        assertEquals(2, new JSONArray(mine.pictureurl).length());
        assertTrue(mine.pictureurl.contains("/files/p203_"));

        // The delete button is taken from a fresh row view; confirm accepts the dialog, and with
        // no comments left the comment layer is hidden.
        comments.getAdapter().getView(0, null, comments).findViewById(R.id.tv_del).performClick();
        AppDriver.confirm();
        AppDriver.until(() -> comments.getAdapter().getCount() == 0);
        assertEquals(View.GONE, report.findViewById(R.id.commentLayer).getVisibility());
    }

    /** The report's share icon: ShareAct draws the run's card over its track and hands it to WeChat's SDK. */
    @Test
    public void shareDrawsTheCardAndHandsItToWeChat() throws Exception {
        MainAct main = savedRun("13914000031", false);
        RunReportAct report = lastRunReport(main);
        ViewGroup topbar = report.findViewById(R.id.topbar);
        topbar.getChildAt(topbar.getChildCount() - 1).performClick();
        ShareAct share = AppDriver.next(report);
        // ShareAct repeats the run's distance and shows the account's display name.
        assertEquals("3.2", text(share, R.id.tv_dis));
        assertEquals("跑者0031", text(share, R.id.tv_name));
        // the map's picture of the track replaces the map, then the whole card is captured
        AppDriver.idle(2);
        assertEquals(View.VISIBLE, share.findViewById(R.id.mapIv).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.share_layer).getVisibility());
        Bitmap card = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.resultIv)).getDrawable()).getBitmap();
        assertEquals(share.findViewById(R.id.share_layer).getWidth(), card.getWidth());

        // to a WeChat friend: the SDK gets the picture and, with no WeChat here, refuses it
        share.findViewById(R.id.view_hy).performClick();
        // The friend option hides the share panel and calls the SDK; its refusal is found only in
        // the log under the SDK's tag.
        assertEquals(View.GONE, share.findViewById(R.id.shareFl).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .anyMatch(log -> log.msg.startsWith("sendReq failed")));
    }

    /**
     * An interval run: the server turns the save down (the session has expired), then its photo, with the reason.
     * Saved without network, the run keeps its photo's path: the report shows it, also once the phone is turned,
     * and a note written there is where its editor starts the next time.
     */
    @Test
    public void intervalRunRefusedThenSavedOffline() throws Exception {
        MainAct main = AppDriver.next(AppDriver.signedIn("13914000014", "run14pass"));
        finishedIntervalRun();
        RunJXSaveAct save = Robolectric.buildActivity(RunJXSaveAct.class, new Intent(main, RunJXSaveAct.class)).setup().get();
        RunSaveJobsTest.sessionExpired();
        assertEquals(RunSaveJobsTest.EXPIRED, RunSaveJobsTest.refusedSave(save));
        // The save is refused once without a photo and once with one; pickPicture returns the path
        // checked against the report later.
        String picture = RunSaveJobsTest.pickPicture(save, "interval.png");
        assertEquals(RunSaveJobsTest.EXPIRED, RunSaveJobsTest.refusedSave(save));

        // With the network off, saving starts RunJXReportAct at once, and that intent is built
        // into a report by hand.
        RunSaveJobsTest.offline();
        save.findViewById(R.id.tv_save).performClick();
        // recreate() destroys and rebuilds the report; the photo count and path are read from the
        // rebuilt instance.
        RunJXReportAct report = Robolectric.buildActivity(RunJXReportAct.class, shadowOf(save).getNextStartedActivity())
                .setup().recreate().get();
        RecyclerView photos = report.findViewById(R.id.mPhotoRecyclerView);
        assertEquals(1, photos.getAdapter().getItemCount());
        assertEquals(picture, ((SaveSportDataAdapter) photos.getAdapter()).getItem(0).getImageFilePath());
        // editNoteAndReopen writes the note in the editor and returns what the reopened editor
        // shows.
        assertEquals("间歇跑离线记下", RunSaveJobsTest.editNoteAndReopen(report, "间歇跑离线记下"));
    }

    /** A run gone from the server (deleted on another phone): each report says so, and its ECG and edit buttons do nothing. */
    @Test
    public void reportsOfARunGoneFromTheServerIgnoreTheirButtons() {
        // Only the sign-in matters; reading the next started activity takes the MainAct intent out
        // of the queue.
        shadowOf(AppDriver.signedIn("13914000015", "run14pass")).getNextStartedActivity();     // MainAct is not needed
        for (Class<? extends Activity> type : Arrays.asList(RunReportAct.class, RunJXReportAct.class)) {
            // Toasts are reset on each pass so the wait sees this report's toast and not the
            // previous one.
            ShadowToast.reset();
            // The id is passed as a string, and the server holds no run with it.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("id", "99999");
            Activity report = Robolectric.buildActivity(type, intent).setup().get();
            AppDriver.until(() -> "运动记录不存在".equals(ShadowToast.getTextOfLatestToast()));
            report.findViewById(R.id.tv_hr_check).performClick();
            report.findViewById(R.id.tv_feel_edit).performClick();
            // Neither button started anything, so no intent is waiting.
            assertNull(shadowOf(report).getNextStartedActivity());
        }
    }
}
