/*
 * Shows map POI search results. The part of each title that matches the search keyword is colored
 * red, and the row at the selected position is marked. Callers set the keyword with setKeyword
 * before rows are drawn, and supply results through updateData or appendData. setSelectedPosition
 * and clear refresh the list when they change it.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.pinche.R;
import com.mireno.pinche.util.Debug;

import java.util.List;

public class PoiAdapter extends TXAbsAdapter {

	private List<PoiItem> poiItems;
	private String keyword;

	public class ViewHolder {

		public TextView name;
		public TextView address;
		public ImageView ok;
		public ImageView imgSelectertState;
	}

	/**
	 * -1 means no row is selected, since no position equals it.
	 */
	public int selectPosiion = -1;

	public PoiAdapter(Context ctx) {

		super(ctx);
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

	public void setSelectedPosition(int position) {

		// Redraws only when the selection actually changes.
		if (position != selectPosiion) {

			selectPosiion = position;
			notifyDataSetChanged();
		}
	}

	public int getSelectedPosition() {

		return selectPosiion;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {

			holder = new ViewHolder();

			convertView = getLayoutInflater().inflate(
					R.layout.location_list_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.txtName);
			holder.address = (TextView) convertView
					.findViewById(R.id.txtAddress);
			holder.ok = (ImageView) convertView.findViewById(R.id.txtOk);

			holder.imgSelectertState = (ImageView) convertView
					.findViewById(R.id.imgSelectertState);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();

		}

		PoiItem item = poiItems.get(position);

		String name = item.getTitle();

		// keyword must be set first, or contains(null) throws. Only the first match is colored.
		// For example, title "Central Park" with keyword "Park" gives start 8 and end 12. An empty
		// keyword matches at 0 and gives a zero-length span.
		if (name.contains(keyword)) {

			int start = name.indexOf(keyword);
			int end = start + keyword.length();

			SpannableString spanStr = new SpannableString(item.getTitle());

			ForegroundColorSpan foreColorSpan = new ForegroundColorSpan(
					Color.RED);

			Debug.o(new Exception(), "start = " + start + ", end = " + end);

			spanStr.setSpan(foreColorSpan, start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.name.setText(spanStr);

		} else {
			holder.name.setText(name);
		}

		// The OK icon is always hidden, and the selection icon is always shown, so the selection
		// icon marks the current choice.
		holder.ok.setVisibility(View.GONE);

		holder.imgSelectertState.setVisibility(View.VISIBLE);

		if (selectPosiion == position) {

			holder.imgSelectertState
					.setImageResource(R.drawable.icon_identity_selected_act);

		} else {

			holder.imgSelectertState
					.setImageResource(R.drawable.icon_identity_selected);

		}

		holder.address.setText(item.getSnippet());

		return convertView;
	}

	public void updateData(List<PoiItem> datas) {

		// The list is kept by reference and is not copied.
		this.poiItems = datas;

		notifyDataSetChanged();
	}

	public void appendData(List<PoiItem> datas) {

		// With no current list, the passed list is adopted, so later appends add to the caller's
		// list.
		if (this.poiItems == null) {

			this.poiItems = datas;

		} else {

			this.poiItems.addAll(datas);

		}

		notifyDataSetChanged();
	}

	public void clear() {

		// The list is emptied in place before the reference is dropped. The view refreshes only if
		// a list was present.
		if (this.poiItems != null) {

			this.poiItems.clear();
			this.poiItems = null;

			notifyDataSetChanged();
		}
	}

	public void setKeyword(String keyword) {

		this.keyword = keyword;
	}

}
