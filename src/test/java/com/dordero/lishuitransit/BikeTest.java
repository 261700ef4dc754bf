/*
 * Robolectric tests for the share-bike station screen, opened from the home menu. A location fix
 * between two stations fills the nearby list from the test server. The tests tap list rows and
 * search suggestions, then check where the map camera lands and what the info window says. They
 * also drag and zoom the map, and add and remove a station favourite, checking both the window's
 * icon and what the server reports as stored.
 */
package com.dordero.lishuitransit;

import static com.dordero.lishuitransit.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.dordero.lishuitransit.activity.BikeSharePointActivity;
import com.dordero.lishuitransit.activity.MainActivity;
import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.data.PrefsHelper;
import com.dordero.lishuitransit.data.ShareBikeStation;
import com.dordero.lishuitransit.fav.FavManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Share-bike stations near me, search by name, favourite a station. */
@RunWith(RobolectricTestRunner.class)
public class BikeTest {
	// 丽水学院(20) 与 火车站(19) 之间，两站都在 500 米内
	static final double LAT = 28.4473, LON = 119.8990;

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Before
	public void reset() {
		// Common.mapCenter is shared static state, so each test restores a fixed centre. With
		// location off, the screen's query around it returns 人民广场.
		Common.getInstance().mapCenter = new LatLng(28.451251, 119.921613);
	}

