/*
 * Base for the bottom-sheet pickers: it owns one BottomSelectDialog and lets a subclass fill the
 * dialog's body with wheels. show clears the body and calls the subclass's buildWheels, which
 * calls addWheel once per wheel. It then shows the dialog stretched to screen width at the bottom.
 * The confirm button calls the subclass's onSubmit, which reads the wheels. Colours and the layout
 * mode are stored and only used by addWheel, so changes apply from the next show.
 */
package com.alberia.marathon.view.datepicker;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.view.BottomSelectDialog;
import com.alberia.marathon.view.PickerView;

/**
 * What the date and number pickers share: a BottomSelectDialog across the bottom of the screen
 * holding a row of wheels, each between its labels, and the submit that hands on the selection.
 */
abstract class WheelPicker {

    protected final Activity activity;
    protected final BottomSelectDialog dialog;
    private int textColor;
    private int labelTextColor;
    private boolean useWeight = true;

    WheelPicker(Activity activity) {
        this.activity = activity;
        dialog = new BottomSelectDialog(activity, R.style.BottomDialog);
        textColor = activity.getResources().getColor(R.color.main_theme_color);
        labelTextColor = activity.getResources().getColor(R.color.default_text_color_black);
        // The first listener, for cancel, does nothing of its own; the second, for confirm, hands
        // over to onSubmit.
        dialog.setButtons(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
    }

    /** Called when the user confirms. */
    protected abstract void onSubmit();

    /** Adds a wheel with the texts before and after it. */
    protected PickerView addWheel(String prefix, String suffix) {
        LinearLayout body = dialog.getBody();
        if (prefix != null && prefix.length() > 0) {
            body.addView(label(prefix));
        }
        PickerView wheel = new PickerView(activity);
        wheel.setTextColor(textColor);
        // With weight, each wheel gets width 0 and weight 1, so two wheels evenly split the room
        // left after their labels. Without weight, each wheel is a fixed 80 dp wide.
        body.addView(wheel, useWeight ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(CommonUtil.dip2px(activity, 80), LinearLayout.LayoutParams.WRAP_CONTENT));
        if (suffix != null && suffix.length() > 0) {
            body.addView(label(suffix));
        }
        return wheel;
    }

    private TextView label(String text) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(labelTextColor);
        return tv;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setLabelTextColor(int color) {
        labelTextColor = color;
    }

    public void setCancelTextColor(int color) {
        dialog.getCancelButton().setTextColor(color);
    }

    public void setSubmitTextColor(int color) {
        dialog.getConfirmButton().setTextColor(color);
    }

    public void setUseWeight(boolean useWeight) {
        this.useWeight = useWeight;
    }

    /**
     * Unlike the colour setters, this changes the body at once. It lasts across show calls, since
     * removeAllViews leaves padding as it is.
     */
    public void setTopPadding(int topPadding) {
        dialog.getBody().setPadding(0, topPadding, 0, 0);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public void setTitleText(String title) {
        dialog.setTitleText(title);
    }

    public void setTitleText(int resId) {
        dialog.setTitleText(activity.getString(resId));
    }

    /** Builds the wheels, then shows the dialog across the bottom of the screen. */
    public void show() {
        // Without clearing, a second show would add a second set of labels and wheels beside the
        // first.
        dialog.getBody().removeAllViews();
        buildWheels();
        dialog.show();
        // Width and gravity are set on the dialog's window after show, so the sheet spans the full
        // screen width and sits at the bottom.
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = CommonUtil.getScreenWidth(activity);
        dialog.getWindow().setAttributes(p);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    protected abstract void buildWheels();
}
