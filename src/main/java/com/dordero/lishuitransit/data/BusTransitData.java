/*
 * Serializable record for a bus line or stop entry, with several constructors that each fill a
 * different subset of fields on top of revert's defaults. Equality rests on stop ID, stop name,
 * event type and event text.
 */
package com.dordero.lishuitransit.data;

import java.io.Serializable;
import java.util.List;

public class BusTransitData implements Serializable {

	private static final long serialVersionUID = 1L;

	public int sitId = 0;
	public String busLineName = ""; // 线路名称
	public int lineId;
	public int dirType = 0;
	public String dirName = "";
	public String bussitName = ""; // 站点名称
	/**
	 * 1000 lies outside any valid longitude or latitude.
	 */
	public double lon = 1000; // 经度
	public double lat = 1000; // 纬度
	public int eventType = 0;
	public String updateTime = "";
	public String eventInfo = "";
	public String lineInfo = "";// 线路信息
	public String stationInfo = "";// 站点信息
	public int index = -1;
	public List<BusTransitData> lines;
	public List<BusTransitData> stops;

	/**
	 * Resets only the stop, line name, direction, coordinate and index fields; lineId, eventType,
	 * the event and info texts and the nested lists keep their values.
	 */
	public void revert() {
		sitId = 0;
		busLineName = ""; // 线路名称
		dirType = 0;
		dirName = "";
		bussitName = ""; // 站点名称
		lon = 1000; // 经度
		lat = 1000; // 纬度
		index = -1;
	}

	public BusTransitData() {
		revert();
	}

	public BusTransitData(int lineId, int stopId, String lineName, int index,
			int dir) {
		revert();
		sitId = stopId;
		this.lineId = lineId;
		busLineName = lineName;
		dirType = dir;
		this.index = index;
	}

	public BusTransitData(int id, String bussitName, double lon, double lat) {
		revert();
		this.sitId = id;
		this.bussitName = bussitName;
		this.lon = lon;
		this.lat = lat;
	}

	public BusTransitData(int id, String buslineName, int lineId,
			int dir) {
		revert();
		this.sitId = id;
		this.lineId = lineId;
		busLineName = buslineName;
		dirType = dir;
	}

	public BusTransitData(int directionType, String lineName, String dirName,
			String stationName, int eventType, String eventInfo) {
		revert();
		this.dirType = directionType;
		this.busLineName = lineName;
		this.dirName = dirName;
		this.bussitName = stationName;
		this.eventType = eventType;
		this.eventInfo = eventInfo;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		BusTransitData other = (BusTransitData) obj;
		if (this.sitId != other.sitId) {
			return false;
		} else {
			if (this.bussitName.compareTo(other.bussitName) != 0) {
				return false;
			}
		}
		if (this.eventType != other.eventType) {
			return false;
		}
		if (this.eventInfo.compareTo(other.eventInfo) != 0) {
			return false;
		}
		return true;
	}

}
