package com.alberia.marathon.entity;

import java.util.List;

/**
 * "oneWeekEverydayDatas":[//每一周是以每一天为单位
 * //星期天-6
 * {
 * "everydayTotalTimes":2,
 * "everydayTotalTimeLong":"00:19:20",
 * "everydayTotalDistance":3.95,
 * "everydayTotalAHR":0,
 * "everydayTotalAE":0,
 * "everydayTotalZaobo":90.0,
 * "everydayTotalLoubo":84.6,
 * },
 * //星期1-0
 * {
 * "everydayTotalTimes":1,
 * "everydayTotalTimeLong":"00:15:00",
 * "everydayTotalDistance":2.96,
 * "everydayTotalAHR":0,
 * "everydayTotalAE":0,
 * "everydayTotalZaobo":100.0,
 * "everydayTotalLoubo":100.0,
 * },
 * //星期2-0
 * {
 * "everydayTotalTimes":0,
 * "everydayTotalTimeLong":"00:00:00",
 * "everydayTotalDistance":0,
 * "everydayTotalAHR":0,
 * "everydayTotalAE":0,
 * "everydayTotalZaobo":0,
 * "everydayTotalLoubo":0,
 * },
 * //星期3-0
 * {
 * "everydayTotalTimes":3,
 * "everydayTotalTimeLong":"00:26:34",
 * "everydayTotalDistance":5.62,
 * "everydayTotalAHR":0,
 * "everydayTotalAE":0,
 * "everydayTotalZaobo":33.3,
 * "everydayTotalLoubo":25.0,
 * },
 * //星期3-1
 * {
 * "everydayTotalTimes":2,
 * "everydayTotalTimeLong":"00:32:23",
 * "everydayTotalDistance":6.66,
 * "everydayTotalAHR":0,
 * "everydayTotalAE":0,
 * "everydayTotalZaobo":50.0,
 * "everydayTotalLoubo":45.0,
 * },
 * //今日
 * 星期4-0
 * {
 * "everydayTotalTimes":0,
 * "everydayTotalTimeLong":"00:00:00",
 * "everydayTotalDistance":0,
 * "everydayTotalAHR":0,
 * "everydayTotalAE":0,
 * "everydayTotalZaobo":0,
 * "everydayTotalLoubo":0,
 * },
 * //未到的日期
 * 星期5-0
 * {
 * "everydayTotalTimes":0,
 * "everydayTotalTimeLong":"00:00:00",
 * "everydayTotalDistance":0,
 * "everydayTotalAHR":0,
 * "everydayTotalAE":0,
 * "everydayTotalZaobo":0,
 * "everydayTotalLoubo":0,
 * },
 * ],
 */

public class WeekEntity {
    public WeekTotalEntity oneWeekTotalDatas;
    /**
     * Day entries in list order. The sample lists seven, starting from Sunday, with today and
     * later days zero-filled. WeekInfoEntity has no date field, so the index identifies the day.
     */
    public List<WeekInfoEntity> oneWeekEverydayDatas;
}