	/** Home → Bike. */
	static Activity openBike() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tap only records the intent, and the bike screen is built from it so its extras are
		// kept.
		main.findViewById(R.id.id_main_fcnl).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(BikeSharePointActivity.class, i).setup().get();
	}

	static ListView list(Activity a) {
		return a.findViewById(R.id.listview);
	}

	static String row(ListView l, int pos, int id) {
		// Builds a fresh row from the adapter instead of reading on-screen children, so it works
		// for rows that were never laid out.
		View v = l.getAdapter().getView(pos, null, l);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static boolean hasRow(ListView l, String name) {
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (row(l, i, R.id.bikeshare_name).equals(name))
				return true;
		return false;
	}

	static MapView map(Activity a) {
		return a.findViewById(R.id.bmapView);
	}

	static TextView infoWindow(Activity a) {
		MapView m = map(a);
		// The info window is expected to be the map's last child. Callers wait until the map has a
		// child before using this.
		return (TextView) m.getChildAt(m.getChildCount() - 1);
	}

	static Activity nearby() {
		Activity a = openBike();
		TestSupport.fix(LAT, LON);
		// Polls until the list holds exactly the two stations around the fix.
		TestSupport.waitFor(() -> list(a).getAdapter().getCount() == 2);
		return a;
	}

	@Test
	public void stationsNearMe() {
		Activity a = nearby();
		ListView l = list(a);
		assertTrue(hasRow(l, "丽水学院") && hasRow(l, "火车站"));
		// Row order is not fixed, so the position of 丽水学院 is looked up.
		int pos = row(l, 0, R.id.bikeshare_name).equals("丽水学院") ? 0 : 1;
		// The field ids don't match what they show: the update-time field holds the address, buy
		// holds bikes to borrow, and sell holds free docks.
		assertEquals("学院路1号", row(l, pos, R.id.bikeshare_updatetime));
		assertEquals("3辆", row(l, pos, R.id.bikeshare_buy));
		assertEquals("17辆", row(l, pos, R.id.bikeshare_sell));

		// 点列表行：地图飞到该站并打开信息窗
		shadowOf(l).performItemClick(pos);
		LatLng t = map(a).getMap().getCameraPosition().target;
		// A 1e-6 tolerance means the camera target must match the station's coordinates exactly.
		assertEquals(28.4494, t.latitude, 1e-6);
		assertEquals(119.9024, t.longitude, 1e-6);
		assertEquals("丽水学院\n可借3辆，可还17辆", infoWindow(a).getText().toString());

		// 拖动地图到人民广场附近：重新查询
		MapView m = map(a);
		float cx = m.getWidth() / 2f, cy = m.getHeight() / 2f;
		// The drag is sent as raw down, move and up events, so the map pans as it would under a
		// finger. The wait then expects the station near the new centre.
		touch(m, MotionEvent.ACTION_DOWN, cx, cy);
		touch(m, MotionEvent.ACTION_MOVE, cx - 1430, cy + 420);
		touch(m, MotionEvent.ACTION_UP, cx - 1430, cy + 420);
		TestSupport.waitFor(() -> hasRow(l, "人民广场"));

		// 缩小到 16 级以下：提示放大
		m.getMap().moveCamera(CameraUpdateFactory.zoomBy(-2));
		// The toast is checked right after moveCamera with no wait, so the camera change must
		// raise the prompt synchronously.
		assertEquals(a.getString(R.string.msg_zoomtoseebike), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backendDownToastsNoStations() {
		Activity a = openBike();
		// The server is made to fail before the fix arrives, so the nearby query is the request
		// that fails. The finally block restores the server for later tests.
		TestSupport.serverDown(true);
		try {
			TestSupport.fix(LAT, LON);
			TestSupport.waitFor(() -> "暂时获取不到自行车租赁点信息，请稍后再试。".equals(ShadowToast.getTextOfLatestToast()));
			// A failed query leaves the list empty.
			assertEquals(0, list(a).getAdapter().getCount());
		} finally {
			TestSupport.serverDown(false);
		}
	}

	@Test
	public void locationOffQueriesAroundCentre() {
		Activity a = openBike();
		// With no location, the screen queries around the centre set in @Before, whose results
		// include 人民广场.
		TestSupport.locationOff();
		TestSupport.waitFor(() -> hasRow(list(a), "人民广场"));
	}

	static ListView search(Activity a, String key) {
		AutoCompleteTextView in = a.findViewById(R.id.search_input);
		in.setText(key);
		// Fires the keyboard's search action directly, so the search runs once with the whole key.
		in.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView s = a.findViewById(R.id.id_suggestionlist);
		// Suggestions count as ready once the list is visible and has an adapter.
		TestSupport.waitFor(() -> s.getVisibility() == View.VISIBLE && s.getAdapter() != null);
		return s;
	}

	static String suggestion(ListView s, int pos, int id) {
		View v = s.getAdapter().getView(pos, null, s);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void searchByName() {
		Activity a = openBike();
		ListView s = search(a, "人民");
		// 先租赁点，后地点：人民广场(站)，人民广场、丽水市人民政府、丽水市人民医院
		assertEquals(4, s.getAdapter().getCount());
		assertEquals("人民广场", suggestion(s, 0, R.id.id_routesearch_name));
		assertEquals("可借8辆，可还12辆", suggestion(s, 0, R.id.id_routesearch_addition));
		assertEquals("丽水市人民医院", suggestion(s, 3, R.id.id_routesearch_name));

		// 点地点：地图移到该地点，显示附近租赁点
		shadowOf(s).performItemClick(3);
		// Choosing a suggestion hides the suggestion list.
		assertEquals(View.GONE, s.getVisibility());
		LatLng t = map(a).getMap().getCameraPosition().target;
		assertEquals(28.4510, t.latitude, 1e-6);
		assertEquals(119.9190, t.longitude, 1e-6);
		TestSupport.waitFor(() -> hasRow(list(a), "人民广场"));
		// 点地点的中心标记：它不是租赁点，没有信息窗
		MapView m = map(a);
		touch(m, MotionEvent.ACTION_DOWN, m.getWidth() / 2f, m.getHeight() / 2f);
		touch(m, MotionEvent.ACTION_UP, m.getWidth() / 2f, m.getHeight() / 2f);
		// No child views means no info window opened for the place marker.
		assertEquals(0, m.getChildCount());

		// 点租赁点：地图移到该站并打开其信息窗
		shadowOf(search(a, "人民")).performItemClick(0);
		assertEquals(28.4523, map(a).getMap().getCameraPosition().target.latitude, 1e-6);
		// The station's window appears asynchronously, so the test waits for a map child.
		TestSupport.waitFor(() -> map(a).getChildCount() > 0);
		assertEquals("人民广场\n可借8辆，可还12辆", infoWindow(a).getText().toString());
	}

	@Test
	public void listRowAfterSearchIsTheRowTapped() {
		Activity a = nearby();
		ListView l = list(a);
		// 关键字结果只有“火车站”一站；列表仍是附近两站
		search(a, "火车站");
		int pos = row(l, 0, R.id.bikeshare_name).equals("丽水学院") ? 0 : 1;
		// After the search, tapping the nearby list must still act on the row tapped, not on the
		// search result. The camera therefore goes to 丽水学院.
		shadowOf(l).performItemClick(pos);
		assertEquals(28.4494, map(a).getMap().getCameraPosition().target.latitude, 1e-6);
		assertTrue(infoWindow(a).getText().toString().startsWith("丽水学院"));
	}

	@Test
	public void searchOfflineListsStations() {
		Activity a = openBike();
		TestSupport.offline();
		ListView s = search(a, "人民");
		// Offline, the search returns the matching station but no places, and leaves no dialog
		// showing.
		assertEquals(1, s.getAdapter().getCount());
		assertEquals("人民广场", suggestion(s, 0, R.id.id_routesearch_name));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void stationWithoutPosition() {
		Activity a = openBike();
		ListView s = search(a, "城东");
		// 城东 matches a station that has no coordinates, so choosing it shows a toast instead of
		// moving the map.
		shadowOf(s).performItemClick(0);
		assertEquals("暂无该租赁点的位置信息。", ShadowToast.getTextOfLatestToast());
	}

	/** The bike favourites the stand-in backend keeps for this device and user. */
	static String serverFavs() throws Exception {
		PrefsHelper p = PrefsHelper.get();
		// The query uses the device id and the currently stored email, so it reads what the app
		// saved for this device and user.
		String q = "lishui_bus/interest?itr_type=1&itr_data_type=1&id=" + p.getDevID() + "&email=" + p.loadString("useremail", "");
		// The base URL comes from the lishuitransit.server system property, and try-with-resources
		// closes the stream.
		try (InputStream in = new URL(System.getProperty("lishuitransit.server") + q).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void favouriteStation() throws Exception {
		ShareBikeStation sta = new ShareBikeStation();
		sta.id = 20;
		// Station 20 is removed first, so the test starts unfavourited even if an earlier run left
		// it saved.
		FavManager.getInstance().removeFavData(sta);
		Activity a = openBike();
		shadowOf(search(a, "丽水学院")).performItemClick(0);
		TestSupport.waitFor(() -> map(a).getChildCount() > 0);
		TextView w = infoWindow(a);
		// The background resource tells the favourite state: fav_u before the tap, fav_d after it.
		assertEquals(R.drawable.lovebike_icon_fav_u, shadowOf(w.getBackground()).getCreatedFromResId());
		w.performClick();
		TestSupport.waitFor(() -> "收藏成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.lovebike_icon_fav_d, shadowOf(w.getBackground()).getCreatedFromResId());
		// The server's reply must now include station 20 under NET_ID.
		assertTrue(serverFavs().contains("\"NET_ID\":20"));

		// 从自行车收藏打开：地图以该站为中心并打开其信息窗
		Common.getInstance().mapCenter = new LatLng(28.4494, 119.9024);
		// launch records the intent on the first screen. The second screen is built from that
		// intent with station id 20, and must centre on the station and open its window already
		// marked as a favourite.
		BikeSharePointActivity.launch(a, 20);
		Activity b = Robolectric.buildActivity(BikeSharePointActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals(28.4494, map(b).getMap().getCameraPosition().target.latitude, 1e-6);
		TestSupport.waitFor(() -> map(b).getChildCount() > 0);
		TextView w2 = infoWindow(b);
		assertTrue(w2.getText().toString().startsWith("丽水学院"));
		assertEquals(R.drawable.lovebike_icon_fav_d, shadowOf(w2.getBackground()).getCreatedFromResId());

		// Tapping the window again removes the favourite, both from the icon and on the server.
		w2.performClick();
		TestSupport.waitFor(() -> "已取消收藏！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.lovebike_icon_fav_u, shadowOf(w2.getBackground()).getCreatedFromResId());
		assertFalse(serverFavs().contains("\"NET_ID\":20"));
	}
}
