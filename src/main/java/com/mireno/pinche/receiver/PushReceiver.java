/*
 * Handles broadcasts from the igexin PushManager SDK, branching on the integer "action" extra. For
 * a payload broadcast it does four things: it sends a feedback receipt and parses the JSON payload
 * into a PushMessageBean. From custom_content.type it picks a HomeActivity tap intent, bumps a
 * per-type counter in TXShareFileUtil storage and sends an in-app broadcast. It then shows a
 * notification under an incrementing id. The counter write, the broadcast and the notification all
 * need a non-empty "user_token" in that same storage. For a client-id broadcast it stores the id
 * as "push_id", binds an alias and posts a PushConfigEvent; a third action is only logged.
 */
package com.mireno.pinche.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.mireno.android.util.TXDebug;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.activity.HomeActivity;
import com.mireno.pinche.event.PushConfigEvent;
import com.mireno.pinche.model.PushMessageBean;
import com.mireno.pinche.util.Debug;

import de.greenrobot.event.EventBus;

/**
 * Stateless between broadcasts in practice, because each field is reassigned inside onReceive
 * before it is read and is only used within that same call.
 */
public class PushReceiver extends BroadcastReceiver {
    /**
     * Holds the notification being assembled for the current payload; each type case adds its
     * content intent here before the title, text and notify step at the end.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Parsed payload of the latest payload broadcast; also posted as an EventBus event by the type
     * 12, 14 and 15 cases.
     */
    private PushMessageBean messageBean;

