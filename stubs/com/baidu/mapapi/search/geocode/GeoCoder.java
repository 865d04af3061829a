// Stand-in for the Baidu search SDK's geocoder (an online geocoding service): answers a reverse
// geocode on the main looper, after the call returns, with an address made from the coordinates.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option.location == null) {
            return false;
        }
        LatLng ll = option.location;
        // Always succeeds here; the real service can answer with an error.
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(
                String.format("北纬%.5f, 东经%.5f", ll.latitude, ll.longitude));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    /** Drops the answers not yet delivered; none come after this. */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
