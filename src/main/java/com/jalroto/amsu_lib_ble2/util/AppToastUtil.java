/*
 * Shows a short toast from any thread, either at once or posted to the main looper.
 */
package com.jalroto.amsu_lib_ble2.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Short toasts. Callable from any thread: off the main thread the toast is posted to it.
 */
public class AppToastUtil {

    public static void showShortToast(Context context, final String msg) {
        // Null context or empty text: nothing is shown or posted.
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        // The posted Runnable captures this context, preferring the application one, so no
        // caller's context is held until it runs.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
