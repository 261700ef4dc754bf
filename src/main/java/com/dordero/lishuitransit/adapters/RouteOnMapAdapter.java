/*
 * Pages through the route plans held in the shared Common singleton. Each page is a new
 * RouteInfoPager built for the plan at the same index; it is added to the container and removed
 * when it leaves. Count and content are read live from Common.routeResult, so that list must not
 * change without notifying the adapter; a null list gives zero pages.
 */
package com.dordero.lishuitransit.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.view.RouteInfoPager;

/**
 * 地图页底部面板：每个换乘方案一页，页序与 Common 的 routeResult 一致。
 * RouteActivity 列表中的 RouteInfoPager 已有父视图，因此这里为每页新建。
 */
public class RouteOnMapAdapter extends PagerAdapter {
	private Context context;

	public RouteOnMapAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return Common.getInstance().routeResult == null ? 0 : Common.getInstance().routeResult.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		RouteInfoPager pager = new RouteInfoPager(context);
		pager.setLine(Common.getInstance().routeResult.get(position));
		container.addView(pager);
		return pager;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
