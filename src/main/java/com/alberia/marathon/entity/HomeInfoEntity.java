package com.alberia.marathon.entity;

/**
 * "nowSpeed":0, 实时速度
 * "nowDistance":0,实时距离
 * "totalDistance":11.25,总累计公里数
 * "distanceChange":1, 公里数变化百分比（不足1米时为0 ，0-1KM时只返回整数位4）
 * "speedChange":2, 速度 变化百分比（需要算平均）UI 5
 * "lastData"： 上次数据 UI3
 */
public class HomeInfoEntity {
    /**
     * Speed and both change percentages are doubles; the distances are floats.
     */
    public double nowSpeed;
    public float nowDistance;
    public float totalDistance;
    public double distanceChange;
    public double speedChange;
    public HomeLastEntity lastData;
}
