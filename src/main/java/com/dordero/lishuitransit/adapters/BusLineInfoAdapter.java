/*
 * Renders the stops of one bus line as a vertical list. The selected stop, mIndex, is highlighted
 * and also shows up to three approaching buses taken from its arrivals. setBusline must be called
 * before the list asks for a count, because getCount reads busline.stops directly. getData returns
 * the stored stop, or a new empty TransitData for a bad position, and getView, addFav, deleteFav
 * and isFav all use the same selected index. The favourite methods set the stop's id to its stopId
 * and id2 to its lineId before passing it to FavManager.
 */
package com.dordero.lishuitransit.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.data.BusLineData;
import com.dordero.lishuitransit.data.FavData;
import com.dordero.lishuitransit.data.TransitData;
import com.dordero.lishuitransit.fav.FavManager;

/**
 * 公交车线路浏览adapter
 */
public class BusLineInfoAdapter extends BaseAdapter {

	private BusLineData busline = null;
	/**
	 * Index of the highlighted stop. Stops at or before it get busmessage_bus_u and later stops
	 * get busmessage_bus_x. setSelected stores it without any range check.
	 */
	int mIndex = 0;

	public BusLineInfoAdapter(Context context, int index) {
		this.context = context;

		updataDatas(index);
	}

	public void updataDatas(int index) {
	}

	public void setSelected(int index) {
		mIndex = index;
	}

	public int getSelected() {
		return mIndex;
	}

	public void setBusline(BusLineData busline) {
		this.busline = busline;
	}

	@Override
	public int getCount() {
		return busline.stops != null ? busline.stops.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return busline.stops != null ? busline.stops.get(position) : null;
	}

