/*
 * Shows the user's credit evaluation: rating, service count, ranking and verification badges taken
 * from the UserInfoBean passed in the "userInfo" intent extra, plus a list of comments fetched
 * from the server. The stored "user_role" value (0 or 1) picks both the header layout and the
 * status sent with the comment request. GetMyEvalue tags its request "MY_EVALUE", and
 * onResponseSuccess uses that tag to append the parsed comments to the adapter created in
 * initView. Verification badges read the stored "name_auth_status" and "car_auth_status" strings,
 * where "2" counts as verified.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mireno.android.util.TXShareFileUtil;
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

public class MyCommentsActivity extends BaseActivity {
    private TextView txtTitle;
    private UserInfoBean userInfoBean;
    private RatingBar starsRatingBar;
    private TextView txtServiceName, txtServiceNum, txtRankingName, txtRankingNum, txtPassengCertiResult,
            txtPassengCertiState, txtCarCertiResult, txtCarCertiState;
    private LinearLayout lyPassengCerti, lyCarCerti;
    private ListView listUserComment;
    private MyCreditCommentListAdapter creditCommentListAdapter;
    private View lineCerti;
    /**
     * Accumulates comments from every successful MY_EVALUE response; entries are only appended,
     * never cleared, and the same list object is handed to the adapter each time.
     */
    private ArrayList<MyCreditCommentBean.MyCreditComment> creditCommentList = new ArrayList<>();

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_my_comments);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void onResponseSuccess(String requestTag, Object evt) {
        // The cast requires the response object to be a JSONObject; any other type throws
        // ClassCastException before the tag is checked.
        JSONObject jsonObject = (JSONObject) evt;
        if (requestTag.equals("MY_EVALUE")) {
            MyCreditCommentBean myCreditCommentBean = new Gson().fromJson(jsonObject.toString(), MyCreditCommentBean.class);

            // A code of 1 marks success; any other code shows the server's msg as a toast and
            // leaves the list unchanged.
            if (myCreditCommentBean.code == 1) {
                creditCommentList.addAll(myCreditCommentBean.data);

                // The adapter gets the data first and is notified second, so the ListView redraws
                // with the new rows.
                creditCommentListAdapter.setData(creditCommentList);
                creditCommentListAdapter.notifyDataSetChanged();
            } else {
                TXToastUtil.getInstatnce().showMessage(myCreditCommentBean.msg);
            }
        }
    }

    @Override
    public boolean handleAsynMsg(Message msg) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                backPage();
                break;
            // This view only gets a click listener when real-name verification is not "2", so this
            // branch runs only for unverified users.
            case R.id.txtPassengCertiResult:
                startActivity(new Intent(this, AddRealNameAuthActivity.class));
                break;
            // Reachable only when car verification is not "2"; unlike the passenger case, it also
            // calls backPage after starting the next screen.
            case R.id.txtCarCertiResult:
                startActivity(new Intent(this, AddCarOwnerAuthActivity.class));
                backPage();
                break;
        }
    }

    @Override
    public void initData() {
        GetMyEvalue();
    }

    /**
     * Role 0 sends status 1 and role 1 sends status 0; any other role leaves the factory's status
     * unset. The "MY_EVALUE" tag must match the check in onResponseSuccess, or the response is
     * ignored.
     */
    private void GetMyEvalue() {
        GetMyEvalueFactory evalueFactory = new GetMyEvalueFactory();
        String address = evalueFactory
                .getUrlWithQueryString(Constants.URL_MY_EVALUE);
        // The default of 0 means a missing role is handled like role 0.
        if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 0) {
            evalueFactory.setStatus(1);
        } else if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 1) {
            evalueFactory.setStatus(0);
        }
        PincheManager.getInstance().makeGetRequest(address,
                evalueFactory.create(), "MY_EVALUE");
    }

    @Override
    public void initView() {
        // Both show*Layout methods dereference userInfoBean.data, so starting this screen without
        // the "userInfo" extra throws NullPointerException.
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

        listUserComment = (ListView) findViewById(R.id.listUserComment);
        /**
         * 如果是乘客显示实名认证
         */
        if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 0) {
            showPassengLayout();
        } else if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 1) {
            showCarLayout();
        }

        txtTitle.setText("信用评价");
        // Disabled so the stars only display the grade and can't be changed by touch.
        starsRatingBar.setEnabled(false);
        // The adapter receives the screen width in pixels.
        creditCommentListAdapter = new MyCreditCommentListAdapter(this, getResources().getDisplayMetrics().widthPixels);
        listUserComment.setAdapter(creditCommentListAdapter);

    }

    @Override
    public void updateView() {

    }

    /**
     * Sets up the header for role 1: service count, driver ranking and grade, and makes the car
     * verification row and its divider visible. It then sets badges for both real-name and car
     * verification.
     */
    private void showCarLayout() {
        txtServiceName.setText("服务次数");
        txtRankingName.setText("司机排名");
        txtServiceNum.setText(userInfoBean.data.frequency);// 服务次数
        txtRankingNum.setText(userInfoBean.data.ranking);// 司机排名
        // The grade is parsed with Float.valueOf, so a missing or non-numeric grade throws instead
        // of showing zero stars.
        starsRatingBar.setStar(Float.valueOf(userInfoBean.data.grade));// 信用评分
        lyCarCerti.setVisibility(View.VISIBLE);
        lineCerti.setVisibility(View.VISIBLE);

        // The default "0" makes an unset status count as unverified. The click listener is added
        // only in the unverified branch, so verified badges can't be clicked.
        if (TXShareFileUtil.getInstance().getString("name_auth_status", "0").equals("2")) {
            txtPassengCertiResult.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.icon_card_me), null,
                    null);
            txtPassengCertiState.setText("（已认证）");
            txtPassengCertiState.setTextColor(getResources().getColor(R.color.color_0ec560));
        } else {
            txtPassengCertiResult.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.icon_card_me_norove), null,
                    null);
            txtPassengCertiState.setText("（未认证）");
            txtPassengCertiResult.setOnClickListener(this);
            txtPassengCertiState.setTextColor(getResources().getColor(R.color.color_red));
        }
        // The car badge follows the same rule: "2" shows the verified icon and green text, and any
        // other value shows the red unverified state and makes the badge clickable.
        if (TXShareFileUtil.getInstance().getString("car_auth_status", "0").equals("2")) {
            txtCarCertiResult.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.icon_card_driver), null,
                    null);
            txtCarCertiState.setText("（已认证）");
            txtCarCertiState.setTextColor(getResources().getColor(R.color.color_0ec560));
        } else {
            txtCarCertiResult.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.icon_card_driver_norove), null,
                    null);
            txtCarCertiState.setText("（未认证）");
            txtCarCertiResult.setOnClickListener(this);
            txtCarCertiState.setTextColor(getResources().getColor(R.color.color_red));
        }
    }

    /**
     * Sets up the header for role 0 the same way as showCarLayout, but hides the car verification
     * row and its divider. Only the real-name badge is set.
     */
    private void showPassengLayout() {
        txtServiceName.setText("拼车次数");
        txtRankingName.setText("乘客排名");
        txtServiceNum.setText(userInfoBean.data.frequency);// 拼车次数
        txtRankingNum.setText(userInfoBean.data.ranking);// 乘客排名
        starsRatingBar.setStar(Float.valueOf(userInfoBean.data.grade));// 信用评分
        lyCarCerti.setVisibility(View.GONE);
        lineCerti.setVisibility(View.GONE);
        if (TXShareFileUtil.getInstance().getString("name_auth_status", "0").equals("2")) {
            txtPassengCertiResult.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.icon_card_me), null,
                    null);
            txtPassengCertiState.setText("（已认证）");
            txtPassengCertiState.setTextColor(getResources().getColor(R.color.color_0ec560));
        } else {
            txtPassengCertiResult.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.icon_card_me_norove), null,
                    null);
            txtPassengCertiState.setText("（未认证）");
            txtPassengCertiResult.setOnClickListener(this);
            txtPassengCertiState.setTextColor(getResources().getColor(R.color.color_red));
        }
    }
}
