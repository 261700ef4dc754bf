/*
 * Base activity whose onCreate runs xUtils injection for the annotated layout and views, and whose
 * onBack finishes the screen.
 */
package com.dordero.lishuitransit.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;

/**
 * 注入 ContentView 注解的布局与控件；子类自行 setContentView 后可再次注入
 */
public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
	}

	public void onBack(View v) {
		finish();
	}
}
