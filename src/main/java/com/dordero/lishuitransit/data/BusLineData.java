/*
 * Holds a bus line with its ordered stops and the live vehicle positions reported for it, and
 * derives arrival state from them. Each vehicle in arrivals carries a stop index, a direction and
 * an inout flag. getArrivalInfo turns these into a text and eventType for one stop, while
 * updateArrivalInfo fills every stop's info flag and arrivals list. getAllStops refreshes the line
 * on a worker thread through TransitDataManager. Both derivations write into the stop objects, so
 * a line sharing those lists sees the same results.
 */
package com.dordero.lishuitransit.data;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dordero.lishuitransit.request.TransitDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BusLineData {
	/**
	 * Message.what sent by getAllStops when a refresh finishes.
	 */
	public final static int ARRIVAL_UPDATED = 222;
	public String name; // 线路名称
	public int ID; // 线路ID
	public String directionName;
	public int direction; // 方向类型
	public List<TransitData> stops;
	public List<TransitData> arrivals;
	public String firstTime;
	public String lastTime;
	public String fare;
	public String updateTime; // 更新时间
	public String info; // 站点信息,已进站 或 站数
	public int eventType; // 0，初始状态 1，即将进站 2，已进站 3，xx站

	public BusLineData() {
		revert();
	}

	public BusLineData(int ID, String name, int direction) {
		revert();
		this.ID = ID;
		this.name = name;
		this.direction = direction;
	}

	/**
	 * Resets everything except ID, giving fresh empty stop and arrival lists.
	 */
	public void revert() {
		name = "";

		directionName = "";
		direction = 0;
		firstTime = "";
		lastTime = "";
		fare = "";
		updateTime = "";
		info = "";
		eventType = 0;

		stops = new ArrayList<TransitData>();
		arrivals = new ArrayList<TransitData>();
	}

	public String getArrivalInfo(int stopid) {
		info = "暂无信息";
		eventType = 0;
		// When this line has no stops of its own, it borrows the lists of the cached line with the
		// same ID in Common.buslines; with several matches the last one wins.
		if ((stops == null || stops.size() == 0)&&Common.getInstance().buslines!=null) {
			Iterator<BusLineData> itlines=Common.getInstance().buslines.iterator();
			while (itlines.hasNext()) {
				BusLineData line=itlines.next();
				if (line.ID==this.ID) {
					stops=line.stops;
					arrivals=line.arrivals;
				}
			}
		}
		// 获取站点
		if (stops != null && arrivals != null && stops.size()!=0&&arrivals.size()!=0) {
			Iterator<TransitData> itstop = stops.iterator();
			TransitData stop = null;
			while (itstop.hasNext()) {
				stop = itstop.next();
				if (stop.stopId == stopid) {
					break;
				} else {
					stop = null;
				}
			}
			// The stopid is not on this line, so the default text is returned with eventType 0.
			if (stop == null) {
				Log.w("linedata", "2 stopid = " + stopid + " , " + info);
				return info;
			} else {
				Iterator<TransitData> itarrivals=arrivals.iterator();
				if (stop.arrivals==null) {
					stop.arrivals=new ArrayList<TransitData>();
				}
				stop.arrivals.clear();
				// 判断该站点是否已进站，若未进站则更新站点信息
				while (itarrivals.hasNext()) {
					TransitData arrival = itarrivals.next();
					// Only positive indexes count; vehicles with index 0 or below are skipped.
					if (arrival.index >= 0 && arrival.index != 0) {
						// 当前站点的出站车辆信息，即已经进站
						if (arrival.index == stop.index
								&& arrival.direction == direction
								&& arrival.inout == 0) {
							info = "已进站";
							eventType = 2;
							Log.w("linedata", "3 stopid = " + stopid + " , "
									+ info);
							return info;
						} else if (arrival.index < stop.index
								&& arrival.direction == direction) {
							stop.arrivals.add(arrival);
						}
					}
				}
				// Descending by index, so the first entry is the closest vehicle still before the
				// stop.
				Collections.sort(stop.arrivals, new Comparator<TransitData>() {

					@Override
					public int compare(TransitData left, TransitData right) {
						Integer int1 = new Integer(left.index);
						Integer int2 = new Integer(right.index);
						return int2.compareTo(int1);
					}
				});
				if (stop.arrivals.size() > 0) {
					TransitData data = stop.arrivals.get(0);
					// Example: stop index 7 with the closest vehicle at index 5 and inout 1 gives
					// 7 - 5 - 1 = 1, shown as "1站" with eventType 3; at index 6 with inout 1 it
					// gives 0, shown as "即将进站" with eventType 1.
					int stopsToGo = stop.index - data.index;
					if (data.inout == 1) {
						stopsToGo
						-=1;
					}
					if (stopsToGo <= 0) {
						eventType = 1;
						info = "即将进站";
					} else {
						eventType = 3;
						info = String.valueOf(stopsToGo) + "站";
					}
					Log.w("linedata", "4 stopid = " + stopid + " , " + info);
					return info;
				} else {
					Log.w("linedata", "5 stopid = " + stopid + " , " + info);
					return info;
				}
			}
		}
		Log.w("linedata", "1 stopid = " + stopid + " , " + info);
		return info;
	}

	/**
	 * The Handler receives the message on its own looper; arg1 carries the return value of
	 * getLineAllInfo, and updateArrivalInfo runs only when that value is not 1.
	 */
	public void getAllStops(final Handler handler) {
		Thread t=new Thread(){
			@Override
			public void run() {
				int ret=TransitDataManager.getInstance().getLineAllInfo(BusLineData.this);
				if (ret!=1) {
					updateArrivalInfo();
				}
				if (handler!=null) {
					Message msg=new Message();
					msg.what=ARRIVAL_UPDATED;
					msg.arg1=ret;
					handler.sendMessage(msg);
				}
				super.run();
			}
			
		};
		t.start();
	}

	/**
	 * Returns the stop's position in stops (the list row), or -1 when stopID is not on this line.
	 * stops must not be null.
	 */
	public int getStopIndex(int stopID){
		for(int i = 0; i < stops.size(); i++){
			if(stops.get(i).stopId == stopID)
				return i;
		}
		return -1;
	}
	
	public void updateArrivalInfo() {
		if (this.stops == null || this.arrivals == null) {
			return;
		}
		Iterator<TransitData> itarrivals = this.arrivals.iterator();
		TransitData arrival = null;
		// 获取站点
		Iterator<TransitData> itstop = this.stops.iterator();
		while (itstop.hasNext()) {
			// A new iterator per stop, since the inner loop exhausts it.
			itarrivals = this.arrivals.iterator();
			TransitData stop = itstop.next();
			stop.info = 0;
			if (stop.arrivals==null) {
				stop.arrivals=new ArrayList<TransitData>();
			}
			stop.arrivals.clear();
			// 统计驶向该站点的车辆
			while (itarrivals.hasNext()) {
				arrival = itarrivals.next();
				if (arrival.index >= 0 && arrival.index != 0) {
					// stop.info: 0 没车，1 有车进站
					if ((arrival.index == stop.index - 1
							&& arrival.direction == this.direction && arrival.inout == 1)
							|| (arrival.index == stop.index
									&& arrival.direction == this.direction && arrival.inout == 0)) {
						stop.info = 1;
					}

					// The stop keeps vehicles at its own index with inout 0 and any lower-index
					// vehicle in this direction, then sorts them as getArrivalInfo does.
					if (arrival.index == stop.index
							&& arrival.direction == this.direction
							&& arrival.inout == 0) {
						stop.arrivals.add(arrival);
					} else if (arrival.index < stop.index
							&& arrival.direction == this.direction) {
						stop.arrivals.add(arrival);
					}
				}
			}
			Collections.sort(stop.arrivals, new Comparator<TransitData>() {

				@Override
				public int compare(TransitData left, TransitData right) {
					Integer int1 = new Integer(left.index);
					Integer int2 = new Integer(right.index);
					return int2.compareTo(int1);
				}
			});
		}
	}
}
