/*
 * Shows the user's own trips, binding each RouteBean to a recycled row and turning its numeric
 * status, plus a copy flag, into the label, colors and enabled state of one action button.
 * routeList is the only data: updateItems replaces it, appendItems extends it, and both call
 * notifyDataSetChanged. Row content also depends on the stored user_role: role 1 shows total and
 * free seats, a driver icon and the car number, any other role shows the seat count and nickname.
 * Button taps go to the hosting Context.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.R;
import com.mireno.pinche.model.RouteBean;
import com.mireno.pinche.util.DateUtil;
import com.mireno.pinche.util.Debug;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyRouteAdapter extends TXAbsAdapter {

	private ArrayList<RouteBean> routeList;
	public MyRouteAdapter(Context ctx) {
		super(ctx);
	}

	@Override
	public int getCount() {
		return routeList != null ? routeList.size(): 0;
	}

	@Override
	public Object getItem(int position) {
		return routeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the row's views, looked up once at inflation and reused through the view tag on later
	 * calls.
	 */
	public class ViewHolder{
		
		public TextView brand;
		public TextView startTime;
		public TextView bookSeat;
		public TextView startLocation;
		public TextView endLocation;
		public ImageView next;
		
		public ImageView imgName;
		public TextView name;
		public TextView price;
		public TextView seat;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		RouteBean bean = routeList.get(position);
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// views found once; otherwise the holder saved in the tag is reused.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = getLayoutInflater().inflate(R.layout.item_my_route, null);
			holder.startTime = (TextView) convertView.findViewById(R.id.txtStartTime);;
			holder.bookSeat = (TextView) convertView.findViewById(R.id.txtBookSeat);
			holder.startLocation = (TextView) convertView.findViewById(R.id.txtStartLocation);
			holder.endLocation = (TextView) convertView.findViewById(R.id.txtEndLocation);
			holder.next = (ImageView) convertView.findViewById(R.id.imgNext);
			holder.imgName = (ImageView) convertView.findViewById(R.id.imgName);
			holder.name = (TextView) convertView.findViewById(R.id.txtName);
			holder.price = (TextView) convertView.findViewById(R.id.txtPrice);
			holder.seat = (TextView) convertView.findViewById(R.id.txtSeat);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// stime is epoch seconds, scaled by 1000 to milliseconds for Date; a non-numeric string
		// makes parseLong throw.
		holder.startTime.setText(DateUtil.date2Str(new Date(Long.parseLong(bean.stime)*1000))); 
		// With a city, the address reads city, area and place title; only when scity is empty is
		// the province put in front, e.g. empty scity gives sprovince+sarea+spoi_title.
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
		holder.price.setText(bean.price+"元");
		// The role is read through TXShareFileUtil with 0 as the default, and only value 1 takes
		// the driver-style row.
		if(TXShareFileUtil.getInstance().getInt("user_role",0) == 1){
			holder.seat.setText(bean.seat_count_num+"座余"+bean.seats);
			holder.imgName.setBackgroundResource(R.drawable.icon_driver);
			// An empty car number shows a placeholder instead of a blank field; car_num must be
			// non-null since length() is called on it.
			if(bean.car_num.length() == 0){
				holder.name.setText("暂无");
			}else{
				holder.name.setText(bean.car_num);
			}
			
		}else{
			// Other roles show the seat count with a unit suffix and the nickname, with the same
			// placeholder when it is empty.
			holder.seat.setText(bean.seats+"个");
			if(bean.nickname.length() == 0){
				holder.name.setText("暂无");
			}else{
				holder.name.setText(bean.nickname);
			}
		}
		
		// With copy set, the only difference from the else branch is that copy "1" with status 0
		// gives a disabled waiting label instead of the enabled edit button; every other status
		// maps the same way in both branches.
		if(!TextUtils.isEmpty(bean.copy)){
			if(bean.copy.equals("1") && Integer.valueOf(bean.status) == 0){
				holder.bookSeat.setText("等待接单");
				holder.bookSeat.setBackgroundResource(R.color.white);
				holder.bookSeat.setTextColor(getContext().getResources().getColor(R.color.color_999999));
				holder.bookSeat.setEnabled(false);
			}else if(Integer.valueOf(bean.status) == 0){
				holder.bookSeat.setText("修改行程");
				holder.bookSeat.setBackgroundResource(R.color.color_main);
				holder.bookSeat.setTextColor(getContext().getResources().getColor(R.color.white));
				holder.bookSeat.setEnabled(true);
			}else if(Integer.valueOf(bean.status) == 1){
				holder.bookSeat.setText("待处理");
				holder.bookSeat.setBackgroundResource(R.color.white);
				holder.bookSeat.setTextColor(getContext().getResources().getColor(R.color.color_ff4639));
				holder.bookSeat.setEnabled(false);
			}else if(Integer.valueOf(bean.status) == 2){
				holder.bookSeat.setText("待处理");
				holder.bookSeat.setBackgroundResource(R.color.white);
				holder.bookSeat.setTextColor(getContext().getResources().getColor(R.color.color_ff4639));
				holder.bookSeat.setEnabled(false);
			}else if(Integer.valueOf(bean.status) == 3){
				holder.bookSeat.setText("待评价");
				holder.bookSeat.setBackgroundResource(R.color.white);
				holder.bookSeat.setTextColor(getContext().getResources().getColor(R.color.color_ff8400));
				holder.bookSeat.setEnabled(false);
			}else if(Integer.valueOf(bean.status) == 4){
				holder.bookSeat.setText("已完成");
				holder.bookSeat.setBackgroundResource(R.color.white);
				holder.bookSeat.setTextColor(getContext().getResources().getColor(R.color.color_main));
				holder.bookSeat.setEnabled(false);
			}else if(Integer.valueOf(bean.status) == 5 || Integer.valueOf(bean.status) == 6 || Integer.valueOf(bean.status) == 7){
				holder.bookSeat.setText("已关闭");
				holder.bookSeat.setBackgroundResource(R.color.white);
				holder.bookSeat.setTextColor(getContext().getResources().getColor(R.color.color_999999));
				holder.bookSeat.setEnabled(false);
			}
		}else{
			// Without copy, status alone picks the button state, using the same table as the copy
			// branch minus its waiting case.
			if(Integer.valueOf(bean.status) == 0){
				holder.bookSeat.setText("修改行程");
				holder.bookSeat.setBackgroundResource(R.color.color_main);
				holder.bookSeat.setTextColor(getContext().getResources().getColor(R.color.white));
				holder.bookSeat.setEnabled(true);
			}else if(Integer.valueOf(bean.status) == 1){
				holder.bookSeat.setText("待处理");
				holder.bookSeat.setBackgroundResource(R.color.white);
				holder.bookSeat.setTextColor(getContext().getResources().getColor(R.color.color_ff4639));
				holder.bookSeat.setEnabled(false);
			}else if(Integer.valueOf(bean.status) == 2){
				holder.bookSeat.setText("待处理");
				holder.bookSeat.setBackgroundResource(R.color.white);
				holder.bookSeat.setTextColor(getContext().getResources().getColor(R.color.color_ff4639));
				holder.bookSeat.setEnabled(false);
			}else if(Integer.valueOf(bean.status) == 3){
				holder.bookSeat.setText("待评价");
				holder.bookSeat.setBackgroundResource(R.color.white);
				holder.bookSeat.setTextColor(getContext().getResources().getColor(R.color.color_ff8400));
				holder.bookSeat.setEnabled(false);
			}else if(Integer.valueOf(bean.status) == 4){
				holder.bookSeat.setText("已完成");
				holder.bookSeat.setBackgroundResource(R.color.white);
				holder.bookSeat.setTextColor(getContext().getResources().getColor(R.color.color_main));
				holder.bookSeat.setEnabled(false);
			}else if(Integer.valueOf(bean.status) == 5 || Integer.valueOf(bean.status) == 6 || Integer.valueOf(bean.status) == 7){
				holder.bookSeat.setText("已关闭");
				holder.bookSeat.setBackgroundResource(R.color.white);
				holder.bookSeat.setTextColor(getContext().getResources().getColor(R.color.color_999999));
				holder.bookSeat.setEnabled(false);
			}
		}
		
		// The hosting Context is cast to View.OnClickListener, so the adapter must be built with a
		// Context that implements it or this throws ClassCastException; the position tag lets that
		// listener tell which row was tapped.
		holder.bookSeat.setOnClickListener((View.OnClickListener) this.getContext());
		holder.bookSeat.setTag(position);
		return convertView;
	}
	
	/**
	 * Replaces the data by reference. A previous list object other than items is cleared first,
	 * so any other holder of it sees it empty. null leaves zero rows.
	 */
	public void updateItems(ArrayList<RouteBean> items){
		if(items != null){
			Debug.o(new Exception(), "items.size = " + items.size());
		}
		// The old list is cleared only when it is a different object, so a caller passing the same
		// list back keeps its contents.
		if(routeList != null && routeList != items){
			routeList.clear();
		}
		routeList = items;
		notifyDataSetChanged();
	}
	
	/**
	 * Appends to the current list, creating it on first use, so paged loading can begin without a
	 * prior updateItems call.
	 */
	public void appendItems(List<RouteBean> items){
		if(items != null){
			Debug.o(new Exception(), "items.size = " + items.size());
		}
		if(routeList == null){
			routeList = new ArrayList<RouteBean>();
		}
		routeList.addAll(items);
		Debug.o(new Exception(), "routeList.size = " + routeList.size());
		notifyDataSetChanged();
	}
}
