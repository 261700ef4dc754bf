/*
 * Singleton that keeps the in-memory favourites list, sends add and remove requests through
 * FavDataManager according to each favourite's type, and receives the results as the FavReqResult
 * callback it registers in its constructor. load starts the chain: the bus result replaces the
 * list and requests bikes, and the next result is merged in and then rebuilt by updateRealData
 * into live bike-station and stop records. Parsed lines are cached in buslines between refreshes.
 * Outcomes reach the UI as empty messages 333 to 336 on the handler set through setHandler, if one
 * is set.
 */
package com.dordero.lishuitransit.fav;

import android.content.Context;
import android.os.Handler;

import com.dordero.lishuitransit.data.BusLineData;
import com.dordero.lishuitransit.data.FavData;
import com.dordero.lishuitransit.data.ShareBikeStation;
import com.dordero.lishuitransit.data.TransitData;
import com.dordero.lishuitransit.request.BikeDataManager;
import com.dordero.lishuitransit.request.FavDataManager;
import com.dordero.lishuitransit.request.FavReqResult;
import com.dordero.lishuitransit.request.LSCXRequestCallBack;
import com.dordero.lishuitransit.request.TransitDataManager;
import com.lidroid.xutils.exception.HttpException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FavManager implements FavReqResult {
	private static FavManager instance;
	/**
	 * getFavs hands out this list object itself. A bus result replaces the reference, so callers
	 * holding the older list stop seeing updates.
	 */
	private List<FavData> listData = new ArrayList<FavData>();
	/**
	 * Cache of fetched lines, searched by ID. updateRealData fills it, and each bus result clears
	 * it.
	 */
	private List<BusLineData> buslines = new ArrayList<BusLineData>();
	private Handler handler;

	/**
	 * Creating the instance makes it FavDataManager's result receiver.
	 */
	private FavManager() {
		FavDataManager.getInstance().setCallback(this);
	}

	public static FavManager getInstance() {
		if (instance == null) {
			synchronized (FavManager.class) {
				if (instance == null)
					instance = new FavManager();
			}
		}
		return instance;
	}

	public void addFavData(FavData data) {
		listData.add(data);
	}

	/**
	 * fav.id is the stop or station id and fav.id2 the line id. For bus favourites the callback is
	 * not passed on, so their outcome arrives only through onAddResult.
	 */
	public void addFav(FavData fav, LSCXRequestCallBack<Integer> callback) {
		if (fav.type == FavData.TYPE_BIKESHARE) {
			FavDataManager.getInstance().addBike(fav.id, callback);
		} else if (fav.type == FavData.TYPE_BUSLINE) {
			FavDataManager.getInstance().addBusTransit(fav.id, fav.id2);
		}
	}

	public void addFav(FavData fav) {
		if (fav.type == FavData.TYPE_BIKESHARE) {
			FavDataManager.getInstance().addBike(fav.id);
		} else if (fav.type == FavData.TYPE_BUSLINE) {
			FavDataManager.getInstance().addBusTransit(fav.id, fav.id2);
		}
	}

	/**
	 * Sameness is decided by FavData.equals.
	 */
	private boolean isDuplicate(FavData fav) {
		for (FavData temp : listData) {
			if (temp.equals(fav))
				return true;
		}
		return false;
	}

	/**
	 * Changes only the local list; no request is sent.
	 */
	public void removeFavData(FavData data) {
		listData.remove(data);
	}

	/**
	 * As with addFav, only bike removals pass the callback on. Bus removals report through
	 * onDelResult.
	 */
	public void removeFav(FavData fav,
			LSCXRequestCallBack<Integer> callback) {
		if (fav.type == FavData.TYPE_BIKESHARE) {
			FavDataManager.getInstance().delBike(fav.id, callback);
		} else if (fav.type == FavData.TYPE_BUSLINE) {
			FavDataManager.getInstance().delBusTransit(fav.id, fav.id2);
		}
	}

	public void removeFav(FavData fav) {
		if (fav.type == FavData.TYPE_BIKESHARE) {
			FavDataManager.getInstance().delBike(fav.id);
		} else if (fav.type == FavData.TYPE_BUSLINE) {
			FavDataManager.getInstance().delBusTransit(fav.id, fav.id2);
		}
	}

	public void clearAll() {

	}

	public List<FavData> getFavs() {
		return listData;
	}

	public void save(Context context) {

	}

	/**
	 * A null favourite gives false.
	 */
	public boolean isExist(FavData fav) {
		if (fav != null) {
			for (FavData temp : listData) {
				if (fav.equals(temp))
					return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Only bus favourites are requested here; the bike request follows once that result arrives.
	 */
	public void load() {
		FavDataManager.getInstance().getBusTransit();
	}

	@Override
	public synchronized void onFavsReceived(List<FavData> favs, int type) {
		// A type 301 result replaces the list and clears the line cache before bikes are
		// requested. Any other result is appended, less favourites already listed by another load
		// in flight, and then refreshed off the calling thread.
		if (type == FavDataManager.TYPE_GET_BUSTRANSIT) {
			// The received list object itself becomes listData.
			listData = favs;
			buslines.clear();
			FavDataManager.getInstance().getBike();
		} else {
			// The method lock already serializes callers. This inner lock on the list also guards
			// the merge loop.
			synchronized (listData) {
				for (FavData fav : favs)
					if (!isDuplicate(fav))
						listData.add(fav);
				Thread t = new Thread() {
					@Override
					public void run() {
						updateRealData();
						if (handler != null) {
							// 333 is sent only after the refresh has finished.
							handler.sendEmptyMessage(333);
						}
						super.run();
					}
				};
				t.start();
			}
		}
	}

	/**
	 * Linear scan; returns null when the line is not cached.
	 */
	private BusLineData getBusline(int id) {
		for (BusLineData temp : buslines) {
			if (temp.ID == id) {
				return temp;
			}
		}
		return null;
	}

	public synchronized void updateRealData() {
		Iterator<FavData> it = listData.iterator();
		List<FavData> listTemp = new ArrayList<FavData>();
		FavData data = null;
		boolean updatelines = false;
		// While the cache was empty at entry, each bus favourite builds a new BusLineData, even
		// when two share a line, and each one is cached.
		if (buslines.isEmpty())
			updatelines = true;

		while (it.hasNext()) {
			data = it.next();
			if (data.type == FavData.TYPE_BIKESHARE) {
				ShareBikeStation bike = BikeDataManager.getInstance()
						.getBikeByID(data.id);
				if (bike != null)
					listTemp.add(bike);

			} else if (data.type == FavData.TYPE_BUSLINE) {
				BusLineData line = null;
				boolean needadd = false;
				if (!updatelines)
					line = getBusline(data.id2);
				if (line == null) {
					line = new BusLineData();
					line.ID = data.id2;
					needadd = true;
				}
				// Cached lines are still fetched again, so every refresh makes fresh requests.
				TransitDataManager.getInstance().getLineAllInfo(line);
				line.updateArrivalInfo();
				line.getArrivalInfo(data.id);

				Iterator<TransitData> iterator = line.stops.iterator();
				boolean found = false;
				while (iterator.hasNext()) {
					TransitData favData = iterator.next();
					// Every matching stop is added, so a stop listed twice on the line yields two
					// entries.
					if (favData.stopId == data.id) {
						favData.lineId = line.ID;
						favData.lineName = line.name;
						favData.direction = line.direction;
						favData.addition = line.info;
						favData.id = data.id;
						favData.id2 = data.id2;
						// The display name is the stop name followed directly by the line name.
						favData.name = favData.stopName + line.name;
						listTemp.add(favData);
						found = true;
					}
				}
				// stop not found in this direction: retry with direction 1
				if (!found) {
					line.direction = 1;
					line.stops.clear();
					TransitDataManager.getInstance().getLineAllInfo(line);
					line.updateArrivalInfo();
					line.getArrivalInfo(data.id);
					iterator = line.stops.iterator();
					// If no stop matches here either, nothing is added for this favourite.
					while (iterator.hasNext()) {
						TransitData favData = iterator.next();
						if (favData.stopId == data.id) {
							favData.lineId = line.ID;
							favData.lineName = line.name;
							favData.direction = line.direction;
							favData.addition = line.info;
							favData.id = data.id;
							favData.id2 = data.id2;
							favData.name = favData.stopName + line.name;
							listTemp.add(favData);
						}
					}
				}
				// A line that needed the retry is cached with direction 1.
				if (needadd)
					buslines.add(line);
			}
		}
		// Cleared and refilled rather than reassigned, so lists already handed out by getFavs see
		// the new content.
		listData.clear();
		listData.addAll(listTemp);
	}

	@Override
	public void onAddResult(boolean isSuccess, int RequestId) {
		if (handler != null) {
			handler.sendEmptyMessage(334);
		}
	}

	@Override
	public void onDelResult(boolean isSuccess, int RequestId) {

		if (handler != null) {
			handler.sendEmptyMessage(335);
		}
	}

	@Override
	public void onRequestErr(HttpException e, int reqId) {
		if (handler != null) {
			handler.sendEmptyMessage(336);
		}
	}

	/**
	 * A null handler turns off all result messages.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
