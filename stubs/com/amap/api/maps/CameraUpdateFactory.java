// Stand-in for the AMap SDK: builds camera changes.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class CameraUpdateFactory {
	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position, 0);
	}

	public static CameraUpdate zoomBy(float amount) {
		return new CameraUpdate(null, amount);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, 0, zoom);
	}

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return new CameraUpdate(new CameraPosition(target, zoom, 0, 0), 0);
	}
}
