// Stand-in for the map SDK's CameraUpdate (com.amap.api.maps): a camera move, made by CameraUpdateFactory and
// applied by AMap.moveCamera: either a centre with a zoom level, or a box to fit with a padding in pixels.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
