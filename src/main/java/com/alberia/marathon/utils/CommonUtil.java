/*
 * Stateless Android helpers used across the app. They convert dp to pixels (ShareAct's animations
 * use this), read screen size, hide the soft keyboard and read the package version name. They also
 * compare version strings, parse numbers leniently to 0, check for an active network and test text
 * for GBK double-byte characters.
 */
package com.alberia.marathon.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.nio.charset.Charset;

/**
 * 
 * 通用工具类。
 *
 */
public class CommonUtil {

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, int dip) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The 0.5 rounds to the nearest pixel: 25 dp at density 2.75 gives 68.75 + 0.5, so 69.
        return (int) (dip * scale + 0.5);
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Activity activity) {
        WindowManager wm = activity.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Activity activity) {
        WindowManager wm = activity.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * 隐藏软键盘
     */
    public static void hideSoftKeyboard(Activity activity){
        View view = activity.getCurrentFocus();
        // With no focused view nothing is hidden.
        if (view != null){
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 获取版本号
     */
    public static String getVersionName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
            return packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns null when the package lookup fails.
        return null;
    }

    /**
     * 比较版本号
     */
    public static boolean compareVersion(String currentVersion,String latestVersion){
        // Returns true only when latest is strictly newer. The first characters must match, and
        // the rest are compared as integers part by part: "V1.2.3" vs "V1.2.4" gives 3 < 4,
        // which is true.
        if (TextUtils.isEmpty(latestVersion))
            return  false;
        // An empty current version also lands in the catch, because substring(0, 1) throws, so the
        // result is false.
        try {
            String str ="";
            str = currentVersion.substring(0,1);
            //如果首字母不同，则认为本地版本和最新版本类型不同，不做更新提示
            if (!TextUtils.equals(str,latestVersion.substring(0,1))){
                return false;
            }
            //第一位是英文字母，不参与比大小，去除第一位，再按"."分段逐段比较
            str = currentVersion.substring(1,currentVersion.length());
            latestVersion = latestVersion.substring(1,latestVersion.length());
            String[] currents = str.split("\\.");
            String[] latests = latestVersion.split("\\.");
            // The first part that differs decides, a missing part counting as 0, so "1.2.10" is
            // older than "1.3.0". A null current version or non-digit text gives false through
            // the catch.
            int current = 0;
            int latest = 0;
            for (int i = 0; i < Math.max(currents.length, latests.length) && current == latest; i++) {
                current = i < currents.length ? Integer.parseInt(currents[i]) : 0;
                latest = i < latests.length ? Integer.parseInt(latests[i]) : 0;
            }
            if (current >= latest){
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 只解析正常的int值
     */
    public static int parseIntValue(String value){
        int v = 0;
        try {
            if(!TextUtils.isEmpty(value)){
                // Integer.parseInt does not trim, so " 5" yields 0 here.
                v = Integer.parseInt(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * 只解析正常的Float值
     */
    public static float parseFloatValue(String value){
        float v = 0;
        try {
            if(!TextUtils.isEmpty(value)){
                // Float.parseFloat trims surrounding whitespace, so " 5" yields 5.0, unlike
                // parseIntValue.
                v = Float.parseFloat(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * 判断网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        // The application context is used for the system service lookup. A missing
        // ConnectivityManager or no active network gives false.
        Context appContext = context.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    /**
     * Encodes each char in GBK. Returns true as soon as one char encodes to exactly two bytes,
     * with the lead byte in 0x81–0xFE and the trail byte in 0x40–0xFE.
     */
    public static boolean isChinese(String str) {
        char[] chars = str.toCharArray();
        boolean isGB2313 = false;
        for (int i = 0; i < chars.length; i++) {
            // Each char is encoded on its own. "abc" gives one byte per char and returns false,
            // while "a中" returns true at the second char. Any GBK double-byte char in range
            // passes, including full-width punctuation such as "，".
            byte[] bytes = (chars[i] + "").getBytes(Charset.forName("GBK"));
            if (bytes.length == 2) {
                int[] ints = new int[2];
                ints[0] = bytes[0] & 0xff;
                ints[1] = bytes[1] & 0xff;
                if (ints[0] >= 0x81 && ints[0] <= 0xFE && ints[1] >= 0x40
                        && ints[1] <= 0xFE) {
                    isGB2313 = true;
                    break;
                }
            }
        }
        return isGB2313;
    }
}
