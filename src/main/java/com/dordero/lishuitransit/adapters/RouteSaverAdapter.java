/*
 * Exposes the saved routes in Common.routeSaver to a list as a count and as items by position,
 * treating a null list as empty.
 */
package com.dordero.lishuitransit.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dordero.lishuitransit.data.Common;

public class RouteSaverAdapter extends BaseAdapter {

	@Override
	public int getCount() {
		return Common.getInstance().routeSaver == null ? 0
				: Common.getInstance().routeSaver.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the list size give null, but a negative position is still passed to
		// get.
		return (Common.getInstance().routeSaver != null && Common.getInstance().routeSaver
				.size() > position) ? Common.getInstance().routeSaver.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

}
