/*
 * Lets the user search places by keyword and returns the tapped result to the caller as the "poi"
 * extra with RESULT_OK. Each edit of at least two characters clears the list and starts a fresh
 * asynchronous AMap POI search. The new query is stored in the query field, and the callback drops
 * any result whose query differs from it, so replies to earlier keystrokes cannot overwrite the
 * list. When a search finds nothing, it is retried once with the caller's "city" extra put in
 * front of the keyword.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.PoiAdapter;
import com.mireno.pinche.util.Debug;

import java.util.List;

public class LocationSearchActivity extends BaseActivity implements TextWatcher, PoiSearch.OnPoiSearchListener, AdapterView.OnItemClickListener {

	private EditText edtKeyword;
	private PoiSearch poiSearch;
	private PoiSearch.Query query;
	private ListView poiList;
	private PoiAdapter adapter;
	/**
	 * Starts true and is cleared after the first retry, so any later empty result shows a toast
	 * instead of searching again.
	 */
	private Boolean retryWithCity = true;
	/**
	 * Taken from the "city" extra, or the empty string when that extra is absent, so the retry
	 * then repeats the plain keyword.
	 */
	private String city ;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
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
	public void setContentView() {
		setContentView(R.layout.activity_location_search);
	}

	@Override
	public void initData() {
		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);
		adapter = new PoiAdapter(this);
		poiList.setAdapter(adapter);
		if(getIntent().getStringExtra("city")!=null){
			city = getIntent().getStringExtra("city");
		}else{
			city="";
		}
		
	}

	@Override
	public void initView() {
		findViewById(R.id.imgBack).setOnClickListener(this);
		edtKeyword = (EditText) findViewById(R.id.edtKeyword);
		edtKeyword.addTextChangedListener(this);
		poiList = (ListView) findViewById(R.id.listPoi);
		poiList.setOnItemClickListener(this);
	}

	@Override
	public void updateView() {

	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		String keyword = edtKeyword.getText().toString();
		// The length is checked before trimming. "a" is ignored and "ab" searches; the empty check
		// is already covered by length > 1.
		if (!TextUtils.isEmpty(keyword) && keyword.length() > 1) {
			adapter.clear();
			doSearch(keyword);
		}
	}

	/**
	 * Builds a new query with the trimmed keyword, an empty category and an empty city, asking for
	 * page 0 with ten items. It keeps the query in the field that onPoiSearched compares against,
	 * and uses a new PoiSearch for each call.
	 */
	private void doSearch(String keyword) {
		Debug.o(new Exception(), "keyword = " + keyword);
		query = new PoiSearch.Query(keyword.trim(), "", "");
		query.setPageSize(10);
		query.setPageNum(0);
		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail detail, int code) {

	}

	@Override
	public void onPoiSearched(PoiResult poiResult, int code) {
		Debug.o(new Exception(), "code = " + code);
		switch (code) {
		case 0:
			if (poiResult != null && poiResult.getQuery() != null) {
				// Equality with the latest stored query keeps only the reply to the most recent
				// doSearch.
				if (poiResult.getQuery().equals(query)) {// 是否是同一条
					List<PoiItem> poiItems = poiResult.getPois();
					if (poiItems != null && poiItems.size() > 0) {
						adapter.setKeyword(poiResult.getQuery().getQueryString());
						// Page 0 replaces the list and other pages append to it; doSearch only
						// ever asks for page 0.
						if (poiResult.getQuery().getPageNum() == 0) {
							adapter.updateData(poiItems);
						} else {
							adapter.appendData(poiItems);
						}
					} else {

						// nothing found: retry once with the city name in front of the keyword
						if(retryWithCity){
							// With city "X" and text "ab" this searches "Xab"; there is no
							// separator between the two.
							doSearch(city + edtKeyword.getText().toString());
							retryWithCity = false;
						}else{
							TXToastUtil.getInstatnce().showMessage("请多输入几个字");
						}
						
					}
				}
			}
			break;
		// Codes 27 and 32 each get their own toast, and any other nonzero code gets a general one.
		case 27:
			TXToastUtil.getInstatnce().showMessage("网络异常");
			break;
		case 32:
			TXToastUtil.getInstatnce().showMessage("APPKEY错误");
			break;
		default:
			TXToastUtil.getInstatnce().showMessage("其它错误");
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Marks the row, then returns its PoiItem and closes the screen.
		adapter.setSelectedPosition(position);
		PoiItem poiItem = (PoiItem) adapter.getItem(position);
		Intent intent = new Intent();
		intent.putExtra("poi", poiItem);
		setResult(RESULT_OK, intent);
		finish();
	}
}
