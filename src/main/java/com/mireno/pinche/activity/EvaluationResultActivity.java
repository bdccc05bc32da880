/*
 * Shows the rating and comment left on one order, together with the other party's profile, and
 * lets the user phone that person or open a complaint screen. initView binds the views first,
 * since initData reads them. initData then takes the order bean and an optional passenger index
 * from the intent, decides whether the complaint link shows, sends the comment request and fills
 * the profile. The reply comes back through onResponseSuccess, which draws the stars, the text and
 * the label chips wrapped into rows. The stored "user_role" value of 1 selects the
 * passenger-in-list path throughout; any other value selects the car-owner path.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXSysInfoUtils;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.factory.GetOrderDetailFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.CarOwnerOrderDetailBean;
import com.mireno.pinche.model.CheckOrderCommentBean;
import com.mireno.pinche.util.AndroidUtil;
import com.mireno.pinche.view.RatingBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评价结果页面
 * 1.查看评价结果
 * 2.投诉页面返回
 *
 */
public class EvaluationResultActivity extends BaseActivity{

	// 标题
	private TextView txtTitle;
	// 投诉
	private TextView txtMore;
	// 用户详细信息
	private ImageView imgAvatar,imgSex,imgCarOwner,imgRealName;
	private TextView txtSwitch,txtNOEva,txtTelephone,txtCarMode,txtNickname;
	// 用户评分和评价结果
	private RatingBar userRatingBar,commentStarsRatingBar;
	private LinearLayout linLabel;
	private TextView txtContent;
	
	//记录乘客点击具体乘客的位置
	private int position;
	
