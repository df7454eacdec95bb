/*
 * Stand-in for RxGalleryFinal's FixViewPager (not served here): a ViewPager for zoomable photos
 * that ignores the "pointerIndex out of range" error a pinch can raise while intercepting touches.
 */
package cn.finalteam.rxgalleryfinal.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FixViewPager extends ViewPager {

    public FixViewPager(Context context) {
        super(context);
    }

    public FixViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
