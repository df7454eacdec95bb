package com.alberia.marathon.entity;

import java.util.List;

/**
 * {
 "oneMonthTotalDatas":{
 "oneMonthTimes":8,
 "oneMonthTimeLong":"04:25:13",
 "oneMonthDistance":25.17,
 "oneMonthAHR":0,
 "oneMonthAE":0,
 "oneMonthZaobo":12.5,
 "oneMonthLoubo":10.0,
 },
 "oneMonthEverydayDatas":[//每个月以周为单位
 //1-4
 {
 "everydayTotalTimes":3,
 "everydayTotalTimeLong":"02:10:57",
 "everydayTotalDistance":17.63,
 "everydayTotalAHR":0,
 "everydayTotalAE":0,
 "everydayTotalZaobo":11.1,
 "everydayTotalLoubo":7.8,
 },
 //5-11
 {
 "everydayTotalTimes":2,
 "everydayTotalTimeLong":"01:02:13",
 "everydayTotalDistance":8.66,
 "everydayTotalAHR":0,
 "everydayTotalAE":0,
 "everydayTotalZaobo":21.4,
 "everydayTotalLoubo":15.4,
 },
 //12-18
 {
 "everydayTotalTimes":1,
 "everydayTotalTimeLong":"00:18:74",
 "everydayTotalDistance":3.79,
 "everydayTotalAHR":0,
 "everydayTotalAE":0,
 "everydayTotalZaobo":52.3,
 "everydayTotalLoubo":47.7,
 },
 //19-25
 {
 "everydayTotalTimes":2,
 "everydayTotalTimeLong":"00:13:29",
 "everydayTotalDistance":1.99,
 "everydayTotalAHR":0,
 "everydayTotalAE":0,
 "everydayTotalZaobo":95.1,
 "everydayTotalLoubo":94.7,
 },
 //26-30，4个
 {
 "everydayTotalTimes":0,
 "everydayTotalTimeLong":"00:00:00",
 "everydayTotalDistance":0,
 "everydayTotalAHR":0,
 "everydayTotalAE":0,
 "everydayTotalZaobo":0,
 "everydayTotalLoubo":0,
 },
 ],
 }
 */

public class MonthEntity {
    public MonthTotalEntity oneMonthTotalDatas;

    /**
     * Holds one entry per week range of the month, in order. The sample shows five, the last
     * covering the leftover days. WeekInfoEntity has no date field, so position alone identifies
     * the range.
     */
    public List<WeekInfoEntity> oneMonthEverydayDatas;
}
