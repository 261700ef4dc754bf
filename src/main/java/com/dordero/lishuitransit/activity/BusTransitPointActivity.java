/*
 * A map screen of bus stops around a centre point, with a list of those stops and a combined
 * keyword search over lines, stops and places. The centre comes from the shared Common.mapCenter,
 * a location fix, a pan, a list tap or a search pick; flyMap moves the camera there and records
 * it, and updateNearbyStops asks TransitDataManager for nearby stops, keeping the request serial
 * in lastSerial. onStopsReceived drops replies with an older serial, refills the shared
 * Common.busStops list, redraws markers and the list, then asks for each stop's lines, which
 * onStopLinesReceived turns into the stop's info text. A keyword search sends three asynchronous
 * queries, nulls their result fields and shows a wait dialog; each reply fills one field and calls
 * onSearchResultsReceived, which builds the suggestion list once all three have answered. Replies
 * reach this activity only after onResume registers it as the TransitDataManager callback.
 */
package com.dordero.lishuitransit.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMapTouchListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener;
import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.adapters.BusPointAdapter;
import com.dordero.lishuitransit.adapters.BusSearchResultsAdapter;
import com.dordero.lishuitransit.data.BusLineData;
import com.dordero.lishuitransit.data.BusSearchSuggestion;
import com.dordero.lishuitransit.data.BusStopData;
import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.data.PrefsHelper;
import com.dordero.lishuitransit.request.RequestResults;
import com.dordero.lishuitransit.request.TransitDataManager;
import com.dordero.lishuitransit.view.WaitsDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registers itself with the map as marker, info-window, camera, touch and location-source
 * listener, and with TransitDataManager as receiver of its results, so the replies to the requests
 * sent from here land on the methods below.
 */
