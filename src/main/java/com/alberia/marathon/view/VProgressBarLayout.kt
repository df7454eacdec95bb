/*
 * Draws four stacked rows of bar charts from a HistoryDataItem: daily distance, speed, AHR and
 * abnormal counts, each with a dashed average line and its average value printed in a right-hand
 * column. setData fills dataList and starts BarAnimation, which moves progress from 0 to 1 and
 * redraws on each frame. onDraw then runs drawProgress, drawTxt and drawPress in that order.
 * drawProgress records each bar's centre x in lineLocationMap, and drawPress reads that map to
 * snap a touch to the nearest bar, draw a dashed vertical marker and report it to the
 * OnChartClickListener. Touch handling only sets the isMove and isPress flags and requests a
 * redraw, so all selection logic runs during drawing.
 */
package com.alberia.marathon.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

import com.alberia.marathon.R
import com.alberia.marathon.entity.HistoryDataItem
import com.alberia.marathon.utils.CommonUtil
import com.alberia.marathon.utils.DataUtil
import com.alberia.marathon.utils.DateUtil
import com.alberia.marathon.utils.RunUtil

class VProgressBarLayout : View {
    private var mHeight: Int = 0
    private var mWidth: Int = 0
    private lateinit var mPaint: Paint
    private lateinit var mTxtPaint: Paint
    private lateinit var mXPaint: Paint
    private lateinit var mLinePaint: Paint
    var historyDataItem: HistoryDataItem? = null
    /**
     * Both are derived from the text paint in initTxtPaint: txtHeight is the title line height
     * plus 20px, and bottomHeight adds another 20px reserved under the last row for axis labels.
     */
    private var txtHeight: Float = 0.toFloat()
    private var bottomHeight: Float = 0.toFloat()
    /**
     * Animation fraction from 0 to 1 set by BarAnimation; it scales only the bar heights, so bars
     * grow while the average lines stay fixed.
     */
    private var progress: Float = 0.toFloat()
    private var maxProcess = 7
    var progressBarType = ProgressBarType.Week
    private var onChartClick: OnChartClickListener? = null
    /**
     * Maps a column index to the centre x of its bar. It is rebuilt on every drawProgress call and
     * only holds columns where at least one row has a positive value.
     */
    private val lineLocationMap = HashMap<Int, Float>()

