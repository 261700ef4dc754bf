/*
 * Robolectric tests that walk the account flows the way a user reaches them: from the home screen
 * into Mine. The test server is started once per class, and every test starts logged out. Accounts
 * are registered through UserDataManager with fresh unique addresses, so tests never collide.
 * Helpers tap buttons and wait for toasts, switch the network off and on through the
 * ConnectivityManager shadow, and check the Mine header's text and icon.
 */
package com.dordero.lishuitransit;

import static com.dordero.lishuitransit.TestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dordero.lishuitransit.activity.FavActivity;
import com.dordero.lishuitransit.activity.MainActivity;
import com.dordero.lishuitransit.activity.MineActivity;
import com.dordero.lishuitransit.activity.ResetPasswordActivity;
import com.dordero.lishuitransit.activity.VIPLoginActivity;
import com.dordero.lishuitransit.activity.VIPUserCenterActivity;
import com.dordero.lishuitransit.activity.VIPUserRegisterActivity;
import com.dordero.lishuitransit.data.PrefsHelper;
import com.dordero.lishuitransit.request.LSCXRequestCallBack;
import com.dordero.lishuitransit.request.UserDataManager;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, reset the password, the personal centre and log out, from Home → Mine. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Counter appended to generated addresses, so two calls in the same nanosecond still differ.
	 */
	private static int seq;

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	/**
	 * An empty useremail is the logged-out state that Mine checks. usersex is reset so an icon
	 * choice from an earlier test can't carry over.
	 */
	@Before
	public void loggedOut() {
		PrefsHelper.get().saveString("useremail", "");
		PrefsHelper.get().saveString("usersex", "1");
	}

	private static String newEmail() {
		// nanoTime plus the counter gives an address the server has not seen, even across runs
		// against the same server.
		return "u" + System.nanoTime() + "_" + (seq++) + "@test.cn";
	}

	/** Home → Mine, as the user reaches it. */
	private static ActivityController<MineActivity> mine() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Under Robolectric the click only records the intent. The test checks that it targets
		// MineActivity, then builds that activity from the same intent so its extras are kept.
		main.findViewById(R.id.id_main_mlnl).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(MineActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(MineActivity.class, i).setup();
	}

	private static VIPLoginActivity login() {
		// Mine's header opens login only while logged out, which the @Before method guarantees.
		return open(mine().get(), R.id.id_personal_photo_area, VIPLoginActivity.class).get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the button and waits for the toast it gives. */
	private static void toast(Activity a, int id, String expected) {
		toast(a.findViewById(id), expected);
	}

	private static void toast(View v, String expected) {
		// Clearing first makes the wait below see only the toast raised by this click, not an
		// older one.
		ShadowToast.reset();
		v.performClick();
		// The toast may come from an asynchronous request callback, so the test polls instead of
		// checking once.
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	/** An account on the stand-in backend, made through the app's request. */
	private static String account(String pw, String nick, String sex) {
		String email = newEmail();
		// Starts at 1, so the wait ends only after a callback stores 0 or less; the assert then
		// requires exactly 0.
		int[] r = { 1 };
		UserDataManager.userRegister(email, pw, "13800000000", "", nick, sex, new LSCXRequestCallBack<Integer>() {
			@Override
			public void onSuccess(Integer result) {
				r[0] = result;
			}

			@Override
			public void onFailure(int errCode, String msg) {
				r[0] = errCode;
			}
		});
		TestSupport.waitFor(() -> r[0] <= 0);
		assertEquals(0, r[0]);
		return email;
	}

	/**
	 * All values in the default shared preferences, used to check that a typed password never ends
	 * up stored.
	 */
	private static Map<String, ?> prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll();
	}

	/**
	 * Drawables loaded from the same resource share one ConstantState, so an identity check tells
	 * which resource the view shows.
	 */
	private static void assertIcon(int res, Drawable d) {
		assertSame(RuntimeEnvironment.getApplication().getResources().getDrawable(res).getConstantState(),
				d.getConstantState());
	}

	private static void assertHeader(MineActivity m, String text, int icon) {
		Button photo = m.findViewById(R.id.id_personal_phote);
		assertEquals(text, photo.getText().toString());
		// Index 0 of getCompoundDrawables is the left drawable.
		assertIcon(icon, photo.getCompoundDrawables()[0]);
	}

	/** Turns wifi and mobile data off, returning what to restore. */
	private static NetworkInfo networkOff() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the mobile info is saved for restoring. Wifi stays null afterwards, which still
		// counts as online once mobile is back.
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// With both types null, Utils.isNetConnected returns false, so the screens show their
		// network toast before any other check.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		return mobile;
	}

	private static void networkOn(NetworkInfo mobile) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
	}

	@Test
	public void mineHeaderOpensLoginOrUserCentre() {
		MineActivity m = mine().get();
		// When logged out, the header shows the login label and the generic photo, and tapping it
		// opens login.
		assertHeader(m, m.getString(R.string.personal_login), R.drawable.personal_phote);
		open(m, R.id.id_personal_photo_area, VIPLoginActivity.class);
		// The favourites entry opens FavActivity even without a login.
		m.findViewById(R.id.id_personal_fav).performClick();
		assertEquals(FavActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		// A stored email plus sex 0 is enough for a fresh Mine to act as logged in. The header
		// shows the part before @ with the female icon, and tapping it opens the user centre.
		PrefsHelper.get().saveString("useremail", "lily@test.cn");
		PrefsHelper.get().saveString("usersex", "0");
		m = mine().get();
		assertHeader(m, "lily", R.drawable.icon_woman);
		open(m, R.id.id_personal_photo_area, VIPUserCenterActivity.class);
	}

	@Test
	public void registerReturnsToMineLoggedIn() {
		// The controller is kept so that this same Mine can be paused and resumed at the end.
		ActivityController<MineActivity> mc = mine();
		VIPLoginActivity login = open(mc.get(), R.id.id_personal_photo_area, VIPLoginActivity.class).get();
		VIPUserRegisterActivity reg = open(login, R.id.viplogin_to_vip, VIPUserRegisterActivity.class).get();
		String email = newEmail();
		type(reg, R.id.registeruser_id, email);
		type(reg, R.id.registeruser_pw, "secret1");
		type(reg, R.id.registeruser_confirm_pw, "secret1");
		type(reg, R.id.registeruser_nickname, "小红");
		// Choosing women here is what later gives the header the female icon.
		reg.findViewById(R.id.radioWomen).performClick();
		toast(reg, R.id.registeruser_register, "注册已成功");
		assertTrue(reg.isFinishing());
		// The register screen finishes with result code 995. Feeding that code to login's result
		// handler makes login finish too, which brings the user back to Mine.
		assertEquals(995, shadowOf(reg).getResultCode());
		assertFalse(prefs().containsValue("secret1")); // the password is not kept
		// Robolectric doesn't deliver activity results by itself. The test takes login's pending
		// startActivityForResult intent and hands it the register screen's code.
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, 995, null);
		assertTrue(login.isFinishing());
		mc.pause().resume();
		assertHeader(mc.get(), email.split("@")[0], R.drawable.icon_woman);
	}

	@Test
	public void registerChecksAndTakenEmail() {
		VIPUserRegisterActivity reg = open(login(), R.id.viplogin_to_vip, VIPUserRegisterActivity.class).get();
		// The network check comes first: even with every field empty, the offline toast is what
		// appears.
		NetworkInfo mobile = networkOff();
		toast(reg, R.id.registeruser_register, "您的网络未开启，请先开启网络");
		networkOn(mobile);
		type(reg, R.id.registeruser_id, "not-an-email");
		toast(reg, R.id.registeruser_register, "邮箱格式不正确");
		// Uses an address that is already registered, so the server refuses it once all local
		// checks pass.
		type(reg, R.id.registeruser_id, account("secret1", "a", "1"));
		type(reg, R.id.registeruser_pw, "12345");
		// 5 and 17 characters both fail the length check, while 6 passes it.
		toast(reg, R.id.registeruser_register, "密码长度不正确");
		type(reg, R.id.registeruser_pw, "12345678901234567");
		toast(reg, R.id.registeruser_register, "密码长度不正确");
		type(reg, R.id.registeruser_pw, "123456");
		type(reg, R.id.registeruser_confirm_pw, "123457");
		toast(reg, R.id.registeruser_register, "密码确认不正确");
		type(reg, R.id.registeruser_confirm_pw, "123456");
		toast(reg, R.id.registeruser_register, "注册失败，账号可能已注册");
		// A refused registration keeps the form open for another attempt.
		assertFalse(reg.isFinishing());
	}

	@Test
	public void loginStoresEmailAndMineShowsIt() {
		String email = account("secret1", "张三", "1");
		ActivityController<MineActivity> mc = mine();
		VIPLoginActivity login = open(mc.get(), R.id.id_personal_photo_area, VIPLoginActivity.class).get();
		type(login, R.id.viplogin_id, email);
		type(login, R.id.viplogin_pw, "secret1");
		login.findViewById(R.id.viplogin_login).performClick();
		// Login finishes itself after a successful request, so its finishing flag marks
		// completion.
		TestSupport.waitFor(login::isFinishing);
		// Only the email is persisted; no stored value may equal the password.
		assertEquals(email, PrefsHelper.get().loadString("useremail", ""));
		assertFalse(prefs().containsValue("secret1"));
		mc.pause().resume();
		// The account is registered with sex 1, which gives the male icon.
		assertHeader(mc.get(), email.split("@")[0], R.drawable.icon_man);
	}

	@Test
	public void loginChecksAndRefusals() {
		String email = account("secret1", "b", "1");
		VIPLoginActivity login = login();
		NetworkInfo mobile = networkOff();
		toast(login, R.id.viplogin_login, "您的网络未开启，请先开启网络");
		networkOn(mobile);
		// An empty email is reported before format, and "abc" then gets a separate prompt asking
		// for an email.
		toast(login, R.id.viplogin_login, "电子邮箱不能为空");
		type(login, R.id.viplogin_id, "abc");
		toast(login, R.id.viplogin_login, "请输入电子邮箱");
		type(login, R.id.viplogin_id, email);
		type(login, R.id.viplogin_pw, "12345");
		toast(login, R.id.viplogin_login, "密码长度不正确");
		type(login, R.id.viplogin_pw, "wrongpw");
		// A known email with a wrong password gets its own message, while an unknown email gets
		// the generic login failure.
		toast(login, R.id.viplogin_login, "密码错误");
		type(login, R.id.viplogin_id, newEmail());
		toast(login, R.id.viplogin_login, "登录失败，请确认输入正确的用户名和密码");
		// With the server failing, the request-error toast appears. The finally block restores the
		// server even if the assert fails, so later tests aren't affected.
		TestSupport.serverDown(true);
		try {
			toast(login, R.id.viplogin_login, "请求失败");
		} finally {
			TestSupport.serverDown(false);
		}
		assertFalse(login.isFinishing());
		// None of the refused attempts stored an email, so the user is still logged out.
		assertEquals("", PrefsHelper.get().loadString("useremail", ""));
	}

	@Test
	public void resetPassword() {
		String email = account("secret1", "c", "1");
		ResetPasswordActivity reset = open(login(), R.id.viplogin_findpw, ResetPasswordActivity.class).get();
		ArrayList<View> found = new ArrayList<>();
		// The reset button has no id used here, so it is found by its label.
		reset.getWindow().getDecorView().findViewsWithText(found, "重置密码", View.FIND_VIEWS_WITH_TEXT);
		View button = found.get(0);
		// An address ending in @ is rejected as invalid.
		type(reset, R.id.viplogin_id, "abc@");
		toast(button, "电子邮箱不正确");
		type(reset, R.id.viplogin_id, email);
		toast(button, "重置密码邮件已发送，请登录您的邮箱进行确认操作");
		// A fresh, unregistered address makes the reset request fail.
		type(reset, R.id.viplogin_id, newEmail());
		toast(button, "密码重置请求失败");
	}

	@Test
	public void userCentreShowsProfileAndLogsOut() {
		String email = account("secret1", "小明", "0");
		// Storing the email logs the user in without going through the login screen.
		PrefsHelper.get().saveString("useremail", email);
		ActivityController<MineActivity> mc = mine();
		VIPUserCenterActivity uc = open(mc.get(), R.id.id_personal_photo_area, VIPUserCenterActivity.class).get();
		TextView nick = uc.findViewById(R.id.usercenter_nick);
		// The profile loads asynchronously, so the test waits for the nickname before checking the
		// other fields.
		TestSupport.waitFor(() -> nick.getText().length() > 0);
		assertEquals("小明", nick.getText().toString());
		assertEquals(email, ((TextView) uc.findViewById(R.id.usercenter_email)).getText().toString());
		// The account was registered with sex 0, so the avatar background is the female icon.
		assertIcon(R.drawable.icon_woman, uc.findViewById(R.id.usercenter_touxiang).getBackground());
		Button logout = uc.findViewById(R.id.id_top_function);
		assertEquals("登出", logout.getText().toString());
		logout.performClick();
		TestSupport.waitFor(uc::isFinishing);
		// Logout finishes with result code 987. After a resume, Mine shows the logged-out header
		// again.
		assertEquals(987, shadowOf(uc).getResultCode());
		mc.pause().resume();
		assertHeader(mc.get(), mc.get().getString(R.string.personal_login), R.drawable.personal_phote);
	}
}
