package com.alberia.marathon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.alberia.marathon.entity.SportData;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import org.xutils.x;

import java.lang.ref.WeakReference;

/**
 * The application: holds the run being saved or reported and the activity in front.
 */
public class MPApp extends Application {

    /**
     * 当前保存/查看报告的运动数据
     */
    public static SportData curSportData;

    private static MPApp instance;

    /**
     * The activity that last resumed (BaseAct.onResume). Held weakly so a finished activity can be
     * collected; it is not cleared on pause, so it can be an activity that is no longer in front.
     */
    private static WeakReference<Activity> currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // xutils needs the Application before its DbManager is opened (DBUtil).
        x.Ext.init(this);
        // The app's and the band module's settings are read through SharedPreferencesUtil.
        SharedPreferencesUtil.initSharedPreferences(this);
    }

    public static MPApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * Only BaseAct registers itself, so the result is a BaseAct (or null when none has resumed);
     * callers assign it to BaseAct, so the type is the caller's.
     */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A getCurrentActivity() {
        return currentActivity == null ? null : (A) currentActivity.get();
    }

    /**
     * Called once the start-up permissions are answered. The project has no analytics library, so
     * there is nothing to start.
     */
    public void initUmeng() {
    }
}
