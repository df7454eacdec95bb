/*
 * The thumb is a circle as tall as the view, and its left edge thumbX runs from 0 to maxX. A drag
 * counts only if it starts on the thumb, and the touch offset inside the thumb is kept so the
 * thumb stays under the finger. Every release or cancel returns the thumb to 0, and the listener
 * gets true only when the thumb was at the end.
 */
package com.alberia.marathon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alberia.marathon.R;

/**
 * Slide to unlock: a thumb at the left of a track. Dragged to the right end it unlocks
 * (OnUnLockListener.setUnLocked(true)); released short of the end it goes back.
 */
public class SlideUnlockView extends View {

    public interface OnUnLockListener {
        void setUnLocked(boolean unLocked);
    }

    private OnUnLockListener listener;
    private float thumbX;
    private float downX;
    private boolean dragging;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SlideUnlockView(Context context) {
        this(context, null);
    }

    public SlideUnlockView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnUnLockListener(OnUnLockListener listener) {
        this.listener = listener;
    }

    private float thumbSize() {
        return getHeight();
    }

    private float maxX() {
        return Math.max(0, getWidth() - thumbSize());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a touch off the thumb means this view receives no further
                // events of that gesture.
                dragging = event.getX() >= thumbX && event.getX() <= thumbX + thumbSize();
                // Example: a touch at x 130 with thumbX 100 gives downX 30, and a move to x 250
                // then puts thumbX at 220, limited to maxX.
                downX = event.getX() - thumbX;
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    thumbX = Math.max(0, Math.min(maxX(), event.getX() - downX));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Read before thumbX is reset, because the reset below happens on every release,
                // unlocked or not.
                boolean unlocked = dragging && thumbX >= maxX();
                dragging = false;
                thumbX = 0;
                invalidate();
                if (unlocked && listener != null) {
                    listener.setUnLocked(true);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(0x66FFFFFF);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(getResources().getColor(R.color.white));
        paint.setTextSize(getHeight() * 0.35f);
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(getResources().getString(R.string.slide_to_unlock), getWidth() / 2f,
                radius - (fm.ascent + fm.descent) / 2, paint);
        paint.setColor(getResources().getColor(R.color.main_theme_color));
        // A radius of 0.9 leaves a tenth of the radius between the thumb and the track edge.
        canvas.drawCircle(thumbX + radius, radius, radius * 0.9f, paint);
    }
}
