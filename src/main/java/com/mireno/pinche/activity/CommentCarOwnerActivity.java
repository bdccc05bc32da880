/*
 * Rating screen on which a passenger rates the car owner (stored "user_role" 0) or a car owner
 * rates one passenger (role 1). The order detail bean comes from the "bean" extra, and for a car
 * owner the "position" extra selects the rated passenger in user_list. initData reads views found
 * in initView, so initView must run first. initData fills the header and requests the comment
 * labels, whose response loads the label grid. Submitting sends the star count and the chosen
 * label ids to one of two endpoints chosen by role; the complaint button opens a complaint screen,
 * and a RESULT_OK from it hides the button and marks the bean's complaintstatus as "1".
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.android.view.TXGridViewForScrollView;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.CommentLabelAdapter;
import com.mireno.pinche.factory.CommentCarOwnerFactory;
import com.mireno.pinche.factory.GetCommentLabelFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.model.CarOwnerOrderDetailBean;
import com.mireno.pinche.model.CommentLabelListBean;
import com.mireno.pinche.view.RatingBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 评价车主界面 评价乘客界面
 */
public class CommentCarOwnerActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private TextView txtTitle;
	private EditText edtCommentContent;
	private TXGridViewForScrollView gridCommentLabel;
	private ScrollView scrollView;
	private RatingBar orderStarsRatingBar;
	private RatingBar userRatingBar;
	private TextView txtTelephone;
	private TextView txtCarMode;
	private TextView txtNickname;
	private ImageView imgCarOwner;
	private ImageView imgRealName;
	private ImageView imgSex;
	private ImageView imgAvatar;
	private TextView txtSwitch;

	private String oid;
	/**
	 * Index into detailBean.data.user_list for the passenger being rated; it stays 0 when the
	 * intent has no "position" extra.
	 */
	private int position;
	private TextView txtMore;
	private CommentLabelAdapter adapter;

	private ArrayList<CommentLabelListBean.CommentLabelBean> list;
	private HashMap<String, Boolean> map;

	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.pic_user)
			.showImageOnFail(R.drawable.pic_user).resetViewBeforeLoading(true)
			.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300)).build();

	private CarOwnerOrderDetailBean detailBean;
	private String rid;

	// 提交评价的评价星级
	private String commentStar = "";
	// 提交评价的标签
	private String labelIds = "";
	private String phone;

	/**
	 * Request codes for the two complaint screens; onActivityResult uses them to decide which
	 * complaintstatus to update.
	 */
	private final int COMPLAONT_BACK = 1001;
	private final int COMPLAONT_CAR_BACK = 1002;

	@Override
	public void setContentView() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_comment_carowner);
	}

	@Override
	public void initData() {
		detailBean = (CarOwnerOrderDetailBean) getIntent().getSerializableExtra(
				"bean");
		if (getIntent().hasExtra("position")) {
			position = getIntent().getIntExtra("position", 0);
		}
		// complaintstatus is parsed as an int, so a null or non-numeric value throws here. A
		// status of 1 hides the complaint button and any other value shows it.
		if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 1) {
			if (Integer.valueOf(detailBean.data.user_list.get(position).complaintstatus) == 0) {
				txtMore.setVisibility(View.VISIBLE);
			} else if (Integer.valueOf(detailBean.data.user_list
					.get(position).complaintstatus) == 1) {
				txtMore.setVisibility(View.GONE);
			} else {
				txtMore.setVisibility(View.VISIBLE);
			}
		} else {
			if (Integer.valueOf(detailBean.data.complaintstatus) == 0) {
				txtMore.setVisibility(View.VISIBLE);
			} else if (Integer.valueOf(detailBean.data.complaintstatus) == 1) {
				txtMore.setVisibility(View.GONE);
			} else {
				txtMore.setVisibility(View.VISIBLE);
			}
		}
		if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 0) {
			carOwnerUserInfo(detailBean);
			txtTitle.setText("评价车主");

		} else {
			passengerUserInfo(detailBean);
			txtTitle.setText("评价乘客");
		}
		map = new HashMap<String, Boolean>();
		// Asynchronous request; the label grid is filled later in onResponseSuccess under the tag
		// "GET_COMMENT_LABEL".
		getCommentLabel();
		// 改变初始化的txtMore属性
		txtMore.setText("投诉");
		txtMore.setTextColor(getResources().getColor(R.color.color_ff4639));
		// The adapter is created here but attached to the grid only when the label response
		// arrives.
		adapter = new CommentLabelAdapter(this);
	}

	private void carOwnerUserInfo(CarOwnerOrderDetailBean detailBean) {
		// Empty car number, car model and nickname show the "暂无" placeholder; these fields must be
		// non-null because length() is called on them.
		if (detailBean.data.car_num.length() == 0) {
			txtTelephone.setText("暂无");// 车牌号
		} else {
			txtTelephone.setText(detailBean.data.car_num);// 车牌号
		}
		if (detailBean.data.car_mode.length() == 0) {
			txtCarMode.setText("暂无");// 车型
		} else {
			txtCarMode.setText(detailBean.data.car_mode);// 车型
		}
		if (detailBean.data.nickname.length() == 0) {
			txtNickname.setText("暂无");
		} else {
			txtNickname.setText(detailBean.data.nickname);
		}
		// A null grade is replaced with "0" inside the bean itself, so parseFloat always gets a
		// number and the default goes along with the bean to the complaint screen.
		if (detailBean.data.grade == null) {
			detailBean.data.grade = "0";
		}
		phone = detailBean.data.telephone;
		userRatingBar.setStar(Float.parseFloat(detailBean.data.grade));
		ImageLoader.getInstance().displayImage(detailBean.data.head, imgAvatar,
				this.options);
		if (detailBean.data.sex == null) {
			detailBean.data.sex = "0";
		}
		// Missing auth statuses default to "1"; only the value "2" selects the non-"_act" badge
		// icon.
		if (detailBean.data.id_auth_status == null) {
			detailBean.data.id_auth_status = "1";
		}
		if (detailBean.data.car_auth_status == null) {
			detailBean.data.car_auth_status = "1";
		}
		if (detailBean.data.sex.equals("0")) {
			imgSex.setBackgroundResource(R.drawable.icon_driver_male);
		} else {
			imgSex.setBackgroundResource(R.drawable.icon_driver_female);
		}
		if (detailBean.data.id_auth_status.equals("2")) {
			imgRealName.setBackgroundResource(R.drawable.icon_card_me);
		} else {
			imgRealName.setBackgroundResource(R.drawable.icon_card_me_act);
		}
		if (detailBean.data.car_auth_status.equals("2")) {
			imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver);
		} else {
			imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver_act);
		}
	}

	/**
	 * Fills the header from the user_list entry at position, and hides the car model and car-owner
	 * badge because passengers have neither.
	 */
	private void passengerUserInfo(CarOwnerOrderDetailBean detailBean) {
		txtCarMode.setVisibility(View.GONE);
		txtNickname.setText(detailBean.data.user_list.get(position).nickname);// 乘客昵称
		if (detailBean.data.user_list.get(position).grade == null) {
			detailBean.data.user_list.get(position).grade = "0";
		}
		phone = detailBean.data.user_list.get(position).telephone;
		txtTelephone.setText(phone);// 电话号码
		userRatingBar.setStar(Float
				.parseFloat(detailBean.data.user_list.get(position).grade));
		ImageLoader.getInstance().displayImage(
				detailBean.data.user_list.get(position).head, imgAvatar,
				this.options);
		if (detailBean.data.user_list.get(position).sex == null) {
			detailBean.data.user_list.get(position).sex = "0";
		}
		if (detailBean.data.user_list.get(position).id_auth_status == null) {
			detailBean.data.user_list.get(position).id_auth_status = "1";
		}
		if (detailBean.data.user_list.get(position).sex.equals("0")) {
			imgSex.setBackgroundResource(R.drawable.icon_driver_male);
		} else {
			imgSex.setBackgroundResource(R.drawable.icon_driver_female);
		}
		if (detailBean.data.user_list.get(position).id_auth_status
				.equals("2")) {
			imgRealName.setBackgroundResource(R.drawable.icon_card_me);
		} else {
			imgRealName.setBackgroundResource(R.drawable.icon_card_me_act);
		}
		imgCarOwner.setVisibility(View.GONE);
	}

	@Override
	public void initView() {
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtMore = (TextView) findViewById(R.id.txtMore);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		gridCommentLabel = (TXGridViewForScrollView) findViewById(R.id.gridCommentLabel);
		edtCommentContent = (EditText) findViewById(R.id.edtCommentContent);
		orderStarsRatingBar = (RatingBar) findViewById(R.id.orderStarsRatingBar);
		userRatingBar = (RatingBar) findViewById(R.id.starsRatingBar);
		imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
		imgSex = (ImageView) findViewById(R.id.imgSex);
		txtSwitch = (TextView) findViewById(R.id.txtSwitch);
		txtTelephone = (TextView) findViewById(R.id.txtTelephone);
		txtCarMode = (TextView) findViewById(R.id.txtCarMode);
		txtNickname = (TextView) findViewById(R.id.txtNickname);
		imgCarOwner = (ImageView) findViewById(R.id.imgCarOwner);
		imgRealName = (ImageView) findViewById(R.id.imgRealName);
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.imgNext).setVisibility(View.GONE);
		findViewById(R.id.btnSubmit).setOnClickListener(this);
		txtMore.setOnClickListener(this);
		txtSwitch.setOnClickListener(this);
		gridCommentLabel.setOnItemClickListener(this);
		// Shown by default; initData then hides it if a complaint has already been made.
		txtMore.setVisibility(View.VISIBLE);
		txtSwitch.setBackgroundResource(R.drawable.btn_telephone_selector);

		// Keeps the latest star count as a string for submission; the other rating bar only
		// displays the rated user's grade.
		orderStarsRatingBar
				.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
					@Override
					public void onRatingChange(int RatingCount) {
						commentStar = String.valueOf(RatingCount);
					}
				});

	}

	@Override
	public void updateView() {

	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btnSubmit:
			String content = edtCommentContent.getText().toString().trim();
			// The selected ids are grid positions. Each one is converted through toString and
			// Integer.valueOf, then looked up with adapter.getItem to read the label's laid.
			ArrayList selectedIds = adapter.getSelectedIds();
			// 每次提交重新拼接所选标签
			labelIds = "";
			for (int i = 0; i < selectedIds.size(); i++) {
				CommentLabelListBean.CommentLabelBean label = (CommentLabelListBean.CommentLabelBean) adapter.getItem(Integer
						.valueOf(selectedIds.get(i).toString()));
				labelIds = labelIds + "," + label.laid;
			}
			if (commentStar.length() == 0) {
				TXToastUtil.getInstatnce().showMessage("请选择评价星级");
				return;
			}
			// labelIds is empty only when no label is selected, because each selected label adds
			// at least a comma.
			if (labelIds.length() == 0) {
				TXToastUtil.getInstatnce().showMessage("请选择评标签");
				return;
			}
			submitCarOwnerComment(commentStar, content, labelIds);
			break;
		case R.id.imgBack:
			finish();
			break;
		case R.id.txtMore:
			// A car owner (role 1) opens ComplaintActivity, and anyone else opens
			// ComplaintCarActivity with the order's rid passed as "oid". Both receive the bean and
			// the position.
			if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 1) {
				intent.setClass(this, ComplaintActivity.class);
				intent.putExtra("oid", oid);
				intent.putExtra("position", position);
				intent.putExtra("bean", detailBean);
				startActivityForResult(intent, COMPLAONT_BACK);
			} else {
				intent.setClass(this, ComplaintCarActivity.class);
				intent.putExtra("oid", detailBean.data.rid);
				intent.putExtra("position", position);
				intent.putExtra("bean", detailBean);
				startActivityForResult(intent, COMPLAONT_CAR_BACK);
			}

			break;
		case R.id.txtSwitch:
			// ACTION_CALL dials straight away, without the dialer confirmation. The number comes
			// from carOwnerUserInfo or passengerUserInfo.
			Intent call = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + phone));
			startActivity(call);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		JSONObject jsonObject = (JSONObject) evt;
		if (requestTag.equals("GET_COMMENT_LABEL")) {
			CommentLabelListBean listBean = new Gson().fromJson(
					jsonObject.toString(), CommentLabelListBean.class);
			if (listBean.code == 1) {
				list = listBean.data;
				gridCommentLabel.setAdapter(adapter);
				adapter.setData(list);
				// Posted so the scroll runs after the grid has laid out its new items, which
				// brings the view back to the top once the grid grows.
				scrollView.post(new Runnable() {
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_UP);
					}
				});
			}
		} else if (requestTag.equals("COMMENT_CAR_OWNER")) {
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(),
					BaseBean.class);
			if (baseBean.code == 1) {
				TXToastUtil.getInstatnce().showMessage("评价成功");
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			} else {
				TXToastUtil.getInstatnce().showMessage(baseBean.msg);
			}
		} else if (requestTag.equals("COMMENT_PASSENGER")) {
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(),
					BaseBean.class);
			// Same handling as the car-owner branch, but the screen finishes before the toast is
			// shown.
			if (baseBean.code == 1) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				TXToastUtil.getInstatnce().showMessage("评价成功");
			} else {
				TXToastUtil.getInstatnce().showMessage(baseBean.msg);
			}
		}
	}

	/**
	 * 进入标签界面获取标签 乘客与车主
	 */
	private void getCommentLabel() {
		GetCommentLabelFactory getCommentLabelFactory = new GetCommentLabelFactory();
		String userRole = String.valueOf(TXShareFileUtil.getInstance().getInt(
				"user_role", 0));
		getCommentLabelFactory.setRoleType(userRole);
		String address = getCommentLabelFactory
				.getUrlWithQueryString(Constants.URL_GET_COMMENT_LABEL);
		PincheManager.getInstance().makeGetRequest(address,
				getCommentLabelFactory.create(), "GET_COMMENT_LABEL");
	}

	/**
	 * 提交评价（乘客评价车主或车主评价乘客）
	 */
	private void submitCarOwnerComment(String star, String content,
			String labelids) {
		CommentCarOwnerFactory commentCarOwnerFactory = new CommentCarOwnerFactory();
		commentCarOwnerFactory.setStar(star);
		commentCarOwnerFactory.setLabelIds(labelids);
		commentCarOwnerFactory.setContent(content);
		// A passenger rating a car owner uses the order's own rtoken and oid. A car owner uses the
		// selected passenger's oid together with the "rtoken" intent extra.
		if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 0) {
			commentCarOwnerFactory.setToken(detailBean.data.rtoken);
			commentCarOwnerFactory.setOrderId(detailBean.data.oid);
			String address = commentCarOwnerFactory
					.getUrlWithQueryString(Constants.URL_COMMENT_CAR_OWNER);
			PincheManager.getInstance().makePostRequest(address,
					commentCarOwnerFactory.create(),
					"COMMENT_CAR_OWNER");
		} else {
			commentCarOwnerFactory
					.setOrderId(detailBean.data.user_list.get(position).oid);
			commentCarOwnerFactory.setToken(getIntent().getStringExtra("rtoken"));
			String address = commentCarOwnerFactory
					.getUrlWithQueryString(Constants.URL_COMMENT_PASSENGER);
			PincheManager.getInstance().makePostRequest(address,
					commentCarOwnerFactory.create(),
					"COMMENT_PASSENGER");
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Toggles the tapped label on or off. The position parameter here is the grid index and
		// shadows the field of the same name.
		adapter.switchSelected(position);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a complaint succeeds, the button is hidden and the in-memory status set to "1", so
		// the same screen cannot open a second complaint.
		switch (requestCode) {
		case COMPLAONT_BACK:
			if (resultCode == RESULT_OK) {
				txtMore.setVisibility(View.GONE);
				detailBean.data.user_list.get(position).complaintstatus = "1";
			}
			break;
		case COMPLAONT_CAR_BACK:
			if (resultCode == RESULT_OK) {
				txtMore.setVisibility(View.GONE);
				detailBean.data.complaintstatus = "1";
			}
			break;
		default:
			break;
		}
	}
}