    private var mPressedX: Float = 0.toFloat()
    private var itemMargin: Float = 0.toFloat()
    /**
     * X of the column currently highlighted, or 0 when none is; drawPress compares a new tap with
     * it to toggle the marker off.
     */
    private var pressXTemp: Float = 0.toFloat()
    /**
     * Moves more than 500ms after the down event stop counting as a drag, and an up event within
     * 300ms of the down event counts as a tap.
     */
    private val DEF_LONGPRESS_LENGTH: Long = 500
    private val DEF_CLICKPRESS_LENGTH: Long = 300
    private var mMovingX: Float = 0.toFloat()
    private var isMove: Boolean = false
    private var isPress: Boolean = false
    private var mPressTime: Long = 0
    /**
     * Width available to bars and lines; the remaining 30dp on the right holds the average value
     * texts.
     */
    private var mProgressResultWidth: Float = 0.toFloat()
    /**
     * Four lists in fixed order (distance, speed, AHR, abnormal), each indexed by day or month;
     * the row index selects colour, gradient and average formula in drawProgress.
     */
    private val dataList = ArrayList<ArrayList<Double>>()
    private val titleList = ArrayList<String>()
    private var animationDuration = 300L
    /**
     * A single animation instance is reused; each setData resets its duration and restarts it.
     */
    private var animation: BarAnimation = BarAnimation()

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initView(context, attrs)
    }

    /**
     * Paints must exist before the first draw, and loadTitleData fills the four row titles that
     * drawTxt iterates over.
     */
    private fun initView(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.VProgressBarLayout)
            maxProcess = array.getInteger(R.styleable.VProgressBarLayout_vpMaxProcess, 7)
            array.recycle()
        }
        initPaint()
        initXPaint()
        initTxtPaint()
        initLinePaint()
        loadTitleData()
    }

    private fun initPaint() {
        mPaint = Paint()
        mPaint.isAntiAlias
        mPaint.style = Paint.Style.FILL
        this.setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun getColor(context: Context, @ColorRes colorId: Int): Int {
        return ContextCompat.getColor(context, colorId)
    }

    /**
     * Ascent is negative and descent positive, so the sum's sign depends on the font; callers
     * apply Math.abs.
     */
    fun getFontHeight(paint: Paint): Float {
        return paint.ascent() + paint.descent()
    }

    private fun initXPaint() {
        mXPaint = Paint()
        mXPaint.color = getColor(context, R.color.default_text_color_gray)
        mXPaint.strokeWidth = 2f
        mXPaint.style = Paint.Style.STROKE
        this.setLayerType(LAYER_TYPE_SOFTWARE, null)

        // Draws 10px dashes with 10px gaps, used for both the average lines and the touch marker.
        val effect = DashPathEffect(floatArrayOf(10f, 10f, 10f, 10f), 1f)
        mXPaint.pathEffect = effect
    }

    private fun initTxtPaint() {
        mTxtPaint = Paint()
        mTxtPaint.textSize = resources.getDimension(R.dimen.default_f4_size)
        mTxtPaint.isAntiAlias
        mTxtPaint.flags = Paint.ANTI_ALIAS_FLAG
        this.setLayerType(LAYER_TYPE_SOFTWARE, null)

        // For example, a font height of 20 gives txtHeight 40 and bottomHeight 60.
        txtHeight = Math.abs(getFontHeight(mTxtPaint)) + 20
        bottomHeight = txtHeight + 20
    }

    private fun initLinePaint() {
        mLinePaint = Paint()
        mLinePaint.isAntiAlias
        mLinePaint.color = getColor(context, R.color.default_text_color_gray)
        mLinePaint.strokeWidth = 2f
        this.setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mWidth = measuredWidth
        mHeight = measuredHeight

        // The 5dp margin becomes the gap between bars and the padding around each row's text, so
        // it must be set before any draw.
        itemMargin = CommonUtil.dip2px(context, 5).toFloat()
        val rightTxt = CommonUtil.dip2px(context, 30).toFloat()
        mProgressResultWidth = measuredWidth - rightTxt
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The order matters: drawProgress fills lineLocationMap, which drawPress reads afterwards,
        // and drawTxt resets the title colours after the bars.
        drawProgress(canvas)
        drawTxt(canvas)
        drawPress(canvas)
    }

    private fun loadTitleData() {
        titleList.clear()
        titleList.add(resources.getString(R.string.jap_more_label1))
        titleList.add(resources.getString(R.string.jap_more_label2))
        titleList.add(resources.getString(R.string.jap_more_label3))
        titleList.add(resources.getString(R.string.jap_more_label4))
    }

    /**
     * Clears any current selection by telling the listener to hide before new data arrives, then
     * replays the grow animation from 0.
     */
    fun setData(historyDataItem: HistoryDataItem) {
        dataList.clear()
        isPress = false
        if (onChartClick != null) {
            onChartClick!!.onChartClick(0, false, 0.0f)
        }
        this.historyDataItem = historyDataItem
        dataList.add(historyDataItem.everydayTotalDistance)
        dataList.add(historyDataItem.everydayTotalSpeed)
        dataList.add(historyDataItem.everydayTotalAHR)
        dataList.add(historyDataItem.everydayTotalAbnormal)
        animation.duration = animationDuration
        startAnimation(animation)
    }


    private fun drawTxt(canvas: Canvas?) {
        if (canvas != null) {
            val titleCount = titleList.size
            // Uses the same row height as drawProgress's sizeHeight (with four lists), so each
            // title sits at the top of its row.
            val yy = (mHeight - bottomHeight) / titleCount
            val xx = resources.getDimension(R.dimen.default_f4_size)
            for (i in 0 until titleCount) {
                val s = titleList[i]
                initPaintColor(i)
                canvas.drawText(s, xx, i * yy + txtHeight + itemMargin, mTxtPaint)

            }
            mTxtPaint.color = getColor(context, R.color.default_text_color_gray)
            // Header for the right-hand column, drawn on the first row's title baseline.
            canvas.drawText(resources.getString(R.string.jap_more_label5), mProgressResultWidth, txtHeight + itemMargin, mTxtPaint)
        }
    }

    /**
     * Sets the text and bar paints together, so a row's title, average text and bar base colour
     * match; positions outside 0 to 3 leave the previous colour.
     */
    private fun initPaintColor(position: Int) {
        when (position) {
            0 -> {
                mTxtPaint.color = getColor(context, R.color.main_theme_color)
                mPaint.color = getColor(context, R.color.main_theme_color)
            }
            1 -> {
                mTxtPaint.color = getColor(context, R.color.hr_good_color)
                mPaint.color = getColor(context, R.color.hr_good_color)
            }
            2 -> {
                mTxtPaint.color = getColor(context, R.color.main_theme_color2)
                mPaint.color = getColor(context, R.color.main_theme_color2)
            }
            3 -> {
                mTxtPaint.color = getColor(context, R.color.default_text_color_pink)
                mPaint.color = getColor(context, R.color.default_text_color_pink)
            }
        }
    }

    /**
     * Uses whatever colour initPaintColor last gave mTxtPaint, so it must run before the column
     * loop turns the paint gray for axis labels.
     */
    private fun drawRightTxt(canvas: Canvas?, value: String, yy: Float) {
        if (canvas != null) {
            canvas.drawText(value, mProgressResultWidth, yy + txtHeight / 2, mTxtPaint)
        }
    }

    /**
     * Only updates the pressed x, timestamps and flags; the bar lookup and listener calls happen
     * in drawPress on the resulting redraw.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                mPressedX = event.x
                mPressTime = event.downTime
            }
            MotionEvent.ACTION_MOVE -> {
                mMovingX = event.x
                // A slow drag (over 500ms since the down event) cancels any pending tap, while a
                // quick move marks dragging so the marker follows the finger.
                if (event.eventTime - mPressTime > DEF_LONGPRESS_LENGTH) {
                    isPress = false
                } else {
                    isMove = true
                }
                showPressView()
            }
            MotionEvent.ACTION_UP -> {
                // Only short presses count as taps. Longer presses leave the flags unchanged, so
                // nothing is redrawn on release.
                if (event!!.eventTime - mPressTime < DEF_CLICKPRESS_LENGTH) {
                    mMovingX = event.x
                    isMove = false
                    isPress = true
                    showPressView()
                }
            }
        }

        // Returning true for every event keeps this view receiving the rest of the gesture after
        // ACTION_DOWN.
        return true
    }

    /**
     * Finds the recorded bar centre closest to mMovingX by linear scan; if the map is empty,
     * positionX stays 0 and no marker is drawn.
     */
    private fun drawPress(canvas: Canvas?) {
        var minValue = Int.MAX_VALUE.toFloat()
        var positionX = 0.0f
        var position = 0
        for (entry in lineLocationMap.entries) {
            val itemXX = entry.value
            val diffXValue = Math.abs(mMovingX - itemXX)
            if (diffXValue < minValue) {
                positionX = itemXX
                position = entry.key
                minValue = diffXValue
            }
        }

        if (isPress) {
            // Tapping the highlighted column again hides the marker: pressXTemp is cleared and the
            // listener gets show=false without a line being drawn.
            if (positionX == pressXTemp) {
                pressXTemp = 0f
                if (onChartClick != null) {
                    onChartClick!!.onChartClick(position, false, positionX)
                }
            } else if (positionX > 0) {
                pressXTemp = positionX
                if (onChartClick != null) {
                    onChartClick!!.onChartClick(position, true, positionX)
                }
                if (canvas != null) {
                    canvas.drawLine(positionX, 0f, positionX, mHeight - bottomHeight, mXPaint)
                }
            }
        } else if (positionX > 0 && isMove) {
            // While dragging, the listener is notified on every redraw, including ones caused by
            // animation frames, so it may receive the same column repeatedly.
            if (onChartClick != null) {
                onChartClick!!.onChartClick(position, true, positionX)
            }

            pressXTemp = positionX
            if (canvas != null) {
                canvas.drawLine(positionX, 0f, positionX, mHeight - bottomHeight, mXPaint)
            }
        }
        // A tap counts for one frame only; later redraws fall back to the isMove branch.
        isPress = false
    }

    private fun showPressView() {
        invalidate()
    }

    /**
     * Lays out one row per list. For each row it draws the average text, the gradient bars scaled
     * by progress, the axis labels under the last row, a solid baseline and a dashed average line.
     */
    private fun drawProgress(canvas: Canvas?) {
        if (canvas != null && historyDataItem != null) {
            lineLocationMap.clear()

            val baseHeightCount = dataList.size
            val maxWeeks = when (progressBarType) {
                ProgressBarType.Week -> {
                    7
                }
                ProgressBarType.Month -> {
                    val date = historyDataItem?.everydayTotalDate
                    // Month view uses the number of days in the item's month, or 30 when no date
                    // is set, as the column count.
                    if (date != null) DateUtil.getDaysOfMonth(date) else 30  //当月天数
                }
                ProgressBarType.Year -> {
                    12
                }
                else -> {
                    7
                }
            }
            for (process in 0 until dataList.size) {
                val content = dataList[process]
                // For example, 700px of bar width in Week view gives itemWidth 100. Column 2 then
                // spans 200 to 290 with a 10px margin, and 245 is recorded as its centre.
                val itemWidth = mProgressResultWidth / maxWeeks

                val maxValue = RunUtil.calculateMaxDoubleValue(content).toFloat()
                val sizeHeight = (mHeight - bottomHeight) / baseHeightCount
                val itemMaxHeight = sizeHeight * (process + 1)
                // For example, with mHeight 400, bottomHeight 60 and four rows, sizeHeight is 85.
                // Row 1 has its bottom at 170. With txtHeight 40 and margin 10, baseHeight is 145
                // and barMaxHeight is 25.
                val baseHeight = itemMaxHeight - sizeHeight + txtHeight + itemMargin * 2
                // 每行柱子可用的最大高度
                val barMaxHeight = sizeHeight - (txtHeight + itemMargin * 2)

                var averageValue: Float = 0.0f
                var averageHeight: Float = 0.0f
                var averageValueText = ""
                initPaintColor(process)
                when (process) {
                    // Distance, speed and abnormal averages are computed from the list, while the
                    // AHR average comes straight from the item; the abnormal average is rounded to
                    // a whole number.
                    0 -> averageValue = RunUtil.calculateRealityAverageValue(content).toFloat()  //日均距离
                    1 -> averageValue = RunUtil.calculateRealityAverageValue(content).toFloat()  //日均速度
                    2 -> averageValue = historyDataItem!!.averageEverydayTotalAHR.toFloat()  //日均心率
                    3 -> averageValue = Math.round(RunUtil.calculateRealityAverageValue(content).toFloat()).toFloat()  //日均异常
                }

                when (process) {
                    // Distance is shown divided by 1000 with two decimals, and speed is formatted
                    // by RunUtil.getSpeed.
                    0 -> averageValueText = DataUtil.formatNumber(averageValue / 1000.0, 2)
                    1 -> averageValueText = RunUtil.getSpeed(averageValue)
                    2 -> averageValueText = averageValue.toInt().toString()
                    3 -> averageValueText = averageValue.toInt().toString()
                }
                // The y for the average is measured down from the row's bar area: with the numbers
                // above and an average of half the maximum, it is 12.5 + 145 = 157.5.
                val averageHeightOrigin = barMaxHeight - averageValue / maxValue * barMaxHeight
                averageHeight = averageHeightOrigin + baseHeight
                drawRightTxt(canvas, averageValueText, averageHeight)
                val barWidth = itemWidth - itemMargin
                var item = 0
                while (item < maxWeeks) {
                    var value = 0.0
                    // Columns beyond the list's length are treated as 0 and get no bar, but can
                    // still get an axis label.
                    if (item < content.size) {
                        value = content[item]
                    }
                    val viewLeft = item * itemWidth
                    var viewTop = 0.0f
                    var viewRight = 0.0f
                    val viewBottom = itemMaxHeight
                    if (value > 0) {
                        // The top scales with both value/max and progress. In the example row, a
                        // full-height bar at progress 1 spans y 145 to 170.
                        viewTop = (barMaxHeight - value / maxValue * barMaxHeight * progress + baseHeight).toFloat()
                        viewRight = item * itemWidth + itemWidth - itemMargin
                        // Every row computes the same centre for a given column, so later rows
                        // overwriting an entry leave it unchanged.
                        lineLocationMap[item] = ((viewRight - viewLeft) / 2 + viewLeft)  //把每个item的坐标值个数据保存

                        val rectF = RectF(viewLeft, viewTop, viewRight, viewBottom)
                        // The gradient runs vertically from the bar's top to its bottom, so each
                        // bar shows the full two-colour range whatever its height.
                        var mShader: Shader = LinearGradient(0f, viewTop, 0f, viewBottom, COLORS_GREEN, null, Shader.TileMode.CLAMP)
                        when (process) {
                            1 -> mShader = LinearGradient(0f, viewTop, 0f, viewBottom, COLORS_YELLOW, null, Shader.TileMode.CLAMP)
                            2 -> mShader = LinearGradient(0f, viewTop, 0f, viewBottom, COLORS_BLUE, null, Shader.TileMode.CLAMP)
                            3 -> mShader = LinearGradient(0f, viewTop, 0f, viewBottom, COLORS_RED, null, Shader.TileMode.CLAMP)
                        }
                        //进度条
                        mPaint.shader = mShader
                        canvas.drawRoundRect(rectF, 0f, 0f, mPaint)
                    }
                    // Axis labels are drawn only while processing the last row, and are placed in
                    // the bottom strip reserved by bottomHeight.
                    if (process == baseHeightCount - 1) {
                        mTxtPaint.color = getColor(context, R.color.default_text_color_gray)
                        if (progressBarType == ProgressBarType.Week && item < 7) {
                            val position = item + 1
                            var txt = ""
                            when (position) {
                                1 -> txt = context.getString(R.string.week_simple_1)
                                2 -> txt = context.getString(R.string.week_simple_2)
                                3 -> txt = context.getString(R.string.week_simple_3)
                                4 -> txt = context.getString(R.string.week_simple_4)
                                5 -> txt = context.getString(R.string.week_simple_5)
                                6 -> txt = context.getString(R.string.week_simple_6)
                                7 -> txt = context.getString(R.string.week_simple_7)
                            }
                            drawBottomTxt(canvas, txt, item * itemWidth, barWidth)
                        } else if (progressBarType == ProgressBarType.Year && item < 12) {
                            val txt = RunUtil.ToCH(context, item + 1)
                            drawBottomTxt(canvas, txt, item * itemWidth, barWidth)
                        } else if (progressBarType == ProgressBarType.Month && item < 31) {
                            val position = item + 1
                            var txt = "\ufe52"

                            // Month labels show day 1, every multiple of 5, and the last day when
                            // the month has 28 or 29 days; for example, a 28-day month gets 1, 5,
                            // 10, 15, 20, 25 and 28, and other days get the fixed glyph string.
                            if (position % 5 == 0 || position == 1) {
                                txt = position.toString()
                            } else if (item == maxWeeks - 1 && (position == 28 || position == 29)) {
                                txt = position.toString()
                            }
                            drawBottomTxt(canvas, txt, item * itemWidth, barWidth)
                        }
                    }
                    item++
                }
                // Solid baseline at the bottom of the row and dashed average line, both spanning
                // the bar area minus one margin.
                canvas.drawLine(0f, itemMaxHeight, mProgressResultWidth - itemMargin, itemMaxHeight, mLinePaint)
                canvas.drawLine(0f, averageHeight, mProgressResultWidth - itemMargin, averageHeight, mXPaint)  //平均线
            }
        }
    }

    /**
     * Centres the text under the bar's width rather than the full column width, 10px above the
     * bottom edge of the view.
     */
    private fun drawBottomTxt(canvas: Canvas?, value: String, xx: Float, barWidth: Float) {
        if (canvas != null) {
            val textWidth = Math.abs(mTxtPaint.measureText(value))
            canvas.drawText(value, xx + barWidth / 2 - textWidth / 2, mHeight.toFloat() - 10f, mTxtPaint)
        }
    }

    /**
     * Two-colour gradient pairs for the bars, used by row index: green for row 0, then yellow,
     * blue and red.
     */
    companion object {
        private val COLORS_GREEN = intArrayOf(Color.parseColor("#5febab"), Color.parseColor("#38ce8a"))
        private val COLORS_YELLOW = intArrayOf(Color.parseColor("#ffa95e"), Color.parseColor("#fd8924"))
        private val COLORS_BLUE = intArrayOf(Color.parseColor("#71e2e3"), Color.parseColor("#50c8c9"))
        private val COLORS_RED = intArrayOf(Color.parseColor("#fe6997"), Color.parseColor("#f34279"))
    }

    fun setOnChartClickListener(onChartClickListener: OnChartClickListener) {
        onChartClick = onChartClickListener
    }


    enum class ProgressBarType {
        Week,
        Month,
        Year
    }

    /**
     * Drives the grow animation. Each frame stores the interpolated time in progress and posts a
     * redraw, so drawing reads the latest fraction.
     */
    inner class BarAnimation : Animation() {

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            super.applyTransformation(interpolatedTime, t)
            progress = interpolatedTime
            postInvalidate()
        }
    }

    /**
     * Receives the column index, whether the marker is shown, and the marker's x in view
     * coordinates.
     */
    interface OnChartClickListener {
        fun onChartClick(point: Int, show: Boolean, pressX: Float)
    }
}
