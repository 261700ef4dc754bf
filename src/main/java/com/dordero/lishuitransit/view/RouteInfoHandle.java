/*
 * LinearLayout whose getLayoutHeight returns the laid-out height. That height is 0 until the first
 * layout pass has run.
 */
package com.dordero.lishuitransit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 路线提示栏，布局后的高度作为面板的收起高度
 */
public class RouteInfoHandle extends LinearLayout {
	public RouteInfoHandle(Context context) {
		super(context);
	}

	public RouteInfoHandle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getLayoutHeight() {
		return getHeight();
	}
}
