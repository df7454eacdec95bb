/*
 * buildWheels fills the years, then the months of the chosen year, then the days of that month,
 * and a list is cut to the range only when the wheel before it sits on the range's first or last
 * year or month. The fields year, month and day hold real values, while the wheels hold list
 * indices; each listener converts by the list's first entry or by parsing the chosen string. The
 * range and selection setters only store values, which take effect when buildWheels runs.
 */
package com.alberia.marathon.view.datepicker;

import android.app.Activity;

import com.alberia.marathon.R;
import com.alberia.marathon.view.PickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Year, month and day wheels within a range (setRangeStart / setRangeEnd, both included). Turning
 * the year or month wheel refills the wheels after it with the months and days that exist and lie
 * in the range; with resetWhileWheel they go back to their first entry, otherwise they keep their
 * value where it still exists. Months and days are given as two digits, e.g. "1990", "01", "09".
 */
public class DatePicker extends WheelPicker {

    public interface OnYearMonthDayPickListener {
        void onDatePicked(String year, String month, String day);
    }

    public interface OnWheelListener {
        void onYearWheeled(int index, String year);

        void onMonthWheeled(int index, String month);

        void onDayWheeled(int index, String day);
    }

    private int startYear = 1970, startMonth = 1, startDay = 1;
    private int endYear = 2050, endMonth = 12, endDay = 31;
    /**
     * month is 1 to 12 as written in dates, not Calendar's 0-based month.
     */
    private int year, month, day;
    private boolean resetWhileWheel = true;
    private PickerView yearWheel, monthWheel, dayWheel;
    private final List<String> years = new ArrayList<>();
    private final List<String> months = new ArrayList<>();
    private final List<String> days = new ArrayList<>();
    private OnYearMonthDayPickListener onDatePickListener;
    private OnWheelListener onWheelListener;

    public DatePicker(Activity activity) {
        super(activity);
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is 0-based, hence the +1: January gives 1.
        setSelectedItem(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
    }

    public void setRangeStart(int year, int month, int day) {
        startYear = year;
        startMonth = month;
        startDay = day;
    }

    public void setRangeEnd(int year, int month, int day) {
        endYear = year;
        endMonth = month;
        endDay = day;
    }

    public void setSelectedItem(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setResetWhileWheel(boolean resetWhileWheel) {
        this.resetWhileWheel = resetWhileWheel;
    }

    public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
        onDatePickListener = listener;
    }

    public void setOnWheelListener(OnWheelListener listener) {
        onWheelListener = listener;
    }

    public String getSelectedYear() {
        return String.valueOf(year);
    }

    public String getSelectedMonth() {
        return twoDigits(month);
    }

    public String getSelectedDay() {
        return twoDigits(day);
    }

    private static String twoDigits(int value) {
        // Locale.US gives ASCII digits on any device locale; 9 becomes "09" and 12 stays "12".
        return String.format(Locale.US, "%02d", value);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Fills the list with first..last and picks value in it (or the first entry when reset). */
    private static int fill(List<String> list, int first, int last, int value, boolean reset, boolean pad) {
        list.clear();
        for (int i = first; i <= last; i++) {
            list.add(pad ? twoDigits(i) : String.valueOf(i));
        }
        // Returns the chosen value, not an index: first 3, last 12 and value 1 without reset give
        // 3.
        return reset ? first : clamp(value, first, last);
    }

    private void refillMonths(boolean reset) {
        // Example: if the range starts in March of the start year, that year offers months 3 to
        // 12, and a stored month of 2 is clamped to 3.
        int first = year == startYear ? startMonth : 1;
        int last = year == endYear ? endMonth : 12;
        month = fill(months, first, last, month, reset, true);
        monthWheel.setData(months);
        // setData first selects the middle item, so setSelected must come after it; month minus
        // first turns the value into an index, 3 - 3 = 0.
        monthWheel.setSelected(month - first);
    }

    private void refillDays(boolean reset) {
        // clear and day 1 make getActualMaximum report the length of that month, 29 for February
        // in a leap year and 28 otherwise.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        int first = year == startYear && month == startMonth ? startDay : 1;
        int last = year == endYear && month == endMonth ? endDay : c.getActualMaximum(Calendar.DAY_OF_MONTH);
        day = fill(days, first, last, day, reset, true);
        dayWheel.setData(days);
        dayWheel.setSelected(day - first);
    }

    @Override
    protected void buildWheels() {
        yearWheel = addWheel("", activity.getString(R.string.picker_year));
        monthWheel = addWheel("", activity.getString(R.string.month));
        dayWheel = addWheel("", activity.getString(R.string.picker_day));
        // Years are not padded, unlike months and days.
        year = fill(years, startYear, endYear, year, false, false);
        yearWheel.setData(years);
        yearWheel.setSelected(year - startYear);
        refillMonths(false);
        refillDays(false);

        yearWheel.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int index) {
                // The year list starts at startYear, so the index plus startYear is the year.
                year = startYear + index;
                // Months are refilled before days because refillDays reads the month that
                // refillMonths may have just changed.
                refillMonths(resetWhileWheel);
                refillDays(resetWhileWheel);
                if (onWheelListener != null) {
                    onWheelListener.onYearWheeled(index, years.get(index));
                }
            }
        });
        monthWheel.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int index) {
                // Parsing the string instead of adding the index stays right when the month list
                // starts after 1.
                month = Integer.parseInt(months.get(index));
                refillDays(resetWhileWheel);
                if (onWheelListener != null) {
                    onWheelListener.onMonthWheeled(index, months.get(index));
                }
            }
        });
        dayWheel.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int index) {
                // Parsing works here for the same reason, since the day list can start at the
                // range's first day.
                day = Integer.parseInt(days.get(index));
                if (onWheelListener != null) {
                    onWheelListener.onDayWheeled(index, days.get(index));
                }
            }
        });
    }

    @Override
    protected void onSubmit() {
        // With no listener, submitting reports nothing.
        if (onDatePickListener != null) {
            onDatePickListener.onDatePicked(getSelectedYear(), getSelectedMonth(), getSelectedDay());
        }
    }
}
