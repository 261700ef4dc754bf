/*
 * Backs a list of notices. updataDatas swaps in a new list, and getView fills each row's title and
 * date from the NoteData at that position, reusing the recycled row when one is passed in.
 */
package com.dordero.lishuitransit.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.data.NoteData;

import java.util.ArrayList;
import java.util.List;

/**
 * 公告列表，每条公告一行：标题和日期
 */
public class NoteAdapter extends BaseAdapter {
	private Context context;
	private List<NoteData> datas = new ArrayList<NoteData>();

	public NoteAdapter(Context context) {
		this.context = context;
	}

	/**
	 * A null argument becomes an empty list, so getCount never fails. The list is kept by
	 * reference, and nothing here calls notifyDataSetChanged, so the caller has to trigger the
	 * refresh.
	 */
	public void updataDatas(ArrayList<NoteData> datas) {
		this.datas = datas == null ? new ArrayList<NoteData>() : datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = View.inflate(context, R.layout.adapter_note_item, null);
		NoteData data = datas.get(position);
		((TextView) convertView.findViewById(R.id.id_note_title)).setText(data.title);
		((TextView) convertView.findViewById(R.id.id_note_date)).setText(data.datetime);
		return convertView;
	}
}
