/*
 * Tests favourites end to end against the shared test server. It reuses BusTest's navigation and
 * row helpers and its list of shown screens, so BusTest.pauseAll after each test also pauses the
 * screens opened here. Each test starts from BusTest.reset and a new user name in PrefsHelper, so
 * favourites saved by earlier tests belong to another account. Favourites are seeded through
 * FavManager with save, which waits for the manager's replies through await before any screen
 * opens. The screens then load those favourites from the backend.
 */
package com.dordero.lishuitransit;

import static com.dordero.lishuitransit.BusTest.highlighted;
import static com.dordero.lishuitransit.BusTest.home;
import static com.dordero.lishuitransit.BusTest.next;
import static com.dordero.lishuitransit.BusTest.openBusMap;
import static com.dordero.lishuitransit.BusTest.openLineList;
import static com.dordero.lishuitransit.BusTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dordero.lishuitransit.activity.BikeSharePointActivity;
import com.dordero.lishuitransit.activity.BusTransitInfoActivity;
import com.dordero.lishuitransit.activity.BusTransitPointActivity;
import com.dordero.lishuitransit.activity.FavActivity;
import com.dordero.lishuitransit.activity.MainActivity;
import com.dordero.lishuitransit.activity.MineActivity;
import com.dordero.lishuitransit.activity.TransitListActivity;
import com.dordero.lishuitransit.data.BusLineData;
import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.data.FavData;
import com.dordero.lishuitransit.data.PrefsHelper;
import com.dordero.lishuitransit.data.ShareBikeStation;
import com.dordero.lishuitransit.data.TransitData;
import com.dordero.lishuitransit.fav.FavManager;
import com.dordero.lishuitransit.request.TransitDataManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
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

/** Favourites: the list with live status, open one, delete, favourite a bus stop. */
@RunWith(RobolectricTestRunner.class)
public class FavTest {
	@BeforeClass
	public static void server() {
		// Shared by all tests in the class. Tests that stop it restore it themselves.
		TestSupport.startServer();
	}

	@After
	public void leave() {
		// Pauses every screen opened through BusTest.show or next, including those opened here.
		BusTest.pauseAll();
	}

	// 每个测试一个新账号，收藏从空开始
	@Before
	public void freshUser() {
		BusTest.reset();
		// nanoTime makes the name differ between tests, so no test sees another's favourites.
		PrefsHelper.get().saveString("useremail", "fav" + System.nanoTime() + "@example.com");
	}

