/*
 * Feeds a ListView with saved trips, two lines per end of the trip. setData keeps the caller's
 * list by reference. getView reuses or inflates a row and caches its four text views in a
 * ViewHolder. Each area line is built by join from the city, district and address fields.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.pinche.R;
import com.mireno.pinche.model.CommonlyRouteBean;

import java.util.ArrayList;

/**
 * Saved trips: start and end place, each with its city and district.
 */
public class CommonlyRouteListAdapter extends TXAbsAdapter {

    private ArrayList<CommonlyRouteBean.CommonlyTrip> list;

    public CommonlyRouteListAdapter(Context context) {
        super(context);
    }

    /**
     * Stores the reference only. A redraw has to be triggered elsewhere.
     */
    public void setData(ArrayList<CommonlyRouteBean.CommonlyTrip> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.item_commonly_route, parent, false);
            holder = new ViewHolder();
            holder.start = (TextView) convertView.findViewById(R.id.txtRouteStart);
            holder.startArea = (TextView) convertView.findViewById(R.id.txtRouteStartArea);
            holder.end = (TextView) convertView.findViewById(R.id.txtRouteEnd);
            holder.endArea = (TextView) convertView.findViewById(R.id.txtRouteEndArea);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CommonlyRouteBean.CommonlyTrip trip = list.get(position);
        holder.start.setText(trip.spoi_title);
        // For example, city "Hangzhou", district "" and address "Road 1" give "Hangzhou Road 1",
        // because the empty district is skipped.
        holder.startArea.setText(join(trip.scity, trip.sarea, trip.spoi_address));
        holder.end.setText(trip.epoi_title);
        holder.endArea.setText(join(trip.ecity, trip.earea, trip.epoi_address));
        return convertView;
    }

    /**
     * Concatenates the non-null, non-empty parts in argument order, with single spaces between
     * them. If every part is null or empty, the result is an empty string rather than null.
     */
    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null && part.length() > 0) {
                // A space is added only before a part that follows an earlier one, so there is
                // never a leading or trailing space.
                sb.append(sb.length() > 0 ? " " : "").append(part);
            }
        }
        return sb.toString();
    }

    static class ViewHolder {
        TextView start;
        TextView startArea;
        TextView end;
        TextView endArea;
    }
}
