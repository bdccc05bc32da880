/*
 * Base for fragments that receive HTTP results as events on the main thread and route them to
 * overridable callbacks. onEventMainThread sorts each TXResponseEvent by status code and payload
 * type. Subclasses must implement the object form of onResponseSuccess and may override the
 * message form, onResponseFailed and onEventReceived, whose defaults at most hide the loading
 * view. A reply with code 2 wipes the stored user session instead of reaching the subclass. A
 * shared dialog lets the user phone customer service.
 */
package com.mireno.pinche.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.mireno.android.fragment.TXAbsFragment;
import com.mireno.android.http.TXResponseEvent;
import com.mireno.android.util.TXDebug;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.R;
import com.mireno.pinche.custom.AlertDialog;
import com.mireno.pinche.model.BaseBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment基类，统一处理网络请求失败或成功初步处理工作
 * 
 * 
 */
public abstract class BaseFragment extends TXAbsFragment {

	/**
	 * Non-200 replies go to onResponseFailed. A JSONObject payload is checked for code 2 before
	 * onResponseSuccess. Other payloads go to onEventReceived, and an empty payload or a JSONObject
	 * without "data" goes to the message overload.
	 */
	@Override
	public void onEventMainThread(Object evt) {
		// Other event types are ignored here, so subclasses can call super and then handle their
		// own events.
		if (evt instanceof TXResponseEvent) {
			TXResponseEvent event = (TXResponseEvent) evt;
			if (event.statusCode == 200) {
				if (event.object != null && event.object.length > 0) {
					if (event.object[0] instanceof JSONObject) {
						JSONObject jobj = (JSONObject) event.object[0];
						try {
							// "data" must be present; only then is the whole object parsed into
							// BaseBean to read its code.
							if (jobj.has("data") && jobj.get("data") != null) {
								BaseBean baseBean = new Gson().fromJson(jobj.toString(), BaseBean.class);
								TXDebug.o("response---------->", jobj.toString());
								// Code 2 is handled here for every subclass: each stored user
								// field is reset to an empty string or 0, and no subclass callback
								// runs.
								if (baseBean.code == 2) {
									TXShareFileUtil.getInstance().putString("user_token", "");
									TXShareFileUtil.getInstance().putInt("user_status", 0);
									TXShareFileUtil.getInstance().putString("user_phone", "");
									TXShareFileUtil.getInstance().putInt("user_role", 0);
									TXShareFileUtil.getInstance().putString("user_head", "");
									TXShareFileUtil.getInstance().putString("user_name", "");
									TXShareFileUtil.getInstance().putString("user_age", "");
									TXShareFileUtil.getInstance().putString("user_sex", "");
									TXShareFileUtil.getInstance().putString("name_auth_status", "");
									TXShareFileUtil.getInstance().putString("car_auth_status", "");
									TXShareFileUtil.getInstance().putString("real_name", "");
									TXShareFileUtil.getInstance().putString("id_card", "");
									TXShareFileUtil.getInstance().putString("id_photo", "");
									TXShareFileUtil.getInstance().putString("car_brand", "");
									TXShareFileUtil.getInstance().putString("car_mode", "");
									TXShareFileUtil.getInstance().putString("car_num", "");
									TXShareFileUtil.getInstance().putString("car_pic", "");
									TXShareFileUtil.getInstance().putString("drivies_license", "");
									TXShareFileUtil.getInstance().putString("driving_license", "");
									// No subclass callback runs on this path, so the loading view
									// is hidden here.
									hideLoading();
								} else {
									// The raw JSONObject is passed on rather than the parsed
									// BaseBean, so subclasses parse it into their own bean type.
									onResponseSuccess(event.requestTag, event.object[0]);
								}
							} else {
								onResponseSuccess(event.requestTag, event.message);
							}
						} catch (JSONException e) {
							// On a JSONException the trace is only printed and no callback runs.
							e.printStackTrace();
						}
					} else {
						onEventReceived(event.requestTag, event.object[0]);
					}
				} else {
					onResponseSuccess(event.requestTag, event.message);
				}
			}else {
				onResponseFailed(event);
			}
		}
	}

	/**
	 * Default ignores payloads that are not JSONObjects; override to handle them.
	 */
	public void onEventReceived(String evtTag, Object evt) {

	}

	/**
	 * Default for replies without usable data only hides the loading view.
	 */
	public void onResponseSuccess(String requestTag, String msg) {
		hideLoading();
	}

	/**
	 * Receives the JSONObject of a status 200 reply that has "data" and a code other than 2.
	 */
	public abstract void onResponseSuccess(String requestTag, Object obj);

	/**
	 * Receives any reply whose status code is not 200; by default only hides the loading view.
	 */
	public void onResponseFailed(TXResponseEvent evt) {
		hideLoading();
	}

	/**
	 * Shows a two-button dialog saying the driver identity was blocked after complaints; OK
	 * dismisses it and calls telePhone, cancel only dismisses it.
	 */
	public void showServicrDialog(Context context, final String telePhone) {
		final AlertDialog servicrDialog = new AlertDialog(context, R.style.alert_dialog);
		servicrDialog.setMode(AlertDialog.MODE_TWO_BUTTON);
		servicrDialog.show();
		servicrDialog.setMessage("您的车主身份因多人投诉已被查封，您可以联系客服申诉！");
		servicrDialog.setAlertDialogListener("取消", "联系客服", new AlertDialog.DialogInterface() {
			@Override
			public void OnOkClickListener() {
				servicrDialog.dismiss();
				// ACTION_CALL places the call directly without the dialer screen and needs the
				// CALL_PHONE permission.
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telePhone)));
            }

			@Override
			public void OnCancelClickListener() {
				servicrDialog.dismiss();
			}

		});
	}
}
