package com.alberia.marathon.entity;

/**
 * 月目标跑步次数、实时跑步次数、月目标里程、实时跑步公里数以及周平均心率  - 显示状态
 * "oneYearTimes": 月目标跑步次数
 * "oneYearTimeLong": 跑步时长
 * "oneYearDistance": 总公里数
 * "oneYearAHR": 平均心率
 * "oneYearAE": 平均AE
 * "oneYearZaobo": 平均AE
 * "oneYearLoubo": 平均ppg漏博
 */

public class YearTotalEntity {
    /**
     * Yearly totals; there is no field for oneYearAE from the response.
     */
    public int oneYearTimes;
    public long oneYearTimeLong;
    public float oneYearDistance;
    public int oneYearAHR;
    public int oneYearZaobo;
    public int oneYearLoubo;
}
