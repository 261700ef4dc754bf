/*
 * Sends bus-network queries to the server as form-encoded POST bodies and turns the JSON replies
 * into stop, line and vehicle-arrival objects. Each public query method builds its body string and
 * hands it, with a result-type code, to post. post starts an asynchronous request and returns a
 * serial number at once. When the reply arrives, parseResults picks a parser by that type code and
 * reports to the single registered RequestResults callback, passing the same type and serial back.
 * getLineAllInfo is a separate blocking path that fills a BusLineData in place and returns a
 * status code instead of using the callback.
 */
package com.dordero.lishuitransit.request;

import android.util.Log;

import com.dordero.lishuitransit.data.BusLineData;
import com.dordero.lishuitransit.data.BusStopData;
import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.data.TransitData;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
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

/**
 * One shared instance is reached through getInstance, so the callback, the serial counter and the
 * error code are common to every caller of every query.
 */
public class TransitDataManager 
{
	/**
	 * Result-type codes carried from post into parseResults and echoed back to the callback, so a
	 * receiver can tell which query a result answers; parseResults has no case for 110, so that
	 * code would fall to its default branch and deliver nothing.
	 */
	public static final int TYPE_GET_STOP_BYNAME = 101;   // 通过名称获取站点信息
	public static final int TYPE_GET_STOP_BYLIKENAME = 102;   // 通过名称(模糊匹配)获取站点信息
	public static final int TYPE_GET_STOP_BYID = 103;   // 通过站点ID获取站点信息
	public static final int TYPE_GET_STOP_BYLL = 104;   // 通过经纬度获取周围一定范围内的站点信息
	public static final int TYPE_GET_LINES_BYSTOP = 105;   // 通过站点获取途经的所有线路信息
	public static final int TYPE_GET_STOP_BYLINE = 106;   // 通过线路获取路过的所有站点信息
	public static final int TYPE_GET_LINE_BYLIKENAME = 107;   // 通过线路名称(模糊匹配)获取线路信息
	public static final int TYPE_GET_STOP_RECT = 108;   // 通过某一区域(矩形框范围)内的所有站点信息
	public static final int TYPE_GET_ARRIVE_INFO = 109;   // 通过某一线路的车辆(list)以及各自离站信息
	public static final int TYPE_GET_LINEINFO_ALL = 110;
	
	/**
	 * Every endpoint URL is the server root from Common plus the "lishui_bus" path, with the query
	 * name as the last segment.
	 */
	public static final String URL_HOST = Common.SERVER_URL + "lishui_bus";
	private static final String URL_GET_STOP_BYNAME = Common.SERVER_URL + "lishui_bus/getStopByName";
	private static final String URL_GET_STOP_BYLIKENAME = Common.SERVER_URL + "lishui_bus/getStopsByLikeName";
	private static final String URL_GET_STOP_BYID = Common.SERVER_URL + "lishui_bus/getStopById";
	private static final String URL_GET_STOP_BYLL = Common.SERVER_URL + "lishui_bus/getNearbyStopByLongtiLati";
	private static final String URL_GET_LINES_BYSTOP = Common.SERVER_URL + "lishui_bus/getLinesByStopId";
	private static final String URL_GET_STOP_BYLINE = Common.SERVER_URL + "lishui_bus/getStopsByLineId";
	private static final String URL_GET_LINE_BYLIKENAME = Common.SERVER_URL + "lishui_bus/getLineByLikeName";
	private static final String URL_GET_STOP_RECT = Common.SERVER_URL + "lishui_bus/getRectStops";
	private static final String URL_GET_ARRIVE_INFO = Common.SERVER_URL + "lishui_bus/getArriveInfoByLineId";
	
