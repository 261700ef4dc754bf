// Stand-in for the AMap SDK: a camera change (new position and/or zoom step or level), zoom kept in [3,19].
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class CameraUpdate {
	private final CameraPosition to;
	private final float zoomBy;
	private final float zoomTo;

	CameraUpdate(CameraPosition to, float zoomBy) {
		this(to, zoomBy, Float.NaN);
	}

	// zoomTo 为 NaN 时按 zoomBy 增减，否则直接设为该级别
	CameraUpdate(CameraPosition to, float zoomBy, float zoomTo) {
		this.to = to;
		this.zoomBy = zoomBy;
		this.zoomTo = zoomTo;
	}

	CameraPosition apply(CameraPosition now) {
		CameraPosition p = to != null ? to : now;
		float zoom = Float.isNaN(zoomTo) ? p.zoom + zoomBy : zoomTo;
		return new CameraPosition(p.target, Math.max(3, Math.min(19, zoom)), p.tilt, p.bearing);
	}
}
