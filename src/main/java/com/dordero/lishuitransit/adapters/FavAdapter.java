/*
 * Lists the user's saved favourites from FavManager, both bus stops on a line and bike-share
 * stations, and offers a mode for choosing several at once to delete. updataDatas takes the list
 * from FavManager, and setState switches rows between showing status texts and showing a check
 * button. Clicks on that button, and selectAll, set each item's checked flag; delete then removes
 * the flagged items from FavManager and from the adapter's list. Changes to the mode or the flags
 * reach the screen only when rows are rebuilt through getView.
 */
package com.dordero.lishuitransit.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.data.FavData;
import com.dordero.lishuitransit.data.ShareBikeStation;
import com.dordero.lishuitransit.data.TransitData;
import com.dordero.lishuitransit.fav.FavManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FavAdapter extends BaseAdapter {
    private List<FavData> favlist = new ArrayList<>();
    private Context context;
    // 0 shows the state texts, anything else shows the selection check
    private int state = 0;

    class BusData extends FavData {
        String line;
        String station;
        String direction;
        String state1;
        String state2;
        boolean selected;
    }

    public FavAdapter(Context context) {
        this.context = context;
        updataDatas();
    }

    public void updataDatas() {
        // Assigns what getFavs returns without copying it here, so delete below works on that same
        // object.
        this.favlist = FavManager.getInstance().getFavs();
    }

    @Override
    public int getCount() {
        return favlist == null ? 0 : favlist.size();
    }


    @Override
    public Object getItem(int position) {
        return favlist == null ? null : favlist.get(position);
    }

    /**
     * Never returns null: a missing list or an out-of-range index yields a blank FavData.
     */
    public FavData getData(int index) {
        FavData data = new FavData();
        if (favlist != null) {
            if (index >= 0 && index < favlist.size())
                data = favlist.get(index);
        }
        return data;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView name;
        TextView addition;
        TextView stateOne;
        TextView stateTwo;
        Button check;
        LinearLayout stateLayout;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row, so the check state set below has to come from the item's
        // flag every time.
        convertView = View.inflate(context, R.layout.adapter_fav_content, null);
        final ViewHolder holder = new ViewHolder();
        holder.name = (TextView) convertView.findViewById(R.id.id_fav_name);
        holder.addition = (TextView) convertView.findViewById(R.id.id_fav_addition);
        holder.stateOne = (TextView) convertView.findViewById(R.id.id_fav_state1);
        holder.stateTwo = (TextView) convertView.findViewById(R.id.id_fav_state2);
        holder.check = (Button) convertView.findViewById(R.id.id_fav_check);

        holder.stateLayout = (LinearLayout) convertView.findViewById(R.id.id_fav_states);

        if (state == 0) {
            holder.stateLayout.setVisibility(View.VISIBLE);
            holder.check.setVisibility(View.GONE);
        } else {
            holder.stateLayout.setVisibility(View.GONE);
            holder.check.setVisibility(View.VISIBLE);
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the button and the item's checked flag together, so the flag that
                    // delete reads matches what the user saw; position and holder are final so
                    // this listener can capture them.
                    if (holder.check.isSelected()) {
                        holder.check.setSelected(false);
                        favlist.get(position).setChecked(false);
                    } else {
                        holder.check.setSelected(true);
                        favlist.get(position).setChecked(true);
                    }
                }
            });
        }

        convertView.setTag(holder);

        FavData fav = favlist.get(position);

        // The type code decides the cast: TYPE_BUSLINE items must be TransitData and
        // TYPE_BIKESHARE items ShareBikeStation; other types leave the row's texts as inflated.
        if (fav.getType() == FavData.TYPE_BUSLINE) {
            TransitData data = (TransitData) fav;

            holder.name.setText(data.stopName);
            holder.addition.setText(data.lineName);
            holder.stateOne.setText(data.addition);

            if (data.isChecked()) {
                holder.check.setSelected(true);
            } else {
                holder.check.setSelected(false);
            }

        } else if (fav.type == FavData.TYPE_BIKESHARE) {
            ShareBikeStation data = (ShareBikeStation) fav;
            // The name gets a rental-point suffix, and buy and sell feed the borrowable and
            // returnable counts, e.g. buy 5 and sell 3 give 可借5辆 and 可还3辆.
            holder.name.setText(data.getName() + "租赁点");
            holder.addition.setText(data.getAddition());
            holder.stateTwo.setText("可还" + data.sell + "辆");
            holder.stateOne.setText("可借" + data.buy + "辆");
            if (data.isChecked()) {
                holder.check.setSelected(true);
            } else {
                holder.check.setSelected(false);
            }
        }


        return convertView;
    }


    public void setState(int state) {
        this.state = state;
    }

    /**
     * Only sets the flags; the check buttons change once the rows are rebuilt.
     */
    public void selectAll(boolean selected) {
        for (FavData data : this.favlist) {
            data.setChecked(selected);
        }
    }

    public void delete() {
        Iterator<FavData> iterator = this.favlist.iterator();
        List<FavData> listTemp = new ArrayList<>();
        // One pass splits the items: checked ones go to FavManager.removeFav and unchecked ones
        // are kept in order, e.g. A checked, B, C checked removes A and C and leaves [B].
        while (iterator.hasNext()) {
            FavData data = iterator.next();
            if (!data.isChecked()) {
                listTemp.add(data);
            } else {
                FavManager.getInstance().removeFav(data);
            }
        }
        // The list is cleared and refilled instead of being reassigned, so FavManager's list object
        // stays in use and in step with the delete; a reload beside the delete could undo it.
        this.favlist.clear();
        this.favlist.addAll(listTemp);
    }
}
