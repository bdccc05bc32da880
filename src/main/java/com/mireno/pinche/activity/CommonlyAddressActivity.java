/*
 * Manages a user's saved addresses: a home slot and a company slot shown in a list header, and
 * general address rows below it. initData clears the two stored header ids and requests the list,
 * and each list reply rebuilds the header texts, the stored ids and the rows. Tapping the add row,
 * a header slot or a row sets type (and, for rows, commomlyAddid) and then opens
 * LocationSelectActivity; onActivityResult reads those fields back to choose between an add and an
 * update request. Long presses confirm through a dialog and send a delete. An add, update or
 * delete reply with code 1 requests the list again. Requests go through PincheManager, and replies
 * come back to onResponseSuccess keyed by the tag string given with each request.
 */
package com.mireno.pinche.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.CommonlyAddressListAdapter;
import com.mireno.pinche.custom.AlertDialog;
import com.mireno.pinche.factory.CommonlyAddressFactory;
import com.mireno.pinche.factory.GetCommonlyAddressListFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.model.CommonlyAddress;
import com.mireno.pinche.model.CommonlyAddressBean;
import com.mireno.pinche.model.LocationBean;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonlyAddressActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,AdapterView.OnItemLongClickListener,View.OnLongClickListener {
	private static final int FAMILY_ADDRESS = 1001;//家庭
	private static final int COMPANY_ADDRESS = 1002;//公司
	/**
	 * The one request code used for all three picker launches; the slot being edited is told apart
	 * by type, not by request code.
	 */
	private static final int COMMONLY_ADDRESS = 1003;//常用地址
	private ListView myCommonlyAddress;//常用地址列表
	private CommonlyAddressListAdapter addressListAdapter;
	private TextView txtFamilyAddress,txtCompanyAddress,txtTitle;//家庭地址，公司地址
	/**
	 * Holds only the type "0" rows from the latest list reply, in reply order, and is what the
	 * adapter is given.
	 */
	private ArrayList<CommonlyAddress> list = new ArrayList<CommonlyAddress>();
	private ArrayList<CommonlyAddress> commonlyAddressList = new ArrayList<CommonlyAddress>();
	private RelativeLayout rlCompanyAddress,rlFamilyAddress;//公司地址的父容器
	/**
	 * Set from the picker result in onActivityResult and read by AddCommonlyAddress and
	 * UpdateCommonlyAddress, so those two must only run after a result has arrived.
	 */
	private LocationBean poiAddress;//地址的数据实体
	private int currentCheckPosition;
	/**
	 * 0 means a general row, 1 home, 2 company. It is written before a picker launch or a header
	 * delete and read later by onActivityResult, the request builders and the delete reply
	 * handler, so it carries the slot across the asynchronous round trip.
	 */
	private int type = 0;
	/**
	 * Server id of the general row being edited; null when adding. Only consulted when type is 0.
	 */
	private String commomlyAddid;
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Each picker branch sets type before launching so that the later result is routed to the
		// right slot.
		switch (v.getId()) {
		case R.id.imgBack:
			backPage();
			break;
		case R.id.rlAddAddCommonlyAddress:
			type = 0;
			// Clearing the id makes the coming result an add rather than an update of the row
			// tapped last.
			commomlyAddid = null;
			intent.setClass(this, LocationSelectActivity.class);
			intent.putExtra("add_family_or_company", "add_family_or_company");
			startActivityForResult(intent, COMMONLY_ADDRESS);
			break;
		case R.id.rlFamilyAddress:
			// The home and company branches leave commomlyAddid alone, because for them the stored
			// header id decides between add and update.
			type = 1;
			intent.setClass(this, LocationSelectActivity.class);
			intent.putExtra("add_family_or_company", "add_family_or_company");
			startActivityForResult(intent, COMMONLY_ADDRESS);
			break;
		case R.id.rlCompanyAddress:
			type = 2;
			intent.setClass(this, LocationSelectActivity.class);
			intent.putExtra("add_family_or_company", "add_family_or_company");
			startActivityForResult(intent, COMMONLY_ADDRESS);
			break;

		default:
			break;
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		// The reply object is cast straight to JSONObject, and the branch is chosen by the tag
		// passed when the request was made.
		JSONObject jsonObject = (JSONObject) evt;
		if (requestTag.equals("ADD_COMMONLY_ADDRESS")) {//添加常用地址
			hideLoading();
			try {
				// JSONObject.get throws JSONException when the key is absent, so a reply without
				// "data" lands in the catch block and shows no toast; the loading view is already
				// hidden by then.
				if (jsonObject.get("data") != null) {
					BaseBean bean = new Gson().fromJson(jsonObject.toString(),
							BaseBean.class);
					// Code 1 is treated as success; any other code shows the server's msg and
					// leaves the screen unchanged.
					if (bean.code == 1) {
						TXToastUtil.getInstatnce().showMessage("添加成功");
						// Re-fetching the list lets the headers, stored ids and rows reflect the
						// server state, including the new id.
						getCommonlyAddressList();
					} else {
						TXToastUtil.getInstatnce().showMessage(bean.msg);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (requestTag.equals("COMMONLY_ADDRESS_LIST")) {//常用地址列表
			hideLoading();
			// Unlike the other replies, this one is parsed without a "data" check; a code other
			// than 1 leaves the current headers and rows as they are.
			CommonlyAddressBean commonlyAddressBean = new Gson().fromJson(
					jsonObject.toString(), CommonlyAddressBean.class);
			if (commonlyAddressBean.code == 1) {// 获取成功
				refreshCommonlyAddress(commonlyAddressBean);
			}
		} else if (requestTag.equals("UPDATE_COMMONLY_ADDRESS")) {//修改常用地址的接口回调
			hideLoading();
			try {
				if (jsonObject.get("data") != null) {
					BaseBean bean = new Gson().fromJson(jsonObject.toString(),
							BaseBean.class);
					if (bean.code == 1) {
						TXToastUtil.getInstatnce().showMessage("修改成功");
						getCommonlyAddressList();
					} else {
						TXToastUtil.getInstatnce().showMessage(bean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}else if(requestTag.equals("DELETE_COMMONLY_ADDRESS")){
			hideLoading();
			try {
				if (jsonObject.get("data") != null) {
					BaseBean bean = new Gson().fromJson(jsonObject.toString(),
							BaseBean.class);
					if (bean.code == 1) {
						TXToastUtil.getInstatnce().showMessage("删除成功");
						
						// The header reset follows type, which onClick, onItemClick and the
						// home and company long-press deletes assign.
						if(type==1){
							txtFamilyAddress.setText("暂未添加");
							// Emptying the stored id makes the next pick for this slot send an add
							// instead of an update of the deleted address.
							TXShareFileUtil.getInstance().putString("famil_address_addid","");
						}else if(type==2){
							txtCompanyAddress.setText("暂未添加");
							TXShareFileUtil.getInstance().putString("company_address_addid","");
						}
						getCommonlyAddressList();
						
					} else {
						TXToastUtil.getInstatnce().showMessage(bean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		}

	}

	// 刷新数据
	private void refreshCommonlyAddress(CommonlyAddressBean commonlyAddressBean) {
		// The list is rebuilt from scratch on every reply. Both headers start from the placeholder
		// and both stored ids from empty, so a slot missing from the reply is shown as not added.
		// Type "1" and "2" go to the header and the stored ids, "0" goes to the rows, and any other
		// type is skipped.
		list.clear();
		txtFamilyAddress.setText("暂未添加");
		txtCompanyAddress.setText("暂未添加");
		TXShareFileUtil.getInstance().putString("famil_address_addid","");
		TXShareFileUtil.getInstance().putString("company_address_addid","");
		if (commonlyAddressBean.data.size() > 0) {
			for (int i = 0; i < commonlyAddressBean.data.size(); i++) {
				CommonlyAddress commonlyAddress = commonlyAddressBean.data
						.get(i);
				// type arrives as a string here, while the factories are given the int field. If
				// several entries share type "1" or "2", the last one in reply order is the one
				// shown and stored.
				if (commonlyAddress.type.equals("1")) {// 家庭地址
					txtFamilyAddress.setText(commonlyAddress.poi_address);
					TXShareFileUtil.getInstance().putString("famil_address_addid",commonlyAddress.addid);
				} else if (commonlyAddress.type.equals("2")) {// 公司地址
					txtCompanyAddress.setText(commonlyAddress.poi_address);
					TXShareFileUtil.getInstance().putString("company_address_addid",commonlyAddress.addid);
				} else if(commonlyAddress.type.equals("0")){// 常用地址
					list.add(commonlyAddress);
				}
			}
			addressListAdapter.setData(list);
			addressListAdapter.notifyDataSetChanged();
		} else {
			// An empty reply leaves no rows; the cleared list is shown.
			addressListAdapter.setData(list);
			addressListAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_commonly_address);
	}

	@Override
	public void initData() {
		// Clearing the stored ids before the first reply keeps ids left from an earlier visit from
		// turning a pick into an update of an address that may no longer exist.
		TXShareFileUtil.getInstance().putString("famil_address_addid","");
		TXShareFileUtil.getInstance().putString("company_address_addid","");

		// The loading view stays until a reply handler calls hideLoading.
		showLoadingAndStay();
		getCommonlyAddressList();
	}

	private void getCommonlyAddressList() {// 常用地址列表
		// Builds the URL with the factory's query string and sends a GET tagged
		// "COMMONLY_ADDRESS_LIST", whose reply reaches refreshCommonlyAddress through
		// onResponseSuccess.
		GetCommonlyAddressListFactory commonlyAddressListFactory = new GetCommonlyAddressListFactory();
		String address = commonlyAddressListFactory
				.getUrlWithQueryString(Constants.URL_COMMONLY_ADDRESS_LIST);
		PincheManager.getInstance()
				.makeGetRequest(address, commonlyAddressListFactory.create(),
						"COMMONLY_ADDRESS_LIST");
	}

	@Override
	public void initView() {
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.rlAddAddCommonlyAddress).setOnClickListener(this);
		
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		View headView = LayoutInflater.from(this).inflate(
				R.layout.headview_commonly_address_, null);
		myCommonlyAddress = (ListView) findViewById(R.id.myCommonlyAddress);
		// The header is added before setAdapter, which older ListView versions require. It takes
		// list position 0, so every row position in the item handlers is one higher than its
		// adapter index.
		myCommonlyAddress.addHeaderView(headView);
		// The home and company views live in the inflated header, so they are looked up in
		// headView rather than in the activity layout.
		txtFamilyAddress = (TextView) headView
				.findViewById(R.id.txtFamilyAddress);
		txtCompanyAddress = (TextView) headView
				.findViewById(R.id.txtCompanyAddress);
		rlFamilyAddress = (RelativeLayout) headView
				.findViewById(R.id.rlFamilyAddress);
		rlCompanyAddress = (RelativeLayout) headView
				.findViewById(R.id.rlCompanyAddress);
		addressListAdapter = new CommonlyAddressListAdapter(this);
		myCommonlyAddress.setAdapter(addressListAdapter);
		txtTitle.setText("常用地址");
		rlFamilyAddress.setOnClickListener(this);
		rlCompanyAddress.setOnClickListener(this);
		myCommonlyAddress.setOnItemClickListener(this);
		myCommonlyAddress.setOnItemLongClickListener(this);
		rlFamilyAddress.setOnLongClickListener(this);
		rlCompanyAddress.setOnLongClickListener(this);

	}

	@Override
	public void updateView() {

	}

	@Override
	public boolean handleAsynMsg(Message msg) {

		return false;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// position 0 is the header view
		if ((position - 1) >= 0) {
			// Example: tapping the first address row gives position 1, which maps to adapter item
			// 0.
			CommonlyAddress bean = addressListAdapter.getItem(position - 1);
			Intent intent = new Intent(this, LocationSelectActivity.class);
			type = 0;
			commomlyAddid = bean.addid;
			startActivityForResult(intent, COMMONLY_ADDRESS);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled picker sends nothing, and type and commomlyAddid keep the values set at
		// launch.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == COMMONLY_ADDRESS) {
				poiAddress = (LocationBean) intent
						.getSerializableExtra("locationBean");
				showLoadingAndStay();
				if (type == 1) {// 家庭地址
					// The stored ids come from the last list reply; an empty id means no home
					// address exists yet, so an add is sent, otherwise that id is updated.
					String familyAddid = TXShareFileUtil.getInstance().getString(
							"famil_address_addid","");
					if(TextUtils.isEmpty(familyAddid)){// 无家庭地址, 添加
						AddCommonlyAddress();
						
					}else{
						UpdateCommonlyAddress(TXShareFileUtil.getInstance().getString(
								"famil_address_addid",""));// 有家庭地址 修改地址
					}
				} else if (type == 2) {// 公司地址
					if(TextUtils.isEmpty(TXShareFileUtil.getInstance().getString(
							"company_address_addid",""))){// 无公司地址, 添加
						AddCommonlyAddress();
					}else{
						UpdateCommonlyAddress(TXShareFileUtil.getInstance().getString(
								"company_address_addid",""));
					}
					
				} else {
					if(TextUtils.isEmpty(commomlyAddid)){
						AddCommonlyAddress();//添加常用地址
					}else{
						UpdateCommonlyAddress(commomlyAddid);//修改常用地址
					}
				}
				// This only redraws the current rows; the new data arrives once the add or update
				// reply triggers another list request.
				if(addressListAdapter!=null)
					addressListAdapter.notifyDataSetChanged();

			}
		}

	}

	// 新增常用地址
	private void AddCommonlyAddress() {
		CommonlyAddressFactory addCommonlyAddressFactory = new CommonlyAddressFactory();
		addCommonlyAddressFactory.setLatitude(poiAddress.latitude);
		// The longitude is read from the LocationBean field spelled longtitude.
		addCommonlyAddressFactory.setLongitude(poiAddress.longtitude);
		// Address and name are joined without a separator, so an address of "X Road" and a name of
		// "Park" are sent as "X RoadPark".
		addCommonlyAddressFactory.setPoi_address(poiAddress.address+poiAddress.name);
		addCommonlyAddressFactory.setProvince(poiAddress.province);
		addCommonlyAddressFactory.setCity(poiAddress.city);
		addCommonlyAddressFactory.setArea(poiAddress.district);
		// Only the title depends on type; type itself is sent unchanged, so any value other than 1
		// or 2 is labeled a general address but keeps its own number.
		if (type == 1) {// 家庭地址
			addCommonlyAddressFactory.setPoi_title("家庭地址");
			addCommonlyAddressFactory.setType(type);
		} else if (type == 2) {// 公司地址
			addCommonlyAddressFactory.setPoi_title("公司地址");
			addCommonlyAddressFactory.setType(type);
		} else {
			addCommonlyAddressFactory.setPoi_title("常用地址");
			addCommonlyAddressFactory.setType(type);
		}
		// Sent as a POST tagged "ADD_COMMONLY_ADDRESS"; the success reply re-fetches the list.
		String address = addCommonlyAddressFactory
				.getUrlWithQueryString(Constants.URL_ADD_COMMONLY_ADDRESS);
		PincheManager.getInstance().makePostRequest(address,
				addCommonlyAddressFactory.create(), "ADD_COMMONLY_ADDRESS");
	}

	// 修改常用地址
	private void UpdateCommonlyAddress(String addid) {
		// Sends the same location fields as an add, plus the addid of the entry being replaced.
		CommonlyAddressFactory updateCommonlyAddressFactory = new CommonlyAddressFactory();
		updateCommonlyAddressFactory.setLatitude(poiAddress.latitude);
		updateCommonlyAddressFactory.setLongitude(poiAddress.longtitude);
		updateCommonlyAddressFactory.setPoi_address(poiAddress.address+poiAddress.name);
		updateCommonlyAddressFactory.setProvince(poiAddress.province);
		updateCommonlyAddressFactory.setCity(poiAddress.city);
		updateCommonlyAddressFactory.setArea(poiAddress.district);
		if (type == 1) {// 家庭地址
			updateCommonlyAddressFactory.setPoi_title("家庭地址");
			updateCommonlyAddressFactory.setType(type);
			updateCommonlyAddressFactory.setAddid(addid);
		} else if (type == 2) {// 公司地址
			updateCommonlyAddressFactory.setPoi_title("公司地址");
			updateCommonlyAddressFactory.setType(type);
			updateCommonlyAddressFactory.setAddid(addid);
		} else {// 常用地址
			updateCommonlyAddressFactory.setPoi_title("常用地址");
			updateCommonlyAddressFactory.setType(type);
			updateCommonlyAddressFactory.setAddid(addid);
		}
		// Tagged "UPDATE_COMMONLY_ADDRESS", so the reply is handled by the update branch of
		// onResponseSuccess.
		String address = updateCommonlyAddressFactory
				.getUrlWithQueryString(Constants.URL_UPDATE_COMMONLY_ADDRESS);
		PincheManager.getInstance().makePostRequest(address,
				updateCommonlyAddressFactory.create(),
				"UPDATE_COMMONLY_ADDRESS");
	}
	/**
	 * 删除常用地址
	 * @param addid
	 */
	private void deleteCommonlyAddress(String addid) {
		// Only the addid is set on the factory. The reply handler reads type to decide which
		// header, if any, to reset.
		CommonlyAddressFactory deleteCommonlyAddressFactory = new CommonlyAddressFactory();
		deleteCommonlyAddressFactory.setAddid(addid);
		String address = deleteCommonlyAddressFactory.getUrlWithQueryString(Constants.URL_DELETE_COMMONLY_ADDRESS);
		PincheManager.getInstance().makePostRequest(address, deleteCommonlyAddressFactory.create(), "DELETE_COMMONLY_ADDRESS");
	}
	/**
	 * 长按删除常用地址
	 */
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id){
		// Position 0 is the header; long presses on the home and company slots are handled by
		// onLongClick on those views instead.
		if((position-1)>=0){
			// The row is captured as final so the dialog's OK callback can read its addid after
			// this method returns.
			final CommonlyAddress bean = addressListAdapter.getItem(position-1);
			final AlertDialog deleteDialog = new AlertDialog(this,R.style.alert_dialog);
			deleteDialog.setMode(AlertDialog.MODE_TWO_BUTTON);
			deleteDialog.show();
			deleteDialog.setMessage("确定删除该地址？");
			deleteDialog.setAlertDialogListener("取消", "确定", new AlertDialog.DialogInterface(){

				@Override
				public void OnOkClickListener() {
					deleteDialog.dismiss();
					deleteCommonlyAddress(bean.addid);
				}

				@Override
				public void OnCancelClickListener() {
					deleteDialog.dismiss();
				}
				
			});
		}
		
		// Returning true consumes the long press, even on the header position, so no item click
		// follows it.
		return true;
	}
	/**
	 * 删除公司地址，家庭地址
	 */
	@Override
	public boolean onLongClick(View v) {
		final AlertDialog deleteDialog = new AlertDialog(this,R.style.alert_dialog);
		switch (v.getId()) {
		case R.id.rlFamilyAddress:// 长按删除家庭地址
			deleteDialog.setMode(AlertDialog.MODE_TWO_BUTTON);
			deleteDialog.show();
			deleteDialog.setMessage("确定删除改地址？");
			deleteDialog.setAlertDialogListener("取消", "确定", new AlertDialog.DialogInterface(){

				@Override
				public void OnOkClickListener() {
					deleteDialog.dismiss();
					// type is set only on confirm, so a cancelled dialog leaves it unchanged, and
					// the delete reply resets the home header.
					type = 1;
					// An empty stored id means no home address is saved, so nothing is sent and
					// the dialog simply closes.
					if(!TextUtils.isEmpty(TXShareFileUtil.getInstance().getString("famil_address_addid",""))){
						deleteCommonlyAddress(TXShareFileUtil.getInstance().getString("famil_address_addid",""));// 删除家庭地址
					}
				}

				@Override
				public void OnCancelClickListener() {
					deleteDialog.dismiss();
				}
				
			});
			
			break;
			
		case R.id.rlCompanyAddress:// 长按删除公司地址
			deleteDialog.setMode(AlertDialog.MODE_TWO_BUTTON);
			deleteDialog.show();
			deleteDialog.setMessage("确定删除改地址？");
			deleteDialog.setAlertDialogListener("取消", "确定", new AlertDialog.DialogInterface(){

				@Override
				public void OnOkClickListener() {
					deleteDialog.dismiss();
					// Same as the home case, but for the company slot and its stored id.
					type = 2;
					if(!TextUtils.isEmpty(TXShareFileUtil.getInstance().getString("company_address_addid",""))){
						deleteCommonlyAddress(TXShareFileUtil.getInstance().getString("company_address_addid",""));//删除公司地址
					}
				}

				@Override
				public void OnCancelClickListener() {
					deleteDialog.dismiss();
				}
				
			});
			
			break;

		default:
			break;
		}
		// Consumes the long press so the header's click does not also open the picker.
		return true;
	}
}
