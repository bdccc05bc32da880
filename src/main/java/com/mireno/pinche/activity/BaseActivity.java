/*
 * Base for the app's screens. It turns network response events into callbacks and passes lifecycle
 * and touch events to Bugtags. onEventMainThread handles each TXResponseEvent. A non-200 status
 * goes to onResponseFailed. A 200 with no objects, or whose first JSONObject lacks a non-null
 * "data", goes to the String overload of onResponseSuccess. Otherwise the reply's code is read: 2
 * clears every stored user field, and any other code passes the JSONObject to the subclass's
 * abstract onResponseSuccess.
 */
package com.mireno.pinche.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import com.bugtags.library.Bugtags;
import com.google.gson.Gson;
import com.mireno.android.activity.TXAbsActivity;
import com.mireno.android.http.TXResponseEvent;
import com.mireno.android.util.TXDebug;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.model.BaseBean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends TXAbsActivity{
	public void onEventReceived(String evtTag, Object evt) {
		
	}


	/**
	 * Subclasses get the raw JSONObject here only when it had a non-null "data" and its code was
	 * not 2.
	 */
	public abstract void onResponseSuccess(String requestTag, Object evt);
	
	/**
	 * By default this only hides loading. It receives replies with no objects or with no "data".
	 */
	public void onResponseSuccess(String requestTag, String msg) {
		hideLoading();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Any status other than 200 ends up here, hiding loading and showing a generic failure
	 * message.
	 */
	public void onResponseFailed(TXResponseEvent evt) {
		hideLoading();
		TXToastUtil.getInstatnce().showMessage("网络请求失败");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Bugtags回调，为崩溃统计提供更详细的场景
		Bugtags.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Bugtags.onPause(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Bugtags sees the touch first. Normal dispatch then runs, and its result is returned
		// unchanged.
		Bugtags.onDispatchTouchEvent(this, event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onEventMainThread(Object evt) {
		// Events of any other type are ignored.
		if (evt instanceof TXResponseEvent) {
			TXResponseEvent event = (TXResponseEvent) evt;
			if (event.statusCode == 200) {
				if (event.object == null || event.object.length <= 0) {
					onResponseSuccess(event.requestTag, event.message);
				} else if (event.object != null && event.object.length > 0) {
					// Only the first element is examined. If it is not a JSONObject, no callback
					// runs.
					if (event.object[0] instanceof JSONObject) {
						JSONObject jobj = (JSONObject) event.object[0];
						try {
							// A reply without "data" goes to the message overload, which hides
							// loading.
							if (jobj.has("data") && jobj.get("data") != null ) {
								Gson gson = new Gson();
								BaseBean baseBean = gson.fromJson(jobj.toString(), BaseBean.class);
								TXDebug.o("response---------->", jobj.toString());
								// Code 2 resets every stored user, identity and car key to "" or
								// 0. It hides loading and does not call the subclass.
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
									hideLoading();
								} else {
									onResponseSuccess(event.requestTag, event.object[0]);
								}
							} else {
								onResponseSuccess(event.requestTag, event.message);
							}

						} catch (JSONException e) {
							// If reading "data" throws, the exception is printed and no callback
							// runs.
							e.printStackTrace();
						}
					}

				}
			} else {
				onResponseFailed(event);
			}
		}

	}
	
}
