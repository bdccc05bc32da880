/*
 * Binds RouteBean trips into item_route rows that show departure time, start and end addresses,
 * price, seats, car number and a reserve button. updateItems swaps in a new list, and appendItems
 * adds a page to the held list; both redraw the list. Each button sends its clicks to the hosting
 * RouteMatchingActivity and carries its row position in its tag. The button text and the car icon
 * depend on the user_role value stored in TXShareFileUtil.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.R;
import com.mireno.pinche.activity.RouteMatchingActivity;
import com.mireno.pinche.model.RouteBean;
import com.mireno.pinche.util.DateUtil;
import com.mireno.pinche.util.Debug;

import java.util.ArrayList;
import java.util.Date;

public class MatchingRouteAdapter extends TXAbsAdapter {

	/**
	 * Public and shared with callers. getCount treats null as empty, while getItem and getView
	 * index into it directly.
	 */
	public ArrayList<RouteBean> routeBeanList;
	
	public RouteMatchingActivity context;

	public MatchingRouteAdapter(Context ctx) {
		super(ctx);
		// The context must be a RouteMatchingActivity, which also serves as the reserve button's
		// click listener.
		context = (RouteMatchingActivity) ctx;
	}

	public void updateItems(ArrayList<RouteBean> items) {
		if (items != null) {
			Debug.o(new Exception(), "items.size = " + items.size());
		}
		if (routeBeanList != null && routeBeanList != items) {
			// A previously held list other than items is emptied in place before the reference
			// is replaced. Any other holder of that list sees it empty too.
			routeBeanList.clear();
		}
		routeBeanList = items;
		notifyDataSetChanged();
	}

	public void appendItems(ArrayList<RouteBean> items) {
		if (items != null) {
			Debug.o(new Exception(), "items.size = " + items.size());
		}
		// The first append creates the list, so appending works even before any updateItems call.
		// Later appends grow the same list object, which may be one a caller passed to
		// updateItems.
		if (routeBeanList == null) {
			routeBeanList = new ArrayList<RouteBean>();
		}
		routeBeanList.addAll(items);
		Debug.o(new Exception(), "routeList.size = " + routeBeanList.size());
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return routeBeanList == null ? 0 : routeBeanList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return routeBeanList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int posstion, View convertView, ViewGroup parent) {
		RouteBean routeBean = routeBeanList.get(posstion);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getLayoutInflater().inflate(R.layout.item_route, null);
			holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
			holder.txtStartPoint = (TextView) convertView.findViewById(R.id.txtStartPoint);
			holder.txtEndPoint = (TextView) convertView.findViewById(R.id.txtEndPoint);
			holder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
			holder.txtSeats = (TextView) convertView.findViewById(R.id.txtSeats);
			holder.txtCarNumber = (TextView) convertView.findViewById(R.id.txtCarNumber);
			holder.btnReserveSeat = (Button) convertView.findViewById(R.id.btnReserveSeat);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// stime is in seconds. An unparsable value is printed, and the time text is cleared
			// for this row.
			holder.txtTime.setText(DateUtil.date2Str(new Date(Long.parseLong(routeBean.stime) * 1000)));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			holder.txtTime.setText("");
		}
		
		// With no city, the province is put in front so the start still shows a region; otherwise
		// the text begins at the city. The start address also includes stowns, while the end
		// address below does not.
		if (TextUtils.isEmpty(routeBean.scity)) {
		    holder.txtStartPoint.setText(routeBean.sprovince + routeBean.scity + routeBean.sarea + routeBean.stowns + routeBean.spoi_address + routeBean.spoi_title);
		} else {
		    holder.txtStartPoint.setText(routeBean.scity + routeBean.sarea + routeBean.stowns + routeBean.spoi_address + routeBean.spoi_title);
		}
		
		
		if (TextUtils.isEmpty(routeBean.ecity)) {
		    holder.txtEndPoint.setText(routeBean.eprovince + routeBean.ecity + routeBean.earea + routeBean.epoi_address + routeBean.epoi_title);
		} else {
		    holder.txtEndPoint.setText(routeBean.ecity + routeBean.earea + routeBean.epoi_address + routeBean.epoi_title);
		}
		 
		// Example: price 30 shows as 30元, and seat_count_num 7 with seats 3 shows as 7座余3.
		holder.txtPrice.setText(routeBean.price + "元");
		holder.txtSeats.setText(routeBean.seat_count_num + "座余" + routeBean.seats);
		// An empty or null car number shows 暂无.
		if (TextUtils.isEmpty(routeBean.car_num)) {
		    holder.txtCarNumber.setText("暂无");
		} else {
		    holder.txtCarNumber.setText(routeBean.car_num);
		}
		
		// A user_role of 1 (the default is 0 when unset) switches the button text to 立即接单 and puts
		// the passenger icon to the left of the car number. Other roles keep the layout's own text
		// and drawable.
		if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 1) {
		    holder.btnReserveSeat.setText("立即接单");
		    holder.txtCarNumber.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.icon_passenger) , null, null, null);
		}
		
		// The position tag lets the activity's click handler find the matching route in
		// routeBeanList.
		holder.btnReserveSeat.setOnClickListener(context);
		holder.btnReserveSeat.setTag(Integer.valueOf(posstion));
		
		return convertView;
	}
	
	class ViewHolder {
	    TextView txtTime;
        TextView txtStartPoint;
        TextView txtEndPoint;
        TextView txtPrice;
        TextView txtSeats;
        TextView txtCarNumber;
        Button btnReserveSeat;
	}

}