	/**
	 * Form field names written into request bodies as name=value pairs joined with "&".
	 */
	private static final String KEY_STOP_BYNAME = "stop_name";
	private static final String KEY_STOP_BYLIKENAME = "stop_like_name";
	private static final String KEY_STOP_BYID = "stop_id";
	private static final String KEY_STOP_LON = "point_longti";
	private static final String KEY_STOP_LAT = "point_lati";
	private static final String KEY_STOP_DIST = "point_distance";
	private static final String KEY_LINE_ID = "line_id";
	private static final String KEY_LINE_DIR = "direct";
	private static final String KEY_LINE_LIKENAME = "line_like_name";
	private static final String KEY_UPLEFT_LON = "upperLeft_point_longti";
	private static final String KEY_UPLEFT_LAT = "upperLeft_point_lati";
	private static final String KEY_DOWNRIGHT_LON = "lowerRight_point_longti";
	private static final String KEY_DOWNRIGHT_LAT = "lowerRight_point_lati";
	
	/**
	 * Keys read from JSON replies: the lower-case list names select the array inside the top-level
	 * object, and the upper-case names read fields of each array element.
	 */
	private static final String NAME_STOPLIST = "stops_list";
	private static final String NAME_STOP_INDEX = "STOP_INDEX";
	private static final String NAME_STOPNEARBY = "nearby_stops_list";
	private static final String NAME_LINELIST_BYSTOP = "lines_of_stop_list";
	private static final String NAME_STOPBYLINEID = "stops_of_line_list";
	private static final String NAME_LINELIST = "lines_list";
	private static final String NAME_STOPRECT = "rectangle_stops_list";
	private static final String NAME_ARRIVEINFO = "arrive_of_line_list";
	private static final String NAME_STOPNAME = "STOP_NAME";
	private static final String NAME_STOPID = "STOP_ID";
	private static final String NAME_LON = "STOP_LONGTI";
	private static final String NAME_LAT= "STOP_LATI";
	private static final String NAME_VEHI_NO = "VEHI_NO";
	private static final String NAME_VEHI_LONGTI = "VEHI_LONGTI";
	private static final String NAME_VEHI_LATI = "VEHI_LATI";
	private static final String NAME_VEHI_TIME = "VEHI_TIME";
	private static final String NAME_LINEID = "LINE_ID";
	private static final String NAME_LINENAME = "LINE_NAME";
	private static final String NAME_LINEDIRECT = "DIRECT";
	private static final String NAME_LINESTOPINDEX = "LINE_STOPS_INDEX";
	private static final String NAME_STOP_INOUT = "INOUT";
	private static final String NAME_LINEFIRST = "F_TIME";
	private static final String NAME_LINELAST = "L_TIME";
	private static final String NAME_LINEPRICE = "T_PRICE";
	
	private static TransitDataManager instance = null;
	
	/**
	 * Reset to 0 at the start of each post and set to -5 when a reply cannot be parsed.
	 */
	private int errCode = 0;
	private RequestResults callback;
	
	/**
	 * Raised once per post; the value a query method returns is the same value later handed to the
	 * callback, which lets a caller match a reply to its request when several are in flight.
	 */
	public int serialNum = 0;
	
	private TransitDataManager() {}
	
	/**
     * get instance
     * 
     */
	public static TransitDataManager getInstance() 
    {
		// Checked once outside the lock so later calls skip synchronization, and again inside it
		// so two threads that both saw null still create only one instance.
		if (instance == null) 
		{
			synchronized (TransitDataManager.class) 
			{
				if (instance == null)
					instance = new TransitDataManager();
			}
		}
		return instance;
    }
	
	/**
	 * set callback
	 */
	public void setCallback(RequestResults cb)
	{
		// The field is read when a reply or failure arrives, not when the request is sent, so
		// replacing the callback redirects replies of requests already in flight; while it is
		// null, results and errors are dropped.
		callback = cb;
	}
	
