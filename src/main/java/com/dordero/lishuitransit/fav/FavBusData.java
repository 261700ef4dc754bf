/*
 * Favourite for a bus stop on a line, adding a line name, state text and a status label to
 * FavData. It can be built empty, copied from another FavData, or filled from a BusTransitData.
 */
package com.dordero.lishuitransit.fav;

import com.dordero.lishuitransit.data.BusTransitData;
import com.dordero.lishuitransit.data.FavData;

public class FavBusData extends FavData{
	public String lineName;
	public String state;
	public String eventType;
	public FavBusData(){
		lineName = "";
		state = "";
		eventType="";
	}
	/**
	 * Copies only the base fields, so lineName, state and eventType stay null in this form.
	 */
	public FavBusData(FavData fav){
		this.setType(fav.getType());
		this.id = fav.id;
		this.lon = fav.lon;
		this.lat = fav.lat;
		this.name = fav.name;
		this.addition = fav.addition;
		this.time = fav.time;
	}
	/**
	 * sitId becomes the favourite's id, and the type is fixed to TYPE_BUSLINE.
	 */
	public FavBusData(BusTransitData data){
		this.setName(data.bussitName);
		this.setAddition(data.dirName);
		this.lineName = data.busLineName;
		this.state = data.eventInfo;
		this.setLon(data.lon);
		this.setLat(data.lat);
		this.setId(data.sitId);
		this.setType(TYPE_BUSLINE);
		// Status codes -1, 0, 1 and 2 map to fixed Chinese labels. Any other code leaves eventType
		// null.
		if(data.eventType == -1){
			this.eventType = "停止运行";
		}else if(data.eventType == 0){
			this.eventType = "暂无信息";
		}else if(data.eventType == 1){
			this.eventType = "即将进站";
		}else if(data.eventType == 2){
			this.eventType = "已进站";
		}
	}
}
