/*
 * Robolectric test that drives EditUserInfoAct as a first login would. It fills each field through
 * the screen's real helpers: an input screen, a select list, picker-wheel dialogs, an area dialog
 * and a gallery-and-crop avatar. It then saves and checks both MeFrag and the cached user. The
 * private helpers find the wheels of the newest dialog, drag them, press the dialog header's
 * confirm, and return a finished child activity's result to its caller.
 */
package com.alberia.marathon.ui.me;

import static com.alberia.marathon.AppDriver.text;
import static com.alberia.marathon.AppDriver.right;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alberia.marathon.AppDriver;
import com.alberia.marathon.R;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.ui.login.LoginPhoneAct;
import com.alberia.marathon.ui.main.EditInputAct;
import com.alberia.marathon.ui.main.MainAct;
import com.alberia.marathon.ui.main.MeFrag;
import com.alberia.marathon.ui.main.SelectAct;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.view.PickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Editing the profile (EditUserInfoAct), on the new user's path: log in, fill in every item, save,
 * and the Me tab shows it. Phones 1391100xxxx.
 */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    /** The wheels of the dialog on top, in order. */
    private static List<PickerView> wheels() {
        // Wheels come back in layout order, so for the birthday dialog index 0 is the year, 1 the
        // month and 2 the day.
        List<PickerView> wheels = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), wheels);
        return wheels;
    }

    /**
     * Depth-first walk that keeps a PickerView without looking inside it and recurses into every
     * ViewGroup. Other views are skipped.
     */
    private static void collect(View view, List<PickerView> out) {
        if (view instanceof PickerView) {
            out.add((PickerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Drags the wheel up by that many rows (down for a negative count) and lets go. */
    private static String spin(PickerView wheel, int rows) {
        // The drag starts rows × 40 dp below the top and moves to 0, so a positive count drags the
        // wheel up and a negative one starts above it. The return value is what the wheel settled
        // on; the 200-row spins below show that it stops at the ends of its range.
        float y = rows * CommonUtil.dip2px(wheel.getContext(), 40);
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return wheel.getCurrentSelected();
    }

    /** Confirms the bottom dialog on top (its title row: cancel, title, confirm). */
    private static void confirm() {
        // Reaches the header as the first child of the content view's first child, then clicks its
        // third child, the confirm. This depends on the dialog layout keeping that nesting and
        // order.
        ViewGroup header = (ViewGroup) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        header.getChildAt(2).performClick();
    }

    /** Hands the result of the screen `from` started for it back to `from`. */
    private static void back(Activity from, Intent asked, Activity screen) {
        // The original request intent is passed back so the caller can match its request code,
        // together with the code and intent the child set before finishing.
        assertTrue(screen.isFinishing());
        shadowOf(from).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void newUserFillsInTheProfileAndTheMeTabShowsIt() throws Exception {
        String phone = "13911000106";
        AppDriver.registered(phone, "secret7");
        LoginPhoneAct login = AppDriver.phoneLogin();
        AppDriver.logIn(login, phone, "secret7");
        AppDriver.until(login::isFinishing);
        EditUserInfoAct edit = AppDriver.next(login);
        // The nickname is required before anything is sent.
        edit.findViewById(R.id.right_layer).performClick();
        assertEquals(edit.getString(R.string.user_nick_hint), ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.nick_layer).performClick();
        Intent asked = shadowOf(edit).getNextStartedActivity();
        // Built from the exact intent the edit screen started, so whatever extras it put there
        // reach the input screen.
        EditInputAct input = Robolectric.buildActivity(EditInputAct.class, asked).setup().get();
        ((TextView) input.findViewById(R.id.et_input)).setText("晨跑者");
        input.findViewById(R.id.right_layer).performClick();
        back(edit, asked, input);
        assertEquals("晨跑者", right(edit, R.id.nick_layer));

        edit.findViewById(R.id.sex_layer).performClick();
        asked = shadowOf(edit).getNextStartedActivity();
        SelectAct select = Robolectric.buildActivity(SelectAct.class, asked).setup().get();
        ShadowLooper.idleMainLooper();
        ((RecyclerView) select.findViewById(R.id.rv_index)).findViewHolderForAdapterPosition(1).itemView.performClick();
        back(edit, asked, select);
        assertEquals(edit.getString(R.string.female), right(edit, R.id.sex_layer));

        // Birthday: 1900-01-01 to 2010-01-01, starting at 1990-01-01.
        edit.findViewById(R.id.bir_layer).performClick();
        List<PickerView> date = wheels();
        assertEquals("1990-01-01", date.get(0).getCurrentSelected() + "-" + date.get(1).getCurrentSelected() + "-" + date.get(2).getCurrentSelected());
        // Spinning past an end clamps it: 200 rows down from 1990 stops at 1900, and 200 rows up
        // stops at 2010.
        assertEquals("1900", spin(date.get(0), -200));
        assertEquals("2010", spin(date.get(0), 200));
        // With the year at 2010 the range ends at 2010-01-01, so 11 rows on the month and 30 on
        // the day both stay at "01".
        assertEquals("01", spin(date.get(1), 11));
        assertEquals("01", spin(date.get(2), 30));
        // From 2010-01-01: 25 rows down gives 1985, 5 rows up on the month gives 06, and 14 rows
        // up on the day gives 15.
        assertEquals("1985", spin(date.get(0), -25));
        assertEquals("06", spin(date.get(1), 5));
        assertEquals("15", spin(date.get(2), 14));
        confirm();
        assertEquals("1985-06-15", right(edit, R.id.bir_layer));

        edit.findViewById(R.id.height_layer).performClick();
        assertEquals("175", spin(wheels().get(0), 15));
        confirm();
        edit.findViewById(R.id.weight_layer).performClick();
        assertEquals("60.0", spin(wheels().get(0), 10));
        confirm();
        edit.findViewById(R.id.waistline_layer).performClick();
        assertEquals("80", spin(wheels().get(0), 39));
        confirm();
        edit.findViewById(R.id.bfr_layer).performClick();
        assertEquals("20", spin(wheels().get(0), 9));
        confirm();
        // Opened again, body fat 20.0 is on the wheels as it was picked.
        edit.findViewById(R.id.bfr_layer).performClick();
        // Body fat uses two wheels, whole part and first decimal. Reopening must put them back on
        // 20 and 0.
        List<PickerView> bfr = wheels();
        assertEquals("20.0", bfr.get(0).getCurrentSelected() + "." + bfr.get(1).getCurrentSelected());
        spin(bfr.get(1), 5);
        confirm();
        assertEquals("175" + edit.getString(R.string.height_unit), right(edit, R.id.height_layer));
        assertEquals("60.0" + edit.getString(R.string.weight_unit), right(edit, R.id.weight_layer));
        // The waistline row uses the same unit string as height.
        assertEquals("80" + edit.getString(R.string.height_unit), right(edit, R.id.waistline_layer));
        assertEquals("20.5", right(edit, R.id.bfr_layer));

        // Area: the provinces of the assets XML; a new province shows its own cities.
        edit.findViewById(R.id.addr_layer).performClick();
        List<PickerView> area = wheels();
        assertEquals("湖南省", area.get(0).getCurrentSelected());
        // One row up moves from 湖南省 to 广东省. The city wheel then resets to that province's own
        // list, shown here on 汕头市, and 3 rows down reaches 广州市.
        assertEquals("广东省", spin(area.get(0), 1));
        assertEquals("汕头市", area.get(1).getCurrentSelected());
        assertEquals("广州市", spin(area.get(1), -3));
        // The area dialog has its own OK button, so the header confirm helper does not apply here.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_pick_ok).performClick();
        assertEquals("广东省广州市", right(edit, R.id.addr_layer));

        // Avatar from the gallery, cropped square by the crop screen into the file it is given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edit.findViewById(R.id.iv_head).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
        asked = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        File photo = new File(edit.getCacheDir(), "photo.jpg");
        // The gallery answers with a file URI. The edit screen then starts a crop request for that
        // same URI.
        shadowOf(edit).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        asked = shadowOf(edit).getNextStartedActivity();
        assertEquals(Uri.fromFile(photo), asked.getData());
        // The crop request names its output file in EXTRA_OUTPUT; the edit screen later reads the
        // avatar from there.
        File cropped = new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        cropped.getParentFile().mkdirs();
        // Writes a 48×48 JPEG where the crop screen would, so the save has an image file to
        // upload.
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The crop result carries no data; the image is read from the file the edit screen named.
        shadowOf(edit).receiveResult(asked, Activity.RESULT_OK, new Intent());

        // Save: sent to the server, read back, and the new user goes on into the app.
        edit.findViewById(R.id.right_layer).performClick();
        // Saving uploads and reads the profile back asynchronously, so the test waits for the
        // screen to finish before following it to MainAct.
        AppDriver.until(edit::isFinishing);
        MainAct app = AppDriver.next(edit);
        app.findViewById(R.id.btn_me).performClick();
        ShadowLooper.idleMainLooper();
        View me = null;
        // Takes the view of the MeFrag among the activity's fragments; if several matched, the
        // last would win.
        for (Fragment tab : app.getSupportFragmentManager().getFragments()) {
            me = tab instanceof MeFrag ? tab.getView() : me;
        }
        assertEquals("晨跑者", text(me, R.id.tv_nick));
        UserInfoEntity user = UserUtil.getUser();
        assertEquals(2, user.sex);
        // Birthday is stored as a timestamp, so it is compared through the app's own formatter.
        assertEquals("1985-06-15", UserUtil.formatBirthday(user.birthday));
        assertEquals(175f, user.height, 0f);
        assertEquals(60f, user.weight, 0f);
        assertEquals("广东省广州市", user.address);
        // The uploaded avatar gets a URL under the backend's files path. The message shows the
        // actual value on failure.
        assertTrue(user.icon, user.icon.startsWith(HttpConstants.BASE_URL + "files/"));
    }
}
