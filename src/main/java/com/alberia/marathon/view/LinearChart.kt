/*
 * Draws one or more smoothed line series on a grid, with value labels on the left and right and
 * time labels along the bottom. The add methods choose a chart mode, store each series in
 * chartList under typeLeftY or typeRightY, and post a redraw. onMeasure fixes the view size and
 * calls initValues, which derives the plot rectangle (viewHeight, totalWidth, lineMarginLeft,
 * xItemHeight, yHeight) that every draw method reads. In onDraw, drawYTxt returns the rounded Y
 * maximum for each series, and drawPath uses it to scale that series before the vertical guide
 * lines are drawn over everything.
 */
package com.alberia.marathon.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Shader
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

import com.alberia.marathon.R
import com.alberia.marathon.entity.HistoryData
import com.alberia.marathon.utils.RunUtil

/**
 * All three constructors only build paints through initView; layout values stay unset until the
 * first onMeasure.
 */
class LinearChart : View {

    //x轴画笔
    private lateinit var mXPaint: Paint
    //x轴底部画笔
    private lateinit var mXBottomPaint: Paint
    //线条画笔
    private lateinit var mPathPaint: Paint
    //线条上面的文本画笔
    private lateinit var mPathTxtPaint: Paint

    /**
     * Fill paint for the area between a curve and the baseline; drawPath replaces its shader on
     * every call.
     */
    private lateinit var mPathShadowPaint: Paint
    //X轴的宽度
    private val mInnerXStrokeWidth = 1f
    //Y轴的宽度
    private val mInnerYStrokeWidth = 3f
    //底部X轴的宽度
    private val mInnerXStrokeBottomWidth = 2f
    //底部X轴的画笔
    private lateinit var mInnerXBottomPaint: Paint
    //内部x方向线的画笔
    private lateinit var mInnerXPaint: Paint
    //线条的宽度
    private val mPathStrokeWidth = 4f
    //Y轴的画笔
    private lateinit var mInnerYPaint: Paint
    //x,y轴左边的Padding
    private var mPaddingLeft = 20f
    //x,y轴右边的Padding
    private var mPaddingRight = 20f
    //x,y轴顶部的Padding
    private var mPaddingTop = 20f
    //x,y轴底部的Padding
    private var mPaddingBottom = 20f

    /**
     * Written by LineAnimation with the animation's interpolated time, from 0 to 1.
     */
    private var progress = 0f

    // 所有的图表数据
    private var chartList = HashMap<Int, ArrayList<Int>>()
    // 图表的类型
    private var chartType = ChartType.ChartTypeCommon
    //Y轴的格子的个数
    var ySize = 10
    //时间列表
    private val timeList = ArrayList<String>()
    //线条对应的文本列表
    private var pathPointList = ArrayList<Array<String>>()
    //底部文本的高度
    private var bottomTxtHeight = 0f
    //线条文本的索引
    private var pathTopTxtIndex = 0
    /**
     * Reused by startAnimation on every run instead of being recreated.
     */
    private var animation = LineAnimation()
    //绘制y轴的索引
    private var drawInnerYLineIndex = -2
    //y轴文本的宽度
    private var yTxtWith = 0f
    //左边文本的高度
    private var leftTxtHeight = 0f
    //x轴的个数
    private var horizontalLineSize = 6
    //左右x,y轴的间距
    private var txtMargin = 10
    //y轴左边刻度线的高度
    private var yHeight = 0F
    //是否显示右边的文本
    private var showRightTxt = true
    /**
     * When true, drawPath gives both the stroke and the fill of every series the same horizontal
     * gradient, ignoring the per-side colors.
     */
    var gradient = false
    //X轴上的总宽度
    private var totalWidth = 0f
    //内容区域的总高度
    private var viewHeight = 0f
    /**
     * X span of the data; drawPath divides totalWidth by it and skips drawing when it is below 1;
     * in comparison mode drawBottomTxt overwrites it with the label count minus 1.
     */
    var time = 0L
    /**
     * When above 0, drawYTxt uses it instead of the data maximum; only the heart (220) and monitor
     * (200) setters assign it, and nothing shown sets it back to 0.
     */
    private var maxLeftValue = 0//左边指定最大值
    /**
     * Set to 120 by the heart and monitor setters and copied into time.
     */
    private var maxTime = 0L//时间最大值
    /**
     * Measured size cached in onMeasure; every layout and drawing calculation reads these rather
     * than getWidth/getHeight.
     */
    private var mWidth = 0
    private var mHeight = 0
    //X轴的item的高度
    private var xItemHeight = 0f
    //内容区域左边的X值
    private var lineMarginLeft = 0f
    //是否绘制x轴
    private var showHorizontalLine = true
    //y轴虚线
    private var isDashYLine = true
    //x轴虚线
    private var isDashXLine = false
    /**
     * Set by addDataComparison; for the left series it switches labels to RunUtil.getSplitTime2
     * and flips the axis, so 0 plots at the top and larger values lower.
     */
    var changeTime = false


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
     * initXPaint and initXBottomPaint also measure text (yTxtWith, leftTxtHeight,
     * bottomTxtHeight), and initValues subtracts these from the view size, so they must run before
     * the first measure.
     */
    private fun initView(context: Context, attrs: AttributeSet?) {
        initInnerXPaint()
        initInnerYPaint()
        initInnerXBottomPaint()
        initXPaint()
        initPathTxtPaint()
        initPathPaint()
        initPathShadowPaint()
        initXBottomPaint()
    }

