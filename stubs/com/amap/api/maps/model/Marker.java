// Stand-in for the AMap SDK: a marker on an AMap; keeps its position, attached object and info-window state.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Marker {
	private final AMap map;
	private final MarkerOptions options;
	private LatLng position;
	private Object object;
	private boolean visible = true;

	// 由 AMap.addMarker 创建
	public Marker(AMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
		this.position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	/**
	 * An open info window stays where it was, while AMap's moves with the marker.
	 */
	public void setPosition(LatLng position) {
		this.position = position;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	// AMap 点击判断和默认信息窗用
	public String getTitle() {
		return options.title;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible) map.hideInfoWindow(this);
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}

	public void destroy() {
		map.removeMarker(this);
	}
}
