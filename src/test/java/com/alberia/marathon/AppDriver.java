package com.alberia.marathon;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.ui.login.LoginMainAct;
import com.alberia.marathon.ui.login.LoginPhoneAct;
import com.alberia.marathon.ui.main.LaunchAct;
import com.alberia.marathon.ui.main.MainAct;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import cn.finalteam.rxgalleryfinal.ui.GalleryPickActivity;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Drives the app in tests the way a user does: follows the activity a screen starts, waits for the
 * backend's answers, signs a user in through the login screen, reads what screens show; and sets up
 * the phone around it (the clock, the band, the pictures on the device). The one place for each.
 */
public final class AppDriver {

    private static ActivityController<MainAct> mainScreen;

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

    /**
     * The answers to the app's requests that `held` picks come late: the server answers them as they
     * are sent, and the app gets that answer only with the returned action, which also runs it.
     */
    public static Runnable holdAnswers(Predicate<Request> held) {
        OkHttpManager http = OkHttpManager.getInstance();
        OkHttpClient client = ReflectionHelpers.getField(http, "client");
        CountDownLatch gate = new CountDownLatch(1);
        ReflectionHelpers.setField(http, "client", client.newBuilder().addInterceptor(chain -> {
            Response answer = chain.proceed(chain.request());
            if (held.test(chain.request())) {
                try {
                    gate.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            return answer;
        }).build());
        return () -> {
            gate.countDown();
            until(() -> client.dispatcher().runningCallsCount() == 0);
            ShadowLooper.idleMainLooper();
        };
    }

    /** Taps `send` on a screen with two pictures: the server takes the first, then the session ends and it turns the second down. */
    public static void secondUploadRefused(View send) {
        AtomicInteger uploads = new AtomicInteger();
        Runnable firstAnswer = holdAnswers(request -> request.url().toString().equals(HttpConstants.UPLOAD_IMG_URL)
                && uploads.incrementAndGet() == 1);
        send.performClick();
        until(() -> uploads.get() == 1);
        new SharedPrefsCookiePersistor(RuntimeEnvironment.getApplication()).clear();
        firstAnswer.run();
    }

    /** Lets the given seconds pass on the main looper's clock (delayed work and timers run). */
    public static void idle(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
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

    /** Sends a request through the app's HTTP client (its cookie jar keeps the session) and waits for the answer. */
    public static String request(Consumer<OkHttpManager.OkHttpCallback> send) {
        final String[] answer = new String[1];
        send.accept(new OkHttpManager.OkHttpCallback() {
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

    public static String post(String url, Map<String, Object> params) {
        return request(callback -> OkHttpManager.getInstance().postByAsyn(url, params, callback));
    }

    /** The app's HTTP client takes that user's session (the login request alone, no screen). */
    public static void session(String phone, String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("userpwd", password);
        post(HttpConstants.PHONE_LOGIN_URL, params);
    }

    /**
     * A registered user with a filled profile, signed in through LoginPhoneAct; returns the login
     * screen, which has started MainAct.
     */
    public static LoginPhoneAct signedIn(String phone, String password) {
        register(phone, password);
        UserInfoEntity user = new UserInfoEntity();
        user.username = "跑者" + phone.substring(phone.length() - 4);
        user.sex = 1;
        request(callback -> OkHttpManager.getInstance().postUserInfo(HttpConstants.USER_EDIT_URL, user, "1990-01-01", "", callback));

        LoginPhoneAct login = Robolectric.buildActivity(LoginPhoneAct.class).setup().get();
        logIn(login, phone, password);
        until(login::isFinishing);
        return login;
    }

    /** A user registered at the backend by SMS code, profile not filled in, not signed in on this device. */
    public static void registered(String phone, String password) {
        register(phone, password);
        new SharedPrefsCookiePersistor(RuntimeEnvironment.getApplication()).clear();
    }

    private static void register(String phone, String password) {
        TestBackend.url();
        Map<String, Object> params = new HashMap<>();
        params.put("zone", "86");
        params.put("phone", phone);
        post(HttpConstants.BASE_URL + "sms/send", params);
        params.put("userpwd", password);
        params.put("code", TestBackend.smsCode(phone));
        post(HttpConstants.PHONE_REGIST_URL, params);
    }

    /** Types the phone and password on the phone login screen and taps log in. */
    public static void logIn(LoginPhoneAct login, String phone, String password) {
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.tv_login).performClick();
    }

    /** LaunchAct as the launcher starts it, after its routing delay. */
    public static LaunchAct launch() {
        LaunchAct launch = Robolectric.buildActivity(LaunchAct.class).setup().get();
        idle(2);
        return launch;
    }

    /** The login screen as the launcher leads to it on a later start (terms accepted before, no session). */
    public static LoginMainAct loginScreen() {
        TestBackend.url();
        SharedPreferencesUtil.putStringValueFromSP(Constants.LOGIN_TIPS_DIALOG, "true");
        return next(launch());
    }

    /** The phone login screen, from the login screen. */
    public static LoginPhoneAct phoneLogin() {
        LoginMainAct main = loginScreen();
        main.findViewById(R.id.loginAppLoginType2Tv).performClick();
        return next(main);
    }

    /** MainAct as the login screen started it; closeMain ends it (it and its tabs leave EventBus). */
    public static MainAct main(Activity login) {
        mainScreen = Robolectric.buildActivity(MainAct.class, shadowOf(login).getNextStartedActivity()).setup();
        return mainScreen.get();
    }

    /** The user leaves the app: the MainAct of main(...) ends. */
    public static void closeMain() {
        if (mainScreen != null) {
            mainScreen.pause().stop().destroy();
            mainScreen = null;
        }
    }

    /** Opens MainAct's Me tab and taps the row; returns the screen the row opened. */
    public static <T extends Activity> T meRow(MainAct main, int row) {
        main.findViewById(R.id.btn_me).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(row).performClick();
        return next(main);
    }

    /** Taps the positive button of the MaterialDialog on top. */
    public static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The drawable resource an ImageView shows. */
    public static int icon(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** The value a settings or profile row shows on its right. */
    public static String right(Activity screen, int row) {
        return ((TextView) ((ViewGroup) screen.findViewById(row)).getChildAt(1)).getText().toString();
    }

    /** The texts shown under a view, in order, each followed by '|'. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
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

    /** Links the band (as the device screen does once it is picked) and waits until it is bound and streaming. */
    public static void connectBand() {
        BleMainProxy.getInstance().connectDevice(new BleDevice("band", "", BleService.bandMac(), BleService.bandName(), 1, -50));
        idle(2);
        assertTrue(StatusConstants.BLE_CONNECT);
    }

    /** The device's pictures, as the media store lists them to the gallery stand-in. */
    public static class Media extends ContentProvider {
        static String[] paths = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
            for (int i = 0; i < paths.length; i++) {
                cursor.addRow(new Object[]{i + 1, paths[i]});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Pictures on the device, listed by the media store, which the app may read; returns their paths. */
    public static String[] devicePictures(String... names) throws IOException {
        String[] paths = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/" + names[i]);
            picture.getParentFile().mkdirs();
            try (FileOutputStream png = new FileOutputStream(picture)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            paths[i] = picture.getPath();
        }
        Media.paths = paths;
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return paths;
    }

    /** In the gallery stand-in that the activity opened: ticks every picture and confirms. */
    public static void tickAllInGallery(Activity from) {
        GalleryPickActivity gallery = next(from);
        LinearLayout root = (LinearLayout) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.performItemClick(null, i, i);
        }
        root.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
    }
}
