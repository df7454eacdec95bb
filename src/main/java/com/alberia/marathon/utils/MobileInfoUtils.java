/*
 * Sends the user to the screen where this app can be allowed to start on its own.
 * jumpStartInterface maps the lower-cased maker from getMobileType to a known system activity of
 * that brand and starts it when the package manager resolves it. Otherwise, or when starting it
 * throws, it opens the app's details page in the system settings.
 */
package com.alberia.marathon.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * 手机品牌，以及打开该品牌的自启动管理页面
 */
public class MobileInfoUtils {

    /**
     * The phone's maker as the system reports it (Build.MANUFACTURER), e.g. "HUAWEI", "Xiaomi".
     */
    public static String getMobileType() {
        return Build.MANUFACTURER;
    }

    /**
     * Opens the auto-start settings of the phone's brand. When the brand has none, or the screen
     * is not on this phone, opens the app's details page in the system settings instead.
     */
    public static void jumpStartInterface(Context context) {
        String type = getMobileType();
        // Locale.ROOT makes the lower-casing independent of the phone's language, so "HUAWEI"
        // matches "huawei" on every phone. A null maker becomes "" and falls to the default case.
        String brand = type == null ? "" : type.toLowerCase(Locale.ROOT);
        ComponentName component = null;
        // Honor phones share Huawei's page. Any brand not listed leaves component null and goes
        // straight to the details page.
        switch (brand) {
            case "huawei":
            case "honor":
                component = new ComponentName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                break;
            case "xiaomi":
                component = new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity");
                break;
            case "oppo":
                component = new ComponentName("com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity");
                break;
            case "vivo":
                component = new ComponentName("com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
                break;
            case "meizu":
                component = new ComponentName("com.meizu.safe",
                        "com.meizu.safe.permission.SmartBGActivity");
                break;
            case "samsung":
                component = new ComponentName("com.samsung.android.sm_cn",
                        "com.samsung.android.sm.ui.ram.AutoRunActivity");
                break;
            case "letv":
                component = new ComponentName("com.letv.android.letvsafe",
                        "com.letv.android.letvsafe.AutobootManageActivity");
                break;
            case "smartisan":
                component = new ComponentName("com.smartisanos.security",
                        "com.smartisanos.security.invokeHistory.InvokeHistoryActivity");
                break;
            default:
                break;
        }
        if (component != null) {
            // NEW_TASK lets the start work from a context that is not an Activity, such as the
            // application context.
            Intent intent = new Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A null resolution means the brand's activity is not on this phone, so the details
            // page is opened instead.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                try {
                    context.startActivity(intent);
                    return;
                } catch (Exception e) {
                    // not exported or refused: fall back below
                    e.printStackTrace();
                }
            }
        }
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike the brand's page, this start is not wrapped in try, so a failure here reaches the
        // caller.
        context.startActivity(details);
    }
}
