package com.alberia.marathon.entity;

/**
 * "everydayTotalTimes": 总跑步次数
 * "everydayTotalTimeLong": 总时长
 * "everydayTotalDistance": 总公里数
 * "everydayTotalAHR": 平均心率
 * "everydayTotalAE": 平均AE
 * "everydayTotalZaobo": 平均ppg早搏 周一到周日的早搏波
 * "everydayTotalLoubo": 平均ppg漏博 周一到周日的漏博波
 */

public class WeekInfoEntity {

    /**
     * Shared by the week and month lists. It has no date or AE field, so list position gives the
     * period.
     */
    public int everydayTotalTimes;
    public long everydayTotalTimeLong;
    public double everydayTotalDistance;
    public int everydayTotalAHR;
    public int everydayTotalZaobo;
    public int everydayTotalLoubo;

}
