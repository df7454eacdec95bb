// Stand-in for the location SDK's AMapLocation (com.amap.api.location): a position as AMapLocationClient hands
// it on from Android's LocationManager (latitude, longitude, speed, accuracy, altitude and time are those of the
// host's fix, via android.location.Location), with an error code (0 = OK) and the address fields the caller
// asked for (see AMapLocationClient for where they come from).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    /** The stand-in's error codes: no location permission; no GPS provider on this host. */
    public static final int ERROR_CODE_NO_PERMISSION = 12;
    public static final int ERROR_CODE_NO_PROVIDER = 13;
    /** A mock position while the option forbids them. */
    public static final int ERROR_CODE_MOCK = 15;

    /** GPS signal: unknown (no satellite count in the fix), bad (fewer than 4 satellites), good. */
    public static final int GPS_ACCURACY_UNKNOWN = -1;
    public static final int GPS_ACCURACY_BAD = 0;
    public static final int GPS_ACCURACY_GOOD = 1;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private String country = "", province = "", city = "", district = "", address = "", road = "", street = "",
            poiName = "";
    private int satellites;
    private int gpsAccuracyStatus = GPS_ACCURACY_UNKNOWN;

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    void setError(int code, String info) {
        this.errorCode = code;
        this.errorInfo = info;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddress() {
        return address;
    }

    public String getRoad() {
        return road;
    }

    public String getStreet() {
        return street;
    }

    public String getPoiName() {
        return poiName;
    }

    void setAddress(String country, String province, String city, String district, String street, String road,
                    String poiName, String address) {
        this.country = country;
        this.province = province;
        this.city = city;
        this.district = district;
        this.street = street;
        this.road = road;
        this.poiName = poiName;
        this.address = address;
    }

    public int getSatellites() {
        return satellites;
    }

    public int getGpsAccuracyStatus() {
        return gpsAccuracyStatus;
    }

    void setSatellites(int satellites, int gpsAccuracyStatus) {
        this.satellites = satellites;
        this.gpsAccuracyStatus = gpsAccuracyStatus;
    }
}
