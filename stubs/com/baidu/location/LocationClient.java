// Stand-in for the Baidu location SDK's client: reports the device's last known GPS fix
// (Android's LocationManager, GPS provider) to the registered listeners on the main looper.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /** Reports the GPS provider's last known fix, if there is one, after this call returns. */
    public void start() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // No fix means no callback here; the real client still reports, with an error location
        // type.
        if (fix == null) {
            return;
        }
        final BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    /** Drops the deliveries not yet made. */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
