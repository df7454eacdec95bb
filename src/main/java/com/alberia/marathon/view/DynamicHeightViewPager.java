package com.alberia.marathon.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

/**
 * The feeling pages' pager: it takes the height of its content, as WrapContentHeightViewPager.
 */
public class DynamicHeightViewPager extends WrapContentHeightViewPager {

    public DynamicHeightViewPager(Context context) {
        super(context);
    }

    public DynamicHeightViewPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
