package com.alberia.marathon.entity;

/**
 * 周目标跑步次数、实时跑步次数、周目标里程、实时跑步公里数以及周平均心率  - 显示状态
 * "oneWeekTimes": 周目标跑步次数
 * "oneWeekTimeLong": 跑步时长
 * "oneWeekDistance": 总公里数
 * "oneWeekAHR": 平均心率
 * "oneWeekAE": 平均AE
 * "oneWeekZaobo": 平均AE 一周内的上下浮动(差值 -、+)，因为限制是基于平均AE确定的
 * "oneWeekLoubo": 平均ppg漏博 周一到周日的漏博波
 */

public class WeekTotalEntity {
    /**
     * Weekly totals shown beside the per-day list; there is no field for oneWeekAE.
     */
    public int oneWeekTimes;
    public long oneWeekTimeLong;
    public float oneWeekDistance;
    public int oneWeekAHR;
    public int oneWeekZaobo;
    public int oneWeekLoubo;

}
