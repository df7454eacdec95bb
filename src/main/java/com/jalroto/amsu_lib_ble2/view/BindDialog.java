package com.jalroto.amsu_lib_ble2.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.R;
import com.jalroto.amsu_lib_ble2.constants.StatusConstants;

/**
 * The bind progress dialog, shown from the moment a new band is chosen: connect → bind → done.
 * Each step is grey until reached, in the app's colour while under way, green when done; a failure
 * marks the step under way dark red, says why and offers a close button. Success closes the dialog after 1.5 s.
 * Without an outcome within StatusConstants.BIND_TIMEOUT plus the 10 s a connect may take, the bind
 * counts as failed. Every way the dialog closes ends in one OnBindOverListener.onBindOver().
 */
public class BindDialog {
    private static final int DONE = Color.parseColor("#4CAF50");
    private static final int FAILED = Color.parseColor("#C62828");
    private static final long SUCCESS_SHOW_MS = 1500;
    private static final long CONNECT_ALLOWANCE_MS = 10 * 1000;

    public enum BindProgress {
        BIND_CONNECTING,
        BIND_CONNECTED,
        BIND_START,
        BIND_SUCCESS,
        BIND_FAIL,
        BIND_DISCONNECTED
    }

    public interface OnBindOverListener {
        void onBindOver();
    }

    private final int colorGrey;
    private final int colorActive;
    private final Dialog dialog;
    private final TextView[] steps = new TextView[3];
    private final TextView tvStatus;
    private final ProgressBar progressBar;
    private final View btnClose;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnBindOverListener onBindOverListener;
    private BindProgress progress;
    private boolean over;

    public BindDialog(Activity activity) {
        colorGrey = activity.getResources().getColor(R.color.text_color_gray);
        colorActive = activity.getResources().getColor(R.color.main_color);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(activity).inflate(R.layout.v_bind_dialog, null);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        steps[0] = (TextView) view.findViewById(R.id.bind_dlg_step_connect);
        steps[1] = (TextView) view.findViewById(R.id.bind_dlg_step_bind);
        steps[2] = (TextView) view.findViewById(R.id.bind_dlg_step_done);
        tvStatus = (TextView) view.findViewById(R.id.bind_dlg_status);
        progressBar = (ProgressBar) view.findViewById(R.id.bind_dlg_progress);
        btnClose = view.findViewById(R.id.bind_dlg_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        bindProgress(BindProgress.BIND_CONNECTING);
        if (!activity.isFinishing()) {
            dialog.show();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bindFail();
            }
        }, StatusConstants.BIND_TIMEOUT + CONNECT_ALLOWANCE_MS);
    }

    public void setOnBindListener(OnBindOverListener listener) {
        onBindOverListener = listener;
    }

    /** The band is linked: binding starts right away. */
    public void connect() {
        bindProgress(BindProgress.BIND_CONNECTED);
        bindProgress(BindProgress.BIND_START);
    }

    public void disconnect() {
        bindProgress(BindProgress.BIND_DISCONNECTED);
    }

    public void bindSuccess() {
        bindProgress(BindProgress.BIND_SUCCESS);
    }

    public void bindFail() {
        bindProgress(BindProgress.BIND_FAIL);
    }

    public boolean isShow() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();       // onDismiss → finish
        } else {
            finish();
        }
    }

    /** Moves the dialog to step p. Once it has succeeded or failed, later steps change nothing. */
    public void bindProgress(BindProgress p) {
        if (progress == BindProgress.BIND_SUCCESS || progress == BindProgress.BIND_FAIL
                || progress == BindProgress.BIND_DISCONNECTED || p == null) {
            return;
        }
        switch (p) {
            case BIND_CONNECTING:
                show(0, R.string.bind_dlg_connecting, false);
                break;
            case BIND_CONNECTED:
                show(1, R.string.bind_dlg_connected, false);
                steps[1].setTextColor(colorGrey);
                break;
            case BIND_START:
                show(1, R.string.bind_dlg_binding, false);
                break;
            case BIND_SUCCESS:
                show(3, R.string.bind_dlg_success, false);
                progressBar.setVisibility(View.GONE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, SUCCESS_SHOW_MS);
                break;
            case BIND_FAIL:
                show(current(), R.string.bind_dlg_fail, true);
                break;
            case BIND_DISCONNECTED:
                show(current(), R.string.bind_dlg_disconnected, true);
                break;
        }
        progress = p;
    }

    /** The step under way: 0 connecting, 1 binding. */
    private int current() {
        return progress == null || progress == BindProgress.BIND_CONNECTING ? 0 : 1;
    }

    /** Steps before `step` done, `step` under way (or failed), later ones not reached. */
    private void show(int step, int statusRes, boolean failed) {
        for (int i = 0; i < steps.length; i++) {
            int color = i < step ? DONE : i == step ? (failed ? FAILED : colorActive) : colorGrey;
            steps[i].setTextColor(color);
        }
        tvStatus.setText(statusRes);
        tvStatus.setTextColor(failed ? FAILED : Color.parseColor("#333333"));
        if (failed) {
            progressBar.setVisibility(View.GONE);
            btnClose.setVisibility(View.VISIBLE);
        }
    }

    private void finish() {
        handler.removeCallbacksAndMessages(null);
        if (!over) {
            over = true;
            if (onBindOverListener != null) {
                onBindOverListener.onBindOver();
            }
        }
    }
}
