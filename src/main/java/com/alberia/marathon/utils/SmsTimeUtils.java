package com.alberia.marathon.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.alberia.marathon.MPApp;
import com.alberia.marathon.R;

import java.util.Timer;
import java.util.TimerTask;

public class SmsTimeUtils {

    /**
     * All countdown state is static, so one 60 second window is shared by every screen that sends
     * a code.
     */
    private static final int COUNT = 60;
    private static int CURR_COUNT;// 当前count
    private static long SETTING_FINANCE_ACCOUNT_TIME_END;// 倒计时结束的时间
    public static final int SETTING_FINANCE_ACCOUNT_TIME = 1;// 倒计时的标识
    private static Timer countdownTimer;// 倒计时定时器
    private static TextView tvSendCode;

    /**
     * 是否是在发验证码时间倒计时中
     */
    public static boolean check(boolean resend) {
        long curTime = System.currentTimeMillis();
        // Once the end time has passed, a first send (resend false) opens a new window: count 60,
        // end time now plus 60000 ms. A resend only reports that no countdown is running.
        if (curTime > SETTING_FINANCE_ACCOUNT_TIME_END) {
            if (!resend) {// 不是重新发送，是第一次发
                // 重新赋值
                CURR_COUNT = COUNT;
                SETTING_FINANCE_ACCOUNT_TIME_END = curTime + COUNT * 1000;
            }
            return false;
        }
        // 如果currentTime<SETTING_FINANCE_ACCOUNT_TIME_END则继续执行，即是在倒计时
        CURR_COUNT = (int) (SETTING_FINANCE_ACCOUNT_TIME_END - curTime) / 1000;
        return true;
    }

    /**
     * 开始倒计时
     */
    public static void startCountdown(TextView textView) {
        tvSendCode = textView;
        // A second call while the timer runs only rebinds the TextView; the running timer keeps
        // ticking.
        if (countdownTimer == null) {
            countdownTimer = new Timer();
            countdownTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    Message msg = new Message();
                    // Post-decrement sends the current value first, so the label shows 60, 59 and
                    // so on, and the 0 message ends the countdown.
                    msg.what = CURR_COUNT--;//将currentCount的长度放入到msg对象中
                    handler.sendMessage(msg);//发送数据
                }
            }, 0, 1000);   //首次延迟为0，之后每经过一秒执行一次run方法
        }
    }

    @SuppressLint("HandlerLeak")
    private static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A tick posted as its screen closed finds no view.
            if (tvSendCode == null) {
                return;
            }
            if (msg.what == 0) {
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }

                tvSendCode.setText(MPApp.getAppContext().getString(R.string.login_verify_send));
                tvSendCode.setEnabled(true);
            } else {
                tvSendCode.setText(msg.what + "s");
                tvSendCode.setEnabled(false);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The screen of the view is closing: the ticks stop and the view is let go. A later check and
     * startCountdown carry on with what is left of the window.
     */
    public static void stopCountdown(TextView textView) {
        if (tvSendCode != textView) {
            return;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        handler.removeCallbacksAndMessages(null);
        tvSendCode = null;
    }

    /**
     * Needs startCountdown to have run and its screen to be open, since tvSendCode is only set
     * there and stopCountdown clears it. The end time is left as is, so check still returns true
     * until it passes.
     */
    public static void setSendEnabled() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        tvSendCode.setText(MPApp.getAppContext().getString(R.string.login_verify_send));
        tvSendCode.setEnabled(true);
    }
}
