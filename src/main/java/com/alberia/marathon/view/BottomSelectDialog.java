/*
 * Builds its whole view in code: a white vertical root with a header row of three texts and an
 * empty centred body below. initData puts a single PickerView into the body and wires the buttons
 * so that confirm hands the wheel's current item to the callback. Other pickers instead fill
 * getBody themselves and call setButtons. Every button click runs the given listener and then
 * dismisses the dialog.
 */
package com.alberia.marathon.view;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.utils.CommonUtil;

import java.util.ArrayList;

/**
 * A dialog from the bottom: cancel, the title and confirm across the top, and below them the
 * wheels. initData fills it with one wheel of items; the date and number pickers put their own
 * wheels into its body.
 */
public class BottomSelectDialog extends Dialog {

    /**
     * This is the callback of initData: confirmClick receives the item the wheel shows when
     * confirm is tapped, and cancelClick takes nothing.
     */
    public interface IBottomDialogInteface {
        void confirmClick(String item);

        void cancelClick();
    }

    private final TextView titleTv;
    private final TextView cancelTv;
    private final TextView confirmTv;
    private final LinearLayout body;

    public BottomSelectDialog(Context context, int theme) {
        super(context, theme);
        int padding = CommonUtil.dip2px(context, 15);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(context.getResources().getColor(R.color.white));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        cancelTv = headerText(context, context.getString(R.string.cancel_label), padding);
        titleTv = headerText(context, "", padding);
        titleTv.setGravity(Gravity.CENTER);
        confirmTv = headerText(context, context.getString(R.string.confirm_label), padding);
        confirmTv.setTextColor(context.getResources().getColor(R.color.main_theme_color));
        header.addView(cancelTv);
        // Width 0 with weight 1 gives the title all the width left over, which pins cancel to the
        // left edge and confirm to the right.
        header.addView(titleTv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(confirmTv);
        root.addView(header);

        body = new LinearLayout(context);
        body.setGravity(Gravity.CENTER);
        // The body spans the full width so that wheels added with weights share it.
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private static TextView headerText(Context context, String text, int padding) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(context.getResources().getColor(R.color.default_text_color_black));
        tv.setPadding(padding, padding, padding, padding);
        return tv;
    }

    /**
     * selectedIndex goes straight to the wheel as the item first shown. Each call adds one more
     * wheel to the body and rewires both buttons to the newest one, so calling it twice shows two
     * wheels while confirm reads only the newest.
     */
    public void initData(String title, ArrayList<String> items, int selectedIndex, final IBottomDialogInteface callback) {
        titleTv.setText(title);
        final PickerView picker = new PickerView(getContext());
        picker.setData(items);
        picker.setSelected(selectedIndex);
        // Weight 1 lets this single wheel fill the body's width.
        body.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        setButtons(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.cancelClick();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.confirmClick(picker.getCurrentSelected());
            }
        });
    }

    /** Both buttons close the dialog after their listener. */
    public void setButtons(final View.OnClickListener cancel, final View.OnClickListener confirm) {
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel.onClick(v);
                dismiss();
            }
        });
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm.onClick(v);
                dismiss();
            }
        });
    }

    public void setTitleText(CharSequence title) {
        titleTv.setText(title);
    }

    public TextView getCancelButton() {
        return cancelTv;
    }

    public TextView getConfirmButton() {
        return confirmTv;
    }

    /**
     * The body starts empty, and the date and number pickers add their wheels here.
     */
    public LinearLayout getBody() {
        return body;
    }
}
