// Stand-in for the location SDK's AMapLocationListener (com.amap.api.location): receives each position (or
// error) from an AMapLocationClient, on the main thread.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
