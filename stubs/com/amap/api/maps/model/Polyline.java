// Stand-in for the map SDK's Polyline (com.amap.api.maps.model): a line on the stand-in AMap; leaves the map on
// remove().
package com.amap.api.maps.model;

import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> holder;
    private final PolylineOptions options;
    private boolean removed;

    /** holder: the map's list of them, which remove() takes this one out of. */
    public Polyline(Collection<Polyline> holder, PolylineOptions options) {
        this.holder = holder;
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public PolylineOptions getOptions() {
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
