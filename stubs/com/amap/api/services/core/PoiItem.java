// Stand-in for the AMap SDK: a place (name, point, address, district, city, type).
package com.amap.api.services.core;

public class PoiItem {
	private final LatLonPoint point;
	private final String title, snippet;
	String adName, cityName;
	private String typeDes = "";

	public PoiItem(String id, LatLonPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public String getAdName() {
		return adName;
	}

	public String getCityName() {
		return cityName;
	}

	public String getTypeDes() {
		return typeDes;
	}

	public void setTypeDes(String typeDes) {
		this.typeDes = typeDes;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}
}
