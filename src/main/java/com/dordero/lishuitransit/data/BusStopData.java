/*
 * Holds one bus stop's name, ID, coordinates, served lines, arrivals and status text as public
 * fields.
 */
package com.dordero.lishuitransit.data;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

//公交站点信息
public class BusStopData {
	public String name; //站点名称
	public int ID; //站点ID
	public double lon; //经度
	public double lat; //纬度
	public List<BusLineData> lines;
	public List<TransitData> arrivals; 
	public String updateTime; //更新时间
	public String info; //站点信息
	
	public BusStopData() {
		revert();
	}
	
	public BusStopData(int ID,String name,double lon,double lat) {
		revert();
		this.name=name;
		this.ID=ID;
		this.lon=lon;
		this.lat=lat;
	}
	
	/**
	 * Unlike BusLineData.revert this also zeroes ID, and it always allocates new empty lists.
	 */
	public void revert() {
		name="";
		ID=0;
		lon=0.0;
		lat=0.0;
		lines=new ArrayList<BusLineData>();
		arrivals=new ArrayList<TransitData>();
		updateTime="";
		info="";
	}
	
	public LatLng getLatLng(){
		// LatLng takes latitude first, the reverse of the constructor's lon, lat order.
		return new LatLng(lat, lon);
	}
}
