/*
 * Shows the signed-in user's profile page and opens the related screens, caching profile fields in
 * the shared preference store so the page can be filled before the server replies. initView draws
 * the cached values and wires every button and the share popup rows to the single onClick handler.
 * initData sets up the WeChat and QQ share clients and fetches the profile when a token is stored.
 * Each network call goes through PincheManager with a string tag, and onResponseSuccess routes the
 * reply by that tag to refresh the views and the cache. Bus events and a role switch re-run the
 * profile fetch and the two badge counts.
 */
package com.mireno.pinche.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.mireno.android.http.TXResponseEvent;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.android.view.TXCircularImageView;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.activity.CommonlyAddressActivity;
import com.mireno.pinche.activity.CommonlyRouteActivity;
import com.mireno.pinche.activity.CreditEvaluationActivity;
import com.mireno.pinche.activity.MessagesListActivity;
import com.mireno.pinche.activity.MyOrderFormActivity;
import com.mireno.pinche.activity.MyRouteListActivity;
import com.mireno.pinche.activity.PersonalInfoActivity;
import com.mireno.pinche.activity.SettingActivity;
import com.mireno.pinche.factory.ChangeRoleFactory;
import com.mireno.pinche.factory.GetUnReadMessageFactory;
import com.mireno.pinche.factory.GetUserInfoFactory;
import com.mireno.pinche.factory.ProgressOrderFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.ProgressOrderBean;
import com.mireno.pinche.model.UnReadMessageNum;
import com.mireno.pinche.model.UserInfoBean;
import com.mireno.pinche.util.AndroidUtil;
import com.mireno.pinche.util.Debug;
import com.mireno.pinche.view.RatingBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车主/乘客中心
 */
public class MineFragment extends BaseFragment implements IUiListener {

    /**
     * Header views are filled from two places: from cached preferences in setUserData, and from
     * the server reply in setData. Both paths set the same views, so a change to one usually needs
     * the same change in the other.
     */
    private TextView txtTelephone;
    private TextView txtUserStatu;
    private TextView txtNickname;
    private TextView txtUnReadMessage;
    private TXCircularImageView imgAvatar;
    private RatingBar starsRatingBar;
    private ImageView imgSex;
    private ImageView imgRealName;
    private ImageView imgCarOwner;
    private ImageView imgHasRoute;

    /**
     * Built once in initView. The user placeholder drawable is shown while the avatar loads, for
     * an empty URL and when loading fails.
     */
    private DisplayImageOptions optionsHead;
    /**
     * Created in initPopopMenu and reused for every share. The share rows dismiss it before
     * sharing, so it is not left open over the share screen.
     */
    private PopupWindow popupMenu;

    /**
     * Share clients are created in initData, so shareByWeixin and shareToQQ rely on initData
     * having run before any share row is tapped.
     */
    private IWXAPI wxApi;
    private Tencent qqApi;

    /**
     * Holds the last profile parsed from a GET_USER_INFO reply. It stays null until the first
     * successful reply, so the credit and route screens can receive a null userInfo extra.
     */
    private UserInfoBean userInfoBean;

