/*
 * Draws a full-width background bar split into a left and a right segment sized by the ratio of
 * two integer values. init converts the values and the measured size into three rects. onMeasure
 * and every setter call init, so the rects always come from the latest size and values, and onDraw
 * only paints them. The corner radius is 0, so all three shapes are plain rectangles.
 */
package com.alberia.marathon.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.alberia.marathon.R

/**
 *   desc   :两边进度
 */
class LeftAndRightProgressView : View {

    private var bgPaint = Paint()
    private var leftPaint = Paint()
    private var rightPaint = Paint()
    private var bgRectF = RectF()
    private var leftRectF = RectF()
    private var rightRectF = RectF()
    private var mWidth = 0
    private var mHeight = 0
    /**
     * Values are relative weights, not percentages; only their ratio to the sum affects the
     * drawing.
     */
    private var leftValue = 0
    private var rightValue = 0

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs)

    }

    constructor(context: Context) : super(context) {
        initView(context, null)
    }


    private fun initView(context: Context, attrs: AttributeSet?) {
        initAttrs(attrs)
        initBgPint()
        initLeftPint()
        initRightPint()
    }

    private fun initAttrs(attrs: AttributeSet?) {
        attrs?.also {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.LeftAndRightProgressView)
            leftValue = ta.getInt(R.styleable.LeftAndRightProgressView_leftValue, 0)
            rightValue = ta.getInt(R.styleable.LeftAndRightProgressView_rightValue, 0)
            ta.recycle()
        }
    }

    private fun initBgPint() {
        bgPaint.color = Color.parseColor("#f1f1f1")
        bgPaint.isAntiAlias
    }

    private fun initLeftPint() {
        leftPaint.color = Color.parseColor("#ff6363")
        leftPaint.isAntiAlias
    }

    private fun initRightPint() {
        rightPaint.color = Color.parseColor("#ffac47")
        rightPaint.isAntiAlias
    }

    /**
     * The rects are computed here, from onMeasure and from the setters. When the sum is 0 or
     * less, the rects keep their old bounds.
     */
    private fun init() {
        bgRectF.set(0f, 0f, mWidth.toFloat(), mHeight.toFloat())
        val maxValue = leftValue + rightValue
        if (maxValue > 0) {
            //每一份的宽度
            val oneValueW = mWidth.toFloat() / maxValue
            //左边值宽度
            val leftW = leftValue * oneValueW
            leftRectF.set(0f, 0f, leftW, mHeight.toFloat())
            //右边值宽度
            if (rightValue > 0) {
                // The right rect starts where the left one ends and runs to the full width, so
                // together they always cover the bar.
                rightRectF.set(leftW, 0f, mWidth.toFloat(), mHeight.toFloat())
            } else {
                rightRectF.setEmpty()
            }
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawRoundRect(bgRectF, 0f, 0f, bgPaint)
        canvas?.drawRoundRect(leftRectF, 0f, 0f, leftPaint)
        canvas?.drawRoundRect(rightRectF, 0f, 0f, rightPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mWidthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val mWidthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val mHeightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val mHeightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        // Takes the offered width for both match_parent and wrap_content. UNSPECIFIED, as inside a
        // horizontal scroller, gives a width of 0.
        mWidth = if (mWidthMode == View.MeasureSpec.EXACTLY ||
                mWidthMode == View.MeasureSpec.AT_MOST) {
            mWidthSize
        } else {
            0
        }
        // UNSPECIFIED or wrap_content gives a height of 20dp.
        mHeight = if (mHeightMode == View.MeasureSpec.AT_MOST || mHeightMode == View.MeasureSpec.UNSPECIFIED) {
            dipToPx(20)
        } else {
            mHeightSize
        }

        setMeasuredDimension(mWidth, mHeight)
        init()
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private fun dipToPx(dip: Int): Int {
        val scale = context.resources.displayMetrics.density
        // Rounds half away from zero. For example, 20 dp at density 2.75 is 55 + 0.5 = 55.5, which
        // truncates to 55 px.
        return (dip * scale + if (dip >= 0) 0.5f else -0.5f).toInt()
    }


    /**
     * The single-value setters accept zero for both sides; init then keeps the previous rects.
     */
    fun setLeftValue(value: Int) {
        leftValue = value
        init()
        invalidate()
    }

    fun setRightValue(value: Int) {
        rightValue = value
        init()
        invalidate()
    }

    fun setValue(left: Int, right: Int) {
        // Two zeros return at once, keeping both the old values and the old rects.
        if (left == 0 && right == 0) {
            return
        }
        leftValue = left
        rightValue = right
        init()
        invalidate()
    }
}
