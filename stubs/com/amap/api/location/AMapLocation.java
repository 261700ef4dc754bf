// Stand-in for the AMap SDK: a location fix with city and address taken from the stand-in place list (within 30 km).
package com.amap.api.location;

import android.location.Location;

import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;

public class AMapLocation extends Location {
	private String city = "";
	private String address = "";

	public AMapLocation(Location fix) {
		super(fix);
		PoiItem p = PlaceData.nearest(fix.getLatitude(), fix.getLongitude(), 30000);
		if (p != null) {
			city = p.getCityName();
			address = PlaceData.address(p);
		}
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
