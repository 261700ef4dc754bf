// Stand-in for the AMap SDK: the small list of real Lishui places that the place search, reverse geocoding and location stand-ins answer from.
package com.amap.api.services.core;

import java.util.ArrayList;
import java.util.List;

public class PlaceData {
	private static final String PROVINCE = "浙江省", CITY = "丽水市", DISTRICT = "莲都区";
	// 名称，纬度，经度，地址（均在丽水市莲都区）
	private static final Object[][] PLACES = {
		{ "丽水火车站", 28.4383, 119.9342, "解放街火车站广场" },
		{ "丽水汽车站", 28.4532, 119.9049, "中山街北" },
		{ "人民广场", 28.4600, 119.9251, "人民街" },
		{ "万象山公园", 28.4493, 119.9125, "万象街" },
		{ "应星楼", 28.4472, 119.9229, "大猷街" },
		{ "丽水学院", 28.4702, 119.8841, "学院路1号" },
		{ "丽水市人民政府", 28.4676, 119.9228, "花园路1号" },
		{ "丽水市人民医院", 28.4510, 119.9190, "大众街15号" },
		{ "丽水市中心医院", 28.4585, 119.9090, "括苍路289号" },
		{ "丽水中学", 28.4561, 119.9179, "中山街" },
		{ "白云森林公园", 28.4851, 119.9180, "白云山" },
		{ "南明山", 28.4301, 119.9049, "南明山街道" },
	};

	private static PoiItem item(int i) {
		Object[] p = PLACES[i];
		PoiItem poi = new PoiItem(String.valueOf(i), new LatLonPoint((Double) p[1], (Double) p[2]), (String) p[0], (String) p[3]);
		poi.adName = DISTRICT;
		poi.cityName = CITY;
		return poi;
	}

	// 名称或地址含关键字的地点；城市为空表示全国
	public static List<PoiItem> search(String keyword, String city) {
		List<PoiItem> found = new ArrayList<PoiItem>();
		if (city != null && city.length() > 0 && !CITY.contains(city) && !city.contains(CITY)) return found;
		for (int i = 0; i < PLACES.length; i++) {
			if (((String) PLACES[i][0]).contains(keyword) || ((String) PLACES[i][3]).contains(keyword)) found.add(item(i));
		}
		return found;
	}

	// 离该点最近的地点，超出 maxMetres 返回 null
	public static PoiItem nearest(double lat, double lon, double maxMetres) {
		int best = -1;
		double bestD = maxMetres;
		for (int i = 0; i < PLACES.length; i++) {
			double dLat = (Double) PLACES[i][1] - lat, dLon = ((Double) PLACES[i][2] - lon) * Math.cos(Math.toRadians(lat));
			double d = 111195 * Math.hypot(dLat, dLon);
			if (d <= bestD) {
				best = i;
				bestD = d;
			}
		}
		return best < 0 ? null : item(best);
	}

	public static String address(PoiItem p) {
		return PROVINCE + p.getCityName() + p.getAdName() + p.getSnippet();
	}
}
