/*
 * Shows place search results from the AMap search API as list rows. setPOIs swaps in the result
 * list, and getView fills each row with the name, a secondary line and, for bus stops, a bus icon.
 */
package com.dordero.lishuitransit.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.dordero.lishuitransit.R;

import java.util.ArrayList;
import java.util.List;

public class RouteSearchAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Starts as an empty list; setPOIs may set it to null, which getCount reports as 0 rows.
	 */
	private List<PoiItem> poiList;

	static class ViewHolder {
		TextView addition;
		TextView name;
		ImageView type;
	}

	public RouteSearchAdapter(Context context) {
		super();
		this.context = context;
		poiList = new ArrayList<PoiItem>();
	}

	@Override
	public int getCount() {
		return poiList == null ? 0 : poiList.size();
	}

	@Override
	public Object getItem(int position) {

		// Unlike getData, this does not range-check position.
		return poiList == null ? null : poiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so each call builds the row and its holder anew.
		convertView = View.inflate(context,
				R.layout.adapter_routesearch_results, null);
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) convertView
				.findViewById(R.id.id_routesearch_name);
		holder.addition = (TextView) convertView
				.findViewById(R.id.id_routesearch_addition);
		holder.type = (ImageView) convertView
				.findViewById(R.id.id_routesearch_type);
		convertView.setTag(holder);

		PoiItem poi = getData(position);
		holder.name.setText(poi.getTitle());
		// The district name is preferred; the snippet is shown only when the district name is null
		// or empty.
		if (poi.getAdName() == null || poi.getAdName().length() == 0) {
			holder.addition.setText(poi.getSnippet());
		} else {
			holder.addition.setText(poi.getAdName());
		}
		// The match is a substring test on the type description, and other types keep the layout's
		// default image.
		if (poi.getTypeDes().contains("公交车站")) {
			holder.type.setBackgroundResource(R.drawable.routeplan_icon_bus);
		}

		return convertView;
	}

	public void setPOIs(List<com.amap.api.services.core.PoiItem> pois) {
		this.poiList = pois;
	}

	public PoiItem getData(int position) {
		return (poiList != null && position >= 0 && position < poiList.size()) ? poiList
				.get(position) : null;
	}

}
