// Stand-in for the AMap SDK: makes marker icons; needs no Context, it only keeps the resource id.
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