    /**
     * Each AT_MOST (wrap_content) side falls back to 650 x 500 px; EXACTLY and UNSPECIFIED keep
     * the spec size, e.g. wrap_content width with an exact 300 px height gives 650 x 300.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthModel = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightModel = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val DEF_WIDTH = 650f
        val DEF_HIGHT = 500f

        if (widthModel == MeasureSpec.AT_MOST && heightModel == MeasureSpec.AT_MOST) {

            setMeasuredDimension(DEF_WIDTH.toInt(), DEF_HIGHT.toInt())

        } else if (widthModel == MeasureSpec.AT_MOST) {
            setMeasuredDimension(DEF_WIDTH.toInt(), heightSize)

        } else if (heightModel == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, DEF_HIGHT.toInt())
        } else {
            setMeasuredDimension(widthSize, heightSize)
        }


        mWidth = measuredWidth
        mHeight = measuredHeight
        // Layout is recomputed on every measure, so size changes are picked up before the next
        // onDraw.
        initValues()
    }

    /**
     * Order matters: in comparison mode drawBottomTxt rewrites time before drawPath reads it, and
     * the vertical guide lines come last so they sit on top of the curves.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null)
            return
        // 右边显示数字
        if (chartList.size > 1) {
            // With two or more series the right label column stays reserved.
            showRightTxt = true
        }
        // 绘制底部文本
        if (chartType != ChartType.ChartTypeMonitor)
            drawBottomTxt(canvas)
        // 绘制内部的x线
        drawInnerXPaint(canvas)
        // HashMap iteration order decides which series is painted over the other.
        for ((types, list) in chartList) {
            val size = drawYTxt(canvas, types, list)
            // A returned maximum of 0 means fewer than two points, so there is nothing to scale.
            if (size > 0)
                drawPath(canvas, types, list, size)
        }
        //绘制内部y轴
        drawInnerYPaint(canvas)

    }

    /**
     * Public wrapper over ContextCompat.getColor that every paint initializer uses.
     */
    fun getColor(context: Context, @ColorRes colorId: Int): Int {
        return ContextCompat.getColor(context, colorId)
    }

