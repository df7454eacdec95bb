/*
 * A ViewPager whose swiping can be switched off: while the flag is false, both touch hooks return
 * false without reaching the parent, so drags neither get intercepted nor turn pages.
 */
package com.alberia.marathon.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * 描述:能禁止滑动的ViewPager
 */
class BanSlidingViewPager : ViewPager {

    // 默认可以滑动
    private var isCanScroll = true


    constructor(context: Context):super(context)

    constructor(context: Context, attrs: AttributeSet):super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
            isCanScroll && super.onInterceptTouchEvent(ev)


    override fun onTouchEvent(ev: MotionEvent): Boolean =
            isCanScroll && super.onTouchEvent(ev)


    /**
     * Only touch handling reads this flag; setCurrentItem is not overridden.
     */
    fun setScanScroll(isCanScroll: Boolean){
        this.isCanScroll = isCanScroll
    }

}
