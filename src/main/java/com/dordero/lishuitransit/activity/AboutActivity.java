/*
 * Shows the about screen. xUtils injects the layout and the two text views, and onCreate then sets
 * the header title and fills the version line from the installed package's versionName. The header
 * back button finishes the screen.
 */
package com.dordero.lishuitransit.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dordero.lishuitransit.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 关于页面：显示当前版本
 */
@ContentView(R.layout.activity_about)
public class AboutActivity extends Activity {
	@ViewInject(R.id.id_top_title)
	private TextView title;
	@ViewInject(R.id.about_version)
	private TextView version;

	/**
	 * Opens the screen from the caller's activity with an explicit intent that carries no extras.
	 */
	public static void launch(Activity cxt) {
		cxt.startActivity(new Intent(cxt, AboutActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must run before the title and version fields are used, because until then they
		// are null.
		ViewUtils.inject(this);
		title.setText("关于");
		// If the app's own package can't be found, only a stack trace is printed and the version
		// line is left as it was.
		try {
			version.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@OnClick(R.id.id_top_back)
	public void onBack(View v) {
		finish();
	}
}
