/*
 * Holds one month's totals in YearEntity's oneYearEveryMonthDatas list, where index 0 is January.
 * It has the same field types as WeekInfoEntity, under everyMonth names.
 */
package com.alberia.marathon.entity;

/**
 * //1-12 0是一月
 * {
 * "everyMonthTotalTimes":3,
 * "everyMonthTotalTimeLong":"02:10:57",
 * "everyMonthTotalDistance":17.63,
 * "everyMonthTotalAHR":0,
 * "everyMonthTotalAE":0,
 * "everyMonthTotalZaobo":11.1,
 * "everyMonthTotalLoubo":7.8,
 * },
 */

public class YearInfoEntity {

    public int everyMonthTotalTimes;
    public long everyMonthTotalTimeLong;
    public double everyMonthTotalDistance;
    public int everyMonthTotalAHR;
    public int everyMonthTotalZaobo;
    public int everyMonthTotalLoubo;
}
