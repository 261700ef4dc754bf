// Stand-in for the AMap SDK: a line on an AMap (nothing is drawn; it keeps its options).
package com.amap.api.maps.model;

public class Polyline {
	final PolylineOptions options;

	// 由 AMap.addPolyline 创建
	public Polyline(PolylineOptions options) {
		this.options = options;
	}
}
