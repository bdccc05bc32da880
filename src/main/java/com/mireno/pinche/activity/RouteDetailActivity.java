/*
 * Shows the detail screen for one carpool route, which may be a car owner's route or a
 * passenger's, and lets the viewer act on it: reserve seats, take the order, agree to or refuse a
 * passenger, edit or close their own route, call, share, or open the poster's profile. updateView
 * picks a detail endpoint from the intent's "myroute" extra and the stored user role.
 * onResponseSuccess then dispatches each reply by its request tag string, to fill the views or to
 * open another screen. The parsed reply is kept in routeDetailBean and routeBean, which the click
 * handlers, the seat dialog callback and the share actions read later. Once the detail has loaded,
 * showReserveAndCloseBtn decides which action button to show from intent extras and the route
 * status.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.custom.ConfirmDialog;
import com.mireno.pinche.custom.ReserveSeatDialog;
import com.mireno.pinche.custom.SharePopupWindow;
import com.mireno.pinche.factory.CarOwnerIsAgreeFactory;
import com.mireno.pinche.factory.GetMatchingRouteFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.model.ReceiveOrderSuccessBean;
import com.mireno.pinche.model.RouteBean;
import com.mireno.pinche.model.RouteDetailBean;
import com.mireno.pinche.util.DateUtil;
import com.mireno.pinche.util.Debug;
import com.mireno.pinche.view.RatingBar;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户行程详情页面
 */
public class RouteDetailActivity extends BaseActivity implements ReserveSeatDialog.DialogInterface,IUiListener{

    /**
     * Text views filled from the loaded route; txtTelephone here shows the plate number car_num
     * rather than a phone number, and txtSwitch is the call button that dials telePhone.
     */
    private TextView txtTitle,txtStartAddress,txtEndAddress,txtSeats, txtOrderTime, txtNickname, txtRemark, txtPrice,
            txtTelephone, txtTimeDeviation,  txtSwitch, txtCarMode;
    private ImageView imgAvatar,imgSex,btnRoutePlan,imgMenu,imgSecondHand,imgCarOwner,imgRealName;
    private RatingBar starsRatingBar;
    private DisplayImageOptions optionsHead;
    /**
     * One seat-count dialog serves both roles; its mode and prompts are set on each tap of
     * btnReserveSeat, and its OK and cancel buttons call back into OnOkClickListener and
     * OnCancelClickListener.
     */
    private ReserveSeatDialog dialog;
    /**
     * Holds the "car_refuse" intent extra once showReserveAndCloseBtn has read it.
     */
    private String carRefuse;
    /**
     * Asks before closing the route; its yes and no ids are handled in onClick.
     */
    private ConfirmDialog confirmDialog;
    private Button btnReserveSeat, btnCloseRoute;

