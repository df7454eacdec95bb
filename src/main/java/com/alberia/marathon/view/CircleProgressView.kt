/*
 * Draws a filled background disc with a progress arc over it, and fills the arc through a
 * press-and-hold gesture. A press starts MyAnimation, which grows the sweep angle toward
 * progressCurrent over animationDuration and posts a redraw each frame; onDraw paints that angle
 * inside rectF, which onMeasure sets. The pair isOnDraw/isDrawFinish decides whether a press may
 * start a fill and whether a release must reset. Reaching the end notifies the listener and resets
 * the ring.
 */
package com.alberia.marathon.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import com.alberia.marathon.R

/**
 * @describe 描述:自定义圆环进度条
 */
class CircleProgressView: View, View.OnTouchListener {

    /**
     * Arc bounds, inset by the stroke width on every side and recomputed in each onMeasure, so the
     * stroked ring stays inside the square view.
     */
    private val rectF = RectF()
    // 进度条的画笔
    private lateinit var mProgressPaint: Paint
    // 背景画笔
    private lateinit var mBackgroundPaint: Paint
    // 已经走过的角度
    private var mSweepAnglePer: Float = 0f
    // 进度条宽度
    private var ProgressStrokeWidth: Float = 30.0f
    // 当前进度
    private var progressCurrent = 0f
    // 圆的背景色
    private var circleBackgroundColor = 0
    // 进度条的颜色
    private var circleProgressColor = 0
    // 假设当前投入是400，最大投入为2000。 则maxProgress为2000  五等分 400,800,1200,1600
    private var maxProgress = 100
    // 动画持续时间
    private var animationDuration = 1000
    // 绘制结束的监听
    var onFinish: OnFinishListener? = null
    private lateinit var myAnimation: MyAnimation

    // 标记是否该绘制了
    var isOnDraw = false
    var isDrawFinish = true

