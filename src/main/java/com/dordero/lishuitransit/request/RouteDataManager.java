/*
 * Sends a start and end coordinate pair as a form-encoded POST to the transfer endpoint and turns
 * the JSON reply into a list of TransferData handed to a registered RouteReqResult.
 * getTransferInfo formats the body, post sends it asynchronously with xUtils HttpUtils, and on
 * success parseResults builds the list, while HTTP failures go to onRequestErr instead. The single
 * instance keeps one callback field shared by every request, so setCallback must be called before
 * a reply arrives for any result to be delivered.
 */
package com.dordero.lishuitransit.request;

import android.util.Log;

import com.amap.api.maps.model.LatLng;
import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.data.TransferData;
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
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteDataManager {
	
	/**
	 * Values of return_result in the reply; only REQ_HAVE_TRANSFER makes parseResults read the
	 * route list, any other value reaches the callback with an empty list.
	 */
	public final static int REQ_HAVE_TRANSFER = 0;
	public final static int REQ_NO_TRANSFER = -1;
	public final static int REQ_NO_STOPS = -2;
	
	/**
	 * Keys read from each element of return_result_list and from the first entry of its
	 * transfer_list.
	 */
	private static final String NAME_TRANSFER_COUNT = "transfer_count";
	private static final String NAME_BEGIN_STOPID = "begin_stop_id";
	private static final String NAME_END_STOPID = "end_stop_id";
	private static final String NAME_TRANSFER_LIST = "transfer_list";	
	private static final String NAME_FIRST_LINE_DIRECT = "FIRST_LINE_DIRECT";
	private static final String NAME_FIRST_LINE_ID = "FIRST_LINE_ID";
	private static final String NAME_FIRST_LINE_NAME = "FIRST_LINE_NAME";	
	private static final String NAME_FIRST_STOP_ID = "FIRST_STOP_ID";
	private static final String NAME_FIRST_STOP_NAME = "FIRST_STOP_NAME";
	private static final String NAME_FIRST_PASS_LIST = "FIRST_PASS_LIST";
	
	private static final String NAME_SECOND_LINE_DIRECT = "SECOND_LINE_DIRECT";
	private static final String NAME_SECOND_LINE_ID = "SECOND_LINE_ID";
	private static final String NAME_SECOND_LINE_NAME = "SECOND_LINE_NAME";
	private static final String NAME_SECOND_PASS_LIST = "SECOND_PASS_LIST";

	/**
	 * Keys of each stop object inside a pass list.
	 */
	private static final String NAME_STOP_LATI = "STOP_LATI";
	private static final String NAME_STOP_LONGTI = "STOP_LONGTI";	
	private static final String NAME_BRANCH_INDEX = "BRANCH_INDEX";	
	private static final String NAME_DIRECT = "DIRECT";
	private static final String NAME_STOP_ID = "STOP_ID";
	private static final String NAME_STOP_NAME = "STOP_NAME";
	
	/**
	 * Form field names of the request body, followed by the two top-level reply keys.
	 */
	private static final String KEY_RANSFERINFO_BEGINLON = "start_point_longti";
	private static final String KEY_RANSFERINFO_BEGINLAT = "start_point_lati";
	private static final String KEY_RANSFERINFO_ENDLON = "end_point_longti";
	private static final String KEY_RANSFERINFO_ENDLAT = "end_point_lati";	
	private static final String KEY_RANSFERINFO_RET = "return_result";
	private static final String KEY_RANSFERINFO_LIST = "return_result_list";
	
	private static final String URL_GET_TRANSFERINFO = Common.SERVER_URL + "lishui_bus/getTransferInfo";
	
	/**
	 * Carried unchanged through post and parseResults and handed back as the type argument of
	 * onTransferResult.
	 */
	public static final int TYPE_GET_RANSFERINFO = 401;
	
	private RouteReqResult callback = null;
	/**
	 * post resets it to 0 before each send; the same value is what getTransferInfo returns and
	 * what onRequestErr receives.
	 */
	private int errCode = 0;
	
	private static RouteDataManager instance = null;
	
    /**
     * Double-checked creation under the class lock, so concurrent first calls build one instance.
     */
    public static RouteDataManager getInstance(){
        if (instance == null) {
			synchronized (RouteDataManager.class) {
				if (instance == null) {
					instance = new RouteDataManager();
				}
			}
		}
        return instance;
	}
	private RouteDataManager(){
	};
	
	/**
	 * 获取换乘信息，结果通过回调返回
	 * @param start: 起点坐标
	 * @param end: 终点坐标
	 * @return errCode
	 */
	public int getTransferInfo(LatLng start,LatLng end) {
        // Locale.US keeps the decimal point a dot, and %f prints six decimals, so a longitude of
        // 119.9 is sent as 119.900000; longitude comes before latitude for each point.
        String req = String.format(Locale.US, "%s=%f&%s=%f&%s=%f&%s=%f",
        		KEY_RANSFERINFO_BEGINLON,start.longitude,
        		KEY_RANSFERINFO_BEGINLAT,start.latitude,
        		KEY_RANSFERINFO_ENDLON,end.longitude,
        		KEY_RANSFERINFO_ENDLAT,end.latitude);
    	this.post(URL_GET_TRANSFERINFO,req,TYPE_GET_RANSFERINFO);		
		// The request is asynchronous, so this returns before any reply; route data arrives later
		// through the callback.
		return errCode;
	}	
	
    /**
     * The lock covers only building and dispatching the request; the callbacks run later, after
     * this method has returned.
     */
    private synchronized void post(String url,String body,final int resultType) {
		errCode = 0;
		RequestParams params = new RequestParams();
		try {
			// If UTF-8 is rejected, the exception is only printed and the request goes out with no
			// body entity.
			params.setBodyEntity(new StringEntity(body,"UTF-8"));
			params.setContentType("application/x-www-form-urlencoded");
			Log.w("lishui post", url + "---" + body);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Timeout in milliseconds for this client.
		HttpUtils http = new HttpUtils(20000);
		http.send(HttpRequest.HttpMethod.POST,
				url,
				params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException e, String s) {
						Log.w("lishui post", "HttpException: " + e.toString());
						if(callback!=null) {
							// parseResults is not reached on failure, so onTransferResult is not
							// called for this request.
							callback.onRequestErr(e,errCode);
						}
					}
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						parseResults(response.result, resultType);
						Log.w("lishui post", "onSuccess: " + response.result);
					}
			    	});
	}
    
	private void parseResults(String ret, final int resultType) {
		// A null or empty reply is dropped without calling the callback at all.
		if((ret!=null)&&(ret.length()>0)) {
			JSONObject jResult = null;
			JSONArray jBus = null;
			// Stays -4 when the reply is not valid JSON, so the callback then gets an empty list
			// with result -4.
			int retVal = -4;
			
			List<TransferData> resList = new ArrayList<TransferData>();
			
			try {				
				jResult = new JSONObject(ret);	
				retVal = jResult.optInt(KEY_RANSFERINFO_RET);
				if(retVal==REQ_HAVE_TRANSFER) {
					jBus = jResult.getJSONArray(KEY_RANSFERINFO_LIST);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}			
			if(jBus!=null) {
				try {
					int nTransferCnt = 0;
					for(int i=0;i<jBus.length();i++) {
						nTransferCnt = jBus.getJSONObject(i).optInt(NAME_TRANSFER_COUNT);
						// Elements with a negative transfer_count are skipped; a missing count
						// reads as 0 and the element is kept.
						if(nTransferCnt>=0) {
							TransferData transfer = new TransferData();
							transfer.start = new TransitData();
							// start.stopId is replaced by FIRST_STOP_ID when transfer_list has
							// entries, while end.stopId keeps end_stop_id.
							transfer.start.stopId = jBus.getJSONObject(i).optInt(NAME_BEGIN_STOPID);
							transfer.end = new TransitData();
							transfer.end.stopId = jBus.getJSONObject(i).optInt(NAME_END_STOPID);
							// getJSONArray throws if transfer_list is missing; the outer catch
							// then ends the loop, so later elements are lost but those already
							// added stay in resList.
							JSONArray jTransfer = jBus.getJSONObject(i).getJSONArray(NAME_TRANSFER_LIST);
							JSONArray jPassList = null;
							// every pass reads the first entry of the transfer list
							for(int j=0;j<jTransfer.length();j++) {
									transfer.start.direction = jTransfer.getJSONObject(0).optInt(NAME_FIRST_LINE_DIRECT);
									transfer.start.lineId = jTransfer.getJSONObject(0).optInt(NAME_FIRST_LINE_ID);
									transfer.start.lineName = jTransfer.getJSONObject(0).optString(NAME_FIRST_LINE_NAME);
									transfer.start.stopId = jTransfer.getJSONObject(0).optInt(NAME_FIRST_STOP_ID);
									transfer.start.stopName = jTransfer.getJSONObject(0).optString(NAME_FIRST_STOP_NAME);									
									transfer.end.direction = jTransfer.getJSONObject(0).optInt(NAME_SECOND_LINE_DIRECT);
									transfer.end.lineId = jTransfer.getJSONObject(0).optInt(NAME_SECOND_LINE_ID);
									transfer.end.lineName = jTransfer.getJSONObject(0).optString(NAME_SECOND_LINE_NAME);
									jPassList = jTransfer.getJSONObject(0).optJSONArray(NAME_FIRST_PASS_LIST);
									TransitData point = null;
									// A missing FIRST_PASS_LIST leaves firstLine null rather than
									// empty.
									if(jPassList!=null) {
										transfer.firstLine = new ArrayList<TransitData>();
										for(int k=0;k<jPassList.length();k++) {
											point = new TransitData();
											point.lat = jPassList.getJSONObject(k).optDouble(NAME_STOP_LATI);
											point.lon = jPassList.getJSONObject(k).optDouble(NAME_STOP_LONGTI);
											point.index = jPassList.getJSONObject(k).optInt(NAME_BRANCH_INDEX);
											point.direction = jPassList.getJSONObject(k).optInt(NAME_DIRECT);
											point.stopId = jPassList.getJSONObject(k).optInt(NAME_STOP_ID);
											point.stopName = jPassList.getJSONObject(k).optString(NAME_STOP_NAME);
											// Each stop carries the line id and name of its own
											// leg, copied from transfer.start here and from
											// transfer.end for the second leg.
											point.lineId = transfer.start.lineId;
											point.lineName = transfer.start.lineName;
											transfer.firstLine.add(point);
										}									
									}
									// Same parsing for the second leg; a missing key leaves
									// secondLine null.
									jPassList = jTransfer.getJSONObject(0).optJSONArray(NAME_SECOND_PASS_LIST);
									if(jPassList!=null) {
										transfer.secondLine = new ArrayList<TransitData>();
										for(int k=0;k<jPassList.length();k++) {
											point = new TransitData();
											point.lat = jPassList.getJSONObject(k).optDouble(NAME_STOP_LATI);
											point.lon = jPassList.getJSONObject(k).optDouble(NAME_STOP_LONGTI);
											point.index = jPassList.getJSONObject(k).optInt(NAME_BRANCH_INDEX);
											point.direction = jPassList.getJSONObject(k).optInt(NAME_DIRECT);
											point.stopId = jPassList.getJSONObject(k).optInt(NAME_STOP_ID);
											point.stopName = jPassList.getJSONObject(k).optString(NAME_STOP_NAME);
											point.lineId = transfer.end.lineId;
											point.lineName = transfer.end.lineName;
											transfer.secondLine.add(point);
										}									
									}								
							}
							// middle is the first stop of the second leg and stays null when that
							// leg is absent or empty.
							if((transfer.secondLine!=null)&&(transfer.secondLine.size()>0)) {
								transfer.middle = transfer.secondLine.get(0);
							}
							resList.add(transfer);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
			if(callback!=null) {
				// Called once for every non-empty reply, even when parsing failed or every element
				// was skipped.
				callback.onTransferResult(resList, retVal, resultType);
			}
		}
	}
	
	/**
	 * Replaces any earlier callback; a reply still in flight reports to whichever callback is set
	 * when it arrives.
	 */
	public void setCallback(RouteReqResult callback) {
		this.callback = callback;
	}
    
}
