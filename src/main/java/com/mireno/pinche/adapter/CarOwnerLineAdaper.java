/*
 * Backs a list of car owner routes, with one row per CarOwnerLineBean showing its start and end
 * places and a vehicle count. updateItems replaces the data and appendItems adds a page. Both call
 * notifyDataSetChanged, so the list reads getCount and getView again.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.pinche.R;
import com.mireno.pinche.model.CarOwnerLineListBean;
import com.mireno.pinche.util.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * 车主路线列表adapter
 */
public class CarOwnerLineAdaper extends TXAbsAdapter {
    /**
     * Null until the first update or append, which getCount reports as zero rows.
     */
    private List<CarOwnerLineListBean.CarOwnerLineBean> lineList;
    
    
    public CarOwnerLineAdaper(Context ctx) {
        super(ctx);
    }
    
    @Override
	public int getCount() {
		return lineList != null ? lineList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return lineList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the data is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder viewHolder;
        final CarOwnerLineListBean.CarOwnerLineBean bean = lineList.get(position);
        // A row is inflated only when no recycled view is offered; otherwise the holder kept in
        // the tag spares the findViewById lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = getLayoutInflater().inflate(R.layout.carowner_line_list_item, null);
            viewHolder.txtLine = (TextView) convertView.findViewById(R.id.txtLine);
            viewHolder.txtNums = (TextView) convertView.findViewById(R.id.txtNums);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.txtNums.setText("顺车数量"+bean.host_count+"辆");
        // Joins each end's city and area with a dash: "AB"+"C" and "DE"+"F" give "ABC-DEF".
        viewHolder.txtLine.setText(bean.scity+bean.sarea+"-"+bean.ecity+bean.earea);
        
        return convertView;
	}
	
	public class ViewHolder {
        public TextView txtLine;
        public TextView txtNums;
    }
	
	public void updateItems(List<CarOwnerLineListBean.CarOwnerLineBean> items) {
        if (items != null) {
            Debug.o(new Exception(), "items.size = " + items.size());
        }
        // The previous list is cleared in place before it is replaced. A caller must not keep
        // using a list once it has been handed over. The same instance passed back is kept as it
        // is.
        if (this.lineList != null && this.lineList != items) {
            this.lineList.clear();
        }
        this.lineList = items;
        notifyDataSetChanged();
    }

    public void appendItems(List<CarOwnerLineListBean.CarOwnerLineBean> items) {
        if (items != null) {
            Debug.o(new Exception(), "items.size = " + items.size());
        }
        // A first page can arrive before any update, so an empty list is created to append into.
        if (this.lineList == null) {
            this.lineList = new ArrayList<CarOwnerLineListBean.CarOwnerLineBean>();
        }
        // items must not be null here, or addAll throws NullPointerException.
        this.lineList.addAll(items);
        Debug.o(new Exception(), "routeList.size = " + this.lineList.size());
        notifyDataSetChanged();
    }
}
