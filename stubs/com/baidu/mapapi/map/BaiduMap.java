// Stand-in for the Baidu map SDK's map controller: keeps the status the map was last moved to,
// starting centred on Beijing at zoom 12.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12);

    public MapStatus getMapStatus() {
        return status;
    }

    /**
     * Applied at once here; the real map animates the move.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        status = update.status;
    }
}
