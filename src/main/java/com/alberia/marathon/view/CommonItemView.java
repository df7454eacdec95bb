/*
 * Builds the row in code from three TextViews: the title, the value and an arrow character. Only
 * the value view is kept in a field, so after construction setRightText is the one way to change
 * content; the title is set once from the layout attribute.
 */
package com.alberia.marathon.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.utils.CommonUtil;

/**
 * A settings row: its label (layout attribute itemTitle) on the left, a value on the right
 * (setRightText) and an arrow.
 */
public class CommonItemView extends LinearLayout {

    private TextView rightTv;

    public CommonItemView(Context context) {
        this(context, null);
    }

    public CommonItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = CommonUtil.dip2px(context, 15);
        setPadding(padding, 0, padding, 0);
        setMinimumHeight(CommonUtil.dip2px(context, 50));

        TextView titleTv = new TextView(context);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleTv.setTextColor(getResources().getColor(R.color.default_text_color_black));
        // Width 0 with weight 1 gives the title whatever width the value and arrow leave after
        // they wrap their content, which pushes those two to the right edge.
        addView(titleTv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        rightTv = new TextView(context);
        rightTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rightTv.setTextColor(getResources().getColor(R.color.default_text_color_gray));
        addView(rightTv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView arrowTv = new TextView(context);
        arrowTv.setText("\u203A");
        arrowTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        arrowTv.setTextColor(getResources().getColor(R.color.default_text_color_gray));
        arrowTv.setPadding(CommonUtil.dip2px(context, 8), 0, 0, 0);
        addView(arrowTv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // With the one-argument constructor attrs is null and the title stays empty.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CommonItemView);
            titleTv.setText(a.getString(R.styleable.CommonItemView_itemTitle));
            // The TypedArray must not be read after recycle, so the title is copied out first.
            a.recycle();
        }
    }

    public void setRightText(String text) {
        rightTv.setText(text);
    }
}
