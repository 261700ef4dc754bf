// Stand-in for the AMap SDK: the map view; draws nothing, holds one AMap, shows its info window as a child and passes touches to it.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class MapView extends FrameLayout {
	private static final String KEY = "amap_camera";
	private final AMap map = new AMap(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle state) {
		double[] c = state == null ? null : state.getDoubleArray(KEY);
		if (c != null) map.camera = new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], 0, 0);
	}

	public void onSaveInstanceState(Bundle state) {
		CameraPosition c = map.camera;
		state.putDoubleArray(KEY, new double[] { c.target.latitude, c.target.longitude, c.zoom });
	}

	// 回到前台时重新启动定位源
	public void onResume() {
		map.activate();
	}

	/**
	 * Does nothing, while AMap's MapView pauses its map rendering in onPause.
	 */
	public void onPause() {
	}

	public void onDestroy() {
		map.destroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		map.onTouch(event);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		map.placeInfoWindow();
	}
}
