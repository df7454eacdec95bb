package com.alberia.marathon.entity;

/**
 * 一次定位结果（MapFrag 把定位回调交给运动页面）
 */
public class MyLocation {
    private final double latitude;
    private final double longitude;
    /**
     * 米/秒
     */
    private final float speed;
    /**
     * 毫秒时间戳
     */
    private final long time;

    /**
     * Takes the whole fix as MapFrag reads it from the location client; the app only reads the
     * position, speed and time back, so only those are kept.
     */
    public MyLocation(double latitude, double longitude, String province, String city, String district,
                      String address, String country, String road, String poiName, String street,
                      int errorCode, String errorInfo, float accuracy, double altitude, float speed,
                      int gpsAccuracyStatus, int satellites, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getSpeed() {
        return speed;
    }

    public long getTime() {
        return time;
    }
}
