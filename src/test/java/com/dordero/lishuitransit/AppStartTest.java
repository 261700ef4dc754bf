/*
 * Robolectric smoke test that the home screen builds with all seven menu entries present and that
 * its notice banner is selected, which is what makes the marquee scroll. Menu labels and banner
 * text are only printed for inspection; the test asserts presence and selection, not wording.
 */
package com.dordero.lishuitransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.dordero.lishuitransit.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: the launcher opens on the home screen with its menu. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Test
	public void opensHomeMenu() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each id must resolve in the inflated home layout; a missing entry fails at
		// assertNotNull.
		int[] menu = { R.id.id_main_mlnl, R.id.id_main_xlnl, R.id.id_main_cxnl, R.id.id_main_fcnl,
				R.id.id_main_jttzl, R.id.id_main_xdsl, R.id.id_main_sclr };
		for (int id : menu) {
			assertNotNull(main.findViewById(id));
			System.out.println("menu: " + ((TextView) main.findViewById(id)).getText());
		}
		TextView banner = main.findViewById(R.id.txt_auto_report);
		System.out.println("banner: " + banner.getText());
		assertEquals(true, banner.isSelected());
	}
}
