/*
 * Drives two sharing journeys end to end through the app's screens under Robolectric, with
 * AppDriver signing users in and waiting on asynchronous results. One test shares my data with a
 * user found by phone number and then withdraws it. The other has two users share with me, checks
 * the list, its rows and its first-time tip, and opens a sharer's runs. Both tests confirm a
 * removal by posting the list request straight to the server and reading its reply.
 */
package com.alberia.marathon.ui.me;

import static com.alberia.marathon.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alberia.marathon.AppDriver;
import com.alberia.marathon.R;
import com.alberia.marathon.TestBackend;
import com.alberia.marathon.entity.DataShareData;
import com.alberia.marathon.entity.ShareToMeEntity;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.history.HistoryListAct;
import com.alberia.marathon.ui.history.ShareToMeAct;
import com.alberia.marathon.ui.main.MainAct;
import com.alberia.marathon.ui.run.RunReportAct;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Sharing my data and the data shared with me, between users of the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {

    /**
     * Runs after each test, so the next test does not start with this test's main screen still
     * open.
     */
    @After
    public void close() {
        AppDriver.closeMain();
    }

    /**
     * Job 5: from the Me tab, the sharing screen lists nobody; the search says when the phone is
     * unknown and sends nothing for an empty field; a found person is added and listed; removing
     * them (confirmed) empties the list here and at the server.
     */
    @Test
    public void shareWithAPersonFoundByPhoneThenRemoveThem() throws Exception {
        // Signing the other user in first makes them known to the server, so the phone search can
        // find them; the later sign-in leaves the app acting as the sharer.
        AppDriver.signedIn("13912000051", "secret51");
        Activity login = AppDriver.signedIn("13912000050", "secret50");
        DataShareAct share = AppDriver.meRow(AppDriver.main(login), R.id.share_layer);
        // A new account shares with nobody, so the empty-list hint must appear once the list
        // request returns.
        AppDriver.until(() -> share.findViewById(R.id.noDataHintLL).getVisibility() == View.VISIBLE);

        share.findViewById(R.id.addSharePersonCB).performClick();
        SearchPersonActivity search = AppDriver.next(share);
        EditText field = search.findViewById(R.id.searchContentEt);
        ListView found = search.findViewById(R.id.searchPersonRl);
        // The shown-dialog count is taken before the empty search and compared after it: an
        // unchanged count shows no request went out.
        int dialogs = ShadowDialog.getShownDialogs().size();
        search.findViewById(R.id.searchStartTv).performClick();
        assertEquals("输入手机号或ID搜索", field.getHint().toString());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());            // no search sent: no loading dialog
        assertEquals(0, found.getAdapter().getCount());
        // A number with no account must give the not-found toast and the empty hint, not a list
        // row.
        field.setText("13912000059");
        search.findViewById(R.id.searchStartTv).performClick();
        AppDriver.until(() -> "没有找到该用户".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, search.findViewById(R.id.noDataHintLL).getVisibility());
        field.setText("13912000051");
        search.findViewById(R.id.searchStartTv).performClick();
        AppDriver.until(() -> found.getAdapter().getCount() == 1);
        // A null convertView makes the adapter build a fresh row, so its texts come from the first
        // result alone.
        View row = found.getAdapter().getView(0, null, found);
        assertEquals("跑者0051", text(row, R.id.personNickNameTv));
        row.findViewById(R.id.searchAddCB).performClick();
        // Adding a person finishes the search screen; its result code and intent are read below.
        AppDriver.until(search::isFinishing);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        // Robolectric does not deliver the activity result itself, so the search screen's result
        // is handed back to the sharing screen by hand before the list is awaited.
        shadowOf(share).receiveResult(new Intent(share, SearchPersonActivity.class),
                shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        ListView people = share.findViewById(R.id.dataShareRl);
        AppDriver.until(() -> people.getAdapter().getCount() == 1);
        assertEquals("跑者0051", ((DataShareData) people.getAdapter().getItem(0)).userName);
        // Calling the listener directly with position 0 targets the only person; AppDriver.confirm
        // then accepts the confirmation dialog.
        people.getOnItemLongClickListener().onItemLongClick(people, null, 0, 0);
        AppDriver.confirm();
        AppDriver.until(() -> share.findViewById(R.id.noDataHintLL).getVisibility() == View.VISIBLE);
        assertEquals("已取消分享", ShadowToast.getTextOfLatestToast());
        // Posting the list request as the signed-in user reads the server's own list; an empty
        // errDesc array shows the removal reached the server, not just the screen.
        assertTrue(AppDriver.post(HttpConstants.SHARE_LIST_URL, new HashMap<String, Object>()).contains("\"errDesc\":[]"));
    }

    /**
     * Job 6: two people share with me; the list (reached from the history list) shows them and a
     * first-time tip, which shows once; pull to refresh reloads; a tap opens their runs and a run
     * its report; a long press (confirmed) removes the person here and at the server.
     */
    @Test
    public void peopleSharingWithMeOpenTheirRunsAndCanBeRemoved() throws Exception {
        AppDriver.signedIn("13912000061", "secret61");
        AppDriver.signedIn("13912000062", "secret62");
        Activity login = AppDriver.signedIn("13912000060", "secret60");
        // Holds my user id as toUid; each sharer posts this same map from their own session.
        Map<String, Object> me = new HashMap<>();
        me.put("toUid", com.alberia.marathon.utils.UserUtil.getUser().id);
        // Switching the session lets the share, the profile edit and the run be made as that user
        // without driving their screens.
        AppDriver.session("13912000061", "secret61");
        AppDriver.post(HttpConstants.ADD_SHARE_URL, me);
        // Only the first sharer gets a picture and a run, so the two rows differ: one has a head
        // image and a last-run date, the other the default icon and no date.
        UserInfoEntity pictured = new UserInfoEntity();                      // 0061 has a picture, 0062 none
        pictured.username = "跑者0061";
        AppDriver.request(callback -> OkHttpManager.getInstance().postUserInfo(HttpConstants.USER_EDIT_URL, pictured,
                "1990-01-01", TestBackend.url() + "files/wx_head.png", callback));
        Map<String, Object> run = new HashMap<>();
        run.put("timestamp", new Date().getTime());
        run.put("time", 1500);
        run.put("distance", 4200);
        AppDriver.post(HttpConstants.SPORT_ADD_URL, run);
        AppDriver.session("13912000062", "secret62");
        AppDriver.post(HttpConstants.ADD_SHARE_URL, me);
        // Back in my own session before any screen loads, so the shared-with-me list is fetched as
        // me.
        AppDriver.session("13912000060", "secret60");

        MainAct main = AppDriver.main(login);
        main.findViewById(R.id.btn_his).performClick();
        // The history tab's check button appears asynchronously, so it is waited for before the
        // click.
        AppDriver.until(() -> main.findViewById(R.id.tv_check) != null);
        main.findViewById(R.id.tv_check).performClick();
        HistoryListAct mine = AppDriver.next(main);
        mine.findViewById(R.id.tv_right).performClick();
        ShareToMeAct toMe = AppDriver.next(mine);
        ListView people = toMe.findViewById(R.id.dataShareRl);
        AppDriver.until(() -> people.getAdapter().getCount() == 2);
        // The first-time tip shows here and must be hidden on the second visit at the end.
        assertEquals(View.VISIBLE, toMe.findViewById(R.id.hintTopLL).getVisibility());
        // onRefresh is called directly in place of a pull gesture.
        toMe.onRefresh();
        AppDriver.idle(0.6);                                                  // the refresh reloads after 500 ms
        // Waiting for exactly two rows after the reload checks the refresh neither drops nor
        // duplicates entries.
        AppDriver.until(() -> people.getAdapter().getCount() == 2);
        ShareToMeEntity first = (ShareToMeEntity) people.getAdapter().getItem(0);
        assertEquals("跑者0061", first.userName);
        View row = people.getAdapter().getView(0, null, people);
        assertTrue(text(row, R.id.tv_date).startsWith("最近运动："));
        // Glide loads the head image asynchronously, so the row is polled until its drawable is a
        // GlideDrawable.
        AppDriver.until(() -> ((ImageView) row.findViewById(R.id.iv_head)).getDrawable() instanceof GlideDrawable);
        View reused = people.getAdapter().getView(1, row, people);            // the row scrolled to 0062
        // Passing the first row back as convertView checks that a reused row clears the date and
        // resets the icon, not keeping the first sharer's values.
        assertEquals("", text(reused, R.id.tv_date));
        assertEquals(R.drawable.mrtx, AppDriver.icon(reused.findViewById(R.id.iv_head)));

        // Position 0 opens the first sharer's history, titled with their name.
        people.performItemClick(null, 0, 0);
        HistoryListAct theirs = AppDriver.next(toMe);
        assertEquals("跑者0061", text(theirs.getWindow().getDecorView(), R.id.tv_left));
        ListView runs = theirs.findViewById(R.id.mExpandableListView);
        AppDriver.until(() -> runs.getAdapter().getCount() == 2);
        runs.performItemClick(null, 1, 1);
        // The started intent is read from the shadow, not launched; its fromUid extra must equal
        // the first sharer's id.
        Intent report = shadowOf(theirs).getNextStartedActivity();
        assertEquals(RunReportAct.class.getName(), report.getComponent().getClassName());
        assertEquals(String.valueOf(first.id), report.getStringExtra("fromUid"));

        // Position 1 is the second sharer; after confirming, only the first remains on screen and
        // the server's list no longer names the second.
        people.getOnItemLongClickListener().onItemLongClick(people, null, 1, 1);
        AppDriver.confirm();
        AppDriver.until(() -> people.getAdapter().getCount() == 1);
        assertEquals("跑者0061", ((ShareToMeEntity) people.getAdapter().getItem(0)).userName);
        assertFalse(AppDriver.post(HttpConstants.GET_ME_SHARE_LIST, new HashMap<String, Object>()).contains("跑者0062"));

        // Opening the screen again from the same history list shows the tip is remembered and
        // stays hidden.
        mine.findViewById(R.id.tv_right).performClick();
        ShareToMeAct again = AppDriver.next(mine);
        assertEquals(View.GONE, again.findViewById(R.id.hintTopLL).getVisibility());
    }
}
