/*
 * Base record for a saved favourite, either a bus line or a bike station. Its identity is the type
 * plus the id pair. Position, display name, extra text, time and a checked flag travel along with
 * it.
 */
package com.dordero.lishuitransit.data;

import com.amap.api.maps.model.LatLng;

/**
 * 收藏数据基类：公交收藏 id 为站点、id2 为线路；自行车收藏 id 为租赁点。
 * 类型与 id、id2 都相同即视为同一收藏。
 */
public class FavData {
	public final static int TYPE_BUSLINE = 0;
	public final static int TYPE_BIKESHARE = 1;

	public int id;
	public int id2;
	public int type;
	public double lon;
	public double lat;
	public String name = "";
	public String addition = "";
	public String time = "";
	private boolean checked = false;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddition() {
		return addition;
	}

	public void setAddition(String addition) {
		this.addition = addition;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public LatLng getLatLng() {
		return new LatLng(lat, lon);
	}

	/**
	 * Equality uses type, id and id2 only. Two records with different names or coordinates but the
	 * same keys are equal, so a set keeps just one of them.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof FavData)) return false;
		FavData other = (FavData) obj;
		return type == other.type && id == other.id && id2 == other.id2;
	}

	@Override
	public int hashCode() {
		// Mixes the same three fields that equals uses. For example, type 1, id 20, id2 0 gives
		// (1*31+20)*31+0 = 1581.
		return (type * 31 + id) * 31 + id2;
	}
}