    /**
     * Without attributes the defaults hold: grey background, red arc, 30 px stroke, 1000 ms
     * duration and max 100.
     */
    constructor(context: Context): super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        // Attributes must be read before init, which copies the duration, both colours and the
        // stroke width into the animation and the paints.
        initTypedArray(context, attrs)
        init()
    }
    constructor(context: Context, attrs: AttributeSet?,
                defStyle: Int): super(context, attrs, defStyle) {
        initTypedArray(context, attrs)
        init()
    }

    /**
     * 画图
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val center = width / 2
        // The radius leaves a stroke-width margin that matches the inset of rectF. Both use width
        // alone, which works because onMeasure makes the view square.
        val radius = center - ProgressStrokeWidth
        //绘制背景圆
        canvas.drawCircle(center.toFloat(), center.toFloat(), radius, mBackgroundPaint)
        // 绘制进度
        canvas.drawArc(rectF, 270f, mSweepAnglePer, false, mProgressPaint)
    }

    /**
     *  测量宽高
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val defHeight = View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        val defWidth = View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        // Taking the smaller side keeps the view square; for example, 300×500 becomes 300×300.
        val finalChoiceSize = Math.min(defWidth, defHeight)
        setMeasuredDimension(finalChoiceSize, finalChoiceSize)
        rectF.set(0 + ProgressStrokeWidth, 0 + ProgressStrokeWidth,
                finalChoiceSize - ProgressStrokeWidth, finalChoiceSize - ProgressStrokeWidth)
    }

    /**
     * 初始化传入的值
     */
    private fun initTypedArray(context: Context, attrs: AttributeSet?) {
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView)
            animationDuration = typedArray.getInteger(R.styleable.CircleProgressView_animation_duration, 1000)
            circleBackgroundColor = typedArray.getColor(R.styleable.CircleProgressView_background_color, 0)
            maxProgress = typedArray.getInteger(R.styleable.CircleProgressView_max_progress, 100)
            progressCurrent = typedArray.getInteger(R.styleable.CircleProgressView_current_progress, 0).toFloat()
            circleProgressColor = typedArray.getColor(R.styleable.CircleProgressView_progress_color, 0)
            ProgressStrokeWidth = typedArray.getDimension(R.styleable.CircleProgressView_stroke_width, 30f)
            typedArray.recycle()
        }
    }

    /**
     * 初始化
     */
    private fun init() {
        myAnimation = MyAnimation()
        myAnimation.duration = animationDuration.toLong()

        mBackgroundPaint = Paint()
        mBackgroundPaint.color = Color.GRAY
        // A colour value of 0 counts as unset, so the grey default stays.
        if (circleBackgroundColor != 0) {
            mBackgroundPaint.color = circleBackgroundColor // 设置了就用设置的颜色
        }

        // 绘制圆形时,是否带填充。如果设置为STROKE或FILL_AND_STROKE，注意设置mBackgroundPaint.setStrokeWidth(int width)
        mBackgroundPaint.style = Paint.Style.FILL
        mBackgroundPaint.strokeCap = Paint.Cap.ROUND
        mBackgroundPaint.isAntiAlias = true

        mProgressPaint = Paint()
        mProgressPaint.color = Color.RED
        if (circleProgressColor != 0) {
            mProgressPaint.color = circleProgressColor // 设置了就用设置的颜色
        }
        mProgressPaint.style = Paint.Style.STROKE
        mProgressPaint.strokeCap = Paint.Cap.ROUND
        mProgressPaint.isAntiAlias = true
        mProgressPaint.strokeWidth = ProgressStrokeWidth

        // 计算进度所占的角度
        mSweepAnglePer = progressCurrent * 360 / maxProgress
        // 设置监听
        this.setOnTouchListener(this)
    }

    /**
     * 显示动画
     * @param progress 进度值
     */
    fun updateProgressAnimation(progress: Float) {
        this.progressCurrent = progress
        // Starting the view animation drives MyAnimation, which grows the arc from 0 to this
        // progress. The flags mark the view busy, so further presses are ignored.
        startAnimation(myAnimation)
        isDrawFinish = false
        isOnDraw = true
    }

    /**
     * Returns the view to idle: an empty arc, a cancelled animation, and flags set back so the
     * next press can start again.
     */
    fun recover() {
        // 重置进度
        updateProgress(0f)
        cancelAnimation()
        isOnDraw = false
        isDrawFinish = true
    }

    /**
     * 取消动画
     */
    private fun cancelAnimation() {
        myAnimation.cancel()
    }

    fun updateProgress(progress: Float) {
        this.progressCurrent = progress
        // Example: progress 25 with maxProgress 100 gives 25 × 360 / 100 = 90°, a quarter ring.
        mSweepAnglePer = progressCurrent * 360 / maxProgress
        // 刷新
        this.postInvalidate()
        // This marks the view busy even without animation; when recover calls it, the lines after
        // the call set it idle again.
        isDrawFinish = false
        isOnDraw = true
    }

    interface OnFinishListener {
        abstract fun onFinish()
    }

    // 设置监听
    fun setOnFinishListener(onFinish: OnFinishListener) {
        this.onFinish = onFinish
    }

    /**
     * Pressing starts the fill animation only when idle. Releasing before it finishes, or the
     * press being taken away (cancel), resets to zero, so the user must hold for the whole
     * duration.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                if (!isOnDraw && isDrawFinish) {
                    // 动画显示动画
                    updateProgressAnimation(100f)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!isDrawFinish) {
                    recover()
                }
            }
            else -> {
            }

        }
        // Consuming every event, including ACTION_DOWN, keeps the later UP or CANCEL coming to
        // this listener.
        return true
    }

    private inner class MyAnimation: Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            super.applyTransformation(interpolatedTime, t)
            // interpolatedTime runs from 0 to 1 over the duration. With progress 100 and max 100,
            // a value of 0.5 gives 180°.
            if (interpolatedTime < 1.0f) {
                mSweepAnglePer = (interpolatedTime * progressCurrent * 360 / maxProgress)
            } else {
                mSweepAnglePer = progressCurrent * 360 / maxProgress
                // Recover runs only when a listener is set. Without one, the full ring stays until
                // the finger lifts, and then the UP branch resets it.
                if (onFinish != null) {
                    onFinish!!.onFinish() // 绘制完毕回调
                    recover()
                }
            }
            postInvalidate()
        }
    }
}
