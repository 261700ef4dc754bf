// Stand-in for the AMap SDK: the map behind a MapView; keeps markers, lines, camera and listeners, turns touches into taps and pans.
package com.amap.api.maps;

import android.graphics.PointF;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public static final int LOCATION_TYPE_LOCATE = 1;
	private static final float SLOP = 10, HIT = 24, MARKER_H = 40;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMapTouchListener {
		void onTouch(MotionEvent event);
	}

	public interface CancelableCallback {
		void onFinish();
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
	private OnMarkerClickListener markerClick;
	private OnMapClickListener mapClick;
	private InfoWindowAdapter infoAdapter;
	private OnInfoWindowClickListener infoClick;
	private OnCameraChangeListener cameraChange;
	private OnMapTouchListener mapTouch;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private int myLocationType;
	private Location myLocation;
	private Marker infoMarker;
	private View infoView;
	private Projection down;
	private float downX, downY;
	private boolean dragging;

	AMap(MapView view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener l) {
		mapClick = l;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener l) {
		markerClick = l;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) {
		infoClick = l;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener l) {
		cameraChange = l;
	}

	public void setOnMapTouchListener(OnMapTouchListener l) {
		mapTouch = l;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	/**
	 * The type is only stored and changes nothing, while AMap uses it to choose how the map
	 * follows the location.
	 */
	public void setMyLocationType(int type) {
		myLocationType = type;
	}

	/**
	 * The location handed in is only stored and no my-location point is drawn, while AMap shows
	 * one on the map.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		boolean was = myLocationEnabled;
		myLocationEnabled = enabled;
		if (enabled) activate();
		else if (was && locationSource != null) locationSource.deactivate();
	}

	// 定位源把位置交给地图，记为我的位置
	void activate() {
		if (myLocationEnabled && locationSource != null) locationSource.activate(loc -> myLocation = loc);
	}

	void destroy() {
		setMyLocationEnabled(false);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(this, options);
		markers.add(m);
		return m;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(options);
		polylines.add(p);
		return p;
	}

	public void clear() {
		hideInfoWindow(infoMarker);
		markers.clear();
		polylines.clear();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	// 不做动画，立即到位
	public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
		moveTo(update.apply(camera), true);
		if (callback != null) callback.onFinish();
	}

	public void moveCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	private void moveTo(CameraPosition p, boolean finished) {
		camera = p;
		placeInfoWindow();
		if (cameraChange == null) return;
		if (finished) cameraChange.onCameraChangeFinish(p);
		else cameraChange.onCameraChange(p);
	}

	// 以下供 Marker 调用
	public void removeMarker(Marker m) {
		hideInfoWindow(m);
		markers.remove(m);
	}

	public void showInfoWindow(final Marker m) {
		hideInfoWindow(infoMarker);
		View v = null;
		if (infoAdapter != null && (v = infoAdapter.getInfoWindow(m)) == null) v = infoAdapter.getInfoContents(m);
		if (infoAdapter == null && m.getTitle() != null) {
			v = new TextView(view.getContext());
			((TextView) v).setText(m.getTitle());
		}
		if (v == null) return;
		if (!v.hasOnClickListeners()) v.setOnClickListener(x -> {
			if (infoClick != null) infoClick.onInfoWindowClick(m);
		});
		infoMarker = m;
		infoView = v;
		view.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		placeInfoWindow();
	}

	public void hideInfoWindow(Marker m) {
		if (m == null || m != infoMarker) return;
		view.removeView(infoView);
		infoMarker = null;
		infoView = null;
	}

	// 信息窗放在标记点正上方
	void placeInfoWindow() {
		if (infoView == null) return;
		PointF p = getProjection().toScreen(infoMarker.getPosition());
		infoView.setX(p.x - infoView.getWidth() / 2f);
		infoView.setY(p.y - infoView.getHeight() - MARKER_H);
	}

	// 触摸：先交给 OnMapTouchListener，再判断点击或拖动
	void onTouch(MotionEvent e) {
		if (mapTouch != null) mapTouch.onTouch(e);
		float x = e.getX(), y = e.getY();
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			down = getProjection();
			downX = x;
			downY = y;
			dragging = false;
		} else if (down != null && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
			// Only a one-finger pan is read here; there is no pinch zoom, double-tap zoom or
			// rotation, which AMap gives by default.
			dragging |= Math.abs(x - downX) + Math.abs(y - downY) > SLOP;
			if (dragging) {
				LatLng t = down.fromScreen(view.getWidth() / 2.0 - (x - downX), view.getHeight() / 2.0 - (y - downY));
				moveTo(new CameraPosition(t, camera.zoom, camera.tilt, camera.bearing), action == MotionEvent.ACTION_UP);
			} else if (action == MotionEvent.ACTION_UP) {
				tap(x, y);
			}
			if (action == MotionEvent.ACTION_UP) down = null;
		}
	}

	private void tap(float x, float y) {
		Projection proj = getProjection();
		Marker hit = null;
		float best = HIT;
		for (Marker m : markers) {
			PointF p = proj.toScreen(m.getPosition());
			float d = (float) Math.hypot(p.x - x, p.y - y);
			if (m.isVisible() && d <= best) {
				hit = m;
				best = d;
			}
		}
		if (hit == null) {
			if (mapClick != null) mapClick.onMapClick(proj.fromScreen(x, y));
		} else if (markerClick == null || !markerClick.onMarkerClick(hit)) {
			hit.showInfoWindow();
			moveTo(new CameraPosition(hit.getPosition(), camera.zoom, camera.tilt, camera.bearing), true);
		}
	}
}
