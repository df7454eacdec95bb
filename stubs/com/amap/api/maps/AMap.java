// Stand-in for the map SDK's AMap (com.amap.api.maps): the map behind a TextureMapView. Nothing is drawn (the
// view shows a plain background for the map type); the map keeps what the app gives it so it can be read back:
// the camera, the markers and lines added, the map type, the my-location settings and the UI settings.
// Callbacks (map loaded, screenshot) come on the main thread.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    /** Zoom levels the map can show; a single point is fitted at the largest. */
    static final float MIN_ZOOM = 3f, MAX_ZOOM = 19f;

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }

    private final TextureMapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationStyle myLocationStyle;
    private OnMapLoadedListener onMapLoadedListener;

    AMap(TextureMapView view) {
        this.view = view;
    }

    /** The listener is told once the view has been created (TextureMapView.onCreate), on the main thread. */
    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        this.onMapLoadedListener = listener;
        if (view.isCreated()) {
            postLoaded();
        }
    }

    void postLoaded() {
        final OnMapLoadedListener listener = onMapLoadedListener;
        if (listener == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!view.isDestroyed() && listener == onMapLoadedListener) {
                    listener.onMapLoaded();
                }
            }
        });
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        this.mapType = type;
        view.showMapType(type);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        this.myLocationStyle = style;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    /** The markers on the map now, oldest first. */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    /** The lines on the map now, oldest first. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** Removes every marker and line. */
    public void clear() {
        for (Marker m : new ArrayList<>(markers)) {
            m.remove();
        }
        for (Polyline p : new ArrayList<>(polylines)) {
            p.remove();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    void setCameraPosition(CameraPosition camera) {
        this.camera = camera;
    }

    /**
     * A centre and zoom are taken as given. A box is centred, and zoomed (Web Mercator, 256-pixel world at
     * zoom 0) so that it fits the view less the padding; before the view has a size the zoom stays.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            if (update.target != null) {
                camera = new CameraPosition(update.target, clampZoom(update.zoom));
            }
            return;
        }
        LatLngBounds b = update.bounds;
        if (b.southwest == null) {
            return;
        }
        float zoom = camera.zoom;
        int w = view.getWidth() - 2 * update.padding, h = view.getHeight() - 2 * update.padding;
        if (w > 0 && h > 0) {
            double lngFraction = (b.northeast.longitude - b.southwest.longitude) / 360.0;
            double latFraction = (mercatorY(b.northeast.latitude) - mercatorY(b.southwest.latitude)) / (2 * Math.PI);
            double zx = lngFraction > 0 ? log2(w / 256.0 / lngFraction) : MAX_ZOOM;
            double zy = latFraction > 0 ? log2(h / 256.0 / latFraction) : MAX_ZOOM;
            zoom = clampZoom((float) Math.min(zx, zy));
        }
        camera = new CameraPosition(b.getCenter(), zoom);
    }

    /**
     * Answers on the main thread with a picture of the map view: its plain background at the view's size
     * (1x1 before it has one).
     */
    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                        Bitmap.Config.ARGB_8888);
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    view.draw(new Canvas(bitmap));
                } else {
                    bitmap.eraseColor(TextureMapView.backgroundOf(mapType));
                }
                listener.onMapScreenShot(bitmap);
            }
        });
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
