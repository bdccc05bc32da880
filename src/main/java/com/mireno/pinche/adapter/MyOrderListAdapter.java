/*
 * Backs a list of orders with one list field that updateItems replaces and appendItems grows, each
 * ending with notifyDataSetChanged so the view asks again for getCount and getView. getView
 * inflates the row layout only when no recycled view is given, caches its text views in a
 * ViewHolder kept as the view's tag, then fills order number, status label, start and end address
 * and creation time from the bean at that position.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.pinche.R;
import com.mireno.pinche.model.MyOrderBean;
import com.mireno.pinche.util.DateUtil;
import com.mireno.pinche.util.Debug;

import java.util.ArrayList;
import java.util.Date;

public class MyOrderListAdapter extends TXAbsAdapter {

	private ArrayList<MyOrderBean> list;
	
	public MyOrderListAdapter(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Replaces the data. A previous list object other than items is emptied first, so anyone
	 * still holding it sees it cleared. Passing null leaves the adapter with zero rows.
	 */
	public void updateItems(ArrayList<MyOrderBean> items){
		if(items != null){
			Debug.o(new Exception(), "items.size = " + items.size());
		}
		if(list != null && list != items){
			list.clear();
		}
		list = items;
		notifyDataSetChanged();
	}

	/**
	 * Adds items to the end of the current list, creating an empty list first if none is set, so a
	 * page can be appended before any updateItems call.
	 */
	public void appendItems(ArrayList<MyOrderBean> items){
		if(items != null){
			Debug.o(new Exception(), "items.size = " + items.size());
		}
		if(list == null){
			list = new ArrayList<MyOrderBean>();
		}
		list.addAll(items);
		Debug.o(new Exception(), "list.size = " + list.size());
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows, so the view shows nothing before data arrives.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null ? list.get(position): 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds the row's text views so a recycled row skips repeated findViewById lookups.
	 */
	public class ViewHolder{
		public TextView txtOrderNumber;
		public TextView txtOrderStatus;
		public TextView txtStartAddress;
		public TextView txtEndAddress;
		public TextView txtOrderTime;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		MyOrderBean bean = list.get(position);
		if(convertView == null){
			holder = new ViewHolder();
			convertView = getLayoutInflater().inflate(R.layout.item_my_order, null);
			holder.txtOrderNumber = (TextView) convertView.findViewById(R.id.txtOrderNumber);
			holder.txtOrderStatus = (TextView) convertView.findViewById(R.id.txtOrderStatus);
			holder.txtStartAddress = (TextView) convertView.findViewById(R.id.txtStartAddress);
			holder.txtEndAddress = (TextView) convertView.findViewById(R.id.txtEndAddress);
			holder.txtOrderTime = (TextView) convertView.findViewById(R.id.txtOrderTime);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.txtOrderNumber.setText("订单号码："+bean.orderid);
		
		// Status codes "0" through "3" each map to a fixed label; status is compared with equals,
		// so it must be non-null.
		if(bean.status.equals("0")){
			holder.txtOrderStatus.setText("待处理");
		}else if(bean.status.equals("1")){
			holder.txtOrderStatus.setText("待评价");
		}else if(bean.status.equals("2")){
			holder.txtOrderStatus.setText("已完成");
		}else if(bean.status.equals("3")){
			holder.txtOrderStatus.setText("已关闭");
		}
		holder.txtStartAddress.setText(bean.sprovince+bean.scity+bean.sarea+bean.spoi_title);
		holder.txtEndAddress.setText(bean.eprovince+bean.ecity+bean.earea+bean.epoi_title);
		// ctime holds epoch seconds; multiplying by 1000 gives the milliseconds Date expects, e.g.
		// "1500000000" becomes 1500000000000, and a non-numeric string makes parseLong throw.
		holder.txtOrderTime.setText("订单时间："+DateUtil.date2Str(new Date(Long.parseLong(bean.ctime)*1000))); 
		return convertView;
	}

}
