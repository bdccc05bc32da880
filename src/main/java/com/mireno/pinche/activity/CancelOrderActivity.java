/*
 * Shows the cancellation reasons fetched from the server, lets the user pick one and add text,
 * then submits the cancellation for the route whose id arrived in the starting intent. initData
 * loads the reason list. Tapping a row stores its id in labelid. The confirm button checks that id
 * and sends a car-owner or passenger request depending on the stored role. onResponseSuccess tells
 * the three replies apart by request tag; on a successful cancel it returns RESULT_OK with the
 * typed text under content and finishes.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.ComplainAdapter;
import com.mireno.pinche.factory.CarOwnerCancelOrderFactory;
import com.mireno.pinche.factory.GetUserInfoFactory;
import com.mireno.pinche.factory.PassengerCancelOrderFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.model.LabelBean;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取消订单界面
 */
public class CancelOrderActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private TextView txtTitle;
	private ListView labelList;
	private EditText edtCancel;
	private ComplainAdapter cancelOrderAdapter;
	/**
	 * Backing store for the adapter; each successful label response appends to it and hands the
	 * whole list to the adapter again.
	 */
	private ArrayList<LabelBean.Lable> list = new ArrayList<LabelBean.Lable>();  

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.btnConfirmCancel:
			// labelid stays null until a row is tapped, so confirming before choosing a reason
			// only shows a toast and sends nothing.
			if (labelid == null || labelid.length()==0) {//标签
				TXToastUtil.getInstatnce().showMessage("请选择取消原因");
				break;
			}
			// Role 1 takes the car-owner request; any other value, including the default 0 when
			// nothing is stored, takes the passenger request.
			int role = TXShareFileUtil.getInstance().getInt("user_role", 0);
			if (role==1) {
				submitCarCancelOrder();
			}else {
				submitPassengerCancelOrder();
			}
			break;
		case R.id.btnCancel:
			finish();
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		JSONObject jsonObject = (JSONObject)evt;
		if (requestTag.equals("GET_CANCEL_ORDER_LABEL")) {
			try {
				// org.json's get throws JSONException when the key is absent, so a reply without
				// data lands in the catch and changes nothing on screen.
				if (jsonObject.get("data")!=null) {
					Gson gson = new Gson();
					LabelBean lableBean = gson.fromJson(jsonObject.toString(), LabelBean.class);
					// Only code 1 counts as success; otherwise the server's msg is shown as a
					// toast.
					if (lableBean.code==1) {
						list.addAll(lableBean.data);
						cancelOrderAdapter.setData(list);
						cancelOrderAdapter.notifyDataSetChanged();
					} else {
						TXToastUtil.getInstatnce().showMessage(lableBean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (requestTag.equals("CAR_OWNER_CANCEL_ORDER")) {
			try {
				if (jsonObject.get("data")!=null) {
					Gson gson = new Gson();
					BaseBean base = gson.fromJson(jsonObject.toString(), BaseBean.class);
					if (base.code==1) {
						TXToastUtil.getInstatnce().showMessage("行程取消成功");
						Intent intent = new Intent();
						// The caller receives the trimmed reason text, which may be empty since
						// only the label is required.
						intent.putExtra("content", edtCancel.getText().toString().trim());
						setResult(RESULT_OK, intent);
						finish();
					} else {
						TXToastUtil.getInstatnce().showMessage(base.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (requestTag.equals("PASSENGER_CANCEL_ORDER")) {
			try {
				if (jsonObject.get("data")!=null) {
					Gson gson = new Gson();
					BaseBean base = gson.fromJson(jsonObject.toString(), BaseBean.class);
					if (base.code==1) {
						TXToastUtil.getInstatnce().showMessage("行程取消成功");
						Intent intent = new Intent();
						intent.putExtra("content", edtCancel.getText().toString().trim());
						setResult(RESULT_OK, intent);
						finish();
					} else {
						TXToastUtil.getInstatnce().showMessage(base.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_cancel_order);
	}

	@Override
	public void initData() {
		// Relies on initView having bound the views; the adapter must exist before the label
		// request because the response writes into it.
		txtTitle.setText("取消行程");
		cancelOrderAdapter = new ComplainAdapter(this);
		labelList.setAdapter(cancelOrderAdapter);
		getCancelOrderLabel();
	}

	@Override
	public void initView() {
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		labelList = (ListView) findViewById(R.id.labelList);
		edtCancel = (EditText) findViewById(R.id.edtCancel);
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.btnConfirmCancel).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		labelList.setOnItemClickListener(this);
	}

	@Override
	public void updateView() {

	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	/**
	 * 获取取消订单标签
	 **/
	private void getCancelOrderLabel(){
		GetUserInfoFactory userInfo = new GetUserInfoFactory();
		String url = userInfo.getUrlWithQueryString(Constants.URL_GET_CANCEL_ORDER_LABEL);
		PincheManager.getInstance().makeGetRequest(url, userInfo.create(), "GET_CANCEL_ORDER_LABEL");
	}
	
	/**
	 * 车主取消行程
	 **/
	private void submitCarCancelOrder(){
		CarOwnerCancelOrderFactory carCancel = new CarOwnerCancelOrderFactory();
		// Route id comes from the rid extra; the car owner's status is passed through from the
		// status extra, unlike the passenger path.
		carCancel.setRouteId(getIntent().getStringExtra("rid"));
		carCancel.setStatus(getIntent().getStringExtra("status"));
		carCancel.setLabelId(labelid);
		carCancel.setContent(edtCancel.getText().toString().trim());
		String url = carCancel.getUrlWithQueryString(Constants.URL_CAR_OWNER_REMOVE_ROUTE);
		PincheManager.getInstance().makePostRequest(url, carCancel.create(), "CAR_OWNER_CANCEL_ORDER");
	}
	
	/**
	 * 乘客取消行程
	 **/
	private void submitPassengerCancelOrder(){
		PassengerCancelOrderFactory passCancel = new PassengerCancelOrderFactory();
		passCancel.setRouteId(getIntent().getStringExtra("rid"));
		// The passenger request always sends status 2 instead of reading it from the intent.
		passCancel.setStatus("2");
		passCancel.setLabelId(labelid);
		passCancel.setContent(edtCancel.getText().toString().trim());
		String url = passCancel.getUrlWithQueryString(Constants.URL_PASSENGER_REMOVE_ROUTE);
		PincheManager.getInstance().makePostRequest(url, passCancel.create(), "PASSENGER_CANCEL_ORDER");
	}

	/**
	 * Id of the chosen reason; replaced on each row tap, so the last tap wins.
	 */
	private String labelid;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows come straight from the adapter, so position maps to the item index with no offset;
		// the adapter is also told which row to mark as selected.
		LabelBean.Lable bean = (LabelBean.Lable)cancelOrderAdapter.getItem(position);
		labelid= bean.laid;
		cancelOrderAdapter.setSelectedPosition(position);
	}

}
