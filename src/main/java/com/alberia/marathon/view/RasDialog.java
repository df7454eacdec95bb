/*
 * Dialog showing a time text and a circular progress, plus a public underlined tvJump text that
 * callers wire up themselves.
 */
package com.alberia.marathon.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.utils.RunUtil;

public class RasDialog extends Dialog {

    private CircleProgress circleProgress;
    private TextView tvTime;
    public TextView tvJump;

    public RasDialog(@NonNull Context context) {
        // A theme id of 0 makes Dialog fall back to the default dialog theme.
        this(context,0);
    }

    public RasDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    protected RasDialog(@NonNull Context context, boolean cancelable, @NonNull DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView(context);
    }





    private void initView(Context context) {

        View inflate = LayoutInflater.from(context).inflate(R.layout.v_ras_dialog,null);
        circleProgress = (CircleProgress) inflate.findViewById(R.id.circular);
        tvTime = (TextView) inflate.findViewById(R.id.tv_time);
        tvJump = (TextView) inflate.findViewById(R.id.tv_jump);
        // setFlags replaces all paint flags with just the underline flag, which is why
        // anti-aliasing is switched back on in the next line.
        tvJump.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvJump.getPaint().setAntiAlias(true);



        setContentView(inflate);


    }

    /**
     * Progress is time scaled against 120 with integer division: 60 gives 50, 90 gives 75 and 120
     * gives 100.
     */
    public void setTime(int time) {

        tvTime.setText(RunUtil.INSTANCE.formatMissWithoutHours(time));
        int progree = time * 100 / 120;
        circleProgress.setProgress(progree);


    }
}