    /**
     * 初始化x方向line的画笔
     */
    private fun initInnerXPaint() {
        mInnerXPaint = Paint()
        mInnerXPaint.color = getColor(context, R.color.default_text_color_gray)
        mInnerXPaint.strokeWidth = mInnerXStrokeWidth
        mInnerXPaint.style = Paint.Style.STROKE
        mInnerXPaint.flags = Paint.ANTI_ALIAS_FLAG
        // Switches the whole view to software rendering; the other paint initializers repeat the
        // same call.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        if (isDashXLine) {
            // Dashes of 5 px on and 5 px off, with the pattern shifted by 1 px.
            val corePath = DashPathEffect(floatArrayOf(5f, 5f, 5f, 5f), 1f)
            mInnerXPaint.pathEffect = corePath
        }
    }

    /**
     * 初始化y方向line的画笔
     */
    private fun initInnerYPaint() {
        mInnerYPaint = Paint()
        mInnerYPaint.color = getColor(context, R.color.default_text_color_gray)
        mInnerYPaint.strokeWidth = mInnerYStrokeWidth
        mInnerYPaint.style = Paint.Style.STROKE
        mInnerYPaint.flags = Paint.ANTI_ALIAS_FLAG
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // isDashYLine starts true; the heart and monitor setters clear it and call this again to
        // rebuild the paint with solid lines.
        if (isDashYLine) {
            val corePath = DashPathEffect(floatArrayOf(5f, 5f, 5f, 5f), 1f)
            mInnerYPaint.pathEffect = corePath
        }
    }

    /**
     * 初始化x底部方向line的画笔
     */
    private fun initInnerXBottomPaint() {
        mInnerXBottomPaint = Paint()
        mInnerXBottomPaint.color = getColor(context, R.color.default_text_color_gray)
        mInnerXBottomPaint.strokeWidth = mInnerXStrokeBottomWidth
        mInnerXBottomPaint.style = Paint.Style.STROKE
        mInnerXBottomPaint.flags = Paint.ANTI_ALIAS_FLAG
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * 初始化左边的画笔
     */
    private fun initXPaint() {
        mXPaint = Paint()
        mXPaint.color = getColor(context, R.color.default_text_color_gray)
        mXPaint.textSize = resources.getDimension(R.dimen.default_f4_size)
        mXPaint.isAntiAlias
        mXPaint.flags = Paint.ANTI_ALIAS_FLAG
        // The width of a sample pace label reserves the left and right label columns; drawYTxt
        // centres each left label within this width.
        yTxtWith = Math.abs(mXPaint.measureText("30'00''"))
        // Half of this height offsets each label baseline so the text sits centred on its grid
        // line; initValues also subtracts half of it from the plot height.
        leftTxtHeight = Math.abs(RunUtil.getFontHeight(mXPaint))
    }

    /**
     * 初始化折线txt的画笔
     */
    private fun initPathTxtPaint() {
        mPathTxtPaint = Paint()
        mPathTxtPaint.color = getColor(context, R.color.default_text_color_gray)
        mPathTxtPaint.textSize = resources.getDimension(R.dimen.default_f4_size)
        mPathTxtPaint.isAntiAlias
        mPathTxtPaint.flags = Paint.ANTI_ALIAS_FLAG
    }

    /**
     * 路径
     */
    private fun initPathPaint() {
        mPathPaint = Paint()
        mPathPaint.color = getColor(context, R.color.main_theme_color)
        mPathPaint.textSize = resources.getDimension(R.dimen.default_f4_size)
        mPathPaint.style = Paint.Style.STROKE
        mPathPaint.strokeWidth = mPathStrokeWidth
        mPathPaint.isAntiAlias
        mPathPaint.flags = Paint.ANTI_ALIAS_FLAG
    }

    /**
     * 路径阴影
     */
    private fun initPathShadowPaint() {
        mPathShadowPaint = Paint()
        mPathShadowPaint.color = getColor(context, R.color.main_theme_color)
        mPathShadowPaint.textSize = resources.getDimension(R.dimen.default_f4_size)
        mPathShadowPaint.style = Paint.Style.FILL
        mPathShadowPaint.strokeWidth = mPathStrokeWidth
        mPathShadowPaint.isAntiAlias
        mPathShadowPaint.flags = Paint.ANTI_ALIAS_FLAG
        // 180 of 255 keeps the filled area translucent even after drawPath sets a shader.
        mPathShadowPaint.alpha = 180

    }

    /**
     * 底部文本的画笔
     */
    private fun initXBottomPaint() {
        mXBottomPaint = Paint()
        mXBottomPaint.color = getColor(context, R.color.default_text_color_gray)
        mXBottomPaint.textSize = resources.getDimension(R.dimen.default_f4_size)
        mXBottomPaint.isAntiAlias
        // Reserved below the plot by initValues so the bottom labels do not overlap the baseline.
        bottomTxtHeight = Math.abs(RunUtil.getFontHeight(mXBottomPaint))
        mXBottomPaint.flags = Paint.ANTI_ALIAS_FLAG
    }

    /**
     * 计算布局尺寸
     */
    private fun initValues() {
        // All four paddings come from the same dimension and replace the 20f defaults.
        mPaddingTop = resources.getDimension(R.dimen.ecg_grid_size)
        mPaddingBottom = resources.getDimension(R.dimen.ecg_grid_size)
        mPaddingLeft = resources.getDimension(R.dimen.ecg_grid_size)
        mPaddingRight = resources.getDimension(R.dimen.ecg_grid_size)
        //y轴的高度
        viewHeight = (mHeight - mPaddingBottom - mPaddingTop - bottomTxtHeight - txtMargin - leftTxtHeight / 2)
        //x轴每一个item的高度
        xItemHeight = (viewHeight / horizontalLineSize)
        //y轴的初始高度
        yHeight = viewHeight + mPaddingTop
        //x轴的宽度
        totalWidth = mWidth - mPaddingLeft - mPaddingRight - yTxtWith * 1 - txtMargin
        if (showRightTxt)
            // Example: width 650, padding 20, yTxtWith 60 gives 650-20-20-60-10 = 540, minus 70
            // for the right column = 470, starting at lineMarginLeft 20+60+10 = 90.
            totalWidth = totalWidth - yTxtWith - txtMargin
        //x轴的左边距
        lineMarginLeft = mPaddingLeft + yTxtWith * 1 + txtMargin
    }

    /**
     * 绘制x方向的line
     */
    private fun drawInnerXPaint(canvas: Canvas) {
        if (!showHorizontalLine) {
            return
        }
        // With the example numbers the right end is 650-20-10-60 = 560, which equals
        // lineMarginLeft + totalWidth.
        var lineMarginRight = mWidth - mPaddingRight - txtMargin
        if (showRightTxt)
            lineMarginRight -= yTxtWith
        // Heart and monitor charts draw only the baseline, using the thicker bottom paint.
        if (chartType == ChartType.ChartTypeHeart || chartType == ChartType.ChartTypeMonitor) {
            canvas.drawLine(lineMarginLeft, yHeight, lineMarginRight, yHeight, mInnerXBottomPaint)
        } else {
            // The inclusive range draws horizontalLineSize+1 lines, e.g. 7 lines from y=20 down to
            // the baseline at 425.
            for (i in 0..horizontalLineSize) {
                val startY = xItemHeight * i
                canvas.drawLine(lineMarginLeft, mPaddingTop + startY, lineMarginRight, mPaddingTop + startY, mInnerXPaint)
            }
        }
    }

    /**
     * 绘制被选中的y方向line
     */
    fun drawInnerYLineIndex(index: Int) {
        if (index == drawInnerYLineIndex) {
            drawInnerYLineIndex = -2
        }
        // drawInnerYPaint reads this value: at 0 or above it draws only that column, at -1 it
        // draws every column, and at any other value (initially -2) it draws none.
        this.drawInnerYLineIndex = index
        // The red color stays on the shared paint until initInnerYPaint runs again.
        mInnerYPaint.color = getColor(context, R.color.default_text_color_red)
        postInvalidate()
    }

    /**
     * 绘制y方向的line
     */
    private fun drawInnerYPaint(canvas: Canvas) {
        // Heart and monitor charts always show 4 thin solid lines, e.g. 470/3 ≈ 156.7 px apart,
        // including both edges.
        if (chartType == ChartType.ChartTypeHeart || chartType == ChartType.ChartTypeMonitor) {
            drawInnerYLineIndex = -1
            mInnerYPaint.strokeWidth = 1f
            ySize = 4
        }
        // ySize must be at least 2 for the spacing to be finite; in comparison mode it equals the
        // number of entries.
        val yItemWidth = totalWidth / (ySize - 1)
        for (i in 0 until ySize) {
            val startX = yItemWidth * i
            if (drawInnerYLineIndex >= 0) {
                if (i == drawInnerYLineIndex) {
                    canvas.drawLine(lineMarginLeft + startX, mPaddingTop, lineMarginLeft + startX, yHeight, mInnerYPaint)
                }
            } else if (drawInnerYLineIndex == -1) {
                canvas.drawLine(lineMarginLeft + startX, mPaddingTop, lineMarginLeft + startX, yHeight, mInnerYPaint)
            }
        }
    }

    /**
     * 添加折线图的数据
     * list 列表值
     */
    fun addData(type: Int, time: Long, list: ArrayList<Int>) {
        // Replaces only the series under this key and keeps any other; the same time value scales
        // the X axis and the bottom labels.
        chartType = ChartType.ChartTypeCommon
        this.time = time
        chartList.put(type, RunUtil.filtrationMinus(list))
        postInvalidate()
    }

    /**
     * 带动画的折线图
     */
    private fun startAnimation() {
        // Runs LineAnimation for 3000 ms; each frame stores the progress and posts a redraw.
        animation.duration = 3000
        startAnimation(animation)
    }

    inner class LineAnimation : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            super.applyTransformation(interpolatedTime, t)
            this@LinearChart.progress = interpolatedTime
            postInvalidate()
        }
    }

    /**
     * 添加心跳的数据
     */
    fun addData(data: ArrayList<Int>) {
        // Heart mode keeps one left series on a fixed 0-220 scale and a 120 span, replacing any
        // earlier series.
        chartType = ChartType.ChartTypeHeart
        isDashYLine = false
        initInnerYPaint()
        maxTime = 120L
        maxLeftValue = 220
        time = maxTime
        chartList.clear()
        chartList.put(typeLeftY, RunUtil.filtrationMinus(data))
        postInvalidate()
    }

    fun addDataMonitor(data: ArrayList<Int>) {
        chartType = ChartType.ChartTypeMonitor
        isDashYLine = false
        initInnerYPaint()
        // Monitor mode uses 4 rows; xItemHeight is recomputed here because initValues may already
        // have run with 6, and a later measure recomputes it anyway.
        horizontalLineSize = 4
        xItemHeight = (viewHeight / horizontalLineSize)
        maxTime = 120L
        // With 4 rows, drawYTxt gets a step of ceil(200/4) = 50, so the top label is exactly 200.
        maxLeftValue = 200
        time = maxTime
        chartList.clear()
        chartList.put(typeLeftY, RunUtil.filtrationMinus(data))
        postInvalidate()
    }

    fun addDataComparison(data: List<HistoryData>) {
        chartList.clear()
        timeList.clear()
        chartType = ChartType.ChartTypeComparison

        // One vertical guide slot per entry.
        ySize = data.size
        val cadenceList = ArrayList<Int>()
        val hrList = ArrayList<Int>()
        for (historyData in data) {
            // Speed is 1000 divided by distance/time, e.g. distance 5000 and time 1500 give
            // 1000/3.333 = 300; float division by zero does not throw, and a zero pace is then
            // replaced by 1800.
            val pace = historyData.distance / historyData.time
            var speed = (1000 / pace).toInt()
            if (pace == 0f) {
                speed = 1800
            }
            cadenceList.add(speed)
            hrList.add(historyData.AHR)

            // The timestamp labels are shown by drawBottomTxt, one per entry, up to ten.
            timeList.add(RunUtil.getFormatTime(historyData.timestamp, context.getString(R.string.format_8)))
        }
        changeTime = true
        // The left series holds the per-entry speed values (drawn flipped because changeTime is
        // set), and the right series holds each entry's AHR.
        chartList.put(typeLeftY, RunUtil.filtrationMinus(cadenceList))
        chartList.put(typeRightY, RunUtil.filtrationMinus(hrList))
        postInvalidate()
    }

    /**
     * 绘制y轴的txt
     */
    private fun drawYTxt(canvas: Canvas, types: Int, list: ArrayList<Int>): Double {
        // Returning 0 makes onDraw skip drawPath for this series.
        if (list.size < 2)
            return 0.0

        //预处理之后的列表
        val fillterList = if (chartType == ChartType.ChartTypeHeart || chartType == ChartType.ChartTypeMonitor)
            list
        else
            RunUtil.disposeChartData(list)
        val offset = leftTxtHeight / 2
        // 取y轴上面的数字值
        var leftTxtInt = 0

        //当前Y轴最大值
        var currentMaxValue = 0.0

        if (!chartList.isEmpty()) {
            //左边显示的最大数字
            var maxValue = RunUtil.getMaxValue(fillterList)

            if (maxLeftValue > 0)
                maxValue = maxLeftValue

            // The maximum is rounded up to a multiple of the row count, e.g. max 1450 with 6 rows
            // gives a step of ceil(241.67) = 242 and a scale top of 1452.
            leftTxtInt = Math.ceil(maxValue.toDouble() / horizontalLineSize).toInt()
            currentMaxValue = (horizontalLineSize * leftTxtInt).toDouble()

        }

        // 绘制y轴allDataList的值
        if (chartType != ChartType.ChartTypeHeart && leftTxtInt != 0) {
            for (j in 0 until horizontalLineSize) {
                // 从上至下开始填写值
                val txtLeft = (horizontalLineSize - j) * leftTxtInt
                val txtTop = xItemHeight * j
                // 左边
                if (types == typeLeftY) {
                    var txt = txtLeft.toString()
                    if (changeTime) {
                        if (j == 0) {
                            // The top row would read 0 on the flipped time axis, so it is left
                            // blank.
                            continue
                        }
                        txt = RunUtil.getSplitTime2(j * leftTxtInt)
                    }
                    val txtWidth = Math.abs(mXPaint.measureText(txt))
                    val x = mPaddingLeft + (yTxtWith - txtWidth) / 2
                    val y = txtTop + mPaddingTop + offset
                    canvas.drawText(txt, x, y, mXPaint)

                } else if (types == typeRightY) {// 右边
                    val txt = txtLeft.toString()
                    // Right labels are left-aligned at the start of the right column instead of
                    // being centred.
                    val x = mWidth - mPaddingRight - yTxtWith
                    val y = txtTop + mPaddingTop + offset
                    canvas.drawText(txt, x, y, mXPaint)
                }
            }
        }

        return currentMaxValue
    }


    /**
     * Heart mode only. The width is split into thirds, and the first point that reaches each next
     * boundary is labelled; with x0=90 and width 470 the boundaries are 90, 246.7 and 403.3. The
     * last point is always labelled.
     */
    private fun loadPathTopTxt(px: Float, py: Float, value: Int, isEnd: Boolean) {
        if (chartType == ChartType.ChartTypeHeart) {
            val pathTopTxtWith = totalWidth / 3
            var startIndex = lineMarginLeft + pathTopTxtWith * pathTopTxtIndex
            if (!isEnd) {
                if (px >= startIndex) {
                    pathTopTxtIndex++
                    startIndex += getDimension(R.dimen.ecg_grid_size)
                    // Stored as strings holding the value, x and y, which drawPathTopTxt parses
                    // back into floats.
                    val strs = arrayOf(value.toString(), startIndex.toString(), (py - getDimension(R.dimen.default_f4_size)).toString())
                    pathPointList.add(strs)
                }
            } else {
                val strs = arrayOf(value.toString(), (px - txtMargin).toString(), (py - getDimension(R.dimen.ecg_grid_size)).toString())
                pathPointList.add(strs)
            }
        }
    }

    /**
     * Draws the labels that loadPathTopTxt collected for the series that was just drawn.
     */
    private fun drawPathTopTxt(canvas: Canvas) {
        for (strs in pathPointList) {
            val value = strs[0]
            val px = strs[1].toFloat()
            val py = strs[2].toFloat()
            canvas.drawText(value, px, py, mPathTxtPaint)
        }
    }

    private fun getDimension(value: Int): Float {
        return context.resources.getDimension(value)
    }

    /**
     * 绘制路径
     */
    private fun drawPath(canvas: Canvas, type: Int, list: ArrayList<Int>, resultTime: Double) {
        var fillterList = if (chartType == ChartType.ChartTypeHeart || chartType == ChartType.ChartTypeMonitor)
            list
        else
            RunUtil.disposeChartData(list)
        val listSize = fillterList.size
        // At least two points and a positive span are needed to form segments and to divide by
        // time.
        if (listSize < 2 || time < 1)
            return
        // Labels are rebuilt for each series, so only the current series' labels are drawn.
        pathPointList.clear()
        pathTopTxtIndex = 0
        val path = Path()
        val pathShadow = Path()
        // This works out to viewHeight + mPaddingTop, the same baseline as yHeight; the fill path
        // starts and ends on it.
        var lineStatrY = (mHeight - mPaddingBottom - txtMargin - bottomTxtHeight - leftTxtHeight / 2)

        //y轴上每一个格子的高度
        val yItemWidth = viewHeight / resultTime
        //起点值
        val startHeight = fillterList[0]
        // The product xScope * xItemWidth is totalWidth/(n-1), so points spread evenly across the
        // full width whatever time is, e.g. 11 points over 470 px are 47 px apart.
        var xItemWidth = totalWidth / time
        val xScope = time / (listSize - 1).toFloat()


        if (chartType == ChartType.ChartTypeHeart || chartType == ChartType.ChartTypeMonitor) {
            mPathPaint.strokeWidth = getDimension(R.dimen.ecg_line_size)
            // A fixed 29 steps across the width, so 30 points exactly fill it and any further
            // points are placed past the right edge.
            xItemWidth = totalWidth / 29
            if (pathPointList.size > 31) {
                pathPointList = pathPointList.subList(0, 31) as ArrayList<Array<String>>
            }
        }

        // Pixels per unit is viewHeight divided by the scale top, e.g. 405/1452 ≈ 0.279, so a
        // value of 0 sits on the baseline.
        var firstPointY = (viewHeight - startHeight * yItemWidth + mPaddingTop).toFloat()

        if (changeTime && type == typeLeftY)
            firstPointY = (startHeight * yItemWidth + mPaddingTop).toFloat()
        path.moveTo(lineMarginLeft, firstPointY)
        // The fill starts on the baseline below the first point, so closing it later encloses the
        // area under the curve.
        pathShadow.moveTo(lineMarginLeft, lineStatrY)
        pathShadow.lineTo(lineMarginLeft, firstPointY)

        var pointLists = ArrayList<PointF>()


        for (i in 0 until fillterList.size) {
            var waveHeiht = fillterList[i]
            // Negative values are clamped to the baseline.
            if (waveHeiht < 0) {
                waveHeiht = 0
            }

            var lineEndX = i * xScope * xItemWidth + lineMarginLeft

            if (chartType == ChartType.ChartTypeHeart || chartType == ChartType.ChartTypeMonitor) {
                lineEndX = i * xItemWidth + lineMarginLeft
            }

            // Example: 726 gives 405 - 726*0.279 + 20 ≈ 222.5, about halfway up the plot.
            var lineEndY = viewHeight - waveHeiht * yItemWidth + mPaddingTop
            if (changeTime && type == typeLeftY)
                lineEndY = waveHeiht * yItemWidth + mPaddingTop
            pointLists.add(PointF(lineEndX, lineEndY.toFloat()))
            // The last index is flagged so that its value is always labelled.
            loadPathTopTxt(lineEndX, lineEndY.toFloat(), waveHeiht, i == listSize - 1)
        }

        var pointEnd: PointF? = null
        // Each segment is a cubic whose two control points sit at the middle x, at the start y and
        // the end y. This gives flat tangents at every data point and keeps each segment within
        // its two endpoints' heights. The stroke restarts at each point, while the fill path stays
        // continuous.
        for (i in 0 until pointLists.size - 1) {
            val pointStart = pointLists[i]
            pointEnd = pointLists[i + 1]
            val pointMid = (pointStart.x + pointEnd.x) / 2
            path.moveTo(pointStart.x, pointStart.y)


            path.cubicTo(pointMid, pointStart.y, pointMid, pointEnd.y,
                    pointEnd.x, pointEnd.y)

            pathShadow.cubicTo(pointMid, pointStart.y, pointMid, pointEnd.y,
                    pointEnd.x, pointEnd.y)
        }
        // The fill drops from the last point back to the baseline, and close joins it to the
        // starting corner.
        if (pointEnd != null)
            pathShadow.lineTo(pointEnd.x, lineStatrY)
        pathShadow.close()

        if (gradient) {
            mPathShadowPaint.shader = LinearGradient(0f, 0f, mWidth - mPaddingRight, 0f,
                    intArrayOf(Color.parseColor("#ff20dbdf"), Color.parseColor("#ff38ce8a")),
                    null, Shader.TileMode.CLAMP)
            mPathPaint.shader = LinearGradient(0f, 0f, mWidth - mPaddingRight, 0f,
                    intArrayOf(Color.parseColor("#ff20dbdf"), Color.parseColor("#ff38ce8a")),
                    null, Shader.TileMode.CLAMP)
        } else if (type == typeLeftY) {
            mPathPaint.color = getColor(context, R.color.main_theme_color)
            //填充的色
            mPathShadowPaint.shader = LinearGradient(lineMarginLeft, mPaddingTop, lineMarginLeft, mWidth - mPaddingRight,
                    intArrayOf(Color.parseColor("#ff38ce8a"), Color.parseColor("#3038ce8a"), Color.parseColor("#0038ce8a")),
                    floatArrayOf(0f, 0.3f, 1.0f), Shader.TileMode.CLAMP)

        } else {
            mPathPaint.color = getColor(context, R.color.main_theme_color2)
            //填充的色
            mPathShadowPaint.shader = LinearGradient(lineMarginLeft, mPaddingTop, lineMarginLeft, mWidth - mPaddingRight,
                    intArrayOf(Color.parseColor("#ff20dbdf"), Color.parseColor("#3020dbdf"), Color.parseColor("#0020dbdf")),
                    floatArrayOf(0f, 0.3f, 1.0f), Shader.TileMode.CLAMP)
        }

        canvas.drawPath(path, mPathPaint)
        // Heart charts draw only the stroke, with no filled area.
        if (chartType != ChartType.ChartTypeHeart)
            canvas.drawPath(pathShadow, mPathShadowPaint)

        // Labels are drawn after the curve so they sit on top of it.
        drawPathTopTxt(canvas)

    }


    /**
     * 绘制底部的时间文本
     */
    private fun drawBottomTxt(canvas: Canvas) {
        // Labels sit on the bottom padding line and are placed relative to mPaddingLeft +
        // yTxtWith, which is txtMargin left of the plot start.
        val startY = mHeight - mPaddingBottom
        var ItemTxtNum = 3
        val startX = mPaddingLeft + yTxtWith

        if (chartType == ChartType.ChartTypeComparison) {
            // Comparison mode shows one label per entry, up to 10. time becomes the count minus 1,
            // so at least two entries are needed for the spacing and the time > 0 check.
            ItemTxtNum = if (timeList.size < 10) timeList.size else 10
            time = (ItemTxtNum - 1).toLong()
        }

        // Example: width 470 with 3 labels puts them 235 px apart, each centred on its position by
        // half its text width.
        val bottomTxtWith = totalWidth / (ItemTxtNum - 1)

        val timeScope = time / (ItemTxtNum - 1).toDouble()
        if (time > 0) {
            for (i in 0 until ItemTxtNum) {
                val txt = if (chartType == ChartType.ChartTypeComparison) {
                    timeList[i]
                } else if (chartType == ChartType.ChartTypeHeart) {
                    // mXPaint is shared with the Y labels, so this 20 px size also applies to them
                    // from then on.
                    mXPaint.textSize = 20f
                    // The first label is a fixed caption, and the others are minutes, e.g. time
                    // 120 with 3 labels gives timeScope 60, so the labels read 1 and 2.
                    if (i == 0) "运动结束" else ((i * timeScope) / 60).toInt().toString() + "分钟"
                } else {
                    val recoredTime = i * timeScope
                    val time = RunUtil.getSplitTimeDouble(0 + recoredTime)
                    // An empty formatted time is replaced by a zero-time string.
                    if (time.isEmpty()) "0'0''" else time
                }
                val bottomStartX = bottomTxtWith * i
                val offSetX = mXPaint.measureText(txt) / 2
                canvas.drawText(txt, startX + bottomStartX - offSetX, startY, mXPaint)
            }
        }
    }

    /**
     * Keys into chartList that choose the label column and the colors for a series.
     */
    companion object {
        /**
         * 绘制左边的Y轴的值
         */
        const val typeLeftY = 1
        /**
         * 绘制右边的Y轴的值
         */
        const val typeRightY = 2
    }


    /**
     * Integer modes that are compared against chartType throughout the drawing code.
     */
    interface ChartType {
        companion object {
            //普通折线图(分配均匀)
            const val ChartTypeCommon = 1
            //心跳
            const val ChartTypeHeart = 2
            //数据对比
            const val ChartTypeComparison = 3
            //心率监测
            const val ChartTypeMonitor = 4
        }
    }
}
