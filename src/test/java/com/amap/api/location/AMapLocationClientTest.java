package com.amap.api.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The run's track (MapFrag) and the home city (MainAct) come from the host's GPS through AMapLocationClient. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AMapLocationClientTest {
    private final List<AMapLocation> received = new ArrayList<>();

    private AMapLocationClient client(AMapLocationClientOption option) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AMapLocationClient client = new AMapLocationClient(app);
        client.setLocationOption(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                received.add(location);
            }
        });
        return client;
    }

    private static Location fix(double lat, double lng, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(time);
        l.setElapsedRealtimeNanos(time * 1_000_000L);
        return l;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** MapFrag's options: every 8 s, with address, no cached position; each host fix reaches the listener. */
    @Test
    public void hostPositionsReachTheRunMap() {
        AMapLocationClient client = client(new AMapLocationClientOption().setInterval(8000).setNeedAddress(true)
                .setOnceLocation(false).setLocationCacheEnable(false));
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(39.0, 116.0, 1000));
        client.startLocation();
        assertEquals(8000, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0)
                .getIntervalMillis());
        Location first = fix(39.9, 116.4, 10_000);
        first.setSpeed(3f);
        shadowOf(locationManager()).simulateLocation(first);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // No speed from the host: 100 m north in 20 s gives 5 m/s.
        shadowOf(locationManager()).simulateLocation(fix(39.9 + 100 / 111195.0, 116.4, 30_000));
        ShadowLooper.idleMainLooper();

        assertEquals(2, received.size()); // not the cached position
        AMapLocation a = received.get(0);
        assertEquals(0, a.getErrorCode());
        assertEquals(39.9, a.getLatitude(), 1e-9);
        assertEquals(116.4, a.getLongitude(), 1e-9);
        assertEquals(3f, a.getSpeed(), 1e-6);
        assertEquals("北京市", a.getCity());
        assertEquals(5f, received.get(1).getSpeed(), 0.05);

        client.stopLocation();
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        shadowOf(locationManager()).simulateLocation(fix(40.0, 116.5, 60_000));
        ShadowLooper.idleMainLooper();
        assertEquals(2, received.size());
    }

    /** MainAct's once-location: the host's last known position answers, then updates stop. */
    @Test
    public void onceLocationAnswersWithLastKnownAndStops() {
        System.setProperty("amap.city", "上海市");
        try {
            AMapLocationClient client = client(new AMapLocationClientOption().setOnceLocation(true));
            shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.2, 121.5, 1000));
            client.startLocation();
            ShadowLooper.idleMainLooper();
            assertEquals(1, received.size());
            assertEquals("上海市", received.get(0).getCity());
            assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        } finally {
            System.clearProperty("amap.city");
        }
    }
}
