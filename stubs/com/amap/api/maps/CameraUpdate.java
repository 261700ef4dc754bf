// Stand-in for the AMap SDK: a camera change (new position and/or zoom step), zoom kept in [3,19].
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class CameraUpdate {
	private final CameraPosition to;
	private final float zoomBy;

	CameraUpdate(CameraPosition to, float zoomBy) {
		this.to = to;
		this.zoomBy = zoomBy;
	}

	CameraPosition apply(CameraPosition now) {
		CameraPosition p = to != null ? to : now;
		return new CameraPosition(p.target, Math.max(3, Math.min(19, p.zoom + zoomBy)), p.tilt, p.bearing);
	}
}
