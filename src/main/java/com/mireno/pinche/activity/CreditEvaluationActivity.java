/*
 * Builds a credit-evaluation screen with a header of service count, ranking and star grade from
 * the UserInfoBean passed in the intent, certification rows whose icons and labels follow status
 * strings in shared preferences, and a paged list of evaluations. initView must run before
 * initData, since it reads the intent and picks the passenger or driver header from the stored
 * "user_role". GetMyEvalue records in firstPage whether a request is for the first page.
 * onResponseSuccess reads that flag to either replace or append to creditCommentList, and keeps
 * hasNext and lastId for the next pull-up. Tapping a certification row opens a screen chosen by
 * the same status strings.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXSysInfoUtils;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.MyCreditCommentListAdapter;
import com.mireno.pinche.factory.GetMyEvalueFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.MyCreditCommentBean;
import com.mireno.pinche.model.UserInfoBean;
import com.mireno.pinche.view.RatingBar;

import java.util.ArrayList;

import org.json.JSONObject;

public class CreditEvaluationActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {
	private int                                     width;
	private LinearLayout                            lyPassengCerti, lyCarCerti;
	private RatingBar                               starsRatingBar;
	private TextView                                txtTitle, txtPassengCertiResult, txtCarCertiResult;
	private TextView                                txtServiceName, txtServiceNum, txtRankingName, txtRankingNum,
	        txtPassengCertiState, txtCarCertiState;
	private View                                    lineCerti;
	private PullToRefreshListView                   listUserComment;
	private UserInfoBean                            userInfoBean;
	private MyCreditCommentListAdapter              creditCommentListAdapter;
	/**
	 * The single backing list handed to the adapter on every response; it is cleared only when a
	 * first-page response arrives.
	 */
	private ArrayList<MyCreditCommentBean.MyCreditComment> creditCommentList  = new ArrayList<MyCreditCommentBean.MyCreditComment>();
	/**
	 * Set from the response's hasnext field (1 means true); onPullUpToRefresh reads it to decide
	 * whether to request another page.
	 */
	private boolean                                 hasNext;
	/**
	 * The apid of the last item in the most recent page that reported more data; it is sent only
	 * with follow-up page requests.
	 */
	private String                                  lastId;
	/**
	 * Written when a request is sent and read when its response arrives, so it reflects the most
	 * recently issued request.
	 */
	private boolean                                 firstPage;

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_my_comments);
	}

	@Override
	public void initData() {
		// Loads the first page as soon as the screen is set up.
		GetMyEvalue(true);
	}

	private void GetMyEvalue(boolean isFirstPage) {
		firstPage = isFirstPage;
		GetMyEvalueFactory factory = new GetMyEvalueFactory();
		// A first-page request carries no lastId, so a refresh starts from the top even if earlier
		// pages were loaded.
		if (!firstPage) {
			factory.setLastId(lastId);
		}
		// The URL string is built here, so lastId must already be on the factory. The status set
		// below can only reach the request through factory.create(), not through this string.
		String url = factory.getUrlWithQueryString(Constants.URL_MY_EVALUE);
		// Role 0 sends status 0 and role 1 sends status 1; any other role sends no status at all.
		if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 0) {
			factory.setStatus(0);
		} else if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 1) {
			factory.setStatus(1);
		}
		// The "MY_EVALUE" tag is what onResponseSuccess matches to route the reply back to the
		// list.
		PincheManager.getInstance().makeGetRequest(url, factory.create(), "MY_EVALUE");
	}

	@Override
	public void initView() {
		width = TXSysInfoUtils.getDisplayMetrics(this).widthPixels;
		// userInfoBean must be present here, because either header method below dereferences its
		// data field right away.
		userInfoBean = (UserInfoBean) getIntent().getSerializableExtra("userInfo");
		findViewById(R.id.imgBack).setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		starsRatingBar = (RatingBar) findViewById(R.id.starsRatingBar);
		txtServiceName = (TextView) findViewById(R.id.txtServiceName);
		txtServiceNum = (TextView) findViewById(R.id.txtServiceNum);
		txtRankingName = (TextView) findViewById(R.id.txtRankingName);
		txtRankingNum = (TextView) findViewById(R.id.txtRankingNum);
		txtPassengCertiResult = (TextView) findViewById(R.id.txtPassengCertiResult);
		txtPassengCertiState = (TextView) findViewById(R.id.txtPassengCertiState);
		txtCarCertiResult = (TextView) findViewById(R.id.txtCarCertiResult);
		txtCarCertiState = (TextView) findViewById(R.id.txtCarCertiState);
		lyPassengCerti = (LinearLayout) findViewById(R.id.lyPassengCerti);
		lyCarCerti = (LinearLayout) findViewById(R.id.lyCarCerti);
		lineCerti = findViewById(R.id.lineCerti);
		listUserComment = (PullToRefreshListView) findViewById(R.id.listUserComment);

		// BOTH enables pull-down refresh and pull-up paging, which are routed to
		// onPullDownToRefresh and onPullUpToRefresh.
		listUserComment.setMode(Mode.BOTH);
		listUserComment.setLoadingDrawable(getResources().getDrawable(R.drawable.icon_pulldown_load));
		listUserComment.setOnRefreshListener(this);
		// 角色
		if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 0) {
			showPassengLayout();
		} else if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 1) {
			showCarLayout();
		}

		txtTitle.setText("信用评价");
		// Disabled so the stars only display the grade and cannot be changed by touch.
		starsRatingBar.setEnabled(false);
		txtPassengCertiResult.setOnClickListener(this);
		txtCarCertiResult.setOnClickListener(this);
		// The screen width is passed on so the adapter can size its rows.
		creditCommentListAdapter = new MyCreditCommentListAdapter(this, width);
		listUserComment.setAdapter(creditCommentListAdapter);

	}

	private void showCarLayout() {
		txtServiceName.setText("服务次数");
		txtRankingName.setText("司机排名");
		txtServiceNum.setText(userInfoBean.data.frequency);
		txtRankingNum.setText(userInfoBean.data.ranking);
		// grade must be a numeric string; Float.valueOf throws on anything else.
		starsRatingBar.setStar(Float.valueOf(userInfoBean.data.grade));

		// The driver header shows both certification rows and the divider between them, while the
		// passenger header hides the car row.
		lyCarCerti.setVisibility(View.VISIBLE);
		lineCerti.setVisibility(View.VISIBLE);
		// 乘客认证
		if (TXShareFileUtil.getInstance().getString("name_auth_status", "0").equals("2")) {// 已认证
			txtPassengCertiResult.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
			        .getDrawable(R.drawable.icon_card_me_big), null, null);
			txtPassengCertiState.setText("（已认证）");
			txtPassengCertiState.setTextColor(getResources().getColor(R.color.color_0ec560));
		} else if (TXShareFileUtil.getInstance().getString("name_auth_status", "0").equals("1")) {// 等待审核
			txtPassengCertiResult.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
			        R.drawable.icon_card_me_norove), null, null);
			txtPassengCertiState.setTextColor(getResources().getColor(R.color.color_0ec560));
			txtPassengCertiState.setText("（等待审核）");
		} else if (TXShareFileUtil.getInstance().getString("name_auth_status", "0").equals("-1")) {// 未通过
			txtPassengCertiResult.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
			        R.drawable.icon_card_me_norove), null, null);
			txtPassengCertiState.setTextColor(getResources().getColor(R.color.color_red));
			txtPassengCertiState.setText("（未通过）");
		} else {
			txtPassengCertiResult.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
			        R.drawable.icon_card_me_norove), null, null);
			txtPassengCertiState.setText("（未认证）");
			txtPassengCertiState.setTextColor(getResources().getColor(R.color.color_red));
		}
		// 车主认证
		if (TXShareFileUtil.getInstance().getString("car_auth_status", "0").equals("2")) {// 已认证
			txtCarCertiResult.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
			        R.drawable.icon_card_driver_big), null, null);
			txtCarCertiState.setText("（已认证）");
			txtCarCertiState.setTextColor(getResources().getColor(R.color.color_0ec560));
		} else if (TXShareFileUtil.getInstance().getString("car_auth_status", "0").equals("1")) {// 等待审核
			txtCarCertiResult.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
			        R.drawable.icon_card_driver_norove), null, null);
			txtCarCertiState.setText("（等待审核）");
			txtCarCertiState.setTextColor(getResources().getColor(R.color.color_0ec560));
		} else if (TXShareFileUtil.getInstance().getString("car_auth_status", "0").equals("-1")) {// 未通过
			txtCarCertiResult.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
			        R.drawable.icon_card_driver_norove), null, null);
			txtCarCertiState.setText("（未通过）");
			txtCarCertiState.setTextColor(getResources().getColor(R.color.color_red));
		} else {
			txtCarCertiResult.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
			        R.drawable.icon_card_driver_norove), null, null);
			txtCarCertiState.setText("（未认证）");
			txtCarCertiState.setTextColor(getResources().getColor(R.color.color_red));
		}
	}

	private void showPassengLayout() {
		txtServiceName.setText("拼车次数");
		txtRankingName.setText("乘客排名");
		txtServiceNum.setText(userInfoBean.data.frequency);
		txtRankingNum.setText(userInfoBean.data.ranking);
		starsRatingBar.setStar(Float.valueOf(userInfoBean.data.grade));
		// Both are GONE rather than INVISIBLE, so the passenger row takes up the freed space.
		lyCarCerti.setVisibility(View.GONE);
		lineCerti.setVisibility(View.GONE);
		// 乘客认证
		if (TXShareFileUtil.getInstance().getString("name_auth_status", "0").equals("2")) {// 已认证
			txtPassengCertiResult.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
			        .getDrawable(R.drawable.icon_card_me_big), null, null);
			txtPassengCertiState.setText("（已认证）");
			txtPassengCertiState.setTextColor(getResources().getColor(R.color.color_0ec560));
		} else if (TXShareFileUtil.getInstance().getString("name_auth_status", "0").equals("1")) {// 等待审核
			txtPassengCertiResult.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
			        R.drawable.icon_card_me_norove), null, null);
			txtPassengCertiState.setTextColor(getResources().getColor(R.color.color_0ec560));
			txtPassengCertiState.setText("（等待审核）");
		} else if (TXShareFileUtil.getInstance().getString("name_auth_status", "0").equals("-1")) {// 未通过
			txtPassengCertiResult.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
			        R.drawable.icon_card_me_norove), null, null);
			txtPassengCertiState.setTextColor(getResources().getColor(R.color.color_red));
			txtPassengCertiState.setText("（未通过）");
		} else {
			txtPassengCertiResult.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
			        R.drawable.icon_card_me_norove), null, null);
			txtPassengCertiState.setText("（未认证）");
			txtPassengCertiState.setTextColor(getResources().getColor(R.color.color_red));
		}
	}

	@Override
	public void updateView() {
	}

	@Override
	public void onClick(View v) {
		// This shared Intent is used only by the pending-review branches; the other branches build
		// their own.
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.imgBack: {
				backPage();
				break;
			}
			case R.id.txtPassengCertiResult: {
				if (TXShareFileUtil.getInstance().getString("name_auth_status", "0").equals("2")) {// 已认证
					startActivity(new Intent(this, RealNameAuthActivity.class));
				} else if (TXShareFileUtil.getInstance().getString("name_auth_status", "0").equals("1")) {// 等待审核
					intent.setClass(this, WaitAuditActivaty.class);
					// Only the passenger pending case adds the "passeng" extra, so the waiting
					// screen can tell it apart from the car case, which sends none.
					intent.putExtra("passeng", "passeng");
					startActivity(intent);
				} else if (TXShareFileUtil.getInstance().getString("name_auth_status", "0").equals("-1")) {// 未通过
					
					// A rejected status and an unverified status both go to the form for
					// submitting real-name authentication again.
					startActivity(new Intent(this, AddRealNameAuthActivity.class));
				} else {
					startActivity(new Intent(this, AddRealNameAuthActivity.class));
				}
				break;
			}
			case R.id.txtCarCertiResult: {
				if (TXShareFileUtil.getInstance().getString("car_auth_status", "0").equals("2")) {// 已认证
					startActivity(new Intent(this, CarRealAuthResultActivity.class));
				} else if (TXShareFileUtil.getInstance().getString("car_auth_status", "0").equals("1")) {// 等待审核
					intent.setClass(this, WaitAuditActivaty.class);
					startActivity(intent);
				} else if (TXShareFileUtil.getInstance().getString("car_auth_status", "0").equals("-1")) {// 未通过
					
					// As with the passenger row, a rejected car certification and one never
					// submitted both open the car-owner submission form.
					startActivity(new Intent(this, AddCarOwnerAuthActivity.class));
				} else {
					startActivity(new Intent(this, AddCarOwnerAuthActivity.class));
				}
				break;
			}
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false leaves messages unhandled here.
		return false;
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	@Override
	public void onResponseSuccess(String tag, Object response) {
		JSONObject jsonObject = (JSONObject) response;

		if (tag.equals("MY_EVALUE")) {
			// 我的评论
			listUserComment.onRefreshComplete();
			MyCreditCommentBean bean = new Gson().fromJson(jsonObject.toString(), MyCreditCommentBean.class);
			// Only code 1 updates the list; any other code shows the server's msg as a toast and
			// keeps the current items.
			if (bean.code == 1) {
				if (bean.hasnext == 1) {
					hasNext = true;
				} else {
					hasNext = false;
				}
				if (hasNext) {
					// When more pages exist, the apid of the last item becomes the cursor for the
					// next request. For example, a page ending in apid "57" with hasnext 1 makes
					// the next pull-up send lastId "57".
					lastId = bean.data.get(bean.data.size() - 1).apid;
				}
				// First page: the list is cleared and refilled. For example, 10 items loaded
				// followed by a refresh returning 10 gives 10, not 20.
				if (firstPage) {
					creditCommentList.clear();
					creditCommentList.addAll(bean.data);
					creditCommentListAdapter.setData(creditCommentList);
					creditCommentListAdapter.notifyDataSetChanged();
				} else {
					// Later page: the new items are appended, so 10 items plus a next page of 10
					// gives 20 rows.
					creditCommentList.addAll(bean.data);
					creditCommentListAdapter.setData(creditCommentList);
					creditCommentListAdapter.notifyDataSetChanged();
				}
			} else {
				TXToastUtil.getInstatnce().showMessage(bean.msg);
			}
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The mode is reset to BOTH so pull-up paging stays available after a refresh.
		listUserComment.setMode(Mode.BOTH);
		// A fresh first-page request; its response replaces the whole list.
		GetMyEvalue(true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Paging runs only when the last response reported more data.
		if (hasNext) {
			GetMyEvalue(false);
		} else {
			// With no more pages, no request is sent. After 200 ms a "no more data" toast is shown
			// and the pull-up indicator is stopped, since no response will arrive to stop it.
			mMainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					TXToastUtil.getInstatnce().showMessage(R.string.no_more_data_for_list);
					listUserComment.onRefreshComplete();
				}
			}, 200);
		}
	}
}
