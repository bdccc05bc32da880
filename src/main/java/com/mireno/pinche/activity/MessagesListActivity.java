/*
 * Shows the user's messages in a pull-to-refresh list that pages by message id, and turns taps and
 * long presses into status or delete requests. Every network reply arrives in onResponseSuccess
 * and is routed by its request tag. The list reply fills or extends the shared list field. A
 * status reply opens a screen chosen by the tapped message's type, and a version reply may offer a
 * download. The fields firstPage, lastId and hasNext carry paging state from requestMessageList to
 * its reply, and messagesBean carries the tapped item from onItemClick to the status reply.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mireno.android.util.TXNetworkUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.MessagesListAdapter;
import com.mireno.pinche.custom.AlertDialog;
import com.mireno.pinche.factory.CommonFactory;
import com.mireno.pinche.factory.GetMessageListFactory;
import com.mireno.pinche.factory.UpdateMessageStatusFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.model.MessageListBean;
import com.mireno.pinche.service.DownloadService;
import com.mireno.pinche.util.AndroidUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息列表
 */
public class MessagesListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,
		AdapterView.OnItemLongClickListener {
	/**
	 * Values of a message's type string, once parsed to int, that decide what happens after a
	 * tapped message is marked read.
	 */
	private static final int MSG_TYPE_SYSTEM = 0;
	private static final int MSG_TYPE_VERSION = 1;
	private static final int MSG_TYPE_WARM = 2;
	private static final int MSG_TYPE_ROUTE = 3;
	private static final int MSG_TYPE_ORDER = 4;
	private TextView txtTitle;
	private PullToRefreshListView myMessageList; // 列表
	private MessagesListAdapter meassageListAdapaer;
	/**
	 * Backing list shared with the adapter; a first-page reply replaces its contents and later
	 * pages are appended to it.
	 */
	private ArrayList<MessageListBean.MessagesBean> list = new ArrayList<>();
	private View noDataLayout, emptyView; // 无数据布局
	private TextView txtNoDataHint; // 无数据提示
	private Button btnAgainRefresh; // 无数据重新刷新
	/**
	 * Cursor sent with the next-page request; it is set only when the reply says more pages
	 * follow, so otherwise it keeps its old value.
	 */
	private String lastId; // 当前数据的最后一条msid
	/**
	 * hasNext gates pull-up loading; firstPage records which kind of request the pending list
	 * reply belongs to.
	 */
	private boolean hasNext, firstPage;
	/**
	 * Item tapped most recently, read when the status-update reply returns to decide where to
	 * navigate.
	 */
	private MessageListBean.MessagesBean messagesBean;

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imgBack:
			backPage();
			break;
		// Retry button inside the empty view: re-checks connectivity to set the hint and pull
		// mode, then reloads from page one.
		case R.id.btnAgainRefresh:
			noNetWork();
			showLoadingAndStay();
			requestMessageList(true);
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		JSONObject jsonObject = (JSONObject) evt;
		// Every list reply ends the pull animation, even one that carries an error code.
		if (requestTag.equals("MESSAGE_LIST")) {
			hideLoading();
			myMessageList.onRefreshComplete();
			try {
				// org.json get throws JSONException when there is no data key, so such a reply
				// drops into the catch and skips noData.
				if (jsonObject.get("data") != null) {
					MessageListBean messageListBean = new Gson().fromJson(
							jsonObject.toString(), MessageListBean.class);
					if (messageListBean.code == 1) {
						hasNext = messageListBean.hasnext == 1;
						// The cursor is the msid of this page's last item, so the next pull-up
						// continues after it.
						if (hasNext) {
							lastId = messageListBean.data.get(
									messageListBean.data.size() - 1).msid;
						}
						// A first-page reply replaces the items, so a pull-down or a reload after
						// a delete or read shows the server's list without duplicates.
						if (firstPage) {
							list.clear();
							list.addAll(messageListBean.data);
							meassageListAdapaer.setData(list);
							meassageListAdapaer.notifyDataSetChanged();
						} else {
							list.addAll(messageListBean.data);
							meassageListAdapaer.setData(list);
							meassageListAdapaer.notifyDataSetChanged();
						}
					} else {
						TXToastUtil.getInstatnce().showMessage(
								messageListBean.msg);
					}
				}
				// Runs after both success and error codes, showing the empty hint only when no
				// items remain.
				noData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestTag.equals("UPDTAE_MESSAGE_STATUS")) {
			// Reply to marking the tapped message read; on success it notifies other screens, acts
			// on the message type, then reloads page one so the read state shows.
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(),
					BaseBean.class);
			if (baseBean.code == 1) {
				//更新个人信息
				EventBus.getDefault().post("update_person_content");
				Intent intent = new Intent();
				// Type 0 (system) is only marked read; 1 starts a version check, 2 opens its web
				// page, 3 the route detail and 4 the order detail, the last two keyed by fid.
				if (Integer.parseInt(messagesBean.type) == MSG_TYPE_SYSTEM) {

				} else if (Integer.parseInt(messagesBean.type) == MSG_TYPE_VERSION) {
					checkVersionNum();
				} else if (Integer.parseInt(messagesBean.type) == MSG_TYPE_WARM) {
					intent.putExtra("title", messagesBean.title);
					intent.putExtra("webUrl", messagesBean.webviewurl);
					intent.setClass(this, WebviewActivity.class);
					startActivity(intent);
				} else if (Integer.parseInt(messagesBean.type) == MSG_TYPE_ROUTE) {
					intent.putExtra("inqurieID", messagesBean.fid);
					intent.putExtra("route_msagelist", "route_msagelist");
					intent.putExtra("carid", messagesBean.carrid);
					intent.setClass(this, RouteDetailActivity.class);
					startActivity(intent);
				} else if (Integer.parseInt(messagesBean.type) == MSG_TYPE_ORDER) {
					intent.putExtra("inqurieID", messagesBean.fid);
					intent.setClass(this, OrderDetailActiviy.class);
					startActivity(intent);
				}
				requestMessageList(true);
			}
		} else if (requestTag.equals("GET_VERSION_NUMBER")) {
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(),
					BaseBean.class);
			if (baseBean.code == 1) {
				// optJSONObject and optInt return null and the default 0 instead of throwing, so a
				// missing data block skips the prompt and a missing code never counts as newer.
				final JSONObject jobj = jsonObject.optJSONObject("data");
				if (jobj != null) {
					int versionCode = jobj.optInt("code", 0);
					final String apkUrl = jobj.optString("apk_url");
					final String apkMd5 = jobj.optString("apk_md5");
					// Only a server code strictly above the installed version code offers an
					// update; an equal code shows the up-to-date toast.
					if (versionCode > AndroidUtil.getVersionCode(this)) {
						final AlertDialog checkUpdateDialog = new AlertDialog(
								this, R.style.alert_dialog);
						checkUpdateDialog.setMode(AlertDialog.MODE_TWO_BUTTON);
						checkUpdateDialog.show();
						checkUpdateDialog.setMessage("确定更新版本？");
						checkUpdateDialog.setAlertDialogListener("取消", "立刻更新",
								new AlertDialog.DialogInterface() {

									@Override
									public void OnOkClickListener() {
										checkUpdateDialog.dismiss();
										Intent intent = new Intent(
												MessagesListActivity.this,
												DownloadService.class);
										intent.putExtra("show_progress", true);
										intent.putExtra("file_type", 2);
										intent.putExtra("file_url", apkUrl);
										intent.putExtra("file_dir",
												Constants.APK_DIR);
										// The saved file is named by the reply's MD5 plus the
										// URL's extension; for example, apk_md5 abc and a URL
										// ending in app.apk give abc.apk.
										intent.putExtra("file_name", apkMd5
												+ apkUrl.substring(apkUrl
														.lastIndexOf(".")));
										startService(intent);
									}

									@Override
									public void OnCancelClickListener() {
										checkUpdateDialog.dismiss();
									}
								});
					} else {
						TXToastUtil.getInstatnce().showMessage("当前己经是最新版本了！");
					}
				}
			}
		} else if (requestTag.equals("DELETE_MESSAGE")) {
			// A successful delete reloads from page one instead of removing the row locally.
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
			if(baseBean.code == 1){
				requestMessageList(true);
			}
		}
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_message_list);
	}

	@Override
	public void initData() {

	}

	/**
	 * firstPage is stored before sending because the reply handler reads it to choose between
	 * replacing and appending; only later pages send lastId.
	 */
	private void requestMessageList(boolean firstPage) {
		this.firstPage = firstPage;
		GetMessageListFactory getMessageListFactory = new GetMessageListFactory();
		if (!this.firstPage) {
			getMessageListFactory.setLastId(lastId);
		}
		String url = getMessageListFactory
				.getUrlWithQueryString(Constants.URL_MESSAGE_LIST);
		PincheManager.getInstance().makeGetRequest(url,
				getMessageListFactory.create(), "MESSAGE_LIST");
	}

	// 更新消息已读状态
	private void updateMessageStatus(String msid) {
		UpdateMessageStatusFactory updateMessageStatusFactory = new UpdateMessageStatusFactory();
		updateMessageStatusFactory.setMsid(msid);
		String url = updateMessageStatusFactory
				.getUrlWithQueryString(Constants.URL_UPDATE_MESSAGE_STATUS);
		PincheManager.getInstance().makePostRequest(url,
				updateMessageStatusFactory.create(), "UPDTAE_MESSAGE_STATUS");
	}

	//删除消息
	private void deleteMessage(String msid) {
		// Deleting reuses the status factory, sending the same msid parameter but to the delete
		// URL.
		UpdateMessageStatusFactory updateMessageStatusFactory = new UpdateMessageStatusFactory();
		updateMessageStatusFactory.setMsid(msid);
		String url = updateMessageStatusFactory
				.getUrlWithQueryString(Constants.URL_DELETE_MESSAGE);
		PincheManager.getInstance().makePostRequest(url,
				updateMessageStatusFactory.create(), "DELETE_MESSAGE");
	}

	/**
	 * 无网络连接
	 */
	private void noNetWork() {
		// Offline, it shows the network hint, disables pulling and shows retry; online, it
		// restores both pull directions and hides retry. Either way it does not stop the caller
		// from sending its request.
		myMessageList.setEmptyView(noDataLayout);
		if (!TXNetworkUtil.isNetworkConnected(this)) {
			txtNoDataHint.setText("网络连接异常，请检查网络");
			myMessageList.setMode(PullToRefreshBase.Mode.DISABLED);
			btnAgainRefresh.setVisibility(View.VISIBLE);
		} else {
			myMessageList.setMode(PullToRefreshBase.Mode.BOTH);
			btnAgainRefresh.setVisibility(View.GONE);
		}
	}

	/**
	 * 暂无数据
	 */
	private void noData() {
		// Called after each list reply; when items exist the current hint and empty view are left
		// as they are.
		if (list.size() == 0) {
			myMessageList.setEmptyView(noDataLayout);
			txtNoDataHint.setVisibility(View.VISIBLE);
			txtNoDataHint.setText("暂无消息");
			btnAgainRefresh.setVisibility(View.GONE);
		}
	}

	@Override
	public void initView() {
		findViewById(R.id.imgBack).setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		// Inflated without a parent so noNetWork and noData can attach it as the list's empty
		// view.
		noDataLayout = getLayoutInflater().inflate(R.layout.view_nodate_layout,
				null);
		txtNoDataHint = (TextView) noDataLayout
				.findViewById(R.id.txtNoDataHint);
		btnAgainRefresh = (Button) noDataLayout
				.findViewById(R.id.btnAgainRefresh);
		btnAgainRefresh.setOnClickListener(this);
		myMessageList = (PullToRefreshListView) findViewById(R.id.myMessageList);
		myMessageList.setMode(PullToRefreshBase.Mode.BOTH);
		myMessageList.setLoadingDrawable(getResources().getDrawable(
				R.drawable.icon_pulldown_load));
		myMessageList.setOnRefreshListener(this);
		meassageListAdapaer = new MessagesListAdapter(this);
		myMessageList.setAdapter(meassageListAdapaer);
		txtTitle.setText("消息中心");
		myMessageList.setOnItemClickListener(this);
		// The long-click listener goes on the inner ListView from getRefreshableView, while plain
		// clicks are set on the wrapper.
		myMessageList.getRefreshableView().setOnItemLongClickListener(this);
	}

	private void checkVersionNum() {
		CommonFactory commonFactory = new CommonFactory();
		String url = commonFactory
				.getUrlWithQueryString(Constants.URL_GET_VERSION_NUMBER);
		PincheManager.getInstance().makeGetRequest(url, commonFactory.create(),
				"GET_VERSION_NUMBER");
	}

	@Override
	public void updateView() {
		// First load: check the network, show a loading overlay that the list reply hides, then
		// fetch page one.
		noNetWork();
		showLoadingAndStay();
		requestMessageList(true);
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The refreshable list's positions count a leading header row, so position 1 maps to list
		// index 0.
		messagesBean = list.get(position - 1);
		updateMessageStatus(messagesBean.msid);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-down always restarts from page one and first re-enables both directions; noNetWork
		// may disable them again if still offline.
		myMessageList.setMode(PullToRefreshBase.Mode.BOTH);
		noNetWork();
		requestMessageList(true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (hasNext) {
			noNetWork();
			requestMessageList(false);
		} else {
			// With no more pages, the toast and onRefreshComplete are posted 200 ms later on the
			// main handler rather than run inside the refresh callback.
			mMainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					TXToastUtil.getInstatnce().showMessage(
							R.string.no_more_data_for_list);
					myMessageList.onRefreshComplete();
				}
			}, 200);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The item is captured now, so confirming sends this message's msid even if the list has
		// reloaded while the dialog was open.
		final MessageListBean.MessagesBean bean = list.get(position - 1);
		final AlertDialog deleteDialog = new AlertDialog(MessagesListActivity.this,
				R.style.alert_dialog);
		deleteDialog.setMode(AlertDialog.MODE_TWO_BUTTON);
		deleteDialog.show();
		deleteDialog.setMessage("确定删除该消息？");
		deleteDialog.setAlertDialogListener("取消", "确定", new AlertDialog.DialogInterface() {
			@Override
			public void OnOkClickListener() {
				deleteDialog.dismiss();
				deleteMessage(bean.msid);
			}

			@Override
			public void OnCancelClickListener() {
				deleteDialog.dismiss();
			}
		});
		// Returning true consumes the long press, so no item click and no read-status request
		// follow it.
		return true;
	}
}
