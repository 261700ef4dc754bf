/*
 * Turns one TransferData route into an ordered list of steps and shows each step as a row whose
 * layout depends on the step type. initLine builds the steps from the route's firstLine and
 * optional secondLine stop lists. The order is a start marker, a walk to the first stop, boarding,
 * a ride count and alighting, then the same for a transfer, then a walk to the destination and an
 * end marker. The constructor and setLine both call it, so the steps follow the current route.
 * getView inflates a fresh row for each step.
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
import com.dordero.lishuitransit.data.TransferData;

import java.util.ArrayList;
import java.util.List;

public class RouteDetialAdapter extends BaseAdapter {
    private Context context;
    private TransferData line;
    /**
     * Created once in the constructor and afterwards only cleared and refilled by initLine.
     */
    private List<StepData> listData;

    class StepData {
        int type;
        //0 walk
        //1 bus ride
        //2 metro ride
        //3 station start
        //4 station end
        //5 start
        //6 destination
        String name;
    }

    public RouteDetialAdapter(Context context, TransferData line) {
        this.context = context;
        this.line = line;
        listData = new ArrayList<>();
        initLine();
    }

    public void setLine(TransferData line) {
        this.line = line;
        initLine();
    }

    private void initLine() {
        // Cleared first so setLine does not append to the previous route's steps; a null route or
        // an empty firstLine leaves zero steps.
        listData.clear();
        if (this.line == null || this.line.firstLine == null || this.line.firstLine.size() == 0)
            return;
        {
            StepData data = new StepData();
            data.type = 5;
            listData.add(data);
        }


        // The first ride is added only for two or more stops; a one-stop firstLine with no second
        // line gives just start, walk to end and destination, three rows.
        if (this.line.firstLine.size() > 1) {
            {
                StepData data = new StepData();
                data.type = 0;
                data.name = "步行至" + this.line.firstLine.get(0).stopName;
                listData.add(data);
            }
            {
                StepData data = new StepData();
                data.type = 3;
                data.name = this.line.firstLine.get(0).stopName + "乘坐" + this.line.firstLine.get(0).lineName + "公交线";
                listData.add(data);
            }
            {
                StepData data = new StepData();
                data.type = 1;
                // The ride count is stops minus one, e.g. six stops on firstLine give 乘坐5站.
                data.name = "乘坐" + (line.firstLine.size() - 1) + "站";
                listData.add(data);
            }
            {
                StepData data = new StepData();
                data.type = 4;
                data.name = this.line.firstLine.get(this.line.firstLine.size() - 1).stopName + "站下车";
                listData.add(data);
            }

        }


        // A transfer also needs at least two stops and adds three steps with no walk between
        // lines, e.g. a firstLine of 4 stops and a secondLine of 3 give 1 + 4 + 3 + 1 + 1 = 10
        // rows.
        if (line.secondLine != null && line.secondLine.size() > 1) {

            {
                StepData data = new StepData();
                data.type = 3;
                data.name = "转乘" + this.line.secondLine.get(0).lineName;
                listData.add(data);
            }
            {
                StepData data = new StepData();
                data.type = 1;
                data.name = "乘坐" + (line.secondLine.size() - 1) + "站";
                listData.add(data);
            }
            {
                StepData data = new StepData();
                data.type = 4;
                data.name = this.line.secondLine.get(this.line.secondLine.size() - 1).stopName + "站下车";
                listData.add(data);
            }

        }
        {
            // The closing walk and the destination marker are added whenever firstLine has at
            // least one stop.
            StepData data = new StepData();
            data.type = 0;
            data.name = "步行至终点";
            listData.add(data);
        }
        {
            StepData data = new StepData();
            data.type = 6;
            listData.add(data);
        }

    }


    @Override
    public int getCount() {
        return listData == null ? 0 : this.listData.size();
    }


    @Override
    public Object getItem(int position) {
        return listData == null || position < 0 || position >= this.listData.size() ? null : this.listData.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView name;
        ImageView icon;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Layouts differ by type, so a fresh row is inflated on each call and convertView is not
        // reused; the holder is never stored in a tag.
        StepData step = this.listData.get(position);
        ViewHolder holder = new ViewHolder();
        switch (step.type) {
            case 0: {
                convertView = View.inflate(context, R.layout.adapter_routedetial_walk, null);
                holder.name = (TextView) convertView.findViewById(R.id.id_routedetial_name);
                holder.name.setText(step.name);
                break;
            }

            // Types 1 and 2 share the ride layout; only type 2 replaces its icon with the metro
            // image.
            case 1: {
                convertView = View.inflate(context, R.layout.adapter_routedetial_car, null);
                holder.name = (TextView) convertView.findViewById(R.id.id_routedetial_name);
                holder.name.setText(step.name);
                break;
            }
            case 2: {
                convertView = View.inflate(context, R.layout.adapter_routedetial_car, null);
                holder.name = (TextView) convertView.findViewById(R.id.id_routedetial_name);
                holder.icon = (ImageView) convertView.findViewById(R.id.id_routedetial_icon);
                holder.name.setText(step.name);
                holder.icon.setImageResource(R.drawable.routeplan_icon_metro);
                break;
            }

            case 3: {
                convertView = View.inflate(context, R.layout.adapter_routedetial_stationstart, null);
                holder.name = (TextView) convertView.findViewById(R.id.id_routedetial_name);
                holder.name.setText(step.name);
                break;
            }


            case 4: {
                convertView = View.inflate(context, R.layout.adapter_routedetial_stationend, null);
                holder.name = (TextView) convertView.findViewById(R.id.id_routedetial_name);
                holder.name.setText(step.name);
                break;
            }

            // Types 5 and 6 share the start layout; type 6 swaps the icon for the destination
            // image, and both pass a null name to setText.
            case 5: {
                convertView = View.inflate(context, R.layout.adapter_routedetial_start, null);
                holder.name = (TextView) convertView.findViewById(R.id.id_routedetial_name);
                holder.name.setText(step.name);
                break;
            }

            case 6: {
                convertView = View.inflate(context, R.layout.adapter_routedetial_start, null);
                holder.name = (TextView) convertView.findViewById(R.id.id_routedetial_name);
                holder.icon = (ImageView) convertView.findViewById(R.id.id_routedetial_icon);
                holder.name.setText(step.name);
                holder.icon.setImageResource(R.drawable.routeplan_dest);
                break;
            }
            default: {
                break;
            }

        }
        return convertView;
    }
}
