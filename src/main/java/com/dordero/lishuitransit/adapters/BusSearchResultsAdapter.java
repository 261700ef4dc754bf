/*
 * Shows search suggestions as list rows, each with a name, an info text and an icon picked by the
 * suggestion's type. setData supplies the list, and getCount, getItem and getData all treat a
 * missing list as empty. getView builds a fresh row on every call instead of reusing convertView,
 * and borrows RouteSearchAdapter's ViewHolder to hold the row's views.
 */
package com.dordero.lishuitransit.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.data.BusSearchSuggestion;

import java.util.List;

public class BusSearchResultsAdapter extends BaseAdapter {
    private Context context;
    private List<BusSearchSuggestion> suggestions;

    public BusSearchResultsAdapter(Context context) {
        this.context = context;

    }

    public void setData(List<BusSearchSuggestion> data) {
        suggestions = data;
    }

    /**
     * Returns null for a negative index, an index past the end or a missing list, so callers must
     * check the result.
     */
    public BusSearchSuggestion getData(int index) {
        if (index >= 0 && suggestions != null && suggestions.size() > index)
            return suggestions.get(index);
        else return null;
    }

    @Override
    public int getCount() {
        return suggestions == null ? 0 : suggestions.size();
    }


    @Override
    public Object getItem(int position) {
        return suggestions == null || position >= suggestions.size() ? null : suggestions.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The passed-in convertView is overwritten, so nothing is recycled; the lint suppression
        // above hides the warning for this.
        convertView = View.inflate(context, R.layout.adapter_transitsearch, null);
        RouteSearchAdapter.ViewHolder holder = new RouteSearchAdapter.ViewHolder();
        holder.name = (TextView) convertView.findViewById(R.id.id_routesearch_name);
        holder.addition = (TextView) convertView.findViewById(R.id.id_routesearch_addition);
        holder.type = (ImageView) convertView.findViewById(R.id.id_routesearch_type);
        convertView.setTag(holder);

        BusSearchSuggestion suggestion = getData(position);
        if (suggestion == null) {
            convertView = null;
        } else {
            holder.name.setText(suggestion.name);
            holder.addition.setText(suggestion.info);
            // Type 0 gets the bus-line icon, 1 the bus-station icon and 3 the bike icon; any other
            // value, 2 included, falls to the generic point icon.
            if (suggestion.type == 0) {
                holder.type.setBackgroundResource(R.drawable.routeplan_busline);
            } else if (suggestion.type == 1) {
                holder.type.setBackgroundResource(R.drawable.routeplan_bustation);
            } else if (suggestion.type == 3) {
                holder.type.setBackgroundResource(R.drawable.routeplan_bike);
            } else {
                holder.type.setBackgroundResource(R.drawable.routeplan_poi);
            }

        }
        return convertView;
    }
}
