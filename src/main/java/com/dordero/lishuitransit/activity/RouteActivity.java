/*
 * Plans a transfer route between a start and a destination, where the start defaults to the
 * device's position and both can be picked through RouteSearchActivity. Location fixes from the
 * AMap proxy go into Common.myPos, and each pick is recorded in Common.routeSaver, which is saved
 * through PrefsHelper on destroy. startRoute sends the request through RouteDataManager and shows
 * a waiting dialog. onTransferResult or onRequestErr then closes the dialog, and results go to
 * Common.routeResult and the list. Tapping a row opens RouteOnMapActivity, which reads the same
 * shared lists from Common.
 */
package com.dordero.lishuitransit.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.adapters.RouteLinesAdapter;
import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.data.PrefsHelper;
import com.dordero.lishuitransit.data.RouteSaveData;
import com.dordero.lishuitransit.data.TransferData;
import com.dordero.lishuitransit.request.RouteDataManager;
import com.dordero.lishuitransit.request.RouteReqResult;
import com.dordero.lishuitransit.view.WaitsDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 路径规划
 */
@ContentView(R.layout.activity_route)
public class RouteActivity extends Activity implements
		RouteSearch.OnRouteSearchListener, AMapLocationListener, RouteReqResult {

	/**
	 * Request codes for RouteSearchActivity; ID_LOC_SET is the result code that means a place was
	 * chosen, and any other result code leaves both endpoints as they are.
	 */
	public final static int ID_START_SET = 201;
	public final static int ID_DEST_SET = 202;
	public final static int ID_LOC_SET = 203;
	
	@ViewInject(R.id.id_top_title)
	private TextView topTitle;
	@ViewInject(R.id.id_routeview)
	private LinearLayout layout;// 添加路线图所在的布局
	
	@ViewInject(R.id.listview)
	private ListView listView;
	@ViewInject(R.id.id_route_start)
	private Button start;
	@ViewInject(R.id.id_route_end)
	private Button dest;
	

	/**
	 * Registered as listener, but its bus, drive and walk callbacks below are empty; route results
	 * arrive through onTransferResult instead.
	 */
	private RouteSearch routeSearch;
	private RouteLinesAdapter adapter;
	/**
	 * startLoc and destLoc hold the chosen endpoints; startPoint and endPoint are derived from
	 * them by updateStartDest.
	 */
	private Location startLoc,destLoc;
	
	private LatLonPoint startPoint = null;
	private LatLonPoint endPoint = null;
	// 位置发生变化后激活定位
	private LocationManagerProxy mLocationManagerProxy;
	private WaitsDialog waitingDlg;
	/**
	 * Guards startProgressDlg so repeated searches never stack a second waiting dialog.
	 */
	private boolean waitsShow = false;
	
	/**
	 * Mutable endpoint; the no-argument constructor leaves lon and lat at 0, which startRoute
	 * treats as "not chosen", with the destination prompt as its name.
	 */
	class Location{
		double lon;
		double lat;
		String name = "点击选择目的地";
		Location(){}
		Location(double lon,double lat,String name){
			this.lon = lon;
			this.lat = lat;
			this.name = name;
		}
		/**
		 * Copy constructor used by switchStartDest so the swapped-out start stays a separate
		 * object.
		 */
		Location(Location org){
			this.lon = org.lon;
			this.lat = org.lat;
			this.name = org.name;
		}
		LatLng getLatLng(){
			return new LatLng(lat, lon);
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		topTitle.setText(R.string.route_outplan);
		// The start is labelled with the route_currentloc string; startRoute matches that exact
		// name to refresh its coordinates from the latest fix.
		startLoc = new Location();
		if(Common.getInstance().myPos!=null){
			startLoc.lat = Common.getInstance().myPos.getLatitude();
			startLoc.lon = Common.getInstance().myPos.getLongitude();
		}
		
		destLoc = new Location();
		startLoc.name = getString(R.string.route_currentloc);
		
		updateStartDest();

		routeSearch = new RouteSearch(this);
		routeSearch.setRouteSearchListener(this);
		adapter = new RouteLinesAdapter(this);
		listView.setAdapter(adapter);
		// The row index is both passed as the "selected" extra and stored in Common.selectedPath;
		// it indexes Common.routeResult, the same list the adapter shows.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(RouteActivity.this,
						RouteOnMapActivity.class);
				intent.putExtra("selected", position);
				Common.getInstance().selectedPath = position;
				startActivity(intent);
			}
		});
		
		// Each fix reaches onLocationChanged(AMapLocation), which stores it in Common.myPos.
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		mLocationManagerProxy.requestLocationData(
				"lbs", 2000, 15, this);
		mLocationManagerProxy.setGpsEnable(true);
		// RouteDataManager is a singleton, so this activity becomes the target for transfer
		// results and request errors.
		RouteDataManager.getInstance().setCallback(this);
	}
	
	/**
	 * Must run after any change to startLoc or destLoc, since startRoute reads the startPoint and
	 * endPoint set here.
	 */
	private void updateStartDest(){
		startPoint = Common.convertToLatLonPoint(new LatLng(startLoc.lat,startLoc.lon));
		start.setText(startLoc.name);
		endPoint = Common.convertToLatLonPoint(new LatLng(destLoc.lat,destLoc.lon));
		dest.setText(destLoc.name);
	}
	
	/**
	 * Swaps the two endpoints, then reruns the search with the new order.
	 */
	private void switchStartDest(){
		Location temp = new Location(startLoc);
		startLoc = destLoc;
		destLoc = temp;
		
		updateStartDest();
		startRoute();
	}

	@OnClick(R.id.imgbtn_back)
	public void onBackClicked(View v) {
		finish();
	}
	
	@OnClick(R.id.id_route_start)
	public void onStartClicked(View v) {
		Intent intent = new Intent(this,RouteSearchActivity.class);
		intent.putExtra("title", "设置起点");
		startActivityForResult(intent,ID_START_SET);
	}
	
	@OnClick(R.id.id_route_end)
	public void onDestClicked(View v) {
		Intent intent = new Intent(this,RouteSearchActivity.class);
		intent.putExtra("title", "设置终点");
		startActivityForResult(intent,ID_DEST_SET);
	}
	
	@OnClick(R.id.id_swich)
	public void onSwitchClicked(View v) {
		switchStartDest();
		updateStartDest();
	}
	
	/**
	 * Missing "lon" or "lat" extras default to 0, which makes startRoute skip the request. In the
	 * history, an entry with the same name only gets its timestamp refreshed where it stands;
	 * otherwise the pick is inserted at the front. Example: choosing "X" twice adds one entry, and
	 * the second pick only updates its addition text.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == ID_START_SET)
		{
			if(resultCode==ID_LOC_SET)
			{
				startLoc = new Location(
						data.getDoubleExtra("lon",0),
						data.getDoubleExtra("lat",0),
						data.getStringExtra("name"));
				
				RouteSaveData save = new RouteSaveData();
				save.name = startLoc.name;
				save.lon = startLoc.lon;
				save.lat = startLoc.lat;
				
				long time = System.currentTimeMillis(); 
				SimpleDateFormat   format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
				save.addition = format.format(new Date(time));
				boolean find = false;
				Iterator<RouteSaveData> itSaver = Common.getInstance().routeSaver.iterator();
				while(itSaver.hasNext()){
					RouteSaveData saved = itSaver.next();
					if(saved.name.compareTo(save.name)==0){
						find = true;
						saved.addition = save.addition;
						break;
					}
				}
				if(!find)
					Common.getInstance().routeSaver.add(0,save);
				updateStartDest();
				startRoute();
			}
		}
		else if(requestCode == ID_DEST_SET)
		{
			// Same handling as the start branch, applied to the destination.
			if(resultCode==ID_LOC_SET)
			{
				destLoc = new Location(
						data.getDoubleExtra("lon",0),
						data.getDoubleExtra("lat",0),
						data.getStringExtra("name"));
				
				RouteSaveData save = new RouteSaveData();
				save.name = destLoc.name;
				save.lon = destLoc.lon;
				save.lat = destLoc.lat;
				long time = System.currentTimeMillis(); 
				SimpleDateFormat   format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				save.addition = format.format(new Date(time));
				boolean find = false;
				Iterator<RouteSaveData> itSaver = Common.getInstance().routeSaver.iterator();
				while(itSaver.hasNext()){
					RouteSaveData saved = itSaver.next();
					if(saved.name.compareTo(save.name)==0){
						find = true;
						saved.addition = save.addition;
						break;
					}
				}
				if(!find)
					Common.getInstance().routeSaver.add(0,save);
				
				updateStartDest();
				startRoute();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * An endpoint named as the current location takes the latest fix, with a toast if that fix
	 * still has latitude 0. The map's routeStart and routeEnd come from the converted points, but
	 * the request uses the raw coordinates.
	 */
	private void startRoute(){
		if(startLoc.name.compareTo(getString(R.string.route_currentloc))==0)
		{
			if(Common.getInstance().myPos != null)
			{
				startLoc.lat = Common.getInstance().myPos.getLatitude();
				startLoc.lon = Common.getInstance().myPos.getLongitude();
				
				if(startLoc.lat==0)
					Toast.makeText(this, "尚未定位。", Toast.LENGTH_SHORT).show();
			}
		}
		if(destLoc.name.compareTo(getString(R.string.route_currentloc))==0)
		{
			if(Common.getInstance().myPos != null)
			{
				destLoc.lat = Common.getInstance().myPos.getLatitude();
				destLoc.lon = Common.getInstance().myPos.getLongitude();
				if(destLoc.lat==0)
					Toast.makeText(this, "尚未定位。", Toast.LENGTH_SHORT).show();
			}
		}
		updateStartDest();
		
		// Example: if no destination was picked, destLoc.lon is 0, so no request is sent and no
		// dialog appears.
		if (startLoc.lon==0 || destLoc.lon==0) {
			return;
		}
		if (startPoint == null) {
			return;
		}
		if (endPoint == null) {
			return;
		}
		Common.getInstance().routeStart = new LatLng(startPoint.getLatitude(),startPoint.getLongitude());
		Common.getInstance().routeEnd = new LatLng(endPoint.getLatitude(),endPoint.getLongitude());
		
		RouteDataManager.getInstance().getTransferInfo(startLoc.getLatLng(), destLoc.getLatLng());
		// The dialog opens after the request is issued; every callback path closes it through
		// endProgressDlg.
		startProgressDlg();
	}
	
	private void startProgressDlg() {
		if (!waitsShow) {
			waitingDlg = new WaitsDialog(this, R.style.WaitingDialog);
			waitingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					
				}
			});
			waitingDlg.setText("路径演算中请稍后……");
			waitingDlg.setContentView(R.layout.layout_warning);
			waitingDlg.show();
			waitsShow = true;
		}
	}

	/**
	 * Does nothing when no dialog is showing, and clears waitsShow so the next search can show one
	 * again.
	 */
	private void endProgressDlg() {
		if (waitingDlg != null) {
			waitingDlg.cancel();
			waitingDlg = null;
			waitsShow = false;
		}
	}

	/**
	 * Returns the same text for any error code.
	 */
	private String getErrorDes(int err)
	{
		return "未找到路径";
	}
	@Override
	public void onBusRouteSearched(BusRouteResult result, int rCode) {
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
		
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int rCode) {

	}

	@Override
	public void onLocationChanged(android.location.Location location) {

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

	/**
	 * Keeps only the latest fix, shared through Common with startRoute and onCreate.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		Common.getInstance().myPos = location;
	}

	@Override
	protected void onDestroy() {
		// Stops location updates before saving the route history built in onActivityResult.
		mLocationManagerProxy.destroy();
		PrefsHelper.get().saveRouteHistory();
		super.onDestroy();
	}

	/**
	 * A null or empty result still gets stored and handed to the adapter, so the list is cleared
	 * as well as the toast shown; the dialog closes in every case.
	 */
	@Override
	public void onTransferResult(List<TransferData> result,int errcode,int type) {
		if(result==null||result.size()==0)
			Toast.makeText(this, "没有获取到合适的路线。", Toast.LENGTH_SHORT).show();
		
		Common.getInstance().routeResult = result;
		adapter.setLines(result);
		adapter.notifyDataSetInvalidated();
		endProgressDlg();
	}

	/**
	 * On failure the earlier results stay in the list and in Common; only the dialog is closed.
	 */
	@Override
	public void onRequestErr(HttpException e, int errCode) {
		Toast.makeText(this, R.string.route_req_err, Toast.LENGTH_SHORT).show();
		endProgressDlg();
	}

}
