// Stand-in for the AMap SDK: a marker icon, kept as its drawable resource id.
package com.amap.api.maps.model;

public class BitmapDescriptor {
	final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
