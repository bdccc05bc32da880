/*
 * Backs a list of trip offers on a car owner route. Each row shows the departure time, start and
 * end addresses, price, seats left, a partly hidden plate number and a "预定座位" button. updateItems
 * replaces the data and appendItems adds a page, and each triggers notifyDataSetChanged. Clicks on
 * the button go to the hosting Context, which must implement View.OnClickListener. The row
 * position stored as the button's tag tells that handler which LineRouteBean was tapped.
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
import com.mireno.pinche.model.LineRouteListBean;
import com.mireno.pinche.util.DateUtil;
import com.mireno.pinche.util.Debug;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CarOwnerLineRouteListAdapter extends TXAbsAdapter {

    /**
     * Null until the first update or append; getCount returns 0 in the meantime.
     */
    private List<LineRouteListBean.LineRouteBean> list;


    public CarOwnerLineRouteListAdapter(Context ctx) {
        super(ctx);
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final LineRouteListBean.LineRouteBean routeBean = list.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = getLayoutInflater().inflate(R.layout.item_carowner_line_route, null);
            viewHolder.startTime = (TextView) convertView.findViewById(R.id.txtStartTime);// 出发时间
            viewHolder.bookSeat = (TextView) convertView.findViewById(R.id.txtBookSeat);// 预定座位
            viewHolder.startLocation = (TextView) convertView.findViewById(R.id.txtStartLocation);// 起始点
            viewHolder.endLocation = (TextView) convertView.findViewById(R.id.txtEndLocation);// 终点地址
            viewHolder.next = (ImageView) convertView.findViewById(R.id.imgNext);
            viewHolder.txtCarNum = (TextView)convertView.findViewById(R.id.txtCarNum);
            viewHolder.price = (TextView) convertView.findViewById(R.id.txtPrice);
            viewHolder.seat = (TextView) convertView.findViewById(R.id.txtSeat);
            viewHolder.imgName = (ImageView)convertView.findViewById(R.id.imgName);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // stime holds epoch seconds as text, and multiplying by 1000 gives the milliseconds Date
        // expects, so "60" becomes 60000 ms. A non-numeric stime throws NumberFormatException out
        // of getView.
        viewHolder.startTime.setText(DateUtil.date2Str(new Date(Long.parseLong(routeBean.stime) * 1000)));
        // With no city, the province is put in front so the address still names a region. When a
        // city is present, the province is left out.
        if (TextUtils.isEmpty(routeBean.scity)) {
            viewHolder.startLocation.setText(routeBean.sprovince + routeBean.scity + routeBean.sarea + routeBean.spoi_title);
        } else {
            viewHolder.startLocation.setText(routeBean.scity+ routeBean.sarea + routeBean.spoi_title);
        }
        if (TextUtils.isEmpty(routeBean.ecity)) {
            viewHolder.endLocation.setText(routeBean.eprovince + routeBean.ecity + routeBean.earea + routeBean.epoi_title);
        } else {
            viewHolder.endLocation.setText(routeBean.ecity + routeBean.earea + routeBean.epoi_title);
        }
        viewHolder.bookSeat.setText("预定座位");
        viewHolder.price.setText(routeBean.price+"元");
        viewHolder.seat.setText(routeBean.seat_count_num+"座余"+routeBean.seats);
        viewHolder.imgName.setBackgroundResource(R.drawable.icon_driver);
        if(routeBean.car_num.length()==0){
        	viewHolder.txtCarNum.setText("暂无");
        }else{
        	// Keeps the first three characters, puts "**" in place of the fourth and fifth, then
        	// appends the rest, so "ABCDEFG" becomes "ABC**FG". The first substring ends at length
        	// minus (length minus 3), which is always 3, so car_num needs at least five characters
        	// or substring throws.
        	viewHolder.txtCarNum.setText(routeBean.car_num.substring(0,routeBean.car_num.length()-routeBean.car_num.substring(3).length())+"**"+routeBean.car_num.substring(5));
        }
        
        

        // The listener is the Context cast to View.OnClickListener. A Context that does not
        // implement it throws ClassCastException on the first row bound.
        viewHolder.bookSeat.setOnClickListener((View.OnClickListener)getContext());
        // Set on every bind, because a recycled row would otherwise still carry the position of
        // the row it showed before.
        viewHolder.bookSeat.setTag(position);

        return convertView;
    }

    /**
     * Caches the row's child views in the row's tag, so rebinding a recycled row needs no
     * findViewById.
     */
    public class ViewHolder {
        public TextView startTime;      // 出发时间
        public TextView startLocation;  // 起点地址
        public TextView endLocation;    // 终点地址
        public TextView bookSeat;       // 预定座位
        public ImageView next;
        public TextView brand;
        public TextView price;
        public TextView seat;
        public TextView txtCarNum;
        public ImageView imgName;
    }

    /**
     * The previous list is cleared in place before being replaced, so a list handed over earlier
     * must not be reused; the same instance passed again is kept as it is.
     */
    public void updateItems(List<LineRouteListBean.LineRouteBean> items) {
        if (items != null) {
            Debug.o(new Exception(), "items.size = " + items.size());
        }
        if (this.list != null && this.list != items) {
            this.list.clear();
        }
        this.list = items;
        notifyDataSetChanged();
    }

    public void appendItems(List<LineRouteListBean.LineRouteBean> items) {
        if (items != null) {
            Debug.o(new Exception(), "items.size = " + items.size());
        }
        if (this.list == null) {
            this.list = new ArrayList<LineRouteListBean.LineRouteBean>();
        }
        this.list.addAll(items);
        Debug.o(new Exception(), "list.size = " + this.list.size());
        notifyDataSetChanged();
    }
}
