/*
 * Lazily created singleton that exposes the screen width, height and density from the system
 * display metrics. getInstance is synchronized, so concurrent first calls still create only one
 * instance.
 */
package com.dordero.lishuitransit.data;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 设备屏幕参数，单例
 */
public class DevAttribute {
	private static DevAttribute instance;
	private DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

	public static synchronized DevAttribute getInstance() {
		if (instance == null)
			instance = new DevAttribute();
		return instance;
	}

	public int getScreenWidth() {
		return metrics.widthPixels;
	}

	public int getScreenHeight() {
		return metrics.heightPixels;
	}

	public float getDensity() {
		return metrics.density;
	}
}
