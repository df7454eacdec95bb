/*
 * Shows a 3-2-1 countdown before a run, one number per second with a sound and a zoom animation,
 * then opens RunJXAct when the "isJX" extra is present, passing its section, or NewRunAct
 * otherwise. The skip button jumps straight to the same choice.
 */
package com.alberia.marathon.ui.run;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.utils.SoundPlayUtil;

public class RunTimeCountdownActivity extends Activity {

    private final int HANDLER_COUNT_DOWN = 111;// 倒计时
    SoundPlayUtil soundPlayUtil;
    private TextView tv_countdown_count;
    /**
     * Starts at 4 because each message decrements before showing, so the numbers shown are 3, 2
     * and 1, and the fourth message reaches 0 and moves on.
     */
    private int count = 4;
    private boolean isJX = false;
    private int selectSetion = 0;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the activity is finishing, a pending message does nothing, so gotoNext cannot
            // run twice.
            if (isFinishing()) {
                return;
            }
            count--;
            if(count > 0) {
                soundPlayUtil.playSignAudio(count);
                tv_countdown_count.setText(String.valueOf(count));
                startAnimation(tv_countdown_count);
                handler.sendEmptyMessageDelayed(HANDLER_COUNT_DOWN, 1000);
            }
            if(count == 0){
                gotoNext();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_time_countdown);

        tv_countdown_count = (TextView) findViewById(R.id.tv_countdown_count);
        soundPlayUtil = new SoundPlayUtil(this);
        findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the pending message stops the countdown from calling gotoNext after the
                // skip.
                handler.removeMessages(HANDLER_COUNT_DOWN);
                gotoNext();
            }
        });

        // Sent with no delay so 3 appears at once; the message is handled after onCreate returns,
        // so isJX is already read.
        handler.sendEmptyMessage(HANDLER_COUNT_DOWN);
        isJX = getIntent().hasExtra("isJX");
        if(isJX){
            // The section defaults to 3 when the extra is absent.
            selectSetion = getIntent().getIntExtra("selectSetion", 3);
        }
    }

    private void startAnimation(View view){
        AnimatorSet set = new AnimatorSet();
        // 从两倍大小缩回原大小
        ObjectAnimator o1 = ObjectAnimator.ofFloat(view,"scaleX", 2f,1f);
        ObjectAnimator o2 = ObjectAnimator.ofFloat(view,"scaleY", 2f, 1f);
        set.playTogether(o1,o2);
        set.setDuration(500).start();
    }

    private void gotoNext(){
        Intent intent;
        if(isJX){
            intent= new Intent(RunTimeCountdownActivity.this, RunJXAct.class);
            intent.putExtra("selectSetion", selectSetion);
        }else{
            // The start sound is played only before NewRunAct.
            soundPlayUtil.playSignAudio(78);
            intent = new Intent(RunTimeCountdownActivity.this, NewRunAct.class);
        }
        startActivity(intent);
        finish();
    }
}
