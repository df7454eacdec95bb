/*
 * Shows two wheels in one bottom dialog and reports the row picked on each. The setters only store
 * values. WheelPicker.show calls buildWheels, which turns those values into wheels, so labels,
 * starting indexes and cycling must be set before show to appear. On confirm, onSubmit reads each
 * wheel's current index and passes both to the listener.
 */
package com.alberia.marathon.view.datepicker;

import android.app.Activity;

import com.alberia.marathon.view.PickerView;

import java.util.List;

/**
 * Two wheels side by side, each between its labels (e.g. kilometres and their fraction). The
 * submit hands on the index picked in each.
 */
public class DoublePicker extends WheelPicker {

    public interface OnPickListener {
        void onPicked(int selectedFirstIndex, int selectedSecondIndex);
    }

    private final List<String> firstData;
    private final List<String> secondData;
    /**
     * Empty labels add no TextView, because addWheel skips an empty prefix or suffix.
     */
    private String firstPrefix = "", firstSuffix = "", secondPrefix = "", secondSuffix = "";
    private int firstIndex, secondIndex;
    /**
     * Defaults to true, so both wheels stop at their ends unless setCycleDisable(false) is called;
     * buildWheels inverts the flag into setCyclic.
     */
    private boolean cycleDisable = true;
    private PickerView firstWheel, secondWheel;
    private OnPickListener onPickListener;

    public DoublePicker(Activity activity, List<String> firstData, List<String> secondData) {
        super(activity);
        this.firstData = firstData;
        this.secondData = secondData;
    }

    public void setFirstLabel(String prefix, String suffix) {
        firstPrefix = prefix;
        firstSuffix = suffix;
    }

    public void setSecondLabel(String prefix, String suffix) {
        secondPrefix = prefix;
        secondSuffix = suffix;
    }

    /**
     * Sets only the starting position for the next show. onSubmit does not write the picked
     * indexes back, so reopening starts here again unless this is called anew.
     */
    public void setSelectedIndex(int firstIndex, int secondIndex) {
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
    }

    public void setCycleDisable(boolean cycleDisable) {
        this.cycleDisable = cycleDisable;
    }

    public void setOnPickListener(OnPickListener onPickListener) {
        this.onPickListener = onPickListener;
    }

    @Override
    protected void buildWheels() {
        firstWheel = addWheel(firstPrefix, firstSuffix);
        firstWheel.setData(firstData);
        firstWheel.setSelected(firstIndex);
        firstWheel.setCyclic(!cycleDisable);
        secondWheel = addWheel(secondPrefix, secondSuffix);
        secondWheel.setData(secondData);
        secondWheel.setSelected(secondIndex);
        secondWheel.setCyclic(!cycleDisable);
    }

    @Override
    protected void onSubmit() {
        if (onPickListener != null) {
            onPickListener.onPicked(firstWheel.getSelectedIndex(), secondWheel.getSelectedIndex());
        }
    }
}