	/** Runs the action and waits until FavManager has passed on n backend replies of this kind (334 added, 335 deleted). */
	static void await(int what, int n, Runnable action) {
		// A one-element array lets the anonymous handler change a count that the lambda below can
		// read.
		int[] got = { 0 };
		// The handler runs on the main looper and counts only messages whose what matches. Replies
		// of other kinds pass without effect.
		FavManager.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == what) got[0]++;
			}
		});
		// The action runs only after the handler is installed, so a fast reply cannot arrive
		// uncounted.
		action.run();
		TestSupport.waitFor(() -> got[0] == n);
		// The handler is removed so that later replies during the test go nowhere, instead of to
		// this counter.
		FavManager.getInstance().setHandler(null);
	}

	/** Saves favourites with the calls the app's screens make. */
	static void save(FavData... favs) {
		await(334, favs.length, () -> {
			// One addFav per favourite, so a call such as save(a, b, c) waits for three 334
			// replies.
			for (FavData f : favs) FavManager.getInstance().addFav(f);
		});
	}

	/**
	 * For a bus favourite, id is the stop and id2 the line. bus(1009, 3) shows up as 大猷街 on 3路.
	 */
	static TransitData bus(int stop, int line) {
		TransitData f = new TransitData();
		f.id = stop;
		f.id2 = line;
		return f;
	}

	/**
	 * A bike favourite is identified by station id alone. Its name and counts come from the
	 * backend.
	 */
	static ShareBikeStation bike(int id) {
		ShareBikeStation b = new ShareBikeStation();
		b.id = id;
		return b;
	}

	static ActivityController<FavActivity> openFromHome() {
		ActivityController<MainActivity> main = home();
		// Home's favourites button. next consumes the start and pauses home.
		main.get().findViewById(R.id.id_main_sclr).performClick();
		return next(main, FavActivity.class);
	}

	/**
	 * The live status of a bus favourite is one of three fixed texts or a stop count such as "2站".
	 */
	static final String STATUS = "(暂无信息|即将进站|已进站|\\d+站)";

	/** Favourites → add bus stop → bus map → stop → line → star; back in favourites the stop is listed. */
	@Test
	public void addBusStopFromFavourites() {
		ActivityController<FavActivity> favCtl = openFromHome();
		// The bus map opened from favourites' own add button. The remaining steps are the same as
		// from home.
		ActivityController<BusTransitPointActivity> bus = openBusMap(favCtl, R.id.id_fav_addbusstop);
		ActivityController<TransitListActivity> tl = openLineList(bus);
		((ListView) tl.get().findViewById(R.id.listview)).performItemClick(null, 0, 0);
		ActivityController<BusTransitInfoActivity> infoCtl = next(tl, BusTransitInfoActivity.class);
		BusTransitInfoActivity info = infoCtl.get();
		ListView stops = info.findViewById(R.id.listview);
		TestSupport.waitFor(() -> highlighted(stops) == 2);
		Button star = info.findViewById(R.id.id_btn_addfav);
		assertFalse(star.isSelected());
		// The click sends one add, and the test waits for its 334 reply before checking the toast
		// and the star.
		await(334, 1, star::performClick);
		assertEquals("收藏成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(star.isSelected());
		// 回到收藏夹
		infoCtl.pause();
		favCtl.resume();
		ListView favs = favCtl.get().findViewById(R.id.listview);
		// A bus favourite row is name, line, status, then an empty visible text, which explains
		// the trailing "||".
		TestSupport.waitFor(() -> favs.getAdapter().getCount() == 1 && row(favs, 0).matches("大猷街\\|3路\\|" + STATUS + "\\|\\|"));
	}

	/** A bus favourite opens its line at its stop with the star on; the star stays on after a refresh and removes it. */
	@Test
	public void openBusFavouriteAndRemove() {
		// Seeded before the screen opens, so the first load already includes it.
		save(bus(1009, 3));
		ActivityController<FavActivity> favCtl = openFromHome();
		ListView favs = favCtl.get().findViewById(R.id.listview);
		TestSupport.waitFor(() -> row(favs, 0).startsWith("大猷街|3路|"));
		favs.performItemClick(null, 0, 0);
		ActivityController<BusTransitInfoActivity> infoCtl = next(favCtl, BusTransitInfoActivity.class);
		BusTransitInfoActivity info = infoCtl.get();
		ListView stops = info.findViewById(R.id.listview);
		TestSupport.waitFor(() -> highlighted(stops) == 2);
		assertEquals("3路", ((TextView) info.findViewById(R.id.title)).getText().toString());
		Button star = info.findViewById(R.id.id_btn_addfav);
		// The star is on at once because this line and stop are already a favourite.
		assertTrue(star.isSelected());
		// Refresh through the view with this id. The star state must survive the new arrival data.
		info.findViewById(0x7f070016).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> !wait.isShowing());
		assertTrue(star.isSelected());
		// The second tap removes the favourite, and the test waits for one 335 reply.
		await(335, 1, star::performClick);
		assertEquals("取消收藏！", ShadowToast.getTextOfLatestToast());
		assertFalse(star.isSelected());
		infoCtl.pause();
		favCtl.resume();
		// The reload on resume lists nothing once the only favourite is gone.
		TestSupport.waitFor(() -> favs.getAdapter().getCount() == 0);
	}

	/** From Mine: bus and bike favourites with live status; the 15-s refresh redraws; a bike one opens the bike map there. */
	@Test
	public void listFromMineAndOpenBike() {
		save(bus(1004, 1), bike(17));
		ActivityController<MainActivity> main = home();
		main.get().findViewById(R.id.id_main_mlnl).performClick();
		ActivityController<MineActivity> mine = next(main, MineActivity.class);
		mine.get().findViewById(R.id.id_personal_fav).performClick();
		Intent toFav = shadowOf(mine.get()).getNextStartedActivity();
		mine.pause();
		// Only create is run here, so the observer can be registered before start and resume fill
		// the list and trigger redraws.
		ActivityController<FavActivity> favCtl = Robolectric.buildActivity(FavActivity.class, toFav).create();
		ListView favs = favCtl.get().findViewById(R.id.listview);
		int[] redraws = { 0 };
		favs.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onInvalidated() {
				// onInvalidated fires on each redraw of the list's adapter, and the count measures
				// those redraws.
				redraws[0]++;
			}
		});
		favCtl.start().resume().visible();
		// 打开时载入并重画一次，1 秒后的定时刷新再重画一次
		TestSupport.waitFor(() -> favs.getAdapter().getCount() == 2 && redraws[0] >= 2);
		// Pausing stops the periodic refresh, so the rows cannot change while they are asserted.
		favCtl.pause();
		assertTrue(row(favs, 0), row(favs, 0).matches("人民广场\\|1路\\|" + STATUS + "\\|\\|"));
		// A bike row shows name, address, bikes to borrow and docks to return, each as its own
		// text.
		assertEquals("人民广场租赁点|人民街1号|可借8辆|可还12辆|", row(favs, 1));
		favs.performItemClick(null, 1, 0);
		Intent toBike = shadowOf(favCtl.get()).getNextStartedActivity();
		assertEquals(BikeSharePointActivity.class.getName(), toBike.getComponent().getClassName());
		// The bike map is asked to select station 17 through the "select" extra, and Common's map
		// centre is moved to that station.
		assertEquals(17, toBike.getIntExtra("select", 0));
		assertEquals(28.4523, Common.getInstance().mapCenter.latitude, 1e-9);
	}

	/** Edit mode: toggle, check, select all, cancel all, delete one (tapped twice); it stays gone through the 15-s refresh and two reloads at once. */
	@Test
	public void deleteInEditMode() throws InterruptedException {
		save(bus(1009, 3), bus(1009, 5), bike(18));
		ActivityController<FavActivity> favCtl = openFromHome();
		FavActivity fav = favCtl.get();
		ListView favs = fav.findViewById(R.id.listview);
		// 等 1 秒后的定时刷新重画过列表，之后 15 秒内勾选不会被刷新覆盖
		long opened = System.currentTimeMillis();
		// Holds the time of the latest redraw rather than a count, so the waits below can ask for
		// a redraw after a given moment.
		long[] redrawn = { 0 };
		favs.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onInvalidated() {
				redrawn[0] = System.currentTimeMillis();
			}
		});
		// A redraw more than 900 ms after opening comes from the one-second refresh, not from the
		// first load.
		TestSupport.waitFor(() -> redrawn[0] > opened + 900 && favs.getAdapter().getCount() == 3);
		Button edit = fav.findViewById(R.id.id_top_function);
		assertEquals("编辑", edit.getText().toString());
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		assertEquals(View.VISIBLE, fav.findViewById(R.id.id_fav_edit).getVisibility());
		fav.findViewById(R.id.id_fav_all).performClick();
		// checks gives one digit per row, so "111" means all three are ticked.
		assertEquals("111", checks(favs));
		fav.findViewById(R.id.id_fav_cancelall).performClick();
		assertEquals("000", checks(favs));
		// 未勾选先点一次删除，勾选后紧接着再点
		fav.findViewById(R.id.id_fav_delete).performClick();
		// The tick is clicked on a freshly built row view. checks then reads fresh views too, so
		// the ticked state must live in the adapter, not in one view.
		favs.getAdapter().getView(0, null, favs).findViewById(R.id.id_fav_check).performClick();
		assertEquals("100", checks(favs));
		// The two untouched rows are recorded before the delete, without their changing status.
		String kept = names(favs, 1) + names(favs, 2);
		// Clearing toasts lets the wait below see only the delete's own toast.
		ShadowToast.reset();
		fav.findViewById(R.id.id_fav_delete).performClick();
		// The row disappears before the server confirms, and the toast is awaited afterwards.
		assertEquals(2, favs.getAdapter().getCount());
		TestSupport.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		edit.performClick();
		assertEquals(View.GONE, fav.findViewById(R.id.id_fav_edit).getVisibility());
		// 下一次 15 秒定时刷新之后
		Thread.sleep(Math.max(0, opened + 15000 - System.currentTimeMillis()));
		TestSupport.waitFor(() -> redrawn[0] > opened + 15000);
		// The refreshed list still has exactly the two kept favourites, in the same order.
		assertEquals(kept, names(favs, 0) + names(favs, 1));
		assertEquals(2, favs.getAdapter().getCount());
		// 离开又回来两次，两次载入同时在途：列出的正是后端留下的两个，不重复
		favCtl.pause().resume().pause().resume();
		long resumed = System.currentTimeMillis();
		// A redraw more than 900 ms after the last resume comes after both loads sent by the two
		// resumes.
		TestSupport.waitFor(() -> redrawn[0] > resumed + 900);
		assertEquals(kept, names(favs, 0) + names(favs, 1));
		assertEquals(2, favs.getAdapter().getCount());
	}

	/** A row's name and second line. */
	private static String names(ListView list, int i) {
		// The -1 limit keeps trailing empty fields. For "大猷街|3路|即将进站||" the result is "大猷街|3路|",
		// with the changing status dropped.
		String[] t = row(list, i).split("\\|", -1);
		return t[0] + "|" + t[1] + "|";
	}

	private static String checks(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(list.getAdapter().getView(i, null, list).findViewById(R.id.id_fav_check).isSelected() ? 1 : 0);
		return sb.toString();
	}

	/** The favourites' refresh path reads each bus's number and whether it has left its stop, as the live path does. */
	@Test
	public void refreshReadsBusesThatHaveLeft() throws Exception {
		RequestParams p = new RequestParams();
		// The same line_id form field the app sends, used to read the raw reply next to the app's
		// parsed one.
		p.addBodyParameter("line_id", "3");
		boolean left = false;
		// 车辆每隔几秒变化：两条路径须在同一秒内读取；直到有车已离站（INOUT 1）
		while (!left) {
			Thread.sleep(100);
			long second = System.currentTimeMillis() / 1000;
			List<TransitData> buses = new ArrayList<TransitData>();
			// Directions 0 and 1 are both read, and their arrivals pooled. The test expects four
			// buses in total.
			for (int d = 0; d <= 1; d++) {
				BusLineData line = new BusLineData(3, "", d);
				// getLineAllInfo returns 1 for the lines read here, and fills line.arrivals.
				assertEquals(1, TransitDataManager.getInstance().getLineAllInfo(line));
				buses.addAll(line.arrivals);
			}
			JSONArray raw = new JSONObject(new HttpUtils().sendSync(HttpRequest.HttpMethod.POST,
					TransitDataManager.URL_HOST + "/getArriveInfoByLineId", p).readString()).getJSONArray("arrive_of_line_list");
			// If the second changed between the app's read and the raw read, the buses may have
			// moved, so the round is retried.
			if (System.currentTimeMillis() / 1000 != second) continue;
			Map<String, Integer> inout = new HashMap<String, Integer>();
			// Raw INOUT values are keyed by VEHI_NO, so each parsed bus can be matched by its
			// number.
			for (int i = 0; i < raw.length(); i++) inout.put(raw.getJSONObject(i).getString("VEHI_NO"), raw.getJSONObject(i).getInt("INOUT"));
			assertEquals(4, buses.size());
			for (TransitData bus : buses) {
				// The bus number is the failure message. A bus missing from the raw reply gives
				// null and fails.
				assertEquals(bus.busNo, inout.get(bus.busNo), Integer.valueOf(bus.inout));
				// The loop ends only after a round in which some bus had inout 1, so that case was
				// compared at least once.
				left |= bus.inout == 1;
			}
		}
	}
}
