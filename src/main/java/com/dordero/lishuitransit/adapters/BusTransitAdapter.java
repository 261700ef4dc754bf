/*
 * Lists the bus lines that pass the stop held as currentStop in the Common singleton, showing each
 * line's direction icon, name, direction name and a live status. updataDatas rebuilds the list
 * from currentStop.lines and keeps only the lines for which Common has a downloaded copy. It runs
 * in the constructor and has to be called again when the current stop or the downloads change.
 * getView then draws each cached line, choosing its status text and icons from the line's
 * eventType.
 */
package com.dordero.lishuitransit.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.data.BusLineData;
import com.dordero.lishuitransit.data.Common;

import java.util.ArrayList;
import java.util.List;

public class BusTransitAdapter extends BaseAdapter {
    private Context context;

    private List<BusLineData> mItemDatas;

    private static int[] mBusSitResId = {R.drawable.bus_change_x, R.drawable.bus_change_l, R.drawable.bus_change_r};

    public BusTransitAdapter(Context context) {
        this.context = context;
        updataDatas();
    }

    public void updataDatas() {
        // A new list is built on each call, and lines without a downloaded copy are skipped, so a
        // position here need not match the same index in currentStop.lines.
        mItemDatas = new ArrayList<>();
        List<BusLineData> datas = Common.getInstance().currentStop.lines;
        if (datas != null) {
            for (BusLineData line : datas) {
                BusLineData cachedLine = Common.getInstance().getBuslineDownloaded(line.ID);
                if (cachedLine != null) {
                    mItemDatas.add(cachedLine);
                }
            }
        }
    }


    @Override
    public int getCount() {
        return mItemDatas == null ? 0 : mItemDatas.size();
    }


    @Override
    public Object getItem(int position) {
        return mItemDatas == null ? null : mItemDatas.get(position);
    }

    /**
     * Never returns null: a missing list or an out-of-range index yields a blank BusLineData, e.g.
     * index 5 with three lines gives an empty object rather than an exception.
     */
    public BusLineData getData(int index) {
        BusLineData data = new BusLineData();
        if (mItemDatas != null) {
            if (index >= 0 && index < mItemDatas.size())
                data = mItemDatas.get(index);
        }
        return data;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so the visibility resets
        // below start from the layout's defaults.
        convertView = View.inflate(context, R.layout.adapter_bussit_item, null);
        ViewHolder holder = new ViewHolder();
        holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_icon);
        holder.tvName = (TextView) convertView.findViewById(R.id.item_name);
        holder.tvName2 = (TextView) convertView.findViewById(R.id.item_addpend1);
        holder.ivIcon2 = (ImageView) convertView.findViewById(R.id.id_bussititeminfo_icon);
        holder.tvName3 = (TextView) convertView.findViewById(R.id.id_bussititeminfo_name);
        holder.tvNameX = (TextView) convertView.findViewById(R.id.id_bussititeminfo_xname);
        holder.tvNameX2 = (TextView) convertView.findViewById(R.id.id_bussititeminfo_xname2);
        convertView.setTag(holder);

        // direction -1..1 maps to the icon table index 0..2
        int iconIndex = mItemDatas.get(position).direction + 1;
        // A direction outside -1..1 gives an index outside the table, e.g. direction 2 gives 3,
        // and the icon is then left as the layout sets it.
        if (iconIndex >= 0 && iconIndex < mBusSitResId.length)
            holder.ivIcon.setBackgroundResource(mBusSitResId[iconIndex]);
        holder.tvName.setText(mItemDatas.get(position).name);
        holder.tvName2.setText(mItemDatas.get(position).directionName);

        // The extra texts are hidden and the status icon and text are shown first, so only
        // eventType 3 needs to swap them.
        holder.tvNameX.setVisibility(View.GONE);
        holder.tvNameX2.setVisibility(View.GONE);

        holder.ivIcon2.setVisibility(View.VISIBLE);
        holder.tvName3.setVisibility(View.VISIBLE);

        int eventType = mItemDatas.get(position).eventType;
        // -1 shows a stopped-running text, 0 a no-information text, 1 arriving and 2 arrived (both
        // with the voice icon), and 4 a no-real-time-service text; any other value leaves the
        // status as inflated.
        if (eventType == -1) {
            holder.tvName3.setText("停止运行");
            holder.ivIcon2.setBackgroundResource(R.drawable.bus_stop);
        } else if (eventType == 0) {
            holder.tvName3.setText("暂无信息");
            holder.ivIcon2.setBackgroundResource(R.drawable.bus_x);
        } else if (eventType == 1) {
            holder.tvName3.setText("即将进站");
            holder.ivIcon2.setBackgroundResource(R.drawable.bus_voice);
        } else if (eventType == 2) {
            holder.tvName3.setText("已进站");
            holder.ivIcon2.setBackgroundResource(R.drawable.bus_voice);
        } else if (eventType == 3) {
            // Shows the line's info text in the first extra field; the second extra field is made
            // visible but keeps the layout's own text.
            holder.tvNameX.setVisibility(View.VISIBLE);
            holder.tvNameX2.setVisibility(View.VISIBLE);
            holder.ivIcon2.setVisibility(View.GONE);
            holder.tvName3.setVisibility(View.GONE);
            holder.tvNameX.setText(mItemDatas.get(position).info);
        } else if (eventType == 4) {
            holder.tvName3.setText("无实时服务");
            holder.ivIcon2.setBackgroundResource(R.drawable.bus_serve);
        }
        return convertView;
    }

    static class ViewHolder {

        public ImageView ivIcon;
        public ImageView ivIcon2;
        public TextView tvName;
        public TextView tvName2;
        public TextView tvName3;
        public TextView tvNameX;
        public TextView tvNameX2;
    }
}
