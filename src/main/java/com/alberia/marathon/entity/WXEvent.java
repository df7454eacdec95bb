package com.alberia.marathon.entity;

/**
 * 微信  获取code
 */

public class WXEvent {
    /**
     * No constructor sets it, so it is null until assigned.
     */
    public String code;
}