    /**
     * One handler serves the page buttons and the popup rows. Each case points a fresh Intent at
     * its target screen. All four share rows share the same Router/show page and differ only in
     * target and scene.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.rlRoot:
            case R.id.imgNext:
                intent.setClass(getActivity(), PersonalInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.txtMessage:
                intent.setClass(getActivity(), MessagesListActivity.class);
                startActivity(intent);
                break;
            case R.id.txtRoute:
                intent.setClass(getActivity(), CommonlyRouteActivity.class);
                startActivity(intent);
                break;
            case R.id.txtAddress:
                intent.setClass(getActivity(), CommonlyAddressActivity.class);
                startActivity(intent);
                break;
            case R.id.txtCredit:
                intent.setClass(getActivity(), CreditEvaluationActivity.class);
                // Passes the cached profile bean, so the credit screen sees whatever the last
                // GET_USER_INFO reply held.
                intent.putExtra("userInfo", userInfoBean);
                startActivity(intent);
                break;
            case R.id.txtShare:
                showSharePopwd(v);
                break;
            case R.id.rlMyRoute:
            case R.id.txtMyRoute:
                intent.setClass(getActivity(), MyRouteListActivity.class);
                intent.putExtra("userInfo", userInfoBean);
                startActivity(intent);
                break;
            case R.id.rlOrder:
                intent.setClass(getActivity(), MyOrderFormActivity.class);
                startActivity(intent);
                break;
            case R.id.txtMore:
                intent.setClass(getActivity(), SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.txtSwitch:
                // The SWITCH_ROLE event is posted right after the request is queued, with status
                // 200, before the server answers. The cached role itself only flips in the
                // CHANGE_ROLE branch of onResponseSuccess.
                showLoadingAndStay();
                changeRole();
                EventBus.getDefault().post(new TXResponseEvent("SWITCH_ROLE", 200, new Object()));
                break;
            case R.id.txtSeareWX:
                // These rows live inside the popup, so popupMenu is always built by the time they
                // can be tapped.
                popupMenu.dismiss();
                shareByWeixin(true, Constants.HOST + "Home/Router/show");
                break;
            case R.id.txtSeareWXFrend:
                popupMenu.dismiss();
                shareByWeixin(false, Constants.HOST + "Home/Router/show");
                break;
            case R.id.txtSeareQQ:
                popupMenu.dismiss();
                shareToQQ(true, Constants.HOST + "Home/Router/show");
                break;
            case R.id.txtSeareQQZone:
                popupMenu.dismiss();
                shareToQQ(false, Constants.HOST + "Home/Router/show");
                break;
            case R.id.txtCloseSeare:
                popupMenu.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a QQ share bundle for a link, using the app name as title and the slogan as summary.
     * The result comes back to this fragment's IUiListener methods through onActivityResult. A
     * chat share takes imageUrl as a single string, while a Qzone share takes the same key as a
     * string list.
     */
    private void shareToQQ(boolean isFriend, String url) {
        Bundle bundle = new Bundle();
        String imgUrl = Constants.HOST + "images/icon_144.png";
        bundle.putInt("req_type", 1);
        bundle.putString("targetUrl", url);
        bundle.putString("title", getString(R.string.app_name));
        bundle.putString("summary", getString(R.string.app_slogon));
        bundle.putString("appName", getString(R.string.app_name));
        if (isFriend) {
            bundle.putString("imageUrl", imgUrl);
            qqApi.shareToQQ(getActivity(), bundle, this);
        } else {
            ArrayList<String> lstUrls = new ArrayList<>();
            lstUrls.add(imgUrl);
            bundle.putStringArrayList("imageUrl", lstUrls);
            qqApi.shareToQzone(getActivity(), bundle, this);
        }

    }

    /**
     * Sends the link as a web page message with the app logo bitmap as its thumbnail. isFriend
     * true targets a chat session; false targets the timeline.
     */
    private void shareByWeixin(boolean isFriend, String url) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getString(R.string.app_name);
        msg.description = getString(R.string.app_slogon);
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Uses the current time in milliseconds as the transaction, which gives each request its
        // own id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = isFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    /**
     * Returns false, so any message reaching this callback is reported as not handled here.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    /**
     * Binds the views, shows the cached user data and builds the share popup. Every view that
     * onResponseSuccess touches is assigned here, so this must run before any reply arrives.
     */
    @Override
    public void initView(View rootView) {
        optionsHead = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic_user).showImageForEmptyUri(R.drawable.pic_user).showImageOnFail(R.drawable.pic_user).build();

        txtNickname = (TextView) rootView.findViewById(R.id.txtNickname);
        txtTelephone = (TextView) rootView.findViewById(R.id.txtTelephone);
        txtUserStatu = (TextView) rootView.findViewById(R.id.txtUserStatu);
        txtUnReadMessage = (TextView) rootView.findViewById(R.id.txtUnReadMessage);

        imgAvatar = (TXCircularImageView) rootView.findViewById(R.id.imgAvatar);
        imgHasRoute = (ImageView) rootView.findViewById(R.id.imgHasRoute);
        imgSex = (ImageView) rootView.findViewById(R.id.imgSex);
        imgRealName = (ImageView) rootView.findViewById(R.id.imgRealName);
        imgCarOwner = (ImageView) rootView.findViewById(R.id.imgCarOwner);
        starsRatingBar = (RatingBar) rootView.findViewById(R.id.starsRatingBar);

