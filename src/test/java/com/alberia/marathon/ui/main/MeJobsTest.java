/*
 * Robolectric test of the Me tab on the main screen. It signs a user in, stores a profile with an
 * avatar URL on the test backend and posts two runs, then opens MainAct. It waits for the cached
 * profile to pick up the avatar before opening the tab. It then checks the nickname, run count,
 * totals and loaded avatar, and clicks each row to see which activity it starts.
 */
package com.alberia.marathon.ui.main;

import static com.alberia.marathon.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alberia.marathon.AppDriver;
import com.alberia.marathon.R;
import com.alberia.marathon.TestBackend;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.login.LoginPhoneAct;
import com.alberia.marathon.ui.me.AboutAct;
import com.alberia.marathon.ui.me.DataShareAct;
import com.alberia.marathon.ui.me.EditUserInfoAct;
import com.alberia.marathon.ui.me.RunSetAct;
import com.alberia.marathon.ui.me.SendFeedBackAct;
import com.alberia.marathon.ui.permission.PermissionAct;
import com.alberia.marathon.utils.UserUtil;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {

    /** The Me tab: cached nickname and avatar, the server's totals of two runs, and each row's screen. */
    @Test
    public void meTabShowsProfileTotalsAndOpensEachRow() {
        LoginPhoneAct login = AppDriver.signedIn("13915000001", "pass1234");
        UserInfoEntity user = UserUtil.getUser();
        AppDriver.request(callback -> OkHttpManager.getInstance().postUserInfo(HttpConstants.USER_EDIT_URL, user, "1990-01-01",
                TestBackend.url() + "files/wx_head.png", callback));
        for (int i = 1; i <= 2; i++) {
            Map<String, Object> run = new HashMap<>();
            // Each run is one day (86400000 ms) apart. Both have time 2700 and distance 6250, so
            // the totals are 5400 and 12500, shown below as "1.5" and "12.5".
            run.put("timestamp", 1700000000000L + i * 86400000L);
            run.put("time", 2700);
            run.put("distance", 6250);
            AppDriver.post(HttpConstants.SPORT_ADD_URL, run);
        }

        MainAct main = AppDriver.next(login);
        AppDriver.until(() -> !TextUtils.isEmpty(UserUtil.getUser().icon));     // MainAct refreshed the cached profile
        main.findViewById(R.id.btn_me).performClick();
        ShadowLooper.idleMainLooper();
        ImageView head = main.findViewById(R.id.iv_head);
        TextView count = main.findViewById(R.id.tv_sport_count);
        // The totals arrive asynchronously, so the tab is read only after the count reaches "2".
        // Asserting earlier would race the request.
        AppDriver.until(() -> "2".equals(count.getText().toString()));
        assertEquals("跑者0001", text(main, R.id.tv_nick));
        assertEquals("1.5", text(main, R.id.tv_time_total));
        assertEquals("12.5", text(main, R.id.tv_dis_total));
        AppDriver.until(() -> head.getDrawable() instanceof GlideDrawable);       // the avatar, not the layout's default

        // Parallel to screens: clicking rows[i] must start screens[i], so both arrays must keep
        // the same order and length.
        int[] rows = {R.id.info_layer, R.id.fast_layer, R.id.setting_layer, R.id.share_layer,
                R.id.feedback_layer, R.id.about_layer, R.id.per_layer};
        Class<?>[] screens = {EditUserInfoAct.class, WebViewAct.class, RunSetAct.class, DataShareAct.class,
                SendFeedBackAct.class, AboutAct.class, PermissionAct.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start caused by its own click.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
