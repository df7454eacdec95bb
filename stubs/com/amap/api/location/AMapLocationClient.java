// Stand-in for the location SDK's AMapLocationClient (com.amap.api.location). The real client needs a key and
// the vendor's servers; this one hands on to Android's LocationManager: startLocation asks the GPS provider for
// updates every option interval on the main looper (and, if the option allows cached positions, first hands on
// the host's last known GPS position), and each position reaches the listener, on the main thread, as an
// AMapLocation with error code 0. A fix without speed gets the speed from the distance and time to the
// previous fix. The address fields come from system properties (no reverse geocoding here):
// amap.country (default 中国), amap.province (default 北京市), amap.city (default 北京市), amap.district (default
// 东城区), amap.street, amap.road, amap.poiName (default empty) and amap.address (default province, city when it
// differs from the province, district and street run together).
// Background location (enableBackgroundLocation) posts the given notification under the given id;
// disableBackgroundLocation(true) cancels it.
package com.amap.api.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

public class AMapLocationClient {
    private final Context context;
    private final LocationManager locationManager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;
    private Location previous;
    private int notificationId;

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Takes effect at once if location is running (updates are asked again with the new interval). */
    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option == null ? new AMapLocationClientOption() : option;
        if (started) {
            stopLocation();
            startLocation();
        }
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        if (started) {
            return;
        }
        started = true;
        try {
            if (locationManager == null) {
                throw new IllegalArgumentException("no LocationManager");
            }
            if (option.isLocationCacheEnable()) {
                final Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            deliver(last);
                        }
                    });
                }
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.getInterval(), 0f,
                    gpsListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            started = false;
            fail(AMapLocation.ERROR_CODE_NO_PERMISSION, "缺少定位权限: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            started = false;
            fail(AMapLocation.ERROR_CODE_NO_PROVIDER, "没有GPS定位: " + e.getMessage());
        }
    }

    public void stopLocation() {
        if (!started) {
            return;
        }
        started = false;
        main.removeCallbacksAndMessages(null);
        if (locationManager != null) {
            locationManager.removeUpdates(gpsListener);
        }
    }

    public void enableBackgroundLocation(int id, Notification notification) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && notification != null) {
            nm.notify(id, notification);
            notificationId = id;
        }
    }

    public void disableBackgroundLocation(boolean removeNotification) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (removeNotification && nm != null && notificationId != 0) {
            nm.cancel(notificationId);
            notificationId = 0;
        }
    }

    private void fail(final int code, final String info) {
        main.post(new Runnable() {
            @Override
            public void run() {
                AMapLocation error = new AMapLocation(LocationManager.GPS_PROVIDER);
                error.setError(code, info);
                error.setTime(System.currentTimeMillis());
                if (listener != null) {
                    listener.onLocationChanged(error);
                }
            }
        });
    }

    private void deliver(Location fix) {
        if (!started) {
            return;
        }
        AMapLocation location = new AMapLocation(fix);
        if (!option.isMockEnable() && fix.isFromMockProvider()) {
            location.setError(AMapLocation.ERROR_CODE_MOCK, "模拟位置");
        } else {
            if (!fix.hasSpeed() && previous != null && fix.getTime() > previous.getTime()) {
                location.setSpeed(previous.distanceTo(fix) * 1000f / (fix.getTime() - previous.getTime()));
            }
            previous = fix;
            Bundle extras = fix.getExtras();
            int satellites = extras == null ? 0 : extras.getInt("satellites", 0);
            location.setSatellites(satellites, satellites <= 0 ? AMapLocation.GPS_ACCURACY_UNKNOWN
                    : satellites < 4 ? AMapLocation.GPS_ACCURACY_BAD : AMapLocation.GPS_ACCURACY_GOOD);
            if (option.isNeedAddress()) {
                String province = System.getProperty("amap.province", "北京市");
                String city = System.getProperty("amap.city", "北京市");
                String district = System.getProperty("amap.district", "东城区");
                String street = System.getProperty("amap.street", "");
                String address = System.getProperty("amap.address",
                        province + (Objects.equals(city, province) ? "" : city) + district + street);
                location.setAddress(System.getProperty("amap.country", "中国"), province, city, district, street,
                        System.getProperty("amap.road", ""), System.getProperty("amap.poiName", ""), address);
            }
        }
        if (option.isOnceLocation() && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            stopLocation();
        }
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