    @Override
    public void onReceive(Context context, Intent intent) {


        // The SDK delivers every field as a Bundle extra. Bundle.getInt returns 0 for a missing
        // "action", which matches no case and falls to default.
        Bundle bundle = intent.getExtras();
        switch (bundle.getInt("action")) {

            // Payload broadcast: carries the raw bytes plus the task and message ids that the
            // feedback receipt needs.
            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");

                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");

                // 发送第三方回执
                boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                // The feedback call runs before the payload null check, so a receipt is sent even
                // when no payload bytes arrived.
                Debug.o(new Exception(), "taskid = " + taskid + ", messageid = " + messageid + ", result = " + result);
                // With a null payload nothing else happens: no parsing, no notification and no
                // counter change.
                if (payload != null) {
                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    String data = new String(payload);
                    Debug.o(new Exception(), "data : " + data);

                    // The JSON is mapped by field name onto PushMessageBean; message feeds the
                    // notification text, and custom_content carries type, fid, rid_car and msid.
                    messageBean = new Gson().fromJson(data, PushMessageBean.class);
                    TXDebug.o(new Exception(), "message" + messageBean.message);
					
                    // Builds the shared parts of every notification first: ticker, timestamp,
                    // default sound, app icon, and auto-cancel so a tap dismisses it. The type
                    // cases below only add the tap target.
                    mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mBuilder = new NotificationCompat.Builder(context)
                            .setTicker("新消息...")
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setSmallIcon(R.drawable.app_logo);
                    // Without custom_content the builder is discarded, so no notification is shown
                    // and neither p_push_count nor any per-type counter changes.
                    if (messageBean.custom_content != null) {
                        // Each case follows the same four steps. It builds a HomeActivity intent
                        // whose "action" extra names the type, wraps it in a PendingIntent,
                        // increments that type's stored counter, and, when logged in, sends a
                        // local broadcast and saves the counter. A type not listed sets no content
                        // intent, but the notification is still posted below with its title and
                        // text.
                        switch (messageBean.custom_content.type) {


                            // 司机：新线路推荐
                            case 21:
                                // The tap intent carries the action constant plus fid as "oid";
                                // HomeActivity reads these extras to decide what to open.
                                Intent carNewRouteIntent = new Intent();
                                carNewRouteIntent.putExtra("action", Constants.ACTION_CAR_OWNER_NEW_ROUTE);
                                carNewRouteIntent.putExtra("oid", messageBean.custom_content.fid);
                                carNewRouteIntent.setClass(context, HomeActivity.class);
                                // Request code 21 keeps this PendingIntent apart from the other
                                // types. PendingIntent matching ignores extras, so without
                                // distinct codes one type's intent would replace another's.
                                // FLAG_UPDATE_CURRENT still means two unread notifications of this
                                // same type share one PendingIntent and both open with the newer
                                // fid.
                                PendingIntent contentIntent = PendingIntent.getActivity(context,
                                        21,
                                        carNewRouteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(contentIntent);

                                // 计数
                                int carNewRouteMsgCount = TXShareFileUtil.getInstance().getInt(Constants.MSG_CAR_OWNER_NEW_ROUTE_COUNT, 0);
                                // The counter is incremented in memory first. Example: stored 2
                                // becomes 3, which is written back only inside the token check
                                // below, so with no token the stored value stays 2.
                                carNewRouteMsgCount++;
                                // 发广播
                                Intent carNewRouteMsgIntent = new Intent(Constants.ACTION_CAR_OWNER_NEW_ROUTE);
                                // The broadcast intent has only an action and no extras; the new
                                // count reaches listeners only through the stored value written
                                // right after.
                                if (!TextUtils.isEmpty(TXShareFileUtil.getInstance().getString("user_token", ""))) {
                                    context.sendBroadcast(carNewRouteMsgIntent);
                                    // 存
                                    TXShareFileUtil.getInstance().putInt(Constants.MSG_CAR_OWNER_NEW_ROUTE_COUNT, carNewRouteMsgCount);
                                }
                                break;
                            // 拼车单符合司机线路，可去预约
                            case 22:

                                // Same steps as type 21, with this type's own action constant,
                                // request code 22 and counter key.
                                Intent carReservePassengerIntent = new Intent();
                                carReservePassengerIntent.putExtra("action",
                                        Constants.ACTION_CAR_OWNER_RESERVE_PASSENGER);
                                carReservePassengerIntent.putExtra("oid", messageBean.custom_content.fid);
                                carReservePassengerIntent.setClass(context, HomeActivity.class);

                                PendingIntent contentIntent22 = PendingIntent.getActivity(context,
                                        22,
                                        carReservePassengerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(contentIntent22);

                                // 计数
                                int carReservePassengerMsgCount = TXShareFileUtil.getInstance().getInt(
                                        Constants.MSG_CAR_OWNER_RESERVE_PASSENGER_COUNT, 0);
                                carReservePassengerMsgCount++;
                                // 发广播
                                Intent carReservePassengerMsgIntent = new Intent(
                                        Constants.ACTION_CAR_OWNER_RESERVE_PASSENGER);
                                if (!TextUtils.isEmpty(TXShareFileUtil.getInstance().getString("user_token", ""))) {
                                    context.sendBroadcast(carReservePassengerMsgIntent);
                                    // 存
                                    TXShareFileUtil.getInstance().putInt(Constants.MSG_CAR_OWNER_RESERVE_PASSENGER_COUNT,
                                            carReservePassengerMsgCount);
                                }
                                break;
                            // 乘客取消了司机接的单
                            case 23:

                                // Same steps again, using request code 23 and the remove-order
                                // action and counter.
                                Intent carRemoveOrderIntent = new Intent();
                                carRemoveOrderIntent.putExtra("action", Constants.ACTION_CAR_OWNER_REMOVE_ORDER);
                                carRemoveOrderIntent.putExtra("oid", messageBean.custom_content.fid);
                                carRemoveOrderIntent.setClass(context, HomeActivity.class);

                                PendingIntent contentIntent23 = PendingIntent.getActivity(context,
                                        23, carRemoveOrderIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(contentIntent23);

                                // 计数
                                int carRemoveOrderMsgCount = TXShareFileUtil.getInstance().getInt(
                                        Constants.MSG_CAR_OWNER_REMOVE_ORDER_COUNT, 0);
                                carRemoveOrderMsgCount++;
                                // 发广播
                                Intent carRemoveOrderMsgIntent = new Intent(Constants.ACTION_CAR_OWNER_REMOVE_ORDER);

                                if (!TextUtils.isEmpty(TXShareFileUtil.getInstance().getString("user_token", ""))) {
                                    context.sendBroadcast(carRemoveOrderMsgIntent);
                                    // 存
                                    TXShareFileUtil.getInstance().putInt(Constants.MSG_CAR_OWNER_REMOVE_ORDER_COUNT, carRemoveOrderMsgCount);
                                }
                                break;
                            // 司机已接单
                            case 11:

                                // Unlike the "oid" cases, this intent passes fid as "rid" and
                                // rid_car as "carid", so HomeActivity gets both ids.
                                Intent isOrdersIntent = new Intent();
                                isOrdersIntent.putExtra("action", Constants.ACTION_CAR_OWNER_IS_ORDERS);
                                isOrdersIntent.putExtra("rid", messageBean.custom_content.fid);
                                isOrdersIntent.putExtra("carid", messageBean.custom_content.rid_car);
                                isOrdersIntent.setClass(context, HomeActivity.class);

                                // Request code 11 matches the type number, the same convention
                                // every case in this switch follows.
                                PendingIntent contentIntent11 = PendingIntent.getActivity(context,
                                        11, isOrdersIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(contentIntent11);

                                // 计数
                                int isOrderMsgCount = TXShareFileUtil.getInstance().getInt(
                                        Constants.MSG_CAR_OWNER_IS_ORDERS_COUNT, 0);
                                isOrderMsgCount++;
                                // 发广播
                                Intent isOrdersMsgIntent = new Intent(Constants.ACTION_CAR_OWNER_IS_ORDERS);
                                if (!TextUtils.isEmpty(TXShareFileUtil.getInstance().getString("user_token", ""))) {
                                    context.sendBroadcast(isOrdersMsgIntent);
                                    // 存
                                    TXShareFileUtil.getInstance().putInt(Constants.MSG_CAR_OWNER_IS_ORDERS_COUNT, isOrderMsgCount);
                                }

                                break;
                            // 司机收到订单
                            case 12:
                                // Type 12 builds and counts like the others, but also posts
                                // messageBean on the default EventBus so open screens can refresh.
                                // That post happens before the notification itself is shown.
                                Intent carReceiveOrdersIntent = new Intent();
                                carReceiveOrdersIntent.putExtra("action", Constants.ACTION_CAR_OWNER_RECEIVE_ORDER);
                                carReceiveOrdersIntent.putExtra("oid", messageBean.custom_content.fid);
                                carReceiveOrdersIntent.setClass(context, HomeActivity.class);

                                PendingIntent contentIntentReceiveOrder = PendingIntent.getActivity(context,
                                        12, carReceiveOrdersIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(contentIntentReceiveOrder);

                                // 计数
                                int carReceiveOrderMsgCount = TXShareFileUtil.getInstance().getInt(
                                        Constants.MSG_CAR_OWNER_IS_ORDERS_COUNT, 0);
                                carReceiveOrderMsgCount++;
                                // 发广播
                                Intent carReceiveOrderMsgIntent = new Intent(Constants.ACTION_CAR_OWNER_RECEIVE_ORDER);
                                if (!TextUtils.isEmpty(TXShareFileUtil.getInstance().getString("user_token", ""))) {
                                    context.sendBroadcast(carReceiveOrderMsgIntent);
                                    // 存
                                    TXShareFileUtil.getInstance().putInt(Constants.MSG_CAR_OWNER_IS_ORDERS_COUNT,
                                            carReceiveOrderMsgCount);
                                }
                                // 通知界面更新
                                EventBus.getDefault().post(messageBean);
                                break;
                            // 乘客预定了司机的拼车单，等待确认
                            case 14:
                                // Type 14 also posts messageBean on EventBus after the counter
                                // update, whether or not the user is logged in.
                                Intent carReceiveReserveIntent = new Intent();
                                carReceiveReserveIntent.putExtra("action", Constants.ACTION_CAR_OWNER_RECEIVE_RESERVE);
                                carReceiveReserveIntent.putExtra("oid", messageBean.custom_content.fid);
                                carReceiveReserveIntent.setClass(context, HomeActivity.class);

                                PendingIntent contentIntent14 = PendingIntent.getActivity(context,
                                        14, carReceiveReserveIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(contentIntent14);

                                // 计数
                                int carReceiveReserveMsgCount = TXShareFileUtil.getInstance().getInt(
                                        Constants.MSG_CAR_OWNER_RECEIVE_RESERVE_COUNT, 0);
                                carReceiveReserveMsgCount++;
                                // 发广播
                                Intent carReceiveReserveMsgIntent = new Intent(
                                        Constants.ACTION_CAR_OWNER_RECEIVE_RESERVE);
                                if (!TextUtils.isEmpty(TXShareFileUtil.getInstance().getString("user_token", ""))) {
                                    context.sendBroadcast(carReceiveReserveMsgIntent);
                                    // 存
                                    TXShareFileUtil.getInstance().putInt(Constants.MSG_CAR_OWNER_RECEIVE_RESERVE_COUNT,
                                            carReceiveReserveMsgCount);
                                }

                                // 通知界面更新
                                EventBus.getDefault().post(messageBean);
                                break;

                            // 预定被拒绝
                            case 15:
                                // Passes fid under the "rid" key rather than "oid"; it also posts
                                // messageBean on EventBus after counting.
                                Intent carRefuseReserveIntent = new Intent();
                                carRefuseReserveIntent.putExtra("action", Constants.ACTION_CAR_OWNER_REFUSE_RESERVE);
                                carRefuseReserveIntent.putExtra("rid", messageBean.custom_content.fid);
                                carRefuseReserveIntent.setClass(context, HomeActivity.class);

                                PendingIntent contentIntent15 = PendingIntent.getActivity(context,
                                        15, carRefuseReserveIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(contentIntent15);

                                // 计数
                                int carRefuseReserveMsgCount = TXShareFileUtil.getInstance().getInt(Constants.MSG_CAR_OWNER_REFUSE_RESERVE_COUNT, 0);
                                carRefuseReserveMsgCount++;
                                // 发广播
                                Intent carRefuseReserveMsgIntent = new Intent(Constants.ACTION_CAR_OWNER_REFUSE_RESERVE);
                                if (!TextUtils.isEmpty(TXShareFileUtil.getInstance().getString("user_token", ""))) {
                                    context.sendBroadcast(carRefuseReserveMsgIntent);
                                    // 存
                                    TXShareFileUtil.getInstance().putInt(Constants.MSG_CAR_OWNER_REFUSE_RESERVE_COUNT, carRefuseReserveMsgCount);
                                }
                                // 通知界面更新
                                EventBus.getDefault().post(messageBean);

                                break;

                            // 乘客：预定的车单被取消
                            case 16:
                                // This case takes its id from rid_car, not fid, though it still
                                // stores it under the "oid" key.
                                Intent passengerRemoveOrderIntent = new Intent();
                                passengerRemoveOrderIntent.putExtra("action", Constants.ACTION_PASSENGER_REMOVE_ORDER);
                                passengerRemoveOrderIntent.putExtra("oid", messageBean.custom_content.rid_car);
                                passengerRemoveOrderIntent.setClass(context, HomeActivity.class);

                                PendingIntent contentIntent16 = PendingIntent.getActivity(context,
                                        16,
                                        passengerRemoveOrderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(contentIntent16);

                                // 计数
                                int passengerRemoveOrderMsgCount = TXShareFileUtil.getInstance().getInt(
                                        Constants.MSG_PASSENGER_REMOVE_ORDER_COUNT, 0);
                                passengerRemoveOrderMsgCount++;
                                // 发广播
                                Intent passengerRemoveOrderMsgIntent = new Intent(Constants.ACTION_PASSENGER_REMOVE_ORDER);
                                if (!TextUtils.isEmpty(TXShareFileUtil.getInstance().getString("user_token", ""))) {
                                    context.sendBroadcast(passengerRemoveOrderMsgIntent);
                                    // 存
                                    TXShareFileUtil.getInstance().putInt(Constants.MSG_PASSENGER_REMOVE_ORDER_COUNT, passengerRemoveOrderMsgCount);
                                }

                                break;

                            // 乘客预订座位
                            case 13:
                                // Like type 11, it sends both "rid" (from fid) and "carid" (from
                                // rid_car) to HomeActivity.
                                Intent passengerReserveSeatIntent = new Intent();
                                passengerReserveSeatIntent.putExtra("action",
                                        Constants.ACTION_PASSENGER_RESERVE_SEAT);
                                passengerReserveSeatIntent.putExtra("rid", messageBean.custom_content.fid);
                                passengerReserveSeatIntent.putExtra("carid", messageBean.custom_content.rid_car);
                                passengerReserveSeatIntent.setClass(context, HomeActivity.class);

                                PendingIntent contentIntent13 = PendingIntent.getActivity(context,
                                        13, passengerReserveSeatIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(contentIntent13);

                                // 计数
                                int passengerReserveSeatMsgCount = TXShareFileUtil.getInstance().getInt(
                                        Constants.MSG_PASSENGER_RESERVE_SEAT_COUNT, 0);
                                passengerReserveSeatMsgCount++;
                                // 发广播
                                Intent passengerReserveSeatMsgIntent = new Intent(
                                        Constants.ACTION_PASSENGER_RESERVE_SEAT);
                                if (!TextUtils.isEmpty(TXShareFileUtil.getInstance().getString("user_token", ""))) {
                                    context.sendBroadcast(passengerReserveSeatMsgIntent);
                                    // 存
                                    TXShareFileUtil.getInstance().putInt(Constants.MSG_PASSENGER_RESERVE_SEAT_COUNT,
                                            passengerReserveSeatMsgCount);
                                }
                                break;

                            // 系统消息
                            case 0:
                                // The system message tap intent carries msid instead of an order
                                // id.
                                Intent sysIntent = new Intent();
                                sysIntent.putExtra("action", Constants.ACTION_PINCHE_SYS_MSG);
                                sysIntent.putExtra("msid", messageBean.custom_content.msid);
                                sysIntent.setClass(context, HomeActivity.class);

                                // Request code 0 for type 0 keeps the one-code-per-type
                                // convention.
                                PendingIntent contentIntent0 = PendingIntent.getActivity(context,
                                        0, sysIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(contentIntent0);

                                // 计数
                                int sysMsgCount = TXShareFileUtil.getInstance().getInt(Constants.ACTION_PINCHE_SYS_MSG, 0);
                                // The system message count is kept under the ACTION_PINCHE_SYS_MSG
                                // string used as its storage key, and follows the same
                                // increment-then-save-if-logged-in rule.
                                sysMsgCount++;
                                // 发广播
                                Intent sysMsgIntent = new Intent(Constants.ACTION_PINCHE_SYS_MSG);
                                if (!TextUtils.isEmpty(TXShareFileUtil.getInstance().getString("user_token", ""))) {
                                    context.sendBroadcast(sysMsgIntent);
                                    // 存
                                    TXShareFileUtil.getInstance().putInt(Constants.ACTION_PINCHE_SYS_MSG, sysMsgCount);
                                }
                                break;
                        }// end of switch
                        // Title and text are applied after the switch, so every type, including
                        // unlisted ones, gets the same title with the payload's message as the
                        // body.
                        if (messageBean != null) {
                            mBuilder.setContentTitle("老乡拼车");
                            mBuilder.setContentText(messageBean.message);
                        }

                        // 以递增计数作为通知id
                        int pushCount = TXShareFileUtil.getInstance().getInt("p_push_count", 0);

                        // 已登录时才显示通知
                        if (!TextUtils.isEmpty(TXShareFileUtil.getInstance().getString("user_token", "")))
                            mNotificationManager.notify(pushCount, mBuilder.build());

                        // 自增并保存
                        pushCount++;
                        // The id counter is advanced even when the notification was skipped for
                        // lack of a token. Each shown notification gets a fresh id and stacks
                        // instead of replacing the last. Example: stored 5 posts id 5 and saves 6.
                        TXShareFileUtil.getInstance().putInt("p_push_count", pushCount);
                    } // end of if content
                }// end of if data
                // Ends the payload case; the switch has no fall-through into the client-id branch.
                break;

            // Client-id broadcast: the SDK hands over the id this device is registered under.
            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");
                Debug.o(new Exception(), "cid = " + cid);

                // 绑定别名
                boolean bindResult = PushManager.getInstance().bindAlias(context, "pinche");
                // The alias is the fixed string "pinche" for every install, so it does not
                // identify one device; the per-device id is the stored "push_id".
                TXDebug.o(new Exception(), "cid = " + cid + ", result = " + bindResult);

                // Saved before the event is posted below, so any subscriber that reads "push_id"
                // while handling PushConfigEvent sees the new value.
                TXShareFileUtil.getInstance().putString("push_id", cid);

                TXShareFileUtil.getInstance().getString("push_id", "");
                TXDebug.o(new Exception(), "拿到pushid之后就去发送推送配置信息");
                // Per the log line above, this event is what triggers sending the push
                // configuration once an id is known; subscribers handle it elsewhere.
                EventBus.getDefault().post(new PushConfigEvent());
                break;
            // Third SDK action: its app id, task id, action id and result are read only to be
            // logged, and no state changes.
            case 10006:

                String appid = bundle.getString("appid");
                String taskId = bundle.getString("taskid");
                String actionid = bundle.getString("actionid");
                String feedbackResult = bundle.getString("result");
                bundle.getLong("timestamp");
                Debug.o(new Exception(), "appid = " + appid + ", taskid = " + taskId + ", actionid = " + actionid + ", result = " + feedbackResult );
                break;
            // Any other action value, including the 0 from a missing extra, is ignored.
            default:
                break;
        }
    }
}