	/**
	 * send post request to server
	 * @param url: post url address
	 * @param entity: string form of post data
	 */
	private synchronized int post(String url, String entity, final int resultType) 
	{
		errCode = 0;
		
		serialNum++;
		final int serial = serialNum;
		
		RequestParams params = new RequestParams();
		
		try {
			// The body is sent as raw text already shaped like a form, so callers must build
			// name=value&name=value themselves; if the encoding step throws, the error is only
			// printed and the request is still sent without that body.
			params.setBodyEntity(new StringEntity(entity, "UTF-8"));
			params.setContentType("application/x-www-form-urlencoded");
			Log.w("lishui post", url+"---"+entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The request uses a 30000 ms timeout, against 10000 ms in the blocking path below.
		HttpUtils http = new HttpUtils(30000);
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() 
		{
			@Override
			public void onFailure(HttpException ex, String msg) 
			{
				Log.w("lishui post", "HttpException: "+ex.toString());
				// Network and HTTP failures skip parsing entirely, and errCode is not changed on
				// this path.
				if (callback != null)
					callback.onRequestErr(ex, resultType, serial);
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) 
			{
				Log.w("lishui post", "onSuccess: "+info.result);
				// Parsing and the callback dispatch both run inside the library's success
				// callback.
				parseResults(info.result, resultType, serial);
			}
		});
		return serial;
	}
	
	/**
     * parse json str and deliver the result to the callback
     */
	private void parseResults(String jsonStr, int type, int serial) 
	{
		if (jsonStr != null && jsonStr.length() > 0)
		{
			// Default array key, used unchanged only by the fuzzy stop-name search; every other
			// list case overwrites it before reading.
			String listname = NAME_STOPLIST;
			JSONObject result;
			switch (type) 
			{
			// Both queries reply with a single stop object at the top level rather than a list, so
			// its fields are read straight from the root.
			case TYPE_GET_STOP_BYNAME:  // 通过名称获取站点信息
			case TYPE_GET_STOP_BYID:  // 通过站点ID获取站点信息
				try 
				{
					result = new JSONObject(jsonStr);
					BusStopData stopData = new BusStopData(result.getInt(NAME_STOPID), result.getString(NAME_STOPNAME), result.getDouble(NAME_LON), result.getDouble(NAME_LAT));
					if (callback != null)
						callback.onStopReceived(stopData, type, serial);
				} catch (JSONException e) 
				{
					e.printStackTrace();
					errCode = -5;
					if (callback != null)
						callback.onRequestErr(e, type, serial);
				}
				break;
			case TYPE_GET_STOP_BYLIKENAME:   // 通过名称(模糊匹配)获取站点信息
				try 
				{
					List<BusStopData> stops = new ArrayList<BusStopData>();
					result = new JSONObject(jsonStr);
					JSONArray busJson = result.getJSONArray(listname);
					for (int n = 0; n < busJson.length(); n++)
					{
						BusStopData data = new BusStopData(busJson.getJSONObject(n).getInt(NAME_STOPID), 
								busJson.getJSONObject(n).getString(NAME_STOPNAME),
								busJson.getJSONObject(n).getDouble(NAME_LON), 
								busJson.getJSONObject(n).getDouble(NAME_LAT));
						stops.add(data);
					}
					if (callback != null)
						callback.onStopsReceived(stops, type, serial);
				} catch (JSONException e) 
				{
					e.printStackTrace();
					errCode = -5;
					if (callback != null)
						callback.onRequestErr(e, type, serial);
				}
				break;
				
			case TYPE_GET_STOP_BYLL:   // 通过经纬度获取周围一定范围内的站点信息
				try 
				{
					// Parsed exactly like the fuzzy stop-name search; only the array key differs.
					listname = NAME_STOPNEARBY;
					List<BusStopData> stops = new ArrayList<BusStopData>();
					result = new JSONObject(jsonStr);
					JSONArray busJson = result.getJSONArray(listname);
					for (int n = 0; n < busJson.length(); n++)
					{
						BusStopData data = new BusStopData(busJson.getJSONObject(n).getInt(NAME_STOPID), 
								busJson.getJSONObject(n).getString(NAME_STOPNAME),
								busJson.getJSONObject(n).getDouble(NAME_LON), 
								busJson.getJSONObject(n).getDouble(NAME_LAT));
						stops.add(data);
					}
					if (callback != null)
						callback.onStopsReceived(stops, type, serial);
				} catch (JSONException e) 
				{
					e.printStackTrace();
					errCode = -5;
					if (callback != null)
						callback.onRequestErr(e, type, serial);
				}
				break;
				
			case TYPE_GET_LINES_BYSTOP:   // 通过站点获取途经的所有线路信息
				try 
				{
					listname = NAME_LINELIST_BYSTOP;
					// Collects one stop together with every line through it; the stop's ID is not
					// taken from the request but from the line entries in the reply.
					BusStopData arrivedStop = new BusStopData();
					List<BusLineData> lines = new ArrayList<BusLineData>();
					result = new JSONObject(jsonStr);
					JSONArray busJson = result.getJSONArray(listname);
					for (int n = 0; n < busJson.length(); n++)
					{
						BusLineData data = new BusLineData(busJson.getJSONObject(n).getInt(NAME_LINEID), 
								busJson.getJSONObject(n).getString(NAME_LINENAME),
								busJson.getJSONObject(n).getInt(NAME_LINEDIRECT));
						
						// 过滤一部分线路
						if (isLineInvalid(data.ID))
							continue;
						
						// Takes the stop ID from the first entry that survives the line filter, as
						// long as arrivedStop.ID is still 0; filtered entries never set it, so if
						// every line is filtered the stop keeps whatever ID its no-arg constructor
						// gave it.
						if (0 == arrivedStop.ID)
							arrivedStop.ID = busJson.getJSONObject(n).getInt(NAME_STOPID);
							
						// optString gives "" when the key is missing and the text "null" when the
						// server sent a JSON null; only the "null" text is replaced by two em
						// dashes for display, so a missing key stays an empty string.
						data.firstTime = busJson.getJSONObject(n).optString(NAME_LINEFIRST);
						if (data.firstTime.compareTo("null") == 0) 
							data.firstTime = "\u2014\u2014";
						
						data.lastTime = busJson.getJSONObject(n).optString(NAME_LINELAST);
						if (data.lastTime.compareTo("null") == 0) 
							data.lastTime = "\u2014\u2014";
						
						data.fare = busJson.getJSONObject(n).optString(NAME_LINEPRICE);
						if (data.fare.compareTo("null") == 0) 
							data.fare = "\u2014\u2014";
						
						lines.add(data);
					}
					arrivedStop.lines = lines;
					
					if (callback != null)
						callback.onStopLinesReceived(arrivedStop, type, serial);
				} catch (JSONException e) 
				{
					e.printStackTrace();
					errCode = -5;
					if (callback != null)
						callback.onRequestErr(e, type, serial);
				}
				break;
				
			case TYPE_GET_STOP_BYLINE:   // 通过线路获取路过的所有站点信息
				try 
				{
					listname = NAME_STOPBYLINEID;
					// The line's name, ID and direction come from the first element only; with an
					// empty array the line keeps its no-arg defaults and gets an empty stop list.
					BusLineData line = new BusLineData();
					List<TransitData> stops = new ArrayList<TransitData>();
					result = new JSONObject(jsonStr);
					JSONArray busJson = result.getJSONArray(listname);
					for (int n = 0; n < busJson.length(); n++)
					{
						// Each element is one stop of the line and repeats the line's fields, so
						// TransitData is built from the line fields and then given the stop's ID,
						// position index, coordinates and name.
						TransitData data = new TransitData(busJson.getJSONObject(n).getString(NAME_LINENAME), 
								busJson.getJSONObject(n).getInt(NAME_LINEID),
								busJson.getJSONObject(n).getInt(NAME_LINEDIRECT));
						data.stopId = busJson.getJSONObject(n).getInt(NAME_STOPID);
						data.index = busJson.getJSONObject(n).getInt(NAME_LINESTOPINDEX);
						data.lon = busJson.getJSONObject(n).getDouble(NAME_LON);
						data.lat = busJson.getJSONObject(n).getDouble(NAME_LAT);
						data.stopName = busJson.getJSONObject(n).getString(NAME_STOPNAME);
						
						stops.add(data);
						
						if (n == 0)
						{
							line.name = busJson.getJSONObject(n).getString(NAME_LINENAME);
							line.ID = busJson.getJSONObject(n).getInt(NAME_LINEID);
							line.direction = busJson.getJSONObject(n).getInt(NAME_LINEDIRECT);
						}
					}
					line.stops = stops;
					
					if (callback != null)
						callback.onLineStopsReceived(line, TYPE_GET_STOP_BYLINE, serial);
				} catch (JSONException e) 
				{
					e.printStackTrace();
					errCode = -5;
					if (callback != null)
						callback.onRequestErr(e, type, serial);
				}
				break;
				
			case TYPE_GET_LINE_BYLIKENAME:   // 通过线路名称(模糊匹配)获取线路信息
				try 
				{
					listname = NAME_LINELIST;
					List<BusLineData> lines = new ArrayList<BusLineData>();
					result = new JSONObject(jsonStr);
					JSONArray busJson = result.getJSONArray(listname);
					for (int n = 0; n < busJson.length(); n++)
					{
						// This reply carries no direction, so every line is built with -1 as its
						// direction; the same ID filter as in the lines-by-stop case drops lines
						// here too.
						BusLineData data = new BusLineData(busJson.getJSONObject(n).getInt(NAME_LINEID), 
								busJson.getJSONObject(n).getString(NAME_LINENAME),
								-1);
						
						// 过滤一部分线路
						if (isLineInvalid(data.ID))
							continue;
						
						data.firstTime = busJson.getJSONObject(n).optString(NAME_LINEFIRST);
						if (data.firstTime.compareTo("null") == 0) 
							data.firstTime = "\u2014\u2014";
						
						data.lastTime = busJson.getJSONObject(n).optString(NAME_LINELAST);
						if (data.lastTime.compareTo("null") == 0) 
							data.lastTime = "\u2014\u2014";
						
						data.fare = busJson.getJSONObject(n).optString(NAME_LINEPRICE);
						if (data.fare.compareTo("null") == 0) 
							data.fare = "\u2014\u2014";
						
						lines.add(data);
					}
					
					if (callback != null)
						callback.onLinesReceived(lines, type, serial);
				} catch (JSONException e) 
				{
					e.printStackTrace();
					errCode = -5;
					if (callback != null)
						callback.onRequestErr(e, type, serial);
				}
				break;
				
			case TYPE_GET_STOP_RECT:   // 通过某一区域(矩形框范围)内的所有站点信息
				try 
				{
					listname = NAME_STOPRECT;
					List<BusStopData> stops = new ArrayList<BusStopData>();
					result = new JSONObject(jsonStr);
					JSONArray busJson = result.getJSONArray(listname);
					for (int n = 0; n < busJson.length(); n++)
					{
						BusStopData data = new BusStopData(busJson.getJSONObject(n).getInt(NAME_STOPID), 
								busJson.getJSONObject(n).getString(NAME_STOPNAME),
								busJson.getJSONObject(n).getDouble(NAME_LON), 
								busJson.getJSONObject(n).getDouble(NAME_LAT));
						stops.add(data);
					}
					if (callback != null)
						callback.onStopsReceived(stops, type, serial);
				} catch (JSONException e) 
				{
					e.printStackTrace();
					errCode = -5;
					if (callback != null)
						callback.onRequestErr(e, type, serial);
				}
				break;
				
			case TYPE_GET_ARRIVE_INFO:   // 通过某一线路的车辆(list)以及各自离站信息
				try 
				{
					listname = NAME_ARRIVEINFO;
					BusLineData line = new BusLineData();
					List<TransitData> stops = new ArrayList<TransitData>();
					result = new JSONObject(jsonStr);
					JSONArray busJson = result.getJSONArray(listname);
					for (int n = 0; n < busJson.length(); n++)
					{
						// Each element is one vehicle: TransitData gets the stop name and ID but
						// the vehicle's coordinates. VEHI_NO and INOUT are read with opt calls and
						// fall back to "" and 0, while every other field is required and a missing
						// one fails the whole reply.
						TransitData data = new TransitData(busJson.getJSONObject(n).getString(NAME_STOPNAME), 
								busJson.getJSONObject(n).getInt(NAME_STOPID),
								busJson.getJSONObject(n).getDouble(NAME_VEHI_LONGTI),
								busJson.getJSONObject(n).getDouble(NAME_VEHI_LATI));
						data.busNo = busJson.getJSONObject(n).optString(NAME_VEHI_NO);
						data.lineId = busJson.getJSONObject(n).getInt(NAME_LINEID);
						data.updateTime = busJson.getJSONObject(n).getString(NAME_VEHI_TIME);
						data.index = busJson.getJSONObject(n).getInt(NAME_STOP_INDEX);
						data.direction = busJson.getJSONObject(n).getInt(NAME_LINEDIRECT);
						data.inout = busJson.getJSONObject(n).optInt(NAME_STOP_INOUT);
						stops.add(data);
					}
					line.arrivals = stops;
					// The line ID comes from the first vehicle, and with no vehicles the line
					// keeps its default ID; unlike getLineAllInfo, vehicles of both directions are
					// kept here.
					if (line.arrivals.size() > 0)
						line.ID = line.arrivals.get(0).lineId;
					
					if (callback != null)
						callback.onLineArrivalReceived(line, type, serial);
				} catch (JSONException e) 
				{
					e.printStackTrace();
					errCode = -5;
					if (callback != null)
						callback.onRequestErr(e, type, serial);
				}
				break;
				
			default:
				break;
			}
		}
	}
	
	/**
	 * 判断线路是否不需要显示
	 */
	private boolean isLineInvalid(int lineId)
	{
		// The fixed IDs 47, 48 and 54 are dropped only from the two line-list replies; stop lists
		// and getLineAllInfo do not apply this check.
		if (47 == lineId || 48 == lineId || 54 == lineId)
		{
			return true;
		}
		return false;
	}
	
	
	
	
	/**
	 * 通过名称获取站点信息
	 * @param stopName: 站点名称
	 * @return
	 */
	public int getStopByName(String stopName)
	{
		// The name passes through UserDataManager.encode before it is joined into the body,
		// whereas IDs and coordinates elsewhere are appended as plain Java number text.
		String req = KEY_STOP_BYNAME+"="+UserDataManager.encode(stopName);
		return post(URL_GET_STOP_BYNAME, req, TYPE_GET_STOP_BYNAME);
	}

	/**
	 * 通过名称(模糊匹配)获取站点信息
	 * @param stopName: 站点名称
	 * @return
	 */
	public int getStopsByLikeName(String stopName)
	{
		String req = KEY_STOP_BYLIKENAME+"="+UserDataManager.encode(stopName);
		return post(URL_GET_STOP_BYLIKENAME, req, TYPE_GET_STOP_BYLIKENAME);
	}
	
	/**
	 * 通过站点ID获取站点信息
	 * @param stopId: 站点ID
	 * @return
	 */
	public int getStopById(int stopId)
	{
		// Uses the same stop_id field as getLinesByStopId; only the endpoint and result type
		// differ.
		String req = KEY_STOP_BYID+"="+stopId;
		return post(URL_GET_STOP_BYID, req, TYPE_GET_STOP_BYID);
	}
	
	/**
	 * 通过经纬度获取周围一定范围内的站点信息
	 * @param lon: 经度
	 * @param lat: 纬度
	 * @param distance: 距离
	 * @return
	 */
	public int getNearbyStopByLongtiLati(double lon, double lat, int distance)
	{
		// Example: (119.9, 28.4, 500) gives the body
		// "point_longti=119.9&point_lati=28.4&point_distance=500"; the server decides what unit
		// the distance is in.
		String req = KEY_STOP_LON+"="+lon+"&"+KEY_STOP_LAT+"="+lat+"&"+KEY_STOP_DIST+"="+distance;
		return post(URL_GET_STOP_BYLL, req, TYPE_GET_STOP_BYLL);
	}
	
	/**
	 * 通过站点获取途经的所有线路信息
	 * @param stopId: 站点ID
	 * @return
	 */
	public int getLinesByStopId(int stopId)
	{
		String req = KEY_STOP_BYID+"="+stopId;
		return post(URL_GET_LINES_BYSTOP, req, TYPE_GET_LINES_BYSTOP);
	}
	
	
	/**
	 * 通过线路获取路过的所有站点信息
	 * @param lineId: 线路ID
	 * @param direction: 上下行
	 * @return
	 */
	public int getStopsByLineId(int lineId, int direction)
	{
		String req = KEY_LINE_ID+"="+lineId+"&"+KEY_LINE_DIR+"="+direction;
		return post(URL_GET_STOP_BYLINE, req, TYPE_GET_STOP_BYLINE);
	}
	
	
	/**
	 * 通过线路名称(模糊匹配)获取线路信息
	 * @param lineName: 线路名称
	 * @return
	 */
	public int getLineByLikeName(String lineName)
	{
		String req = KEY_LINE_LIKENAME+"="+UserDataManager.encode(lineName);
		return post(URL_GET_LINE_BYLIKENAME, req, TYPE_GET_LINE_BYLIKENAME);
	}

	/**
	 * 通过某一区域(矩形框范围)内的所有站点信息
	 * @param ltlon: 矩形框左上角经度
	 * @param ltlat: 矩形框左上角纬度
	 * @param rdlon: 矩形框右下角经度
	 * @param rdlat: 矩形框右下角纬度
	 * @return
	 */
	public int getRectStops(double ltlon, double ltlat, double rdlon, double rdlat)
	{
		// Fields go in the order upper-left longitude, upper-left latitude, lower-right longitude,
		// lower-right latitude, each taken from the matching argument.
		String req = KEY_UPLEFT_LON+"="+ltlon+"&"+KEY_UPLEFT_LAT+"="+ltlat+"&"+KEY_DOWNRIGHT_LON+"="+rdlon+"&"+KEY_DOWNRIGHT_LAT+"="+rdlat;
		return post(URL_GET_STOP_RECT, req, TYPE_GET_STOP_RECT);
	}
	
	/**
	 * 通过某一线路的车辆(list)以及各自离站信息
	 * @param lineId: 线路ID
	 * @return
	 */
	public synchronized int getArriveInfoByLineId(int lineId)
	{
		String req = KEY_LINE_ID+"="+lineId;
		return post(URL_GET_ARRIVE_INFO, req, TYPE_GET_ARRIVE_INFO);
	}
	
	/**
	 * 同步方法，获取线路的站点和车辆信息
	 * @param line
	 * @return 1: OK;  -1: IO error;  -2: HTTP error;  -3: JSON parsing error
	 */
	public int getLineAllInfo(BusLineData line)
	{
		// Blocks the calling thread for up to two requests, so it belongs off the UI thread; line
		// must not be null. It writes into line as it goes, so an error after the stop fetch
		// leaves the new stops in place while arrivals keep their old value, because arrivals are
		// replaced only after the whole vehicle reply parsed.
		String respStr = "";
		HttpUtils http = new HttpUtils(10000);
		RequestParams reqParams;
		List<TransitData> list;
		
		try 
		{
			// 线路站点信息
			if (line.stops == null || line.stops.size() == 0)
			{
				// Stops are fetched only when the line has none, so a line that already holds
				// stops gets only its vehicles refreshed; when fetched, the first stop element
				// overwrites the line's name, ID and direction.
				reqParams = new RequestParams();
				// This path sends fields through the library's body parameters instead of a
				// hand-built string, with ID and direction turned into text by concatenating "".
				reqParams.addBodyParameter(KEY_LINE_ID, line.ID+"");
				reqParams.addBodyParameter(KEY_LINE_DIR, line.direction+"");
				respStr = http.sendSync(HttpRequest.HttpMethod.POST, URL_GET_STOP_BYLINE, reqParams).readString();
				
				String listname = NAME_STOPBYLINEID;
				list = new ArrayList<TransitData>();
				JSONObject result = new JSONObject(respStr);
				JSONArray busJson = result.getJSONArray(listname);
				for (int n = 0; n < busJson.length(); n++)
				{
					TransitData data = new TransitData(busJson.getJSONObject(n).getString(NAME_LINENAME), 
							busJson.getJSONObject(n).getInt(NAME_LINEID),
							busJson.getJSONObject(n).getInt(NAME_LINEDIRECT));
					data.stopId = busJson.getJSONObject(n).getInt(NAME_STOPID);
					data.index = busJson.getJSONObject(n).getInt(NAME_LINESTOPINDEX);
					data.lon = busJson.getJSONObject(n).getDouble(NAME_LON);
					data.lat = busJson.getJSONObject(n).getDouble(NAME_LAT);
					data.stopName = busJson.getJSONObject(n).getString(NAME_STOPNAME);
					list.add(data);
					
					if (n == 0)
					{
						line.name = busJson.getJSONObject(n).getString(NAME_LINENAME);
						line.ID = busJson.getJSONObject(n).getInt(NAME_LINEID);
						line.direction = busJson.getJSONObject(n).getInt(NAME_LINEDIRECT);
					}
				}
				
				line.stops = list;
			}
			
			// The arrival query uses line.ID, which after a stop fetch is the ID the server
			// returned rather than the one the caller passed in.
			reqParams = new RequestParams();
			reqParams.addBodyParameter(KEY_LINE_ID, line.ID+"");
			respStr = http.sendSync(HttpRequest.HttpMethod.POST, URL_GET_ARRIVE_INFO, reqParams).readString();
			
			// 所有车辆信息
			String listname = NAME_ARRIVEINFO;
			list = new ArrayList<TransitData>();
			JSONObject result = new JSONObject(respStr);
			JSONArray busJson = result.getJSONArray(listname);
			for (int n = 0; n < busJson.length(); n++)
			{
				TransitData data = new TransitData(busJson.getJSONObject(n).getString(NAME_STOPNAME), 
						busJson.getJSONObject(n).getInt(NAME_STOPID),
						busJson.getJSONObject(n).getDouble(NAME_VEHI_LONGTI),
						busJson.getJSONObject(n).getDouble(NAME_VEHI_LATI));
				// Vehicle number and INOUT are optional, as in the asynchronous path: a missing
				// VEHI_NO gives "", and a missing INOUT gives 0.
				data.busNo = busJson.getJSONObject(n).optString(NAME_VEHI_NO);
				data.lineId = busJson.getJSONObject(n).getInt(NAME_LINEID);
				data.updateTime = busJson.getJSONObject(n).getString(NAME_VEHI_TIME);
				data.index = busJson.getJSONObject(n).getInt(NAME_STOP_INDEX);
				data.direction = busJson.getJSONObject(n).getInt(NAME_LINEDIRECT);
				data.inout = busJson.getJSONObject(n).optInt(NAME_STOP_INOUT);
				list.add(data);
			}
			
			// 只保留与线路方向相同的车辆
			line.arrivals = new ArrayList<TransitData>();
			// Example: with line.direction 0 and vehicles in directions 0, 1 and 0, arrivals keeps
			// the first and third vehicles.
			for (TransitData tdata : list)
			{
				if (tdata.direction == line.direction)
				{
					line.arrivals.add(tdata);
				}
			}
			
		} catch (IOException e) 
		{
			// Status codes go only to the return value: -1 when reading the response fails, -2
			// when sendSync reports an HTTP error, -3 for a malformed reply; neither the callback
			// nor errCode is touched here.
			return -1;
		}catch (HttpException e) 
		{
			return -2;
		}catch (JSONException e) 
		{
			return -3;
		}
		return 1;
	}
	
	
	
}
