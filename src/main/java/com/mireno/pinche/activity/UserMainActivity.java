/*
 * Shows a user's profile page, as passenger or car owner, together with a paged list of the
 * comments left for that user. initData picks a token and sends two requests, one for the profile
 * header and one for the first page of comments. The token is the signed-in user's stored token
 * when the "myroute" extra is present, otherwise the "rtoken" extra. onResponseSuccess routes each
 * JSON reply by its tag: profile replies fill the header views through setUserInfo, and comment
 * replies replace or extend the list. Pulling the list down reloads page one, and pulling it up
 * requests the next page keyed by lastId; hasNext, lastId and firstPage carry this paging state
 * between requests and replies.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXSysInfoUtils;
import com.mireno.android.util.TXToastUtil;
import com.mireno.android.view.TXCircularImageView;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.CommentListAdapter;
import com.mireno.pinche.factory.GetUserCommentFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.CarOwnerCommentBean;
import com.mireno.pinche.model.CommentListBean;
import com.mireno.pinche.view.RatingBar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 中文名：用户主页
 * 名称：UserMainActivity
 * 包名：com.mireno.pinche.activity
 */
public class UserMainActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {


    private TextView txtTitle;
    private TextView txtNickname;
    private TextView txtUserType;
    private TextView txtTelephone;
    private TextView txtCarMode;
    private TextView txtCarRanking;
    private TextView txtServiceName;
    private TextView txtServiceNum;
    private TextView txtSwitch;
    private TXCircularImageView imgAvatar;
    private ImageView imgCarOwner, imgNext, imgRealName, imgSex;
    private RatingBar userStarsRatingBar;
    /**
     * Rows shown by the adapter. A first-page reply replaces this list with the reply's own list,
     * and later pages are appended to it.
     */
    private ArrayList<CommentListBean.CommentBean> list;
    private PullToRefreshListView commentList;
    private CommentListAdapter adapter;
    /**
     * Role from the "role" extra: "0" means passenger and any other value means car owner. It
     * selects the request URLs, the reply tags, the title and the car-owner badge, and it is
     * dereferenced without a null check, so the extra must be supplied.
     */
    private String userRole;
    /**
     * Number dialed by the call button. It is set only in setUserInfo, so it stays null until a
     * profile reply has arrived.
     */
    private String telePhone;
    /**
     * apid of the last comment received, sent as the cursor when the next page is requested.
     */
    private String lastId;
    /**
     * The server's hasnext flag from the latest comment reply; onPullUpToRefresh asks for more
     * only while it is true.
     */
    private boolean hasNext;
    /**
     * Set by getUserComment when a request is sent and read by the reply handler to choose between
     * replacing and appending. It reflects the most recent request, not necessarily the one a
     * given reply answers.
     */
    private boolean firstPage;
    /**
     * Screen width in pixels, passed to CommentListAdapter.
     */
    private int width;

