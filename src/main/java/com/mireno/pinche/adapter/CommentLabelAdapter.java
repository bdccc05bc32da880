/*
 * Shows comment labels for rating a car owner and lets the user toggle several of them.
 * switchSelected flips one row's selected state and refreshes the list. getView paints selected
 * labels green with white text and the others with a border and grey text, and getSelectedIds
 * hands back the chosen row positions.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.pinche.R;
import com.mireno.pinche.model.CommentLabelListBean;

import java.util.ArrayList;

/**
 * 点评车主标签内容
 */
public class CommentLabelAdapter extends TXAbsAdapter {

    private ArrayList<CommentLabelListBean.CommentLabelBean> list;
	private int pos;
    // selected positions, stored as strings
    private ArrayList<String> selectedPositions = new ArrayList<String>();

    public CommentLabelAdapter(Context context) {
        super(context);
    }

    public void setData(ArrayList<CommentLabelListBean.CommentLabelBean> list) {
        this.list = list;
    }

    public void switchSelected(int pos) {
        // Entries are Strings compared with equals, so remove takes out the matching entry rather
        // than treating the value as an index. Toggling row 3 twice adds "3" and then removes it.
        if (selectedPositions.contains(String.valueOf(pos))) {
            selectedPositions.remove(String.valueOf(pos));
        } else {
            selectedPositions.add(String.valueOf(pos));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns the Integer 0 instead of null when no data has been set.
        return list != null ? list.get(i) : 0;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        CommentLabelListBean.CommentLabelBean bean = list.get(i);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = getLayoutInflater().inflate(R.layout.item_comment_label, null);
            holder.txtLable = (TextView) convertView.findViewById(R.id.txtLable);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The label carries its row position as a tag for whatever handles its clicks.
        holder.txtLable.setTag(i);
        holder.txtLable.setText(bean.name);
        if (selectedPositions.contains(String.valueOf(i))) {
            holder.txtLable.setBackgroundResource(R.drawable.label_green_bg);
            holder.txtLable.setTextColor(getContext().getResources().getColor(R.color.white));
        } else {
            holder.txtLable.setBackgroundResource(R.drawable.label_border_bg);
            holder.txtLable.setTextColor(getContext().getResources().getColor(R.color.color_999999));
        }
        return convertView;
    }

    public ArrayList<String> getSelectedIds() {
        // Returns the live list, not a copy. Later toggles show up in it, and changes made by the
        // caller alter what getView highlights.
        return selectedPositions;
    }

    public class ViewHolder {
        public TextView txtLable;
    }

}
