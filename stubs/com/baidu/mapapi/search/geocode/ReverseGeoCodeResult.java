// Stand-in for the Baidu search SDK's reverse geocoding result: the address of a point.
package com.baidu.mapapi.search.geocode;

public class ReverseGeoCodeResult {
    private final String address;

    ReverseGeoCodeResult(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
