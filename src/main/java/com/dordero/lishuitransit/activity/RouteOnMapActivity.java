/*
 * Draws one planned transfer route on an AMap view and lets the user page between the routes in
 * Common.routeResult with a ViewPager in a sliding panel. onCreate reads the chosen index from the
 * "selected" extra. updateMap draws the route at that index, and it runs in onStart and again
 * whenever the pager selects a new page. Route endpoints come from Common.routeStart and routeEnd,
 * set by RouteActivity before its request.
 */
package com.dordero.lishuitransit.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.overlay.BusRouteOverlay;
import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.adapters.RouteOnMapAdapter;
import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.data.TransferData;
import com.dordero.lishuitransit.data.TransitData;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.List;

@ContentView(R.layout.activity_route_onmap)
public class RouteOnMapActivity extends Activity implements
		ViewPager.OnPageChangeListener {

	@ViewInject(R.id.bmapView)
	private MapView mapView;
	@ViewInject(R.id.panelHandle)
	private ViewPager scrollHandle;
	@ViewInject(R.id.sliding_layout)
	private SlidingUpPanelLayout panelLayout;
	@ViewInject(R.id.id_top_title)
	private TextView topTitle;

	private AMap aMap;

	/**
	 * Index into Common.routeResult; kept in step with the pager page.
	 */
	private int position = 0;
	private BusRouteOverlay routeOverlay ;
	private RouteOnMapAdapter handleAdapter;
	/**
	 * Walk icons mark the computed start and end; bus icons mark boarding, transfer and final
	 * stops.
	 */
	private BitmapDescriptor bdWalk = BitmapDescriptorFactory
			.fromResource(R.drawable.routeplan_icon_people);
	private BitmapDescriptor bdBus = BitmapDescriptorFactory
			.fromResource(R.drawable.routeplan_icon_bus);
	/**
	 * Reassigned on each redraw; old markers are removed by aMap.clear rather than through these
	 * fields.
	 */
	private Marker startMarker,middleMarker,endMarker;
	private Marker calcStartMarker,calcEndMarker;
	
	private Polyline polyline;
	private String start,end;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		mapView.onCreate(savedInstanceState);

		position = getIntent().getIntExtra("selected", 0);
		start = getIntent().getStringExtra("start");
		end = getIntent().getStringExtra("end");
		
		TransferData data = Common.getInstance().routeResult.get(position);

		topTitle.setText("换乘信息");
		topTitle.setTextSize(16);
		
		// Panel height is the matching Common.routeInfos entry's handleHeight plus 25.
		panelLayout.setPanelHeight(
				Common.getInstance().routeInfos.get(position).handleHeight+25);
		
		handleAdapter = new RouteOnMapAdapter(this);
		scrollHandle.setAdapter(handleAdapter);
		// The listener is attached after the initial page is set, and onStart draws that page.
		scrollHandle.setCurrentItem(position);
		scrollHandle.setOnPageChangeListener(this);
		aMap = mapView.getMap();
	}
	@Override
	protected void onStart() {
		updateMap();
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}
	
	/**
	 * Builds one polyline: routeStart, every first-line stop, every second-line stop, then
	 * routeEnd. Example: 5 first-line stops and 4 second-line stops give 1+5+4+1 = 11 points. An
	 * out-of-range position leaves the map cleared.
	 */
	private void updateMap()
	{
		List<TransferData> result = Common.getInstance().routeResult;
		
		aMap.clear();
		
		if (position >= 0 && position < result.size()) {
			TransferData path = result.get(position);
			if (path != null) {
				PolylineOptions opt = new PolylineOptions();
				// Every point, including stops and markers, goes through changeCoordinate, so the
				// line and its markers line up.
				opt.add(Common.getInstance().changeCoordinate(Common.getInstance().routeStart));
				if(path.firstLine!=null
						&&path.firstLine.size()>0){
					for(TransitData stop:path.firstLine){
						opt.add(Common.getInstance().changeCoordinate(stop.getLatLng()));
					}
					// The boarding-stop marker sits on the first stop of the first line.
					MarkerOptions markerOptions = new MarkerOptions()
									.position(Common.getInstance().changeCoordinate(path.firstLine.get(0).getLatLng()))
									.icon(bdBus)
									.draggable(true)
									.title("起点站:"+path.firstLine.get(0).stopName)
									.perspective(true);
					startMarker = aMap.addMarker(markerOptions);
				}
				if(path.secondLine!=null
						&&path.secondLine.size()>0)
				{
					for(TransitData stop:path.secondLine){
						opt.add(Common.getInstance().changeCoordinate(stop.getLatLng()));
					}
					// With a second line, its last stop is the final stop and its first stop is
					// the transfer stop.
					MarkerOptions markerOptions = new MarkerOptions()
							.position(Common.getInstance().changeCoordinate(path.secondLine.get(path.secondLine.size()-1).getLatLng()))
							.icon(bdBus)
							.draggable(true)
							.title("终点站:"+path.secondLine.get(path.secondLine.size()-1).stopName)
							.perspective(true);
					endMarker = aMap.addMarker(markerOptions);
					
					markerOptions = new MarkerOptions()
					.position(Common.getInstance().changeCoordinate(path.secondLine.get(0).getLatLng()))
					.icon(bdBus)
					.draggable(true)
					.title("中转站:"+path.secondLine.get(0).stopName)
					.perspective(true);
					middleMarker = aMap.addMarker(markerOptions);
				}
				opt.add(Common.getInstance().changeCoordinate(Common.getInstance().routeEnd));
				polyline = aMap.addPolyline(opt
						.width(8).geodesic(true)
						.color(Color.argb(255, 23, 179, 236)));
				
				// Walk markers sit on the converted route endpoints rather than on any stop.
				MarkerOptions markerOptions = new MarkerOptions()
										.position(Common.getInstance().changeCoordinate(Common.getInstance().routeStart))
										.icon(bdWalk)
										.draggable(true)
										.title("起点")
										.perspective(true);
				calcStartMarker = aMap.addMarker(markerOptions);
				markerOptions = new MarkerOptions()
					.position(Common.getInstance().changeCoordinate(Common.getInstance().routeEnd))
					.icon(bdWalk)
					.draggable(true)
					.title("终点")
					.perspective(true);
				calcEndMarker = aMap.addMarker(markerOptions);
				
				// Centres on the converted start at zoom 16.
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Common.getInstance().changeCoordinate(Common.getInstance().routeStart), 16));
			}
		}
	}

	
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@OnClick(R.id.imgbtn_back)
	public void onBackClicked(View v) {
		finish();
	}

	/**
	 * Redraws the map for the newly selected route.
	 */
	@Override
	public void onPageSelected(int position) {
		this.position = position;
		updateMap();
	}
}
