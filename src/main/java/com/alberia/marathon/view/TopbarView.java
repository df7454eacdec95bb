/*
 * Builds all children in code: the back arrow and a hidden icon share the left, the title is
 * centred on the whole bar, and a text and a hidden icon share the right. setRightTitle and
 * setRightIcon each hide the other, and setLeftIcon hides the arrow; isShowBack changes only the
 * arrow. applyColors is protected, and TopbarWhite calls it after this constructor to replace the
 * default colours.
 */
package com.alberia.marathon.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.utils.CommonUtil;

/**
 * Title bar: a back arrow on the left that finishes its activity unless a back listener is set,
 * the title in the middle (layout attribute topTitle or setTitle), and on the right a text or an
 * icon with its listener. setLeftIcon puts an icon with its own listener in place of the arrow.
 */
public class TopbarView extends RelativeLayout {

    protected TextView backTv;
    protected ImageView leftIv;
    protected TextView titleTv;
    protected TextView rightTv;
    protected ImageView rightIv;

    /**
     * Read at click time, so it can be set or cleared at any point after construction.
     */
    private OnClickListener backListener;

    public TopbarView(Context context) {
        this(context, null);
    }

    public TopbarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        int height = CommonUtil.dip2px(context, 48);
        int side = CommonUtil.dip2px(context, 12);

        backTv = new TextView(context);
        backTv.setId(R.id.left_layer);
        backTv.setText("\u2039");
        backTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        backTv.setGravity(Gravity.CENTER);
        backTv.setPadding(side, 0, side, 0);
        backTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backListener != null) {
                    // A context that is not itself an Activity, such as a wrapper, makes a click
                    // with no listener do nothing.
                    backListener.onClick(v);
                } else if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
        // The arrow's height equals the bar's minimum height, so the whole side is tappable.
        LayoutParams backLp = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        backLp.addRule(ALIGN_PARENT_LEFT);
        addView(backTv, backLp);

        leftIv = addIcon(ALIGN_PARENT_LEFT, height, side);

        titleTv = new TextView(context);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTv.setSingleLine(true);
        LayoutParams titleLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centred on the whole bar, not between the side views, so a long title can reach under
        // them; the right text is added later and draws on top.
        titleLp.addRule(CENTER_IN_PARENT);
        addView(titleTv, titleLp);

        rightTv = new TextView(context);
        rightTv.setId(R.id.right_layer);
        rightTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        rightTv.setGravity(Gravity.CENTER);
        rightTv.setPadding(side, 0, side, 0);
        rightTv.setVisibility(GONE);
        LayoutParams rightLp = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        rightLp.addRule(ALIGN_PARENT_RIGHT);
        addView(rightTv, rightLp);

        rightIv = addIcon(ALIGN_PARENT_RIGHT, height, side);

        setMinimumHeight(height);
        // These defaults apply to the three texts and the background only; icons keep their own
        // image colours.
        applyColors(getResources().getColor(R.color.main_theme_color), getResources().getColor(R.color.white));

        // A later setTitle replaces this attribute value.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TopbarView);
            titleTv.setText(a.getString(R.styleable.TopbarView_topTitle));
            a.recycle();
        }
    }

    /** A hidden square icon at one side of the bar. */
    private ImageView addIcon(int side, int size, int padding) {
        ImageView icon = new ImageView(getContext());
        // The padding shrinks the image inside a square touch area of size by size pixels.
        icon.setPadding(padding, padding, padding, padding);
        icon.setVisibility(GONE);
        LayoutParams lp = new LayoutParams(size, size);
        lp.addRule(side);
        addView(icon, lp);
        return icon;
    }

    protected void applyColors(int background, int text) {
        setBackgroundColor(background);
        backTv.setTextColor(text);
        titleTv.setTextColor(text);
        rightTv.setTextColor(text);
    }

    public void setTitle(String title) {
        titleTv.setText(title);
    }

    public void isShowBack(boolean show) {
        backTv.setVisibility(show ? VISIBLE : GONE);
    }

    public void setBackListener(OnClickListener listener) {
        backListener = listener;
    }

    public void setLeftIcon(int resId, OnClickListener listener) {
        backTv.setVisibility(GONE);
        leftIv.setImageResource(resId);
        // Only the icon gets this listener; backListener stays as it was and is no longer
        // reachable while the arrow is hidden.
        leftIv.setOnClickListener(listener);
        leftIv.setVisibility(VISIBLE);
    }

    public void setRightTitle(String title, OnClickListener listener) {
        rightIv.setVisibility(GONE);
        rightTv.setText(title);
        rightTv.setOnClickListener(listener);
        rightTv.setVisibility(VISIBLE);
    }

    public void setRightIcon(int resId, OnClickListener listener) {
        rightTv.setVisibility(GONE);
        rightIv.setImageResource(resId);
        rightIv.setOnClickListener(listener);
        rightIv.setVisibility(VISIBLE);
    }
}