@ContentView(R.layout.activity_bussearch)
public class BusTransitPointActivity extends Activity implements
		RequestResults,
		OnMarkerClickListener,
		InfoWindowAdapter,
		OnInfoWindowClickListener,
		LocationSource,
		AMapLocationListener,
		OnCameraChangeListener, OnPoiSearchListener, OnMapTouchListener {
	/**
	 * Radius in metres, used by GetDistance, whose result is therefore in metres, while
	 * getDistatce uses its own 6371 km radius and returns kilometres.
	 */
	private static final double EARTH_RADIUS = 6378137;

	private AMap aMap;
	/**
	 * The icons are built when the instance is created, before onCreate; bdStop marks each stop
	 * and bdCenter marks a place chosen from search.
	 */
	private BitmapDescriptor bdStop=BitmapDescriptorFactory.fromResource(R.drawable.busstation_icon);
	private BitmapDescriptor bdCenter=BitmapDescriptorFactory.fromResource(R.drawable.routeplan_pin);
	/**
	 * Stop markers now on the map; clearMarkers creates the list on first use, and showStations
	 * calls it before adding any marker.
	 */
	private List<Marker> listMarkers;
	private LocationManagerProxy mAMapLocationManager;
	private UiSettings mUiSettings;
	/**
	 * Set by activate and cleared by deactivate; location fixes are forwarded to it only while it
	 * is set.
	 */
	private OnLocationChangedListener mListener;
	
	@ViewInject(R.id.listview)
	private ListView mListView;
	@ViewInject(R.id.search_input)
	private AutoCompleteTextView mInput;
	
	// 数据
	private BusPointAdapter mAdapter;

	// 对话框
	private WaitsDialog waitingDlg;
	/**
	 * Guards startProgressDlg so repeated searches never stack a second wait dialog.
	 */
	private boolean waitsShow = false;
	private InputMethodManager inputMethodManager;
	
	/**
	 * Pin for a searched place; null whenever no pin is shown, which showCenterMarker relies on to
	 * choose between adding and moving.
	 */
	private Marker centerMarker=null;
	
	/**
	 * Launch mode from the intent; 998 is the mode set by the stop-id launcher, which makes
	 * onCreate fetch that stop and initMap skip turning on my-location.
	 */
	private int function = 0;
	// 当前地图中心
	private LatLng center = null;
 
	private int selectedIndex = -1;
	/**
	 * ID of the stop whose marker opens its info window when showStations redraws; 0 until a stop
	 * is chosen from search or loaded by id.
	 */
	private int selectedStopID = 0;
	
	@ViewInject(R.id.bmapView)
	private MapView mMapView;
	/**
	 * Holds the marker most recently added by showStations.
	 */
	private Marker marker;
	private PoiResult poiResult; // poi返回的结果
	private boolean isPoiReceived = false; // poi搜索已返回，失败时poiResult为null
	private PoiSearch poiSearch;
	private PoiSearch.Query query;// Poi查询条件类
	/**
	 * Stop and line replies of the current keyword search; null means that source has not answered
	 * yet. busstopResult is also written by nearby-stop replies.
	 */
	private List<BusStopData> busstopResult;
	private List<BusLineData> buslineResult;

	/**
	 * Non-null while the suggestion list holds results, which onKeyDown checks so that Back closes
	 * the list first.
	 */
	private BusSearchResultsAdapter searchAdapter;
	@ViewInject(R.id.id_suggestionlist)
	private ListView suggestionList;
	/**
	 * Stop id as a string from the intent; onCreate parses it to an int before requesting the
	 * stop.
	 */
	private String stopId;
	/**
	 * Last fix from the location service; null until the first one arrives.
	 */
	private AMapLocation myPos = null;
	/**
	 * True until the first location fix has been handled by onLocationChanged.
	 */
	private boolean isFirstLoc = true;
	/**
	 * True once the camera has settled below zoom 16 and markers were cleared; settling back at 16
	 * or more redraws them once.
	 */
	private boolean isZoomNoticed= false;
	private boolean isMoving = false;

	private MarkerOptions markerOption;

	/**
	 * Serial of the latest nearby-stop request; onStopsReceived drops nearby replies carrying any
	 * other serial, so an older query cannot overwrite newer results.
	 */
	private int lastSerial = 0;
	
	 /**
     * 以保存的地图中心启动本activity
     */
   public static void launch( Activity context, int function ) {
        Intent intent = new Intent( context, BusTransitPointActivity.class );
        // loadCenter must return a non-null LatLng here, because its fields are read directly.
        LatLng ll = PrefsHelper.get().loadCenter();
        intent.putExtra( "lon", ll.longitude);
        intent.putExtra( "lat", ll.latitude);
        intent.putExtra( "function", function);
        // Both launchers use request code 12323, so the caller receives this activity's result
        // under that code.
        context.startActivityForResult( intent, 12323 );
        }
   /**
    * 以指定车站启动本activity
    */
  public static void launch( Activity context, String stopname, String id ) {
       Intent intent = new Intent( context, BusTransitPointActivity.class );
       intent.putExtra( "name", stopname );
       intent.putExtra( "id", id);
       // Marks the by-stop mode; onCreate then reads the id extra and requests that stop.
       intent.putExtra( "function", 998);
       context.startActivityForResult( intent, 12323 );
       }
	/**
	 * ViewUtils.inject must come first so the injected views, mMapView included, exist before the
	 * map and UI are set up; the mode is read before initMap because initMap depends on it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the content view from the ContentView annotation and fills every ViewInject field.
		ViewUtils.inject(this);
		if (getIntent().hasExtra("function")) {
			function = getIntent().getIntExtra("function", 0);
			if (function == 998) {
				stopId = getIntent().getStringExtra("id");
			}
		}
		
		// 获取地图对象
		mMapView.onCreate(savedInstanceState);
		initMap();
		
		initUI();
		
		if (function == 998) {
			// Integer.parseInt throws NumberFormatException if the id extra is not a decimal
			// integer; the reply comes back through onStopReceived.
			TransitDataManager.getInstance().getStopById(Integer.parseInt(stopId));
		}
	}
	

	/**
	 * Turns off the compass and shows the scale bar; if a shared centre exists, the camera flies
	 * there first, so a saved position is shown before any location fix.
	 */
	private void initMap() {
		//初始化地图
		aMap = mMapView.getMap();
		mUiSettings =  aMap.getUiSettings();
		//隐藏指北针
		mUiSettings.setCompassEnabled(false);
		//显示比例尺
		mUiSettings.setScaleControlsEnabled(true);

		center = Common.getInstance().mapCenter;
        if (center != null) {
        	// The nearby query is skipped only when the latitude equals this exact value; any
        	// other latitude, however close, still triggers it.
        	if (center.latitude != 28.451251 ) {
        		lastSerial = updateNearbyStops();
        	}
        	flyMap();
        }
		
        //地图事件监听
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);
		aMap.setOnMarkerClickListener(this);
		
		//地图定位监视器
		aMap.setLocationSource(this);//设置定位资源
		// setLocationSource(this) above makes the map call activate and deactivate on this
		// activity to start and stop location updates.
		aMap.getUiSettings().setMyLocationButtonEnabled(true);//设置默认定位按钮是否显示
		//设置定位类型和显示
		if (function != 998) {			
			// Enabling my-location makes the map call activate, which starts location updates;
			// mode 998 leaves it off so the camera stays on the fetched stop.
			aMap.setMyLocationEnabled(true);
			aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		}

		// 地图属性监听
		aMap.setOnCameraChangeListener(this);
		
		// 手势操作监听
		aMap.setOnMapTouchListener(this);
	}
	
	/**
	 * InitUI
	 */
	private void initUI() {
		// 初始化listview
		mInput.setHint("搜索");
		
        
		//开始时是隐藏的   listview 
        mListView.setVisibility(View.GONE);
		// The list adapter is later given the shared busStops list itself, so refilling that list
		// in place changes what the rows show.
		mAdapter = new BusPointAdapter(this);
		mListView.setAdapter(mAdapter);		
		mListView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						onListItem(position);
					}			
				});
		
		 // A threshold of 1000 characters keeps the built-in dropdown from opening while typing;
		 // searches start only from an editor action, a dropdown pick or the search button.
		 mInput.setThreshold(1000);
		 mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false lets the input method continue with its default handling after
				// the search has started.
				if (actionId == EditorInfo.IME_ACTION_NEXT || 
					actionId == EditorInfo.IME_ACTION_DONE ||
					actionId == EditorInfo.IME_ACTION_GO ||
					actionId == EditorInfo.IME_ACTION_SEARCH) {
					onKeyWordChange();
				}
				return false;
			}
		});

        mInput.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onKeyWordChange();				
			}        	
        });
        
		mInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged( CharSequence s, int start, int before,int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// 清除焦点
		mInput.clearFocus();
		// The keyboard is toggled with HIDE_NOT_ALWAYS as the screen opens.
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
		
		// Type 0 is a line, 1 a stop, 2 a place; a line opens the line screen and leaves the list
		// open, while any other type recentres the map, refreshes nearby stops and closes the
		// list.
		suggestionList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				BusSearchSuggestion suggestion = searchAdapter.getData(position);
				//查询到的是线路
        		if (suggestion.type == 0){
        			goToBusLineInfo((BusLineData)suggestion.data);
        			showCenterMarker(false);
        		} else {
	        		//查询到的是车站
					if (suggestion.type == 1) {
	        			BusStopData stop = (BusStopData)suggestion.data;
	        			center = stop.getLatLng();
	        			// Remembering the stop id lets showStations open its info window once the
	        			// nearby reply contains that stop.
	        			selectedStopID = stop.ID;
	        			
	        			// A stop gets its own marker from showStations, so the place pin is
	        			// removed rather than shown.
	        			showCenterMarker(false);
					}
	        		//查询到的是地点
					else if (suggestion.type == 2) {
	        			PoiItem poi = (PoiItem)suggestion.data;
	        			// Places have no stop marker, so the centre pin is shown at the place's
	        			// coordinates instead.
	        			center = new LatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude());	

	        			showCenterMarker(true);
					}
	        		
	    			flyMap();
	    			lastSerial = updateNearbyStops();
	    			
					suggestionList.setVisibility(View.GONE);
					// Clearing the adapter makes Back finish the activity again instead of closing
					// the list.
					searchAdapter = null;
        		}
			}        	
        });

		
	}
	
	/**
	 * Back first closes an open suggestion list and clears the input; with no list open it goes to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (searchAdapter != null)) {         
	    	// 清空搜索结果
	    	mInput.setText("");
	    	suggestionList.setVisibility(View.GONE);
	    	searchAdapter = null;
    		
	    	return false;
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }
	}
	
	// 去公交线路信息窗口
	private void goToBusLineInfo(BusLineData line) {
		// The line is handed over through the Common singleton rather than the intent; the result
		// comes back under request code 111.
		Common.getInstance().busline = line;
		Intent intent = new Intent(this, BusTransitInfoActivity.class);
		startActivityForResult(intent, 111);
	}
	
	@Override
	protected void onStart() {
		// Zooms in only when a centre is already known.
		if (center != null)
			zoomToDefault();
		
		super.onStart();
	}

	/**
	 * 放大到可显示地点的地图等级
	 */
	private void zoomToDefault() {
		// Zoom 17 lies at or above 16, the level below which onCameraChangeFinish hides stop
		// markers.
		aMap.animateCamera(CameraUpdateFactory.zoomTo(17), 500, null);
	}

	// 查询附近车站
	private int updateNearbyStops() {
		// Returns the request serial; every caller stores it in lastSerial so only this query's
		// reply is shown. center must be set before calling.
		return TransitDataManager.getInstance().getNearbyStopByLongtiLati(center.longitude, center.latitude, Common.nearbyDistance);	
	}

	protected void onKeyWordChange() {
		// Resetting preStation means the next list tap selects a stop instead of opening its
		// lines.
		preStation = null;
		
		// 隐藏软键盘
		inputMethodManager.hideSoftInputFromWindow(mInput.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		
		String key = mInput.getText().toString();
		// An empty keyword sends nothing and shows no dialog.
		if (key.length() != 0) {
			// 查询公交车线路
			TransitDataManager.getInstance().getLineByLikeName(key);
			// 查询公交车站			
			TransitDataManager.getInstance().getStopsByLikeName(key);			
			// 查询公交相关地点
			searchAroundPOI(key);
			
			// 清空历史查询结果
			poiResult = null;
			isPoiReceived = false;
			// Each reply sets its field again. While the place search has not answered or any
			// other field is still null, onSearchResultsReceived keeps waiting.
			buslineResult = null;
			busstopResult = null;

			// The dialog stays up until onSearchResultsReceived has all three answers.
			startProgressDlg();
		}
	}

	/**
	 * 开始进行poi搜索
	 */
	private void searchAroundPOI(String key) {
		// Results arrive asynchronously in onPoiSearched; the query is limited to the city given
		// as its third argument.
		query = new PoiSearch.Query(key, "", "丽水市");
		// keyWord表示搜索关键字，cityid表示城市id，pageSize表示分页的大小
		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this); // 设置数据返回的监听器
		poiSearch.searchPOIAsyn(); // 开始搜索
	}
	
	/**
	 * Last stop tapped in the list, compared by reference; a second tap on the same stop opens its
	 * lines, a first tap only centres and highlights it.
	 */
	private BusStopData preStation = null;
	protected void onListItem(int pos) {
		// 隐藏软键盘
		inputMethodManager.hideSoftInputFromWindow(mInput.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		
		// 获取选中的站
		if (Common.getInstance().busStops != null &&
			Common.getInstance().busStops.size() > pos){
			// The tap is ignored unless pos is a valid index into the shared stop list.
			BusStopData sta = Common.getInstance().busStops.get(pos);
			// Reference comparison, so a stop object from an older reply never matches a new one
			// even with the same ID.
			if(sta == preStation){
				goToBusLine(sta);
			}else{
				preStation = sta;
				
				center = sta.getLatLng();
				flyMap();
				
				// Highlights the row; doubleOnListItem then opens the matching marker's window.
				mAdapter.setSelected(pos);
				mAdapter.notifyDataSetInvalidated();
				doubleOnListItem(sta);
			}
		}
	}
	
	/**
	 * Keeps one pin: adds it on first show, moves it afterwards and destroys it on hide; its
	 * position goes through changeCoordinate like every stop marker.
	 */
	private void showCenterMarker(boolean show){
        if(show){
        	if(centerMarker == null){
	            centerMarker= aMap.addMarker(new MarkerOptions().position(Common.getInstance().changeCoordinate(center)).icon(bdCenter).draggable(true).perspective(true));
        	}else{
        		centerMarker.setPosition(Common.getInstance().changeCoordinate(center));
        	}
        }else if(centerMarker != null){
        	centerMarker.destroy();
        	centerMarker = null;
        }
	}
	/**
	 * 返回键响应
	 */
	public void onBack(View view) {
		// Click handler for the back button; it just closes the screen.
		finish();
	}

	/**
	 * 返回当前位置
	 */
	public void onMyPos(View view){
		// Without a fix the map returns to the stored shared centre; with one it moves to the
		// device position and fetches the stops around it.
		if (myPos == null) {
			center = Common.getInstance().mapCenter;
		}else {
			center = new LatLng(myPos.getLatitude(), myPos.getLongitude());
		}
		flyMap();
		lastSerial = updateNearbyStops();
	}
	
	/**
	 * 飞到指定位置
	 */
	private void flyMap(){
		// Does nothing without a centre. center keeps its stored coordinates and becomes the
		// shared centre; only the camera target is converted, at zoom 17 with no tilt or bearing,
		// over one second.
		if(center != null){
			//底图转换
			LatLng ll = Common.getInstance().changeCoordinate(center);
			Common.getInstance().mapCenter = center;
			aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(ll, 17, 0, 0)), 1000, null);
		}
	}

	/**
	 * Location updates stop while paused, and the centre is saved so the first launch method can
	 * start from it next time.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		deactivate();
		
		// needJump on the shared Common is raised each time this screen pauses.
		PrefsHelper.get().saveCenter(center);
		Common.getInstance().needJump = true;
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
		// Registering on each resume routes TransitDataManager replies to this activity's
		// callbacks.
		TransitDataManager.getInstance().setCallback(this);
	}

	@Override
	protected void onDestroy() {
		// My-location is turned off before the map view itself is destroyed.
		aMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	/**
	 * On a background thread, after an optional delay in milliseconds, asks for stops inside the
	 * visible map rectangle; an interrupted sleep just carries on.
	 */
	public void getScreenStations(final int delay) {
        Thread t=new Thread(new Runnable(){   
            public void run(){   
				if(delay > 0)
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {}
            	
            	// The corners are taken at the view's top-left and bottom-right pixels and turned
            	// into map coordinates by the projection.
            	Projection proj = aMap.getProjection();
            	LatLng ul = proj.fromScreenLocation(new Point(0, 0)); // 左上角
            	LatLng dr = proj.fromScreenLocation(new Point(mMapView.getWidth(), mMapView.getHeight())); // 右下角
            	TransitDataManager.getInstance().getRectStops(ul.longitude, ul.latitude, dr.longitude, dr.latitude);
            }
        });   
        t.start();
	}
	/**
	 * Rebuilds every stop marker from Common.busStops; the stop is attached as the marker object
	 * so clicks and info windows can find it.
	 */
	private void showStations(){
		clearMarkers();

		List<BusStopData> stops = Common.getInstance().busStops;
		if(stops!=null){
            for (BusStopData station : stops) {				
	            marker = aMap.addMarker(new MarkerOptions().
	            		position(Common.getInstance().changeCoordinate(new LatLng(station.lat, station.lon))).
	            		icon(bdStop).draggable(true).title(station.name).perspective(true));
	            marker.setObject(station);
	            listMarkers.add(marker);
	            // The stop matching selectedStopID opens its info window and becomes the adapter's
	            // selection.
	            if(station.ID == selectedStopID) {
	            	marker.showInfoWindow();
	            	mAdapter.setSelectData(station);
	            }
			}
		}
		
	}
	
	/**
	 * The list is shown only when the shared stop list has at least one entry.
	 */
	private void updateListVisible() {
		List<BusStopData> stops = Common.getInstance().busStops;
		if(stops==null||stops.size()==0)mListView.setVisibility(View.GONE);
		else mListView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Opens the info window of the marker carrying this exact stop object, stopping at the first
	 * match; a stop with no marker opens nothing.
	 */
	public void doubleOnListItem(BusStopData sta){
		preStation = sta;
		
		Iterator<Marker> it = listMarkers.iterator();
		while (it.hasNext()) {
			Marker m = it.next();
			if(m.getObject()==sta){
				m.showInfoWindow();
				break;
			}
		}
	}
	
	/**
	 * The stop travels through Common.currentStop; the launch mode goes along as the function
	 * extra.
	 */
	public void goToBusLine(BusStopData sta) {
		Common.getInstance().currentStop = sta;
		Intent intent = new Intent(this, TransitListActivity.class);
        intent.putExtra( "function", function);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Sends one line request per stop, and each reply comes back separately to
	 * onStopLinesReceived; 20 stops mean 20 requests.
	 */
	private void getAllStopsLineInfo(){
		List<BusStopData> stops = Common.getInstance().busStops;
		if(stops!=null){
            for (BusStopData data : stops) {
				TransitDataManager.getInstance().getLinesByStopId(data.ID);
			}
		}
	}
	
	/**
	 * Opens the wait dialog only if none is showing; the empty cancel listener means cancelling
	 * just closes it.
	 */
	private void startProgressDlg(){
		if(waitsShow==false){
			waitingDlg = new WaitsDialog(this, R.style.WaitingDialog);    
	    	waitingDlg.setOnCancelListener(new OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {}
	    	});
	    	
	    	waitingDlg.setText("查询中请稍后……");    	
	    	waitingDlg.setContentView(R.layout.layout_warning);
	    	waitingDlg.show(); 
	    	waitsShow = true;
		}
	}
	
	/**
	 * Clearing the flag lets the next search open a fresh dialog.
	 */
	private void endProgressDlg(){
		if(waitingDlg != null){
			waitingDlg.cancel();
			waitingDlg = null;
			waitsShow = false;
		}
	}
	
	@Override
	public void onRequestErr(Exception e, int reqType, int serial) {
		// Only the keyword stop and line searches are handled; an empty list marks that source as
		// answered so the suggestion list can still be built.
		if(reqType == TransitDataManager.TYPE_GET_STOP_BYLIKENAME){
			busstopResult=new ArrayList<BusStopData>();
			onSearchResultsReceived();
		}
		if(reqType == TransitDataManager.TYPE_GET_LINE_BYLIKENAME){
			buslineResult=new ArrayList<BusLineData>();
			onSearchResultsReceived();
		}
	}

	/**
	 * 根据两点的经纬度(视为地球上的两点,根据半正矢公式)计算他们的里程.
	 * 
	 * @param lat1
	 *            第一个点的纬度
	 * @param lat2
	 *            第二个点的纬度
	 * @param lon1
	 *            第一个点的经度
	 * @param lon2
	 *            第二个点的经度
	 * @return 按半正矢公式, 返回所计算里程(公里)
	 */
	public static double getDistatce(double lat1, double lat2, double lon1,
			double lon2) {
		double R = 6371.0; // 地球半径
		// Example: two points one degree of latitude apart on one meridian give c of about 0.01745
		// rad, so about 111.2 km.
		double dLat = (lat2 - lat1) * Math.PI / 180.0;
		double dLon = (lon2 - lon1) * Math.PI / 180.0;
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1 * Math.PI / 180.0)
				* Math.cos(lat2 * Math.PI / 180.0) * Math.sin(dLon / 2)
				* Math.sin(dLon / 2); // 半正矢公式
		// atan2 of sqrt(a) and sqrt(1 - a) gives the central angle in radians, which R scales to
		// kilometres.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return (R * c);
	}
	private static double rad(double d)
	{
	   return d * Math.PI / 180.0;
	}

	/**
	 * Same haversine in arcsine form, with parameters ordered lat1, lat2, lng1, lng2, and radius
	 * EARTH_RADIUS, so the result is in metres.
	 */
	public static double GetDistance(double lat1, double lat2, double lng1,  double lng2)
	{
	   double radLat1 = rad(lat1);
	   double radLat2 = rad(lat2);
	   double a = radLat1 - radLat2;
	   double b = rad(lng1) - rad(lng2);

	   double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) +
	    Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));
	   s = s * EARTH_RADIUS;
	   // Rounds to four decimals, for example 1234.56789 m becomes 1234.5679 m.
	   s = Math.round(s * 10000) / 10000.0;
	   return s;
	}

	@Override
	public void onStopsReceived(List<BusStopData> stops, int reqType, int serial) {
		// Nearby replies whose serial is not lastSerial are dropped.
		if(reqType == TransitDataManager.TYPE_GET_STOP_BYLL){
			if(serial != lastSerial) {
				return;
			}
			// The shared list is cleared and refilled in place, so the adapter, given that same
			// list, always reads the newest stops.
			busstopResult = stops;
			List<BusStopData> commonstops = Common.getInstance().busStops;
			if (commonstops != null) {
				commonstops.clear();
			} else {
				commonstops = new ArrayList<BusStopData>();
			}
			// Then the adapter, markers, list visibility and per-stop line requests are updated in
			// that order.
			commonstops.addAll(stops);
			//更新adapter
			mAdapter.setDatas(commonstops);
			//更新Commonstops
			Common.getInstance().busStops = commonstops;
			showStations();
			mAdapter.notifyDataSetInvalidated();
			updateListVisible();
			getAllStopsLineInfo();
		}

		// Keyword stop replies carry no serial check; they feed the suggestion builder.
		if(reqType == TransitDataManager.TYPE_GET_STOP_BYLIKENAME){
			busstopResult = stops;
			onSearchResultsReceived();
		}
	}

	@Override
	public void onLineStopsReceived(BusLineData line, int reqType, int serial) {
		
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStopReceived(BusStopData stop, int reqType, int serial) {
		// Reply to the by-id request from onCreate: the shared list becomes this one stop, which
		// is selected and centred.
		Common.getInstance().busStops.clear();
		Common.getInstance().busStops.add(stop);
		selectedStopID = stop.ID;
		List<BusStopData> commonstops = Common.getInstance().busStops;
		center = stop.getLatLng();
		flyMap();
		
		//更新adapter
		mAdapter.setDatas(commonstops);
		showStations();
		mAdapter.notifyDataSetInvalidated();
		updateListVisible();
		getAllStopsLineInfo();
		// The nearby query sent here replaces the single stop with its neighbours when its reply
		// arrives.
		lastSerial = updateNearbyStops();
	}

	@Override
	public void onLinesReceived(List<BusLineData> lines, int reqType, int serial) {
		// Every line list reply, whatever its reqType, is taken as the keyword line result.
		buslineResult = lines;
		onSearchResultsReceived();
	}

	@Override
	public void onStopLinesReceived(BusStopData stop, int reqType, int serial) {
		// Finds the stop in the shared list by ID and writes the joined line names into its info;
		// each line is also added to Common.
		List<BusStopData> stops = Common.getInstance().busStops;
		// Replies with no lines are ignored, which keeps the trim below from working on an empty
		// string.
		if(reqType == TransitDataManager.TYPE_GET_LINES_BYSTOP&&stop.lines!=null&&stop.lines.size()>0){
			BusStopData data = null;
			Iterator<BusStopData> it = stops.iterator();
			while (it.hasNext()) {
				BusStopData candidate = it.next();
				if(candidate.ID==stop.ID){
					data = candidate;
					break;
				}
			}
			// The stop may have left the shared list since the request was sent; then the reply is
			// dropped.
			if(data==null)return;
			String info="";
			Iterator<BusLineData> it1 = stop.lines.iterator();
			while (it1.hasNext()) {
				BusLineData d = it1.next();
				info+=d.name+", ";
				
				//将线路添加到commons
				Common.getInstance().addBusline(d);
			}
			info=info.subSequence(0, info.length()-2).toString();
			data.info=info;
			data.lines = stop.lines;
			mAdapter.notifyDataSetInvalidated();
			
			// 显示线路
			if(stop.ID == selectedStopID) {
				showStations();
			}
		}
		
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// The centre pin carries no stop, so it has no info window and no list row.
		if(marker.getObject() == null)
			return true;
		marker.showInfoWindow();
		// setSelectData returns the row position of the stop, and the list scrolls to that row.
		mListView.setSelection(mAdapter.setSelectData((BusStopData) marker.getObject()));
		mAdapter.notifyDataSetInvalidated();
		// Returning true consumes the click, so the map's own click handling is skipped.
		return true;
	}
	@Override
	public void onLineArrivalReceived(BusLineData Stop, int reqType, int serial) {

	}
	@Override
	public void onLineReceived(BusLineData line, int reqType, int serial) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		myPos = aLocation;
		
		// On the first fix while no shared centre exists, outside mode 998, the map centres on the
		// device even when the city check below fails.
		if (isFirstLoc && Common.getInstance().mapCenter == null && function != 998) {
			onMyPos(null);
		}
		
		// Forwards the fix to the map so it can draw the device position.
		if (mListener != null && aLocation != null) {
			mListener.onLocationChanged(aLocation);
        }
        
        // On the first fix inside the city named here, the map jumps to the device position. On a
        // first fix elsewhere, or a failed one (null or without a city), it returns to the current
        // centre instead. Either way, isFirstLoc is cleared after the first fix.
        if(isFirstLoc && aLocation != null && aLocation.getCity() != null && aLocation.getCity().contains("丽水")){
			onMyPos(null);
			lastSerial = updateNearbyStops();
        	isFirstLoc=false;
        } else if (isFirstLoc) {
        	isFirstLoc = false;
        	if(center!=null){
        		flyMap();
        		lastSerial = updateNearbyStops();
        	}
        }
	}
	/**
	 * Builds the same clickable button as getInfoWindow: stop name, then its line text, and a tap
	 * opens that stop's lines.
	 */
	@Override
	public View getInfoContents(Marker infoMarker) {
		final BusStopData sta = (BusStopData) infoMarker.getObject();
		Button button = new Button(getApplicationContext());
		button.setBackgroundResource(R.drawable.bus_line_info);
		button.setText(String.format("%s\n%s", sta.name, sta.info));
		button.setTextSize(12);
		button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						goToBusLine(sta);
					}
				});
		return button;
	}
	/**
	 * The second text line is the info string filled by onStopLinesReceived; tapping the button
	 * opens TransitListActivity for this stop.
	 */
	@Override
	public View getInfoWindow(Marker infoMarker) {
		final BusStopData sta = (BusStopData) infoMarker.getObject();
		Button button = new Button(getApplicationContext());
		button.setBackgroundResource(R.drawable.bus_line_info);
		button.setText(String.format("%s\n%s", sta.name, sta.info));
		button.setTextSize(12);
		button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						goToBusLine(sta);
					}
				});
		return button;
	}

	@Override
	public void onInfoWindowClick(Marker infoMarker) {
		    
	}
	/**
	 * Starts network location at most every 2000 ms or 10 m, only when no manager exists; a second
	 * call while running only swaps the listener.
	 */
	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		mListener = onLocationChangedListener;
        if (mAMapLocationManager == null) {                 
        	 mAMapLocationManager = LocationManagerProxy.getInstance(this);//实例化定位服务            
             mAMapLocationManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 2000, 10, this);//设置定位监听
        }
	}
	/**
	 * Stops updates and drops the manager so the next activate creates a fresh one.
	 */
	@Override
	public void deactivate() {
		mListener = null;
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destory();
        }
        mAMapLocationManager = null;
	}
	@Override
	public void onLocationChanged(Location location) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		
	}
	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// Below zoom 16 the stop markers are removed and a hint shown, once per crossing; settling
		// back at 16 or more after that redraws markers, list and line text.
		if(position.zoom < 16){
			if(!isZoomNoticed){
				Toast.makeText(this, R.string.msg_zoomtosee, Toast.LENGTH_SHORT).show();
				isZoomNoticed = true;
				clearMarkers();
			}
		} else {
			if (isZoomNoticed)  {
				showStations();
				mAdapter.notifyDataSetInvalidated();
				updateListVisible();
				getAllStopsLineInfo();
			}
			isZoomNoticed = false;
		}
	}
	
	/**
	 * 清除地图上的车站marker
	 */
	private void clearMarkers(){
		// Hides and destroys each marker before emptying the list; the first call only creates the
		// list.
		if(listMarkers!=null){
            for (Marker m : listMarkers) {
            	m.setVisible(false);
            	m.destroy();
			}
	    	listMarkers.clear();
		}else{
			listMarkers=new ArrayList<Marker>();
		}
	}
	@Override
	public void onPoiItemDetailSearched(PoiItemDetail item, int rcode) {}

	@Override
	public void onPoiSearched(PoiResult result, int rcode) {
		// The result is stored whatever rcode says, and the flag marks the place source as
		// answered.
		poiResult = result;
		isPoiReceived = true;
		onSearchResultsReceived();
	}
	
	private void onSearchResultsReceived(){
		// This runs once per result source. The list is built only after the place search, the
		// line search and the stop search have all answered. onRequestErr puts an empty list in
		// place of a failed line or stop search so the list still appears. A failed place search
		// leaves poiResult null and adds no places.
		if((!isPoiReceived)||(buslineResult == null)||(busstopResult == null)) {
			return;
		}
		
		searchAdapter = new BusSearchResultsAdapter(this);
		List<BusSearchSuggestion> suggestions = new ArrayList<BusSearchSuggestion>();

		// 公交线路
		Iterator<BusLineData> lineIt = buslineResult.iterator();
		while (lineIt.hasNext()) {
			BusLineData line = lineIt.next();
			BusSearchSuggestion suggest = new BusSearchSuggestion();
			suggest.type = 0;
			suggest.name = line.name;
			suggest.info = "";
			suggest.data = line;
			suggestions.add(suggest);
		}

		// 公交车站
		Iterator<BusStopData> stopIt = busstopResult.iterator();
		while (stopIt.hasNext()) {
			BusStopData stop = stopIt.next();
			BusSearchSuggestion suggest = new BusSearchSuggestion();
			suggest.type = 1;
			suggest.name = stop.name;
			suggest.info = "";
			suggest.data = stop;
			suggestions.add(suggest);
		}

		// 地点
		Iterator<PoiItem> poiIt = (poiResult != null ? poiResult.getPois() : new ArrayList<PoiItem>()).iterator();
		while (poiIt.hasNext()) {
			PoiItem poi = poiIt.next();
			BusSearchSuggestion suggest = new BusSearchSuggestion();
			suggest.type = 2;
			suggest.name = poi.getTitle();
			suggest.info = poi.getAdName();
			suggest.data = poi;
			suggestions.add(suggest);
		}

		// With no suggestions at all the list is hidden and the adapter cleared, so Back finishes
		// the activity again.
		if (suggestions.size() > 0) {
			suggestionList.setVisibility(View.VISIBLE);

			searchAdapter = new BusSearchResultsAdapter(this);
			searchAdapter.setData(suggestions);
			suggestionList.setAdapter(searchAdapter);
			searchAdapter.notifyDataSetChanged();

		} else {
			suggestionList.setVisibility(View.GONE);
			searchAdapter = null;
		}
		
		endProgressDlg();
	}
	
	/**
	 * Click handler for the search button; runs the same search as the keyboard action.
	 */
	public void onSearch(View v) {
		onKeyWordChange();
	}

	/**
	 * Camera target at the last press, compared on release to detect a pan.
	 */
	LatLng down ;
	@Override
	public void onTouch(MotionEvent motion) {
		// A release that moved the camera makes the new target the shared centre and fetches its
		// nearby stops; a touch that leaves the camera in place triggers nothing.
		if (motion.getAction() ==  MotionEvent.ACTION_UP) {
			LatLng up = aMap.getCameraPosition().target;
			// A change in latitude or longitude between press and release counts as a pan that needs
			// new nearby stops. down is set on ACTION_DOWN, so a release must follow a press.
			if( up.latitude != down.latitude || up.longitude != down.longitude ) {
				center = up;
				Common.getInstance().mapCenter = center;
				lastSerial = updateNearbyStops();
			}
		} else if (motion.getAction() == MotionEvent.ACTION_DOWN){
			down = aMap.getCameraPosition().target;
			// A press also hides the soft keyboard from whichever view has focus.
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
