/*
 * Lists search suggestions as bare TextViews, one per entry, each showing that entry's key. getKey
 * is the bounds-checked lookup used for rows and for callers.
 */
package com.dordero.lishuitransit.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordero.lishuitransit.data.SearchSuggestionData;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索提示列表
 */
public class SearchSuggestionAdapter extends BaseAdapter {
	private Context context;
	private List<SearchSuggestionData> suggestions = new ArrayList<SearchSuggestionData>();

	public SearchSuggestionAdapter(Context context) {
		this.context = context;
	}

	/**
	 * @return 该行的提示关键字，位置无效时为 null
	 */
	public String getKey(int position) {
		// An out-of-range position, including -1, gives null, so setText shows an empty row
		// instead of throwing.
		return position >= 0 && position < suggestions.size() ? suggestions.get(position).key : null;
	}

	@Override
	public int getCount() {
		return suggestions.size();
	}

	@Override
	public Object getItem(int position) {
		return suggestions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled view when one is given, which assumes every row is a plain TextView.
		// New rows get default styling.
		TextView view = convertView == null ? new TextView(context) : (TextView) convertView;
		view.setText(getKey(position));
		return view;
	}
}