	/**
	 * Request codes that tell onActivityResult which complaint screen has returned.
	 */
	private final int COMPLAONT_BACK = 1001,COMPLAONT_CAR_BACK = 1002;

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch(v.getId()){
			case R.id.imgBack:
				finish();
				break;
			case R.id.txtMore:
				// Role 1 complains about the selected passenger, so the index travels with the
				// bean; otherwise only the order bean is sent.
				if(TXShareFileUtil.getInstance().getInt("user_role", 0)==1){
					intent.setClass(this, ComplaintActivity.class);
					intent.putExtra("position", position);
					intent.putExtra("bean", detailBean);
					startActivityForResult(intent, COMPLAONT_BACK);
				}else{
					intent.setClass(this, ComplaintCarActivity.class);
					intent.putExtra("bean", detailBean);
					startActivityForResult(intent, COMPLAONT_CAR_BACK);
				}
				break;
			case R.id.txtSwitch:
				if(TXShareFileUtil.getInstance().getInt("user_role", 1)==1){
					// ACTION_CALL dials straight away rather than opening the dialer; role 1 calls
					// the selected passenger, otherwise the order's own telephone.
					Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+detailBean.data.user_list.get(position).telephone));
					startActivity(intentCall);
				}else{
					intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+detailBean.data.telephone));
	    			startActivity(intent);
				}
				break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		
		return false;
	}

	@Override
	public void updateView() {
		
		
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		// evt is assumed to be a JSONObject. Both tags are handled the same way: the whole reply
		// is parsed into CheckOrderCommentBean and drawn only when code is 1.
		JSONObject jsonObject = (JSONObject)evt;
		if(requestTag.equals("CAR_OWNER_CHECK_ORDER_COMMENT")){
			try {
				// JSONObject.get throws JSONException when "data" is absent; the catch below
				// swallows it, so nothing is drawn in that case.
				if(jsonObject.get("data")!=null){
					CheckOrderCommentBean bean = new Gson().fromJson(jsonObject.toString(), CheckOrderCommentBean.class);
					if(bean.code == 1){
						showCommentResult(bean);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(requestTag.equals("PASSENGER_CHECK_ORDER_COMMENT")){
			try {
				if(jsonObject.get("data")!=null){
					CheckOrderCommentBean bean = new Gson().fromJson(jsonObject.toString(), CheckOrderCommentBean.class);
					if(bean.code == 1){
						showCommentResult(bean);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		
		return false;
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_evaluation_result);
		
	}

	@Override
	public void initData() {
		// Every later step dereferences detailBean.data, so the intent must carry a "bean" extra.
		detailBean=(CarOwnerOrderDetailBean) this.getIntent().getSerializableExtra("bean");
		
		if(this.getIntent().hasExtra("position")){
			position = this.getIntent().getIntExtra("position", 0);
		}
		
		if(TXShareFileUtil.getInstance().getInt("user_role", 1)==1){
			// complaintstatus is parsed as an integer: 1 hides the complaint link, while 0 or any
			// other number shows it. A non-numeric value throws NumberFormatException.
			if(Integer.valueOf(detailBean.data.user_list.get(position).complaintstatus)==0){
				txtMore.setVisibility(View.VISIBLE);
			}else if(Integer.valueOf(detailBean.data.user_list.get(position).complaintstatus)==1){
				txtMore.setVisibility(View.GONE);
			}else{
				txtMore.setVisibility(View.VISIBLE);
			}
		}else{
			if(Integer.valueOf(detailBean.data.complaintstatus)==0){
				txtMore.setVisibility(View.VISIBLE);
			}else if(Integer.valueOf(detailBean.data.complaintstatus)==1){
				txtMore.setVisibility(View.GONE);
			}else{
				txtMore.setVisibility(View.VISIBLE);
			}
		}
		// 查看评价的结果
		checkOrderComment();
		
		if(TXShareFileUtil.getInstance().getInt("user_role", 0)==1){
			txtTitle.setText("评价乘客");
			passengerUserInfo(detailBean);
		}else{
			txtTitle.setText("评价车主");
			carOwnerUserInfo(detailBean);
		}
		
	}

	@Override
	public void initView() {
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtMore = (TextView)findViewById(R.id.txtMore);
		
		imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
		imgSex = (ImageView) findViewById(R.id.imgSex);
		txtSwitch = (TextView) findViewById(R.id.txtSwitch);
		txtNOEva = (TextView) findViewById(R.id.txtNOEva);
		txtTelephone = (TextView) findViewById(R.id.txtTelephone);
		txtCarMode = (TextView) findViewById(R.id.txtCarMode);
		txtNickname = (TextView) findViewById(R.id.txtNickname);
		imgCarOwner = (ImageView) findViewById(R.id.imgCarOwner);
		imgRealName = (ImageView) findViewById(R.id.imgRealName);
		
		userRatingBar = (RatingBar) findViewById(R.id.starsRatingBar);

		commentStarsRatingBar = (RatingBar) findViewById(R.id.commentStarsRatingBar);
		linLabel = (LinearLayout) findViewById(R.id.linLabel);
		txtContent = (TextView) findViewById(R.id.txtContent);
		

		txtSwitch.setBackgroundResource(R.drawable.btn_telephone_selector);

		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.imgNext).setVisibility(View.GONE);
		txtSwitch.setOnClickListener(this);
		txtMore.setOnClickListener(this);
		txtMore.setText("投诉");
		txtMore.setTextColor(getResources().getColor(R.color.color_f54b4b));
	}
	
	/**
	 * Role 1 looks up the comment by the selected passenger's oid, otherwise by the order's oid.
	 * The tag string passed with the request is what onResponseSuccess matches on.
	 */
	private void checkOrderComment(){
		GetOrderDetailFactory factory = new GetOrderDetailFactory();
		if(TXShareFileUtil.getInstance().getInt("user_role", 0)==1){
			factory.setOrderId(detailBean.data.user_list.get(position).oid);
			String url = factory.getUrlWithQueryString(Constants.URL_CAR_OWNER_CHECK_ORDER_COMMENT);
			PincheManager.getInstance().makeGetRequest(url, factory.create(), "CAR_OWNER_CHECK_ORDER_COMMENT");
		}else{
			factory.setOrderId(detailBean.data.oid);
			String url = factory.getUrlWithQueryString(Constants.URL_PASSENGER_CHECK_ORDER_COMMENT);
			PincheManager.getInstance().makeGetRequest(url, factory.create(), "PASSENGER_CHECK_ORDER_COMMENT");
		}
	}
	
	private void showCommentResult(CheckOrderCommentBean bean){
		// star must be a numeric string, because Float.parseFloat throws on anything else.
		commentStarsRatingBar.setStar(Float.parseFloat(bean.data.star));
		
		if(bean.data.content.length()==0){
			txtContent.setText("");
		}else{
			txtContent.setText(bean.data.content);
		}
		
		// An empty label list hides the chip container and shows txtNOEva in its place.
		if(bean.data.lablist.size()==0){
			linLabel.setVisibility(View.GONE);
			txtNOEva.setVisibility(View.VISIBLE);
		}else{
			linLabel.setVisibility(View.VISIBLE);
			txtNOEva.setVisibility(View.GONE);
			// 清空原有的标签
			linLabel.removeAllViews();
			LinearLayout linJustify;
			
			// totalLength is the width used so far in the current row, counting each chip's
			// measured width plus 12dp. A row may fill the screen width minus 16dp on each side.
			// Example: width 1080px at density 3 gives room of 984. With chips measuring 300, the
			// total after each chip is 336, then 672, then 1008. The third chip starts a new row
			// whose total is reset to 336.
			int totalLength=0,tempWidth=0;
		    linJustify = new LinearLayout(this);
		    linJustify.setOrientation(LinearLayout.HORIZONTAL);
		    // 动态生成符合宽度条件的子节点
		    for(int i=0;i<bean.data.lablist.size();i++){
		    	TextView child = new TextView(this);
				child.setBackgroundResource(R.drawable.btn_green_border_selector);
				child.setTextColor(getResources().getColor(R.color.color_0ec560));
				child.setTextSize(12);
				child.setGravity(Gravity.CENTER);
				AndroidUtil.dip2px(this, 66);
				int labelHeight = AndroidUtil.dip2px(this, 20);
				LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, labelHeight);
				labelParams.leftMargin = AndroidUtil.dip2px(this, 6);
				labelParams.topMargin = AndroidUtil.dip2px(this, 6);
				labelParams.bottomMargin = AndroidUtil.dip2px(this, 6);
				child.setText(bean.data.lablist.get(i).name);
				//一行显示不下则折行
			
				//计算每一个子节点的长度
				DisplayMetrics dm = TXSysInfoUtils.getDisplayMetrics(this);
				int width = dm.widthPixels;
				// UNSPECIFIED specs let the chip report its natural text width before it is
				// attached to any parent.
				int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED); 
			    int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED); 
				child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				child.measure(widthSpec, heightSpec);
				tempWidth = child.getMeasuredWidth();
				totalLength+=tempWidth+AndroidUtil.dip2px(EvaluationResultActivity.this, 12);
				
				// A chip that alone exceeds the room still ends up in a row by itself, after the
				// current row, which may be empty, is committed.
				if(totalLength < (width-(AndroidUtil.dip2px(EvaluationResultActivity.this, 16)*2))){
						linJustify.addView(child, labelParams);
				}else{
						linLabel.addView(linJustify);

						linJustify = new LinearLayout(this);
						linJustify.setOrientation(LinearLayout.HORIZONTAL);

						// The new row's running total starts at this chip's width plus 12dp, the
						// same allowance the sum above uses.
						totalLength =tempWidth+(AndroidUtil.dip2px(this, 6)*2);
						linJustify.addView(child, labelParams);
				}
				
				// The last row is committed only here, so the final chips are not lost; the list
				// is non-empty on this branch.
				if(i==(bean.data.lablist.size()-1)){
							linLabel.addView(linJustify);
				}	    	
		    }
		}
	}
	
	/**
	 * 车主详情
	 * @param detailBean
	 */
	private void carOwnerUserInfo(CarOwnerOrderDetailBean detailBean){
		// car_num, car_mode and nickname must be non-null, since their length is read; empty
		// strings show "暂无".
		if(detailBean.data.car_num.length()==0){
			txtTelephone.setText("暂无");	
		}else{
			txtTelephone.setText(detailBean.data.car_num);
		}
		
		if(detailBean.data.car_mode.length()==0){
			txtCarMode.setText("暂无");	
		}else{
			txtCarMode.setText(detailBean.data.car_mode);
		}
		
		if(detailBean.data.nickname.length()==0){
			txtNickname.setText("暂无");	
		}else{
			txtNickname.setText(detailBean.data.nickname);
		}
		// Missing grade, sex and auth statuses are filled with defaults written back into the
		// shared bean, so later reads of these fields see the defaults.
		if(detailBean.data.grade==null){
			detailBean.data.grade="0";
		}
		userRatingBar.setStar(Float.parseFloat(detailBean.data.grade));
		ImageLoader.getInstance().displayImage(detailBean.data.head,imgAvatar, options);
		
		if(detailBean.data.sex==null){
			detailBean.data.sex="0";
		}
		if(detailBean.data.id_auth_status==null){
			detailBean.data.id_auth_status="1";
		}
		if(detailBean.data.car_auth_status==null){
			detailBean.data.car_auth_status="1";
		}
		
		// Sex "0" gets the male icon and any other value the female icon. An auth status of "2"
		// gets the plain badge, and any other value gets the _act badge.
		if(detailBean.data.sex.equals("0")){
			imgSex.setBackgroundResource(R.drawable.icon_driver_male);
		}else{
			imgSex.setBackgroundResource(R.drawable.icon_driver_female);
		}
		
		if(detailBean.data.id_auth_status.equals("2")){
			imgRealName.setBackgroundResource(R.drawable.icon_card_me);
		}else{
			imgRealName.setBackgroundResource(R.drawable.icon_card_me_act);
		}
		
		if(detailBean.data.car_auth_status.equals("2")){
			imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver);
		}else{
			imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver_act);
		}
	}
	/**
	 * 乘客详情
	 * @param detailBean
	 */
	private void passengerUserInfo(CarOwnerOrderDetailBean detailBean){
		// 隐藏车型信息
		txtCarMode.setVisibility(View.GONE);
		// The passenger path shows the phone number in txtTelephone, where the car-owner path
		// shows the plate number.
		txtTelephone.setText(detailBean.data.user_list.get(position).telephone);
		// TextUtils.isEmpty covers both null and empty nicknames.
		if(TextUtils.isEmpty(detailBean.data.user_list.get(position).nickname)){
			txtNickname.setText("暂无");
		}else{
			txtNickname.setText(detailBean.data.user_list.get(position).nickname);
		}
		if(detailBean.data.user_list.get(position).grade==null){
			detailBean.data.user_list.get(position).grade="0";
		}
		userRatingBar.setStar(Float.parseFloat(detailBean.data.user_list.get(position).grade));
		ImageLoader.getInstance().displayImage(detailBean.data.user_list.get(position).head,imgAvatar, options);
		
		if(detailBean.data.user_list.get(position).sex==null){
			detailBean.data.user_list.get(position).sex="0";
		}
		if(detailBean.data.user_list.get(position).id_auth_status==null){
			detailBean.data.user_list.get(position).id_auth_status="1";
		}
		
		if(detailBean.data.user_list.get(position).sex.equals("0")){
			imgSex.setBackgroundResource(R.drawable.icon_driver_male);
		}else{
			imgSex.setBackgroundResource(R.drawable.icon_driver_female);
		}
		
		if(detailBean.data.user_list.get(position).id_auth_status.equals("2")){
			imgRealName.setBackgroundResource(R.drawable.icon_card_me);
		}else{
			imgRealName.setBackgroundResource(R.drawable.icon_card_me_act);
		}
		
		// 隐藏车主认证信息
		imgCarOwner.setVisibility(View.GONE);
	}
	
	/**
	 * Set once in initData. It is read by the click handler and both profile methods, which also
	 * write default values into it.
	 */
	private CarOwnerOrderDetailBean detailBean;
	
	/* 配置显示图 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.pic_user)
			.showImageOnFail(R.drawable.pic_user).resetViewBeforeLoading(true).cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();
	
	/**
	 * 投诉页面返回后隐藏投诉按钮
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The link is hidden whatever resultCode is, so backing out of a complaint screen without
		// submitting also hides it.
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			case COMPLAONT_BACK:
				txtMore.setVisibility(View.GONE);
				break;
			case COMPLAONT_CAR_BACK:
				txtMore.setVisibility(View.GONE);
				break;
		}
	}
	
}
