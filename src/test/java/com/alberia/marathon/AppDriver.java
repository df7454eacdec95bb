package com.alberia.marathon;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.ui.login.LoginMainAct;
import com.alberia.marathon.ui.login.LoginPhoneAct;
import com.alberia.marathon.ui.main.LaunchAct;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import com.ble.ble.BleService;
import com.jalroto.amsu_lib_ble2.BleMainProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;
import com.jalroto.amsu_lib_ble2.database.BleDeviceDataUtils;
import com.jalroto.amsu_lib_ble2.entity.BleDevice;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

/**
 * Drives the app in tests the way a user does: follows the activity a screen starts, waits for the
 * backend's answers, and signs a user in through the login screen.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Runs the main looper until the condition holds (answers come from OkHttp's threads); fails after 10 s. */
    public static void until(Callable<Boolean> condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        try {
            while (true) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                if (System.nanoTime() > end) {
                    fail("condition not met in 10 s");
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that `from` started last, created and resumed with its intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends a request through the app's HTTP client (so its cookie jar keeps the session) and waits for the answer. */
    public static String post(String url, Map<String, Object> params) {
        final String[] answer = new String[1];
        OkHttpManager.getInstance().postByAsyn(url, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(IOException e) {
                answer[0] = "failed: " + e;
            }
        });
        until(() -> answer[0] != null);
        return answer[0];
    }

    /**
     * A registered user with a filled profile, signed in through LoginPhoneAct; returns the login
     * screen, which has started MainAct.
     */
    public static LoginPhoneAct signedIn(String phone, String password) {
        TestBackend.url();
        Map<String, Object> params = new HashMap<>();
        params.put("zone", "86");
        params.put("phone", phone);
        post(HttpConstants.BASE_URL + "sms/send", params);
        params.remove("zone");
        params.put("userpwd", password);
        params.put("code", TestBackend.smsCode(phone));
        post(HttpConstants.PHONE_REGIST_URL, params);

        UserInfoEntity user = new UserInfoEntity();
        user.username = "跑者" + phone.substring(phone.length() - 4);
        user.sex = 1;
        final String[] edited = new String[1];
        OkHttpManager.getInstance().postUserInfo(HttpConstants.USER_EDIT_URL, user, "1990-01-01", "", new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                edited[0] = response;
            }

            @Override
            public void onFailure(IOException e) {
                edited[0] = "failed";
            }
        });
        until(() -> edited[0] != null);

        LoginPhoneAct login = Robolectric.buildActivity(LoginPhoneAct.class).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.tv_login).performClick();
        until(login::isFinishing);
        return login;
    }

    /** A user registered at the backend by SMS code, profile not filled in, not signed in on this device. */
    public static void registered(String phone, String password) {
        TestBackend.url();
        Map<String, Object> params = new HashMap<>();
        params.put("zone", "86");
        params.put("phone", phone);
        post(HttpConstants.BASE_URL + "sms/send", params);
        params.put("userpwd", password);
        params.put("code", TestBackend.smsCode(phone));
        post(HttpConstants.PHONE_REGIST_URL, params);
        new SharedPrefsCookiePersistor(RuntimeEnvironment.getApplication()).clear();
    }

    /** The login screen as the launcher leads to it on a later start (terms accepted before, no session). */
    public static LoginMainAct loginScreen() {
        TestBackend.url();
        SharedPreferencesUtil.putStringValueFromSP(Constants.LOGIN_TIPS_DIALOG, "true");
        LaunchAct launch = Robolectric.buildActivity(LaunchAct.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return next(launch);
    }

    /**
     * A fresh install beside a new band: static state of the app and the band outlives a test in
     * Robolectric's sandbox, so earlier tests' screens leave the event bus, the band forgets its
     * binding, stored bands go, the permissions are granted, Bluetooth is on and the band service
     * binds to the stand-in.
     */
    public static void freshPhoneWithBand() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        BleService.factoryReset();
        BleMainProxy.BLE_CUR_CONNECT = null;
        StatusConstants.BLE_CONNECT = false;
        StatusConstants.BLE_CONNECT_ING = false;
        StatusConstants.CUR_DEVICE_MAC = "";
        StatusConstants.IN_BIND = false;
        StatusConstants.isShowUpdateDialog = false;
        BleConstants.oneSecondFrame = 150;
        Application app = RuntimeEnvironment.getApplication();
        for (BleDevice d : new ArrayList<>(BleDeviceDataUtils.getInstance(app).getBleDeviceList())) {
            BleDeviceDataUtils.getInstance(app).deleteBleDevice(d);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }
}
