/*
 * Measures each current page against the available height, then measures itself at the tallest
 * page's height unless the parent fixed its height.
 */
package com.alberia.marathon.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager as high as its tallest page, so it can sit in a layout with wrap_content height.
 */
public class WrapContentHeightViewPager extends ViewPager {

    public WrapContentHeightViewPager(Context context) {
        super(context);
    }

    public WrapContentHeightViewPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // On the first pass the pager is measured twice; later passes skip this because the pages
        // already exist.
        if (getChildCount() == 0) {
            // ViewPager adds its pages while it measures.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // A bounded parent spec becomes AT_MOST, so each page can take its natural height up to
        // the space given.
        int childHeightSpec = mode == MeasureSpec.UNSPECIFIED ? heightMeasureSpec
                : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, childHeightSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        // An EXACTLY spec from the parent wins; otherwise pages of 300 and 450 px under AT_MOST
        // 800 give a pager 450 px tall.
        if (mode != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
