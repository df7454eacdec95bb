/*
 * Draws a vertical filled bar whose height is proportional to value over maxValue, with the
 * value's text centered just above the bar's top edge. Styled attributes read in the constructors
 * set the bar color, value, maximum and a speed mode, and both paints are built once after that.
 * onMeasure stores the measured size in mWidth and mHeight, which drawRect uses to scale the bar,
 * so drawing relies on a prior measure pass. In speed mode the value is read as a pace in seconds
 * and shown via RunUtil.secondTime, and smaller values draw taller bars.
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
import com.alberia.marathon.utils.RunUtil
import kotlin.math.abs

class VerticalCylinder : View {
    /**
     * drawRect clamps value and, in speed mode, overwrites maxValue with 1680, so these fields can
     * change during a draw.
     */
    var maxValue:Int = 0
    var value:Int = 0
    private var color:Int = 0
    private var isSpeed = false

    private lateinit var mPaint:Paint
    private lateinit var mTxtPaint:Paint
    private var mWidth : Int = 0
    private var mHeight : Int = 0
    private val DEF_WIDTH = 50f
    private val DEF_HIGHT = 300f

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initView(context,attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int)
            : super(context, attributeSet, defStyleAttr) {
        initView(context,attributeSet)
    }

    private fun initView(context: Context, attributeSet: AttributeSet?) {
        attributeSet?.let {
            val attribute = context.obtainStyledAttributes(it, R.styleable.VerticalCylinder)
            attribute?.let {
                color = it.getColor(R.styleable.VerticalCylinder_vcColor,
                        RunUtil.getColor(context, R.color.colorPrimary))
                value = it.getInt(R.styleable.VerticalCylinder_vcValue,0)
                // Without the attribute the scale runs from 0 to 100.
                maxValue = it.getInt(R.styleable.VerticalCylinder_vcMax,100)
                isSpeed = it.getBoolean(R.styleable.VerticalCylinder_vcIsSpeed,false)
                it.recycle()
            }
        }
        initPaint()
        initTxtPaint()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec)
        // Any axis in AT_MOST mode falls back to the default size of 50 px wide or 300 px tall,
        // and other modes take the spec size as given.
        if (widthMeasureMode == MeasureSpec.AT_MOST
                && heightMeasureMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(DEF_WIDTH .toInt(),DEF_HIGHT.toInt())
        } else if (widthMeasureMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(DEF_WIDTH.toInt(),heightMeasureSize)
        } else if (heightMeasureMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthMeasureSize,DEF_HIGHT .toInt())
        } else {
            setMeasuredDimension(widthMeasureSize, heightMeasureSize)
        }
        mWidth = measuredWidth
        mHeight = measuredHeight
    }

    private fun initPaint() {
        mPaint = Paint()
        mPaint.color = color
        mPaint.isAntiAlias
        mPaint.style = Paint.Style.FILL
        setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint)
    }

    private fun initTxtPaint() {
        mTxtPaint = Paint()
        mTxtPaint.color = Color.parseColor("#262a32")
        mTxtPaint.isAntiAlias
        mTxtPaint.textSize = resources.getDimension(R.dimen.default_f4_size)
        mTxtPaint.flags = Paint.ANTI_ALIAS_FLAG
        setLayerType(View.LAYER_TYPE_SOFTWARE, mTxtPaint)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        drawRect(canvas)
    }

    private fun drawRect(canvas: Canvas?) {
        canvas?.let {
            var text = value.toString()
            // The label height and two spacings are reserved above the bar so the text at the
            // tallest bar still fits inside the view.
            val fontHeight = abs(RunUtil.getFontHeight(mTxtPaint))
            val spacing = resources.getDimension(R.dimen.ecg_grid_size)
            var textWidth = abs(mTxtPaint.measureText(text))
            if(isSpeed){
                // Pace in seconds is clamped to 120..1800 and drawn inverted (faster pace = taller bar)
                value = if(value > 1800){
                    1800
                }else if(value < 120){
                    120
                }else{
                    value
                }
                text = RunUtil.secondTime(value)
                textWidth = abs(mTxtPaint.measureText(text))
                // 1680 is the span of the 120..1800 clamp, so one unit maps to one second of pace.
                maxValue = 1680
            }else{
                if (value > maxValue) {
                    value = maxValue
                }
            }
            // Pixels per unit after the label space is removed: with mHeight 300, fontHeight 20
            // and spacing 10, this gives (300-20-20)/100 = 2.6, so value 50 puts top at 300-130 =
            // 170.
            val averageHeight = (mHeight - fontHeight -spacing*2) / maxValue
            var top = mHeight - value * averageHeight
            if(isSpeed){
                // The bar height is offset from the 120 floor and inverted: value 120 fills all
                // 1680 units, 1800 gives zero height, and 420 gives 1380 units.
                top = mHeight - ( maxValue -(value - 120 ) ) * averageHeight
            }
            // The text is centered horizontally, with its baseline one spacing above the bar's
            // top.
            val fontX =  mWidth / 2 - textWidth / 2
            val fontY =  top - spacing
            canvas.drawText(text,fontX,fontY,mTxtPaint)
            val rectF = RectF(
                    0f,
                    top,
                    mWidth.toFloat(),
                    mHeight.toFloat() )
            // Zero corner radii draw a plain rectangle from top down to the bottom edge.
            canvas.drawRoundRect(rectF, 0f, 0f, mPaint)
        }
    }
}
