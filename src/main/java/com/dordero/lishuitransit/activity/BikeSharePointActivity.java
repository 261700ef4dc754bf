/*
 * Shows shared-bike rental points around a centre point, both as AMap markers and as a list, and
 * lets the user search them by keyword together with points of interest in the city. The centre
 * can come from Common's shared mapCenter, the first location fix, a list row, a search suggestion
 * or the camera target after a drag. Changes that move it call flyMap and usually getNearbyBikes,
 * whose request serial is kept in lastSerial. BikeDataManager answers through onBikesReceived, and
 * only the reply for the latest serial rebuilds mItems, the markers in listMarkers and the list
 * adapter. A keyword search sends a bike-name query and a POI query at once and merges both
 * replies into suggestionList, while marker info windows are buttons that toggle favourites
 * through FavManager.
 */
package com.dordero.lishuitransit.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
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
import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.adapters.BusSearchResultsAdapter;
import com.dordero.lishuitransit.adapters.ShareBikeAdapter;
import com.dordero.lishuitransit.data.BusSearchSuggestion;
import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.data.PrefsHelper;
import com.dordero.lishuitransit.data.ShareBikeStation;
import com.dordero.lishuitransit.fav.FavManager;
import com.dordero.lishuitransit.request.BikeDataManager;
import com.dordero.lishuitransit.request.BikeReqResult;
import com.dordero.lishuitransit.request.LSCXRequestCallBack;
import com.dordero.lishuitransit.view.WaitsDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own location source, info-window adapter and listener for markers, camera,
 * touches, location fixes, POI search and bike replies, so all of these callbacks read and write
 * the same fields below.
 */
