/*
 * Shows a centred horizontal row of dot images, one per page, with exactly one dot given the green
 * background. initIndicate builds the dots and must run before setSelectIndex, which reads the
 * array it creates.
 */
package com.alberia.marathon.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.alberia.marathon.R

/**
 * 指示小点
 */
class IndicateView : LinearLayout {

    private lateinit var mImageViews: Array<ImageView?> //每个item对应的小圆点

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context, attrs)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        setOrientation(HORIZONTAL)
        setGravity(Gravity.CENTER)
    }

    /**
     * Each call discards the old dots and rebuilds the row. Every dot has a square point_size and
     * a point_margin gap on its right. With fewer than two dots, the row is made invisible but
     * still keeps its layout space.
     */
    fun initIndicate(imageCount: Int) {
        if (imageCount < 2) {
            visibility = View.INVISIBLE
        }
        //清除所有
        removeAllViews()
        mImageViews = arrayOfNulls(imageCount)
        for (i in 0 until imageCount) {
            val imageView = ImageView(getContext())
            val pointSize = resources.getDimension(R.dimen.point_size)
            val pointMargin = resources.getDimension(R.dimen.point_margin)
            val layoutParams = LayoutParams(pointSize.toInt(), pointSize.toInt())
            layoutParams.rightMargin = pointMargin.toInt()
            imageView.layoutParams = layoutParams
            mImageViews[i] = imageView
            if (i == 0) {
                mImageViews[i]?.setBackgroundResource(R.drawable.round_green)//默认选中第一张
            } else {
                mImageViews[i]?.setBackgroundResource(R.drawable.round_gray)
            }
            addView(mImageViews[i])
        }
    }

    fun setSelectIndex(position: Int) {
        var pos = position
        if (mImageViews.size != 0) {
            // Wraps the position so a looping pager can pass any counter; for example, 3 dots and
            // position 7 select dot 1. With an empty array the index is used unchanged.
            pos %= mImageViews.size
        }
        mImageViews[pos]?.setBackgroundResource(R.drawable.round_green)
        for (i in 0 until mImageViews.size) {
            if (pos != i) {
                mImageViews[i]?.setBackgroundResource(R.drawable.round_gray)
            }
        }
    }
}
