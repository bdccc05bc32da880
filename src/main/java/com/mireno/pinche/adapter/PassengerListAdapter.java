/*
 * Shows passenger UserInfo records as rows of the item_passenger_info layout. setData supplies the
 * list, and getView fills a row's views through a ViewHolder kept in the row's tag. Clicks on the
 * call button, the next arrow and the row root all go to the adapter's Context. That Context must
 * implement View.OnClickListener, or the casts in getView throw ClassCastException. Each clickable
 * view also gets the row position as its tag, so the listener can tell which row was touched.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mireno.android.adapter.TXAbsAdapter;
import com.mireno.android.view.TXCircularImageView;
import com.mireno.pinche.R;
import com.mireno.pinche.model.UserInfoBean.UserInfo;
import com.mireno.pinche.view.RatingBar;

import java.util.ArrayList;

public class PassengerListAdapter extends TXAbsAdapter {

	/**
	 * Click handler tied to one row position. It starts a call only when the clicked view has the
	 * same id as txtSwitch, building a tel: URI from the list entry at that position.
	 */
	class TelephoneClick implements View.OnClickListener {

		private int position;

		public TelephoneClick(int position) {

			this.position = position;

		}

		@Override
		public void onClick(View v) {

			int vid = v.getId();

			// The holder field points at whichever row was bound last, but every row inflates the
			// same layout, so txtSwitch has the same id in all of them and the comparison works
			// for any row.
			if (vid == holder.txtSwitch.getId()) {

				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ list.get(position)));
				getContext().startActivity(intent);

			}
		}
	}

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	public class ViewHolder {

		private TXCircularImageView imgAvatar;
		private RelativeLayout rlRoot;

		private TextView txtNickname;
		private TextView txtTelephone;

		private ImageView imgRealName;
		private ImageView imgSex;
		private ImageView imgCarOwner;

		private TextView txtSwitch;
		private LinearLayout rlTelephone;
		private TextView txtUserIsCancel;
		private ImageView imgNext;
		private RatingBar starsRatingBar;
	}

	private ArrayList<UserInfo> list;
	/**
	 * Reassigned on every getView call, so it only ever refers to the row bound most recently.
	 */
	private ViewHolder holder;

	/**
	 * Uses the default user picture while the avatar loads, when the URI is empty and when loading
	 * fails.
	 */
	private DisplayImageOptions optionsHead = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.pic_user)
			.showImageForEmptyUri(R.drawable.pic_user)
			.showImageOnFail(R.drawable.pic_user).build();

	public PassengerListAdapter(Context ctx) {

		super(ctx);

	}

	public void setData(ArrayList<UserInfo> data) {

		list = data;
	}

	@Override
	public int getCount() {

		// Zero rows until setData has been given a non-null list, so getView is not reached before
		// then.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {

		// With no list this returns the boxed Integer 0, not a UserInfo.
		return list != null ? list.get(position) : 0;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		UserInfo bean = list.get(position);

		if (convertView == null) {

			holder = new ViewHolder();

			convertView = getLayoutInflater().inflate(
					R.layout.item_passenger_info, null);
			holder.imgAvatar = (TXCircularImageView) convertView
					.findViewById(R.id.imgAvatar);
			holder.rlRoot = (RelativeLayout) convertView
					.findViewById(R.id.rlRoot);
			holder.imgCarOwner = (ImageView) convertView
					.findViewById(R.id.imgCarOwner);
			holder.imgRealName = (ImageView) convertView
					.findViewById(R.id.imgRealName);
			holder.imgNext = (ImageView) convertView.findViewById(R.id.imgNext);
			holder.imgSex = (ImageView) convertView.findViewById(R.id.imgSex);
			holder.txtNickname = (TextView) convertView
					.findViewById(R.id.txtNickname);
			holder.txtTelephone = (TextView) convertView
					.findViewById(R.id.txtTelephone);
			holder.txtUserIsCancel = (TextView) convertView
					.findViewById(R.id.txtUserIsCancel);
			holder.txtSwitch = (TextView) convertView
					.findViewById(R.id.txtSwitch);

			holder.rlTelephone = (LinearLayout) convertView
					.findViewById(R.id.rlTelephone);

			holder.starsRatingBar = (RatingBar) convertView
					.findViewById(R.id.starsRatingBar);

			// The holder is stored in the tag so the else branch can get it back when the view is
			// recycled.
			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();

		}

		// Recycled rows keep whatever state they had before, so every styled view is reset here on
		// each bind.
		holder.txtSwitch.setBackgroundResource(R.drawable.btn_telephone_selector);

		holder.txtSwitch.setOnClickListener((View.OnClickListener) getContext());
		// The position tag is how the Context listener maps a click back to an index in the list.
		holder.txtSwitch.setTag(Integer.valueOf(position));

		holder.imgNext.setOnClickListener((View.OnClickListener) getContext());
		holder.imgNext.setTag(Integer.valueOf(position));

		holder.rlRoot.setOnClickListener((View.OnClickListener) getContext());
		holder.rlRoot.setTag(Integer.valueOf(position));

		holder.imgCarOwner.setVisibility(View.GONE);

		// An empty nickname shows a placeholder instead; nickname must not be null, or length()
		// throws.
		if (bean.nickname.length() == 0) {

			holder.txtNickname.setText("暂无");

		} else {

			holder.txtNickname.setText(bean.nickname);

		}

		// grade must be numeric text: "4.5" gives 4.5 stars, and non-numeric text throws
		// NumberFormatException.
		holder.starsRatingBar.setStar(Float.parseFloat(bean.grade));

		holder.txtTelephone.setText(bean.telephone);

		// status is parsed as an int; only 1 shows the cancel marker, and any other number hides
		// it.
		if (Integer.valueOf(bean.status) == 1) {

			holder.txtUserIsCancel.setVisibility(View.VISIBLE);

		} else {

			holder.txtUserIsCancel.setVisibility(View.GONE);

		}

		ImageLoader.getInstance().displayImage(bean.head, holder.imgAvatar,
				optionsHead);

		// Only "0" picks the male icon; every other value, empty included, picks the female one.
		if (bean.sex.equals("0")) {

			holder.imgSex.setBackgroundResource(R.drawable.icon_driver_male);

		} else {

			holder.imgSex.setBackgroundResource(R.drawable.icon_driver_female);

		}

		// Only "2" selects icon_card_me; any other status selects icon_card_me_act.
		if (bean.id_auth_status.equals("2")) {

			holder.imgRealName.setBackgroundResource(R.drawable.icon_card_me);

		} else {

			holder.imgRealName
					.setBackgroundResource(R.drawable.icon_card_me_act);

		}

		return convertView;
	}

}
