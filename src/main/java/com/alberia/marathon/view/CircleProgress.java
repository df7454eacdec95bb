/*
 * Each frame draws two arcs on the same oval: a full background ring, then the progress arc over
 * it. setProgress stores the raw value and redraws, and onDraw does the clamping, so out-of-range
 * values are kept but drawn as 0 or 100.
 */
package com.alberia.marathon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.alberia.marathon.R;
import com.alberia.marathon.utils.CommonUtil;

/**
 * A ring whose arc shows a progress from 0 to 100, clockwise from the top; 100 or more is a full
 * ring.
 */
public class CircleProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(CommonUtil.dip2px(context, 6));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = paint.getStrokeWidth() / 2;
        // Insetting by half the stroke width keeps the whole stroke inside the view; the oval
        // follows width and height, so a non-square view gives an ellipse.
        oval.set(half, half, getWidth() - half, getHeight() - half);
        paint.setColor(getResources().getColor(R.color.default_bg_color));
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(getResources().getColor(R.color.main_theme_color));
        // 3.6 degrees per unit: progress 25 sweeps 90 degrees, from -90 (top) to 0 (right).
        canvas.drawArc(oval, -90, 3.6f * Math.max(0, Math.min(progress, 100)), false, paint);
    }
}
