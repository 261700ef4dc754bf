/*
 * Drives the offline city map feature end to end under Robolectric. The test reaches the Mine
 * screen from the home screen, clicks its offline map row, accepts the confirmation dialog, and
 * polls the main looper while the download runs. registerService must run before the activities
 * are built, because it lets their bindService call reach a real MapDownloadService. Without it
 * the screen stays unbound, which the second test checks first. The backend is started once for
 * the class, before any test runs.
 */
package com.dordero.lishuitransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dordero.lishuitransit.activity.MainActivity;
import com.dordero.lishuitransit.activity.MapDownloadService;
import com.dordero.lishuitransit.activity.MapDownloader;
import com.dordero.lishuitransit.activity.MineActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

/** Downloading and deleting the city's offline map from Mine. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {
	/**
	 * Field initializers run for each test instance, so each test reads the application and
	 * notification manager Robolectric set up for it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	/**
	 * Runs before every test and before any activity is built, since the version check happens at
	 * startup.
	 */
	@Before
	public void noUpdateDialog() {
		// 已是最新版本，启动时的更新检查不弹对话框
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.1";
	}

	/** Lets bindService reach the service, as Android would through the manifest. */
	private MapDownloadService registerService() {
		// The service is created but never started. Its binder is what bindService hands back for
		// the intent below, and the same instance is returned so a test can query its status
		// directly.
		MapDownloadService service = Robolectric.buildService(MapDownloadService.class).create().get();
		// The action and package must match what the app binds with, or the bind is not routed to
		// this binder.
		Intent intent = new Intent("com.dordero.lishuicx.mappackage.action.MapDownloadService").setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, MapDownloadService.class), service.onBind(intent));
		return service;
	}

	/**
	 * Clicks the home screen's Mine entry and builds MineActivity from the intent that click
	 * started. setup() takes it through create, start and resume, so the returned screen is
	 * already showing.
	 */
	private static ActivityController<MineActivity> openMine(MainActivity main) {
		main.findViewById(R.id.id_main_mlnl).performClick();
		return Robolectric.buildActivity(MineActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/**
	 * Takes the latest AlertDialog, checks its message and accepts it with the positive button.
	 */
	private static void answer(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void downloadAndDeleteCityMap() {
		registerService();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<MineActivity> mine = openMine(main.get());
		TextView status = mine.get().findViewById(R.id.id_personal_offlinemap_status);
		View delete = mine.get().findViewById(R.id.id_personal_offlinemap_delete);
		assertEquals("未下载", status.getText().toString());

		// With the service bound, this click asks for confirmation, and accepting it starts the
		// download.
		mine.get().findViewById(R.id.id_personal_offlinemap).performClick();
		answer("马上下载吗？");
		// 状态行每秒取一次 getMapStatus，这里记下它在下载过程中给出的每个状态
		Set<String> seen = new HashSet<String>();
		// Each poll idles the looper and records the status that moment. It stops once the delete
		// button appears, which is taken as the sign that download and install are done.
		TestSupport.waitFor(() -> {
			seen.add(MapDownloader.getInstance().getMapStatus("丽水"));
			return delete.getVisibility() == View.VISIBLE;
		});
		// Both phases must have been caught at least once, for example 下载中:37% and then 安装中:80%.
		// The collected set is printed on failure.
		assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches("下载中:\\d+%")));
		assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches("安装中:\\d+%")));
		// Once the map is installed the status line is hidden, and a notification under id 9945
		// carries the completion ticker.
		assertEquals(View.GONE, status.getVisibility());
		assertEquals("离线数据已下载", shadowOf(nm).getNotification(9945).tickerText.toString());

		delete.performClick();
		answer("马上删除吗？");
		// Deletion is asynchronous too: the row must read 未下载 again and the delete button must
		// hide.
		TestSupport.waitFor(() -> "未下载".equals(status.getText().toString()) && delete.getVisibility() == View.GONE);
		mine.destroy();
		main.destroy();
	}

	@Test
	public void unboundDoesNothingAndLeavingPausesAndUnbinds() {
		// 服务尚未连接：点击无反应，状态为空
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<MineActivity> mine = openMine(main.get());
		mine.get().findViewById(R.id.id_personal_offlinemap).performClick();
		// No dialog at all shows the click was ignored, and the status text stays empty.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("", ((TextView) mine.get().findViewById(R.id.id_personal_offlinemap_status)).getText().toString());
		mine.destroy();
		main.destroy();

		// 下载中离开应用：暂停下载并解除绑定
		MapDownloadService service = registerService();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		mine = openMine(main.get());
		mine.get().findViewById(R.id.id_personal_offlinemap).performClick();
		answer("马上下载吗？");
		// Waits only until downloading has begun, so the screens are left mid-download.
		TestSupport.waitFor(() -> service.getStatusDesc("丽水").startsWith("下载中"));
		mine.destroy();
		main.destroy();
		// Destroying the screens must stop the shared downloader and release exactly one service
		// connection.
		assertFalse(MapDownloader.getInstance().isStarted());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		// Then 700 ms of wall time pass with the looper running. After that the service must still
		// not report 已下载, and no completion notification may exist.
		long end = System.currentTimeMillis() + 700;
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);
		assertNotEquals("已下载", service.getStatusDesc("丽水"));
		assertNull(shadowOf(nm).getNotification(9945));
	}
}
