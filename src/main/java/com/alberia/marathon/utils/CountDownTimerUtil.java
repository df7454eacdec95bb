/*
 * Keeps at most one Android CountDownTimer and forwards its ticks and finish to a listener. start
 * cancels any running timer before creating a new one; the one-argument form counts 60 s in 1 s
 * steps. restart reruns the current timer from its full duration and needs a prior start.
 * onDestroy cancels it.
 */
package com.alberia.marathon.utils;

import android.os.CountDownTimer;

public class CountDownTimerUtil {
    private CountDownTimer countDownTimer;
    public void start(OnCountDownTimerListener onCountDownTimerListener){
        start(60000, 1000,onCountDownTimerListener);
    }

    public void start(long millisInFuture, long countDownInterval, final OnCountDownTimerListener onCountDownTimerListener){
        if (countDownTimer != null){
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // millisUntilFinished is the time left on the countdown at this tick.
                onCountDownTimerListener.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                onCountDownTimerListener.onTimeFinish();
            }
        };
        countDownTimer.start();
    }

    public void restart(){
        // Throws NullPointerException if start has never been called.
        countDownTimer.start();
    }
    public void onDestroy(){
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
    }
    public interface OnCountDownTimerListener{
        void onTick(long millisUntilFinished);
        void onTimeFinish();
    }
}
