package com.alberia.marathon.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.alberia.marathon.AppDriver;
import com.alberia.marathon.R;
import com.alberia.marathon.TestBackend;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.main.LaunchAct;
import com.alberia.marathon.ui.main.MainAct;
import com.alberia.marathon.ui.main.WebViewAct;
import com.alberia.marathon.ui.me.AboutAct;
import com.alberia.marathon.ui.me.EditUserInfoAct;
import com.alberia.marathon.ui.me.LogoutAct;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.wxapi.WXEntryActivity;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/**
 * The start and account jobs, each from the launcher (LaunchAct) against the backend stand-in.
 * Phones 1391100xxxx.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Clicks the view and waits for the toast. */
    private static void clickUntilToast(Activity screen, int id, String toast) {
        screen.findViewById(id).performClick();
        untilToast(toast);
    }

    private static void untilToast(String toast) {
        // Waits on the latest toast's text only; any later toast replaces it.
        AppDriver.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Takes the next started activity and returns its class name, or null when none was started.
     */
    private static String startedName(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstStartAsksForTheTermsThenLaterStartsRouteBySession() {
        // Starts the server before the launcher makes any request.
        TestBackend.url();
        LaunchAct first = Robolectric.buildActivity(LaunchAct.class).setup().get();
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.onBackPressed();                                  // only an answer closes it
        assertTrue(terms.isShowing());
        // Each link span covers its own link text within tips_dialog_8 and opens its page.
        TextView content = terms.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        String[][] links = {{first.getString(R.string.tips_dialog_9), HttpConstants.USER_URL},
                {first.getString(R.string.tips_dialog_10), HttpConstants.DISCLAIMER_URL}};
        for (String[] link : links) {
            // Finds each link text in the dialog content, then checks that exactly one clickable
            // span covers it and that the span covers exactly that text.
            int at = text.toString().indexOf(link[0]);
            ClickableSpan[] spans = text.getSpans(at, at + link[0].length(), ClickableSpan.class);
            assertEquals(1, spans.length);
            assertEquals(link[0], text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
            spans[0].onClick(content);
            // The span opens the web page, with the link text as its title, and loads the matching
            // URL.
            WebViewAct page = AppDriver.next(first);
            assertEquals(link[0], page.getIntent().getStringExtra("title"));
            assertEquals(link[1], shadowOf((WebView) page.findViewById(R.id.wb_asset_web)).getLastLoadedUrl());
        }
        // Disagree closes the app and the terms come back next time.
        terms.findViewById(R.id.tv_cancel).performClick();
        assertTrue(first.isFinishing());

        LaunchAct second = Robolectric.buildActivity(LaunchAct.class).setup().get();
        terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        terms.findViewById(R.id.tv_confirm).performClick();
        assertFalse(terms.isShowing());
        // Agreeing stores the flag that skips the dialog on later starts.
        assertEquals("true", SharedPreferencesUtil.getStringValueFromSP(Constants.LOGIN_TIPS_DIALOG));
        // Under Robolectric, the permission request shows up as a started activity with this
        // action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(second).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(second).getLastRequestedPermission();
        assertTrue(asked.requestedPermissions.length > 0);
        // A new int array is all zeros, which is PERMISSION_GRANTED, so every requested permission
        // is granted.
        second.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // Nothing is started after 1.9 s, and the login screen is started by 2 s, so routing is
        // delayed by an amount between the two.
        AppDriver.idle(1.9);
        assertNull(startedName(second));
        AppDriver.idle(0.1);
        assertEquals(LoginMainAct.class.getName(), startedName(second));
        assertTrue(second.isFinishing());

        // Later starts: no dialog; without a session to login, with one to the app.
        LaunchAct later = AppDriver.launch();
        // Without a session, the launcher routes to the login screen.
        assertEquals(LoginMainAct.class.getName(), startedName(later));
        AppDriver.signedIn("13911000101", "secret1");
        // With the session from signedIn, it routes to the main screen.
        assertEquals(MainAct.class.getName(), startedName(AppDriver.launch()));
    }

    @Test
    public void newUserRegistersByPhoneThenLogsInToTheProfile() {
        LoginPhoneAct login = AppDriver.phoneLogin();
        login.findViewById(R.id.right_layer).performClick();
        RegisterAct register = AppDriver.next(login);
        String phone = "13911000102";
        // The checks run in order: an empty phone first, then a five-character password, then a
        // missing code.
        clickUntilToast(register, R.id.tv_register, register.getString(R.string.login_phone_null));
        type(register, R.id.et_phone, phone);
        type(register, R.id.et_pwd, "12345");
        clickUntilToast(register, R.id.tv_register, register.getString(R.string.login_pwd_length));
        type(register, R.id.et_pwd, "secret2");
        clickUntilToast(register, R.id.tv_register, register.getString(R.string.login_code_null));

        // The code: the SMS stand-in sends it and the button counts down.
        clickUntilToast(register, R.id.tv_verify, register.getString(R.string.verify_tips2));
        final TextView verify = register.findViewById(R.id.tv_verify);
        // While counting, the button shows the seconds left, such as 59s, and is disabled.
        AppDriver.until(() -> verify.getText().toString().matches("\\d+s") && !verify.isEnabled());
        String code = TestBackend.smsCode(phone);
        // Types a code that is sure to differ from the one sent.
        type(register, R.id.et_verify, code.equals("0000") ? "1111" : "0000");
        clickUntilToast(register, R.id.tv_register, "验证码错误");
        assertFalse(register.isFinishing());
        type(register, R.id.et_verify, code);
        clickUntilToast(register, R.id.tv_register, "注册成功");
        assertTrue(register.isFinishing());

        // Log in: the server's message for a wrong password; then the profile, not filled in yet.
        AppDriver.logIn(login, phone, "secret3");
        untilToast("密码错误");
        AppDriver.logIn(login, phone, "secret2");
        AppDriver.until(login::isFinishing);
        Intent profile = shadowOf(login).getNextStartedActivity();
        assertEquals(EditUserInfoAct.class.getName(), profile.getComponent().getClassName());
        // The new account has no profile yet, so login leads to the profile editor marked as new.
        assertTrue(profile.hasExtra("isNew"));
        // Left without filling it in, the next start goes back to it.
        profile = shadowOf(AppDriver.launch()).getNextStartedActivity();
        assertEquals(EditUserInfoAct.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("isNew", false));
    }

    /**
     * WeChat answers a login through the app's WXEntryActivity (the SDK's channel, with the token key
     * WeChat adds), with the code of one authorisation of a WeChat account.
     */
    private static void weChatAnswers(LoginMainAct login, String code) {
        // Builds a successful authorisation answer with the given code and packs it into a bundle
        // the way the SDK's channel sends it. The entry activity is then expected to start and
        // finish itself.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = "login";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = login.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        assertTrue(MMessageActV2.send(login, args));
        WXEntryActivity entry = AppDriver.next(login);
        assertTrue(entry.isFinishing());
    }

    /** A login screen of its own: the earlier screens, finished but not destroyed, leave the bus. */
    private static LoginMainAct weChatLoginScreen() {
        // Clearing the bus's default instance drops the registrations of earlier, undestroyed
        // screens, so only the new screen receives the login result.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        return Robolectric.buildActivity(LoginMainAct.class).setup().get();
    }

    @Test
    public void weChatLoginGoesThroughTokenAndUserIntoTheApp() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);   // earlier tests' screens leave it
        LoginMainAct main = AppDriver.loginScreen();
        // Under Robolectric the WeChat SDK finds no WeChat app.
        clickUntilToast(main, R.id.loginAppLoginType1Tv, main.getString(R.string.login_wx_error));
        weChatAnswers(main, "wx13911000103-1");
        AppDriver.until(main::isFinishing);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(EditUserInfoAct.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.hasExtra("isNew"));
        assertTrue(UserUtil.getUser().username.startsWith("微信用户"));
        // The session cookie is stored in shared preferences.
        assertFalse(new SharedPrefsCookiePersistor(main).loadAll().isEmpty());
        // Filling in the profile here makes the next WeChat login of this account go straight to
        // the main screen.
        AppDriver.request(callback -> OkHttpManager.getInstance().postUserInfo(HttpConstants.USER_EDIT_URL,
                UserUtil.getUser(), "1990-01-01", "", callback));                  // the profile filled in

        // On a fresh phone the same WeChat account signs in again, with a new code: straight into the app.
        new SharedPrefsCookiePersistor(main).clear();
        LoginMainAct again = weChatLoginScreen();
        weChatAnswers(again, "wx13911000103-2");
        AppDriver.until(again::isFinishing);
        assertEquals(MainAct.class.getName(), startedName(again));

        // A used code once more: WeChat refuses it, and the sign-in stops there.
        LoginMainAct used = weChatLoginScreen();
        weChatAnswers(used, "wx13911000103-1");
        // A refused code ends in the network error toast, and the screen stays open.
        untilToast(used.getString(R.string.network_error));
        assertFalse(used.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetWithAnSmsCode() {
        String phone = "13911000104";
        // An account made beforehand with the old password.
        AppDriver.registered(phone, "secret4");
        LoginPhoneAct login = AppDriver.phoneLogin();
        login.findViewById(R.id.tv_forget).performClick();
        ResetPwdAct reset = AppDriver.next(login);
        type(reset, R.id.et_phone, phone);
        clickUntilToast(reset, R.id.tv_verify, reset.getString(R.string.verify_tips2));
        type(reset, R.id.et_pwd, "secret5");
        type(reset, R.id.et_verify, TestBackend.smsCode(phone));
        clickUntilToast(reset, R.id.tv_register, "密码重置成功");
        AppDriver.until(reset::isFinishing);
        // A successful reset signs the user in and opens the main screen.
        assertEquals(MainAct.class.getName(), startedName(reset));

        // The old password no longer works.
        AppDriver.logIn(login, phone, "secret4");
        untilToast("密码错误");
        AppDriver.logIn(login, phone, "secret5");
        AppDriver.until(login::isFinishing);
    }

    /** A screen closed while its code button counts down is let go: the countdown writes to it no more. */
    @Test
    public void closedScreenIsLetGoByTheCodeCountdown() throws Exception {
        TestBackend.url();
        ActivityController<ResetPwdAct> reset = Robolectric.buildActivity(ResetPwdAct.class).setup();
        type(reset.get(), R.id.et_phone, "13911000128");
        final TextView verify = reset.get().findViewById(R.id.tv_verify);
        verify.performClick();
        // Waits until the countdown has started.
        AppDriver.until(() -> verify.getText().toString().matches("\\d+s"));
        // Destroys the screen while it is still counting.
        reset.pause().stop().destroy();
        String shown = verify.getText().toString();
        // Sleeps for longer than one second, so at least one more tick would have come, then runs
        // what reached the main looper.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(shown, verify.getText().toString());
    }

    @Test
    public void logOutFromMeThenDeleteTheAccountFromAbout() {
        String phone = "13911000105";
        MainAct main = AppDriver.next(AppDriver.signedIn(phone, "secret6"));
        main.findViewById(R.id.btn_me).performClick();
        ShadowLooper.idleMainLooper();
        // Logout asks first; confirming leads to the login screen and clears the stored cookies.
        main.findViewById(R.id.logout_layer).performClick();
        AppDriver.confirm();
        assertEquals(LoginMainAct.class.getName(), startedName(main));
        assertTrue(main.isFinishing());
        assertTrue(new SharedPrefsCookiePersistor(main).loadAll().isEmpty());

        // Back in through the login screen, then About, delete the account.
        LoginPhoneAct login = AppDriver.phoneLogin();
        AppDriver.logIn(login, phone, "secret6");
        AppDriver.until(login::isFinishing);
        AboutAct about = AppDriver.meRow(AppDriver.next(login), R.id.about_layer);
        about.findViewById(R.id.zhuxiao_item).performClick();
        LogoutAct delete = AppDriver.next(about);
        // The delete screen shows a code that must be typed back; a different one is typed first
        // to get the error.
        String shown = AppDriver.text(delete, R.id.tv_yan);
        type(delete, R.id.et_yan, shown.equals("1") ? "2" : "1");
        clickUntilToast(delete, R.id.tv_login, delete.getString(R.string.login_yan_error));
        type(delete, R.id.et_yan, shown);
        delete.findViewById(R.id.tv_login).performClick();
        AppDriver.until(delete::isFinishing);
        assertEquals(LoginMainAct.class.getName(), startedName(delete));
        // Deleting the account also signs out.
        assertTrue(new SharedPrefsCookiePersistor(main).loadAll().isEmpty());

        AppDriver.logIn(AppDriver.phoneLogin(), phone, "secret6");
        // After deletion, the phone counts as not registered.
        untilToast("该手机号未注册");
    }
}
