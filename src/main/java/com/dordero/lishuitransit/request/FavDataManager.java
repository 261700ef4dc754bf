/*
 * Reads, adds and removes a user's favourite bus stop/line pairs and bike stations through the one
 * interest endpoint. In the request strings, itr_type 1 reads, 0 adds and 2 removes, and
 * itr_data_type 0 means bus and 1 means bike. Each request also carries the device id and the
 * encoded saved email. The listener methods go through the instance post, which resets errCode and
 * sends the request asynchronously; parseResults then routes each reply by type to the
 * FavReqResult set with setCallback. The addBike and delBike overloads that take an
 * LSCXRequestCallBack use the static post instead and report only to that callback.
 */
package com.dordero.lishuitransit.request;

import android.util.Log;

import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.data.FavData;
import com.dordero.lishuitransit.data.PrefsHelper;
import com.dordero.lishuitransit.data.ShareBikeStation;
import com.dordero.lishuitransit.data.TransitData;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavDataManager {
	private static FavDataManager instance;
	
	private static final String NAME_SUCCESS = "success";
	
	/**
	 * Both read types take their list from the first key; add and delete replies carry a status
	 * number where 0 means success.
	 */
	private static final String KEY_FAV_GET = "interest_get_list";
	private static final String KEY_FAV_ADD = "interest_add_response";
	private static final String KEY_FAV_DEL = "interest_del_response";
	
	private static final String NAME_LINEID = "LINE_ID";
	private static final String NAME_STOPID = "STOP_ID";
	private static final String NAME_NETID = "NET_ID";
	
	/**
	 * Read types lead to onFavsReceived, add types to onAddResult and delete types to onDelResult.
	 */
	public static final int TYPE_GET_BUSTRANSIT = 301;
	public static final int TYPE_GET_BIKERENT = 302;
	public static final int TYPE_ADD_BUSTRANSIT = 303;
	public static final int TYPE_ADD_BIKERENT = 304;
	public static final int TYPE_DEL_BUSTRANSIT = 305;
	public static final int TYPE_DEL_BIKERENT = 306;
	
	/**
	 * Set to -5 on a parse failure; only the instance post resets it to 0.
	 */
	private int errCode = 0;
	private FavReqResult callback;
	
	private static final String URL_GET_FAV = Common.SERVER_URL +
			"lishui_bus/interest";
	
	public static FavDataManager getInstance() {
		if (instance == null)
			synchronized (FavDataManager.class) {
				if (instance == null)
					instance = new FavDataManager();
			}
		return instance;
	}

	/**
	 * Leaves the body out when basereq is null or empty, uses HttpUtils' default settings and
	 * gives the reply to c as it is; errCode is not touched.
	 */
	private static synchronized void post(String url, String basereq, RequestCallBack<String> c) {
		RequestParams params = new RequestParams();
		try {
			if(basereq != null && basereq.length() > 0)
				params.setBodyEntity(new StringEntity(basereq, "UTF-8"));
			params.setContentType("application/x-www-form-urlencoded");  
			Log.w("lishui post", url + "---" + basereq);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		new HttpUtils().send(HttpRequest.HttpMethod.POST, url, params, c);
	}
	
	/**
	 * Does the same job as BikeDataManager's post but without a serial, so the listener tells
	 * replies apart only by type.
	 */
	private synchronized void post(String url, String basereq, final int resultType) {
		errCode = 0;
		
		RequestParams params = new RequestParams();
		try {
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
								callback.onRequestErr(error, errCode);
						}

						@Override
						public void onSuccess(ResponseInfo<String> res) {
							parseResults(res.result, resultType);
							Log.w("lishui post", "onSuccess: " + res.result);
						}
		});
		
	}
	
	private void parseResults(String result, final int resultType) {
		// A null or empty reply gives no callback.
		if (result == null || result.length() <= 0)
			return;

		List <FavData> list;
		String listname = KEY_FAV_GET;
		JSONObject jo;
		JSONArray listJson;
		
		list = new ArrayList <FavData> ();
		switch (resultType) {
		case TYPE_GET_BUSTRANSIT:
			try {
				jo = new JSONObject(result);
				listJson = jo.getJSONArray(listname);
			} catch (JSONException e1) {
				e1.printStackTrace();
				errCode = -5;
				break;
			}
			for (int i = 0; i < listJson.length(); ++ i) {
				try {
					jo = new JSONObject(result);
					listJson = jo.getJSONArray(listname);

					// optInt gives 0 for a missing STOP_ID, and such records are skipped:
					// [{STOP_ID:0},{STOP_ID:12,LINE_ID:3}] yields one TransitData with id 12 and
					// id2 3.
					int id = listJson.getJSONObject(i).optInt(NAME_STOPID);
					if(id == 0) continue;
					FavData fav = new TransitData();
					fav.id = id;
					fav.id2 = listJson.getJSONObject(i).optInt(NAME_LINEID);
					fav.type = FavData.TYPE_BUSLINE;
					
					list.add(fav);
				} catch (JSONException e1) {
					e1.printStackTrace();
					errCode = -5;
				}
			}
			if (callback != null)
				callback.onFavsReceived(list, resultType);
			break;
			
		case TYPE_GET_BIKERENT:
			try {
				jo = new JSONObject(result);
				listJson = jo.getJSONArray(listname);
			} catch (JSONException e1) {
				e1.printStackTrace();
				errCode = -5;
				break;
			}
			for (int i = 0; i < listJson.length(); ++ i) {
				try {
					jo = new JSONObject(result);
					listJson = jo.getJSONArray(listname);

					// A bike favourite keeps only its NET_ID; a zero or missing id is skipped.
					int id = listJson.getJSONObject(i).optInt(NAME_NETID);
					if(id == 0) continue;
					FavData fav = new ShareBikeStation();
					fav.id = id;
					fav.type = FavData.TYPE_BIKESHARE;
					
					list.add(fav);
				} catch (JSONException e1) {
					e1.printStackTrace();
					errCode = -5;
				}
			}
			if (callback != null)
				callback.onFavsReceived(list, resultType);
			break;

		case TYPE_ADD_BUSTRANSIT:
		case TYPE_ADD_BIKERENT:
			// Declared in the add branch and reused by the delete branch below, which sets it back
			// to false.
			boolean suc = false;
			try {
				JSONObject suc_js = new JSONObject(result);
				// optInt also gives 0 when the key is missing or not a number, so such a reply
				// counts as success.
				int success = suc_js.optInt(KEY_FAV_ADD);
				if(success == 0)
					suc = true;
			} catch (JSONException e1) {
				// When the reply is unreadable, suc stays false and the listener is still called.
				e1.printStackTrace();
				errCode = -5;
			}
			
			if (callback != null)
				callback.onAddResult(suc, resultType);
			break;
			
		case TYPE_DEL_BUSTRANSIT:
		case TYPE_DEL_BIKERENT:
			suc = false;
			try {
				JSONObject suc_js = new JSONObject(result);
				int success = suc_js.optInt(KEY_FAV_DEL);
				if(success == 0)
					suc = true;
			} catch (JSONException e1) {
				e1.printStackTrace();
				errCode = -5;
			}
			
			if (callback != null)
				callback.onDelResult(suc, resultType);
			break;
		}
	}

	private String getEmail() {
		PrefsHelper prefs = PrefsHelper.get();
		// Gives an empty string when no email has been saved.
		String email = prefs.loadString("useremail", "");
		
		return UserDataManager.encode(email);
	}
	
	public int getBusTransit() {
		String base = "id=%d&email=%s&itr_type=1&itr_data_type=0";
		// With device id 42 and encoded email E, this gives
		// "id=42&email=E&itr_type=1&itr_data_type=0".
		String req = String.format(base, getDevID(), getEmail());
		
		post(URL_GET_FAV, req, TYPE_GET_BUSTRANSIT);
		// Gives errCode as it stands when post returns; the reply itself reaches the listener
		// later.
		return errCode;
	}
	
	public int getBike() {
		String base = "id=%d&email=%s&itr_type=1&itr_data_type=1";
		String req = String.format(base, getDevID(), getEmail());

		post(URL_GET_FAV, req, TYPE_GET_BIKERENT);
		return errCode;
	}

	public int addBusTransit(int stopid, int lineid) {
		String base = "id=%d&email=%s&itr_type=0&itr_data_type=0&stop_id=%d&line_id=%d";
		String req = String.format(base, getDevID(), getEmail(),
				stopid, lineid);

		post(URL_GET_FAV, req, TYPE_ADD_BUSTRANSIT);
		return errCode;
	}
	
	private long getDevID() {
		PrefsHelper prefs = PrefsHelper.get();
		// The device id is a long, which the %d formats accept.
		return prefs.getDevID();
	}

	/**
	 * onSuccess(0) when the add status is 0; onFailure(-2, …) when the status is not 0 or the
	 * reply can't be read; onFailure(-1, …) on an HTTP error. The return value is always 0.
	 */
	public int addBike(int netid, final LSCXRequestCallBack<Integer> callback) {
		String base = "id=%d&email=%s&itr_type=0&itr_data_type=1&net_id=%d";
		String req = String.format(base, getDevID(), getEmail(), netid);

		post(URL_GET_FAV, req, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> res) {
				String result = res.result;
				try {
					JSONObject suc_js = new JSONObject(result);
					int success = suc_js.optInt(KEY_FAV_ADD);
					// With a null callback, a successful reply falls through to the null check
					// below, and nothing is reported.
					if(success == 0 && callback != null) {
						callback.onSuccess(0);
						return;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if(callback != null)
					callback.onFailure(-2, "添加收藏失败");
				
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				if(callback != null)
					callback.onFailure(-1, "添加收藏失败");
			}
			
		});
		
		return 0;
	}
	
	/**
	 * Listener variant: the outcome arrives through onAddResult with TYPE_ADD_BIKERENT.
	 */
	public int addBike(int netid) {
		String base = "id=%d&email=%s&itr_type=0&itr_data_type=1&net_id=%d";
		String req = String.format(base, getDevID(), getEmail(), netid);

		post(URL_GET_FAV, req, TYPE_ADD_BIKERENT);
		return errCode;
	}
	
	
	public int delBusTransit(int stopid, int lineid) {
		String base = "id=%d&email=%s&itr_type=2&itr_data_type=0&stop_id=%d&line_id=%d";
		String req = String.format(base, getDevID(), getEmail(),
				stopid, lineid);

		post(URL_GET_FAV, req, TYPE_DEL_BUSTRANSIT);
		return errCode;
	}

	/**
	 * Follows the same pattern as the callback addBike, but reads the delete status key.
	 */
	public int delBike(int netid, final LSCXRequestCallBack<Integer> callback) {
		String base = "id=%d&email=%s&itr_type=2&itr_data_type=1&net_id=%d";
		String req = String.format(base, getDevID(), getEmail(), netid);

		post(URL_GET_FAV, req, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> res) {
				String result = res.result;
				try {
					JSONObject suc_js = new JSONObject(result);
					int success = suc_js.optInt(KEY_FAV_DEL);
					if(success == 0 && callback != null) {
						callback.onSuccess(0);
						return;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if(callback != null)
					callback.onFailure(-2, "取消收藏失败");
			}

			@Override
			public void onFailure(HttpException e, String arg1) {
				if(callback != null)
					callback.onFailure(-1, "取消收藏失败");
			}
			
		});
		
		// The static post does not touch errCode, so this is the value the last listener request
		// left.
		return errCode;
	}
	
	public int delBike(int netid) {
		String base = "id=%d&email=%s&itr_type=2&itr_data_type=1&net_id=%d";
		String req = String.format(base, getDevID(), getEmail(), netid);

		post(URL_GET_FAV, req, TYPE_DEL_BIKERENT);
		return errCode;
	}
	
	public void setCallback(FavReqResult c) {
		callback = c;
	}
}
