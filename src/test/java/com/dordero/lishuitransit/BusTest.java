/*
 * Drives the bus screens under Robolectric against the local test server, which is started once
 * per class. Each test opens its screens through show or next. Both record the controller in
 * shown, so pauseAll can pause whatever is still resumed when the test ends. reset clears the
 * shared Common singleton before each test, so cached data from an earlier test cannot satisfy a
 * wait early. The read helpers build each adapter row afresh and collect its visible text, so
 * assertions compare what the user would see. FavTest reuses openBusMap, openLineList, next and
 * row, so changes to their waits or focus setup affect both classes.
 */
package com.dordero.lishuitransit;

import static com.dordero.lishuitransit.TestSupport.text;
import static com.dordero.lishuitransit.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.dordero.lishuitransit.activity.BusTransitInfoActivity;
import com.dordero.lishuitransit.activity.BusTransitPointActivity;
import com.dordero.lishuitransit.activity.MainActivity;
import com.dordero.lishuitransit.activity.TransitListActivity;
import com.dordero.lishuitransit.data.BusSearchSuggestion;
import com.dordero.lishuitransit.data.BusLineData;
import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.request.TransitDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Bus stops near me, search, the lines at a stop and one line with its arrivals, from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class BusTest {
	/**
	 * Every controller made by show, across all tests in the process. It is static so that
	 * FavTest, which navigates with the same helpers, is covered by the same pauseAll pass.
	 */
	private static final List<ActivityController<?>> shown = new ArrayList<ActivityController<?>>();

	/**
	 * The server outlives single tests, so a test that calls serverDown(true) must call
	 * serverDown(false) in a finally block, or later tests find it down.
	 */
	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Before
	public void freshState() {
		// The Common singleton survives between tests in one process, so it is cleared before each
		// test rather than after.
		reset();
	}

	@After
	public void leave() {
		// Pausing after each test stops the screens' periodic timers, so they do not keep sending
		// requests while the next test runs.
		pauseAll();
	}

	/** Like a fresh start of the app: no cached lines or stop, the default map centre. */
	static void reset() {
		// buslines and currentStop are nulled and mapCenter is replaced, so each test starts from
		// the same fixed centre. locationOffQueriesAroundCentre relies on that centre to get 人民广场.
		Common c = Common.getInstance();
		c.buslines = null;
		c.currentStop = null;
		c.mapCenter = new LatLng(28.451251, 119.921613);
	}

	/** Pauses the screens still in front, as leaving the app would (their 15-s timers stop). */
	static void pauseAll() {
		// next has already paused the screens the user left, so only those still resumed are
		// paused here. The list is then emptied for the next test.
		for (ActivityController<?> c : shown)
			if (c.get().isResumed()) c.pause();
		shown.clear();
	}

	static <T extends Activity> ActivityController<T> show(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start and resume to visible, so the returned
		// screen is already live and may already have sent its first requests.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		shown.add(c);
		return c;
	}

	/** Opens the screen the current one started; the current one is paused first, as on a device. */
	static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> cls) {
		// getNextStartedActivity removes the recorded intent, so each start is consumed once. The
		// class check makes a wrong navigation fail here instead of in a later wait.
		Intent i = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// The screen being left is paused before the new one is built, in the order a device uses.
		from.pause();
		return show(cls, i);
	}

	static ActivityController<MainActivity> home() {
		// A null intent starts home with no extras, as a launcher would.
		return show(MainActivity.class, null);
	}

	static ActivityController<BusTransitPointActivity> openBusMap(ActivityController<?> from, int button) {
		// The click only records a start intent on the shadow; next turns that intent into a live
		// screen.
		from.get().findViewById(button).performClick();
		ActivityController<BusTransitPointActivity> bus = next(from, BusTransitPointActivity.class);
		// 如同真机，屏幕上总有一个视图持有焦点（onTouch 按下时读取它）
		shadowOf(bus.get()).setCurrentFocus(bus.get().findViewById(R.id.search_input));
		return bus;
	}

	/** The bus map with a fix at 大猷街; its stop row tapped twice opens the stop's line list. */
	static ActivityController<TransitListActivity> openLineList(ActivityController<BusTransitPointActivity> busCtl) {
		BusTransitPointActivity bus = busCtl.get();
		ListView list = bus.findViewById(R.id.listview);
		// The fix is placed near 大猷街, and the wait requires the exact row text. Before the first
		// query returns, row gives "", so the wait keeps polling until the reply arrives.
		TestSupport.fix(28.4581, 119.9181);
		TestSupport.waitFor(() -> row(list, 0).equals("大猷街|3路, 5路|"));
		// The first tap on the row opens the stop's info window, checked on the next line. The
		// second tap on the same row opens the line list.
		list.performItemClick(null, 0, 0);
		assertEquals("大猷街\n3路, 5路", infoWindow(bus.findViewById(R.id.bmapView)));
		list.performItemClick(null, 0, 0);
		ActivityController<TransitListActivity> tl = next(busCtl, TransitListActivity.class);
		ListView lines = tl.get().findViewById(R.id.listview);
		// Both rows must contain "—", which appears only in the start—end direction text. This way
		// the returned screen has its two lines and both directions loaded, not just a count of 2.
		TestSupport.waitFor(() -> lines.getAdapter().getCount() == 2 && row(lines, 0).contains("—") && row(lines, 1).contains("—"));
		return tl;
	}

	/** The visible texts of a list row, each followed by "|". */
	static String row(ListView list, int position) {
		// Returns "" instead of throwing when there is no adapter yet or the position is past the
		// end, so waitFor predicates can poll before data arrives.
		if (list.getAdapter() == null || list.getAdapter().getCount() <= position) return "";
		StringBuilder sb = new StringBuilder();
		// A null convertView makes the adapter build a fresh row, so the text always reflects the
		// adapter's current data rather than a recycled view.
		collect(list.getAdapter().getView(position, null, list), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// The walk is depth first, with the parent before its children. Only the view's own
		// visibility is checked: a visible TextView inside a hidden group still counts, and an
		// empty visible one still adds "|". For example, a name plus an empty second text gives
		// "人民广场||".
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('|');
		// The loop condition doubles as the type test, so a view that is not a ViewGroup adds no
		// children.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Drags the map up by 640 px (at zoom 17 about 600 m): the centre moves south. */
	static void dragUp(MapView map) {
		// The coordinates are relative to the map. The finger goes from y 5 to y -635, which is
		// the 640 px upward drag.
		touch(map, MotionEvent.ACTION_DOWN, 5, 5);
		touch(map, MotionEvent.ACTION_MOVE, 5, -635);
		touch(map, MotionEvent.ACTION_UP, 5, -635);
	}

	static String infoWindow(MapView map) {
		// The map's last child is read as the info window, and "" means the map has no children. A
		// non-TextView last child would fail the cast.
		return map.getChildCount() == 0 ? "" : ((TextView) map.getChildAt(map.getChildCount() - 1)).getText().toString();
	}

	/** The row whose stop name is drawn in the highlight colour, or -1. */
	static int highlighted(ListView list) {
		// Rows are built fresh, one at a time. The first row whose item_name colour matches wins.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.item_name);
			// getCurrentTextColor returns an ARGB int, and parseColor of a six-digit string yields
			// full alpha, so an exact int comparison works.
			if (name.getCurrentTextColor() == Color.parseColor("#17b3ec")) return i;
		}
		return -1;
	}

	static void search(BusTransitPointActivity bus, String key) {
		AutoCompleteTextView input = bus.findViewById(R.id.search_input);
		// Setting the text alone does not search; the editor action fires the same path as the
		// keyboard's search key.
		input.setText(key);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView sugg = bus.findViewById(R.id.id_suggestionlist);
		// This waits for a visible, non-empty suggestion list, so a search with no result times
		// out here instead of at a later assertion.
		TestSupport.waitFor(() -> sugg.getVisibility() == View.VISIBLE && sugg.getAdapter().getCount() > 0);
	}

	static int icon(ListView list, int position) {
		View v = list.getAdapter().getView(position, null, list).findViewById(R.id.id_routesearch_type);
		// The shadow records which resource the row's background drawable was loaded from, so
		// tests can compare it with the stop, place and line icons by R.drawable id.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void stopsNearMe() {
		BusTransitPointActivity bus = openBusMap(home(), R.id.id_main_cxnl).get();
		MapView map = bus.findViewById(R.id.bmapView);
		ListView list = bus.findViewById(R.id.listview);
		// The map opens at zoom 17. The zero delta requires that level exactly.
		assertEquals(17, map.getMap().getCameraPosition().zoom, 0);
		TestSupport.fix(28.4581, 119.9181);
		TestSupport.waitFor(() -> row(list, 0).equals("大猷街|3路, 5路|"));
		assertEquals(1, list.getAdapter().getCount());
		// The camera follows the fix to its exact latitude (tolerance 1e-9), not just to somewhere
		// near it.
		assertEquals(28.4581, map.getMap().getCameraPosition().target.latitude, 1e-9);
		// 点地图中心附近的车站标记：信息窗；点信息窗：该站的线路列表
		touch(map, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f);
		touch(map, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f);
		assertEquals("大猷街\n3路, 5路", infoWindow(map));
		map.getChildAt(map.getChildCount() - 1).performClick();
		// The intent is only recorded and the screen is not opened, so the test can go on using
		// the map. currentStop is already set when the info window is clicked.
		assertEquals(TransitListActivity.class.getName(), shadowOf(bus).getNextStartedActivity().getComponent().getClassName());
		assertEquals("大猷街", Common.getInstance().currentStop.name);
		// 拖动地图：按新中心重新查询
		dragUp(map);
		// After the 640 px drag the new centre is south of 大猷街, and the only stop the query
		// returns there is 人民广场.
		TestSupport.waitFor(() -> row(list, 0).equals("人民广场|1路, 3路|"));
		assertEquals(1, list.getAdapter().getCount());
		// 缩小到 16 级以下（手势在替身中即相机变化）
		map.getMap().moveCamera(CameraUpdateFactory.zoomBy(-2));
		// The toast text comes from resources, so the check does not depend on its wording.
		assertEquals(bus.getString(R.string.msg_zoomtosee), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locationOffQueriesAroundCentre() {
		BusTransitPointActivity bus = openBusMap(home(), R.id.id_main_cxnl).get();
		ListView list = bus.findViewById(R.id.listview);
		// With no fix, the query uses the map centre that reset set, which yields 人民广场.
		TestSupport.locationOff();
		TestSupport.waitFor(() -> row(list, 0).startsWith("人民广场|"));
	}

	@Test
	public void searchByName() {
		ActivityController<BusTransitPointActivity> busCtl = openBusMap(home(), R.id.id_main_cxnl);
		BusTransitPointActivity bus = busCtl.get();
		MapView map = bus.findViewById(R.id.bmapView);
		ListView sugg = bus.findViewById(R.id.id_suggestionlist);
		ListView list = bus.findViewById(R.id.listview);
		search(bus, "人民");
		// One search returns four suggestions of mixed kinds. The icon tells a station (row 0)
		// from a place (row 1), and the line case is checked further on.
		assertEquals(4, sugg.getAdapter().getCount());
		assertEquals("人民广场||", row(sugg, 0));
		// getItemAtPosition returns the BusSearchSuggestion object itself, so its name can be
		// checked apart from the row text.
		assertEquals("人民广场", ((BusSearchSuggestion) sugg.getItemAtPosition(0)).name);
		assertEquals(R.drawable.routeplan_bustation, icon(sugg, 0));
		assertEquals("人民广场|莲都区|", row(sugg, 1));
		assertEquals(R.drawable.routeplan_poi, icon(sugg, 1));
		// 车站：地图移到该站并打开其信息窗
		sugg.performItemClick(null, 0, 0);
		TestSupport.waitFor(() -> infoWindow(map).equals("人民广场\n1路, 3路"));
		// Choosing a station moves the camera to that stop's latitude, 28.4520.
		assertEquals(28.4520, map.getMap().getCameraPosition().target.latitude, 1e-9);
		// 地点：地图移到该地，列出附近车站
		search(bus, "人民");
		sugg.performItemClick(null, 1, 0);
		// The count must be exactly 1. A leftover list from the earlier stop query would otherwise
		// satisfy the row check.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1 && row(list, 0).equals("丽阳街|5路|"));
		assertEquals(28.4600, map.getMap().getCameraPosition().target.latitude, 1e-9);
		// 点地点的中心标记：它不是车站，没有信息窗
		touch(map, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f);
		touch(map, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f);
		assertEquals("", infoWindow(map));
		// 线路：打开线路详情
		search(bus, "3路");
		assertEquals("3路||", row(sugg, 0));
		assertEquals(R.drawable.routeplan_busline, icon(sugg, 0));
		sugg.performItemClick(null, 0, 0);
		// Choosing a line suggestion starts the line detail screen. next consumes that start and
		// pauses the map screen.
		BusTransitInfoActivity info = next(busCtl, BusTransitInfoActivity.class).get();
		ListView stops = info.findViewById(R.id.listview);
		// Row 5 is the sixth stop. Stop rows begin with their sequence number and then the name.
		TestSupport.waitFor(() -> row(stops, 5).startsWith("6|南明湖|"));
		assertEquals("3路", text(info, R.id.title));
	}

	@Test
	public void searchOfflineListsStops() {
		BusTransitPointActivity bus = openBusMap(home(), R.id.id_main_cxnl).get();
		ListView sugg = bus.findViewById(R.id.id_suggestionlist);
		TestSupport.offline();
		search(bus, "人民");
		// Offline, only one suggestion (the station) remains.
		assertEquals(1, sugg.getAdapter().getCount());
		assertEquals("人民广场||", row(sugg, 0));
		// getLatestDialog must be non-null here, so a dialog was created before this point. The
		// assertion only requires that it is not showing after the offline search.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** One stop opened alone: the map shows it, then the stops near it. */
	@Test
	public void stopWithStopsNearby() {
		ActivityController<MainActivity> home = home();
		// launch is given a stop name and id. next then picks up the screen it started from home.
		BusTransitPointActivity.launch(home.get(), "水阁", "1014");
		ListView list = next(home, BusTransitPointActivity.class).get().findViewById(R.id.listview);
		// The wait is on row 1, which fills only once the nearby stops arrive. Row 0 is the
		// launched stop itself.
		TestSupport.waitFor(() -> row(list, 1).startsWith("水阁东|"));
		assertTrue(row(list, 0).startsWith("水阁|"));
	}

	/** Lines at a stop, with direction and live status; report; back returns to a live map. */
	@Test
	public void linesAtStop() {
		ActivityController<BusTransitPointActivity> busCtl = openBusMap(home(), R.id.id_main_cxnl);
		ActivityController<TransitListActivity> tlCtl = openLineList(busCtl);
		TransitListActivity tl = tlCtl.get();
		ListView lines = tl.findViewById(R.id.listview);
		assertEquals("大猷街", text(tl, R.id.title));
		// Each status alternative is one visible text followed by "|". The "N站" case spans two
		// texts, so its pipe is escaped inside the group.
		String status = "(暂无信息|即将进站|已进站|\\d+站\\|后到达)\\|";
		// The direction cell joins start and end stops with a newline, "—" and another newline.
		// The row text is passed as the failure message so a mismatch shows what was drawn.
		assertTrue(row(lines, 0), row(lines, 0).matches("3路\\|白云山\n—\n南明湖\\|" + status));
		assertTrue(row(lines, 1), row(lines, 1).matches("5路\\|应星楼\n—\n水阁\\|" + status));
		tl.findViewById(R.id.report).performClick();
		assertEquals("感谢您的关注！", ShadowToast.getTextOfLatestToast());
		// Tapping this view finishes the line list, as the next assertion requires.
		tl.findViewById(0x7f070012).performClick();
		assertTrue(tl.isFinishing());
		// 返回：列表页暂停，地图页恢复，列表页销毁；地图拖动后仍收到附近车站
		tlCtl.pause();
		busCtl.resume();
		// The line list is destroyed only after the map screen has resumed, which is the order
		// back navigation follows.
		tlCtl.stop().destroy();
		dragUp(busCtl.get().findViewById(R.id.bmapView));
		ListView list = busCtl.get().findViewById(R.id.listview);
		// Once resumed, the map answers a drag with a new nearby query. This shows that pausing
		// and resuming did not detach its listener.
		TestSupport.waitFor(() -> row(list, 0).startsWith("人民广场|"));
	}

	/** One line from the stop's line list: stops, times, fare, the stop highlighted with its buses, refresh, direction. */
	@Test
	public void oneLine() {
		ActivityController<TransitListActivity> tl = openLineList(openBusMap(home(), R.id.id_main_cxnl));
		((ListView) tl.get().findViewById(R.id.listview)).performItemClick(null, 0, 0);
		BusTransitInfoActivity info = next(tl, BusTransitInfoActivity.class).get();
		ListView stops = info.findViewById(R.id.listview);
		// The wait is for exactly six stops, which 3路 has in this direction. The header fields
		// below are filled at the same time.
		TestSupport.waitFor(() -> stops.getAdapter() != null && stops.getAdapter().getCount() == 6);
		assertEquals("3路", text(info, R.id.title));
		assertEquals("起点站：白云山\n终点站：南明湖", text(info, R.id.id_bussitoneinfo_name));
		// Start time, end time and fare are joined with spaces, so a single assertion covers all
		// three fields.
		assertEquals("06:30 20:30 1元", text(info, R.id.id_bussitoneinfo_start_name) + " "
				+ text(info, R.id.id_bussitoneinfo_end_name) + " " + text(info, R.id.id_bussitoneinfo_price_name));
		// 刷新：车辆信息到达后等待框关闭；所来的车站高亮，列出驶来的车辆（N站时带车牌）
		info.findViewById(0x7f070016).performClick();
		// The latest dialog right after the click is the waiting dialog. It is captured before it
		// closes so its state can be polled.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		TestSupport.waitFor(() -> !wait.isShowing());
		// Row 2 is the third of six stops, 大猷街, where the line list was opened.
		assertEquals(2, highlighted(stops));
		// After "3|大猷街||" the regex requires three arrival entries. Each is either a plate plus
		// "N站", or an empty plate plus one of the three fixed statuses.
		assertTrue(row(stops, 2), row(stops, 2).matches("3\\|大猷街\\|\\|(浙K030\\d\\d\\|\\d+站\\||\\|(已进站|即将进站|暂无信息)\\|){3}"));
		// 换向：另一方向的站点，同一车站高亮
		info.findViewById(R.id.id_bussitoneinfo_icon).performClick();
		TestSupport.waitFor(() -> row(stops, 0).startsWith("1|南明湖|"));
		assertEquals("起点站：南明湖\n终点站：白云山", text(info, R.id.id_bussitoneinfo_name));
		// In the reverse direction the same stop moves from index 2 to 6 - 1 - 2 = 3.
		assertEquals(3, highlighted(stops));
	}

	/** Another line's stops, asked for by the line list and answered once this line is shown, are not shown as this line's. */
	@Test
	public void lateStopsOfAnotherLine() {
		// The line is put straight into Common, and the screen is built with a null intent, so it
		// reads 5路 from there.
		Common.getInstance().busline = new BusLineData(5, "5路", 0);
		BusTransitInfoActivity info = show(BusTransitInfoActivity.class, null).get();
		ListView stops = info.findViewById(R.id.listview);
		TestSupport.waitFor(() -> row(stops, 4).startsWith("5|水阁|"));
		TransitDataManager.getInstance().getStopsByLineId(3, 0);
		long end = System.currentTimeMillis() + 1000;
		// A fixed one-second wait gives the late line-3 reply time to arrive before the count is
		// checked.
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);
		// The list still holds 5路's five stops, and the header still names 5路's ends, so the late
		// line-3 answer was ignored.
		assertEquals(5, stops.getAdapter().getCount());
		assertEquals("起点站：应星楼\n终点站：水阁", text(info, R.id.id_bussitoneinfo_name));
	}

	/** A failed refresh closes the waiting dialog. */
	@Test
	public void refreshFails() {
		Common.getInstance().busline = new BusLineData(5, "5路", 0);
		BusTransitInfoActivity info = show(BusTransitInfoActivity.class, null).get();
		ListView stops = info.findViewById(R.id.listview);
		TestSupport.waitFor(() -> row(stops, 4).startsWith("5|水阁|"));
		// With the server down, the refresh request fails. The finally block brings the server
		// back even if the wait times out.
		TestSupport.serverDown(true);
		try {
			info.findViewById(0x7f070016).performClick();
			Dialog wait = ShadowDialog.getLatestDialog();
			assertTrue(wait.isShowing());
			TestSupport.waitFor(() -> !wait.isShowing());
		} finally {
			TestSupport.serverDown(false);
		}
	}
}
