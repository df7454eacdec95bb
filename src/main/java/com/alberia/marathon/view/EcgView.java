package com.alberia.marathon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.alberia.marathon.R;

/**
 * Live ECG trace on ECG paper. Samples arrive in groups through addEcgOnGroupData; the newest is
 * at the right and the trace scrolls left. setEcgType gives the samples per second and the gain
 * (sample units per millivolt). The paper runs at 25 small squares (ecg_grid_size) a second and
 * 10 squares a millivolt, with the baseline in the middle.
 */
public class EcgView extends View {

    private static final int SQUARES_PER_SECOND = 25;
    private static final int SQUARES_PER_MV = 10;

    protected int sampleRate = 150;
    protected int gain = 1;
    private int[] buffer = new int[0];
    private int count;

    private final Paint gridPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    protected final float grid;

    public EcgView(Context context) {
        this(context, null);
    }

    public EcgView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        grid = getResources().getDimension(R.dimen.ecg_grid_size);
        gridPaint.setColor(0x33FF5A5F);
        linePaint.setColor(getResources().getColor(R.color.main_theme_color));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(getResources().getDimension(R.dimen.ecg_line_size));
    }

    public void setEcgType(int sampleRate, int gain) {
        this.sampleRate = sampleRate;
        this.gain = gain;
        invalidate();
    }

    /** How many samples fit the width. */
    protected int visibleSamples() {
        return Math.max(1, (int) (getWidth() / grid / SQUARES_PER_SECOND * sampleRate));
    }

    public void addEcgOnGroupData(int[] data) {
        int capacity = visibleSamples();
        if (buffer.length != capacity) {
            int[] resized = new int[capacity];
            int keep = Math.min(count, capacity);
            for (int i = 0; i < keep; i++) {
                resized[i] = sampleAt(count - keep + i);
            }
            buffer = resized;
            count = keep;
        }
        for (int value : data) {
            if (count < buffer.length) {
                buffer[count++] = value;
            } else {
                System.arraycopy(buffer, 1, buffer, 0, buffer.length - 1);
                buffer[buffer.length - 1] = value;
            }
        }
        invalidate();
    }

    /** The number of samples to draw, from the left edge. */
    protected int sampleCount() {
        return count;
    }

    protected int sampleAt(int index) {
        return buffer[index];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        for (float x = 0; x <= width; x += grid) {
            gridPaint.setStrokeWidth(Math.round(x / grid) % 5 == 0 ? 2 : 1);
            canvas.drawLine(x, 0, x, height, gridPaint);
        }
        for (float y = 0; y <= height; y += grid) {
            gridPaint.setStrokeWidth(Math.round(y / grid) % 5 == 0 ? 2 : 1);
            canvas.drawLine(0, y, width, y, gridPaint);
        }
        int n = sampleCount();
        if (n == 0) {
            return;
        }
        float step = grid * SQUARES_PER_SECOND / sampleRate;
        float pxPerUnit = grid * SQUARES_PER_MV / Math.max(1, gain);
        path.reset();
        for (int i = 0; i < n; i++) {
            float y = height / 2f - sampleAt(i) * pxPerUnit;
            if (i == 0) {
                path.moveTo(0, y);
            } else {
                path.lineTo(i * step, y);
            }
        }
        canvas.drawPath(path, linePaint);
    }
}