	/**
	 * Never returns null: a null stop list or an out-of-range position yields a new empty
	 * TransitData, so callers can read its fields without checking.
	 */
	public TransitData getData(int position) {
		TransitData ret = new TransitData();
		if (busline.stops != null){
			if ( ( position >= 0 ) && ( position < busline.stops.size() ) ){
				ret = busline.stops.get(position);
			}
		}
		return ret;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		// 每次都重新创建item，不复用convertView
		View view = View
				.inflate(context, R.layout.adapter_buslineinfo_item, null);
		// A new view is inflated on every call, so each row starts from the layout's default
		// visibilities and backgrounds, and the tag set below is never read back.
		ViewHolder vh = new ViewHolder();

		vh.ivCarIcon = (ImageView) view
				.findViewById(R.id.item_car_icon);
		vh.tvNumber = (TextView) view
				.findViewById(R.id.item_number);
		vh.tvName = (TextView) view.findViewById(R.id.item_name);

		vh.tvName2 = (TextView) view.findViewById(R.id.item_addpend1);

		vh.tvDetailIcon = (TextView) view
				.findViewById(R.id.id_bussititemdetail_icon);
		vh.tvDetailName = (TextView) view
				.findViewById(R.id.id_bussititemdetail_name);

		vh.tvDetail2Icon = (TextView) view
				.findViewById(R.id.id_bussititemdetail2_icon);
		vh.tvDetail2Name = (TextView) view
				.findViewById(R.id.id_bussititemdetail2_name);

		vh.tvDetail3Icon = (TextView) view
				.findViewById(R.id.id_bussititemdetail3_icon);
		vh.tvDetail3Name = (TextView) view
				.findViewById(R.id.id_bussititemdetail3_name);

		vh.ivSLineUp = (ImageView) view
				.findViewById(R.id.item_sline_icon_up);
		vh.ivSLineDown = (ImageView) view
				.findViewById(R.id.item_sline_icon_down);
		view.setTag(vh);

		final int p = position;
		TransitData stop = getData(p);
		// Numbers are shown 1-based, so position 0 is labelled 1.
		vh.tvNumber.setText("" + (p + 1));
		vh.tvName.setText(stop.stopName);// 每个里程牌名

		// Cleared first, so a stop whose info is not 1 shows no bus icon.
		vh.ivCarIcon.setBackgroundResource(0);

		// Only stops with info equal to 1 get a bus icon; which one depends on whether the stop is
		// at or before the selected index.
		if ( stop.info==1 ){
			if (p <= mIndex) {
				vh.ivCarIcon
						.setBackgroundResource(R.drawable.busmessage_bus_u);
			} else {
				vh.ivCarIcon
						.setBackgroundResource(R.drawable.busmessage_bus_x);
			}
		}
		// 第一个item的上面的灰线隐藏
		if (p == 0) {
			vh.ivSLineUp.setVisibility(View.INVISIBLE);
		}
		// 最后一个item的下面的灰线隐藏
		if (p == (busline.stops.size() - 1)) {
			vh.ivSLineDown.setVisibility(View.INVISIBLE);
		}
		// 设置最近的这个item

		if (p == mIndex) {
			vh.tvName.setTextColor(Color.parseColor("#17b3ec"));
			vh.tvDetailIcon.setText("");

			if (stop.arrivals != null && stop.arrivals.size() > 0) {
				int count = stop.arrivals.size(); // 总的公交车数目
				if (count > 0) {
					TransitData arrival = stop.arrivals.get(0);
					// When the first arrival's stopId equals this stop, inout decides the text: 0
					// shows 已进站, 1 shows 即将进站, and both use the voice icon.
					if (arrival.stopId==stop.stopId && arrival.inout==0 ) {
						vh.tvDetailName.setText("已进站");
						vh.tvDetailIcon.setText("");
						vh.tvDetailIcon
								.setBackgroundResource(R.drawable.busmessage_voice);
					} else if (arrival.stopId==stop.stopId && arrival.inout==1 ) {
						vh.tvDetailName.setText("即将进站");
						vh.tvDetailIcon.setText("");
						vh.tvDetailIcon
								.setBackgroundResource(R.drawable.busmessage_voice);
					} else {
						// Otherwise the distance is the stop's index minus the bus's index, minus
						// one more when inout is 1. For example, stop index 7, bus index 3 and
						// inout 1 give 7 - 3 - 1 = 3, shown as "3站" beside the bus number. Zero or
						// less falls back to 即将进站.
						int nNum = stop.index - arrival.index;
						if ( arrival.inout==1 )
							nNum -= 1;

						if (nNum <= 0) {
							vh.tvDetailName.setText("即将进站");
							vh.tvDetailIcon.setText("");
							vh.tvDetailIcon
									.setBackgroundResource(R.drawable.busmessage_voice);
						} else {
							vh.tvDetailName.setText("" + nNum + "站");
							vh.tvDetailIcon.setBackgroundResource(0);
							vh.tvDetailIcon.setText(arrival.busNo);
						}
					}
				} else {
					vh.tvDetailIcon.setText("");
					vh.tvDetailName.setText("暂无信息");
					vh.tvDetailIcon.setBackgroundResource(R.drawable.bus_x);
				}

				// The second and third arrivals follow the same rules in the detail2 and detail3
				// views; a missing arrival shows 暂无信息 with the bus_x icon.
				if (count > 1) {
					TransitData arrival = stop.arrivals.get(1);
					if (arrival.stopId==stop.stopId && arrival.inout==0 ) {
						vh.tvDetail2Name.setText("已进站");
						vh.tvDetail2Icon.setText("");
						vh.tvDetail2Icon
								.setBackgroundResource(R.drawable.busmessage_voice);
					} else if (arrival.stopId==stop.stopId && arrival.inout==1 ) {
						vh.tvDetail2Name.setText("即将进站");
						vh.tvDetail2Icon.setText("");
						vh.tvDetail2Icon
								.setBackgroundResource(R.drawable.busmessage_voice);
					} else {
						int nNum = stop.index - arrival.index;
						if ( arrival.inout==1 )
							nNum -= 1;

						if (nNum <= 0) {
							vh.tvDetail2Name.setText("即将进站");
							vh.tvDetail2Icon.setText("");
							vh.tvDetail2Icon
									.setBackgroundResource(R.drawable.busmessage_voice);
						} else {
							vh.tvDetail2Name.setText("" + nNum + "站");
							vh.tvDetail2Icon.setBackgroundResource(0);
							vh.tvDetail2Icon.setText(arrival.busNo);
						}
					}

				} else {
					vh.tvDetail2Icon.setText("");
					vh.tvDetail2Name.setText("暂无信息");
					vh.tvDetail2Icon.setBackgroundResource(R.drawable.bus_x);
				}

				if (count > 2) {
					TransitData arrival = stop.arrivals.get(2);
					if (arrival.stopId==stop.stopId && arrival.inout==0 ) {
						vh.tvDetail3Name.setText("已进站");
						vh.tvDetail3Icon.setText("");
						vh.tvDetail3Icon
								.setBackgroundResource(R.drawable.busmessage_voice);
					} else if (arrival.stopId==stop.stopId && arrival.inout==1 ) {
						vh.tvDetail3Name.setText("即将进站");
						vh.tvDetail3Icon.setText("");
						vh.tvDetail3Icon
								.setBackgroundResource(R.drawable.busmessage_voice);
					} else {
						int nNum = stop.index - arrival.index;
						if ( arrival.inout==1 )
							nNum -= 1;

						if (nNum <= 0) {
							vh.tvDetail3Name.setText("即将进站");
							vh.tvDetail3Icon.setText("");
							vh.tvDetail3Icon
									.setBackgroundResource(R.drawable.busmessage_voice);
						} else {
							vh.tvDetail3Name.setText("" + nNum + "站");
							vh.tvDetail3Icon.setBackgroundResource(0);
							vh.tvDetail3Icon.setText(arrival.busNo);
						}
					}
				} else {
					vh.tvDetail3Icon.setText("");
					vh.tvDetail3Name.setText("暂无信息");
					vh.tvDetail3Icon.setBackgroundResource(R.drawable.bus_x);
				}
			} else {
				// With no arrival list at all, all three slots show 暂无信息.
				vh.tvDetailIcon.setText("");
				vh.tvDetailName.setText("暂无信息");
				vh.tvDetailIcon.setBackgroundResource(R.drawable.bus_x);
				vh.tvDetail2Icon.setText("");
				vh.tvDetail2Name.setText("暂无信息");
				vh.tvDetail2Icon.setBackgroundResource(R.drawable.bus_x);
				vh.tvDetail3Icon.setText("");
				vh.tvDetail3Name.setText("暂无信息");
				vh.tvDetail3Icon.setBackgroundResource(R.drawable.bus_x);
			}
		} else {
			// Stops that are not selected get the grey name colour and the point background behind
			// their number; their detail views keep the layout defaults.
			vh.tvName.setTextColor(Color.parseColor("#434343"));
			vh.tvNumber
					.setBackgroundResource(R.drawable.busmessage_bus_point_o);
		}

		return view;
	}

