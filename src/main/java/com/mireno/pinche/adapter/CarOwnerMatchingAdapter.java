/*
 * Shows passenger trip requests matched to a route, with one row per PassengerRouteBean giving
 * time, start and end address, price, seat count and nickname. The Context passed in must be a
 * RouteMatchingActivity. It receives every click on a row's reserve button, and the button carries
 * its row position as a tag. Data arrives through setDataList (no refresh), updateItems (replace
 * and refresh) or appendItems (add a page and refresh). When the stored user role is 1, the button
 * text and nickname icon are changed for a car owner taking an order.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.R;
import com.mireno.pinche.activity.RouteMatchingActivity;
import com.mireno.pinche.model.PassengerRouteListBean;
import com.mireno.pinche.util.DateUtil;
import com.mireno.pinche.util.Debug;

import java.util.ArrayList;
import java.util.Date;

public class CarOwnerMatchingAdapter extends TXAbsAdapter {
	public ArrayList<PassengerRouteListBean.PassengerRouteBean> ownerBeanList;
	/**
	 * Cast from the constructor's Context, so any other kind of Context throws ClassCastException
	 * when the adapter is built.
	 */
	public RouteMatchingActivity context;
	
	public CarOwnerMatchingAdapter(Context ctx){
		super(ctx);
		context = (RouteMatchingActivity)ctx;
	}
	
	/**
	 * Only swaps the reference and does not notify the list. The caller has to call
	 * notifyDataSetChanged afterwards, or the list keeps using the old count.
	 */
	public void setDataList( ArrayList<PassengerRouteListBean.PassengerRouteBean> ownerBeanList){
		this.ownerBeanList = ownerBeanList;
	}
	
	 /**
     * 更新数据
     */
    public void updateItems(ArrayList<PassengerRouteListBean.PassengerRouteBean> items) {
        if (items != null) {
            Debug.o(new Exception(), "items.size = " + items.size());
        }
        if (this.ownerBeanList != null && this.ownerBeanList != items) {
            // The old list is emptied in place; the same instance passed back is kept as it is.
            this.ownerBeanList.clear();
        }
        this.ownerBeanList = items;
        notifyDataSetChanged();
    }

    /**
     * 加载更多数据
     */
    public void appendItems(ArrayList<PassengerRouteListBean.PassengerRouteBean> items) {
        if (items != null) {
            Debug.o(new Exception(), "items.size = " + items.size());
        }
        if (this.ownerBeanList == null) {
            this.ownerBeanList = new ArrayList<PassengerRouteListBean.PassengerRouteBean>();
        }
        // items must not be null here, or addAll throws NullPointerException.
        this.ownerBeanList.addAll(items);
        Debug.o(new Exception(), "ownerBeanList.size = " + this.ownerBeanList.size());
        notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return (ownerBeanList == null)? 0: ownerBeanList.size();
	}

	@Override
	public Object getItem(int position) {
		return ownerBeanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the data is replaced.
		return position;
	}

	@Override
	public View getView(int posstion, View convertView, ViewGroup parent) {
		 ViewHolder holder;
		 PassengerRouteListBean.PassengerRouteBean routeBean = ownerBeanList.get(posstion);
		 if(convertView == null){
			 holder = new ViewHolder();
			 convertView = getLayoutInflater().inflate(R.layout.item_route, null);
			 holder.txtTime = (TextView)convertView.findViewById(R.id.txtTime);
			 holder.txtStartPoint = (TextView)convertView.findViewById(R.id.txtStartPoint);
			 holder.txtEndPoint = (TextView)convertView.findViewById(R.id.txtEndPoint);
			 holder.txtPrice = (TextView)convertView.findViewById(R.id.txtPrice);
			 holder.txtSeats = (TextView)convertView.findViewById(R.id.txtSeats);
			 holder.txtCarNumber = (TextView)convertView.findViewById(R.id.txtCarNumber);
			 holder.btnReserveSeat = (Button)convertView.findViewById(R.id.btnReserveSeat);
			 convertView.setTag(holder);
		 }
		 else{
			 holder = (ViewHolder)convertView.getTag();
		 }
		 // stime is epoch seconds, scaled to ms. On a non-numeric value the exception is printed
		 // and the time text is cleared, so a recycled row does not keep its earlier time.
		 try {
			 holder.txtTime.setText(DateUtil.date2Str(new Date(Long.parseLong(routeBean.stime)*1000)));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			holder.txtTime.setText("");
		} 
		 // The address runs province (only when the city is empty), city, area, town and POI
		 // title, in that order.
		 if(TextUtils.isEmpty(routeBean.scity)){
			 holder.txtStartPoint.setText(routeBean.sprovince+routeBean.scity+routeBean.sarea+routeBean.stowns+routeBean.spoi_title);
		     }else{
				holder.txtStartPoint.setText(routeBean.scity+routeBean.sarea+routeBean.stowns+routeBean.spoi_title);
			}
			if(TextUtils.isEmpty(routeBean.ecity)){
				holder.txtEndPoint.setText(routeBean.eprovince+routeBean.ecity+routeBean.earea+routeBean.etowns+routeBean.epoi_title);
			}else{
				holder.txtEndPoint.setText(routeBean.ecity+routeBean.earea+routeBean.etowns+routeBean.epoi_title);
			}
			holder.txtPrice.setText(routeBean.price+"元");
			holder.txtSeats.setText(routeBean.seats+"个");
			holder.txtCarNumber.setText(routeBean.nickname);
			
			// role 1: car owner
			if(TXShareFileUtil.getInstance().getInt("user_role",0)==1){
				holder.btnReserveSeat.setText("立即接单");
				Drawable d = getContext().getResources().getDrawable(R.drawable.icon_passenger);
				// setCompoundDrawables draws nothing without bounds; using the intrinsic width and
				// height shows the icon at its natural size.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				holder.txtCarNumber.setCompoundDrawables(d, null, null, null);
			}
			holder.btnReserveSeat.setOnClickListener(context);
			// Rewritten on every bind so a recycled button reports the row it now shows to the
			// activity's click handler.
			holder.btnReserveSeat.setTag(posstion);
		 return convertView;
	}
	class ViewHolder {
		TextView txtTime; //时间
		TextView txtStartPoint;  //起始点
		TextView txtEndPoint;     //结束点
		TextView txtPrice;       //费用
		TextView txtSeats;
		TextView txtCarNumber;
		Button btnReserveSeat;       //预定座位
	}
}
