/*
 * Feeds a list of bus stops to a list view, one row per stop with a station icon, its name and its
 * info text, and draws one chosen row with a highlighted frame. The caller hands over the list
 * with setDatas and picks the highlighted row either by index with setSelected or by looking up a
 * stop with setSelectData. getView compares each position with that stored index. Rows are
 * recycled through a ViewHolder kept in each view's tag.
 */
package com.dordero.lishuitransit.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.data.BusStopData;
import com.dordero.lishuitransit.data.FavData;

import java.util.Iterator;
import java.util.List;

public class BusPointAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts at -1, which matches no position, so no row is highlighted until a selection is made.
     */
    private int selected = -1;

    /**
     * Null until setDatas is called; getCount then reports 0, so no rows are asked for.
     */
    List<BusStopData> mItems = null;

    /*Data just inheritor FevData*/
    public static class BusPoint extends FavData {
        public String info;
    }

    public BusPointAdapter(Context context) {
        this.context = context;
    }

    public void setDatas(List<BusStopData> list) {
        // Keeps the caller's list object itself, so later edits to that list change what the rows
        // show.
        mItems = list;
    }

    /**
     *
     * @param data
     * @return the chosen item index. If not in set, the last index (-1 for an empty set)
     */
    public int setSelectData(BusStopData data){
        int i =-1;
        for(BusStopData item:mItems){
            i++;
            // Matches by reference, not equals, so an equal but distinct stop is not found; with
            // three stops and no match, i ends at 2 and the last row gets highlighted.
            if(item==data){
                break;
            }
        }
        this.selected=i;
        return i;
    }

    public int getSelected() {
        return selected;
    }

    /**
     * @param i a number between list's size,or it will not work
     */
    public void setSelected(int i){
        this.selected = i;
    }

    @Override
    public int getCount() {
        return (mItems == null) ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < mItems.size()) {
            return mItems.get(position);
        }
        return null;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LinearLayout.inflate(context, R.layout.adapter_buspoint, null);
            holder = new ViewHolder();
            holder.bk = (LinearLayout) convertView.findViewById(R.id.id_buspoint_bk);
            holder.img = (ImageView) convertView.findViewById(R.id.bikeshare_img);
            holder.name = (TextView) convertView.findViewById(R.id.bikeshare_name);
            holder.info = (TextView) convertView.findViewById(R.id.bikeshare_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BusStopData st = mItems.get(position);
        holder.img.setBackgroundResource(R.drawable.busstation_icon);
        holder.name.setText(st.name);
        holder.info.setText(st.info);

        // Both branches set the frame, so a recycled view that was highlighted is reset when it is
        // reused for another position.
        if (position == selected) {
            holder.bk.setBackgroundResource(R.drawable.lovebike_float_frame_d);
        } else {
            holder.bk.setBackgroundResource(R.drawable.lovebike_float_frame);
        }
        return convertView;
    }

    static class ViewHolder {
        public LinearLayout bk;
        public ImageView img;
        public TextView name;
        public TextView info;
    }
}
