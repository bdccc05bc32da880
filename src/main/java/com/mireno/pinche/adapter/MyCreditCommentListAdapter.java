/*
 * Binds a user's received comments into item_user_comment rows that show the month, text, star
 * score and labels. Data comes in through setData, and the available width widthPixels comes in
 * through the constructor. getView reuses row views through ViewHolder and rebuilds the label area
 * on every bind. It wraps labels into horizontal rows whose widths must stay under widthPixels
 * minus 32dp.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.pinche.R;
import com.mireno.pinche.model.MyCreditCommentBean.MyCreditComment;
import com.mireno.pinche.util.AndroidUtil;
import com.mireno.pinche.util.DateUtil;
import com.mireno.pinche.view.RatingBar;

import java.util.ArrayList;
import java.util.Date;

public class MyCreditCommentListAdapter extends TXAbsAdapter {

	private ArrayList<MyCreditComment> list;
	private int widthPixels;

	public MyCreditCommentListAdapter(Context ctx, int widthPixels) {
		super(ctx);
		this.widthPixels = widthPixels;
	}
	
	/**
	 * Stores the reference without refreshing, so the caller calls notifyDataSetChanged after
	 * setting data.
	 */
	public void setData(ArrayList<MyCreditComment> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// With no list this returns the boxed Integer 0 instead of a comment.
		return list != null ? list.get(position) : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyCreditComment bean = list.get(position);
		ViewHolder holder;
		// A new row caches its views in a ViewHolder stored as the tag. Recycled rows fetch the
		// holder back, and every field is set again below.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getLayoutInflater().inflate(
					R.layout.item_user_comment, null);
			holder.txtcommentTime = (TextView) convertView
					.findViewById(R.id.txtcommentTime);
			holder.txtcommentContent = (TextView) convertView
					.findViewById(R.id.txtcommentContent);
			holder.lyCommentLabel = (LinearLayout) convertView
					.findViewById(R.id.lyCommentLabel);
			holder.starsRatingBar = (RatingBar) convertView
					.findViewById(R.id.starsRatingBar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// ctime is in seconds, so it is multiplied by 1000 for Date and shown as year and month. A
		// non-numeric value throws NumberFormatException.
		holder.txtcommentTime.setText(DateUtil.date2Str(new Date(
				Long.parseLong(bean.ctime) * 1000), "yyyy-MM"));
		// Content is set even when empty; unlike CommentListAdapter, this view is never hidden.
		holder.txtcommentContent.setText(bean.content);
		holder.starsRatingBar.setStar(Float.valueOf(bean.star));
		// Cleared first because the container may belong to a recycled row. A null or empty label
		// list adds no rows.
		holder.lyCommentLabel.removeAllViews();
		if (bean.labelidList != null) {
			int oneLineTotalLength = 0;
			LinearLayout liner = new LinearLayout(getContext());
			liner.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < bean.labelidList.size(); i++) {
				TextView txtLabel = new TextView(getContext());
				txtLabel.setBackgroundResource(R.drawable.btn_green_border_selector);
				txtLabel.setTextColor(getContext().getResources().getColor(
						R.color.color_0ec560));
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
				txtLabel.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				// UNSPECIFIED specs yield the label's natural width, which the wrap test uses
				// before the label is attached.
				txtLabel.measure(w, h);
				int tempWidth = txtLabel.getMeasuredWidth();
				// Each label costs its width plus 12dp. With 2px per dp and widthPixels 720 the
				// limit is 720 - 64 = 656. Labels 200px wide bring the total to 224, 448, then
				// 672, so the third label opens a new row that restarts at 224.
				oneLineTotalLength += tempWidth
						+ AndroidUtil.dip2px(getContext(), 12);
				if (oneLineTotalLength < widthPixels
						- AndroidUtil.dip2px(getContext(), 16) * 2) {
					liner.addView(txtLabel, params);
				} else {
					// The filled row is attached and the label moves to a new row. If the first
					// label alone already reaches the limit, an empty first row is attached.
					holder.lyCommentLabel.addView(liner);
					liner = new LinearLayout(getContext());
					liner.setOrientation(LinearLayout.HORIZONTAL);
					oneLineTotalLength = tempWidth
							+ AndroidUtil.dip2px(getContext(), 6) * 2;
					liner.addView(txtLabel, params);
				}
				// The last row is attached only here, once the final label has been placed.
				if (i == bean.labelidList.size() - 1) {
					holder.lyCommentLabel.addView(liner);
				}
			}
		}
		return convertView;
	}

	public class ViewHolder {
		public TextView txtcommentTime;
		public LinearLayout lyCommentLabel;
		public RatingBar starsRatingBar;
		public TextView txtcommentContent;
	}

}
