/*
 * Static helpers shared by the Robolectric tests. They start the local backend and toggle its
 * failure mode through system properties, and they poll the main looper until an asynchronous
 * result shows. They also feed device state (location fixes, providers off, no network, touches)
 * the way Android would deliver it. Everything runs on the test thread, and the location helpers
 * idle the main looper so callbacks land before they return.
 */
package com.dordero.lishuitransit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Shared by the tests: the stand-in backend, and waiting for the app's asynchronous replies. */
public final class TestSupport {
	/**
	 * Read from the lishuitransit.server system property when the class loads. The value must be a
	 * URI with an explicit port, since getPort gives -1 otherwise.
	 */
	public static final int PORT = java.net.URI.create(System.getProperty("lishuitransit.server")).getPort();

	private TestSupport() {
	}

	/**
	 * Starts the stand-in backend once per JVM on the address the settings in pom.xml name, unless
	 * one started alone (README) already serves there.
	 */
	public static void startServer() {
		try {
			server.BackendServer.start(PORT);
		} catch (java.io.UncheckedIOException alreadyServed) {
			System.setProperty("lishuitransit.serverstarted." + PORT, "elsewhere");
		}
	}

	/** Makes the stand-in backend answer every request with a server error, or serve again. */
	public static void serverDown(boolean down) {
		// A JVM-wide property, so callers reset it in finally.
		System.setProperty("lishuitransit.serverdown", String.valueOf(down));
	}

	/** Runs the main looper until the condition holds, or fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The looper is idled before every check, so posted work and arrived replies run
			// first. A condition already true on the first pass returns without sleeping.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The deadline is checked after the condition, so a condition met on the last pass
			// still succeeds.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Feeds a location fix through Android's LocationManager, as a device would. */
	public static void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Stamped with the current time so the fix counts as fresh.
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		// Idling delivers the fix to main looper listeners before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Switches GPS and network location off, as in the device settings: the location request fails. */
	public static void locationOff() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Takes the device off the network: the map SDK's place search fails. */
	public static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline. Callers save and restore the previous info
		// themselves.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Taps a view and opens the screen it starts, checking which screen that is. */
	public static <T extends Activity> ActivityController<T> open(Activity from, int id, Class<T> cls) {
		from.findViewById(id).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails unless the click started the expected activity class.
		Assert.assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Sends one touch event to a view (the map), in the view's own coordinates. */
	public static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state. x and y are in the view's own
		// coordinates, as tap computes them.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}
}
