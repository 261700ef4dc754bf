/*
 * Lets the user pick a point on an AMap map and returns it to the calling screen. A map tap places
 * one draggable marker. Tapping that marker reverse-geocodes its position, and onRegeocodeSearched
 * returns longitude, latitude, a place name and the city through setResult, then finishes. The
 * activity is also the map's LocationSource: activate starts location updates, and the first fix
 * decides where the camera flies. center holds the camera target; flyMap animates to it and stores
 * it in Common's shared mapCenter.
 */
package com.dordero.lishuitransit.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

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
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.data.Common;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.activity_onmap)
public class OnMapActivity extends BaseActivity implements AMap.OnMarkerClickListener,AMap.OnMapClickListener,
							GeocodeSearch.OnGeocodeSearchListener,LocationSource, AMapLocationListener{
	@ViewInject(R.id.bmapView) private MapView mMapView;
	@ViewInject(R.id.id_top_title) private TextView topTitle;
	private AMap aMap;
	private UiSettings mUiSettings;
	
	private Marker marker;    
	private BitmapDescriptor bdMarker = BitmapDescriptorFactory.fromResource(R.drawable.onmap_select);
	
	/**
	 * Starting camera target. onMyPos replaces it with the device fix, or with the shared
	 * mapCenter when there is no fix.
	 */
	private LatLng center = new LatLng(28.451251,119.921613);
	private LatLng selectPos;
	/**
	 * Stays true until the first location callback has made its centring choice.
	 */
	private boolean firstLoc = true;
	private LocationManagerProxy mAMapLocationManager;
    private LocationSource.OnLocationChangedListener mListener;
	private AMapLocation myPos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// MapView needs the activity lifecycle forwarded to it. This is onCreate; onResume,
		// onPause, onDestroy and onSaveInstanceState are forwarded below.
		mMapView.onCreate(savedInstanceState);
		
		topTitle.setText("地图选点");
		initMap();
	}
	
	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
		// Every resume animates the camera back to center.
		flyMap();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }
    
    private void initMap() {
    	aMap = mMapView.getMap();
		mUiSettings = aMap.getUiSettings();
		mUiSettings.setCompassEnabled(false);
		mUiSettings.setScaleControlsEnabled(true);
		mUiSettings.setMyLocationButtonEnabled(false);
		
		// default
		aMap.setOnMapClickListener(this);
		aMap.setOnMarkerClickListener(this);

		// set for location
		aMap.setLocationSource(this);
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		// Turning on the my-location layer makes the map call activate on this LocationSource.
		aMap.setMyLocationEnabled(true);
    }
    
    @OnClick(R.id.id_top_back)
	public void onBackClicked(View v){
		this.finish();
	}
    
    /**
     * With no fix yet it falls back to the shared mapCenter. If that is also null, flyMap does
     * nothing.
     */
    public void onMyPos(View v) {
    	if(myPos==null) {
    		center = Common.getInstance().mapCenter;
    	} else {
    		center = new LatLng(myPos.getLatitude(), myPos.getLongitude());
    	}
    	flyMap();
    }
    
    @Override
	public void onMapClick(LatLng point) {
		// The old marker is destroyed first, so at most one marker is on the map.
		if(marker!=null) {
			marker.destroy();
			marker = null;
		}
		
		// The tap position goes through changeCoordinate before the marker is placed, the same
		// conversion flyMap applies to center.
		MarkerOptions markerOptions = new MarkerOptions().
				position(Common.getInstance().changeCoordinate(new LatLng(point.latitude, point.longitude))).
				icon(bdMarker)
				.draggable(true)
				.perspective(true);
		marker = aMap.addMarker(markerOptions);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// selectPos is saved here because onRegeocodeSearched reads it later to build the result.
		// Returning false keeps the map's default marker-click handling.
		selectPos = marker.getPosition();
		regeocode(marker.getPosition());
		return false;
	}
	
	private void flyMap() {
		if (center != null) {
			// center itself stays unconverted and is what gets stored in mapCenter; only the
			// camera uses the converted point. The camera goes to zoom 17 with no tilt or bearing
			// over 1000 ms.
			LatLng ll = Common.getInstance().changeCoordinate(center);
			Common.getInstance().mapCenter = center;
			CameraPosition cameraPosition = new CameraPosition(ll,17,0,0);
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
			aMap.animateCamera(cameraUpdate, 1000,null);
		}
	}

    private void regeocode(LatLng ll) {
    	GeocodeSearch geocoderSearch = new GeocodeSearch(this);
    	geocoderSearch.setOnGeocodeSearchListener(this);
    	// The search covers a 200 radius around the point and answers asynchronously in
    	// onRegeocodeSearched.
    	RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(ll.latitude, ll.longitude), 200, "autonavi");
    	geocoderSearch.getFromLocationAsyn(query);
    }
    
	@Override
	public void onGeocodeSearched(GeocodeResult arg0, int arg1) {		
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// select pos
		String name = "地图上的点";
		// Only code 0 with a formatted address replaces the default name, and the suffix is
		// appended to that address.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null&& result.getRegeocodeAddress().getFormatAddress() != null) {
				name = result.getRegeocodeAddress().getFormatAddress()+"附近";
			}
		}
				
		Intent intent = new Intent(this,RouteSearchActivity.class);
		intent.putExtra("lon", selectPos.longitude);
		intent.putExtra("lat", selectPos.latitude);
		
		intent.putExtra("name", name);
		intent.putExtra("city", "丽水市");
		// RouteActivity.ID_LOC_SET is passed as the result code, and the caller reads the extras
		// from it.
		setResult(RouteActivity.ID_LOC_SET,intent);
		finish();
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
        // Only one manager is created, so a repeated activate only swaps the listener. Updates are
        // requested at most every 2000 ms or 10 m.
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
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
        // Cleared so that a later activate builds a fresh manager.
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
	public void onLocationChanged(AMapLocation aLocation) {
		myPos = aLocation;
		// While no shared centre exists, the first callback centres at once, on the fix or on the
		// null mapCenter fallback, before the city check below.
		if(firstLoc && Common.getInstance().mapCenter==null) onMyPos(null);
		if (mListener != null && aLocation != null) {
			mListener.onLocationChanged(aLocation);
		}
		
		// A first fix whose city name contains the city checked here centres on the device.
		// Otherwise the first callback flies to center as it stands. Either way firstLoc clears,
		// so later fixes only feed the map's location layer.
		if(firstLoc && aLocation != null && aLocation.getCity() != null && aLocation.getCity().contains("丽水")) {
			// 在丽水，跳到我的位置
			onMyPos(null);
			firstLoc=false;
		} else {
			// 不在丽水或定位失败
			if(firstLoc) {
				firstLoc=false;
				if (center != null) {
					flyMap();
				}
			}
		}
	}
}
