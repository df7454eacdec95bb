package com.alberia.marathon.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays back a recorded ECG on ECG paper: drawOfflineEcg gives the samples and starts playing
 * (RunReportEcgAct shows it playing once parsed), the view shows the stretch that starts at the
 * draw index, startDraw moves it on in real time (sampleRate samples a second) and pauseDraw
 * stops it. setDrawIndex jumps to a sample.
 */
public class EcgNewView extends EcgView {

    private static final int FRAME_MS = 40;

    private List<Integer> data = new ArrayList<>();
    private int drawIndex;
    private boolean drawing;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!drawing) {
                return;
            }
            drawIndex = Math.min(drawIndex + sampleRate * FRAME_MS / 1000, Math.max(0, data.size() - 1));
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public EcgNewView(Context context) {
        super(context);
    }

    public EcgNewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawOfflineEcg(List<Integer> datas) {
        data = datas == null ? new ArrayList<Integer>() : datas;
        drawIndex = 0;
        invalidate();
        startDraw();
    }

    public void startDraw() {
        if (!drawing) {
            drawing = true;
            post(frame);
        }
    }

    public void pauseDraw() {
        drawing = false;
        removeCallbacks(frame);
    }

    public void setDrawIndex(int index) {
        drawIndex = Math.max(0, Math.min(index, data.size()));
        invalidate();
    }

    @Override
    protected int sampleCount() {
        return Math.max(0, Math.min(visibleSamples(), data.size() - drawIndex));
    }

    @Override
    protected int sampleAt(int index) {
        return data.get(drawIndex + index);
    }
}
