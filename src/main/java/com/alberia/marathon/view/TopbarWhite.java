package com.alberia.marathon.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.alberia.marathon.R;

/**
 * The title bar of the report screens: the same bar in white with dark text.
 */
public class TopbarWhite extends TopbarView {

    public TopbarWhite(Context context) {
        this(context, null);
    }

    public TopbarWhite(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyColors(getResources().getColor(R.color.white), getResources().getColor(R.color.default_text_color_black));
    }
}
