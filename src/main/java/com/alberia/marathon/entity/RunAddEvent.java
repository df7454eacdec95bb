package com.alberia.marathon.entity;

/**
 * 轨迹图跑动的点
 */

public class RunAddEvent {
}
