/*
 * Keeps one shared listener that, once init is called with a context, asks the location SDK for
 * fixes every 60 seconds and caches each AMapLocation it receives. Every fix overwrites the cached
 * value and is forwarded to the single registered MyLocationNotify, if one is set. getLatLng reads
 * that cache. onDestroy relies on init having run first, since it uses the manager that init
 * creates.
 */
package com.dordero.lishuitransit.functions;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.model.LatLng;

/** 
 * 高德地图定位接口，采用单例模式
 * */
public class MyLocationListenner implements AMapLocationListener {
	private MyLocationNotify locListener = null;
	private LocationManagerProxy locationManager;
	private AMapLocation location = null;
	private static MyLocationListenner instance = null;
	private MyLocationListenner() {
		
	}

	public static MyLocationListenner getInstance() {

		// The lock is taken only while no instance exists yet, and the inner check stops a thread
		// that waited on the lock from building a second one.
		if (instance == null) {
			synchronized (MyLocationListenner.class) {
				if (instance == null) {
					instance = new MyLocationListenner();
				}
			}
		}
		return instance;
	}

	/**
	 * 初始化，开始定位
	 * @param context
	 */
	public void init(Context context) {
		//初始化高德定位
		locationManager = LocationManagerProxy.getInstance(context);
		// Location API定位采用GPS和网络混合定位方式
		// 第二个参数为每次请求的间隔时间
		locationManager.requestLocationData(
				"lbs", 60*1000, 15, this);
		locationManager.setGpsEnable(true);

	}

	/**
	 * 注销定位
	 */
	public void onDestroy() {
		locationManager.destroy();
	}

	/**
	 * 获取当前的定位数据
	 * @return 该地点的AMapLocation对象
	 */
	public AMapLocation getLocation() {
		return location;
	}

	/**
	 * 获取当前的位置经纬度数据
	 * @return LatLng
	 */
	public LatLng getLatLng(){
		// Until the first fix arrives, location is still null, so a fixed coordinate is returned
		// instead of reading fields from null.
		if(location==null){
			return new LatLng(28.45697,119.932257);
		}
		return new LatLng(location.getLatitude(), location.getLongitude());
	}
	/**
	 * 设置定位数据变化监听器，当数据变化时，会接收到通知
	 * @param listener MyLocationNotify
	 */
	public void setLocListener(MyLocationNotify listener) {
		this.locListener = listener;
	}

	@Override
	public void onLocationChanged(Location arg0) {

	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onProviderDisabled(String arg0) {

	}

	@Override
	public void onLocationChanged(AMapLocation location){
		// The cache is written before the listener is notified, so a listener that calls
		// getLocation inside its callback sees this same fix.
		this.location = location;
		if (locListener != null)
			locListener.onLocationChanged(location);
		
	}

	/**
	 * 定位监听器
	 * @see MyLocationListenner#setLocListener(MyLocationNotify listener)
	 */
	public interface MyLocationNotify {
		public void onLocationChanged(AMapLocation location);
	}
}
