/*
 * Lists label entries by name in item_complain rows and tracks a single selected position, where
 * -1 means none is selected. setSelectedPosition redraws the list, and getView shows the active
 * check icon only on the selected row.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.pinche.R;
import com.mireno.pinche.model.LabelBean.Lable;

import java.util.ArrayList;

public class ComplainAdapter extends TXAbsAdapter {

	private ArrayList<Lable> list;
	/**
	 * Public and read directly by getView; writing it directly skips the redraw that
	 * setSelectedPosition performs.
	 */
	public int selectPosiion = -1;
	
	public ComplainAdapter(Context ctx) {
		super(ctx);
	}
	
	public void setData(ArrayList<Lable> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null ? list.get(position) : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Redraws only when the position actually changes, so choosing the same row again does
	 * nothing.
	 */
	public void setSelectedPosition(int aPosition) {
		if (aPosition != selectPosiion) {
			selectPosiion = aPosition;
			notifyDataSetChanged();
		}
	}
	
	public int getSelectedPosition() {
		return selectPosiion;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Lable bean = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getLayoutInflater().inflate(
					R.layout.item_complain, null);
			holder.txtlableName = (TextView) convertView
					.findViewById(R.id.txtlableName);
			holder.imgSelectertState = (ImageView) convertView
					.findViewById(R.id.imgSelectertState);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.txtlableName.setText(bean.name);		
		// Both branches set the icon and its visibility, because a recycled row may come from the
		// previously selected position.
		if (selectPosiion == position) {
		    holder.imgSelectertState.setVisibility(View.VISIBLE);
            holder.imgSelectertState.setImageResource(R.drawable.icon_identity_selected_act);
		} else {
		    holder.imgSelectertState.setImageResource(R.drawable.icon_identity_selected);
		    holder.imgSelectertState.setVisibility(View.GONE);
		}

		return convertView;
	}

	public class ViewHolder {
		public TextView txtlableName;
		public ImageView imgSelectertState;
	}

}
