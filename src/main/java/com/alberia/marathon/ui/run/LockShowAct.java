/*
 * Briefly shows a window over the lock screen to turn the display on, then closes itself after 2
 * seconds. The window flags dismiss the keyguard, show over the lock screen and keep the screen on
 * while the activity is visible. showScreen additionally wakes the device when it is not
 * interactive, both on creation and when a new intent reaches the running instance.
 */
package com.alberia.marathon.ui.run;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import com.alberia.marathon.R;
import com.alberia.marathon.ui.base.BaseAct;

/**
 * 使用一个界面来点亮屏幕
 */
public class LockShowAct extends BaseAct {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.a_test);
        showScreen();

        // The timer runs on the main looper and finishes the activity 2000 ms after creation. A
        // new intent does not restart it.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        },2000);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showScreen();
    }

    private void showScreen() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only wakes when the screen is off. ACQUIRE_CAUSES_WAKEUP makes acquiring the lock itself
        // turn the screen on.
        if (!pm.isInteractive()) {
            //唤醒屏幕
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    getClass().getName());
            // The 2000 ms timeout bounds the lock, and the immediate release drops it right after
            // the wakeup. The window flags then keep the screen on.
            wl.acquire(2000); // 点亮屏幕2秒
            wl.release(); // 释放
        }

    }

}
