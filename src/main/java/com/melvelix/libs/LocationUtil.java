/*
 * Builds Baidu location clients for a single fix. createLocationClient turns GPS on, sets the
 * "bd09ll" coordinate type and a scan span of 0, and registers the listener. The LocationListener
 * overload wraps the callback in an adapter. On the first non-null location, the adapter stops the
 * client and then forwards the location. The returned client is not started here.
 */
package com.melvelix.libs;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationUtil {



	private static class MyLocationListenner implements BDLocationListener {
		/**
		 * Filled in by createLocationClient after construction; while it is null, results are
		 * still forwarded but the client is not stopped.
		 */
		LocationClient locationClient;
		LocationListener listener;
		
		
		public MyLocationListenner(LocationListener listener) {
			super();
			this.listener = listener;
		}


		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}

			if (locationClient != null) {
				locationClient.stop();
			}

			if (listener != null) {
				listener.onReceiveLocation(location);
			}
		}


		public void onReceivePoi(BDLocation location) {
		}
	}
	
	
public static LocationClient createLocationClient(Context context, BDLocationListener listener) {
	LocationClient mLocClient = new LocationClient(context);
	if (listener != null && listener instanceof MyLocationListenner) {
		((MyLocationListenner)listener).locationClient = mLocClient;
	}
	mLocClient.registerLocationListener(listener);
	
	LocationClientOption option = new LocationClientOption();
	
	option.setOpenGps(true); // 开启GPS
	option.setCoorType("bd09ll"); // bd09ll，合适规则显示
	option.setScanSpan(0);
	
	// 定位结果的时间间隔:仅在定时定位模式下生效。
	mLocClient.setLocOption(option);
	
	return mLocClient;
}


public static LocationClient createLocationClient(Context context, LocationListener listener) {
	return  createLocationClient(context, new MyLocationListenner(listener));
}


public static interface LocationListener {
	public void onReceiveLocation(BDLocation location);
}
}
