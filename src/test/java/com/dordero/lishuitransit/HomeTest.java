/*
 * Tests the home screen and the small screens reached from it. Each test builds a fresh
 * MainActivity under Robolectric against the shared test server. Tests that stop the server or
 * change the installed version name put them back in finally blocks. The weather tests clear
 * WeatherReq's cached result by reflection first, because that singleton keeps it across tests.
 */
package com.dordero.lishuitransit;

import static com.dordero.lishuitransit.TestSupport.open;
import static com.dordero.lishuitransit.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordero.lishuitransit.activity.AboutActivity;
import com.dordero.lishuitransit.activity.BikeSharePointActivity;
import com.dordero.lishuitransit.activity.BusTransitPointActivity;
import com.dordero.lishuitransit.activity.FavActivity;
import com.dordero.lishuitransit.activity.MainActivity;
import com.dordero.lishuitransit.activity.MineActivity;
import com.dordero.lishuitransit.activity.NewShareWebActivity;
import com.dordero.lishuitransit.activity.NoteActivity;
import com.dordero.lishuitransit.activity.QrcodeActivity;
import com.dordero.lishuitransit.activity.RouteActivity;
import com.dordero.lishuitransit.functions.WeatherReq;
import com.dordero.lishuitransit.request.UpdateManager;
import com.dordero.lishuitransit.request.UserDataManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home screen, weather, update check, notices, QR code and About. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * The banner text home shows when started without a "path" extra.
	 */
	private static final String NOTICE = "由于丽水市城乡公交公司提供的数据不完善，致使涉及到城乡公交的线路会产生误差，请给予谅解！";

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	private static MainActivity home() {
		// Built with no intent and not added to BusTest's list, so these screens are never paused
		// by pauseAll.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void setInstalledVersion(String name) {
		Context app = RuntimeEnvironment.getApplication();
		// Changes the version name the package manager reports for this app. updateCheckRules sets
		// "1.0.1" and puts back "1.0".
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = name;
	}

	@Test
	public void homeMenuBannerAndBack() {
		MainActivity main = home();
		// Buttons and expected screens are paired by index. Each getNextStartedActivity removes
		// one recorded start, so every click is checked on its own without opening the screen.
		int[] ids = { R.id.id_main_mlnl, R.id.id_main_xlnl, R.id.id_main_cxnl, R.id.id_main_fcnl,
				R.id.id_main_jttzl, R.id.id_main_xdsl, R.id.id_main_sclr };
		Class<?>[] screens = { MineActivity.class, RouteActivity.class, BusTransitPointActivity.class,
				BikeSharePointActivity.class, NoteActivity.class, QrcodeActivity.class, FavActivity.class };
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		TextView banner = main.findViewById(R.id.txt_auto_report);
		assertEquals(NOTICE, banner.getText().toString());
		assertTrue(banner.isSelected());
		// A "path" extra replaces the banner's default text.
		Intent withPath = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("path", "今日线路调整");
		MainActivity other = Robolectric.buildActivity(MainActivity.class, withPath).setup().get();
		assertEquals("今日线路调整", text(other, R.id.txt_auto_report));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back is consumed: it shows the exit toast and home stays open. The second back
		// closes home.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(main.getString(R.string.main_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void noNetworkPromptOpensSettings() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing both Wi-Fi and mobile info leaves no network, which triggers the prompt at
		// start.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		MainActivity main = home();
		// 启动时的更新检查稍后也会弹出对话框，网络提示是第一个
		AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("您还未连接到网络，是否去设置？", shadowOf(dialog).getMessage().toString());
		// The positive button asks for the system settings screen. The wait covers a start that
		// may be posted rather than immediate.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	// 天气单例在进程内保留上次结果，两个天气测试都从未取到天气的状态开始
	@Test
	public void weatherPanelShowsTheWeather() {
		ReflectionHelpers.setField(WeatherReq.getInstance(), "currentWeather", null);
		MainActivity main = home();
		View panel = main.findViewById(R.id.id_main_weatherbk);
		// The panel becomes visible only when the weather reply has arrived. The fields are read
		// after that.
		TestSupport.waitFor(() -> panel.getVisibility() == View.VISIBLE);
		assertEquals("26℃ | 17℃", text(main, R.id.id_main_temp));
		assertEquals("多云", text(main, R.id.id_main_weatherstr));
		assertEquals("2015-05-01", text(main, R.id.id_main_weathertime));
		ImageView icon = main.findViewById(R.id.id_main_weatherimg);
		// The icon is compared by the resource it was created from, which is the cloudy drawable
		// for "多云".
		assertEquals(R.drawable.weather_cloudy, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void serviceDownKeepsHomeQuiet() {
		ReflectionHelpers.setField(WeatherReq.getInstance(), "currentWeather", null);
		TestSupport.serverDown(true);
		try {
			MainActivity main = home();
			// A fixed 3.5 s wait gives the failed weather and update requests time to finish.
			// After that, no panel, dialog or toast may have appeared.
			long end = System.currentTimeMillis() + 3500;
			TestSupport.waitFor(() -> System.currentTimeMillis() > end);
			assertEquals(View.GONE, main.findViewById(R.id.id_main_weatherbk).getVisibility());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			assertNull(ShadowToast.getTextOfLatestToast());
		} finally {
			TestSupport.serverDown(false);
		}
	}

	@Test
	public void homeStartOffersTheNewVersion() {
		MainActivity main = home();
		// The update check starts with home and shows its dialog only once the reply arrives.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修复线路查询问题，优化换乘方案显示。\n2015-05-01", shadowOf(dialog).getMessage().toString());
		// The offered update is cancelable, unlike the forced one in updateCheckRules.
		assertTrue(shadowOf(dialog).isCancelable());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent fetch = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, fetch.getAction());
		// Accepting opens the package link served by the test server on its port.
		assertEquals("http://127.0.0.1:" + TestSupport.PORT + "/app.apk", fetch.getDataString());
	}

	@Test
	public void updateCheckRules() {
		setInstalledVersion("1.0.1");
		try {
			ActivityController<MineActivity> c = open(home(), R.id.id_main_mlnl, MineActivity.class);
			MineActivity mine = c.get();
			mine.findViewById(R.id.id_personal_update).performClick();
			// With installed version 1.0.1 the server offers nothing newer.
			TestSupport.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
			TestSupport.serverDown(true);
			// With the server down, the same click gives the failure toast instead.
			mine.findViewById(R.id.id_personal_update).performClick();
			TestSupport.waitFor(() -> "检查更新失败，请确认后再试".equals(ShadowToast.getTextOfLatestToast()));

			// 强制更新：对话框不可取消，也没有“以后再说”
			UserDataManager.VersionInfo must = new UserDataManager.VersionInfo();
			must.newVersion = "1.0.10";
			must.bMust = true;
			// checkAppUpdate returns true for 1.0.10 against the installed 1.0.1. Because bMust is
			// set, the dialog cannot be dismissed.
			assertTrue(UpdateManager.getUpdateManager().checkAppUpdate(mine, must));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertFalse(shadowOf(dialog).isCancelable());
			assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
			c.destroy();
		} finally {
			TestSupport.serverDown(false);
			setInstalledVersion("1.0");
		}
	}

	@Test
	public void noticesListAndDetail() {
		NoteActivity note = open(home(), R.id.id_main_jttzl, NoteActivity.class).get();
		ListView list = note.findViewById(R.id.listview);
		// The server has three notices. Row 1 is the second one.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("3路公交临时绕行公告", ((TextView) row.findViewById(R.id.id_note_title)).getText().toString());
		assertEquals("2015-04-02", ((TextView) row.findViewById(R.id.id_note_date)).getText().toString());
		// The row view is passed with position 1. The started intent carries what the detail
		// screen shows.
		list.performItemClick(row, 1, 1);
		Intent next = shadowOf(note).getNextStartedActivity();
		NewShareWebActivity detail = Robolectric.buildActivity(NewShareWebActivity.class, next).setup().get();
		assertEquals("3路公交临时绕行公告", text(detail, R.id.id_top_title));
		assertEquals("2015-04-02", text(detail, R.id.id_note_date));
		assertTrue(text(detail, R.id.id_note_content).startsWith("因大猷街道路施工"));
	}

	@Test
	public void noticesRequestFailureToasts() {
		TestSupport.serverDown(true);
		try {
			NoteActivity note = open(home(), R.id.id_main_jttzl, NoteActivity.class).get();
			TestSupport.waitFor(() -> "请求失败".equals(ShadowToast.getTextOfLatestToast()));
			// After a failed request, the adapter exists but stays empty.
			assertEquals(0, ((ListView) note.findViewById(R.id.listview)).getAdapter().getCount());
		} finally {
			TestSupport.serverDown(false);
		}
	}

	@Test
	public void qrcodePageFromHomeAndMine() {
		MainActivity main = home();
		QrcodeActivity qr = open(main, R.id.id_main_xdsl, QrcodeActivity.class).get();
		assertEquals(qr.getString(R.string.app_name), text(qr, R.id.qrcode_name));
		// Both QR images must be set. Their content is not checked.
		assertNotNull(((ImageView) qr.findViewById(R.id.qrcode_ewm_android)).getDrawable());
		assertNotNull(((ImageView) qr.findViewById(R.id.qrcode_ewm_ios)).getDrawable());
		assertTrue(text(qr, R.id.qrcode_des).contains("二维码"));
		ActivityController<MineActivity> mine = open(main, R.id.id_main_mlnl, MineActivity.class);
		// The same page also opens from Mine. open's own check of the started screen is the
		// assertion here.
		open(mine.get(), R.id.id_personal_qrcode, QrcodeActivity.class);
		mine.destroy();
	}

	@Test
	public void aboutShowsVersionAndCompany() {
		ActivityController<MineActivity> mine = open(home(), R.id.id_main_mlnl, MineActivity.class);
		AboutActivity about = open(mine.get(), R.id.id_personal_about, AboutActivity.class).get();
		// "1.0" is the installed version name, the value updateCheckRules restores.
		assertEquals("版本 1.0", text(about, R.id.about_version));
		assertEquals(about.getString(R.string.about_corp), text(about, R.id.about_corp));
		mine.destroy();
	}
}
