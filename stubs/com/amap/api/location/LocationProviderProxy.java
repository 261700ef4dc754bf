// Stand-in for the AMap SDK: location provider names.
package com.amap.api.location;

public class LocationProviderProxy {
	// 网络与GPS混合定位
	public static final String AMapNetwork = "lbs";
}
