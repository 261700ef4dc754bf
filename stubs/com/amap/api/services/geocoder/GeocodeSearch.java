// Stand-in for the AMap SDK: reverse geocoding to the nearest stand-in Lishui place's address, answered on the main thread.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceData;

public class GeocodeSearch {
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		// With Double.MAX_VALUE as the limit, any point gets the nearest Lishui place's address,
		// while AMap looks up the real one.
		String address = PlaceData.address(PlaceData.nearest(query.point.getLatitude(), query.point.getLongitude(), Double.MAX_VALUE));
		final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(address));
		final OnGeocodeSearchListener l = listener;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (l != null) l.onRegeocodeSearched(result, 0);
		});
	}

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}
}