    /**
     * Avatar loading options: pic_user stands in for an empty or failed image, and the view is
     * reset before each load. Images are cached on disk, decoded as RGB_565 at exact scale, and
     * faded in over 300 ms.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.pic_user)
            .showImageOnFail(R.drawable.pic_user)
            .resetViewBeforeLoading(true).cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(300)).build();

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.txtSwitch:
                // ACTION_CALL dials straight away instead of opening the dialer, which requires
                // the CALL_PHONE permission. Before any profile reply telePhone is null, so the
                // URI becomes "tel:null".
                intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                        + telePhone));
                startActivity(intent);
                break;
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void onResponseSuccess(String requestTag, Object evt) {
        CommentListBean commentListBean;
        // evt is cast to JSONObject without a check, so every tagged request must deliver one.
        JSONObject jo = (JSONObject) evt;
        // Every reply, whatever its tag, first ends the pull-to-refresh spinner and hides the
        // loading overlay.
        commentList.onRefreshComplete();
        hideLoading();
        if (requestTag.equals("CAR_OWNER_COMMENT")) {
            try {
                // JSONObject.get throws JSONException when "data" is missing, and the catch below
                // handles it. Only a reply with code 1 changes the list; any other code shows the
                // reply's msg as a toast.
                if (jo.get("data") != null) {
                    commentListBean = new Gson().fromJson(jo.toString(),
                            CommentListBean.class);
                    if (commentListBean.code == 1) {
                        // A hasnext value of 1 means another page exists, and lastId then takes
                        // the apid of this page's last item. A reply that reports hasnext 1 must
                        // therefore carry at least one item.
                        hasNext = commentListBean.hasnext == 1;
                        if (hasNext) {
                            lastId = commentListBean.data
                                    .get(commentListBean.data.size() - 1).apid;
                        }
                        // On a first page the reply's list becomes the backing list. For example,
                        // pulling down after 30 items have loaded leaves only the fresh first
                        // page, while a pull-up that returns 10 more items grows 20 rows to 30.
                        if (firstPage) {
                            list = commentListBean.data;
                            adapter.setData(list);
                        } else {
                            list.addAll(commentListBean.data);
                            adapter.setData(list);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        TXToastUtil.getInstatnce().showMessage(
                                commentListBean.msg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestTag.equals("PASSENGER_COMMENT")) {
            try {

                // Handles passenger comments exactly as the car-owner comment branch above does.
                if (jo.get("data") != null) {
                    commentListBean = new Gson().fromJson(jo.toString(),
                            CommentListBean.class);
                    if (commentListBean.code == 1) {
                        hasNext = commentListBean.hasnext == 1;
                        if (hasNext) {
                            lastId = commentListBean.data
                                    .get(commentListBean.data.size() - 1).apid;
                        }
                        if (firstPage) {
                            list = commentListBean.data;
                            adapter.setData(list);
                        } else {
                            list.addAll(commentListBean.data);
                            adapter.setData(list);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        TXToastUtil.getInstatnce().showMessage(
                                commentListBean.msg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestTag.equals("GET_PASSENGER_HOMEPAGE")) {
            try {
                if (jo.get("data") != null) {
                    CarOwnerCommentBean carOwnerCommentBean = new Gson()
                            .fromJson(jo.toString(), CarOwnerCommentBean.class);
                    if (carOwnerCommentBean.code == 1) {
                        // Passenger header: the car-owner badge, plate and car-model rows are
                        // hidden, and the two stat rows are relabelled as passenger ranking and
                        // ride count.
                        imgCarOwner.setVisibility(View.GONE);
                        txtTelephone.setVisibility(View.GONE);
                        txtCarMode.setVisibility(View.GONE);
                        txtServiceNum.setText(carOwnerCommentBean.data.frequency);
                        txtUserType.setText("乘客排名");
                        txtServiceName.setText("拼车次数");
                        txtCarRanking.setText(carOwnerCommentBean.data.ranking);
                        // setUserInfo fills the fields shared by both roles and stores telePhone
                        // for the call button.
                        setUserInfo(carOwnerCommentBean);
                    } else {
                        TXToastUtil.getInstatnce().showMessage(
                                carOwnerCommentBean.msg);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestTag.equals("GET_CAR_OWNER_HOMEPAGE")) {
            try {
                if (jo.get("data") != null) {
                    CarOwnerCommentBean carOwnerCommentBean = new Gson()
                            .fromJson(jo.toString(), CarOwnerCommentBean.class);
                    if (carOwnerCommentBean.code == 1) {
                        // Car-owner header: shows again the plate and model rows that a passenger
                        // reply hides. An empty plate or model displays "暂无".
                        txtTelephone.setVisibility(View.VISIBLE);
                        txtCarMode.setVisibility(View.VISIBLE);
                        if (TextUtils.isEmpty(carOwnerCommentBean.data.car_num)) {
                            txtTelephone.setText("暂无");
                        } else {
                            // With "myroute" the page is the signed-in user's own, so the plate is
                            // shown whole. Otherwise the mask keeps characters 0-2, inserts "**"
                            // and resumes at index 5, so "ABC1234" becomes "ABC**34". The plate
                            // needs at least 5 characters, since substring(5) throws
                            // StringIndexOutOfBoundsException on shorter values and only
                            // JSONException is caught.
                            if (getIntent().hasExtra("myroute")) {
                                txtTelephone.setText(carOwnerCommentBean.data.car_num);
                            } else {
                                // mask the middle characters of the plate number
                                txtTelephone
                                        .setText(carOwnerCommentBean.data.car_num
                                                .substring(
                                                        0,
                                                        carOwnerCommentBean.data.car_num
                                                                .length()
                                                                - carOwnerCommentBean.data.car_num
                                                                .substring(3).length())
                                                + "**"
                                                + carOwnerCommentBean.data.car_num
                                                .substring(5));
                            }
                        }
                        if (TextUtils.isEmpty(carOwnerCommentBean.data.car_mode)) {
                            txtCarMode.setText("暂无");
                        } else {
                            txtCarMode.setText(carOwnerCommentBean.data.car_mode);
                        }
                        txtServiceNum.setText(carOwnerCommentBean.data.frequency);
                        txtUserType.setText("车主排名");
                        txtCarRanking.setText(carOwnerCommentBean.data.ranking);
                        setUserInfo(carOwnerCommentBean);
                        // Status "2" selects icon_card_driver and any other value selects
                        // icon_card_driver_act. setUserInfo makes the same choice again for a
                        // non-"0" role.
                        if (carOwnerCommentBean.data.car_auth_status.equals("2")) {
                            imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver);
                        } else {
                            imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver_act);
                        }
                    } else {
                        TXToastUtil.getInstatnce().showMessage(
                                carOwnerCommentBean.msg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_carower_main_activity);
    }

    @Override
    public void initData() {
        // Uses adapter, commentList and txtSwitch, so initView must already have created them.
        // Both requests go out before list is created and the adapter is attached, and their
        // replies are matched by tag in onResponseSuccess.
        showLoading();
        if (getIntent().hasExtra("role")) {
            userRole = getIntent().getStringExtra("role");
        }
        // With "myroute" the token comes from stored preferences, or an empty string if none is
        // stored; otherwise the "rtoken" extra identifies the user shown.
        if (getIntent().hasExtra("myroute")) {
            getUserHomepage(TXShareFileUtil.getInstance().getString("user_token", ""));
            getUserComment(true, TXShareFileUtil.getInstance().getString("user_token", ""));
        } else {
            getUserHomepage(getIntent().getStringExtra("rtoken"));
            getUserComment(true, getIntent().getStringExtra("rtoken"));
        }

        // The "roleDetail" extra hides the call button.
        if (getIntent().hasExtra("roleDetail")) {
            txtSwitch.setVisibility(View.GONE);
        }

        if (userRole.equals("0")) {
            txtTitle.setText("乘客主页");
        } else {
            txtTitle.setText("车主主页");
        }
        list = new ArrayList<CommentListBean.CommentBean>();
        commentList.setAdapter(adapter);
    }

    @Override
    public void initView() {
        // The screen width is read first because the adapter's constructor takes it.
        width = TXSysInfoUtils.getDisplayMetrics(this).widthPixels;
        adapter = new CommentListAdapter(this, width);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtNickname = (TextView) findViewById(R.id.txtNickname);
        imgAvatar = (TXCircularImageView) findViewById(R.id.imgAvatar);
        txtServiceName = (TextView) findViewById(R.id.txtServiceName);
        txtUserType = (TextView) findViewById(R.id.txtUserType);
        txtTelephone = (TextView) findViewById(R.id.txtTelephone);
        txtCarMode = (TextView) findViewById(R.id.txtCarMode);
        txtCarRanking = (TextView) findViewById(R.id.txtCarRanking);
        txtServiceNum = (TextView) findViewById(R.id.txtServiceNum);
        txtSwitch = (TextView) findViewById(R.id.txtSwitch);
        imgCarOwner = (ImageView) findViewById(R.id.imgCarOwner);
        imgNext = (ImageView) findViewById(R.id.imgNext);
        imgRealName = (ImageView) findViewById(R.id.imgRealName);
        imgSex = (ImageView) findViewById(R.id.imgSex);
        commentList = (PullToRefreshListView) findViewById(R.id.commentList);
        // Mode BOTH enables both gestures: pulling down reloads from the first page and pulling up
        // loads the next page.
        commentList.setMode(PullToRefreshBase.Mode.BOTH);
        commentList.setOnRefreshListener(this);
        commentList.setLoadingDrawable(getResources().getDrawable(
                R.drawable.icon_pulldown_load));
        userStarsRatingBar = (RatingBar) findViewById(R.id.starsRatingBar);
        txtSwitch.setBackgroundResource(R.drawable.btn_telephone_selector);
        imgNext.setVisibility(View.GONE);
        findViewById(R.id.imgBack).setOnClickListener(this);
        txtSwitch.setOnClickListener(this);

    }

    @Override
    public void updateView() {


    }

    /**
     * Fills the header fields common to both roles. grade goes through Float.parseFloat, so a
     * non-numeric value throws NumberFormatException, which the caller's JSONException catch does
     * not cover. A sex value of "0" shows the male icon and any other value shows the female icon.
     */
    private void setUserInfo(CarOwnerCommentBean carOwnerCommentBean) {
        telePhone = carOwnerCommentBean.data.telephone;
        txtNickname.setText(carOwnerCommentBean.data.nickname);
        userStarsRatingBar.setStar(Float
                .parseFloat(carOwnerCommentBean.data.grade));
        ImageLoader.getInstance().displayImage(carOwnerCommentBean.data.head,
                imgAvatar, options);
        if (carOwnerCommentBean.data.sex.equals("0")) {
            imgSex.setBackgroundResource(R.drawable.icon_driver_male);
        } else {
            imgSex.setBackgroundResource(R.drawable.icon_driver_female);
        }
        // Badge visibility follows the role extra, not the kind of reply received.
        if (userRole.equals("0")) {
            imgCarOwner.setVisibility(View.GONE);
        } else {
            imgCarOwner.setVisibility(View.VISIBLE);
            if (carOwnerCommentBean.data.car_auth_status.equals("2")) {
                imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver);
            } else {
                imgCarOwner
                        .setBackgroundResource(R.drawable.icon_card_driver_act);
            }
        }
        // An id_auth_status of "2" selects icon_card_me, and any other value selects
        // icon_card_me_act.
        if (carOwnerCommentBean.data.id_auth_status.equals("2")) {
            imgRealName.setBackgroundResource(R.drawable.icon_card_me);
        } else {
            imgRealName.setBackgroundResource(R.drawable.icon_card_me_act);
        }
    }

    /**
     * Requests the profile header for the user identified by rtoken. The role chooses both the URL
     * and the tag that routes the reply: passenger homepage for "0", car-owner homepage otherwise.
     */
    private void getUserHomepage(String rtoken) {
        GetUserCommentFactory getUserCommentFactory = new GetUserCommentFactory();
        getUserCommentFactory.setToken(rtoken);
        if (userRole.equals("0")) {
            String userMainUrl = getUserCommentFactory
                    .getUrlWithQueryString(Constants.URL_PASSENGER_HOMEPAGE);
            PincheManager.getInstance().makeGetRequest(userMainUrl,
                    getUserCommentFactory.create(), "GET_PASSENGER_HOMEPAGE");
        } else {
            String userMainUrl = getUserCommentFactory
                    .getUrlWithQueryString(Constants.URL_CAR_OWNER_HOMEPAGE);
            PincheManager.getInstance().makeGetRequest(userMainUrl,
                    getUserCommentFactory.create(), "GET_CAR_OWNER_HOMEPAGE");
        }
    }

    /**
     * Requests one page of comments. When first is true, lastId is left out so the server returns
     * the first page; when false, lastId is sent as the cursor. firstPage is stored here so the
     * reply handler knows whether to replace or append.
     */
    private void getUserComment(boolean first, String rtoken) {
        firstPage = first;
        GetUserCommentFactory getUserCommentFactory = new GetUserCommentFactory();
        if (!firstPage) {
            getUserCommentFactory.setLastId(lastId);
        }
        getUserCommentFactory.setToken(rtoken);
        if (userRole.equals("0")) {
            String commentUrl = getUserCommentFactory.getUrlWithQueryString(Constants.URL_PASSENGER_COMMENT);
            PincheManager.getInstance().makeGetRequest(commentUrl, getUserCommentFactory.create(), "PASSENGER_COMMENT");
        } else {
            String commentUrl = getUserCommentFactory.getUrlWithQueryString(Constants.URL_CAR_OWNER_COMMENT);
            PincheManager.getInstance().makeGetRequest(commentUrl, getUserCommentFactory.create(), "CAR_OWNER_COMMENT");
        }
    }

    @Override
    public boolean handleAsynMsg(Message msg) {
        return false;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pulling down always restarts from the first page, choosing the token the same way
        // initData does.
        if (getIntent().hasExtra("myroute")) {
            getUserComment(true, TXShareFileUtil.getInstance().getString("user_token", ""));
        } else {
            getUserComment(true, getIntent().getStringExtra("rtoken"));
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (hasNext) {
            if (getIntent().hasExtra("myroute")) {
                getUserComment(false, TXShareFileUtil.getInstance().getString("user_token", ""));
            } else {
                getUserComment(false, getIntent().getStringExtra("rtoken"));
            }
        } else {
            // With no further page no request is sent. Instead a Handler bound to the current
            // thread's looper shows the no-more-data toast and closes the refresh indicator 200 ms
            // later.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    TXToastUtil.getInstatnce().showMessage(
                            R.string.no_more_data_for_list);
                    commentList.onRefreshComplete();
                }
            }.sendEmptyMessageDelayed(0, 200);
        }
    }
}
