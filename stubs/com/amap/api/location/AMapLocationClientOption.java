// Stand-in for the location SDK's AMapLocationClientOption (com.amap.api.location): how an AMapLocationClient
// locates. The stand-in acts on: interval (ms between GPS updates asked of LocationManager), onceLocation
// (stop after the first position), needAddress (fill the address fields), locationCacheEnable (hand on the
// host's last known position at start) and mockEnable (accept mock positions). The other settings are
// accepted and have no effect: the stand-in always uses the GPS provider and no network.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    public enum AMapLocationProtocol {
        HTTP
    }

    private long interval = 2000;
    private boolean needAddress = true, onceLocation, locationCacheEnable = true, mockEnable = true;

    public static void setLocationProtocol(AMapLocationProtocol protocol) {
    }

    /** Milliseconds between positions; values under 1000 count as 1000. */
    public AMapLocationClientOption setInterval(long interval) {
        this.interval = Math.max(1000, interval);
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    public boolean isNeedAddress() {
        return needAddress;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }

    /** Whether the host's last known position is handed on at start. */
    public AMapLocationClientOption setLocationCacheEnable(boolean locationCacheEnable) {
        this.locationCacheEnable = locationCacheEnable;
        return this;
    }

    public boolean isLocationCacheEnable() {
        return locationCacheEnable;
    }

    /** When false, a position from a mock provider arrives as an error (ERROR_CODE_MOCK). */
    public AMapLocationClientOption setMockEnable(boolean mockEnable) {
        this.mockEnable = mockEnable;
        return this;
    }

    public boolean isMockEnable() {
        return mockEnable;
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public AMapLocationClientOption setHttpTimeOut(long httpTimeOut) {
        return this;
    }

    public AMapLocationClientOption setGpsFirst(boolean gpsFirst) {
        return this;
    }

    public AMapLocationClientOption setOnceLocationLatest(boolean onceLocationLatest) {
        return this;
    }

    public AMapLocationClientOption setSensorEnable(boolean sensorEnable) {
        return this;
    }

    public AMapLocationClientOption setWifiScan(boolean wifiScan) {
        return this;
    }
}
