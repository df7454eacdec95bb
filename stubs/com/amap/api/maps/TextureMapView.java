// Stand-in for the map SDK's TextureMapView (com.amap.api.maps): the map view. The real one renders map tiles
// with native GL code; this one is a plain FrameLayout showing a flat colour for the map type, and holds the
// AMap that keeps what the app gives it. Its lifecycle calls mirror the host's: onCreate restores the camera
// saved by onSaveInstanceState and lets the map report "loaded"; onDestroy clears the map.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class TextureMapView extends FrameLayout {
    private static final String KEY_LAT = "amap.camera.lat", KEY_LNG = "amap.camera.lng", KEY_ZOOM = "amap.camera.zoom";

    private final AMap map = new AMap(this);
    private boolean created, resumed, destroyed;

    public TextureMapView(Context context) {
        super(context);
        showMapType(AMap.MAP_TYPE_NORMAL);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        showMapType(AMap.MAP_TYPE_NORMAL);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LAT)) {
            map.setCameraPosition(new CameraPosition(new LatLng(savedInstanceState.getDouble(KEY_LAT),
                    savedInstanceState.getDouble(KEY_LNG)), savedInstanceState.getFloat(KEY_ZOOM)));
        }
        if (!created) {
            created = true;
            map.postLoaded();
        }
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        resumed = false;
        map.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble(KEY_LAT, camera.target.latitude);
        outState.putDouble(KEY_LNG, camera.target.longitude);
        outState.putFloat(KEY_ZOOM, camera.zoom);
    }

    boolean isCreated() {
        return created;
    }

    boolean isDestroyed() {
        return destroyed;
    }

    public boolean isResumed() {
        return resumed;
    }

    void showMapType(int type) {
        setBackgroundColor(backgroundOf(type));
    }

    /** Flat colours standing in for the street map and the satellite picture. */
    static int backgroundOf(int type) {
        return type == AMap.MAP_TYPE_SATELLITE ? Color.rgb(0x4a, 0x5a, 0x44) : Color.rgb(0xf2, 0xef, 0xe9);
    }
}
