/*
 * Lists the trips on a chosen passenger line, each row with departure time, start and end address,
 * price, seat count, nickname and a fixed action button. The list field is the only data:
 * updateItems swaps it, appendItems grows it, and both call notifyDataSetChanged. Button taps go
 * to the hosting Context, which learns the row position from the button's tag.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.pinche.R;
import com.mireno.pinche.model.LineRouteListBean.LineRouteBean;
import com.mireno.pinche.util.DateUtil;
import com.mireno.pinche.util.Debug;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PassengerLineRouteListAdapter extends TXAbsAdapter {

	private List<LineRouteBean> list;
	public PassengerLineRouteListAdapter(Context ctx) {
		super(ctx);
	}

	@Override
	public int getCount() {
		return list != null ? list.size(): 0;
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this assumes a list has already been set.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder{
		public TextView brand;
		public TextView startTime;
		public TextView bookSeat;
		public TextView startLocation;
		public TextView endLocation;
		public ImageView next;
		public TextView txtName;
		public TextView price;
		public TextView seat;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		LineRouteBean bean = list.get(position);
		if(convertView == null){
			holder = new ViewHolder();
			convertView = getLayoutInflater().inflate(R.layout.item_passenger_line_route, null);
			holder.startTime = (TextView) convertView.findViewById(R.id.txtStartTime);;
			holder.bookSeat = (TextView) convertView.findViewById(R.id.txtBookSeat);
			holder.startLocation = (TextView) convertView.findViewById(R.id.txtStartLocation);
			holder.endLocation = (TextView) convertView.findViewById(R.id.txtEndLocation);
			holder.next = (ImageView) convertView.findViewById(R.id.imgNext);
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.price = (TextView) convertView.findViewById(R.id.txtPrice);
			holder.seat = (TextView) convertView.findViewById(R.id.txtSeat);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// stime holds epoch seconds, turned into milliseconds for Date by the multiplication by
		// 1000.
		holder.startTime.setText(DateUtil.date2Str(new Date(Long.parseLong(bean.stime)*1000))); 
		// The province is prefixed only when scity is empty, so a known city gives city, area and
		// place title alone.
		if(TextUtils.isEmpty(bean.scity)){
			holder.startLocation.setText(bean.sprovince+bean.scity+bean.sarea+bean.spoi_title);
		}else{
			holder.startLocation.setText(bean.scity+bean.sarea+bean.spoi_title);
		}
		if(TextUtils.isEmpty(bean.ecity)){
			holder.endLocation.setText(bean.eprovince+bean.ecity+bean.earea+bean.epoi_title);
		}else{
			holder.endLocation.setText(bean.ecity+bean.earea+bean.epoi_title);
		}
		// The button text is the same for every row; no status field is consulted here.
		holder.bookSeat.setText("立即接单");
		holder.price.setText(bean.price+"元");
		holder.seat.setText(bean.seats+"个");
		
		// nickname must be non-null since length() is called on it; an empty one shows a
		// placeholder.
		if(bean.nickname.length() == 0){
			holder.txtName.setText("暂无");
		}else{
			holder.txtName.setText(bean.nickname);
		}
		
		// The hosting Context must implement View.OnClickListener or this cast throws
		// ClassCastException; the position tag identifies the tapped row.
		holder.bookSeat.setOnClickListener((View.OnClickListener) this.getContext());
		holder.bookSeat.setTag(position);
		return convertView;
	}
	
	/**
	 * Replaces the data by reference and clears the earlier list object first, unless it is items.
	 */
	public void updateItems(List<LineRouteBean> items){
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
	 * Creates the list on first use and appends to its end, so rows from several pages stay in
	 * arrival order.
	 */
	public void appendItems(List<LineRouteBean> items){
		if(items != null){
			Debug.o(new Exception(), "items.size = " + items.size());
		}
		if(list == null){
			list = new ArrayList<LineRouteBean>();
		}
		list.addAll(items);
		Debug.o(new Exception(), "list.size = " + list.size());
		notifyDataSetChanged();
	}
}
