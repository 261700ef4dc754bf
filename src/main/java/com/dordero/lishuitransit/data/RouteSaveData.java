/*
 * Route-history entry holding a name, extra text and coordinates, stored by PrefsHelper in slots 1
 * to 5.
 */
package com.dordero.lishuitransit.data;

public class RouteSaveData{
	public String name;
	public String addition;
	public double lat;
	public double lon;

	/**
	 * Longitude comes before latitude here.
	 */
	public RouteSaveData(String name, String addr, double lon, double lat) {
		this.name = name;
		this.lat = lat;
		this.lon = lon;
		this.addition = addr;
	}

	public RouteSaveData() {

	}
}
