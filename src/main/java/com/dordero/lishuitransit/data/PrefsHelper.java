/*
 * Process-wide singleton over the default SharedPreferences that stores plain strings, a saved map
 * centre, a generated device id and up to five route-history entries. init must be given a Context
 * before any load or save, because every method reads the preferences through that context. Route
 * history moves between preference keys suffixed 1 to 5 and the shared list
 * Common.getInstance().routeSaver. loadRouteHistory replaces that list, and saveRouteHistory
 * writes it back.
 */
package com.dordero.lishuitransit.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;

public class PrefsHelper {
	/**
	 * Created eagerly, so get never returns null, but the context stays null until init runs.
	 */
	private static PrefsHelper helper = new PrefsHelper();
	Context context;

	private PrefsHelper() {

	}

	public static PrefsHelper get() {
		return helper;
	}

	public void init(Context c) {
		this.context = c;
	}

	public void saveString(String key, String val) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the value is on disk when this returns.
		prefs.edit().putString(key, val).commit();
	}

	public String loadString(String key, String defautVal) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(key, defautVal);
	}

	/**
	 * A null position is ignored. Coordinates are stored as floats, so they lose precision past
	 * about seven significant digits.
	 */
	public void saveCenter(LatLng pos) {
		if (pos != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			prefs.edit().putFloat("poslon", (float) pos.longitude).commit();
			prefs.edit().putFloat("poslat", (float) pos.latitude).commit();
		}
	}

	public LatLng loadCenter() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// When no centre has been saved, this returns longitude 121.31 and latitude 31.31.
		double lon = prefs.getFloat("poslon", (float) 121.31);
		double lat = prefs.getFloat("poslat", (float) 31.31);
		return new LatLng(lat, lon);
	}

	// user id
	public String getUserID() {
		return "";
	}

	// device id
	private long devID = 0l;

	/**
	 * The id is cached in devID after the first call. If the stored "userdevid" is missing or "0",
	 * the current time in milliseconds becomes the id and is saved, so later runs reuse it. A
	 * non-numeric stored value makes parseLong throw NumberFormatException.
	 */
	public long getDevID() {
		if (devID == 0l) {
			String did = loadString("userdevid", "0");
			devID = Long.parseLong(did);
			if (devID == 0l) {
				devID = System.currentTimeMillis();
				did = String.format("%d", devID);
				saveString("userdevid", did);
			}
		}
		return devID;
	}

	/**
	 * Reads slot 1 first and goes on only while each slot has a non-zero lat, a non-zero lon and a
	 * non-empty name. For example, if slots 1 and 2 are filled and slot 3 is empty, the list gets
	 * two entries even when slots 4 and 5 hold data.
	 */
	public void loadRouteHistory() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The list is always replaced, so with nothing stored it ends up empty rather than null.
		Common.getInstance().routeSaver = new ArrayList<RouteSaveData>();
		double lon = prefs.getFloat("lon1", (float) 0.0);
		double lat = prefs.getFloat("lat1", (float) 0.0);
		String name = prefs.getString("name1", "");
		String addition = prefs.getString("addition1", "");
		if (lat != 0.0 && lon != 0.0 && name.length() != 0) {
			RouteSaveData data = new RouteSaveData(name, addition, lon, lat);
			Common.getInstance().routeSaver.add(data);

			lon = prefs.getFloat("lon2", (float) 0.0);
			lat = prefs.getFloat("lat2", (float) 0.0);
			name = prefs.getString("name2", "");
			addition = prefs.getString("addition2", "");
			if (lat != 0.0 && lon != 0.0 && name.length() != 0) {
				RouteSaveData data1 = new RouteSaveData(name, addition, lon,
						lat);
				Common.getInstance().routeSaver.add(data1);

				lon = prefs.getFloat("lon3", (float) 0.0);
				lat = prefs.getFloat("lat3", (float) 0.0);
				name = prefs.getString("name3", "");
				addition = prefs.getString("addition3", "");
				if (lat != 0.0 && lon != 0.0 && name.length() != 0) {
					RouteSaveData data2 = new RouteSaveData(name, addition,
							lon, lat);
					Common.getInstance().routeSaver.add(data2);

					lon = prefs.getFloat("lon4", (float) 0.0);
					lat = prefs.getFloat("lat4", (float) 0.0);
					name = prefs.getString("name4", "");
					addition = prefs.getString("addition4", "");
					if (lat != 0.0 && lon != 0.0 && name.length() != 0) {
						RouteSaveData data3 = new RouteSaveData(name,
								addition, lon, lat);
						Common.getInstance().routeSaver.add(data3);

						lon = prefs.getFloat("lon5", (float) 0.0);
						lat = prefs.getFloat("lat5", (float) 0.0);
						name = prefs.getString("name5", "");
						addition = prefs.getString("addition5", "");
						if (lat != 0.0 && lon != 0.0 && name.length() != 0) {
							RouteSaveData data4 = new RouteSaveData(name,
									addition, lon, lat);
							Common.getInstance().routeSaver.add(data4);

						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing while routeSaver is null. Keys for slots past the list size keep whatever they
	 * held before.
	 */
	public void saveRouteHistory() {

		if (Common.getInstance().routeSaver != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			// n runs from 1 to min(5, size), and slot n stores element n-1; a list of 7 writes
			// elements 0 to 4. Each put is committed on its own.
			for (int n = 1; n < 6
					&& n <= Common.getInstance().routeSaver.size(); n++) {
				prefs.edit()
						.putFloat("lon" + n,
								(float) Common.getInstance().routeSaver.get(n - 1).lon)
						.commit();
				prefs.edit()
						.putFloat("lat" + n,
								(float) Common.getInstance().routeSaver.get(n - 1).lat)
						.commit();
				prefs.edit()
						.putString("name" + n,
								Common.getInstance().routeSaver.get(n - 1).name)
						.commit();
				prefs.edit()
						.putString(
								"addition" + n,
								Common.getInstance().routeSaver.get(n - 1).addition)
						.commit();
			}
		}
	}
}
