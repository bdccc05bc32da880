/*
 * Lets a car owner file a complaint against one passenger of an order. initData reads the
 * passenger index and requests the complaint labels for the current role; tapping a label stores
 * its id and highlights it. The confirm button requires a label, then posts the complaint built
 * from that passenger's entry in the order detail. On success it sets RESULT_OK, posts
 * "complaint_ok" on the EventBus and leaves the screen.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.android.view.TXListViewForScrollView;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.ComplainAdapter;
import com.mireno.pinche.factory.ComplainFactory;
import com.mireno.pinche.factory.GetComplainLabelFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.CarOwnerOrderDetailBean;
import com.mireno.pinche.model.ComplainBean;
import com.mireno.pinche.model.LabelBean;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplaintActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private TextView txtTitle;
	private TXListViewForScrollView listComplainSelector;
	private EditText editComplainContent;

	/**
	 * Accumulates the label rows returned by the server; the adapter renders it and getItem reads
	 * back from it.
	 */
	private ArrayList<LabelBean.Lable> list = new ArrayList<LabelBean.Lable>();
	private String lableName;
	private String labelid;
	private ComplainAdapter complainAdapter;

	/**
	 * Order detail passed in under the "bean" extra; complain reads the passenger entry from its
	 * user_list.
	 */
	private CarOwnerOrderDetailBean detailBean;
	private String oid;

	/**
	 * Index into detailBean.data.user_list that picks the passenger; it stays 0 when the
	 * "position" extra is absent.
	 */
	private int position;

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_complaint_car);
	}

	@Override
	public void initData() {
		if (getIntent().hasExtra("position")) {
			position = getIntent().getIntExtra("position", 0);
		}
		showLoadingAndStay();
		getComplainLable();
	}

	/**
	 * 获取投诉标签
	 */
	private void getComplainLable() {
		GetComplainLabelFactory factory = new GetComplainLabelFactory();
		int role = TXShareFileUtil.getInstance().getInt("user_role", 0);
		// Role 1 asks for label type "1" and every other role for "0", so the labels shown match
		// the user's side of the trip.
		if (role == 1) {
			factory.setRoleType("1");
		} else {
			factory.setRoleType("0");
		}
		String url = factory.getUrlWithQueryString(Constants.URL_COMPLAIN_LABLE);
		PincheManager.getInstance()
				.makeGetRequest(url, factory.create(), "COMPLAIN_LABLE");
	}
	
	/**
	 * 投诉
	 */
	private void complain() {
		ComplainFactory factory = new ComplainFactory();
		// Both the uid and the oid come from the selected passenger's entry rather than from the
		// "oid" extra.
		factory.setUid(detailBean.data.user_list.get(position).rtoken);
		factory.setOid(detailBean.data.user_list.get(position).oid);
		factory.setLableId(labelid);
		factory.setContent(editComplainContent.getText().toString());
		String url = factory.getUrlWithQueryString(Constants.URL_COMPLAIN_CK);
		PincheManager.getInstance().makePostRequest(url, factory.create(), "COMPLAIN_CK");
	}

	@Override
	public void initView() {
		detailBean = (CarOwnerOrderDetailBean) getIntent().getSerializableExtra("bean");
		oid = getIntent().getStringExtra("oid");
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.btnOk).setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		listComplainSelector = (TXListViewForScrollView) findViewById(R.id.listComplainSelector);
		editComplainContent = (EditText) findViewById(R.id.editComplainContent);
		txtTitle.setText("投诉乘客");
		complainAdapter = new ComplainAdapter(this);
		listComplainSelector.setAdapter(complainAdapter);
		listComplainSelector.setOnItemClickListener(this);
	}

	@Override
	public void updateView() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			backPage();
			break;
		case R.id.btnOk:
			// labelid is set only in onItemClick, so nothing is sent until a label has been
			// tapped; empty content text is still allowed.
			if (TextUtils.isEmpty(labelid)) {
				TXToastUtil.getInstatnce().showMessage("请选择投诉标签");
				return;
			}
			complain();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onResponseSuccess(String tag, Object obj) {
		JSONObject evt = (JSONObject) obj;
		if (tag.equals("COMPLAIN_LABLE")) {
			hideLoading();
			try {
				// A missing "data" key makes get throw JSONException, which is only printed.
				if (evt.get("data") != null) {
					LabelBean labelBean = new Gson().fromJson(evt.toString(), LabelBean.class);
					if (labelBean.code == 1) {
						// Labels are appended rather than replaced; they are requested once, from
						// initData.
						list.addAll(labelBean.data);
						complainAdapter.setData(list);
						complainAdapter.notifyDataSetChanged();
					} else {
						TXToastUtil.getInstatnce().showMessage(labelBean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (tag.equals("COMPLAIN_CK")) {
			hideLoading();
			try {
				if (evt.get("data") != null) {
					ComplainBean complainBean = new Gson().fromJson(evt.toString(), ComplainBean.class);
					if (complainBean.code == 1) {
						TXToastUtil.getInstatnce().showMessage("投诉成功");
						Intent intent = new Intent();
						// The caller gets RESULT_OK through setResult, and any EventBus subscriber
						// learns of the complaint through the "complaint_ok" string.
						setResult(RESULT_OK, intent);
						EventBus.getDefault().post("complaint_ok");
						backPage();
					} else {
						TXToastUtil.getInstatnce().showMessage(complainBean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped row's label id becomes the one submitted, and the adapter marks that row as
		// selected; a later tap overwrites both.
		LabelBean.Lable label = (LabelBean.Lable) complainAdapter.getItem(position);
		labelid = label.laid;
		complainAdapter.setSelectedPosition(position);
	}
}