        // Hides the back arrow, since this page is a top-level tab, and shows the settings entry
        // in the title bar.
        rootView.findViewById(R.id.imgBack).setVisibility(View.GONE);
        rootView.findViewById(R.id.txtMore).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.txtMore).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.txtTitle)).setText(R.string.mine_center);

        rootView.findViewById(R.id.txtSwitch).setOnClickListener(this);
        rootView.findViewById(R.id.txtMyRoute).setOnClickListener(this);
        rootView.findViewById(R.id.rlOrder).setOnClickListener(this);
        rootView.findViewById(R.id.rlMyRoute).setOnClickListener(this);
        rootView.findViewById(R.id.txtMyRoute).setOnClickListener(this);
        rootView.findViewById(R.id.txtRoute).setOnClickListener(this);
        rootView.findViewById(R.id.txtMessage).setOnClickListener(this);
        rootView.findViewById(R.id.txtAddress).setOnClickListener(this);
        rootView.findViewById(R.id.txtShare).setOnClickListener(this);
        rootView.findViewById(R.id.txtCredit).setOnClickListener(this);
        rootView.findViewById(R.id.rlRoot).setOnClickListener(this);
        rootView.findViewById(R.id.imgNext).setOnClickListener(this);

        // Fills the header from the cache right away, so the page is not blank while GET_USER_INFO
        // is pending.
        setUserData();

        // The popup is built now but only shown from showSharePopwd.
        initPopopMenu();
    }

    @Override
    public void initData() {
        // The WeChat client is registered with the app id before any sendReq call.
        wxApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WX_APP_ID");
        wxApi.registerApp("YOUR_WX_APP_ID");
        // The QQ instance is given the application context rather than the activity.
        qqApi = Tencent.createInstance("YOUR_QQ_APP_ID", getActivity().getApplicationContext());
        // A stored token is the only trigger for the profile fetch. With an empty token the page
        // shows cached values only.
        String token = TXShareFileUtil.getInstance().getString("user_token", "");
        if (!TextUtils.isEmpty(token))
            getUserInfo();
    }

    /**
     * Reads the cached role. Role 0 shows the passenger label and phone. Role 1 shows the car
     * owner label, the plate number and the driver badge. Any other value leaves the label and
     * number text unchanged, though the tag styling below still applies.
     */
    private void setUserData() {
        if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 0) {
            txtUserStatu.setText("乘客");
            txtTelephone.setText(TXShareFileUtil.getInstance().getString("user_phone", ""));
        } else if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 1) {
            txtUserStatu.setText("车主");
            txtTelephone.setText(TXShareFileUtil.getInstance().getString("car_num", ""));
            // car_auth_status "2" selects icon_card_driver; any other value, including an empty
            // one, selects the _act variant.
            if (TXShareFileUtil.getInstance().getString("car_auth_status", "").equals("2")) {
                imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver);
            } else {
                imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver_act);
            }
        }
        // Gives the role label a fixed 30 by 15 dp green tag look, whatever the role.
        txtUserStatu.setBackgroundResource(R.drawable.bg_audit_green_background);
        txtUserStatu.setWidth(AndroidUtil.dip2px(getActivity(), 30));
        txtUserStatu.setHeight(AndroidUtil.dip2px(getActivity(), 15));
        txtUserStatu.setGravity(Gravity.CENTER);

        // An empty cached name shows the placeholder text "暂无".
        if (TXShareFileUtil.getInstance().getString("user_name", "").length() == 0) {
            txtNickname.setText("暂无");
        } else {
            txtNickname.setText(TXShareFileUtil.getInstance().getString("user_name", ""));
        }

        ImageLoader.getInstance().displayImage(TXShareFileUtil.getInstance().getString("user_head", ""), imgAvatar, optionsHead);
        // Sex "0" selects the male icon. Any other value, including an empty one when nothing is
        // cached, selects the female icon.
        if (TXShareFileUtil.getInstance().getString("user_sex", "").equals("0")) {
            imgSex.setBackgroundResource(R.drawable.icon_driver_male);
        } else {
            imgSex.setBackgroundResource(R.drawable.icon_driver_female);
        }

        if (TXShareFileUtil.getInstance().getString("name_auth_status", "").equals("2")) {
            imgRealName.setBackgroundResource(R.drawable.icon_card_me);
        } else {
            imgRealName.setBackgroundResource(R.drawable.icon_card_me_act);
        }
        // The grade is parsed only when non-empty. For example, a cached "4.5" sets the rating bar
        // to 4.5.
        if (!TextUtils.isEmpty(TXShareFileUtil.getInstance().getString("user_grade", ""))) {
            starsRatingBar.setStar(Float.valueOf(TXShareFileUtil.getInstance().getString("user_grade", "")));
        }
    }

    //获取未读消息
    private void getUnReadMessages() {
        // The reply returns to onResponseSuccess tagged UNREAD_MESSAGE, and that tag must match
        // the branch string there exactly.
        GetUnReadMessageFactory getUnReadMessageFactory = new GetUnReadMessageFactory();
        String url = getUnReadMessageFactory.getUrlWithQueryString(Constants.URL_UNREAD_MESSAGE);
        PincheManager.getInstance().makeGetRequest(url, getUnReadMessageFactory.create(), "UNREAD_MESSAGE");
    }

    //获取行程中的订单数量
    private void requestProgressOrder() {
        ProgressOrderFactory progressOrderFactory = new ProgressOrderFactory();
        // Sends the cached role, defaulting to -1 when none is stored, unlike the 0 default used
        // in setUserData.
        progressOrderFactory.setRoleType(TXShareFileUtil.getInstance().getInt("user_role", -1));
        String url = progressOrderFactory.getUrlWithQueryString(Constants.URL_PROGRESS_ORDER);
        PincheManager.getInstance().makeGetRequest(url, progressOrderFactory.create(), "PROGRESS_ORDER");
    }

    //切换角色
    private void changeRole() {
        // No role value is sent from here. The CHANGE_ROLE branch decides the new local role by
        // flipping the cached one.
        ChangeRoleFactory changeRoleFactory = new ChangeRoleFactory();
        String url = changeRoleFactory.getUrlWithQueryString(Constants.URL_CHANGE_ROLE);
        PincheManager.getInstance().makeGetRequest(url, changeRoleFactory.create(), "CHANGE_ROLE");
    }

    /**
     * Refreshes both badges: the unread count and the in-progress order marker. It is called after
     * a successful role switch and from bus events.
     */
    @Override
    public void updateView() {
        getUnReadMessages();
        requestProgressOrder();
    }

    /**
     * 分享弹出menu
     */
    private void showSharePopwd(View v) {
        // Focusable lets the popup take key and touch focus. Outside touch plus a background
        // drawable is what lets a tap outside the popup dismiss it.
        popupMenu.setFocusable(true);
        popupMenu.setOutsideTouchable(true);
        popupMenu.setBackgroundDrawable(new BitmapDrawable());
        popupMenu.setAnimationStyle(R.style.DialogTheme);
        popupMenu.update();
        // Gravity.FILL with zero offsets places the popup over the window that holds v.
        popupMenu.showAtLocation(v, Gravity.FILL, 0, 0);
    }

    private void initPopopMenu() {
        // Inflated with a null parent because a PopupWindow has no parent view to take layout
        // params from.
        View popView = getActivity().getLayoutInflater().inflate(R.layout.popword_seare, null);
        popupMenu = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popView.findViewById(R.id.txtSeareWX).setOnClickListener(this);
        popView.findViewById(R.id.txtSeareWXFrend).setOnClickListener(this);
        popView.findViewById(R.id.txtSeareQQ).setOnClickListener(this);
        popView.findViewById(R.id.txtSeareQQZone).setOnClickListener(this);
        popView.findViewById(R.id.txtCloseSeare).setOnClickListener(this);
    }

    /**
     * 获取个人信息
     */
    private void getUserInfo() {
        GetUserInfoFactory getUserInfoFactory = new GetUserInfoFactory();
        String url = getUserInfoFactory.getUrlWithQueryString(Constants.URL_GET_USER_INFO);
        PincheManager.getInstance().makeGetRequest(url, getUserInfoFactory.create(), "GET_USER_INFO");
    }

    /**
     * Dispatches each reply by its tag and casts obj to a JSONObject. Each branch parses the whole
     * JSON into its bean with Gson and acts only when code is 1; otherwise it toasts the bean's
     * msg.
     */
    @Override
    public void onResponseSuccess(String requestTag, Object obj) {
        JSONObject jsonObject = (JSONObject) obj;
        if (requestTag.equals("GET_USER_INFO")) {
            userInfoBean = new Gson().fromJson(jsonObject.toString(), UserInfoBean.class);
            // On success it hides the loading view and posts update_home, so other listeners
            // refresh along with this page.
            if (userInfoBean.code == 1) {
                hideLoading();
                EventBus.getDefault().post("update_home");
                setData(userInfoBean);
                // The server role overwrites the cached one. Role 0 hides the car owner badge; any
                // other value stores 1 and shows the badge.
                if (Integer.parseInt(userInfoBean.data.role) == 0) {
                    TXShareFileUtil.getInstance().putInt("user_role", 0);
                    imgCarOwner.setVisibility(View.GONE);
                } else {
                    TXShareFileUtil.getInstance().putInt("user_role", 1);
                    imgCarOwner.setVisibility(View.VISIBLE);
                    if (userInfoBean.data.car_auth_status.equals("2")) {
                        imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver);
                    } else {
                        imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver_act);
                    }
                }
            } else {
                TXToastUtil.getInstatnce().showMessage(userInfoBean.msg);
            }
        } else if (requestTag.equals("UNREAD_MESSAGE")) {
            UnReadMessageNum unReadMessageNum = new Gson().fromJson(jsonObject.toString(), UnReadMessageNum.class);
            if (unReadMessageNum.code == 1) {
                hideLoading();

                // The unread count is a string. An empty value hides the badge. "150" displays as
                // "99+", and "7" displays as "7". "0" is set as text and then hidden.
                if (TextUtils.isEmpty(unReadMessageNum.data.num)) {
                    txtUnReadMessage.setVisibility(View.GONE);
                } else {
                    txtUnReadMessage.setVisibility(View.VISIBLE);
                    txtUnReadMessage.setText(Integer.valueOf(unReadMessageNum.data.num) > 99 ? "99+" : unReadMessageNum.data.num);
                    if (unReadMessageNum.data.num.equals("0"))
                        txtUnReadMessage.setVisibility(View.GONE);
                }
            } else {
                TXToastUtil.getInstatnce().showMessage(unReadMessageNum.msg);
            }
        } else if (requestTag.equals("CHANGE_ROLE")) {
            try {
                // JSONObject.get throws JSONException when the key is absent. A reply without data
                // therefore goes to the catch, which only prints the trace, and hideLoading is not
                // reached.
                if (jsonObject.get("data") != null) {
                    hideLoading();
                    UserInfoBean userInfoBean = new Gson().fromJson(jsonObject.toString(), UserInfoBean.class);
                    if (userInfoBean.code == 1) {
                        TXToastUtil.getInstatnce().showMessage("切换角色成功");
                        // Flips the locally cached role rather than reading a role from the reply.
                        // Cached 1 becomes 0. Cached 0, or anything else, becomes 1 and shows the
                        // driver badge.
                        if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 1) {
                            TXShareFileUtil.getInstance().putInt("user_role", 0);
                            imgCarOwner.setVisibility(View.GONE);
                        } else {
                            TXShareFileUtil.getInstance().putInt("user_role", 1);
                            imgCarOwner.setVisibility(View.VISIBLE);
                            if (userInfoBean.data.car_auth_status.equals("2")) {
                                imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver);
                            } else {
                                imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver_act);
                            }
                        }
                        // The token from the reply replaces the stored one before getUserInfo and
                        // updateView send their requests.
                        TXShareFileUtil.getInstance().putString("user_token", userInfoBean.data.token);
                        EventBus.getDefault().post("update_home");
                        EventBus.getDefault().post("nearby_route");
                        //切换成功之后请求个人信息
                        getUserInfo();
                        updateView();
                    } else if (userInfoBean.code == 4) {
                        // Code 4 opens the service dialog with the server message instead of a
                        // toast.
                        showServicrDialog(getActivity(), userInfoBean.msg);
                    } else {
                        TXToastUtil.getInstatnce().showMessage(userInfoBean.msg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestTag.equals("PROGRESS_ORDER")) {
            try {
                if (jsonObject.get("data") != null) {
                    hideLoading();
                    ProgressOrderBean progressOrderBean = new Gson().fromJson(jsonObject.toString(), ProgressOrderBean.class);
                    if (progressOrderBean.code == 1) {
                        // Any in-progress order shows the route marker; an empty list hides it.
                        if (progressOrderBean.data.size() > 0)
                            imgHasRoute.setVisibility(View.VISIBLE);
                        else
                            imgHasRoute.setVisibility(View.GONE);
                    } else {
                        TXToastUtil.getInstatnce().showMessage(progressOrderBean.msg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the server profile in the header, then writes every field to the cache keys that
     * setUserData and other screens read. id_auth_status is stored under name_auth_status, the key
     * setUserData uses for the real-name badge.
     */
    private void setData(UserInfoBean userInfoBean) {
        // Same role split as setUserData: 0 shows the phone, 1 shows the plate number, and any
        // other value leaves both label and number text unchanged.
        if (Integer.parseInt(userInfoBean.data.role) == 0) {
            txtUserStatu.setText("乘客");
            txtTelephone.setText(userInfoBean.data.telephone);
        } else if (Integer.parseInt(userInfoBean.data.role) == 1) {
            txtUserStatu.setText("车主");
            txtTelephone.setText(userInfoBean.data.car_num);
        }
        txtUserStatu.setBackgroundResource(R.drawable.bg_audit_green_background);
        txtUserStatu.setWidth(AndroidUtil.dip2px(getActivity(), 30));
        txtUserStatu.setHeight(AndroidUtil.dip2px(getActivity(), 15));

        if (userInfoBean.data.nickname.length() == 0) {
            txtNickname.setText("暂无");
        } else {
            txtNickname.setText(userInfoBean.data.nickname);
        }
        ImageLoader.getInstance().displayImage(userInfoBean.data.head, imgAvatar, optionsHead);
        if (userInfoBean.data.sex.equals("0")) {
            imgSex.setBackgroundResource(R.drawable.icon_driver_male);
        } else {
            imgSex.setBackgroundResource(R.drawable.icon_driver_female);
        }

        // id_auth_status "2" selects icon_card_me; any other value selects the _act variant.
        if (userInfoBean.data.id_auth_status.equals("2")) {
            imgRealName.setBackgroundResource(R.drawable.icon_card_me);
        } else {
            imgRealName.setBackgroundResource(R.drawable.icon_card_me_act);
        }
        // The grade is parsed with Float.valueOf only when non-empty, so an empty grade keeps the
        // current stars.
        if (!TextUtils.isEmpty(userInfoBean.data.grade)) {
            starsRatingBar.setStar(Float.valueOf(userInfoBean.data.grade));
        }

        // Cached copies let the next setUserData call show this profile before the network
        // replies.
        TXShareFileUtil.getInstance().putString("user_head", userInfoBean.data.head);
        TXShareFileUtil.getInstance().putString("user_grade", userInfoBean.data.grade);
        TXShareFileUtil.getInstance().putString("user_name", userInfoBean.data.nickname);
        TXShareFileUtil.getInstance().putString("user_age", userInfoBean.data.age);
        TXShareFileUtil.getInstance().putString("user_sex", userInfoBean.data.sex);
        TXShareFileUtil.getInstance().putString("user_phone", userInfoBean.data.telephone);
        TXShareFileUtil.getInstance().putString("name_auth_status", userInfoBean.data.id_auth_status);
        TXShareFileUtil.getInstance().putString("car_auth_status", userInfoBean.data.car_auth_status);
        TXShareFileUtil.getInstance().putString("real_name", userInfoBean.data.name);

        TXShareFileUtil.getInstance().putString("id_card", userInfoBean.data.id_num);
        TXShareFileUtil.getInstance().putString("id_photo", userInfoBean.data.id_photo);
        TXShareFileUtil.getInstance().putString("car_brand", userInfoBean.data.car_brand);
        TXShareFileUtil.getInstance().putString("car_mode", userInfoBean.data.car_mode);
        TXShareFileUtil.getInstance().putString("car_num", userInfoBean.data.car_num);
        TXShareFileUtil.getInstance().putString("car_pic", userInfoBean.data.car_pic);
        TXShareFileUtil.getInstance().putString("drivies_license", userInfoBean.data.drivies_license);
        TXShareFileUtil.getInstance().putString("driving_license", userInfoBean.data.driving_license);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the activity result to the QQ SDK, which then calls onComplete, onCancel or
        // onError on this fragment for a pending share.
        Tencent.onActivityResultData(requestCode, resultCode, data, this);
    }

    @Override
    public void onCancel() {
        TXToastUtil.getInstatnce().showMessage("放弃分享");
    }

    @Override
    public void onComplete(Object ojb) {
        Debug.o(new Exception());
        TXToastUtil.getInstatnce().showMessage("分享成功");
    }

    @Override
    public void onError(UiError error) {
        // Logs the QQ error code, message and detail before the failure toast.
        Debug.o(new Exception(), "code : " + error.errorCode + ", msg : " + error.errorMessage + ", detail : " + error.errorDetail);
        TXToastUtil.getInstatnce().showMessage("分享失败");
    }

    @Override
    public void onEventMainThread(Object evt) {
        // The base class handles the event first. The two string events then trigger refreshes
        // here.
        super.onEventMainThread(evt);
        // update_person_content refetches the profile and both badges, while update_person_message
        // refreshes only the badges.
        if (evt instanceof String && evt.equals("update_person_content")) {
            getUserInfo();
            updateView();
        } else if (evt instanceof String && evt.equals("update_person_message")) {
            updateView();
        }
    }
}
