/*
 * Bus record that serves either as a stop (name, id, position) or as a line in one direction, with
 * an optional arrivals list. Every constructor first calls revert, so any field it does not set
 * starts from the defaults there.
 */
package com.dordero.lishuitransit.data;

import java.util.List;

public class TransitData extends FavData{
	public String busNo;
	public int info;
	public String updateTime;
	public String stopName;
	public int stopId;
	public String lineName;
	// 线路方向信息
	public int direction;
	public int lineId;
	public int inout;
	// 到达信息
	public List<TransitData> arrivals;

	public int index;

	public TransitData() {
		revert();
	}

	/**
	 * Builds a stop record; longitude comes before latitude.
	 */
	public TransitData(String name, int id, double lon, double lat) {
		revert();
		this.stopName = name;
		this.stopId = id;
		this.lon = lon;
		this.lat = lat;
	}

	public TransitData(String name, int id, int direction) {
		revert();
		this.lineName = name;
		this.direction = direction;
		this.lineId = id;
	}

	/**
	 * Sets direction and index to -1, ids and coordinates to 0, names to "" and type to
	 * TYPE_BUSLINE. It leaves busNo, info, updateTime, inout and arrivals unchanged.
	 */
	public void revert() {
		stopName = "";
		lineName = "";
		direction = -1;
		lon = 0;
		lat = 0;
		lineId = 0;
		stopId = 0;
		index = -1;
		type = TYPE_BUSLINE;
	}
}
