// Stand-in for the Baidu map SDK's coordinate converter: spherical Mercator projection
// (R = 6378137 m) of a latitude/longitude.
package com.baidu.mapapi.model;

import com.baidu.mapapi.model.inner.GeoPoint;

public class CoordUtil {
    private static final double R = 6378137;

    public static GeoPoint ll2mc(LatLng ll) {
        double x = R * Math.toRadians(ll.longitude);
        double y = R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(ll.latitude) / 2));
        return new GeoPoint(y, x);
    }
}
