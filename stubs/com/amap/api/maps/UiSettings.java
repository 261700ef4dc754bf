// Stand-in for the AMap SDK: the map's on-screen controls; the settings are only stored.
package com.amap.api.maps;

public class UiSettings {
	boolean compass, scale, myLocationButton;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setScaleControlsEnabled(boolean enabled) {
		scale = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}
}
