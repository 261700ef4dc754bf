/*
 * Feeds a list view with up to ten BusTransitData entries. Each row shows a fixed bike icon, the
 * entry's bussitName and its stationInfo. setDatas keeps the caller's list by reference, so the
 * caller must call notifyDataSetChanged itself after replacing or changing it. Rows reuse
 * convertView, with a ViewHolder stored in the view's tag, so findViewById runs only when a row is
 * first inflated.
 */
package com.dordero.lishuitransit.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.data.BusTransitData;
import com.dordero.lishuitransit.data.FavData;

import java.util.List;

public class BikePointAdapter extends BaseAdapter {

	public static class BusPoint extends FavData {
		public String info;
	}
	
	List<BusTransitData> mItems = null;

	public BikePointAdapter(Context context) {
		this.context = context;
	}

	// 向adapter中添加数据
	public void setDatas(List<BusTransitData> route) {
		mItems  = route;
	}

	// 最多显示10条
	@Override
	public int getCount() {
		// For example, a list of 25 entries reports 10, so getView is only asked for positions 0
		// to 9.
		if (mItems == null) {
			return 0;
		} else if (mItems.size() <= 10) {
			return mItems.size();
		} else {
			return 10;
		}
	}

	@Override
	public Object getItem(int position) {
		// Positions outside the list return null instead of throwing.
		return (position < 0 || position >= mItems.size()) ? null
				: mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder vh = null;
		if (convertView == null) {
			// Inflated with no parent, so layout params from the row's root element are not
			// applied.
			convertView = LinearLayout.inflate(context,
					R.layout.adapter_buspoint, null);
			vh = new ViewHolder();
			vh.img = (ImageView) convertView.findViewById(R.id.bikeshare_img);
			vh.name = (TextView) convertView.findViewById(R.id.bikeshare_name);
			vh.info = (TextView) convertView.findViewById(R.id.bikeshare_info);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final BusTransitData item = mItems.get(position);

		// Set on every bind, so a recycled row also gets the icon.
		vh.img.setBackgroundResource(R.drawable.lovebike_icon);
		vh.name.setText(item.bussitName);
		vh.info.setText(item.stationInfo);

		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView info;
		ImageView img;
	}

	private Context context;
}
