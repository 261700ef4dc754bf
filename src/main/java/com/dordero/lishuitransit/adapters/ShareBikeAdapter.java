/*
 * Lists bike-share stations, each row showing the name, an update note, counts of bikes to lend
 * and to return, and icons chosen by whether each count is positive. Rows are recycled through a
 * ViewHolder kept in the view tag. One row can be marked selected, by index or by station object,
 * and getView draws that row with a different frame. setDatas and the selection setters do not
 * refresh the list, so callers must do so.
 */
package com.dordero.lishuitransit.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.data.ShareBikeStation;

import java.util.ArrayList;
import java.util.List;

public class ShareBikeAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Must stay non-null, since getCount calls size() directly; setDatas stores the given list as
	 * is.
	 */
	List<ShareBikeStation> mItems = new ArrayList<ShareBikeStation>();
	/**
	 * -1 marks no selection, as it matches no position.
	 */
	private int selected = -1;

	static class ViewHolder {
		ImageView img;
		TextView name;
		TextView buy;
		TextView sell;
		TextView updateTime;
		LinearLayout bk;
	}

	public ShareBikeAdapter(Context context) {
		super();
		this.context = context;
	}

	public void setDatas(List<ShareBikeStation> bikeStations) {
		mItems = bikeStations;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	public int setSelectData(ShareBikeStation data) {
		// Matches by object identity, not equals; counting starts at -1 and steps before each
		// check, so the first station gives 0 and an empty list leaves -1.
		int s = -1;
		for (ShareBikeStation t : mItems) {
			s++;
			if (t == data)
				break;
		}
		selected = s;
		return s;
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	@Override
	public Object getItem(int position) {
		return (position >= 0 && position < mItems.size()) ? mItems
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means a new row: inflate it and cache its child views in the holder;
		// otherwise reuse the cached holder.
		if (convertView == null) {
			convertView = LinearLayout.inflate(context,
					R.layout.adapter_bikeshare, null);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView
					.findViewById(R.id.bikeshare_img);
			holder.name = (TextView) convertView
					.findViewById(R.id.bikeshare_name);
			holder.buy = (TextView) convertView
					.findViewById(R.id.bikeshare_buy);
			holder.sell = (TextView) convertView
					.findViewById(R.id.bikeshare_sell);
			holder.updateTime = (TextView) convertView
					.findViewById(R.id.bikeshare_updatetime);
			holder.bk = (LinearLayout) convertView
					.findViewById(R.id.id_bikepoint_bk);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ShareBikeStation station = mItems.get(position);
		holder.img.setBackgroundResource(R.drawable.lovebike_icon);
		holder.name.setText(station.getName());
		holder.updateTime.setText(station.addition);
		holder.buy.setText(String.format("%d辆", station.buy));
		holder.sell.setText(String.format("%d辆", station.sell));

		Drawable drawable = getDrawableBy(station.buy, true);
		// Compound drawables need bounds before they are shown; here the drawable's own minimum
		// size is used.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		holder.buy.setCompoundDrawables(drawable, null, null, null);

		Drawable drawableSell = getDrawableBy(station.sell, false);
		drawableSell.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		holder.sell.setCompoundDrawables(drawableSell, null, null, null);

		if (position == selected) {
			holder.bk.setBackgroundResource(R.drawable.lovebike_float_frame_d);
		} else {
			holder.bk.setBackgroundResource(R.drawable.lovebike_float_frame);
		}

		return convertView;
	}

	/**
	 * A count of zero or less picks the _x image and any positive count the _b image; isbuy
	 * chooses between the lend and return sets.
	 */
	private Drawable getDrawableBy(int num, boolean isbuy) {
		if (isbuy) {
			if (num <= 0) {
				return context.getResources().getDrawable(
						R.drawable.lovebike_lend_x);
			} else {
				return context.getResources().getDrawable(
						R.drawable.lovebike_lend_b);
			}
		} else {
			if (num <= 0) {
				return context.getResources().getDrawable(
						R.drawable.lovebike_return_x);
			} else {
				return context.getResources().getDrawable(
						R.drawable.lovebike_return_b);
			}
		}
	}

}
