// Stand-in for the AMap SDK: global map settings (the offline-map directory).
package com.amap.api.maps;

public class MapsInitializer {
	// 离线地图目录，空串表示没有
	public static String sdcardDir = "";
}
