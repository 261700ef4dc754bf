/*
 * Process-wide singleton holding shared app state: the current location, route-planning endpoints
 * and results, the selected stop and line, cached bus lines and stops, saved routes and the
 * prebuilt route views. Callers read and write its public fields directly through getInstance().
 * It also keeps the server URL and helpers that convert between the AMap map and search coordinate
 * types.
 */
package com.dordero.lishuitransit.data;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.dordero.lishuitransit.view.RouteInfoPager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Common {
	public final static boolean USE_REAL_LOC = false;
	
	/**
	 * Read from the lishuitransit.server system property, falling back to the built-in address.
	 */
	public static String SERVER_URL = System.getProperty("lishuitransit.server", "http://203.0.113.10:8191/");
	public static int nearbyDistance = 500;
	private final static String DECODE_URL="http://restapi.amap.com/v3/assistant/coordinate/convert?locations=%f,%f&coordsys=gps&output=xml&key=YOUR_AMAP_KEY";

	public AMapLocation myPos;
	public LatLng routeStart; // 路线规划起点
	public LatLng routeEnd; // 路线规划终点
	public List<TransferData> routeResult; // 路线
	public int selectedPath = 0; // 选择的路径index
	public TransitData selectedTransit; // 公交站点/地铁站

	public LatLng searchCenter;
	public BusStopData currentStop;
	public BusLineData busline;// 当前线路信息
	public List<BusLineData> buslines; // 已缓存的路线信息
	public List<BusStopData> busStops = new ArrayList<BusStopData>(); // 站点信息
	public List<RouteSaveData> routeSaver;
	public List<RouteInfoPager> routeInfos; // 保存所有的乘车信息视图

	public String cityname = "丽水";
	public LatLng mapCenter = new LatLng(28.451251, 119.921613);
	public  boolean needJump = false;// 地图是否需要跳转到当前定位
	public boolean isRegistered=false;

	private static Common instance;

	private Common() {

	}

	/**
	 * Lazily creates the instance, checking again inside the lock so that a caller which waited
	 * does not create a second one.
	 */
	public static Common getInstance() {
		if (instance == null) {
			synchronized (Common.class) {
				if (instance == null) {
					instance = new Common();
				}
			}
		}
		return instance;
	}

	/**
	 * Linear search by ID; when buslines is null it creates an empty list and returns null, which
	 * addBusline relies on before adding.
	 */
	public BusLineData getBuslineDownloaded(int ID){
		if (this.buslines!=null) {
			Iterator<BusLineData> itlines=buslines.iterator();
			while (itlines.hasNext()) {
				BusLineData temp=itlines.next();
				if (temp.ID==ID) {
					return temp;
				}
			}
		}else {
			buslines=new ArrayList<BusLineData>();
		}
		return null;
	}
	
	public void addBusline(BusLineData data){
		if (data!=null) {
			// A line whose ID is already cached is not added again; null is ignored.
			if (getBuslineDownloaded(data.ID)==null) {
				buslines.add(data);
			}
		}
	}
	
	public void updateCurrentStopLines(){
		if (currentStop!=null) {
			List<BusLineData> lines = currentStop.lines;
		}
	}
	
	public LatLng changeCoordinate(LatLng org){
		return org;
	}

	public static LatLonPoint convertToLatLonPoint(LatLng latlon) {
		// Both types take latitude first and longitude second.
		return new LatLonPoint(latlon.latitude, latlon.longitude);
	}

	public static LatLng convertToLatLng(LatLonPoint latLonPoint) {
		return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
	}
}
