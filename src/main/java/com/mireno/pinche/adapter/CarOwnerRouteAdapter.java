/*
 * Lists a car owner's published routes, with one RouteBean per row showing departure time, start
 * and end address, price, remaining seats and a masked plate number. The fragment given to the
 * constructor handles clicks on each row's "预定座位" text. It finds the row from the position stored
 * in that view's tag. updateItems replaces the data and appendItems adds a page; both refresh the
 * list.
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
import com.mireno.pinche.fragment.CarOwnerRouteFragment;
import com.mireno.pinche.model.RouteBean;
import com.mireno.pinche.util.DateUtil;
import com.mireno.pinche.util.Debug;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CarOwnerRouteAdapter extends TXAbsAdapter {
	private List<RouteBean> routeList;
	/**
	 * A single fragment instance receives the booking clicks from every row.
	 */
	private CarOwnerRouteFragment carOwnerRouteFragment;
	
	
	public CarOwnerRouteAdapter(Context ctx, CarOwnerRouteFragment carOwnerRouteFragment) {
        super(ctx);
        this.carOwnerRouteFragment = carOwnerRouteFragment;
    }
	
	@Override
	public int getCount() {
		return routeList != null ? routeList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return routeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 ViewHolder viewHolder;
	        final RouteBean routeBean = routeList.get(position);
	        if (convertView == null) {
	            viewHolder = new ViewHolder();
	            convertView = getLayoutInflater().inflate(R.layout.carowner_route_list_item, null);
	            viewHolder.startTime = (TextView) convertView.findViewById(R.id.txtStartTime);// 出发时间
	            viewHolder.bookSeat = (TextView) convertView.findViewById(R.id.txtBookSeat);// 预定座位
	            viewHolder.startLocation = (TextView) convertView.findViewById(R.id.txtStartPoint);// 起始点
	            viewHolder.endLocation = (TextView) convertView.findViewById(R.id.txtEndPoint);// 终点地址
	            viewHolder.next = (ImageView) convertView.findViewById(R.id.imgNext);
	            viewHolder.name = (TextView)convertView.findViewById(R.id.txtName);
	            viewHolder.price = (TextView) convertView.findViewById(R.id.txtPrice);
	            viewHolder.brand = (TextView) convertView.findViewById(R.id.txtBrand);
	            viewHolder.seat = (TextView) convertView.findViewById(R.id.txtSeat);
	            convertView.setTag(viewHolder);
	        } else {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	        // stime is epoch seconds as text, scaled by 1000 to the milliseconds Date takes, so
	        // "60" gives 60000 ms. A non-numeric value throws NumberFormatException out of
	        // getView.
	        viewHolder.startTime.setText(DateUtil.date2Str(new Date(Long.parseLong(routeBean.stime) * 1000)));
			// The province is shown only when the city is empty, so the address still names a
			// region.
			if(TextUtils.isEmpty(routeBean.scity)){
				viewHolder.startLocation.setText(routeBean.sprovince+routeBean.scity+routeBean.sarea+routeBean.spoi_title);
			}else{
				viewHolder.startLocation.setText(routeBean.scity+routeBean.sarea+routeBean.spoi_title);
			}
			if(TextUtils.isEmpty(routeBean.ecity)){
				viewHolder.endLocation.setText(routeBean.eprovince+routeBean.ecity+routeBean.earea+routeBean.epoi_title);
			}else{
				viewHolder.endLocation.setText(routeBean.ecity+routeBean.earea+routeBean.epoi_title);
			}
			
			viewHolder.price.setText(routeBean.price+"元");
			// A null or empty plate shows "暂无" instead of a masked number.
			if(!TextUtils.isEmpty(routeBean.car_num)){
				if(routeBean.car_num.length()==0){
		        	viewHolder.brand.setText("暂无");
		        }else{
		        	// Keeps the first three characters, replaces the fourth and fifth with "**"
		        	// and appends the rest, so "ABCDEFG" shows as "ABC**FG". The end index works
		        	// out to 3 for any length, and substring(5) needs at least five characters.
		        	viewHolder.brand.setText(routeBean.car_num.substring(0,routeBean.car_num.length()-routeBean.car_num.substring(3).length())+"**"+routeBean.car_num.substring(5));
		        }
			}else{
				viewHolder.brand.setText("暂无");
			}
			
			// Total seats, then "座余", then free seats: 4 and 2 give "4座余2".
			viewHolder.seat.setText(routeBean.seat_count_num+"座"+"余"+routeBean.seats);
			viewHolder.bookSeat.setText("预定座位");
			viewHolder.bookSeat.setOnClickListener(carOwnerRouteFragment);
	        // Rewritten on every bind, since a recycled row would otherwise report the position of
	        // the row it showed before.
	        viewHolder.bookSeat.setTag(position);

	        return convertView;
	}
	
	public class ViewHolder {
        public TextView startTime;      // 出发时间
        public TextView startLocation;  // 起点地址
        public TextView endLocation;    // 终点地址
        public TextView bookSeat;       // 预定座位
        public ImageView next;
        public TextView name;			// 车主昵称
        public TextView brand;			// 车牌号
        public TextView price;		
        public TextView seat;
    }
	
	/**
	 * 更新数据
	 */
	 public void updateItems(List<RouteBean> items) {
        if (items != null) {
            Debug.o(new Exception(), "items.size = " + items.size());
        }
        // The old list is cleared in place (unless it is items), so a list given earlier must not
        // be reused after being replaced.
        if (this.routeList != null && this.routeList != items) {
            this.routeList.clear();
        }
        this.routeList = items;
        notifyDataSetChanged();
    }
	 
	/**
	 * 加载更多数据
	 */
	public void appendItems(List<RouteBean> items) {
        if (items != null) {
            Debug.o(new Exception(), "items.size = " + items.size());
        }
        // A first page can arrive before any update, so an empty list is created to append into.
        if (this.routeList == null) {
            this.routeList = new ArrayList<RouteBean>();
        }
        // items must not be null here, or addAll throws NullPointerException.
        this.routeList.addAll(items);
        Debug.o(new Exception(), "routeList.size = " + this.routeList.size());
        notifyDataSetChanged();
    }

}
