// Stand-in for the AMap SDK: location client over Android's LocationManager (GPS and network), fixes handed on as AMapLocation on the main thread; with both providers off the location fails and null is handed on.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	private final LocationManager manager;
	private final Map<AMapLocationListener, LocationListener> subscriptions = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	// provider 为 "lbs" 时同时用GPS和网络；每个定位都交出，不按时间和距离过滤
	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		final LocationListener sub = new LocationListener() {
			@Override
			public void onLocationChanged(Location fix) {
				listener.onLocationChanged(new AMapLocation(fix));
			}

			// GPS和网络都关闭时定位失败
			@Override
			public void onProviderDisabled(String p) {
				if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					listener.onLocationChanged((AMapLocation) null);
			}
		};
		subscriptions.put(listener, sub);
		Location last = null;
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (!manager.getAllProviders().contains(p)) continue;
			manager.requestLocationUpdates(p, 0, 0, sub, Looper.getMainLooper());
			Location known = manager.getLastKnownLocation(p);
			if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
		}
		final Location first = last;
		if (first != null) new Handler(Looper.getMainLooper()).post(() -> {
			if (subscriptions.get(listener) == sub) sub.onLocationChanged(first);
		});
	}

	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		requestLocationUpdates(provider, minTime, minDistance, listener);
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener sub = subscriptions.remove(listener);
		if (sub != null) manager.removeUpdates(sub);
	}

	// 总是同时订阅GPS
	public void setGpsEnable(boolean enable) {
	}

	public void destroy() {
		for (LocationListener sub : subscriptions.values()) manager.removeUpdates(sub);
		subscriptions.clear();
	}

	public void destory() {
		destroy();
	}
}
