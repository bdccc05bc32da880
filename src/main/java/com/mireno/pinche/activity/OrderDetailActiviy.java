/*
 * Shows one carpool trip's details to either a driver (stored role 1) or a passenger (any other
 * role), and drives the trip through finishing, cancelling, rating and complaints. initView finds
 * the views and initData reads the role and the trip id, then calls getOrderDetail. The reply
 * comes back to onResponseSuccess under a string tag. There setUserInfo fills the fields both
 * roles share, and a role-specific status handler then overwrites the status, cash and button
 * texts. The numeric field status is shared by the click handling, the response handlers and the
 * activity results, and it decides what the bottom button and the top-right text do. Each action
 * either updates the views in place or requests the details again.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.android.view.TXListViewForScrollView;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.PassengerListAdapter;
import com.mireno.pinche.custom.ConfirmDialog;
import com.mireno.pinche.factory.GetOrderDetailFactory;
import com.mireno.pinche.factory.OrderPaymentFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.model.CarOwnerOrderDetailBean;
import com.mireno.pinche.model.UserInfoBean;
import com.mireno.pinche.util.DateUtil;
import com.mireno.pinche.view.RatingBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks on every wired view go through onClick, while taps on passenger rows go through
 * onItemClick.
 */
public class OrderDetailActiviy extends BaseActivity implements
        AdapterView.OnItemClickListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches each one to decide
     * how to update the screen when the child screen returns RESULT_OK.
     */
    private static final int COMMENT_CAR_OWNER = 1;
    private static final int PASSENGER_LIST = 2;
    private static final int CANCEL_ORDER = 3;
    private static final int COMMENT_PASSENGER = 4;

    private RatingBar starsRatingBar;
    /**
     * Last parsed detail reply, replaced on every detail response. The click branches that open
     * other screens read it, so they assume a reply has already arrived.
     */
    private CarOwnerOrderDetailBean detailBean;
    /**
     * status starts as the server's code and is later overwritten locally (3 after finishing, 4
     * after rating, 7 after cancelling); the same number means different things for a driver and a
     * passenger. userRole is read once in initData. position is an index into user_list.
     */
    private int status, position, userRole;
    private ImageView imgAvatar, imgCarOwner, imgRealName, imgSex;
    /**
     * inqurieID comes from the intent and is sent as the route id for a driver and as the order id
     * for a passenger; telePhone holds the driver's number that a passenger dials.
     */
    private String inqurieID, reason, telePhone, routeStatus;
    private LinearLayout linBottom, linOrderInfo, btnFinshOk;
    private PassengerListAdapter adapter;
    /**
     * Both maps key each user_list index (0, 1, …) to that passenger's status and complaint status
     * strings. They are sent to PassengerListActivity, and map comes back in onActivityResult,
     * whose summing loop looks up keys 0 to size-1, so the keys must stay consecutive indexes.
     */
    private HashMap<Integer, String> map, mapComplaint;
    private TextView txtTitle, txtMore, txtOrderNumber, txtOrderStatus,
            txtStartAddress, txtEndAddress, txtOrderTime, txtTimeDeviation,
            txtRemark, txtSwitch, txtTelephone, txtCarMode, txtNickname,
            txtPrice, txtPeople, txtTotal, txtFinshOk, txtFinshNext, txtCancelReason,
            txtPriceHite, txtCashPrice;

    /**
     * Used for the driver's avatar in the passenger view: a placeholder for empty or failed URLs,
     * disk caching, exact scaling, RGB_565 decoding (2 bytes per pixel instead of 4 for ARGB_8888)
     * and a 300 ms fade-in.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.pic_user).showImageOnFail(R.drawable.pic_user)
            .resetViewBeforeLoading(true).cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true).displayer(new FadeInBitmapDisplayer(300))
            .build();
    private ConfirmDialog confirmDialog;
    private TXListViewForScrollView passengerList;
    private RelativeLayout rlRoot;
    /**
     * Tells the shared confirm dialog's yes button whether it confirms cancelling (true) or
     * finishing (false); every branch that shows the dialog sets it first.
     */
    private Boolean isCancel = false;
    /**
     * Passenger rows for the driver view; initData sets it to an empty list, and each successful
     * driver reply replaces it with that reply's user_list, which the adapter and the call branch
     * index into.
     */
    public ArrayList<UserInfoBean.UserInfo> userList;
    /**
     * Avatar options without disk caching, built in initView and used by setUserInfo.
     */
    private DisplayImageOptions optionsHead;

    @Override
    public void onClick(View v) {
        // One Intent is prepared up front and only filled by the branches that open another
        // screen.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.imgBack:// 返回按钮
                // Only when this screen was opened with a "nearby" extra, two string events go out
                // on EventBus so their subscribers can react to leaving it.
                if (getIntent().hasExtra("nearby")) {
                    EventBus.getDefault().post("nearby_route");
                    EventBus.getDefault().post("nearby_line");
                }
                // RESULT_OK is returned on every back press, whatever happened on this screen.
                setResult(RESULT_OK);// 保存返回
                OrderDetailActiviy.this.finish();
                break;
            case R.id.btnFinshOk:
                intent.putExtra("oid", inqurieID);
                intent.putExtra("bean", detailBean);
                // 0, 1 and 2 are the pending codes (0 for a passenger, 1 and 2 for a driver), so a
                // confirmation is asked before submitPaymentOrder runs; isCancel=false sends the
                // dialog's yes to finishing.
                if (status == 2 || status == 1 || status == 0) {
                    isCancel = false;
                    confirmDialog.show();
                    confirmDialog.setContent("您确定要完成行程？");
                } else if (status == 3) {// 待评价
                    if (userRole == 1) {// 车主评价
                        // The maps travel with the intent so the next screen knows each
                        // passenger's state; map is read back from the PassengerListActivity
                        // result.
                        intent.putExtra("map", map);
                        intent.putExtra("mapComplaint", mapComplaint);
                        // position is the passenger row last tapped (0 until then).
                        intent.putExtra("rtoken", detailBean.data.user_list.get(position).rtoken);
                        // With more than one passenger the driver picks whom to rate from a list.
                        // With exactly one, the rating screen opens directly under
                        // COMMENT_PASSENGER, and its result triggers a full reload.
                        if (detailBean.data.user_list.size() > 1) {// 多人评价
                            intent.setClass(OrderDetailActiviy.this, PassengerListActivity.class);
                            startActivityForResult(intent, PASSENGER_LIST);
                        } else {// 一人评价
                            intent.setClass(OrderDetailActiviy.this, CommentCarOwnerActivity.class);
                            startActivityForResult(intent, COMMENT_PASSENGER);
                        }
                    } else {// 乘客评价
                        // A passenger rates the driver under COMMENT_CAR_OWNER, and its result
                        // switches the screen to completed without reloading.
                        intent.setClass(OrderDetailActiviy.this, CommentCarOwnerActivity.class);
                        startActivityForResult(intent, COMMENT_CAR_OWNER);
                    }

                } else if (status == 4) {// 已完成
                    // Viewing ratings changes nothing here, so these screens are started without a
                    // request code.
                    if (userRole == 1) {// 车主查看评论
                        intent.putExtra("map", map);
                        intent.putExtra("mapComplaint", mapComplaint);
                        if (detailBean.data.user_list.size() > 1) {// 多人评价
                            intent.setClass(OrderDetailActiviy.this, PassengerListActivity.class);
                        } else {// 一人评价
                            intent.setClass(OrderDetailActiviy.this, EvaluationResultActivity.class);
                        }
                        startActivity(intent);
                    } else {// 乘客查看评论
                        intent.setClass(OrderDetailActiviy.this, EvaluationResultActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.yes:
                // isCancel, set when the dialog was shown, picks which action the confirm button
                // carries out.
                if (isCancel) {// 取消订单
                    // Cancelling is not sent from here. CancelOrderActivity receives the route
                    // token, route id, current status as a string, order id and user id, and its
                    // RESULT_OK is applied in onActivityResult under CANCEL_ORDER.
                    intent.putExtra("rtoken", detailBean.data.rtoken);
                    intent.putExtra("rid", detailBean.data.rid);
                    intent.putExtra("status", String.valueOf(status));
                    intent.putExtra("oid", inqurieID);
                    intent.putExtra("uid", detailBean.data.uid);
                    intent.setClass(OrderDetailActiviy.this, CancelOrderActivity.class);
                    startActivityForResult(intent, CANCEL_ORDER);
                    confirmDialog.dismiss();
                } else {// 完成订单
                    // Finishing is submitted at once; the reply is handled in onResponseSuccess
                    // under the role's finish tag.
                    submitPaymentOrder();
                    confirmDialog.dismiss();
                }
                break;
            case R.id.no:
                confirmDialog.dismiss();
                break;
            case R.id.imgNext:
                // The role is read fresh from shared storage, with 0 (passenger) as the default. A
                // passenger opens the driver's page using the order's own role and rtoken.
                if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 0) {// 乘客登录

                    intent.putExtra("role", detailBean.data.role);
                    intent.putExtra("rtoken", detailBean.data.rtoken);
                    intent.setClass(OrderDetailActiviy.this, UserMainActivity.class);
                    startActivity(intent);
                } else if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 1) {// 车主登录
                    // For a driver, the tapped view's tag must hold an Integer index into
                    // user_list. It is stored in the field position, which the status-3 rating
                    // branch later uses to choose its rtoken.
                    position = (Integer) v.getTag();
                    intent.putExtra("role", detailBean.data.user_list.get(position).role);
                    intent.putExtra("rtoken", detailBean.data.user_list.get(position).rtoken);
                    intent.setClass(OrderDetailActiviy.this, UserMainActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.txtMore:// 投诉或取消行程
                // 7 is set locally after a cancellation, so the same top-right text then opens a
                // complaint: the driver complains about passengers, the passenger about the
                // driver.
                if (status == 7) {
                    intent.putExtra("oid", inqurieID);
                    intent.putExtra("bean", detailBean);
                    if (userRole == 1) {// 车主登录,投诉乘客
                        intent.setClass(OrderDetailActiviy.this, ComplaintActivity.class);
                        startActivity(intent);
                    } else {// 乘客登录，投诉车主
                        intent.setClass(OrderDetailActiviy.this, ComplaintCarActivity.class);
                        startActivity(intent);
                    }
                } else if (status != 0 && status == 7) {
                    return;
                } else {// 乘客或车主取消订单
                    isCancel = true;
                    confirmDialog.show();
                    confirmDialog.setContent("您确定要取消行程？");
                }
                break;
            // Same lookup as imgNext: for a driver, the tag on the tapped view must be the Integer
            // row index.
            case R.id.rlRoot:// 查看用户主页
                if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 0) {// 乘客登录

                    intent.putExtra("role", detailBean.data.role);
                    intent.putExtra("rtoken", detailBean.data.rtoken);
                    intent.setClass(OrderDetailActiviy.this, UserMainActivity.class);
                    startActivity(intent);
                } else if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 1) {// 车主登录
                    position = (Integer) v.getTag();
                    intent.putExtra("role", detailBean.data.user_list.get(position).role);
                    intent.putExtra("rtoken", detailBean.data.user_list.get(position).rtoken);
                    intent.setClass(OrderDetailActiviy.this, UserMainActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.txtSwitch:
                // Unlike the other role checks, this one defaults to 1, so with no stored role the
                // driver branch runs. The local position hides the field, so calling a passenger
                // does not change which passenger the rating branch uses. ACTION_CALL dials
                // directly and needs the CALL_PHONE permission.
                if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 1) {// 车主登录
                    int position = (int) v.getTag();
                    Intent callIntent = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + userList.get(position).telephone));
                    startActivity(callIntent);
                } else if (TXShareFileUtil.getInstance().getInt("user_role", 1) == 0) {// 乘客登录

                    // The passenger dials the driver's telephone saved from the passenger detail
                    // reply.
                    intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telePhone));
                    startActivity(intent);
                }

                break;
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Reports every message as unhandled.
        return false;
    }

    @Override
    public void onResponseSuccess(String requestTag, Object evt) {
        // The cast assumes every tagged reply arrives as a JSONObject.
        JSONObject jsonObject = (JSONObject) evt;

        // The tags are the strings passed in getOrderDetail and submitPaymentOrder, so each branch
        // handles only its own request.
        if (requestTag.equals("CAR_OWNER_ORDER_DETAIL")) {
            hideLoading();
            try {
                // JSONObject.get throws JSONException when "data" is absent. The catch below only
                // prints it, so such a reply leaves the views as they were, with the loading
                // indicator already hidden.
                if (jsonObject.get("data") != null) {
                    // Gson parses the whole reply into the bean. detailBean is replaced even when
                    // code is not 1, but the views only change for code 1.
                    detailBean = new Gson().fromJson(jsonObject.toString(), CarOwnerOrderDetailBean.class);
                    if (detailBean.code == 1) {
                        // New maps on each load, so a reload never keeps entries for passengers
                        // who are no longer listed.
                        map = new HashMap<Integer, String>();
                        mapComplaint = new HashMap<Integer, String>();
                        map.clear();
                        // Order matters: setUserInfo writes the generic payable-cash texts, and
                        // handleCarOrderStatus then overwrites them with the driver's wording for
                        // the status. Swapping the calls would leave the generic texts showing.
                        setUserInfo();
                        handleCarOrderStatus(detailBean);
                        userList = detailBean.data.user_list;
                        // Fills both maps by row index; for example, two passengers with statuses
                        // "3" and "4" give map {0:"3", 1:"4"}.
                        for (int i = 0; i < userList.size(); i++) {
                            map.put(i, userList.get(i).status);
                            mapComplaint.put(i, userList.get(i).complaintstatus);
                        }
                        // The adapter receives the same list instance that userList now refers to.
                        adapter.setData(userList);
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (requestTag.equals("PASSENGER_ORDER_DETAIL")) {// 乘客订单详情
            hideLoading();
            try {
                if (jsonObject.get("data") != null) {
                    detailBean = new Gson().fromJson(jsonObject.toString(), CarOwnerOrderDetailBean.class);
                    if (detailBean.code == 1) {
                        // Calls use the driver's telephone, while txtTelephone itself shows the
                        // plate number.
                        telePhone = detailBean.data.telephone;// 拨号请拿手机号
                        txtCarMode.setVisibility(View.VISIBLE);
                        // Empty strings show a placeholder; because length() is called, the fields
                        // must be present in the reply.
                        if (detailBean.data.car_num.length() == 0) {// 车牌号
                            txtTelephone.setText("暂无");
                        } else {
                            txtTelephone.setText(detailBean.data.car_num);
                        }
                        if (detailBean.data.car_mode.length() == 0) {// 车主型号
                            txtCarMode.setText("暂无");
                        } else {
                            txtCarMode.setText(detailBean.data.car_mode);
                        }
                        // Same overwrite order as the driver branch: shared fields first, then the
                        // passenger status wording.
                        setUserInfo();
                        handlePassengerOrderStatus(detailBean);
                        if (detailBean.data.nickname.length() == 0) {// 昵称
                            txtNickname.setText("暂无");
                        } else {
                            txtNickname.setText(detailBean.data.nickname);
                        }
                        // The grade string is parsed as a float star count; a non-numeric grade
                        // throws NumberFormatException, which the JSONException handler does not
                        // catch.
                        starsRatingBar.setStar(Float.parseFloat(detailBean.data.grade));
                        // Loads the same head URL again with options, replacing the optionsHead
                        // load that setUserInfo started.
                        ImageLoader.getInstance().displayImage(detailBean.data.head, imgAvatar, options);
                        if (detailBean.data.sex.equals("0")) {// 性别0男，其余女
                            imgSex.setBackgroundResource(R.drawable.icon_driver_male);
                        } else {
                            imgSex.setBackgroundResource(R.drawable.icon_driver_female);
                        }
                        // Any value other than "2" shows the _act variant of the icon.
                        if (detailBean.data.id_auth_status.equals("2")) {// 实名认证已通过
                            imgRealName.setBackgroundResource(R.drawable.icon_card_me);
                        } else {
                            imgRealName.setBackgroundResource(R.drawable.icon_card_me_act);
                        }
                        if (detailBean.data.car_auth_status.equals("2")) {// 车主认证已通过
                            imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver);
                        } else {
                            imgCarOwner.setBackgroundResource(R.drawable.icon_card_driver_act);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestTag.equals("CAR_OWNER_SUBMIT_FINISH_ORDER")) {// 车主完成订单
            hideLoading();
            // Finish replies are parsed only as BaseBean. On failure the server's msg is toasted
            // and the screen stays unchanged.
            BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
            if (baseBean.code == 1) {
                TXToastUtil.getInstatnce().showMessage("提交成功");
                // The screen is updated locally rather than reloaded: the cancel text is hidden,
                // the status label shows awaiting rating, and the cash label changes from payable
                // to received.
                txtMore.setVisibility(View.GONE);
                txtOrderStatus.setText("待评价");
                txtOrderStatus.setTextColor(getResources().getColor(R.color.color_ff8400));
                if (detailBean.data.price_num == null) {
                    txtPriceHite.setText("已收现金：");
                    txtCashPrice.setText("0元");
                    txtCashPrice.setTextColor(getResources().getColor(R.color.color_999999));
                } else {
                    txtCashPrice.setText(detailBean.data.price_num + "元");
                    txtPriceHite.setText("已收现金：");
                    txtCashPrice.setTextColor(getResources().getColor(R.color.color_999999));
                }
                // Each passenger is marked "3" in both the bean and map, so PassengerListActivity,
                // which receives map, treats every passenger as awaiting rating.
                for (int i = 0; i < detailBean.data.user_list.size(); i++) {
                    detailBean.data.user_list.get(i).status = "3";
                    map.put(i, detailBean.data.user_list.get(i).status);
                }
                txtFinshOk.setText("评价乘客");
                txtFinshNext.setText("(评价乘客有助于改善服务)");
                // With status 3, the next tap on btnFinshOk opens the rating flow.
                status = 3;
            } else {
                TXToastUtil.getInstatnce().showMessage(baseBean.msg);
            }
        } else if (requestTag.equals("PASSENGER_SUBMIT_FINISH_ORDER")) {// 乘客完成订单
            hideLoading();
            BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
            // Same local update for a passenger, without touching user_list or map.
            if (baseBean.code == 1) {
                TXToastUtil.getInstatnce().showMessage("提交成功");
                txtMore.setVisibility(View.GONE);
                txtOrderStatus.setText("待评价");
                txtOrderStatus.setTextColor(getResources().getColor(R.color.color_ff8400));
                if (detailBean.data.price_num == null) {
                    txtPriceHite.setText("已收现金：");
                    txtCashPrice.setText("0元");
                    txtCashPrice.setTextColor(getResources().getColor(R.color.color_999999));
                } else {
                    txtPriceHite.setText("已收现金：");
                    txtCashPrice.setText(detailBean.data.price_num + "元");
                    txtCashPrice.setTextColor(getResources().getColor(R.color.color_999999));
                }
                txtFinshOk.setText("评价车主");
                txtFinshNext.setText("(评价车主有助于改善服务)");
                status = 3;
            } else {
                TXToastUtil.getInstatnce().showMessage(baseBean.msg);
            }

        }
    }

    /**
     * Driver codes: 1 and 2 are pending (cancel shown), 5 and 6 are closed with a reason, 4 is
     * done, 3 is awaiting rating, and 0 is closed with an empty status label. Any other value
     * changes nothing here, so the texts from setUserInfo stay.
     */
    private void handleCarOrderStatus(CarOwnerOrderDetailBean carOwnerOrderDetailBean) {
        status = Integer.parseInt(carOwnerOrderDetailBean.data.status);
        if (status == 1 || status == 2) {
            txtMore.setVisibility(View.VISIBLE);
            txtOrderStatus.setText("待处理");
            txtOrderStatus.setTextColor(getResources().getColor(R.color.color_ff4639));
            txtPriceHite.setText("应收现金：");
            txtCashPrice.setText(carOwnerOrderDetailBean.data.price_num + "元");
            txtCashPrice.setTextColor(getResources().getColor(R.color.color_ff4639));
            txtFinshOk.setText("确认完成");
            txtFinshNext.setText("(请在行程结束后进行操作)");
        } else if (status == 6) {
            txtMore.setVisibility(View.GONE);
            txtMore.setText("投诉");
            txtOrderStatus.setText("已关闭");
            txtOrderStatus.setTextColor(getResources().getColor(R.color.color_999999));
            // The closing reason comes from opinion_name, replacing the opinion_content that
            // setUserInfo stored in reason; an empty string shows the "none" placeholder.
            reason = carOwnerOrderDetailBean.data.opinion_name;
            if (reason.length() == 0) {
                txtCancelReason.setVisibility(View.VISIBLE);
                txtCancelReason.setText("关闭原因 : 无");
            } else {
                txtCancelReason.setText("关闭原因 : " + reason);
                txtCancelReason.setVisibility(View.VISIBLE);
            }
            // Hiding both bars removes the finish button and the order info from a closed trip.
            linBottom.setVisibility(View.GONE);
            linOrderInfo.setVisibility(View.GONE);
        } else if (status == 5) {
            txtMore.setVisibility(View.GONE);
            txtMore.setText("投诉");
            txtOrderStatus.setText("已关闭");
            txtOrderStatus.setTextColor(getResources().getColor(R.color.color_999999));
            reason = carOwnerOrderDetailBean.data.opinion_name;
            if (reason.length() == 0) {
                txtCancelReason.setVisibility(View.VISIBLE);
                txtCancelReason.setText("关闭原因 : 无");
            } else {
                txtCancelReason.setText("关闭原因 : " + reason);
                txtCancelReason.setVisibility(View.VISIBLE);
            }
            linBottom.setVisibility(View.GONE);
            linOrderInfo.setVisibility(View.GONE);
        } else if (status == 4) {// 已完成
            txtMore.setVisibility(View.GONE);
            txtOrderStatus.setText("已完成");
            txtOrderStatus.setTextColor(getResources().getColor(R.color.color_main));
            txtPriceHite.setText("已收现金：");
            txtCashPrice.setText(carOwnerOrderDetailBean.data.price_num + "元");
            txtCashPrice.setTextColor(getResources().getColor(R.color.color_999999));
            txtFinshOk.setText("查看评价");
            txtFinshNext.setText("(查看您对乘客的服务评价)");
        } else if (status == 3) {// 待评价
            txtMore.setVisibility(View.GONE);
            txtOrderStatus.setText("待评价");
            txtOrderStatus.setTextColor(getResources().getColor(R.color.color_ff8400));
            txtPriceHite.setText("已收现金：");
            txtCashPrice.setText(carOwnerOrderDetailBean.data.price_num + "元");
            txtCashPrice.setTextColor(getResources().getColor(R.color.color_999999));
            txtFinshOk.setText("评价乘客");
            txtFinshNext.setText("(评价乘客有助于改善服务)");
        } else if (status == 0) {
            txtMore.setVisibility(View.GONE);
            txtOrderStatus.setText("");
            txtOrderStatus.setTextColor(getResources().getColor(R.color.color_999999));
            linBottom.setVisibility(View.GONE);
            linOrderInfo.setVisibility(View.GONE);
            reason = carOwnerOrderDetailBean.data.opinion_name;
            if (reason.length() == 0) {
                txtCancelReason.setVisibility(View.VISIBLE);
                txtCancelReason.setText("关闭原因 : 无");
            } else {
                txtCancelReason.setText("关闭原因 : " + reason);
                txtCancelReason.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the fields both roles share and sets payable-cash defaults that the status handlers
     * overwrite. It also parses status and reason, which the handlers parse or replace again.
     */
    private void setUserInfo() {
        status = Integer.parseInt(detailBean.data.status);
        reason = detailBean.data.opinion_content;

        txtOrderNumber.setText("行程号码：" + detailBean.data.orderid);
        // The district is left out when the POI title already contains it. For example, scity "C",
        // sarea "D" and spoi_title "D Station" give "CD Station", while spoi_title "Park" gives
        // "CDPark".
        if (detailBean.data.spoi_title.contains(detailBean.data.sarea)) {// 乘客上车地点
            txtStartAddress.setText(detailBean.data.scity + detailBean.data.spoi_title);
        } else {
            txtStartAddress.setText(detailBean.data.scity + detailBean.data.sarea + detailBean.data.spoi_title);
        }

        if (detailBean.data.epoi_title.contains(detailBean.data.earea)) {// 乘客下车地点
            txtEndAddress.setText(detailBean.data.ecity + detailBean.data.epoi_title);
        } else {
            txtEndAddress.setText(detailBean.data.ecity + detailBean.data.earea + detailBean.data.epoi_title);
        }
        // stime is in seconds, and multiplying by 1000 gives the milliseconds Date expects; the
        // multiplication is done on the long from parseLong, so it does not overflow int, e.g.
        // "90" becomes 90000 ms.
        txtOrderTime.setText(DateUtil.date2Str(new Date(
                Long.parseLong(detailBean.data.stime) * 1000), "yyyy-MM-dd  HH:mm"));
        setTimeDeviation(detailBean.data.stime_offset);

        // An empty remark hides the view; a non-empty one does not make it visible again, so this
        // only ever sets visibility to GONE.
        if (detailBean.data.remark.length() == 0) {
            txtRemark.setVisibility(View.GONE);
        } else {
            txtRemark.setText(detailBean.data.remark);

        }
        txtRemark.setText(detailBean.data.remark);
        ImageLoader.getInstance().displayImage(detailBean.data.head, imgAvatar, optionsHead);
        // A null count or price shows 0 instead of the text "null".
        if (detailBean.data.user_cout == null) {
            txtPeople.setText("人数：0人");
        } else {
            txtPeople.setText("人数：" + detailBean.data.user_cout + "人");// 乘车人数
        }
        if (detailBean.data.price_num == null) {
            txtTotal.setText("合计：0元");// 总价格
        } else {
            txtTotal.setText("合计：" + detailBean.data.price_num + "元");// 总价格
        }
        txtPrice.setText("单价：" + detailBean.data.price + "元");// 单人价格
        // Payable wording is the default; each role's status handler replaces it for its states.
        if (detailBean.data.price_num == null) {
            txtPriceHite.setText("应付现金：");
            txtCashPrice.setText("0元");
            txtCashPrice.setTextColor(getResources().getColor(R.color.color_ff4639));
        } else {
            txtPriceHite.setText("应付现金：");
            txtCashPrice.setText(detailBean.data.price_num + "元");
            txtCashPrice.setTextColor(getResources().getColor(R.color.color_ff4639));
        }
    }

    /**
     * Maps offset minutes 15, 30, 60 and 120 to labels; any other value leaves the text unchanged.
     * The offset must not be null because equals is called on it.
     */
    private void setTimeDeviation(String stime_offset) {
        if (stime_offset.equals("15")) {
            txtTimeDeviation.setText("准时出发");
        } else if (stime_offset.equals("30")) {
            txtTimeDeviation.setText("前后半小时");
        } else if (stime_offset.equals("60")) {
            txtTimeDeviation.setText("前后一小时");
        } else if (stime_offset.equals("120")) {
            txtTimeDeviation.setText("前后两小时");
        }
    }

    /**
     * Passenger codes: 0 is pending (cancel shown), 1 and 2 are closed with a reason, 3 is
     * awaiting rating and 4 is done; other values change nothing. These differ from the driver
     * codes for the same numbers.
     */
    private void handlePassengerOrderStatus(CarOwnerOrderDetailBean carOwnerOrderDetailBean) {
        status = Integer.parseInt(carOwnerOrderDetailBean.data.status);
        if (status == 0) {
            txtMore.setVisibility(View.VISIBLE);
            txtOrderStatus.setText("待处理");
            txtOrderStatus.setTextColor(getResources().getColor(R.color.color_ff4639));
            txtPriceHite.setText("应付现金：");
            txtCashPrice.setText(carOwnerOrderDetailBean.data.price_num + "元");
            txtCashPrice.setTextColor(getResources().getColor(R.color.color_ff4639));
            txtFinshOk.setText("确认完成");
            txtFinshNext.setText("(请在行程结束后进行操作)");
        } else if (status == 1) {
            txtMore.setVisibility(View.GONE);
            txtMore.setText("投诉");
            txtOrderStatus.setText("已关闭");
            txtOrderStatus.setTextColor(getResources().getColor(R.color.color_999999));
            reason = carOwnerOrderDetailBean.data.opinion_name;
            if (reason.length() == 0) {
                txtCancelReason.setVisibility(View.VISIBLE);
                txtCancelReason.setText("关闭原因 : 无");
            } else {
                txtCancelReason.setText("关闭原因 : " + reason);
                txtCancelReason.setVisibility(View.VISIBLE);
            }
            linBottom.setVisibility(View.GONE);
            linOrderInfo.setVisibility(View.GONE);
        } else if (status == 2) {
            txtMore.setVisibility(View.GONE);
            txtMore.setText("投诉");
            txtOrderStatus.setText("已关闭");
            txtOrderStatus.setTextColor(getResources().getColor(R.color.color_999999));
            reason = carOwnerOrderDetailBean.data.opinion_name;
            if (reason.length() == 0) {
                txtCancelReason.setVisibility(View.VISIBLE);
                txtCancelReason.setText("关闭原因 : 无");
            } else {
                txtCancelReason.setText("关闭原因 : " + reason);
                txtCancelReason.setVisibility(View.VISIBLE);
            }
            linBottom.setVisibility(View.GONE);
            linOrderInfo.setVisibility(View.GONE);
        } else if (status == 3) {// 乘客未评价
            txtMore.setVisibility(View.GONE);
            txtOrderStatus.setText("待评价");
            txtOrderStatus.setTextColor(getResources().getColor(R.color.color_ff8400));
            txtPriceHite.setText("已收现金：");
            txtCashPrice.setText(carOwnerOrderDetailBean.data.price_num + "元");
            txtCashPrice.setTextColor(getResources().getColor(R.color.color_999999));
            txtFinshOk.setText("评价车主");
            txtFinshNext.setText("(评价车主有助于改善服务)");
        } else if (status == 4) {// 乘客评价完成
            txtMore.setVisibility(View.GONE);
            txtOrderStatus.setText("已完成");
            txtOrderStatus.setTextColor(getResources().getColor(R.color.color_main));
            txtPriceHite.setText("已收现金：");
            txtCashPrice.setText(carOwnerOrderDetailBean.data.price_num + "元");
            txtCashPrice.setTextColor(getResources().getColor(R.color.color_999999));
            txtFinshOk.setText("查看评价");
            txtFinshNext.setText("(查看您对车主的服务评价)");
        }
    }

    @Override
    public void setContentView() {
        // Inflates the shared detail layout that initView searches for its views.
        setContentView(R.layout.activity_order_detail);
    }

    @Override
    public void initData() {
        // The default 0 treats a missing stored role as a passenger.
        userRole = TXShareFileUtil.getInstance().getInt("user_role", 0);
        routeStatus = getIntent().getStringExtra("route_status");
        inqurieID = getIntent().getStringExtra("inqurieID");
        txtTitle.setText("行程详情");
        txtMore.setText("取消");
        txtMore.setTextColor(getResources().getColor(R.color.color_f54b4b));
        userList = new ArrayList<UserInfoBean.UserInfo>();
        adapter = new PassengerListAdapter(this);
        passengerList.setAdapter(adapter);
        // A passenger sees a single driver card (rlRoot), while a driver sees the passenger list
        // instead.
        if (userRole == 0) {// 乘客登录
            rlRoot.setVisibility(View.VISIBLE);
            passengerList.setVisibility(View.GONE);
        } else {// 车主登录
            rlRoot.setVisibility(View.GONE);
            passengerList.setVisibility(View.VISIBLE);
        }
        // The request is sent last, once the adapter exists, because the driver reply handler
        // calls adapter.setData.
        getOrderDetail();
    }

    @Override
    public void initView() {
        optionsHead = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic_user)
                .showImageForEmptyUri(R.drawable.pic_user)
                .showImageOnFail(R.drawable.pic_user)
                .build();
        // One dialog is created and reused for both cancel and finish confirmations.
        confirmDialog = new ConfirmDialog(this, R.style.alert_dialog);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtMore = (TextView) findViewById(R.id.txtMore);
        txtOrderNumber = (TextView) findViewById(R.id.txtOrderNumber);
        txtOrderStatus = (TextView) findViewById(R.id.txtOrderStatus);
        txtStartAddress = (TextView) findViewById(R.id.txtStartAddress);
        txtEndAddress = (TextView) findViewById(R.id.txtEndAddress);
        txtOrderTime = (TextView) findViewById(R.id.txtOrderTime);
        txtTimeDeviation = (TextView) findViewById(R.id.txtTimeDeviation);
        txtRemark = (TextView) findViewById(R.id.txtRemark);
        imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
        imgSex = (ImageView) findViewById(R.id.imgSex);
        txtSwitch = (TextView) findViewById(R.id.txtSwitch);
        txtTelephone = (TextView) findViewById(R.id.txtTelephone);
        txtCarMode = (TextView) findViewById(R.id.txtCarMode);
        txtNickname = (TextView) findViewById(R.id.txtNickname);
        imgCarOwner = (ImageView) findViewById(R.id.imgCarOwner);
        imgRealName = (ImageView) findViewById(R.id.imgRealName);
        starsRatingBar = (RatingBar) findViewById(R.id.starsRatingBar);
        txtPrice = (TextView) findViewById(R.id.txtPrice);
        txtPeople = (TextView) findViewById(R.id.txtPeople);
        txtTotal = (TextView) findViewById(R.id.txtTotal);
        txtCancelReason = (TextView) findViewById(R.id.txtCancelReason);
        btnFinshOk = (LinearLayout) findViewById(R.id.btnFinshOk);
        txtFinshOk = (TextView) findViewById(R.id.txtFinshOk);
        txtFinshNext = (TextView) findViewById(R.id.txtFinshNext);
        txtPriceHite = (TextView) findViewById(R.id.txtPriceHite);
        txtCashPrice = (TextView) findViewById(R.id.txtCashPrice);
        passengerList = (TXListViewForScrollView) findViewById(R.id.passengerList);
        rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        linBottom = (LinearLayout) findViewById(R.id.linBottom);
        linOrderInfo = (LinearLayout) findViewById(R.id.linOrderInfo);

        // Every click is routed to this activity's onClick, switched on view id, and row taps go
        // to onItemClick.
        txtSwitch.setBackgroundResource(R.drawable.btn_telephone_selector);
        findViewById(R.id.rlRoot).setOnClickListener(this);
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgNext).setOnClickListener(this);
        // The route-plan button from the shared layout is always hidden on this screen.
        findViewById(R.id.btnRoutePlan).setVisibility(View.GONE);
        txtMore.setOnClickListener(this);
        txtSwitch.setOnClickListener(this);
        btnFinshOk.setOnClickListener(this);
        passengerList.setOnItemClickListener(this);
    }

    @Override
    public void updateView() {

    }

    /**
     * showLoadingAndStay pairs with the hideLoading at the top of each response branch. A driver
     * queries by route id and a passenger by order id, both taken from inqurieID, and the tag
     * picks the handling branch.
     */
    private void getOrderDetail() {
        showLoadingAndStay();
        GetOrderDetailFactory orderDetailFactory = new GetOrderDetailFactory();

        if (userRole == 1) {
            orderDetailFactory.setRouteId(inqurieID);
            String queryUrl = orderDetailFactory.getUrlWithQueryString(Constants.URL_GET_CAR_OWNER_ORDER_DETAIL);
            PincheManager.getInstance().makeGetRequest(queryUrl, orderDetailFactory.create(),
                    "CAR_OWNER_ORDER_DETAIL");
        } else {
            orderDetailFactory.setOrderId(inqurieID);
            String queryUrl = orderDetailFactory.getUrlWithQueryString(Constants.URL_GET_PASSENGER_ORDER_DETAIL);
            PincheManager.getInstance().makeGetRequest(queryUrl, orderDetailFactory.create(),
                    "PASSENGER_ORDER_DETAIL");
        }
    }

    /**
     * Needs a loaded detailBean because it reads rid. Both roles send the route id, and a
     * passenger also sends the order id, as a POST whose tag selects the finish branch in
     * onResponseSuccess.
     */
    private void submitPaymentOrder() {
        showLoadingAndStay();
        OrderPaymentFactory orderPaymentFactory = new OrderPaymentFactory();
        orderPaymentFactory.setRouteId(detailBean.data.rid);
        if (userRole == 1) {
            String queryUrl = orderPaymentFactory
                    .getUrlWithQueryString(Constants.URL_CAR_OWNER_SUBMIT_PAYMENT_ORDER);
            PincheManager.getInstance().makePostRequest(queryUrl, orderPaymentFactory.create(),
                    "CAR_OWNER_SUBMIT_FINISH_ORDER");
        } else {
            orderPaymentFactory.setOrderId(inqurieID);
            String queryUrl = orderPaymentFactory
                    .getUrlWithQueryString(Constants.URL_PASSENGER_SUBMIT_PAYMENT_ORDER);
            PincheManager.getInstance().makePostRequest(queryUrl, orderPaymentFactory.create(),
                    "PASSENGER_SUBMIT_FINISH_ORDER");
        }
    }

    @Override
    public boolean handleAsynMsg(Message msg) {
        return false;
    }

    /**
     * Opens the tapped passenger's page with that row's rtoken but with the order-level role
     * field.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent intent = new Intent();
        intent.putExtra("role", detailBean.data.role);
        intent.putExtra("rtoken", detailBean.data.user_list.get(position).rtoken);
        intent.setClass(OrderDetailActiviy.this, UserMainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The passenger's rating is applied locally: label completed, button switched to viewing
        // ratings, status 4.
        if (requestCode == COMMENT_CAR_OWNER && resultCode == RESULT_OK) { // 乘客评价车主
            txtOrderStatus.setText("已完成");
            txtOrderStatus.setTextColor(getResources().getColor(R.color.color_main));
            txtMore.setVisibility(View.GONE);
            txtFinshOk.setText("查看评价");
            txtFinshNext.setText("(查看您对车主的服务评价)");
            status = 4;
        } else if (requestCode == PASSENGER_LIST && resultCode == RESULT_OK) {
            // Sums the returned statuses and compares the total with four per passenger; for
            // example "4","4" gives 8 = 2×4 and shows completed. An empty map gives 0 == 0 and
            // also takes that branch.
            int statusSum = 0;
            map = (HashMap<Integer, String>) data.getSerializableExtra("map");
            // 所有乘客状态均为4时订单完成
            for (int i = 0; i < map.size(); i++) {
                statusSum += Integer.parseInt(map.get(i));
            }
            if (statusSum == map.size() * 4) {
                txtOrderStatus.setText("已完成");
                txtOrderStatus.setTextColor(getResources().getColor(R.color.color_main));
                txtMore.setVisibility(View.GONE);
                txtFinshOk.setText("查看评价");
                txtFinshNext.setText("(查看您对乘客的服务评价)");
                status = 4;
            }
        } else if (requestCode == COMMENT_PASSENGER && resultCode == RESULT_OK) {
            // After rating the only passenger, the details are reloaded rather than updated in
            // place.
            getOrderDetail();
        } else if (requestCode == CANCEL_ORDER && resultCode == RESULT_OK) {// 取消订单页面回调
            // data must be non-null here. The reason comes from the "content" extra, and status 7
            // makes the top-right text, now reading "complaint", open the complaint screens.
            reason = data.getStringExtra("content");
            txtOrderStatus.setText("已关闭");
            txtOrderStatus.setTextColor(getResources().getColor(R.color.color_999999));
            txtMore.setText("投诉");
            txtMore.setVisibility(View.VISIBLE);
            if (reason.length() == 0) {
                txtCancelReason.setText("关闭原因 : 无");
            } else {
                txtCancelReason.setText("关闭原因 : " + reason);
            }
            txtCancelReason.setVisibility(View.VISIBLE);
            linBottom.setVisibility(View.GONE);
            linOrderInfo.setVisibility(View.GONE);
            status = 7;
        }

    }

    @Override
    public void onEventMainThread(Object event) {
        // The base class handles the event first.
        super.onEventMainThread(event);
        if (event instanceof String
                && event.equals("complaint_car_ok")) {
            // The flag is set on the current bean and a reload is started; when the reply arrives,
            // detailBean is replaced with the server's copy.
            detailBean.data.complaintstatus = "1";
            getOrderDetail();
        } else if (event instanceof String
                && event.equals("complaint_ok")) {
            getOrderDetail();
        }

    }
}
