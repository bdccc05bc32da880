/*
 * Offers sharing to QQ, Qzone, Weixin chat or Weixin timeline from a popup menu. initPopopMenu
 * must run first: it inflates the menu, routes all five menu entries to the host activity's
 * onClick, and creates the QQ and Weixin API objects that the share methods use. The activity then
 * calls showSharePopwd, then the share method matching the tapped entry, then close. This object
 * also receives QQ share results and shows a toast for cancel, success or error.
 */
package com.mireno.pinche.custom;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.util.Debug;

import java.util.ArrayList;

public class SharePopupWindow extends PopupWindow implements IUiListener {
	private PopupWindow popupMenu;
	private Tencent qqApi;
	private IWXAPI wxApi;
	/**
	 * Must implement View.OnClickListener, since initPopopMenu casts it for every menu entry.
	 */
	private Activity context;

	public SharePopupWindow(Activity context) {
		this.context = context;
	}

	public void initPopopMenu() {
		View popView = context.getLayoutInflater().inflate(R.layout.popword_seare, null);
		// showSharePopwd and close act on this inner popupMenu, not on this window itself.
		popupMenu = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		popView.findViewById(R.id.txtSeareWX).setOnClickListener((android.view.View.OnClickListener) context);
		popView.findViewById(R.id.txtSeareWXFrend).setOnClickListener((android.view.View.OnClickListener) context);
		popView.findViewById(R.id.txtSeareQQ).setOnClickListener((android.view.View.OnClickListener) context);
		popView.findViewById(R.id.txtSeareQQZone).setOnClickListener((android.view.View.OnClickListener) context);
		popView.findViewById(R.id.txtCloseSeare).setOnClickListener((android.view.View.OnClickListener) context);

		qqApi = Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
		wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
	}

	public void showSharePopwd(View v) {
		popupMenu.setFocusable(true);
		popupMenu.setOutsideTouchable(true);
		// A non-null background, together with focusable and outside-touchable, lets a touch
		// outside the menu or the back key dismiss it.
		popupMenu.setBackgroundDrawable(new BitmapDrawable());
		popupMenu.setAnimationStyle(R.style.DialogTheme);
		popupMenu.update();
		// Gravity.FILL with zero offsets places the menu relative to v's window, not to v's own
		// position.
		popupMenu.showAtLocation(v, Gravity.FILL, 0, 0);
	}

	/**
	 * 
	 * @param shareType
	 *            true : qq分享 false : qq空间分享
	 */
	public void shareToQQ(boolean shareType, String sharedUrl, String title, String summary) {
		// Both QQ targets use the same icon address built from Constants.HOST.
		final String icon_144 = Constants.HOST + "images/icon_144.png";
		Bundle bundle = new Bundle();
		bundle.putInt("req_type", 1);
		bundle.putString("targetUrl", sharedUrl);
		bundle.putString("title", title);
		bundle.putString("summary", summary);
		bundle.putString("appName", context.getString(R.string.app_name));
		// QQ takes one image URL string while Qzone takes a list, so there the same icon goes in
		// as a one-element list. Results come back to this object's callbacks.
		if (shareType) {
			bundle.putString("imageUrl", icon_144);
			qqApi.shareToQQ(context, bundle, this);
		} else {
			ArrayList<String> imageUrl = new ArrayList<String>();
			imageUrl.add(icon_144);
			bundle.putStringArrayList("imageUrl", imageUrl);
			qqApi.shareToQzone(context, bundle, this);
		}
	}

	/**
	 * @param isWeixinFriend
	 *            true : 微信好友分享 false : 微信朋友圈分享
	 */
	public void shareByWeixin(boolean isWeixinFriend, String sharedUrl, String title, String desc) {
		// 初始化一个WXWebpageObject对象
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = sharedUrl;
		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desc;
		Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo);
		msg.setThumbImage(thumb);
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds gives each send its own transaction string.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// true sends to a single chat and false to the timeline, matching the javadoc's friend and
		// moments cases.
		req.scene = isWeixinFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}

	public void close() {
		popupMenu.dismiss();
	}

	@Override
	public void onCancel() {
		// Shows a "share abandoned" toast when the user backs out of a QQ share.
		TXToastUtil.getInstatnce().showMessage("放弃分享");
	}

	@Override
	public void onComplete(Object response) {
		Debug.o(new Exception());
		TXToastUtil.getInstatnce().showMessage("分享成功");
	}

	@Override
	public void onError(UiError error) {
		Debug.o(new Exception(), "code : " + error.errorCode + ", msg : " + error.errorMessage + ", detail : " + error.errorDetail);
		// Shows a "share failed" toast once the error code, message and detail have been passed to
		// Debug.o.
		TXToastUtil.getInstatnce().showMessage("分享失败");
	}
}
