/*
 * Exercises route planning against the local backend through the real screens. The home screen
 * opens RouteActivity, each end is chosen in a RouteSearchActivity, and the tests check plans, map
 * views and failures. Results between built activities are handed over by hand: choose records the
 * picker intent in asked, and back replays the picker's result code and intent onto the route
 * screen. So choose must run before pick or back, and each call replaces asked. tap turns map
 * positions into pixels from the camera target, zoom and Web Mercator, and list contents are read
 * back through the adapters.
 */
package com.dordero.lishuitransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.dordero.lishuitransit.activity.BikeSharePointActivity;
import com.dordero.lishuitransit.activity.FavActivity;
import com.dordero.lishuitransit.activity.MainActivity;
import com.dordero.lishuitransit.activity.OnMapActivity;
import com.dordero.lishuitransit.activity.RouteActivity;
import com.dordero.lishuitransit.activity.RouteOnMapActivity;
import com.dordero.lishuitransit.activity.RouteSearchActivity;
import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.fav.FavManager;
import com.dordero.lishuitransit.view.RouteInfoPager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

/** Plan a route, choose its ends, see it on the map. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
	/**
	 * Set by choose and read by back when it replays the picker's result.
	 */
	private Intent asked; // the last picker intent a screen started

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Before
	public void noFix() {
		// Clears the shared last known position so every route screen opens without a fix. Tests
		// that need one feed it after opening, through TestSupport.fix.
		Common.getInstance().myPos = null;
	}

	/** Home → Route: the start is my location; a chosen end lists the plans; swap plans again. */
	@Test
	public void plansRoute() {
		Locale.setDefault(Locale.GERMANY); // a decimal comma must not reach the request
		RouteActivity route = openRoute().get();
		TextView start = route.findViewById(R.id.id_route_start), dest = route.findViewById(R.id.id_route_end);
		assertEquals(route.getString(R.string.route_currentloc), start.getText().toString());
		TestSupport.fix(28.4450, 119.8950); // 火车站
		pick(route, choose(route, R.id.id_route_end, "万象"), "万象山");
		assertEquals("万象山", dest.getText().toString());
		ListView plans = route.findViewById(R.id.listview);
		// Plans arrive asynchronously; two are expected for this pair of ends.
		TestSupport.waitFor(() -> plans.getAdapter().getCount() == 2);
		assertEquals("火车站站|人民广场站|大猷街站", pager(plans, 0));
		assertEquals("火车站站|市政府站|大猷街站", pager(plans, 1));
		// Any dialog shown during the request must be closed again once the plans arrive.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Swapping exchanges the two labels and plans the reverse trip, so the first plan now
		// boards at 大猷街站.
		route.findViewById(R.id.id_swich).performClick();
		assertEquals("万象山", start.getText().toString());
		assertEquals(route.getString(R.string.route_currentloc), dest.getText().toString());
		TestSupport.waitFor(() -> pager(plans, 0).startsWith("大猷街站"));
		assertEquals("大猷街站|人民广场站|火车站站", pager(plans, 0));

		// After the swap the end button holds my location, so this pick replaces it. A direct plan
		// puts the count of stops passed in the middle field, here 经1站.
		pick(route, choose(route, R.id.id_route_end, "万象"), "万象山公园"); // 直达：经N站
		TestSupport.waitFor(() -> plans.getAdapter().getCount() == 1);
		assertEquals("大猷街站|经1站|人民广场站", pager(plans, 0));
		route.findViewById(R.id.imgbtn_back).performClick();
		assertTrue(route.isFinishing());
	}

	/** An end by keyword (stops and places together), from the history, my location, favourites and the map. */
	@Test
	public void choosesEnd() {
		Common.getInstance().routeSaver = null;
		ActivityController<RouteActivity> c = openRoute();
		RouteSearchActivity s = choose(c.get(), R.id.id_route_end, "万象");
		ListView list = s.findViewById(R.id.listview);
		assertEquals(List.of("万象山", "万象山公园"), rows(list));
		// firstChange is used rather than choose's wait so the list is read right after the first
		// reply, and results for 万象 would show if they leaked in.
		search(s, "白云");
		assertEquals(List.of("白云山", "白云森林公园"), firstChange(list)); // not mixed with the first search
		// With no fix, 我的位置 only shows a toast and leaves the picker open, so pick can still use
		// it afterwards.
		byText(s, "我的位置").performClick();
		assertEquals("暂无当前位置信息。", ShadowToast.getTextOfLatestToast());
		pick(c.get(), s, "白云森林公园");
		c.pause().stop().destroy(); // history is saved

		Common.getInstance().routeSaver = null; // as after a restart
		RouteActivity route = openRoute().get();
		TextView start = route.findViewById(R.id.id_route_start);
		// A null key opens the picker without searching, so it lists the saved history: only the
		// end chosen before.
		s = choose(route, R.id.id_route_start, null);
		assertEquals(List.of("白云森林公园"), rows(s.findViewById(R.id.listview)));
		byText(s, "地图选点").performClick();
		Intent toMap = shadowOf(s).getNextStartedActivity();
		// The map picker is built from the intent the picker started. Its result is later
		// delivered back to the picker by hand, the same way back does for the route screen.
		OnMapActivity onMap = Robolectric.buildActivity(OnMapActivity.class, toMap).setup().get();
		MapView map = onMap.findViewById(R.id.bmapView);
		// tap needs the view's size, which exists only after layout.
		TestSupport.waitFor(() -> map.getWidth() > 0);
		LatLng centre = map.getMap().getCameraPosition().target;
		tap(map, centre); // drops a marker
		tap(map, centre); // returns it
		TestSupport.waitFor(onMap::isFinishing);
		shadowOf(s).receiveResult(toMap, shadowOf(onMap).getResultCode(), shadowOf(onMap).getResultIntent());
		back(route, s);
		assertEquals("浙江省丽水市莲都区大众街15号附近", start.getText().toString());

		s = choose(route, R.id.id_route_start, null);
		// With a fix now present, 我的位置 finishes the picker with that position, and the start shows
		// an address for it.
		TestSupport.fix(28.4493, 119.9125);
		byText(s, "我的位置").performClick();
		back(route, s);
		assertEquals("浙江省丽水市莲都区万象街附近", start.getText().toString());

		addBikeFavourite("汽车南站", 28.4442, 119.9193);
		s = choose(route, R.id.id_route_start, null);
		byText(s, "收藏").performClick();
		Intent toFav = shadowOf(s).getNextStartedActivity();
		FavActivity fav = Robolectric.buildActivity(FavActivity.class, toFav).setup().get();
		ListView favs = fav.findViewById(R.id.listview);
		TestSupport.waitFor(() -> rows(favs, R.id.id_fav_name).contains("汽车南站租赁点"));
		// The favourite's row is found by its name text rather than by position.
		int i = rows(favs, R.id.id_fav_name).indexOf("汽车南站租赁点");
		favs.performItemClick(null, i, i);
		// Two hand-offs follow: the favourites result goes to the picker, then the picker's result
		// goes to the route screen.
		shadowOf(s).receiveResult(toFav, shadowOf(fav).getResultCode(), shadowOf(fav).getResultIntent());
		back(route, s);
		assertEquals("汽车南站", start.getText().toString());
	}

	/** The map pick with location off: the map stays on its centre. */
	@Test
	public void mapPickWithLocationOff() {
		// Built with no intent, the map picker sits on its own centre. Turning location off
		// afterwards must leave the camera there.
		OnMapActivity onMap = Robolectric.buildActivity(OnMapActivity.class).setup().get();
		TestSupport.locationOff();
		LatLng at = ((MapView) onMap.findViewById(R.id.bmapView)).getMap().getCameraPosition().target;
		assertEquals(28.451251, at.latitude, 1e-9);
		assertEquals(119.921613, at.longitude, 1e-9);
	}

	/** A plan tapped: its line and markers on the map, the panel paging through the plans and sliding up. */
	@Test
	public void showsRouteOnMap() {
		RouteActivity route = openRoute().get();
		TestSupport.fix(28.4450, 119.8950); // 火车站, no fix when the screen opened
		pick(route, choose(route, R.id.id_route_end, "万象"), "万象山");
		ListView plans = route.findViewById(R.id.listview);
		TestSupport.waitFor(() -> plans.getAdapter().getCount() == 2);
		// Tapping a plan starts RouteOnMapActivity, which is built here from the started intent.
		plans.performItemClick(null, 0, 0);
		RouteOnMapActivity onMap = Robolectric.buildActivity(RouteOnMapActivity.class,
				shadowOf(route).getNextStartedActivity()).setup().get();
		MapView map = onMap.findViewById(R.id.bmapView);
		TestSupport.waitFor(() -> map.getWidth() > 0);
		LatLng at = map.getMap().getCameraPosition().target;
		assertEquals(28.4450, at.latitude, 1e-6); // the route starts at the fix, not at (0,0)
		assertEquals(119.8950, at.longitude, 1e-6);
		// A marker answers a tap with an info window, whose text tap returns. These points are
		// where this plan's transfer and end markers lie.
		assertEquals("中转站:人民广场", tap(map, new LatLng(28.452, 119.918)));
		assertEquals("终点", tap(map, new LatLng(28.4640, 119.9170)));

		SlidingUpPanelLayout panel = onMap.findViewById(R.id.sliding_layout);
		ViewPager pages = onMap.findViewById(R.id.panelHandle);
		assertEquals(2, pages.getAdapter().getCount());
		// The handle is read from the page showing plan 0, found by its plan rather than by child
		// position.
		int handle = page(pages, 0).getHandle().getHeight();
		assertTrue(handle > 0);
		assertEquals(handle + 25, panel.getPanelHeight()); // collapsed, the panel shows the plan's handle
		panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED); // slid up
		// Expanding animates: each poll advances 50 ms and draws a frame until the panel reports
		// EXPANDED.
		TestSupport.waitFor(() -> frame(onMap) && panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
		ListView steps = page(pages, 0).findViewById(R.id.listview);
		assertTrue(steps.isShown());
		// Rows 2 and 5 of the step list are the boarding step and the transfer. Plan 1 differs at
		// the transfer, with 5路 instead of 3路.
		assertEquals("火车站乘坐1路公交线", rows(steps, R.id.id_routedetial_name).get(2));
		assertEquals("转乘3路", rows(steps, R.id.id_routedetial_name).get(5));

		pages.setCurrentItem(1);
		// After paging to plan 1, the map shows that plan's transfer marker at a different point.
		assertEquals("中转站:市政府", tap(map, new LatLng(28.4530, 119.9260)));
		assertEquals("转乘5路", rows(page(pages, 1).findViewById(R.id.listview), R.id.id_routedetial_name).get(5));
		onMap.findViewById(R.id.imgbtn_back).performClick();
		assertTrue(onMap.isFinishing());
	}

	/** No plan found, the place search failing without a network, and the backend down. */
	@Test
	public void reportsNoRoute() {
		RouteActivity route = openRoute().get();
		TestSupport.fix(28.4450, 119.8950);
		pick(route, choose(route, R.id.id_route_end, "南明"), "南明山"); // no stop near it
		TestSupport.waitFor(() -> "没有获取到合适的路线。".equals(ShadowToast.getTextOfLatestToast()));
		// The failed plan leaves the list empty.
		assertEquals(0, ((ListView) route.findViewById(R.id.listview)).getAdapter().getCount());
		// The current network info is saved so the finally block can restore it even when an
		// assertion fails, keeping the later steps online.
		ConnectivityManager cm = (ConnectivityManager) route.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		TestSupport.offline();
		try {
			RouteSearchActivity s = choose(route, R.id.id_route_end, "万象");
			// Offline, only the stop result comes back, and no progress dialog may stay open.
			assertEquals(List.of("万象山"), rows(s.findViewById(R.id.listview))); // the bus stop alone
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			shadowOf(cm).setActiveNetworkInfo(net);
		}
		// The backend failure switch is a JVM-wide property, so it is reset in finally for the
		// steps and tests that follow.
		TestSupport.serverDown(true);
		try {
			pick(route, choose(route, R.id.id_route_end, "万象"), "万象山公园");
			// A failed plan request shows up as the route_req_err toast.
			TestSupport.waitFor(() -> route.getString(R.string.route_req_err).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			TestSupport.serverDown(false);
		}
	}

	/** Home → share bikes at the fix → tap the station on the map → tap its window to favourite it (old ones cleared first). */
	private static void addBikeFavourite(String name, double lat, double lon) {
		// Clearing first means the favourites list afterwards holds only the station added here.
		FavManager.getInstance().getFavs().clear();
		TestSupport.fix(lat, lon);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.id_main_fcnl).performClick();
		BikeSharePointActivity bikes = Robolectric.buildActivity(BikeSharePointActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = bikes.findViewById(R.id.listview);
		MapView map = bikes.findViewById(R.id.bmapView);
		// Waits for both the station list and the map's layout, because tap needs the map size.
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 0 && map.getWidth() > 0);
		assertTrue(tap(map, new LatLng(lat, lon)).startsWith(name)); // the station's window
		// The info window is the map's last child. Clicking it adds the favourite, which the toast
		// confirms.
		map.getChildAt(map.getChildCount() - 1).performClick();
		TestSupport.waitFor(() -> "收藏成功！".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Each call builds a new MainActivity and opens the route screen from its entry.
	 */
	private ActivityController<RouteActivity> openRoute() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.id_main_xlnl).performClick();
		return Robolectric.buildActivity(RouteActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** Opens the start or end picker, searching for key when it is not null. */
	private RouteSearchActivity choose(Activity route, int button, String key) {
		route.findViewById(button).performClick();
		asked = shadowOf(route).getNextStartedActivity();
		RouteSearchActivity s = Robolectric.buildActivity(RouteSearchActivity.class, asked).setup().get();
		// The rows are read before searching so the wait ends only when the list changes. A search
		// that yields exactly the same rows would time out.
		if (key != null) {
			List<String> before = rows(s.findViewById(R.id.listview));
			search(s, key);
			TestSupport.waitFor(() -> !rows(s.findViewById(R.id.listview)).equals(before));
		}
		return s;
	}

	private static void search(RouteSearchActivity s, String key) {
		TextView input = s.findViewById(R.id.id_routesearch_input);
		input.setText(key);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Taps the picker's row named title and hands the choice back to the route screen. */
	private void pick(Activity route, RouteSearchActivity s, String title) {
		ListView list = s.findViewById(R.id.listview);
		// title must be among the rows. back then checks that the picker finished and hands its
		// result over.
		int i = rows(list).indexOf(title);
		list.performItemClick(null, i, i);
		back(route, s);
	}

	private void back(Activity route, Activity s) {
		assertTrue(s.isFinishing());
		// Delivers the picker's result as the answer to asked, the intent choose last recorded.
		shadowOf(route).receiveResult(asked, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
	}

	private static List<String> rows(ListView list) {
		// Picker rows carry their title in id_routesearch_name.
		return rows(list, R.id.id_routesearch_name);
	}

	/** The text each row of the list shows in its view named id. */
	private static List<String> rows(ListView list, int id) {
		// Each row view is built fresh from the adapter with no recycled view, so rows that are
		// not on screen are read too.
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			r.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return r;
	}

	/** A plan row as the user reads it: boarding stop | stops passed or transfer stop | last stop. */
	private static String pager(ListView plans, int i) {
		// Despite their ids, the three views hold stop text, for example 火车站站|人民广场站|大猷街站 for a
		// plan with one transfer.
		View p = plans.getAdapter().getView(i, null, plans);
		return ((TextView) p.findViewById(R.id.id_route_time)).getText() + "|"
				+ ((TextView) p.findViewById(R.id.id_route_length)).getText() + "|"
				+ ((TextView) p.findViewById(R.id.id_route_onfoot)).getText();
	}

	/** Runs the replies one at a time: the list as it first changes. */
	private static List<String> firstChange(ListView list) {
		// Unlike waitFor, which drains the whole queue, this runs one main looper task per step
		// and stops at the first change, so a later reply cannot overwrite it before the read.
		// When the queue is idle it parks 10 ms for background replies. After 10 s it returns the
		// unchanged list, leaving the assertion to fail.
		List<String> before = rows(list);
		long end = System.currentTimeMillis() + 10000;
		while (rows(list).equals(before) && System.currentTimeMillis() < end) {
			if (shadowOf(Looper.getMainLooper()).isIdle())
				LockSupport.parkNanos(10000000);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return rows(list);
	}

	/** Lets 50 ms pass and draws the screen, which moves the sliding panel on. */
	private static boolean frame(Activity a) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		View root = a.getWindow().getDecorView();
		// The decor view is drawn into a throwaway bitmap of its own size; drawing is what
		// advances the panel's slide.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		// Always true, so it can sit in a waitFor condition and force one frame per poll.
		return true;
	}

	private static RouteInfoPager page(ViewPager pages, int i) {
		for (int n = 0; n < pages.getChildCount(); n++) {
			RouteInfoPager p = (RouteInfoPager) pages.getChildAt(n);
			// ViewPager children are not kept in adapter order, so the page is matched by identity
			// with plan i in the shared route result.
			if (p.getLine() == Common.getInstance().routeResult.get(i))
				return p;
		}
		throw new AssertionError("no page " + i);
	}

	private static View byText(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Fails with the sought text as its message when no view shows it; otherwise the first
		// match is used.
		assertNotNull(text, found.isEmpty() ? null : found.get(0));
		return found.get(0);
	}

	/** Taps the map where it shows the point (view centre = camera target, Web Mercator); returns the info window text. */
	private static String tap(MapView map, LatLng at) {
		CameraPosition c = map.getMap().getCameraPosition();
		// size is the world width in pixels at this zoom. At zoom 14 it is 256 × 16384 = 4194304,
		// so 0.001° of longitude is about 11.65 px.
		double size = 256 * Math.pow(2, c.zoom);
		float x = (float) ((at.longitude - c.target.longitude) / 360 * size + map.getWidth() / 2.0);
		// Screen y grows downward while Mercator y grows north, hence target minus point.
		float y = (float) ((mercator(c.target.latitude) - mercator(at.latitude)) * size + map.getHeight() / 2.0);
		TestSupport.touch(map, MotionEvent.ACTION_DOWN, x, y);
		TestSupport.touch(map, MotionEvent.ACTION_UP, x, y);
		// A shown info window is the map's last child. When that child is not a TextView, the
		// result is null.
		View last = map.getChildAt(map.getChildCount() - 1);
		return last instanceof TextView ? ((TextView) last).getText().toString() : null;
	}

	private static double mercator(double lat) {
		double r = Math.toRadians(lat);
		// ln(tan φ + sec φ) / 2π gives Mercator y in world widths: 0 at the equator and about
		// 0.0825 at 28.45° N.
		return Math.log(Math.tan(r) + 1 / Math.cos(r)) / (2 * Math.PI);
	}
}
