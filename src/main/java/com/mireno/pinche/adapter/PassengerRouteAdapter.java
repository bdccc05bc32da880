/*
 * Lists passenger route offers that a driver can accept. Each row shows departure time, start and
 * end places, price, nickname and seat count. The caller fills the list with updateItems, which
 * swaps in a new list, or appendItems, which adds to it; both refresh the view. Clicks on a row's
 * accept button go to the PassengerRouteFragment given to the constructor, with the row position
 * as the button's tag.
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
import com.mireno.pinche.fragment.PassengerRouteFragment;
import com.mireno.pinche.model.PassengerRouteListBean;
import com.mireno.pinche.util.DateUtil;
import com.mireno.pinche.util.Debug;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PassengerRouteAdapter extends TXAbsAdapter {

	/**
	 * Receives the accept-button clicks of every row, so it must implement View.OnClickListener.
	 */
	private PassengerRouteFragment passengerRouteFragment;

	private List<PassengerRouteListBean.PassengerRouteBean> routeList;

	public PassengerRouteAdapter(Context ctx, PassengerRouteFragment passengerRouteFragment) {

		super(ctx);

		this.passengerRouteFragment = passengerRouteFragment;

	}

	@Override
	public int getCount() {

		// Zero rows while no list has been set, so getView is only called once data exists.
		return routeList != null ? routeList.size() : 0;
	}

	@Override
	public Object getItem(int position) {

		return routeList != null ? routeList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PassengerRouteListBean.PassengerRouteBean routeBean = routeList.get(position);

		ViewHolder holder = null;

		if (convertView == null) {

			holder = new ViewHolder();

			convertView = getLayoutInflater().inflate(
					R.layout.passenger_route_list_item, null);

			holder.startTime = (TextView) convertView
					.findViewById(R.id.txtStartTime);

			holder.txtBookSeat = (TextView) convertView
					.findViewById(R.id.txtBookSeat);

			holder.startLocation = (TextView) convertView
					.findViewById(R.id.txtStartPoint);

			holder.endLocation = (TextView) convertView
					.findViewById(R.id.txtEndPoint);

			holder.next = (ImageView) convertView.findViewById(R.id.imgNext);

			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);

			holder.price = (TextView) convertView.findViewById(R.id.txtPrice);

			holder.seat = (TextView) convertView.findViewById(R.id.txtSeat);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();

		}

		// stime is a count of seconds, and Date wants milliseconds. For example, "1500000000"
		// becomes 1500000000000 ms. Non-numeric text throws NumberFormatException.
		holder.startTime.setText(DateUtil.date2Str(new Date(Long.parseLong(routeBean.stime) * 1000)));


		// With no start city, the province is put in front; otherwise the text begins with the
		// city.
		if (TextUtils.isEmpty(routeBean.scity)) {

			holder.startLocation.setText(routeBean.sprovince + routeBean.scity + routeBean.sarea + routeBean.spoi_title);

		} else {

			holder.startLocation.setText(routeBean.scity + routeBean.sarea + routeBean.spoi_title);

		}


		// The end place follows the same rule: the province is put in front only when the end city
		// is empty.
		if (TextUtils.isEmpty(routeBean.ecity)) {

			holder.endLocation.setText(routeBean.eprovince + routeBean.ecity + routeBean.earea + routeBean.epoi_title);

		} else {

			holder.endLocation.setText(routeBean.ecity + routeBean.earea + routeBean.epoi_title);

		}

		// The price gets a currency suffix, and the seat count below gets a counter suffix.
		holder.price.setText(routeBean.price + "元");

		// An empty nickname shows a placeholder; nickname must not be null.
		if (routeBean.nickname.length() == 0) {

			holder.txtName.setText("暂无");

		} else {

			holder.txtName.setText(routeBean.nickname);

		}

		holder.seat.setText(routeBean.seats + "个");

		holder.txtBookSeat.setText("立即接单");

		// The position tag lets the fragment find the route bean for the clicked row.
		holder.txtBookSeat.setOnClickListener(passengerRouteFragment);
		holder.txtBookSeat.setTag(Integer.valueOf(position));

		return convertView;
	}

	/**
	 * Replaces the list by reference. A previous list other than items is emptied in place first,
	 * so any other holder of that list sees it cleared. Passing null leaves the adapter with zero
	 * rows.
	 */
	public void updateItems(List<PassengerRouteListBean.PassengerRouteBean> items) {

		if (items != null) {

			Debug.o(new Exception(), "items.size = " + items.size());
		}

		// The identity check stops a caller who passes the current list back in from having it
		// emptied.
		if (this.routeList != null && this.routeList != items) {

			this.routeList.clear();

		}

		this.routeList = items;

		notifyDataSetChanged();
	}

	public void appendItems(List<PassengerRouteListBean.PassengerRouteBean> items) {

		if (items != null) {

			Debug.o(new Exception(), "items.size = " + items.size());
		}

		// A new list is made only when there is none yet. If the list came from updateItems,
		// addAll changes the caller's list in place.
		if (this.routeList == null) {

			this.routeList = new ArrayList<PassengerRouteListBean.PassengerRouteBean>();

		}

		// items must not be null here, since addAll(null) throws NullPointerException.
		this.routeList.addAll(items);

		Debug.o(new Exception(), "routeList.size = " + routeList.size());

		notifyDataSetChanged();
	}

	/**
	 * Cached child views of one row, kept in the row's tag.
	 */
	public class ViewHolder {

		public TextView startLocation;
		public TextView endLocation;
		public ImageView next;
		public TextView txtName;
		public TextView price;
		public TextView seat;
		public TextView startTime;
		public TextView txtBookSeat;
	}
}
