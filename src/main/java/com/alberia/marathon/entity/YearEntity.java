package com.alberia.marathon.entity;

import java.util.List;

/**
 * "oneYearTotalDatas":{
 * "oneYearTimes":8,
 * "oneYearTimeLong":"04:25:13",
 * "oneYearDistance":25.17,
 * "oneYearAHR":0,
 * "oneYearAE":0,
 * "oneYearZaobo":12.5,
 * "oneYearLoubo":10.0,
 * },
 * "oneYearEveryMonthDatas":[//1-12 0是一月
 * {
 * "everyMonthTotalTimes":3,
 * "everyMonthTotalTimeLong":"02:10:57",
 * "everyMonthTotalDistance":17.63,
 * "everyMonthTotalAHR":0,
 * "everyMonthTotalAE":0,
 * "everyMonthTotalZaobo":11.1,
 * "everyMonthTotalLoubo":7.8,
 * },
 * {
 * "everyMonthTotalTimes":2,
 * "everyMonthTotalTimeLong":"01:10:57",
 * "everyMonthTotalDistance":11.63,
 * "everyMonthTotalAHR":0,
 * "everyMonthTotalAE":0,
 * "everyMonthTotalZaobo":10.1,
 * "everyMonthTotalLoubo":10.8,
 * },
 * <p>
 * ...
 * }
 */

public class YearEntity {

    public YearTotalEntity oneYearTotalDatas;
    /**
     * Index 0 is January, so month m (1-12) sits at m-1. YearInfoEntity has no month field.
     */
    public List<YearInfoEntity> oneYearEveryMonthDatas;
}