	static class ViewHolder {
		TextView tvName;
		TextView tvNumber;
		TextView tvDetailIcon;
		TextView tvDetailName;
		TextView tvDetail2Icon;
		TextView tvDetail2Name;
		TextView tvDetail3Icon;
		TextView tvDetail3Name;
		TextView tvName2;
		ImageView ivSLineUp;
		ImageView ivSLineDown;
		ImageView ivCarIcon;
	}

	/**
	 * The stop stored in busline is changed in place, so its id, id2 and type keep the new values
	 * after the call. The same object goes to both addFav and addFavData.
	 */
	public void addFav(){
		TransitData f = new TransitData();
		
		// Nothing happens when no line is set, the line has no stops, or mIndex is out of range.
		if ( busline!=null && busline.stops!=null )
		if (mIndex >= 0 && mIndex < busline.stops.size()) {
			f = busline.stops.get(mIndex);
			f.id2 = f.lineId;
			f.id = f.stopId; 
			f.type = FavData.TYPE_BUSLINE;
			FavManager.getInstance().addFav(f);
			FavManager.getInstance().addFavData(f);
		}
	}
	
	/**
	 * Mirrors addFav: it rewrites the same fields on the stored stop, then passes it to removeFav
	 * and removeFavData.
	 */
	public void deleteFav(){
		TransitData f = new TransitData();
		
		if ( busline!=null && busline.stops!=null )
		if (mIndex >= 0 && mIndex < busline.stops.size()) {
			f = busline.stops.get(mIndex);
			f.id2 = f.lineId;
			f.id = f.stopId; 
			f.type = FavData.TYPE_BUSLINE;
			FavManager.getInstance().removeFav(f);
			FavManager.getInstance().removeFavData(f);
		}
	}
	
	/**
	 * If mIndex is out of range, getData returns a new empty object, so the lookup runs on its
	 * default ids. Unlike addFav, type is not set before isExist.
	 */
	public boolean isFav(){
		TransitData f = getData(mIndex);
		f.id2 = f.lineId;
		f.id = f.stopId;
		return FavManager.getInstance().isExist(f);
	}

	private Context context;
}
