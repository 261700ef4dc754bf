/*
 * Plain Button subclass with only the two standard constructors, so it inflates from XML exactly
 * as Button does.
 */
package com.dordero.lishuitransit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 对话框中使用的按钮
 */
public class LButton extends Button {
	public LButton(Context context) {
		super(context);
	}

	public LButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