    /**
     * Sent as the isAgreed value by carAgree and carRefuse respectively.
     */
    private static final String CAR_AGREE = "1";
    private static final String CAR_REFUSE = "0";
    /**
     * Copied from the loaded route in either detail branch and dialed from the txtSwitch click.
     */
    private String telePhone;
    /**
     * Read once in initView from the stored "user_role" with default 0, then used to choose
     * endpoints, dialog prompts and button text.
     */
    private int userRole;
    private LinearLayout linRouteDetail, lyIsOrder;
    private SharePopupWindow popupMenu;
    /**
     * Share text; keeps this default until a detail reply replaces it with the start and end
     * addresses joined by " - ".
     */
    private String shareContent = "行程详情";
    /**
     * Chosen in initData; the route's rid is appended to it when a share item is tapped.
     */
    private String shareUrl;
    /**
     * Assigned from every detail reply, even one whose code is not 1; routeBean is pointed at its
     * data only when the code is 1.
     */
    private RouteDetailBean routeDetailBean;
    private RouteBean routeBean;
    /**
     * Passed to carOwnerOrderReceiving; onResponseSuccess matches the taking-order reply as
     * "CAR_OWNER_ORDER_RECEIVING" plus this value.
     */
    private String routeDetail = "routeDetail";
    /**
     * Passed to requestReserveSeat and sent as the "roleDetail" extra to the profile screen; the
     * reserve reply tag checked in onResponseSuccess, "RESERVE_SEATROUTE_DETAIL", ends with this
     * value.
     */
    private final String ROUTE_DETAIL = "ROUTE_DETAIL";

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_carowner_route_detail);
    }

    @Override
    public void initData() {
        // Uses views looked up in initView, so initView has to run before this method.
        txtTitle.setText("行程详情");
        btnReserveSeat.setBackgroundResource(R.drawable.btn_green_selector);

        //判断分享的内容
        if (getIntent().hasExtra("myroute")) {
            // The share icon is shown only for the viewer's own route. The shared page follows the
            // role of whoever posted the route: for their own route, role 1 shares the car-route
            // page; for someone else's route, role 1 shares the passenger-route page; any other
            // role gets the opposite page in each case. An unset role reads as 1 here.
            imgMenu.setVisibility(View.VISIBLE);
            if(TXShareFileUtil.getInstance().getInt("user_role", 1) == 1){
                shareUrl = Constants.SHARE_URL_CAR_ROUTE_DETAIL;
            } else {
                shareUrl = Constants.SHARE_URL_PASSENGER_ROUTE_DETAIL;
            }
        } else {
            imgMenu.setVisibility(View.GONE);
            if(TXShareFileUtil.getInstance().getInt("user_role", 1) == 1){
                shareUrl = Constants.SHARE_URL_PASSENGER_ROUTE_DETAIL;
            }else{
                shareUrl = Constants.SHARE_URL_CAR_ROUTE_DETAIL;
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // No messages are handled by this screen; every message returns false.
        return false;
    }

    @Override
    public void initView() {
        // The same placeholder avatar is used while loading, for an empty URI and when a load
        // fails.
        optionsHead = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.pic_user)
            .showImageForEmptyUri(R.drawable.pic_user)
            .showImageOnFail(R.drawable.pic_user)
            .build();

        // Created once and reused for each close request; its content text is set every time it is
        // shown.
        confirmDialog = new ConfirmDialog(this, R.style.alert_dialog);
        //userRole 1为车主；0为乘客
        userRole = TXShareFileUtil.getInstance().getInt("user_role", 0);
        imgSecondHand = (ImageView) findViewById(R.id.imgSecondHand);
        linRouteDetail = (LinearLayout) findViewById(R.id.linRouteDetail);
        lyIsOrder = (LinearLayout) findViewById(R.id.lyIsOrder);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtStartAddress = (TextView) findViewById(R.id.txtStartAddress);
        txtEndAddress = (TextView) findViewById(R.id.txtEndAddress);
        txtOrderTime = (TextView) findViewById(R.id.txtOrderTime);
        txtCarMode = (TextView) findViewById(R.id.txtCarMode);
        txtRemark = (TextView) findViewById(R.id.txtRemark);
        imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
        imgSex = (ImageView) findViewById(R.id.imgSex);
        txtSwitch = (TextView) findViewById(R.id.txtSwitch);
        txtTelephone = (TextView) findViewById(R.id.txtTelephone);
        txtTimeDeviation = (TextView) findViewById(R.id.txtTimeDeviation);
        txtNickname = (TextView) findViewById(R.id.txtNickname);
        btnRoutePlan = (ImageView) findViewById(R.id.btnRoutePlan);
        imgCarOwner = (ImageView) findViewById(R.id.imgCarOwner);
        imgRealName = (ImageView) findViewById(R.id.imgRealName);
        starsRatingBar = (RatingBar)findViewById(R.id.starsRatingBar);
        btnReserveSeat = (Button)findViewById(R.id.btnReserveSeat);
        btnCloseRoute = (Button)findViewById(R.id.btnCloseRoute);
        txtPrice = (TextView) findViewById(R.id.txtPrice);
        txtSeats = (TextView) findViewById(R.id.txtSeats);

        // The txtSwitch call button takes the telephone selector background, and imgMenu becomes
        // the share icon below.
        txtSwitch.setBackgroundResource(R.drawable.btn_telephone_selector);
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        imgMenu.setImageResource(R.drawable.icon_nv_share);


        //添加监听事件
        findViewById(R.id.imgNext).setOnClickListener(this);
        // All these listeners point at this activity's onClick, which switches on the view id.
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.rlRoot).setOnClickListener(this);
        findViewById(R.id.btnRefuse).setOnClickListener(this);
        findViewById(R.id.btnAgree).setOnClickListener(this);
        btnReserveSeat.setOnClickListener(this);
        btnCloseRoute.setOnClickListener(this);
        imgMenu.setOnClickListener(this);
        txtSwitch.setOnClickListener(this);
        btnRoutePlan.setOnClickListener(this);

        //让二手车图片转动
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        // A linear interpolator keeps the rotation at a constant speed with no easing at the ends.
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        // setAnimation attaches the rotation to the image without calling start on it.
        imgSecondHand.setAnimation(operatingAnim);

        //判断职业选择相应的自定义弹框
        if(userRole == 0){
            // Role 0 shows the car model view; any other role hides the plate view. Both branches
            // build the same ReserveSeatDialog, so only view visibility differs by role.
            txtCarMode.setVisibility(View.VISIBLE);
            dialog = new ReserveSeatDialog(this, R.style.alert_dialog);
        }else{
            txtTelephone.setVisibility(View.GONE);
            dialog = new ReserveSeatDialog(this, R.style.alert_dialog);
        }

         //初始化弹出菜单
        popupMenu = new SharePopupWindow(this);
        // The share popup is prepared once here and shown later from the imgMenu click.
        popupMenu.initPopopMenu();
    }

    @Override
    public void updateView() {
        // A non-null "myroute" extra marks the viewer's own route; in both cases the route id
        // comes from the "inqurieID" extra. The loading indicator stays up until onResponseSuccess
        // calls hideLoading.
        String myRoute = getIntent().getStringExtra("myroute");
        showLoadingAndStay();
        if (myRoute != null) {
            getMyRouteDetail(getIntent().getStringExtra("inqurieID"));
        } else {
            getRouteDetail(getIntent().getStringExtra("inqurieID"));
        }
    }

    @Override
    public void onResponseSuccess(String requestTag, Object evt) {
        // Loading is hidden before dispatch for every tag, including tags that no branch matches.
        hideLoading();
        // Every branch reads the reply as a JSONObject.
        JSONObject jsonObject = (JSONObject) evt;
        // Car-owner route detail, fetched when a passenger opens someone else's route or a car
        // owner opens their own (see getRouteDetail and getMyRouteDetail).
        if (requestTag.equals("GET_CAR_OWNER_ROUTE_DETAIL")) {
            try {
                // JSONObject.get throws JSONException when "data" is absent; that lands in the
                // catch below and leaves the views unfilled.
                if (jsonObject.get("data") != null) {
                    Gson gson = new Gson();
                    // Gson parses the whole reply into RouteDetailBean; code 1 means success, and
                    // any other code toasts its msg.
                    routeDetailBean = gson.fromJson(jsonObject.toString(), RouteDetailBean.class);
                    if (routeDetailBean.code == 1) {
                        shareContent = routeDetailBean.data.scity + routeDetailBean.data.sarea + routeDetailBean.data.spoi_title + " - " + routeDetailBean.data.ecity + routeDetailBean.data.earea + routeDetailBean.data.epoi_title;
                        // From here on routeBean holds the loaded route, which onClick,
                        // OnOkClickListener and showReserveAndCloseBtn read.
                        routeBean = routeDetailBean.data;

                        //拿到电话号码
                        telePhone = routeBean.telephone;
                        //添加省份的UI控制
                        if (routeBean.spoi_title.contains(routeBean.sarea)) {
                            // When the POI title already contains the district, the district is
                            // left out so it is not repeated. For example, sarea "D" with
                            // spoi_title "D Station" gives scity + "D Station", while spoi_title
                            // "Station" gives scity + "D" + "Station".
                            txtStartAddress.setText(routeBean.scity + routeBean.spoi_title);
                        } else {
                            txtStartAddress.setText(routeBean.scity + routeBean.sarea + routeBean.spoi_title);
                        }

                        // The end address follows the same district rule with ecity, earea and
                        // epoi_title.
                        if (routeBean.epoi_title.contains(routeBean.earea)) {
                            txtEndAddress.setText(routeBean.ecity + routeBean.epoi_title);
                        } else {
                            txtEndAddress.setText(routeBean.ecity + routeBean.earea + routeBean.epoi_title);
                        }

                        //设置时间
                        txtOrderTime.setText(DateUtil.date2Str(new Date(Long.parseLong(routeBean.stime) * 1000), "yyyy-MM-dd  HH:mm"));
                        // stime holds seconds, so it is multiplied by 1000 above to get
                        // milliseconds; for example "1500000000" becomes 1500000000000.
                        // stime_offset is turned into a text label by setTimeDeviation.
                        setTimeDeviation(routeBean.stime_offset);

                        //如果等于0则备注为空隐藏
                        if (routeBean.remark.length() == 0) {
                            // An empty remark hides its view, whereas an empty nickname or car
                            // model falls back to "暂无".
                            txtRemark.setVisibility(View.GONE);
                        } else {
                            txtRemark.setText(routeBean.remark);
                        }

                        //如果名字为空，则显示暂无
                        if (routeBean.nickname.length() == 0) {
                            txtNickname.setText("暂无");
                        } else {
                            txtNickname.setText(routeBean.nickname);
                        }

                        //判断车型
                        txtTelephone.setVisibility(View.VISIBLE);
                        // Both views are made visible here, undoing the role-based hiding done in
                        // initView, since this reply describes a car-owner route with a plate and
                        // a car model.
                        txtCarMode.setVisibility(View.VISIBLE);
                        if (routeBean.car_mode.length() == 0) {
                            txtCarMode.setText("暂无");
                        } else {
                            txtCarMode.setText(routeBean.car_mode);
                        }

                        //设置文本
                        txtPrice.setText("单价：" + routeBean.price + "元");
                        // seat_count_num comes first and seats second; for example 4 and 2 give
                        // "座位：4座余2".
                        txtSeats.setText("座位：" + routeBean.seat_count_num + "座余" + routeBean.seats);
                        //将车主的头像显示
                        ImageLoader.getInstance().displayImage(routeBean.head, imgAvatar, optionsHead);
                        //显示星级
                        if (!TextUtils.isEmpty(routeBean.grade)) {
                            // grade is parsed as a float star count; an empty grade leaves the bar
                            // unchanged.
                            starsRatingBar.setStar(Float.parseFloat(routeBean.grade));
                        }

                        //显示男女性别的头像
                        if(!TextUtils.isEmpty(routeBean.sex)){
                            // "0" selects the male icon and any other non-empty value the female
                            // one; an empty sex sets no icon.
                            if(routeBean.sex.equals("0")){
                                imgSex.setBackgroundResource(R.drawable.icon_driver_male);
                            }else{
                                imgSex.setBackgroundResource(R.drawable.icon_driver_female);
                            }
                        }

                        // On the viewer's own route the call button is hidden and both badges come
                        // from the viewer's stored "name_auth_status" and "car_auth_status". A
                        // value of "2" picks the plain icon and anything else the _act variant.
                        if(getIntent().hasExtra("myroute")){
                            txtSwitch.setVisibility(View.GONE);
                            imgCarOwner.setVisibility(View.VISIBLE);

                            //判断是否实名认证
                            if(TXShareFileUtil.getInstance().getString("name_auth_status", "0").equals("2")){
                                imgRealName.setBackgroundResource(R.drawable.icon_card_me);
                            }else {
                                imgRealName.setBackgroundResource(R.drawable.icon_card_me_act);
                            }

                            //判断车主是否认证
                            if(TXShareFileUtil.getInstance().getString("car_auth_status", "0").equals("2")){
                                imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver);
                            }else{
                                imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver_act);
                            }
                            // On the viewer's own route the plate is shown whole; an empty plate
                            // shows "暂无".
                            if(routeBean.car_num.length() == 0){
                                txtTelephone.setText("暂无");
                            }else{
                                txtTelephone.setText(routeBean.car_num);
                            }
                        }else{
                            //处理车主的标志
                            if(routeBean.role.equals("0")){
                                // On someone else's route the badges come from the reply. Role "0"
                                // hides the owner badge, role "1" shows it and styles it by
                                // car_auth_status, and any other role leaves the badge as it is.
                                imgCarOwner.setVisibility(View.GONE);
                            }else if(routeBean.role.equals("1")){
                                imgCarOwner.setVisibility(View.VISIBLE);
                                if(routeBean.car_auth_status.equals("2")){
                                    imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver);
                                }else {
                                    imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver_act);
                                }
                            }

                            if (routeBean.id_auth_status.equals("2")) {
                                imgRealName.setBackgroundResource(R.drawable.icon_card_me);
                            }else{
                                imgRealName.setBackgroundResource(R.drawable.icon_card_me_act);
                            }
                            //车牌号中间部分用**遮挡
                            if(routeBean.car_num.length() == 0){
                                txtTelephone.setText("暂无");
                            }else{
                                // The mask keeps the first three characters, because the length
                                // minus the length of substring(3) is 3, and then the part from
                                // index 5 on. For example "ABC1234" gives "ABC" + "**" + "34" =
                                // "ABC**34", hiding the characters at indexes 3 and 4.
                                txtTelephone.setText(routeBean.car_num.substring(0, routeBean.car_num.length() - routeBean.car_num.substring(3).length()) +
                                    "**" + routeBean.car_num.substring(5));
                            }
                        }
                        // Runs only after routeBean is assigned, because showReserveAndCloseBtn
                        // reads its copy and status fields.
                        showReserveAndCloseBtn();
                    } else {
                        TXToastUtil.getInstatnce().showMessage(routeDetailBean.msg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestTag.equals("RESERVE_SEATROUTE_DETAIL")) {
            // Seat reservation reply. On code 1 it opens the waiting screen for the loaded route's
            // rid; this screen stays in the back stack.
            Gson gson = new Gson();
            BaseBean baseBean = gson.fromJson(jsonObject.toString(), BaseBean.class);
            if (baseBean.code == 1) {
                Intent intent = new Intent();
                //重新获取行程id
                intent.putExtra("rid", routeBean.rid);
                // The action "reserve" goes along with the rid to
                // PassengerWaitAcceptOrderActivity.
                intent.putExtra("action", "reserve");
                intent.setClass(this, PassengerWaitAcceptOrderActivity.class);
                startActivity(intent);
            } else {
                TXToastUtil.getInstatnce().showMessage(baseBean.msg);
            }
        } else if (requestTag.equals("CAR_OWNER_ORDER_RECEIVING" + routeDetail)) {
            // Taking-order reply for a car owner. On code 1 it toasts and opens the order detail
            // screen with the returned rid under "inqurieID"; like the detail branches, a missing
            // "data" key ends in the catch.
            try {
                if (jsonObject.get("data") != null) {
                    Gson gson = new Gson();
                    ReceiveOrderSuccessBean orderSuccessBean = gson.fromJson(jsonObject.toString(), ReceiveOrderSuccessBean.class);
                    if (orderSuccessBean.code == 1) {
                        TXToastUtil.getInstatnce().showMessage("接单成功");
                        Intent intent = new Intent();
                        //重新获取行程id
                        intent.putExtra("inqurieID", orderSuccessBean.data.rid);
                        intent.setClass(this, OrderDetailActiviy.class);
                        startActivity(intent);
                    }else{
                        TXToastUtil.getInstatnce().showMessage(orderSuccessBean.msg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestTag.equals("GET_PASSENGER_ROUTE_DETAIL")) {
            // Passenger route detail, fetched when a car owner opens someone else's route or a
            // passenger opens their own.
            try {
                if (jsonObject.get("data") != null) {
                    Gson gson = new Gson();
                    routeDetailBean = gson.fromJson(jsonObject.toString(), RouteDetailBean.class);
                    if (routeDetailBean.code == 1) {
                        // A passenger route has no owner badge, plate or car model, so these views
                        // are hidden before the rest is filled in.
                        imgCarOwner.setVisibility(View.GONE);
                        txtTelephone.setVisibility(View.GONE);
                        txtCarMode.setVisibility(View.GONE);

                        routeBean = routeDetailBean.data;
                        //拿到电话号码
                        telePhone = routeBean.telephone;
                        // shareContent is built from the same parts as the two address lines, but
                        // it always includes the districts.
                        shareContent = routeBean.scity + routeBean.sarea + routeBean.spoi_title + " - "  + routeBean.ecity + routeBean.earea + routeBean.epoi_title;
                        //添加省份的UI控制
                        if(routeBean.spoi_title.contains(routeBean.sarea)){
                            // The start and end addresses use the same district rule as the
                            // car-owner branch.
                            txtStartAddress.setText(routeBean.scity + routeBean.spoi_title);
                        }else {
                            txtStartAddress.setText(routeBean.scity + routeBean.sarea + routeBean.spoi_title);
                        }

                        if(routeBean.epoi_title.contains(routeBean.earea)){
                            txtEndAddress.setText(routeBean.ecity + routeBean.epoi_title);
                        }else{
                            txtEndAddress.setText(routeBean.ecity + routeBean.earea + routeBean.epoi_title);
                        }

                        //设置时间
                        txtOrderTime.setText(DateUtil.date2Str(new Date(Long.parseLong(routeBean.stime) * 1000), "yyyy-MM-dd  HH:mm"));
                        setTimeDeviation(routeBean.stime_offset);

                        //如果等于0则备注为空隐藏
                        if(routeBean.remark.length() == 0){
                            txtRemark.setVisibility(View.GONE);
                        }else{
                            txtRemark.setText(routeBean.remark);
                        }

                        //如果名字为空，则显示暂无
                        if(routeBean.nickname.length() == 0){
                            txtNickname.setText("暂无");
                        }else {
                            txtNickname.setText(routeBean.nickname);
                        }

                        //设置文本
                        txtPrice.setText("单价：" + routeBean.price + "元");
                        // Here seats is shown alone as a count, so "3" gives "座位：3个"; an empty
                        // value leaves the view's previous text.
                        if(!TextUtils.isEmpty(routeBean.seats)){
                            txtSeats.setText("座位：" + routeBean.seats + "个");
                        }
                        //将车主的头像显示
                        ImageLoader.getInstance().displayImage(routeBean.head, imgAvatar, optionsHead);
                        // 显示星级
                        if(!TextUtils.isEmpty(routeBean.star)){
                            // Passenger replies carry the rating in star rather than in grade.
                            starsRatingBar.setStar(Float.parseFloat(routeBean.star));
                        }

                        //显示男女性别的头像
                        if(!TextUtils.isEmpty(routeBean.sex)){
                            if(routeBean.sex.equals("0")){
                                imgSex.setBackgroundResource(R.drawable.icon_driver_male);
                            }else{
                                imgSex.setBackgroundResource(R.drawable.icon_driver_female);
                            }
                        }

                        // On the viewer's own route the real-name badge comes from the viewer's
                        // stored status; otherwise it comes from the reply's id_auth_status. In
                        // both cases "2" picks the plain icon.
                        if(getIntent().hasExtra("myroute")){
                            imgCarOwner.setVisibility(View.GONE);
                            txtSwitch.setVisibility(View.GONE);
                            //判断是否实名认证
                            if(TXShareFileUtil.getInstance().getString("name_auth_status", "0").equals("2")){
                                imgRealName.setBackgroundResource(R.drawable.icon_card_me);
                            }else{
                                imgRealName.setBackgroundResource(R.drawable.icon_card_me_act);
                            }
                        }else{
                            //判断是否实名认证
                            if(routeBean.id_auth_status.equals("2")){
                                imgRealName.setBackgroundResource(R.drawable.icon_card_me);
                            }else{
                                imgRealName.setBackgroundResource(R.drawable.icon_card_me_act);
                            }
                        }
                        showReserveAndCloseBtn();
                    } else {
                        TXToastUtil.getInstatnce().showMessage(routeDetailBean.msg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestTag.equals("CAR_OWNER_REFUSE_ORDERROUTE_DETAIL")) {
            // Refusal reply; on code 1 it toasts and closes this screen, and otherwise it toasts
            // the server message.
            Gson gson = new Gson();
            BaseBean baseBean = gson.fromJson(jsonObject.toString(), BaseBean.class);
            if (baseBean.code == 1) {
                TXToastUtil.getInstatnce().showMessage("已拒绝该乘客");
                finish();
            }else{
                TXToastUtil.getInstatnce().showMessage(baseBean.msg);
            }
        } else if (requestTag.equals("CAR_OWNER_AGREE_ORDERROUTE_DETAIL")) {
            // Agreement reply; like a successful taking-order reply, on code 1 it opens the order
            // detail screen for the returned rid.
            Gson gson = new Gson();
            ReceiveOrderSuccessBean orderSuccessBean = gson.fromJson(jsonObject.toString(), ReceiveOrderSuccessBean.class);
            if (orderSuccessBean.code == 1) {
                TXToastUtil.getInstatnce().showMessage("已成功同意该乘客");
                Intent intent = new Intent();
                //重新获取行程id
                intent.putExtra("inqurieID", orderSuccessBean.data.rid);
                intent.setClass(this, OrderDetailActiviy.class);
                startActivity(intent);
            }else{
                TXToastUtil.getInstatnce().showMessage(orderSuccessBean.msg);
            }
        } else if (requestTag.equals("CAR_OWNER_DELETE_ROUTEROUTE_DETAIL")) {
            // The owner and passenger close replies both hide the close button and turn
            // btnReserveSeat into a disabled red "已关闭" label, so the screen shows the closed route
            // without reloading.
            Gson gson = new Gson();
            BaseBean baseBean = gson.fromJson(jsonObject.toString(), BaseBean.class);
            if (baseBean.code == 1) {
                TXToastUtil.getInstatnce().showMessage("取消成功");
                btnReserveSeat.setVisibility(View.VISIBLE);
                btnCloseRoute.setVisibility(View.GONE);
                btnReserveSeat.setText("已关闭");
                btnReserveSeat.setBackgroundResource(R.drawable.btn_red_selector);
                btnReserveSeat.setEnabled(false);
            } else {
                TXToastUtil.getInstatnce().showMessage(baseBean.msg);
            }
        } else if (requestTag.equals("PASSENGER_DELETE_ROUTEROUTE_DETAIL")) {
            // The passenger close result, sent under its own tag by removeRoute.
            Gson gson = new Gson();
            BaseBean baseBean = gson.fromJson(jsonObject.toString(), BaseBean.class);
            if(baseBean.code == 1){
                TXToastUtil.getInstatnce().showMessage("取消成功");
                btnCloseRoute.setVisibility(View.GONE);
                btnReserveSeat.setVisibility(View.VISIBLE);
                btnReserveSeat.setText("已关闭");
                btnReserveSeat.setEnabled(false);
                btnReserveSeat.setBackgroundResource(R.drawable.btn_red_selector);
            }else{
                TXToastUtil.getInstatnce().showMessage(baseBean.msg);
            }
        }
    }

    @Override
    public boolean handleAsynMsg(Message msg) {
        // Always returns false, so no asynchronous message is handled here.
        return false;
    }

    /**
     * 判断按钮显示
     */
    private void showReserveAndCloseBtn(){
        // The checks run in order and the first match wins, so the extras "copy",
        // "route_msagelist", "myroute" and "car_refuse" are consulted only when the checks before
        // them fail. A route with copy "1" and no "car_refuse" extra hides both buttons whatever
        // other extras are present.
        if(!TextUtils.isEmpty(routeBean.copy) && routeBean.copy.equals("1") && !getIntent().hasExtra("car_refuse")){
            btnReserveSeat.setVisibility(View.GONE);
            btnCloseRoute.setVisibility(View.GONE);
        }else
        if(getIntent().hasExtra("copy")){
            // A "copy" extra on a route whose copy is not "1" shows only the close button.
            btnReserveSeat.setVisibility(View.GONE);
            btnCloseRoute.setVisibility(View.VISIBLE);
        }else if(!TextUtils.isEmpty(routeBean.copy) && routeBean.copy.equals("1") && getIntent().hasExtra("car_refuse")){
            // With route copy "1" and a "car_refuse" extra, a non-empty extra shows a disabled red
            // "车主拒绝" label; an empty extra leaves the buttons as they were.
            carRefuse = getIntent().getStringExtra("car_refuse");
            if(!TextUtils.isEmpty(carRefuse)){
                btnReserveSeat.setVisibility(View.VISIBLE);
                btnReserveSeat.setText("车主拒绝");
                btnReserveSeat.setBackgroundResource(R.drawable.btn_red_selector);
                btnReserveSeat.setEnabled(false);
            }
        }else if(getIntent().hasExtra("route_msagelist")){
            // When opened with "route_msagelist": status "0" hides the button and shows lyIsOrder;
            // "5", "6" or "7" show a disabled "已关闭"; any other non-empty status shows a disabled
            // "该行程已被接单"; an empty status hides the button.
            btnRoutePlan.setVisibility(View.VISIBLE);
            if(TextUtils.isEmpty(routeBean.status)){
                btnReserveSeat.setVisibility(View.GONE);
            }else{
                //车主还没接单
                if(routeBean.status.equals("0")){
                    btnReserveSeat.setVisibility(View.GONE);
                    lyIsOrder.setVisibility(View.VISIBLE);
                }else if(routeBean.status.equals("5") || routeBean.status.equals("6") || routeBean.status.equals("7")){
                    btnReserveSeat.setVisibility(View.VISIBLE);
                    btnReserveSeat.setText("已关闭");
                    btnReserveSeat.setBackgroundResource(R.drawable.btn_red_selector);
                    btnReserveSeat.setEnabled(false);
                }else {
                    btnReserveSeat.setVisibility(View.VISIBLE);
                    btnReserveSeat.setText("该行程已被接单");
                    btnReserveSeat.setBackgroundResource(R.drawable.btn_close_bg);
                    btnReserveSeat.setEnabled(false);
                }
            }
        }else if(getIntent().hasExtra("myroute")){
            // On the viewer's own route, status 0 labels the button "修改行程" and shows the close
            // button. Status 1 leaves an enabled button with empty text, and 5, 6 or 7 show a
            // disabled "已关闭". Any other status hides both buttons. Here the status is parsed as an
            // integer rather than compared as a string.
            btnRoutePlan.setVisibility(View.GONE);
            txtSwitch.setVisibility(View.GONE);
            btnReserveSeat.setVisibility(View.VISIBLE);
            //如果行程状态是待定中 则显示修改行程和取消行程的按钮
            if(Integer.valueOf(routeBean.status) == 0){
                btnReserveSeat.setText("修改行程");
                btnReserveSeat.setEnabled(true);
                btnCloseRoute.setVisibility(View.VISIBLE);
            }else if(Integer.valueOf(routeBean.status) == 1){
                btnReserveSeat.setText("");
                btnReserveSeat.setEnabled(true);
                btnCloseRoute.setVisibility(View.GONE);
            }else if(Integer.valueOf(routeBean.status) == 6 || Integer.valueOf(routeBean.status) == 5 || Integer.valueOf(routeBean.status) == 7){
                btnReserveSeat.setText("已关闭");
                btnReserveSeat.setEnabled(false);
                btnReserveSeat.setBackgroundResource(R.drawable.btn_red_selector);
                btnCloseRoute.setVisibility(View.GONE);
            }else{
                btnReserveSeat.setVisibility(View.GONE);
                btnCloseRoute.setVisibility(View.GONE);
            }
        } else if(getIntent().hasExtra("car_refuse")){
            // A "car_refuse" extra without copy "1" behaves like the earlier refusal case: a
            // non-empty value shows the disabled "车主拒绝" label.
            carRefuse = getIntent().getStringExtra("car_refuse");
            if(!TextUtils.isEmpty(carRefuse)){
                btnReserveSeat.setVisibility(View.VISIBLE);
                btnReserveSeat.setText("车主拒绝");
                btnReserveSeat.setBackgroundResource(R.drawable.btn_red_selector);
                btnReserveSeat.setEnabled(false);
            }
        }else{
            // Default case, for someone else's route with none of these extras. Role 1 gets "立即接单"
            // and any other role "预定座位", and the call button is hidden while the status is 0 or 1.
            btnRoutePlan.setVisibility(View.VISIBLE);
            //判断是乘客还是车主是显示立即接单还是预定座位
            if (userRole == 1) {
                btnReserveSeat.setVisibility(View.VISIBLE);
                btnReserveSeat.setText("立即接单");
            } else {
                btnReserveSeat.setVisibility(View.VISIBLE);
                btnReserveSeat.setText("预定座位");
            }

            //如果行程状态是待定中 则隐藏联系电话
            if (Integer.valueOf(routeBean.status) == 0 || Integer.valueOf(routeBean.status) == 1) {
                txtSwitch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置时间偏移 准时出发 前后半小时 前后一小时 前后两小时
     * @param timeDeviation
     */
    private void setTimeDeviation(String timeDeviation){
        // Offsets "15", "30", "60" and "120" map to the four labels; any other value leaves the
        // label's previous text.
        if(timeDeviation.equals("15")){
            txtTimeDeviation.setText("准时出发");
        }else if(timeDeviation.equals("30")){
            txtTimeDeviation.setText("前后半小时");
        }else if(timeDeviation.equals("60")){
            txtTimeDeviation.setText("前后一小时");
        }else if(timeDeviation.equals("120")){
            txtTimeDeviation.setText("前后两小时");
        }
    }

    /**
     * 车主拒绝
     */
    private void carRefuse(){
        // The route id comes from the "inqurieID" extra rather than routeBean, so refusing does
        // not depend on the loaded detail.
        CarOwnerIsAgreeFactory isAgreeFactory = new CarOwnerIsAgreeFactory();
        isAgreeFactory.setRid(getIntent().getStringExtra("inqurieID"));
        isAgreeFactory.setIsAgreed(CAR_REFUSE);

        // The URL carries the factory's query string and the POST body comes from create();
        // onResponseSuccess handles the reply under the tag given here.
        String address = isAgreeFactory.getUrlWithQueryString(Constants.URL_CAR_OWNER_REFUSE_ORDER);
        PincheManager.getInstance().makePostRequest(address, isAgreeFactory.create(), "CAR_OWNER_REFUSE_ORDERROUTE_DETAIL");
    }

    /**
     * 车主同意
     */
    private void carAgree(){
        CarOwnerIsAgreeFactory isAgreeFactory = new CarOwnerIsAgreeFactory();
        String rid = getIntent().getStringExtra("inqurieID");
        // The "carid" extra is sent as the car route id alongside the route id from "inqurieID".
        String carid = getIntent().getStringExtra("carid");
        isAgreeFactory.setRid(rid);
        isAgreeFactory.setCarRid(carid);
        isAgreeFactory.setIsAgreed(CAR_AGREE);

        String address = isAgreeFactory.getUrlWithQueryString(Constants.URL_CAR_OWNER_AGREE_ORDER);
        PincheManager.getInstance().makePostRequest(address, isAgreeFactory.create(), "CAR_OWNER_AGREE_ORDERROUTE_DETAIL");
    }

    @Override
    public void onClick(View v) {
        // One Intent is prepared up front and filled only by the cases that navigate; txtSwitch
        // replaces it with a call intent.
        Intent intent = new Intent();
        switch(v.getId()){
            //关闭行程
            case R.id.btnCloseRoute:
                // Showing the dialog only asks the question; the route is closed when the yes id
                // is clicked.
                confirmDialog.show();
                confirmDialog.setContent("确定要取消该行程？");
                break;

            //预定座位按钮
            case R.id.btnReserveSeat:
                // A "route_status" extra turns the tap into editing: value "0" opens
                // ReleaseRouteActivity with the loaded route and "updateRoute" set to "update",
                // and any other value does nothing. Without the extra, the seat dialog is shown
                // instead.
                if (getIntent().getStringExtra("route_status") != null) {
                    if (getIntent().getStringExtra("route_status").equals("0")) {
                        intent.putExtra("routeBean", routeDetailBean.data);
                        intent.putExtra("updateRoute", "update");
                        intent.setClass(this, ReleaseRouteActivity.class);
                        startActivity(intent);
                    }
                } else {
                    // A car owner coming from the "nearby" list gets NEARBY_ORDER, with
                    // "有剩余座"/"立即接单" as its buttons. Every other case gets MAKE_ORDER, and a
                    // passenger is asked for the seats to reserve.
                    if (getIntent().hasExtra("nearby")) {
                        if (userRole == 1) {
                            dialog.setMode(ReserveSeatDialog.NEARBY_ORDER);
                            dialog.show();
                            dialog.setAlertDialog("请输入您的总座位数", "有剩余座", "立即接单", this);
                        } else {
                            dialog.setMode(ReserveSeatDialog.MAKE_ORDER);
                            dialog.show();
                            dialog.setAlertDialog("请输入你要预定的座位数", "取消", "完成", this);
                        }
                    } else {
                        dialog.setMode(ReserveSeatDialog.MAKE_ORDER);
                        dialog.show();
                        if (userRole == 1) {
                            dialog.setAlertDialog("请输入你能提供的座位数", "取消", "完成", this);
                        } else {
                            dialog.setAlertDialog("请输入你要预定的座位数", "取消", "完成", this);
                        }
                    }
                }
                break;

            //确定取消行程
            case R.id.yes:
                confirmDialog.dismiss();
                showLoading();
                // The close request always sends status "0"; removeRoute chooses the owner or
                // passenger endpoint from the stored role.
                removeRoute(getIntent().getStringExtra("inqurieID"), "0");
                break;
            case R.id.no:
                confirmDialog.dismiss();
                break;

            //跳转用户主页
            case R.id.imgNext:
                if (routeDetailBean == null || routeDetailBean.data == null) {
                    break;
                }
                // A "myroute" marker is forwarded only when this screen received one.
                if(getIntent().getStringExtra("myroute") != null){
                    intent.putExtra("myroute", "myroute");
                }
                intent.putExtra("roleDetail", ROUTE_DETAIL);
                // Role and token are read from the loaded routeDetailBean's data, so the tap does
                // nothing until the detail has loaded.
                intent.putExtra("role", routeDetailBean.data.role);
                intent.putExtra("rtoken", routeDetailBean.data.token);
                intent.setClass(this, UserMainActivity.class);
                startActivity(intent);
                break;

            //分享
            case R.id.imgMenu:
                // Sharing needs the loaded rid and shareContent, so the popup stays closed until
                // the detail exists.
                if (routeDetailBean == null || routeDetailBean.data == null) {
                    break;
                }
                popupMenu.showSharePopwd(v);
                break;

            // Tapping the root layout opens the same profile screen as imgNext, with the same
            // extras and the same guard.
            case R.id.rlRoot:
                if (routeDetailBean == null || routeDetailBean.data == null) {
                    break;
                }
                if(getIntent().getStringExtra("myroute") != null){
                    intent.putExtra("myroute", "myroute");
                }
                intent.putExtra("roleDetail", ROUTE_DETAIL);
                intent.putExtra("role", routeDetailBean.data.role);
                intent.putExtra("rtoken", routeDetailBean.data.token);
                intent.setClass(this, UserMainActivity.class);
                startActivity(intent);
                break;

            //拨打联系电话
            case R.id.txtSwitch:
                // Calling is blocked while the route status is "0"; otherwise ACTION_CALL dials
                // telePhone directly, which on Android needs the CALL_PHONE permission.
                if (routeBean.status.equals("0")) {
                    TXToastUtil.getInstatnce().showMessage("");
                } else {
                    intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telePhone));
                    startActivity(intent);
                }
                break;

            case R.id.txtSeareWX:
                popupMenu.close();
                // The link is shareUrl followed by "rid=" and the route rid. The boolean is true
                // for txtSeareWX and false for txtSeareWXFrend, and the title and text are the
                // fixed "行程详情" and shareContent.
                popupMenu.shareByWeixin(true, shareUrl + "rid=" + routeDetailBean.data.rid, "行程详情", shareContent);
                break;

            case R.id.txtSeareWXFrend:
                popupMenu.close();
                popupMenu.shareByWeixin(false, shareUrl + "rid=" + routeDetailBean.data.rid, "行程详情", shareContent);
                break;

            case R.id.txtSeareQQ:
                popupMenu.close();
                // QQ sharing uses the same link, with true for txtSeareQQ and false for
                // txtSeareQQZone.
                popupMenu.shareToQQ(true, shareUrl + "rid=" + routeDetailBean.data.rid, "行程详情", shareContent);
                break;

            case R.id.txtSeareQQZone:
                popupMenu.close();
                popupMenu.shareToQQ(false, shareUrl + "rid=" + routeDetailBean.data.rid, "行程详情", shareContent);
                break;

            case R.id.txtCloseSeare:
                popupMenu.close();
                break;
            case R.id.btnRoutePlan:
                // Passes the loaded RouteBean as an extra, which putExtra accepts only for a
                // Parcelable or Serializable type.
                intent.putExtra("routeBean", routeDetailBean.data);
                intent.setClass(this, RoutePlanActivity.class);
                startActivity(intent);
                break;
            case R.id.btnRefuse:
                // Refuse and agree act on the ids from the intent extras and report back through
                // onResponseSuccess.
                carRefuse();
                break;
            case R.id.btnAgree:
                carAgree();
                break;
            case R.id.imgBack:
                finish();
                break;
        }
    }

    /**
     * 接口作用：
     * 获取他人的行程详情，乘客查看车主行程，车主查看乘客行程
     * @param rid
     */
    private void getRouteDetail(String rid){
        // For someone else's route, role 0 fetches the car-owner route endpoint and any other role
        // the passenger route endpoint, each under its own reply tag. The loading indicator is
        // shown again here after updateView has already shown it.
        showLoadingAndStay();
        GetMatchingRouteFactory getMatchingRouteFactory = new GetMatchingRouteFactory();
        getMatchingRouteFactory.setRouteId(rid);
        if (userRole == 0) {
            String address = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_GET_CAR_OWNER_ROUTE_DETAIL);
            PincheManager.getInstance().makeGetRequest(address, getMatchingRouteFactory.create(), "GET_CAR_OWNER_ROUTE_DETAIL");
        }else{
            String address = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_GET_PASSENGER_ROUTE_DETAIL);
            PincheManager.getInstance().makeGetRequest(address, getMatchingRouteFactory.create(), "GET_PASSENGER_ROUTE_DETAIL");
        }
    }

    /**
     * 接口作用：
     * 获取自己发布的行程详情
     * @param rid
     */
    private void getMyRouteDetail(String rid){
        showLoadingAndStay();
        GetMatchingRouteFactory getMatchingRouteFactory = new GetMatchingRouteFactory();
        getMatchingRouteFactory.setRouteId(rid);
        // For the viewer's own route, the endpoint matches the viewer's role, which is the reverse
        // of getRouteDetail.
        if (userRole == 1) {
            //车主浏览自己的行程
            String address = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_GET_CAR_OWNER_ROUTE_DETAIL);
            PincheManager.getInstance().makeGetRequest(address, getMatchingRouteFactory.create(), "GET_CAR_OWNER_ROUTE_DETAIL");
        }else{
            //乘客浏览自己的行程
            String address = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_GET_PASSENGER_ROUTE_DETAIL);
            PincheManager.getInstance().makeGetRequest(address, getMatchingRouteFactory.create(), "GET_PASSENGER_ROUTE_DETAIL");
        }
    }

    /**
     * 关闭车主/乘客的行程
     * @param rid 行程id
     * @param status 行程状态
     */
    private void removeRoute(String rid, String status){
        // The route id and target status go into the factory; the stored role, read with default
        // 1, picks both the endpoint and the reply tag.
        GetMatchingRouteFactory getMatchingRouteFactory = new GetMatchingRouteFactory();
        getMatchingRouteFactory.setRouteId(rid);
        getMatchingRouteFactory.setRouteStatus(status);
        if(TXShareFileUtil.getInstance().getInt("user_role", 1) == 1){
            String address = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_CAR_OWNER_REMOVE_ROUTE);
            PincheManager.getInstance().makePostRequest(address, getMatchingRouteFactory.create(), "CAR_OWNER_DELETE_ROUTEROUTE_DETAIL");
        }else{
            String address = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_PASSENGER_REMOVE_ROUTE);
            PincheManager.getInstance().makePostRequest(address, getMatchingRouteFactory.create(), "PASSENGER_DELETE_ROUTEROUTE_DETAIL");
        }
    }

    /**
     * 响应自定义对话框确定事件，调接口在这里写
     */
    @Override
    public void OnOkClickListener() {
        // Reads routeBean and routeDetailBean, so it relies on the detail having loaded before the
        // dialog was opened.
        String rid = routeBean.rid;
        String seats = dialog.edtSeatNum.getText().toString().trim();

        if(TextUtils.isEmpty(seats)){
            // Empty input falls back to the route's own seat count, which always passes the check
            // below.
            seats = routeDetailBean.data.seats;
        }
        //车主提供的座位不能少于乘客所需，乘客最多只能预定车主的剩余座位
        if (userRole == 1) {
            // A car owner must offer at least the passenger's requested seats. With data.seats
            // "3", entering "2" toasts "该乘客需要3个座位" and sends nothing, while entering "3" or more
            // calls carOwnerOrderReceiving.
            int carSeat = Integer.parseInt(routeDetailBean.data.seats);
            if(Integer.parseInt(seats) < carSeat){
                TXToastUtil.getInstatnce().showMessage("该乘客需要" + carSeat + "个座位");
            }else{
                PincheManager.getInstance().carOwnerOrderReceiving(rid, seats, routeDetail);
            }
        } else {
            // A passenger may reserve at most the owner's remaining seats. With data.seats "2",
            // entering "3" toasts "该车主只能提供2个座位", while entering "1" or "2" calls
            // requestReserveSeat.
            int carSeat = Integer.parseInt(routeDetailBean.data.seats);
            if(Integer.parseInt(seats) > carSeat){
                TXToastUtil.getInstatnce().showMessage("该车主只能提供" + carSeat + "个座位");
            }else{
                PincheManager.getInstance().requestReserveSeat(rid, seats, ROUTE_DETAIL);
            }
        }
        // The dialog closes in every case, even after a rejected count, so a retry reopens it from
        // the button.
        dialog.dismiss();
    }

    /**
     * 响应自定义对话框取消事件
     */
    @Override
    public void OnCancelClickListener() {
        dialog.dismiss();
    }

    @Override
    public void onCancel() {
        // These IUiListener callbacks from the Tencent SDK report a share result; a cancel only
        // shows a toast.
        TXToastUtil.getInstatnce().showMessage("放弃分享");
    }

    @Override
    public void onComplete(Object obj) {
        // A success is logged through Debug.o with a fresh Exception, then toasted.
        Debug.o(new Exception());
        TXToastUtil.getInstatnce().showMessage("分享成功");
    }

    @Override
    public void onError(UiError error) {
        // The UiError code, message and detail are logged before the failure toast.
        Debug.o(new Exception(), "code : " + error.errorCode +
                ", msg : " + error.errorMessage + ", detail : " + error.errorDetail);
        TXToastUtil.getInstatnce().showMessage("分享失败");
    }
}
