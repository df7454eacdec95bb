package com.alberia.marathon.entity;

import com.alberia.marathon.utils.CommonDataUtil;

import java.util.List;

public class EcAbnormalKm {

    public float distance;

    public int speed;
    /**
     * 最大心率
     */

    public String maxHeart;

    /**
     * 最小心率
     */

    public String minHeart;
    /**
     * 平均心率
     */

    public String averageHeart;

    public int abnormal;


    /**
     * Reads list positions 0-4 as distance, speed, max, min and average heart, then abnormal from
     * position 9 of a run's ten-slot rows (5 holds the beat total there) or position 5 of an
     * interval run's rows. With fewer than six entries nothing is set: numbers stay 0 and strings
     * stay null.
     */
    public EcAbnormalKm(List<String> list) {
        if (list.size() >= 6) {
            this.distance = CommonDataUtil.parseFloatValue(list.get(0));
            this.speed = CommonDataUtil.parseIntValue(list.get(1));
            this.maxHeart = list.get(2);
            this.minHeart = list.get(3);
            this.averageHeart = list.get(4);
            this.abnormal = CommonDataUtil.parseIntValue(list.get(list.size() > 9 ? 9 : 5));
        }
    }
}
