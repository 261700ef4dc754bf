/*
 * Reports whether either the wifi or the mobile network is connected or connecting, queried by
 * network type.
 */
package com.dordero.lishuitransit.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 通用工具
 */
public class Utils {
	/**
	 * wifi 或移动网络已连接（或正在连接）
	 */
	public static boolean isNetConnected(Context context) {
		ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A type the system reports as null counts as off. Both null therefore means offline.
		return (wifiInfo != null && wifiInfo.isConnectedOrConnecting())
				|| (mobileInfo != null && mobileInfo.isConnectedOrConnecting());
	}
}
