/*
 * Selection is kept as an index plus a pixel offset. Each ACTION_MOVE adds the finger's movement
 * to offset, and each time offset passes half an item height the index steps by one and a whole
 * itemHeight is taken off, so the drawn rows follow the finger. onDraw places each row at its slot
 * distance from the centre plus offset. On release the offset is dropped and the index reported;
 * setSelected and setData never call the listener.
 */
package com.alberia.marathon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alberia.marathon.R;
import com.alberia.marathon.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of strings. The selected one is drawn large in the middle with its neighbours above and
 * below; dragging turns the wheel and, on release, it settles on the nearest item and tells the
 * listener its index. setData selects the middle item.
 */
public class PickerView extends View {

    public interface onSelectListener {
        void onSelect(int index);
    }

    private List<String> data = new ArrayList<>();
    private int selected;
    private boolean cyclic;
    private float offset;
    private float lastY;
    private onSelectListener listener;
    private int textColor;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemHeight;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        itemHeight = CommonUtil.dip2px(context, 40);
        paint.setTextAlign(Paint.Align.CENTER);
        textColor = getResources().getColor(R.color.main_theme_color);
        setMinimumHeight((int) (itemHeight * 5));
    }

    public void setData(List<String> data) {
        this.data = data == null ? new ArrayList<String>() : data;
        selected = this.data.size() / 2;
        offset = 0;
        invalidate();
    }

    public void setSelected(int index) {
        if (index >= 0 && index < data.size()) {
            selected = index;
            invalidate();
        }
    }

    public int getSelectedIndex() {
        return selected;
    }

    /** The colour of the selected item. */
    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    /** Whether the wheel runs on from the last item to the first. */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public String getCurrentSelected() {
        return data.isEmpty() ? "" : data.get(selected);
    }

    public void setOnSelectListener(onSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Keeps a scrolling parent from taking the vertical drag away from the wheel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                // Example with itemHeight 120 and a 200 px drag down: offset 200 > 60, so the
                // index goes up one and offset becomes 80; 80 > 60 again, so it goes up once more
                // and offset is -40. Without cyclic the loop stops at index 0.
                while (offset > itemHeight / 2 && (cyclic || selected > 0)) {
                    selected = (selected - 1 + data.size()) % data.size();
                    offset -= itemHeight;
                }
                while (offset < -itemHeight / 2 && (cyclic || selected < data.size() - 1)) {
                    selected = (selected + 1) % data.size();
                    offset += itemHeight;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Settling just discards the leftover offset, so the wheel jumps to the current
                // row without animation.
                offset = 0;
                invalidate();
                if (listener != null) {
                    listener.onSelect(selected);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data.isEmpty()) {
            return;
        }
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        // Rows drawn on each side of the centre: height 500 and itemHeight 120 give 500 / 120 / 2
        // = 2, plus 1, so 3, which covers a partly visible row at each edge.
        int rows = (int) (getHeight() / itemHeight / 2) + 1;
        for (int i = -rows; i <= rows; i++) {
            int index = selected + i;
            if (cyclic) {
                // The double modulo maps negatives into range: with 10 items, -1 becomes 9.
                index = ((index % data.size()) + data.size()) % data.size();
            } else if (index < 0 || index >= data.size()) {
                continue;
            }
            float y = centerY + i * itemHeight + offset;
            // 0 at the centre, 1 at rows items away; text shrinks from 0.55 to 0.35 of itemHeight
            // and alpha falls from 255 to 76.
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * rows));
            paint.setTextSize(itemHeight * (0.55f - 0.2f * distance));
            // Only slot 0 gets textColor, even while a drag moves it off-centre.
            paint.setColor(i == 0 ? textColor
                    : getResources().getColor(R.color.default_text_color_gray));
            paint.setAlpha((int) (255 * (1 - 0.7f * distance)));
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Subtracting the middle of ascent and descent centres the glyphs on y instead of
            // putting the baseline there.
            canvas.drawText(data.get(index), centerX, y - (fm.ascent + fm.descent) / 2, paint);
        }
    }
}
