/*
 * Shows map POI results as rows with a title and an address, and marks one selected row with a
 * tappable check icon. updateData replaces the list and selects the first row. appendData adds
 * more results and keeps the selection, and setSelected moves the selection; each of these redraws
 * the list. The hosting LocationSelectActivity receives clicks on the icon, whose tag carries the
 * row position.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.pinche.R;
import com.mireno.pinche.activity.LocationSelectActivity;

import java.util.List;

public class LocationAdapter extends TXAbsAdapter {

	public class ViewHolder {
		public TextView name;
		public TextView address;
		public ImageView ok;
	}

	private LocationSelectActivity activity;
	private List<PoiItem> poiItems;

	/**
	 * Defaults to 0, so the first row is selected until setSelected is called.
	 */
	private int selectedPos;
	private String currentLocation;
	
	public LocationAdapter(Context context) {
		super(context);
		// The context must be a LocationSelectActivity, or this cast throws ClassCastException.
		activity = (LocationSelectActivity) context;
	}

	@Override
	public int getCount() {
		return poiItems != null ? poiItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return poiItems != null ? poiItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getLayoutInflater().inflate(
					R.layout.location_list_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.txtName);
			holder.address = (TextView) convertView
					.findViewById(R.id.txtAddress);
			holder.ok = (ImageView) convertView.findViewById(R.id.txtOk);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PoiItem item = poiItems.get(position);
		// A POI whose title equals the stored current location gets the 我的位置 prefix.
		if (item.getTitle().equals(currentLocation)) {
		    holder.name.setText("[我的位置]" + item.getTitle());
		} else {
		    holder.name.setText(item.getTitle());
		}
		holder.address.setText(item.getSnippet());
		// The position tag lets the activity's click handler know which POI was confirmed. Other
		// rows use INVISIBLE, so they keep the icon's space.
		if (position == selectedPos) {
			holder.ok.setVisibility(View.VISIBLE);
			holder.ok.setOnClickListener(activity);
			holder.ok.setTag(Integer.valueOf(position));
		} else {
			holder.ok.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	public void updateData(List<PoiItem> items) {
		poiItems = items;
		selectedPos = 0;
		notifyDataSetChanged();
	}
	
	public void appendData(List<PoiItem> items) {
        if (poiItems == null) {
            poiItems = items;
        } else {
            // Adds into the list object passed in earlier, so that caller-owned list grows too.
            poiItems.addAll(items);
        }
        notifyDataSetChanged();
    }

	public void setSelected(int position) {
		selectedPos = position;
		notifyDataSetChanged();
	}

	/**
	 * Takes effect only on the next redraw, because no refresh is issued here.
	 */
	public void setCurrentLocation(String poiName) {
		currentLocation = poiName;
	}
}
