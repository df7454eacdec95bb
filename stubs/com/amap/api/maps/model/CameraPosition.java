// Stand-in for the map SDK's CameraPosition (com.amap.api.maps.model): where the stand-in map looks (centre and
// zoom level), as the app last moved it.
package com.amap.api.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
