/*
 * Lists passenger lines, each row showing a start-to-end city and area pair with its trip count.
 * lineList is the only state: updateItems replaces it by reference, appendItems extends it,
 * creating it when absent, and each calls notifyDataSetChanged so rows are rebuilt through getView
 * with a tag-cached ViewHolder.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.pinche.R;
import com.mireno.pinche.model.PassengerLineListBean.PassengerLineBean;
import com.mireno.pinche.util.Debug;

import java.util.ArrayList;
import java.util.List;

public class PassengerLineAdapter extends TXAbsAdapter {

	private List<PassengerLineBean> lineList;
	public PassengerLineAdapter(Context ctx) {
		super(ctx);
	}

	@Override
	public int getCount() {
		return lineList != null ? lineList.size(): 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null rather than throwing when no list is set.
		return lineList != null ? lineList.get(position): null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder{
		public TextView txtLine;
		public TextView txtNums;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		PassengerLineBean bean = lineList.get(position);
		if(convertView == null){
			holder = new ViewHolder();
			convertView = getLayoutInflater().inflate(R.layout.passenger_line_list_item, null);
			holder.txtLine = (TextView) convertView.findViewById(R.id.txtLine);
			holder.txtNums = (TextView) convertView.findViewById(R.id.txtNums);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txtNums.setText("行程条数"+bean.num+"条");
		// Start and end are joined by a hyphen, e.g. scity+sarea, then "-", then ecity+earea; the
		// province is not shown.
		holder.txtLine.setText(bean.scity+bean.sarea+"-"+bean.ecity+bean.earea);
		return convertView;
	}
	
	/**
	 * Replaces the data by reference. An earlier list object other than items is cleared first,
	 * so other holders see it empty.
	 */
	public void updateItems(List<PassengerLineBean> items){
		if(items != null){
			Debug.o(new Exception(), "items.size = " + items.size());
		}
		if(lineList != null && lineList != items){
			lineList.clear();
		}
		lineList = items;
		notifyDataSetChanged();
	}
	
	/**
	 * Appends to the end of lineList, creating an empty list first if needed, so a later page
	 * follows the earlier rows.
	 */
	public void appendItems(List<PassengerLineBean> items){
		if(items != null){
			Debug.o(new Exception(), "items.size = " + items.size());
		}
		if(lineList == null){
			lineList = new ArrayList<PassengerLineBean>();
		}
		lineList.addAll(items);
		Debug.o(new Exception(), "routeList.size = " + lineList.size());
		notifyDataSetChanged();
	}
}
