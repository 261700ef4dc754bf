/*
 * Screen that only inflates the QR-code layout. It has no injection, state or click handling of
 * its own.
 */
package com.dordero.lishuitransit.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dordero.lishuitransit.R;

/**
 * 应用下载二维码页面
 */
public class QrcodeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
	}
}