@ContentView(R.layout.activity_bikesharepoint)
public class BikeSharePointActivity extends BaseActivity implements
		LocationSource, BikeReqResult,
		AMap.OnMarkerClickListener, AMap.OnCameraChangeListener,
		AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener, AMapLocationListener,
		PoiSearch.OnPoiSearchListener, AMap.OnMapTouchListener {

	/**
	 * Camera target recorded on ACTION_DOWN in onTouch and compared with the target on ACTION_UP;
	 * null until the first touch down.
	 */
	LatLng down;

	private UiSettings mUiSettings;
	/**
	 * Obtained from mMapView in initMap; every marker and camera change goes through it.
	 */
	private AMap aMap;

	/**
	 * Cleared by the first onLocationChanged call whatever that fix contains.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	/**
	 * Holds the marker most recently added by showBikes; it is only used inside that loop.
	 */
	private Marker marker;
	@ViewInject(R.id.listview)
	private ListView mListView;
	@ViewInject(R.id.bmapView)
	private MapView mMapView;
	@ViewInject(R.id.search_input)
	private AutoCompleteTextView mInput;
	@ViewInject(R.id.id_suggestionlist)
	private ListView suggestionList;
	/**
	 * True while the camera rests below zoom 16 after the hint toast; the markers are cleared then
	 * and rebuilt once zoom is back at 16 or more.
	 */
	private boolean isZoomNoticed = false;

	/**
	 * Replaced wholesale by each accepted nearby reply and handed to mAdapter, so list positions
	 * in onListItem index into this same list.
	 */
	private List<ShareBikeStation> mItems = new ArrayList<ShareBikeStation>();
	/**
	 * Null while a keyword search waits for its bike reply; set by that reply or by onRequestErr.
	 */
	private List<ShareBikeStation> keyItems;// 按名称查到的租赁点
	private ShareBikeAdapter mAdapter;
	/**
	 * Created by the first clearMarkers call; each entry is a station marker carrying its
	 * ShareBikeStation as object, and the centre pin is never added.
	 */
	private List<Marker> listMarkers;

	private BitmapDescriptor bdBike = BitmapDescriptorFactory
			.fromResource(R.drawable.lovebike_icon);
	private BitmapDescriptor bdCenter = BitmapDescriptorFactory
			.fromResource(R.drawable.routeplan_pin);

	/**
	 * Nearby queries use this value as it is, while flyMap and showCenterMarker pass it through
	 * Common's changeCoordinate before placing it on the map; initMap replaces the initial value
	 * with Common's mapCenter, which may be null.
	 */
	private LatLng center = new LatLng(28.456970, 119.932257);
	/**
	 * Pin for a chosen POI: created once, moved on later picks, destroyed when a bike station is
	 * picked instead.
	 */
	private Marker centerMarker;
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Set by activate and cleared by deactivate; fixes reach the map's location layer only while
	 * it is non-null.
	 */
	private LocationSource.OnLocationChangedListener mListener;

	/**
	 * Latest fix, null until the first one arrives; onMyPos does nothing while it is null.
	 */
	private AMapLocation myPos = null;

	/**
	 * onKeyDown treats a non-null value as an open suggestion list, so every path that hides the
	 * list also nulls this.
	 */
	private BusSearchResultsAdapter searchAdapter;
	private InputMethodManager inputMethodManager;
	private WaitsDialog waitingDlg;

	private PoiResult poiResult; // poi返回的结果
	private boolean isPoiReceived = false;// poi搜索已返回，失败时poiResult为null
	private PoiSearch poiSearch;
	private PoiSearch.Query query;

	/**
	 * Station id whose marker opens its info window and whose row is highlighted when nearby
	 * results arrive; -1 means none. It comes from the "select" extra or from a picked suggestion.
	 */
	private int selectedId = -1;

	/**
	 * Starts the screen for a result with request code 12323 and no station preselected.
	 */
	public static void launch(Activity cxt) {
		Intent i = new Intent(cxt, BikeSharePointActivity.class);
		cxt.startActivityForResult(i, 12323);
	}

	/**
	 * Passes selectedId as the "select" extra that onCreate reads, so that station is highlighted
	 * once it appears among the nearby results.
	 */
	public static void launch(Activity cxt, int selectedId) {
		Intent i = new Intent(cxt, BikeSharePointActivity.class);
		i.putExtra("select", selectedId);
		cxt.startActivityForResult(i, 12323);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The MapView must get onCreate before initMap calls getMap; its later lifecycle calls are
		// forwarded from onPause, onResume, onDestroy and onSaveInstanceState.
		mMapView.onCreate(savedInstanceState);

		// Read before initMap so that the first nearby reply can already highlight the station.
		if (getIntent().hasExtra("select"))
			selectedId = getIntent().getIntExtra("select", -1);

		// initUI runs first because initMap may send a nearby query whose reply fills the adapter
		// created here.
		initUI();

		initMap();
	}

	private void initUI() {

		mInput.clearFocus();
		mAdapter = new ShareBikeAdapter(this);
		mAdapter.setDatas(mItems);
		mListView.setAdapter(mAdapter);
		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						onListItem(position);
					}
				});
		// 阈值设得很大，输入时不会弹出自动完成提示
		mInput.setThreshold(1000);

		mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, final int actionId,
					final KeyEvent event) {
				// Any of the four IME actions starts a search; returning false leaves the
				// keyboard's own handling of the action in place.
				if (actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_GO
						|| actionId == EditorInfo.IME_ACTION_SEARCH) {

					onKeyWordChange();
				}

				return false;
			}
		});
		// 选中提示项时同样执行搜索
		mInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				onKeyWordChange();
			}
		});
		// 注册一个文字改变监听
		mInput.addTextChangedListener(new TextWatcher() {

			// None of the three watcher methods do anything, so typing alone never starts a
			// search.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(0,
				InputMethodManager.HIDE_NOT_ALWAYS);
		suggestionList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int pos, long id) {
						// Type 2 marks a POI and type 3 a bike station, as built in
						// onSearchResultsReceived. A POI moves the centre and shows the draggable
						// pin; a station moves the centre, becomes selectedId and removes the pin.
						// A station with latitude 0 shows a toast and returns before flying and
						// before the list is closed.
						BusSearchSuggestion suggest = searchAdapter
								.getData(pos);
						if (suggest.type == 2) {
							PoiItem selectedPoi = (PoiItem) suggest.data;
							center = new LatLng(selectedPoi.getLatLonPoint()
									.getLatitude(), selectedPoi
									.getLatLonPoint().getLongitude());
							showCenterMarker(true);
						} else if (suggest.type == 3) {
							ShareBikeStation selectedBike = (ShareBikeStation) suggest.data;
							if (selectedBike != null) {
								center = selectedBike.getLatLng();
								selectedId = selectedBike.id;
								showCenterMarker(false);
								if (center.latitude == 0) {
									Toast.makeText(
											BikeSharePointActivity.this,
											"暂无该租赁点的位置信息。", Toast.LENGTH_SHORT)
											.show();
									return;
								}
							}
						}
						// After either pick the camera flies, a nearby query goes out with its
						// serial saved, and the list closes with searchAdapter nulled so Back no
						// longer treats it as open.
						flyMap();
						lastSerial = getNearbyBikes();
						suggestionList.setVisibility(View.GONE);
						searchAdapter = null;
					}
				});
	}

	private void initMap() {
		aMap = mMapView.getMap();
		mUiSettings = aMap.getUiSettings();
		mUiSettings.setCompassEnabled(false);
		mUiSettings.setScaleControlsEnabled(true);

		// When the shared centre is null, neither the camera move nor the query happens here, and
		// the first location fix decides what to show.
		center = Common.getInstance().mapCenter;
		if (center != null) {
			// With a stored latitude of exactly 28.451251 the query is skipped but the camera
			// still moves.
			if (center.latitude != 28.451251)
				lastSerial = getNearbyBikes();

			flyMap();
		}
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);
		// The location source is set before the location layer is enabled; enabling the layer is
		// what makes the map call activate on this source.
		aMap.setLocationSource(this);
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false

		aMap.setOnCameraChangeListener(this);
		aMap.setOnMapTouchListener(this);
	}

	/**
	 * Reached from the IME actions, a dropdown item and the search button; the keyboard is hidden
	 * first, and empty text starts nothing.
	 */
	protected void onKeyWordChange() {
		inputMethodManager.hideSoftInputFromWindow(mInput.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		String key = mInput.getText().toString();
		if (key.length() == 0)
			return;

		startSearch(key);
	}

	/**
	 * While suggestions are open, Back clears the input and closes the list without calling super,
	 * so the activity stays open and false is returned.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (searchAdapter != null) {
				mInput.setText("");
				suggestionList.setVisibility(View.GONE);
				searchAdapter = null;
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Out-of-range positions are ignored and a station with latitude 0 only shows a toast.
	 * Otherwise the centre and the shared mapCenter move to the station, the row is selected and
	 * its marker's info window opens; no new nearby query is sent, so the list and markers stay as
	 * they are.
	 */
	protected void onListItem(int pos) {
		inputMethodManager.hideSoftInputFromWindow(mInput.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		if (pos < 0 || mItems.size() <= pos)
			return;

		ShareBikeStation sta = mItems.get(pos);
		if (sta.lat == 0) {
			Toast.makeText(this, "暂无该租赁点的位置信息。", Toast.LENGTH_SHORT).show();
			return;
		}
		center = new LatLng(sta.getLat(), sta.getLon());
		Common.getInstance().mapCenter = center;

		flyMap();
		mAdapter.setSelected(pos);
		mAdapter.notifyDataSetInvalidated();

		// 同时显示对应Marker的信息窗
		doubleOnListItem(sta);
	}

	private void changeCamera(CameraUpdate update, AMap.CancelableCallback call) {
		aMap.animateCamera(update, 1000, call);
	}

	public void onBack(View V) {
		finish();
	}

	/**
	 * v is null only when onLocationChanged calls this, and that caller sends its own query; a
	 * button press (non-null v) sends the query here.
	 */
	public void onMyPos(View v) {
		if (myPos != null) {
			center = new LatLng(myPos.getLatitude(), myPos.getLongitude());
			Common.getInstance().mapCenter = center;

			flyMap();
			if (v != null)
				lastSerial = getNearbyBikes();
		}
	}

	@Override
	protected void onPause() {
		mMapView.onPause();

		// The centre is persisted through PrefsHelper on every pause, before super.onPause.
		PrefsHelper.get().saveCenter(center);
		Common.getInstance().needJump = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
		// The callback is set on resume but cleared only on destroy, so replies that arrive while
		// the screen is paused still reach this activity.
		BikeDataManager.getInstance().setCallback(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the callback stops BikeDataManager from calling back into a destroyed activity.
		BikeDataManager.getInstance().setCallback(null);
		mMapView.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	/**
	 * Markers are matched by reference, which works because showBikes attaches the same station
	 * objects that mItems holds; the first match opens its info window.
	 */
	public void doubleOnListItem(ShareBikeStation sta) {
		for (Marker stationMarker : listMarkers) {
			if (stationMarker.getObject() == sta) {
				stationMarker.showInfoWindow();
				break;
			}
		}
	}

	/**
	 * true places the pin at the converted centre, creating it or moving the existing one; false
	 * destroys it. The pin carries no object, so onMarkerClick ignores it.
	 */
	private void showCenterMarker(boolean show) {
		if (show) {
			if (centerMarker == null) {
				MarkerOptions oo = new MarkerOptions().position(
						Common.getInstance().changeCoordinate(center))
						.icon(bdCenter).draggable(true).perspective(true);
				centerMarker = aMap.addMarker(oo);
			} else {
				centerMarker.setPosition(Common.getInstance().changeCoordinate(center));
			}
		} else {
			if (centerMarker != null) {
				centerMarker.destroy();
				centerMarker = null;
			}
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			// 最短时间间隔2000毫秒(2秒)进行一次定位
			mAMapLocationManager.requestLocationUpdates(
					"lbs", 2000, 10, this);
		}
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	/**
	 * 按地图中心查询附近的共享自行车租赁点，返回请求序号
	 */
	private synchronized int getNearbyBikes() {
		// Longitude goes before latitude in this call, and 500 is passed as the third argument; a
		// null centre sends nothing and returns -1.
		if (center != null) {
			return BikeDataManager.getInstance().getBikeInfoByLikeLongtiLati(
					center.longitude, center.latitude, 500);
		}
		return -1;
	}

	/**
	 * No serial is kept for name searches, so onBikesReceived accepts any name reply.
	 */
	private void getBikesByKey(String key) {
		BikeDataManager.getInstance().getBikeInfoByLikeName(key);
	}

	/**
	 * Serial of the latest nearby query. Example: a drag sends serial 5 and a tap on a suggestion
	 * then sends 6; if reply 5 arrives last it is ignored, so an old centre cannot overwrite the
	 * newer results.
	 */
	private int lastSerial;

	@Override
	public void onBikesReceived(List<ShareBikeStation> bikeStations,
			int requestType, int serial) {
		// Only the reply whose serial matches the latest nearby request redraws markers and list,
		// and only it replaces mItems, the list shown.
		if (requestType == BikeDataManager.TYPE_GET_BIKE_BYLL && lastSerial == serial) {
			mItems = bikeStations;
			clearMarkers();// 清空地图上的标记点，下一步重新显示

			List<ShareBikeStation> stops = bikeStations;
			int selectPos = -1;
			if (stops != null) {
				// showBikes builds the markers from the new mItems and returns the index of the
				// selectedId station, or -1, which then drives the adapter's highlight.
				selectPos = showBikes(true);
				if (stops.size() > 0)
					mListView.setVisibility(View.VISIBLE);
				else
					mListView.setVisibility(View.GONE);

				aMap.setOnMarkerClickListener(this);
			}

			mAdapter.setDatas(mItems);
			mAdapter.setSelected(selectPos);
			mAdapter.notifyDataSetChanged();

		}

		// Name replies are not checked against any serial; they feed the merged suggestion list.
		if (requestType == BikeDataManager.TYPE_GET_BIKE_BYLIKENAME) {
			keyItems = bikeStations;
			onSearchResultsReceived();
		}
	}

	/**
	 * Acts only when objectAsMarker is true, which every caller passes. It clears the old markers,
	 * adds one marker per station at its converted position with the station attached, and opens
	 * the info window of the selectedId station, returning that station's index.
	 */
	private int showBikes(boolean objectAsMarker) {
		int selectPos = -1;
		if (objectAsMarker) {
			clearMarkers();
			List<ShareBikeStation> stops = mItems;
			if (stops != null) {
				// Starting at -1 makes the first station index 0 after the increment, matching
				// list positions; a match at the third station returns 2.
				int count = -1;
				for (ShareBikeStation sta : stops) {
					count++;
					MarkerOptions oo = new MarkerOptions()
							.position(
									Common.getInstance().changeCoordinate(
											new LatLng(sta.lat, sta.lon)))
							.icon(bdBike).draggable(true).title(sta.name)
							.perspective(true);
					marker = aMap.addMarker(oo);
					marker.setObject(sta);
					listMarkers.add(marker);
					if (sta.id == selectedId) {
						marker.showInfoWindow();
						selectPos = count;
					}
				}

				if (stops.size() > 0)
					mListView.setVisibility(View.VISIBLE);
				else
					mListView.setVisibility(View.GONE);

				aMap.setOnMarkerClickListener(this);
			}
		}
		return selectPos;
	}

	/**
	 * Error number and serial are not examined, so a failed nearby query also resets keyItems and
	 * closes the progress dialog, which may close before the POI reply arrives.
	 */
	@Override
	public void onRequestErr(HttpException error, int errorNo, int serial) {
		// keyItems becomes an empty list, not null. A POI reply that arrives later therefore still
		// builds a list, from POIs only.
		keyItems = new ArrayList<ShareBikeStation>();
		Toast.makeText(this, "暂时获取不到自行车租赁点信息，请稍后再试。", Toast.LENGTH_SHORT)
				.show();
		endProgressDlg();
	}

	/**
	 * Returning true skips the map's default marker handling; the info window is opened here, and
	 * the adapter returns the row of the clicked station so the list scrolls to it.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// The centre pin carries no station, so it has no info window and no list row.
		if (marker.getObject() == null)
			return true;
		marker.showInfoWindow();
		int pos = mAdapter.setSelectData((ShareBikeStation) marker.getObject());
		mListView.setSelection(pos);
		mAdapter.notifyDataSetInvalidated();
		return true;
	}

	public void onSearch(View v) {
		onKeyWordChange();
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
	}

	/**
	 * Example: zooming out to 15 shows the hint once and clears the markers; further moves below
	 * 16 do nothing; returning to 16 or more rebuilds the markers from the current mItems without
	 * a new query. flyMap's zoom of 17 stays above this limit.
	 */
	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		if (position.zoom < 16) {
			if (!isZoomNoticed) {
				Toast.makeText(this, R.string.msg_zoomtoseebike,
						Toast.LENGTH_SHORT).show();
				isZoomNoticed = true;
				clearMarkers();
			}
		} else {
			if (isZoomNoticed) {
				showBikes(true);
				mAdapter.notifyDataSetInvalidated();
			}
			isZoomNoticed = false;
		}

	}

	/**
	 * The favourite state is toggled and FavManager reloaded; hiding and reopening the info window
	 * makes getInfoWindow rebuild it with the new icon, then doubleOnListItem opens the window of
	 * the matching station marker.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		final ShareBikeStation sta = (ShareBikeStation) marker.getObject();
		if (sta != null) {
			if (FavManager.getInstance().isExist(sta)) {
				FavManager.getInstance().removeFav(sta);
				FavManager.getInstance().load();
				// 更新InfoWindow
				marker.hideInfoWindow();
				marker.showInfoWindow();
				Toast.makeText(this, "取消收藏！", Toast.LENGTH_SHORT).show();
			} else {
				FavManager.getInstance().addFav(sta);
				FavManager.getInstance().load();
				// 更新InfoWindow
				marker.hideInfoWindow();
				marker.showInfoWindow();
				Toast.makeText(this, "收藏成功！", Toast.LENGTH_SHORT).show();
			}

			doubleOnListItem(sta);
		}
	}

	/**
	 * Both hooks return the same button, built by getInfoWindow.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		return getInfoWindow(marker);
	}

	/**
	 * A new button is built on each call: its background shows the favourite state and its text
	 * the station's name with its buy and sell counts. The click handler uses the FavManager calls
	 * that take a request callback and changes the icon only on success.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		final ShareBikeStation bike = (ShareBikeStation) marker.getObject();
		final Button butContent = new Button(getApplicationContext());
		if (FavManager.getInstance().isExist(bike))
			butContent.setBackgroundResource(R.drawable.lovebike_icon_fav_d);
		else
			butContent.setBackgroundResource(R.drawable.lovebike_icon_fav_u);

		// Example: a station named A with buy 3 and sell 5 gives "A", a line break and
		// "可借3辆，可还5辆".
		String info = String.format("%s\n可借%d辆，可还%d辆", bike.getName(),
				bike.buy, bike.sell);
		butContent.setText(info);
		butContent.setTextSize(14);
		butContent.setGravity(android.view.Gravity.LEFT);
		butContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Add or remove is decided by the favourite state at click time, not when the
				// button was built.
				if (FavManager.getInstance().isExist(bike)) {
					FavManager.getInstance().removeFav(bike,
							new LSCXRequestCallBack<Integer>() {

								@Override
								public void onSuccess(Integer result) {
									FavManager.getInstance().removeFavData(bike);
									Toast.makeText(
											BikeSharePointActivity.this,
											"已取消收藏！", Toast.LENGTH_SHORT)
											.show();
									v.setBackgroundResource(R.drawable.lovebike_icon_fav_u);
								}

								@Override
								public void onFailure(int errCode,
										String errMessage) {
									Toast.makeText(
											BikeSharePointActivity.this,
											"取消收藏失败！", Toast.LENGTH_SHORT)
											.show();
								}
							});

				} else {
					FavManager.getInstance().addFav(bike,
							new LSCXRequestCallBack<Integer>() {

								@Override
								public void onSuccess(Integer result) {
									FavManager.getInstance().addFavData(bike);
									Toast.makeText(
											BikeSharePointActivity.this,
											"收藏成功！", Toast.LENGTH_SHORT).show();
									v.setBackgroundResource(R.drawable.lovebike_icon_fav_d);
								}

								@Override
								public void onFailure(int errCode,
										String errMessage) {
									Toast.makeText(
											BikeSharePointActivity.this,
											"收藏失败！", Toast.LENGTH_SHORT).show();
								}
							});
				}
			}
		});
		return butContent;
	}

	/**
	 * The android LocationListener methods do nothing; only the AMapLocation overload below
	 * handles fixes.
	 */
	@Override
	public void onLocationChanged(Location arg0) {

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
	public void onLocationChanged(AMapLocation aLocation) {
		myPos = aLocation;
		if (mListener != null && aLocation != null) {
			mListener.onLocationChanged(aLocation);// 显示系统小蓝点
		}

		// On the first fix only, a position whose city contains 丽水 becomes the new center. Any
		// other first fix, a failed one (null or without a city) included, keeps the existing
		// center and queries around it. isFirstLoc makes this run once.
		if (isFirstLoc && aLocation != null && aLocation.getCity() != null
				&& aLocation.getCity().contains("丽水")) {
			// 第一次允许将自己位置设置为地图中心，如果在范围外就还是原来的地图中心。
			onMyPos(null);
			lastSerial = getNearbyBikes();

			isFirstLoc = false;
		} else if (isFirstLoc) {
			isFirstLoc = false;
			if (center != null) {
				flyMap();
				lastSerial = getNearbyBikes();
			}
		}
	}

	/**
	 * Destroys every station marker and empties the list, or on the first call creates the list so
	 * showBikes can add to it; the centre pin is not in the list and survives.
	 */
	private void clearMarkers() {
		if (listMarkers != null) {
			for (Marker stationMarker : listMarkers) {
				stationMarker.destroy();
			}
			listMarkers.clear();
		} else
			listMarkers = new ArrayList<Marker>();
	}

	/**
	 * Also publishes the centre to Common's mapCenter, then animates over 1000 ms to the converted
	 * position at zoom 17 with no tilt or bearing.
	 */
	private synchronized void flyMap() {
		Common.getInstance().mapCenter = center;
		LatLng ll = Common.getInstance().changeCoordinate(center);
		CameraPosition status = new CameraPosition(ll, 17.0F, 0, 0);
		aMap.animateCamera(CameraUpdateFactory.newCameraPosition(status),
				1000, null);
	}

	/**
	 * A tap without movement leaves the camera target unchanged and sends no query; a drag sets
	 * the centre to the target read at finger-up.
	 */
	@Override
	public void onTouch(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			LatLng up = aMap.getCameraPosition().target;
			// A new nearby query is sent only when the camera target differs between finger down
			// and finger up, in latitude or longitude.
			if (up.latitude != down.latitude || up.longitude != down.longitude) {
				center = up;
				Common.getInstance().mapCenter = center;
				lastSerial = getNearbyBikes();
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			down = aMap.getCameraPosition().target;
		}
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail arg0, int arg1) {

	}

	/**
	 * retCode is not checked, so a failed search stores whatever result it passes, possibly null,
	 * and still counts as received.
	 */
	@Override
	public void onPoiSearched(PoiResult poiResult, int retCode) {
		this.poiResult = poiResult;
		isPoiReceived = true;
		onSearchResultsReceived();
	}

	/**
	 * Both results are reset before the requests go out, so onSearchResultsReceived waits for the
	 * two replies to this search; the progress dialog stays up until the merge or an error closes
	 * it.
	 */
	private void startSearch(String key) {
		keyItems = null;
		poiResult = null;
		isPoiReceived = false;
		startProgressDlg();
		getBikesByKey(key);
		searchAroundPOI(key);
	}

	private void searchAroundPOI(String key) {
		// The search is limited to the city 丽水市 with an empty category.
		query = new PoiSearch.Query(key, "", "丽水市");// 第一个参数表示查询关键字，第二个参数表示查询类别，第三个参数表示查询城市
		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);// 设置搜索监听
		poiSearch.searchPOIAsyn();// 开始搜索
	}

	private void onSearchResultsReceived() {
		// This waits for both asynchronous replies, the bike keyword search and the POI search.
		// startSearch clears both, so whichever reply arrives second builds the list. A failed POI
		// search leaves poiResult null and adds no POIs.
		if (keyItems == null || !isPoiReceived)
			return;
		searchAdapter = new BusSearchResultsAdapter(this);

		// Bike stations are listed before POIs; the types 3 and 2 set here are what the suggestion
		// click handler switches on.
		List<BusSearchSuggestion> data = new ArrayList<BusSearchSuggestion>();
		// 将共享自行车服务加入返回结果
		for (ShareBikeStation bike : keyItems) {
			BusSearchSuggestion suggest = new BusSearchSuggestion();
			suggest.type = 3;
			suggest.name = bike.name;
			suggest.info = String.format("可借%d辆，可还%d辆", bike.buy, bike.sell);
			suggest.data = bike;

			data.add(suggest);
		}
		for (PoiItem poi : poiResult != null ? poiResult.getPois() : new ArrayList<PoiItem>()) {
			BusSearchSuggestion suggest = new BusSearchSuggestion();
			suggest.type = 2;
			suggest.name = poi.getTitle();
			suggest.info = poi.getAdName();
			suggest.data = poi;

			data.add(suggest);
		}
		// An empty merge hides the list and nulls searchAdapter, so Back goes to super again; the
		// dialog is closed in both cases.
		if (data.size() > 0) {
			suggestionList.setVisibility(View.VISIBLE);
			searchAdapter = new BusSearchResultsAdapter(this);
			searchAdapter.setData(data);
			suggestionList.setAdapter(searchAdapter);
			searchAdapter.notifyDataSetChanged();
		} else {
			suggestionList.setVisibility(View.GONE);
			searchAdapter = null;
		}

		endProgressDlg();
	}

	/**
	 * Prevents a second dialog while one is open; endProgressDlg resets it.
	 */
	private boolean waitsShow = false;

	/**
	 * The cancel listener does nothing, so cancelling the dialog leaves the pending requests
	 * running and their replies still update the screen.
	 */
	private void startProgressDlg() {
		if (!waitsShow) {
			waitingDlg = new WaitsDialog(this, R.style.WaitingDialog);
			waitingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {

				}
			});
			waitingDlg.setText("查询中请稍后……");
			waitingDlg.setContentView(R.layout.layout_warning);
			waitingDlg.show();
			waitsShow = true;
		}
	}

	/**
	 * Does nothing when no dialog is open, so both the error path and the results path can call
	 * it.
	 */
	private void endProgressDlg() {
		if (waitingDlg != null) {
			waitingDlg.cancel();
			waitingDlg = null;
			waitsShow = false;
		}
	}
}
