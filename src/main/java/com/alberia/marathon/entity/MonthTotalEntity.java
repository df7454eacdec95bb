/*
 * Holds one month's run count, duration, distance, average heart rate, zaobo and loubo totals.
 */
package com.alberia.marathon.entity;

public class MonthTotalEntity {
    public int oneMonthTimes;
    public long oneMonthTimeLong;
    public float oneMonthDistance;
    public int oneMonthAHR;
    public int oneMonthZaobo;
    public int oneMonthLoubo;
}
