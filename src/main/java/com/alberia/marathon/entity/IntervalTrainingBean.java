/*
 * Holds three int values for an interval-training segment: speed, stride and heart-rate
 * variability, all set once through the constructor.
 */
package com.alberia.marathon.entity;

/**
 * 间歇训练：速度，步幅，心率变异数据封装
 */

public class IntervalTrainingBean {

    public int speedAV;
    public int strideAV;
    public int hrvAV;

    public IntervalTrainingBean(int speedAV, int strideAV, int hrvAV) {
        this.speedAV = speedAV;
        this.strideAV = strideAV;
        this.hrvAV = hrvAV;
    }
}
