/*
 * Feeds a list of comments into rows inflated from item_evaluate, each showing the comment's
 * month, star score, text and labels. The caller passes the usable width to the constructor and
 * the data through setData. getView reuses row views through ViewHolder and rebuilds the label
 * area on every bind. It wraps labels into horizontal LinearLayouts whose measured widths must fit
 * within screenWidth minus 32dp.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.pinche.R;
import com.mireno.pinche.model.CommentListBean.CommentBean;
import com.mireno.pinche.util.AndroidUtil;
import com.mireno.pinche.util.DateUtil;
import com.mireno.pinche.view.RatingBar;

import java.util.ArrayList;
import java.util.Date;

public class CommentListAdapter extends TXAbsAdapter {

	private ArrayList<CommentBean> list;
	private DisplayMetrics metric;
	/**
	 * Width in pixels that label rows are wrapped against; it is set once, in the constructor.
	 */
	private int screenWidth;

	public CommentListAdapter(Context ctx, int screenWidth) {
		super(ctx);
		this.screenWidth = screenWidth;
	}
	
	/**
	 * Only stores the reference and issues no refresh, so the caller calls notifyDataSetChanged
	 * after setting or changing the data.
	 */
	public void setData(ArrayList<CommentBean> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// With no list this returns the boxed Integer 0 rather than a CommentBean.
		return list != null ? list.get(position) : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentBean bean = list.get(position);
		ViewHolder holder;
		// A new row is inflated and its child views are cached in a ViewHolder kept as the tag. A
		// recycled row gets its holder back from the tag, so every field below is set again on
		// each bind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getLayoutInflater()
					.inflate(R.layout.item_evaluate, null);
			holder.txtCommentDate = (TextView) convertView
					.findViewById(R.id.txtCommentDate);
			holder.starsRatingBar = (RatingBar) convertView
					.findViewById(R.id.starsRatingBar);
			holder.txtComment = (TextView) convertView
					.findViewById(R.id.txtComment);
			holder.linLabel = (LinearLayout) convertView
			        .findViewById(R.id.linLabel);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// ctime holds seconds since the epoch, so it is multiplied by 1000 for Date, and only year
		// and month are shown. A non-numeric ctime throws NumberFormatException here.
		holder.txtCommentDate.setText(DateUtil.date2Str(new Date(Long.parseLong(bean.ctime) * 1000), "yyyy-MM"));
		// Empty or null content hides the text view. The else branch makes it visible again,
		// because a recycled row may have been hidden earlier.
		if (TextUtils.isEmpty(bean.content)) {
		    holder.txtComment.setVisibility(View.GONE);
		} else {
		    holder.txtComment.setVisibility(View.VISIBLE);
		    holder.txtComment.setText(bean.content);
		}
		holder.starsRatingBar.setStar(Float.parseFloat(bean.star));
		
		// 添加标签
		holder.linLabel.removeAllViews();
		// Old label rows were removed just above because the container is reused. A null label
		// list leaves the area empty, and an empty list adds no row either, since rows are only
		// attached inside the loop.
		if (bean.labelidList != null) {
		    // Running width of the row being filled; each label counts its measured width plus
		    // 12dp.
		    int oneLineTotalLength = 0;
		    LinearLayout liner = new LinearLayout(getContext());
		    liner.setOrientation(LinearLayout.HORIZONTAL);
	        for (int i = 0; i < bean.labelidList.size(); i++) {
	            TextView txtLabel = new TextView(getContext());
	            txtLabel.setBackgroundResource(R.drawable.btn_green_border_selector);
	            txtLabel.setTextColor(getContext().getResources().getColor(R.color.color_0ec560));
	            txtLabel.setTextSize(12);
	            txtLabel.setGravity(Gravity.CENTER);
	            int btnHeight = AndroidUtil.dip2px(getContext(), 20);
	            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	                    LinearLayout.LayoutParams.WRAP_CONTENT, btnHeight);
	            params.leftMargin = AndroidUtil.dip2px(getContext(), 6);
	            params.topMargin = AndroidUtil.dip2px(getContext(), 6);
	            params.bottomMargin = AndroidUtil.dip2px(getContext(), 6);
	            txtLabel.setText(bean.labelidList.get(i).name);
	            int w = MeasureSpec.makeMeasureSpec(0,
	                    MeasureSpec.UNSPECIFIED); // 父控件不对我们做限制
	            int h = MeasureSpec.makeMeasureSpec(0,
	                    MeasureSpec.UNSPECIFIED); // 父控件不对我们做限制
	            txtLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	            // Measuring with UNSPECIFIED specs gives the label's natural width before it is
	            // attached, which is the width the wrap test below needs.
	            txtLabel.measure(w, h);
	            int tempWidth = txtLabel.getMeasuredWidth();
	            oneLineTotalLength += tempWidth + AndroidUtil.dip2px(getContext(), 12);
	            // Example with 3px per dp and screenWidth 1080: the limit is 1080 - 96 = 984.
	            // Labels 300px wide bring the total to 336, 672, then 1008, so the third label
	            // starts a new row, and that row's total restarts at 336.
	            if (oneLineTotalLength < screenWidth - AndroidUtil.dip2px(getContext(), 16) * 2) {
	                liner.addView(txtLabel, params);
	            } else {
	                // The filled row is attached and a fresh row takes this label. If the very
	                // first label already reaches the limit, the still-empty first row is attached
	                // before it.
	                holder.linLabel.addView(liner);
	                liner = new LinearLayout(getContext());
	                liner.setOrientation(LinearLayout.HORIZONTAL);
	                oneLineTotalLength = tempWidth + AndroidUtil.dip2px(getContext(), 6) * 2;
	                liner.addView(txtLabel, params);
	            }
	            // The last row is attached only here, after the final label has been placed.
	            if (i == bean.labelidList.size() - 1) {
	                holder.linLabel.addView(liner);
	            }
            }
		}
		return convertView;
	}
	

	/**
	 * Sets margins on v only when its layout params are MarginLayoutParams; otherwise nothing
	 * changes. requestLayout makes the new margins take effect.
	 */
	public static void setMargins (View v, int l, int t, int r, int b) {
	    if (v.getLayoutParams() instanceof MarginLayoutParams) {
	        MarginLayoutParams p = (MarginLayoutParams) v.getLayoutParams();
	        p.setMargins(l, t, r, b);
	        v.requestLayout();
	    }
	}

	public class ViewHolder {
		public RatingBar starsRatingBar;
		public TextView txtCommentDate;
		public TextView txtComment;
		public LinearLayout linLabel;
	}

}
