// Stand-in for the AMap SDK: screen pixel <-> LatLng by Web-Mercator (256px tiles) around the camera centre.
package com.amap.api.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
	private final double size, cx, cy, w, h;

	/**
	 * Only target and zoom are read; tilt and bearing are ignored, while AMap's projection follows
	 * a tilted or rotated camera.
	 */
	Projection(CameraPosition camera, int width, int height) {
		size = 256 * Math.pow(2, camera.zoom);
		cx = x(camera.target.longitude);
		cy = y(camera.target.latitude);
		w = width;
		h = height;
	}

	public LatLng fromScreenLocation(Point p) {
		return fromScreen(p.x, p.y);
	}

	LatLng fromScreen(double sx, double sy) {
		double x = cx + sx - w / 2, y = cy + sy - h / 2;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))), x / size * 360 - 180);
	}

	PointF toScreen(LatLng ll) {
		return new PointF((float) (x(ll.longitude) - cx + w / 2), (float) (y(ll.latitude) - cy + h / 2));
	}

	private double x(double lon) {
		return (lon + 180) / 360 * size;
	}

	private double y(double lat) {
		double r = Math.toRadians(lat);
		return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * size;
	}
}
