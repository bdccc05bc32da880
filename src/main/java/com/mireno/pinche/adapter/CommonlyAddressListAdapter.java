/*
 * Feeds a ListView with saved addresses, one row per CommonlyAddress. setData stores the caller's
 * list and getCount reads its size. getView fills a freshly inflated or recycled row through a
 * ViewHolder kept in the row's tag.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.pinche.R;
import com.mireno.pinche.model.CommonlyAddress;

import java.util.ArrayList;

/**
 * Saved addresses: label and full address, with the item's own icon when it has one.
 */
public class CommonlyAddressListAdapter extends TXAbsAdapter {

    private ArrayList<CommonlyAddress> list;

    public CommonlyAddressListAdapter(Context context) {
        super(context);
    }

    /**
     * Only the reference is kept, not a copy, so later edits to the caller's list appear on the
     * next layout. Nothing here tells the list view to redraw.
     */
    public void setData(ArrayList<CommonlyAddress> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list reads as an empty list, so no rows are requested before setData has been
        // called.
        return list == null ? 0 : list.size();
    }

    @Override
    public CommonlyAddress getItem(int position) {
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
            convertView = getLayoutInflater().inflate(R.layout.item_commonly_address, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.imgAddressIcon);
            holder.title = (TextView) convertView.findViewById(R.id.txtAddressTitle);
            holder.address = (TextView) convertView.findViewById(R.id.txtAddressDetail);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CommonlyAddress item = list.get(position);
        // An image value of 0 means the item has no icon of its own, so the default marker is
        // shown instead. Setting the icon on every bind also replaces the icon left behind by a
        // recycled row.
        holder.icon.setImageResource(item.image != 0 ? item.image : R.drawable.location_marker);
        holder.title.setText(item.poi_title);
        holder.address.setText(item.poi_address);
        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView address;
    }
}
