/*
 * Looks up bike-share stations on the server by partial name, by position and radius, or by id.
 * Name and position searches go through post, which resets errCode, gives the request a new serial
 * and sends it as an asynchronous form POST. On success, parseResults turns the bike_info_list
 * array into ShareBikeStation objects and hands them to the registered BikeReqResult together with
 * the type and serial; on failure, the listener's onRequestErr gets the serial. The id lookup
 * blocks instead and returns the first matching station or null.
 */
package com.dordero.lishuitransit.request;

import android.util.Log;

import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.data.ShareBikeStation;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BikeDataManager {
	/**
	 * Created on the first getInstance call and shared from then on.
	 */
	private static BikeDataManager instance;
	
	private static final String URL_GET_BIKE_BYNAME = Common.SERVER_URL +
			"lishui_bus/getBikeInfoByLikeName";
	
	/**
	 * Set to 0 at the start of each post and to -5 when a reply cannot be parsed; it is passed to
	 * onRequestErr.
	 */
	private int errCode = 0;
	/**
	 * Raised by one in each post call, so the first request gets serial 1; listeners use it to
	 * tell replies apart.
	 */
	private int lastSerial = 0;
	
	/**
	 * The one listener for every async reply; while it is null, results and errors are dropped.
	 */
	private BikeReqResult callback;
	
	public int getBikeInfo(ShareBikeStation bus) {
		return 1;
	}
	
	/**
	 * Sent back with each result so one listener can tell the name search from the position
	 * search.
	 */
	public static final int TYPE_GET_BIKE_BYLIKENAME = 201;
	public static final int TYPE_GET_BIKE_BYLL = 202;
	
	/**
	 * Name of the station array in every reply; the next four are form field names for requests.
	 */
	private static final String KEY_BIKE_RES = "bike_info_list";
	private static final String KEY_BIKE_BYLIKENAME = "bikeStop_like_name";
	private static final String KEY_BIKE_LON = "point_longti";
	private static final String KEY_BIKE_LAT = "point_lati";
	private static final String KEY_BIKE_DIST = "point_distance";
	
	/**
	 * Field names read from each station record in a reply.
	 */
	private static final String NAME_NET_ID = "NET_ID";
	private static final String NAME_SHAPE_LOG = "SHAPE_LOG";
	private static final String NAME_SHAPE_LAT = "SHAPE_LAT";
	private static final String NAME_MANAGER = "MANAGER_NAME";
	private static final String NAME_PHONE = "PHONE";
	
	private static final String NAME_NET_NAME = "NET_NAME";
	private static final String NAME_KEJIE = "KEJIE";
	private static final String NAME_KEHUAN = "KEHUAN";
	private static final String NAME_NET_ADDRESS = "NET_ADDRESS";
	
	private static final String URL_GET_BIKE_BYLL = Common.SERVER_URL +
			"lishui_bus/getBikeInfoByLikeLongtiLati";
	
	private static final String URL_GET_BIKE_BYID = Common.SERVER_URL +
			"lishui_bus/getBikeInfoById";

	/**
	 * Checks twice so the lock is taken only while instance is still null.
	 */
	public static BikeDataManager getInstance() {
		if (instance == null)
			synchronized (BikeDataManager.class) {
				if (instance == null)
					instance = new BikeDataManager();
			}
		return instance;
	}
	
	public int getBikeInfoByLikeName(String name) {
		// The name goes through UserDataManager.encode; the coordinates below are added as plain
		// number text.
		String req = KEY_BIKE_BYLIKENAME + "=" + UserDataManager.encode(name);
		return post(URL_GET_BIKE_BYNAME, req, TYPE_GET_BIKE_BYLIKENAME);
	}
	
	public int getBikeInfoByLikeLongtiLati(double lon, double lat, int distance) {
		// For example, lon 119.9, lat 28.4 and distance 500 give
		// "point_longti=119.9&point_lati=28.4&point_distance=500".
		String req = KEY_BIKE_LON + "=" + lon + "&" + KEY_BIKE_LAT + "=" + lat +
					"&" + KEY_BIKE_DIST + "=" + distance;
		return post(URL_GET_BIKE_BYLL, req, TYPE_GET_BIKE_BYLL);
	}
	
	/**
	 * Uses sendSync with a 30000 ms timeout, so the calling thread waits for the reply.
	 */
	public ShareBikeStation getBikeByID(int id) {
		HttpUtils http = new HttpUtils(30000);
		RequestParams params = new RequestParams();

		ShareBikeStation bike = null;
		
		try {
			params.addBodyParameter("net_id", id + "");
			
			ResponseStream res = http.sendSync(HttpRequest.HttpMethod.POST, URL_GET_BIKE_BYID, params);
			JSONObject result = new JSONObject(res.readString());
			JSONArray bikeJson = result.getJSONArray(KEY_BIKE_RES);
			
			// Only the first record is used; an empty array leaves bike null.
			if(bikeJson.length() > 0) {
				try {
					bike = new ShareBikeStation();
					// getString throws when the name or address is missing, which leads to errCode
					// -5 and a null result; the optInt fields just become 0.
					bike.name = bikeJson.getJSONObject(0).getString(NAME_NET_NAME);
					bike.buy = bikeJson.getJSONObject(0).optInt(NAME_KEJIE);
					bike.id = bikeJson.getJSONObject(0).optInt(NAME_NET_ID);
					bike.sell = bikeJson.getJSONObject(0).optInt(NAME_KEHUAN);
					bike.addition = bikeJson.getJSONObject(0).getString(NAME_NET_ADDRESS);
					bike.lat = bikeJson.getJSONObject(0).optDouble(NAME_SHAPE_LAT);
					bike.lon = bikeJson.getJSONObject(0).optDouble(NAME_SHAPE_LOG);
					
					// optDouble gives NaN for a missing or non-numeric coordinate, which is stored
					// as 0.
					if(Double.isNaN(bike.lat)) bike.lat = 0;
					if(Double.isNaN(bike.lon)) bike.lon = 0;
				} catch (JSONException e) {
					e.printStackTrace();
					errCode = -5;
					bike = null;
				}
			}
		} catch (IOException | HttpException | JSONException e) {
			
		}
		return bike;
	}
	
	/**
	 * Synchronized so the errCode reset and the serial increment happen together for each call;
	 * the serial is returned before any reply arrives.
	 */
	private synchronized int post(String url, String basereq, final int resultType) {
		errCode = 0;
		final int serial = ++lastSerial;

		RequestParams params = new RequestParams();
		try {
			// If building the entity fails, the request is still sent, only without this body.
			params.setBodyEntity(new StringEntity(basereq, "UTF-8"));
			params.setContentType("application/x-www-form-urlencoded");  
			Log.w("lishui post", url + "---" + basereq);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		HttpUtils http = new HttpUtils(10000);
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							Log.w("lishui post", "HttpException: " + error.toString());
							if (callback != null)
								callback.onRequestErr(error, errCode, serial);
							
						}

						@Override
						public void onSuccess(ResponseInfo<String> res) {
							parseResults(res.result, resultType, serial);
							Log.w("lishui post", "onSuccess: " + res.result);
						}
		});
		
		return serial;
	}
	
	private void parseResults(String result, final int resultType, final int serial) {
		// A null or empty reply ends here with no callback at all.
		if (result == null || result.length() <= 0)
			return;

		List <ShareBikeStation> list;
		String listname = KEY_BIKE_RES;
		JSONObject jo;
		JSONArray bikeJson;
		
		list = new ArrayList <ShareBikeStation> ();
		switch (resultType) {
		case TYPE_GET_BIKE_BYLIKENAME:
		case TYPE_GET_BIKE_BYLL:
			try {
				jo = new JSONObject(result);
				bikeJson = jo.getJSONArray(listname);
			} catch (JSONException e1) {
				e1.printStackTrace();
				errCode = -5;
				break;
			}
			// Each record is parsed on its own: with three records where the second lacks
			// NET_ADDRESS, errCode becomes -5 and a list of two is still delivered.
			for (int i = 0; i < bikeJson.length(); ++ i) {
				try {
					ShareBikeStation bike = new ShareBikeStation();
					bike.name = bikeJson.getJSONObject(i).getString(NAME_NET_NAME);
					bike.buy = bikeJson.getJSONObject(i).optInt(NAME_KEJIE);
					bike.id = bikeJson.getJSONObject(i).optInt(NAME_NET_ID);
					bike.sell = bikeJson.getJSONObject(i).optInt(NAME_KEHUAN);
					bike.addition = bikeJson.getJSONObject(i).getString(NAME_NET_ADDRESS);
					bike.lat = bikeJson.getJSONObject(i).optDouble(NAME_SHAPE_LAT);
					bike.lon = bikeJson.getJSONObject(i).optDouble(NAME_SHAPE_LOG);
					
					if(Double.isNaN(bike.lat)) bike.lat = 0;
					if(Double.isNaN(bike.lon)) bike.lon = 0;
					
					list.add(bike);
				} catch (JSONException e1) {
					e1.printStackTrace();
					errCode = -5;
				}
			}
			// The list may be empty when the array was empty or every record failed.
			if (callback != null)
				callback.onBikesReceived(list, resultType, serial);
			break;
		}
	}

	public void setCallback(BikeReqResult c) {
		callback = c;
	}
}
