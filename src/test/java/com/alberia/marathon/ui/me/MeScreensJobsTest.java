/*
 * Robolectric tests of two screens reached from the Me tab. One covers feedback: the empty-text
 * check, picking and removing images, a refused upload, and the sent record read straight from the
 * test backend's store. The other covers About: the version name, three backend pages shown in
 * WebViewAct, and the account deletion screen.
 */
package com.alberia.marathon.ui.me;

import static com.alberia.marathon.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.marathon.AppDriver;
import com.alberia.marathon.R;
import com.alberia.marathon.ui.main.WebViewAct;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MeScreensJobsTest {

    /** Signs in and opens a row of the Me tab. */
    private static <T extends Activity> T meRow(String phone, int row) {
        // Signs in with the shared test password, follows login to MainAct, and opens the given Me
        // row, returning the screen it starts.
        return AppDriver.meRow(AppDriver.next(AppDriver.signedIn(phone, "pass1234")), row);
    }

    /** Feedback: empty text refused; three picked images, one removed in the preview; a refused upload; text and two images sent. */
    @Test
    public void feedbackWithImagesIsSentAndEmptyTextRefused() throws Exception {
        AppDriver.devicePictures("red.png", "blue.png", "green.png");                // three photos on the phone
        SendFeedBackAct feedback = meRow("13915000021", R.id.feedback_layer);
        feedback.findViewById(R.id.sentBt).performClick();
        assertEquals(feedback.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());

        RecyclerView images = feedback.findViewById(R.id.image_lists);
        ShadowLooper.idleMainLooper();
        // With no images picked, the list's only child is the add tile.
        images.getChildAt(0).findViewById(R.id.show_feedback_image).performClick();     // the add tile
        AppDriver.tickAllInGallery(feedback);
        // Three picked images plus the add tile make four children. After one is deleted, three
        // remain: two images and the tile.
        assertEquals(4, images.getChildCount());

        images.getChildAt(0).findViewById(R.id.show_feedback_image).performClick();     // preview the first
        // peek leaves the intent in place, so this request can be answered later while
        // AppDriver.next opens the preview.
        Intent request = shadowOf(feedback).peekNextStartedActivityForResult().intent;
        ShowImageActivity preview = AppDriver.next(feedback);
        ((ViewGroup) preview.findViewById(R.id.topbar)).getChildAt(4).performClick();     // delete icon
        ShadowLooper.idleMainLooper();
        AppDriver.confirm();
        assertTrue(preview.isFinishing());
        shadowOf(feedback).receiveResult(request, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(3, images.getChildCount());

        feedback.<EditText>findViewById(R.id.feedback_content_edit).setText("配速显示偶尔不更新");
        feedback.findViewById(R.id.left_layer).performClick();                             // back asks first
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The negative action is labelled exit, so the positive action is the one that keeps the
        // user on the screen.
        assertEquals(feedback.getString(R.string.exit), ask.getActionButton(DialogAction.NEGATIVE).getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();                        // 取消 stays
        assertFalse(feedback.isFinishing());
        // The second image upload is refused as an expired login. The screen must show the toast,
        // close every loading dialog it opened and stay open.
        AppDriver.secondUploadRefused(feedback.findViewById(R.id.sentBt));
        AppDriver.until(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));   // both pictures' loading dialogs
        assertFalse(feedback.isFinishing());
        // Restores a valid session so the same text and two images can be sent again.
        AppDriver.session("13915000021", "pass1234");
        feedback.findViewById(R.id.sentBt).performClick();
        AppDriver.until(feedback::isFinishing);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());

        // The backend's store is read through the system class loader, reaching the instance the
        // running server fills rather than a copy in the test's own class loader.
        Object store = ReflectionHelpers.getStaticField(Class.forName("stub.backend.BackendServer", true,
                ClassLoader.getSystemClassLoader()), "store");
        List<Map<String, Object>> sent = ReflectionHelpers.getField(store, "feedback");
        // The newest feedback entry is the one this test sent.
        Map<String, Object> last = sent.get(sent.size() - 1);
        assertEquals("配速显示偶尔不更新", last.get("suggest"));
        // pictureurl holds a JSON array as a string; it must list the two images left after the
        // deletion.
        assertEquals(2, new JSONArray((String) last.get("pictureurl")).length());
    }

    /** About: the version name, the three pages from the backend in WebViewAct, and the account deletion entry. */
    @Test
    public void aboutShowsVersionPagesAndDeletionEntry() throws Exception {
        AboutAct about = meRow("13915000022", R.id.about_layer);
        assertEquals("1.0.0", text(about, R.id.tv_version));

        // Three parallel arrays: row i must open WebViewAct titled titles[i] on a page containing
        // pages[i].
        int[] rows = {R.id.user_item, R.id.yinsi_item, R.id.lianxi_item};
        int[] titles = {R.string.xieyi_label, R.string.about_yinsi_label, R.string.about_call_label};
        String[] pages = {"用户服务协议", "隐私政策与免责声明", "公司简介"};
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            WebViewAct web = AppDriver.next(about);
            // The title is the top bar's third child.
            assertEquals(about.getString(titles[i]), ((TextView) ((ViewGroup) web.findViewById(R.id.topbar)).getChildAt(2)).getText().toString());
            String url = shadowOf(web.<WebView>findViewById(R.id.wb_asset_web)).getLastLoadedUrl();
            // Fetches the URL the WebView last loaded. The \A delimiter makes next() return the
            // whole page.
            try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8")) {
                assertTrue(page.useDelimiter("\\A").next().contains(pages[i]));
            }
        }

        // The deletion entry opens LogoutAct, which shows the user's nickname.
        about.findViewById(R.id.zhuxiao_item).performClick();
        LogoutAct deletion = AppDriver.next(about);
        assertEquals("跑者0022", text(deletion, R.id.tv_name));
    }
}
