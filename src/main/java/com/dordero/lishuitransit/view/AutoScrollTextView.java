/*
 * TextView for the home notice banner. initScrollTextView sets the text and a single-line marquee
 * that repeats endlessly (-1). starScroll starts it by selecting the view, because a marquee only
 * runs while its view is selected or focused.
 */
package com.dordero.lishuitransit.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 首页滚动公告栏
 */
public class AutoScrollTextView extends TextView {
	public AutoScrollTextView(Context context) {
		super(context);
	}

	public AutoScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置公告内容，单行跑马灯显示
	 */
	public void initScrollTextView(WindowManager windowManager, String text) {
		setText(text);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

	/**
	 * 开始滚动
	 */
	public void starScroll() {
		setSelected(true);
	}
}
