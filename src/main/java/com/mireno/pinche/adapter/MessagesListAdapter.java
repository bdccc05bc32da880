/*
 * Feeds the message list. setData keeps the caller's list by reference, and getView binds each
 * MessagesBean to a recycled or newly inflated row. Read state comes from two flags, and the time
 * field is passed through formatTime, which turns epoch seconds into a date string.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.pinche.R;
import com.mireno.pinche.model.MessageListBean;
import com.mireno.pinche.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Message centre rows: title, content and time; unread messages have a bold title and a dot.
 */
public class MessagesListAdapter extends TXAbsAdapter {

    private ArrayList<MessageListBean.MessagesBean> list;

    public MessagesListAdapter(Context context) {
        super(context);
    }

    public void setData(ArrayList<MessageListBean.MessagesBean> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.item_message, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.txtMsgTitle);
            holder.content = (TextView) convertView.findViewById(R.id.txtMsgContent);
            holder.time = (TextView) convertView.findViewById(R.id.txtMsgTime);
            holder.unread = convertView.findViewById(R.id.viewUnread);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MessageListBean.MessagesBean bean = list.get(position);
        // A message counts as read when either flag is "1". A null flag or any other value leaves
        // it unread, and calling equals on the literal cannot throw on null.
        boolean read = "1".equals(bean.isread) || "1".equals(bean.readed);
        holder.title.setText(bean.title);
        // Both the typeface and the dot are set on every bind because rows are recycled. INVISIBLE
        // keeps the dot's space, so read and unread rows stay aligned.
        holder.title.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
        holder.unread.setVisibility(read ? View.INVISIBLE : View.VISIBLE);
        holder.content.setText(bean.content);
        holder.time.setText(formatTime(bean.time));
        return convertView;
    }

    /**
     * time is epoch seconds; any other text is shown as it is.
     */
    private static String formatTime(String time) {
        // For example, "1500000000" becomes 1500000000000 ms and is formatted in the device time
        // zone as yyyy-MM-dd HH:mm. A null time makes parseLong throw NumberFormatException and so
        // yields "".
        try {
            return DateUtil.date2Str(new Date(Long.parseLong(time) * 1000));
        } catch (NumberFormatException e) {
            return time == null ? "" : time;
        }
    }

    static class ViewHolder {
        TextView title;
        TextView content;
        TextView time;
        View unread;
    }
}
