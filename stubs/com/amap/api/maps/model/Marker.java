// Stand-in for the map SDK's Marker (com.amap.api.maps.model): a marker on the stand-in AMap; keeps its position,
// its icon options and its rotation (which the app's compass helper sets), and leaves the map on remove().
package com.amap.api.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> holder;
    private final MarkerOptions options;
    private LatLng position;
    private float rotateAngle;
    private boolean removed;

    /** holder: the map's list of them, which remove() takes this one out of. */
    public Marker(Collection<Marker> holder, MarkerOptions options) {
        this.holder = holder;
        this.options = options;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** The icon's rotation in degrees. */
    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            holder.remove(this);
        }
    }
}
