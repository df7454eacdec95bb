/*
 * Turns a map marker to follow the phone's compass heading. The constructor looks up the
 * orientation sensor once, and registerSensorListener starts events into onSensorChanged. That
 * method drops events that come too soon or change too little, adds the screen's rotation from
 * getScreenRotationAngle, folds the sum into -180..180 and rotates whichever marker
 * setCurrentMarker last set. The fields lastTime and angle hold the last applied update between
 * events.
 */
package com.alberia.marathon.ui.run;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.amap.api.maps.model.Marker;

/**
 * 方向传感器：按手机朝向旋转地图上的定位图标
 */
public class SensorEventHelper implements SensorEventListener {

    /**
     * Updates closer together than this are dropped.
     */
    private static final long MIN_INTERVAL_MS = 100;
    /**
     * Turns smaller than this many degrees are not applied.
     */
    private static final float MIN_TURN_DEGREES = 3f;

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final Context context;
    private long lastTime;
    private float angle;
    private Marker marker;

    public SensorEventHelper(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // This is null when there is no sensor service or the device has no orientation sensor,
        // and registerSensorListener then does nothing.
        sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    /**
     * Registering twice is harmless: the manager keeps one registration per listener.
     */
    public void registerSensorListener() {
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unRegisterSensorListener() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * The marker to turn; null stops turning.
     */
    public void setCurrentMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        if (now - lastTime < MIN_INTERVAL_MS || event.sensor.getType() != Sensor.TYPE_ORIENTATION) {
            return;
        }
        // values[0] is the azimuth of the device's natural orientation; the screen may be turned.
        float heading = (event.values[0] + getScreenRotationAngle()) % 360;
        // Java's % keeps the sign of the dividend, so before this folding the sum lies in
        // -360..360. For example, azimuth 350 with the screen at ROTATION_90 gives 440 % 360 = 80,
        // which stays 80, and the marker is turned to 280.
        if (heading > 180) {
            heading -= 360;
        } else if (heading < -180) {
            heading += 360;
        }
        if (Math.abs(angle - heading) < MIN_TURN_DEGREES) {
            return;
        }
        // A NaN heading fails the 3-degree test above, so it reaches this line and is stored as 0.
        angle = Float.isNaN(heading) ? 0 : heading;
        // Only an applied turn restarts the 100 ms wait; a skipped small turn leaves lastTime as
        // it was.
        lastTime = now;
        if (marker != null) {
            // The map turns markers counter-clockwise, the azimuth grows clockwise.
            marker.setRotateAngle(360 - angle);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private int getScreenRotationAngle() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager == null ? null : windowManager.getDefaultDisplay();
        if (display == null) {
            return 0;
        }
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return -90;
            default:
                return 0;
        }
    }
}
