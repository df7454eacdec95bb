/*
 * Draws a horizontal bar whose filled length is index divided by max times the view width,
 * optionally over a full-width rounded background and with a value label just inside the bar's
 * right end. Attributes and paints are read once during construction, and onMeasure stores the
 * size that drawRect then reads. setIndex starts a 500 ms BarAnimation whose callbacks write
 * progress and request redraws. drawRect scales the bar length by progress, so the bar grows from
 * zero after each setIndex call. In time mode the label comes from RunUtil.getSplitTime, and any
 * index between 0 and 180 is raised to 180.
 */
package com.alberia.marathon.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

import com.alberia.marathon.R
import com.alberia.marathon.utils.RunUtil

/**
 *   desc   : 跑步投入度时间占比横向进度条
 */
class HorizontalCylinder : View {

    /**
     * Measured size in pixels, stored by onMeasure; both stay 0 until the first measure, so an
     * earlier draw has zero extent.
     */
    private var mWidth = 0
    private var mHeight = 0
    private var index = 0f
    private var max = 0f
    private var radius = 0f

    private var bgColor: Int = 0
    private var color: Int = 0
    /**
     * Chooses the time branch in drawRect, which changes the label text and may change index
     * itself.
     */
    private var isTime: Boolean = false
    private var showTxt: Boolean = false
    private var showBackground: Boolean = false
    private lateinit var mPaint: Paint
    private lateinit var mBgPaint: Paint
    private lateinit var mTextPaint: Paint
    /**
     * Fallback size in raw pixels for wrap_content; it is not scaled by screen density.
     */
    private val DEF_WIDTH = 650f
    private val DEF_HIGHT = 50f
    //设置字体大小，在绘制数值的时候用到
    private var mXTextSize = 26f

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context, attrs)
    }

    /**
     * Without attrs none of the fields are read, so both colors stay 0 (fully transparent) and max
     * stays 0 until setMax is called.
     */
    private fun initView(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.HorizontalCylinder)

            bgColor = array.getColor(R.styleable.HorizontalCylinder_bgColor, RunUtil.getColor(context, R.color.default_bg_color))
            color = array.getColor(R.styleable.HorizontalCylinder_hcColor, RunUtil.getColor(context, R.color.main_theme_color2))
            index = array.getFloat(R.styleable.HorizontalCylinder_hcIndex, 0f)
            max = array.getFloat(R.styleable.HorizontalCylinder_hcMax, 100f)
            radius = array.getFloat(R.styleable.HorizontalCylinder_hcRadius, 0f)
            isTime = array.getBoolean(R.styleable.HorizontalCylinder_hcIsTime, false)
            showTxt = array.getBoolean(R.styleable.HorizontalCylinder_hcShowTxt, false)
            showBackground = array.getBoolean(R.styleable.HorizontalCylinder_hcShowBackground, false)

            array.recycle()
        }

        //画字体
        initTextPaint()
        //画进度
        initPaint()
        //画背景
        initBgPaint()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super@HorizontalCylinder.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)// 得到模式
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)// 得到尺寸

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        //具体模式具体处理
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {//宽高都是wrap_content,使用默认尺寸
            setMeasuredDimension(DEF_WIDTH.toInt(), DEF_HIGHT.toInt())
        } else if (widthMode == MeasureSpec.AT_MOST) {//如果是wrap_content,我们要得到控件需要多大的尺寸
            setMeasuredDimension(DEF_WIDTH.toInt(), heightSize)
        } else if (heightMode == MeasureSpec.AT_MOST) {//如果是wrap_content,我们要得到控件需要多大的尺寸
            setMeasuredDimension(widthSize, DEF_HIGHT.toInt())
        } else {//如果match_parent或者具体的值，直接赋值
            // EXACTLY and UNSPECIFIED specs both fall through to here and use the spec size as
            // given.
            setMeasuredDimension(widthSize, heightSize)
        }
        mWidth = measuredWidth
        mHeight = measuredHeight
    }

    /**
     * 方法作用:初始化Paint
     */
    private fun initPaint() {
        //创建Paint
        mPaint = Paint()
        //设置画笔颜色
        mPaint.color = color
        //设置抗锯齿
        mPaint.isAntiAlias
        //设置画笔风格
        mPaint.style = Paint.Style.FILL
        //使用软件绘制
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * 方法作用:初始化Paint
     */
    private fun initBgPaint() {
        //创建Paint
        mBgPaint = Paint()
        //设置画笔颜色
        mBgPaint.color = bgColor
        //设置抗锯齿
        mBgPaint.isAntiAlias
        //设置画笔风格
        mBgPaint.style = Paint.Style.FILL
        //使用软件绘制
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * 画笔数字
     */
    private fun initTextPaint() {
        mTextPaint = Paint()
        mTextPaint.textSize = mXTextSize
        mTextPaint.isAntiAlias
        mTextPaint.color = Color.WHITE
        mTextPaint.flags = Paint.ANTI_ALIAS_FLAG
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)//使用软件绘制
    }

    override fun onDraw(canvas: Canvas?) {
        super@HorizontalCylinder.onDraw(canvas)
        drawRect(canvas)
    }

    /**
     * 圆角矩形
     */
    private fun drawRect(canvas: Canvas?) {
        canvas?.also {
            val roundRegin = RectF(0f, 0f, mWidth.toFloat(), mHeight.toFloat())//背景区域
            var pointIndex: Float//最终显示的位置
            // A ratio above 1 clamps the bar to full width, e.g. index 150 with max 100 fills the
            // width. With max 0, any positive index gives Infinity and also takes this branch.
            if (index / max > 1) {
                pointIndex = mWidth * 1F
            } else {
                pointIndex = (index / max) * mWidth
            }
            var text = index.toString()
            if (isTime) {
                // This writes the field, not a local, so later draws and the label also see 180. A
                // value of exactly 0 is left alone so that the empty case below still applies.
                if (index > 0 && index < 180) {
                    index = 180f
                }
                //最大运动时间3600s,总进度
                val MAX_TIME = 3600f
                val ratioTime = MAX_TIME / max
                // The 3600 terms cancel, so this is min(index / max, 1) * mWidth. For example, max
                // 1800 and index 60 (raised to 180) give 0.1 of the width.
                pointIndex = Math.min((index / MAX_TIME) * ratioTime, 1f) * mWidth
                text = RunUtil.getSplitTime(index.toInt())
            }
            // progress is 1 outside an animation and runs from 0 to 1 during one, so the bar grows
            // from the left edge.
            pointIndex = pointIndex * progress

            if (showBackground) it.drawRoundRect(roundRegin, radius, radius, mBgPaint)

            // A zero index draws an empty rect and never a label.
            if (index != 0f) {
                val rectSecond = RectF(0f, 0f, pointIndex, mHeight.toFloat())//进度区域
                it.drawRoundRect(rectSecond, radius, radius, mPaint)
                if (showTxt) {
                    val measureText = Math.abs(mTextPaint.measureText(text))
                    val height = Math.abs(RunUtil.getFontHeight(mTextPaint))
                    // The baseline is mid-height plus half the value from getFontHeight, which
                    // centres the text vertically.
                    val mTextY = mHeight / 2f + height / 2
                    // Right-aligns the label 10 px inside the bar's end. With a bar end at 300 and
                    // a text width of 50, the text starts at x = 240. A short bar pushes the text
                    // past the left edge.
                    it.drawText(text, pointIndex - measureText - 10, mTextY, mTextPaint)
                }
            } else {
                val rect = RectF(0f, 0f, 0f, mHeight.toFloat())//进度区域
                it.drawRoundRect(rect, radius, radius, mPaint)
            }

        }
    }

    private var animation: BarAnimation = BarAnimation()
    /**
     * Starts at 1 so a bar drawn before any setIndex call appears at full computed length.
     */
    private var progress = 1f

    /**
     * Each call restarts the animation from 0. Unlike setMax, which only stores the value and is
     * seen on the next redraw, this triggers redraws through the animation.
     */
    fun setIndex(index: Float) {
        this.index = index
        animation.setDuration(500)
        startAnimation(animation)
    }

    fun setMax(max: Float) {
        this.max = max
    }

    inner class BarAnimation : Animation() {

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            super@BarAnimation.applyTransformation(interpolatedTime, t)
            // interpolatedTime is the animation's interpolated fraction, usually 0 to 1.
            // postInvalidate makes onDraw run again with the new progress.
            progress = interpolatedTime
            postInvalidate()
        }
    }
}
