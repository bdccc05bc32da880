/*
 * Lists the passengers of a car owner's order, taken from the "bean" extra, and routes each row by
 * its comment status. Row indexes key the status maps passed in as "map" and "mapComplaint".
 * Statuses 1 to 3 open the comment screen for a result, and status 4 opens the evaluation result.
 * A returned comment sets that row to 4 in both the bean and the map. Complaint status is set from
 * a "complaint_ok" event for the row held in poss. Leaving through back returns the updated status
 * map to the caller with RESULT_OK.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.PassengerListAdapter;
import com.mireno.pinche.factory.GetOrderDetailFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.CarOwnerOrderDetailBean;

import java.util.ArrayList;
import java.util.HashMap;

public class PassengerListActivity extends BaseActivity implements
        OnItemClickListener {
    private TextView txtTitle;
    private PassengerListAdapter adapter;
    private ListView passengerList;
    /**
     * Carries the passenger list shown in the adapter and the route id for the list request; rows
     * changed here are written back into it.
     */
    private CarOwnerOrderDetailBean detailBean;
    private String oid;
    /**
     * Request code for the comment screen; onActivityResult marks the row at position as commented
     * when it returns RESULT_OK.
     */
    private int COMMENT_PASSENGER = 1001;
    private int COPLAINT_PASSENGER = 1002;
    /**
     * Row index of the last tap; onActivityResult updates this row, so it must still point to the
     * row that opened the comment screen.
     */
    private int position = 0;

    /**
     * Comment status per row index, as strings "1" to "4"; every tap reads it, and it goes back to
     * the caller on exit.
     */
    private HashMap<Integer, String> map;
    /**
     * Complaint status per row index; set to "1" when a complaint for a row is reported.
     */
    private HashMap<Integer, String> mapComplaint;
    private ArrayList<String> list;
    /**
     * Row that a later "complaint_ok" event applies to; it is set wherever a row is opened.
     */
    private int poss;

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.imgBack:
                // Returning the map lets the caller pick up the statuses that changed on this
                // screen.
                intent.putExtra("map", map);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.txtSwitch:
                // The view's tag holds the row index, and the call uses that passenger's telephone
                // from the bean.
                position = (Integer) v.getTag();
                startActivity(new Intent(
                        Intent.ACTION_CALL, Uri.parse("tel:"
                        + detailBean.data.user_list
                        .get(position).telephone)));
                break;

            case R.id.imgNext:
                position = (Integer) v.getTag();
                poss = position;
                intent.putExtra("position", position);
                intent.putExtra("bean", detailBean);
                // statuses 1-3 can still be commented on, 4 already has a comment
                if (map.get(position).equals("3")
                        || map.get(position).equals("1")
                        || map.get(position).equals("2")) {
                    intent.putExtra("rtoken",
                            detailBean.data.user_list
                                    .get(position).rtoken);
                    intent.setClass(this, CommentCarOwnerActivity.class);
                    startActivityForResult(intent, COMMENT_PASSENGER);
                } else if (map.get(position).equals("4")) {
                    intent.setClass(this, EvaluationResultActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.rlRoot:
                position = (Integer) v.getTag();
                poss = position;
                intent.putExtra("position", position);
                intent.putExtra("bean", detailBean);
                // Same status routing as the imgNext case: statuses 1 to 3 go to commenting and 4
                // to the evaluation result.
                if (map.get(position).equals("3")
                        || map.get(position).equals("1")
                        || map.get(position).equals("2")) {
                    intent.putExtra("rtoken",
                            detailBean.data.user_list
                                    .get(position).rtoken);
                    intent.setClass(this, CommentCarOwnerActivity.class);
                    startActivityForResult(intent, COMMENT_PASSENGER);
                } else if (map.get(position).equals("4")) {
                    intent.setClass(this, EvaluationResultActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Same result as the back button, so both ways out deliver the updated map.
        Intent intent = new Intent();
        intent.putExtra("map", map);
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_passenger_list);
    }

    @Override
    public void initData() {
        map = new HashMap<>();
        mapComplaint = new HashMap<>();
        // The intent's maps replace the empty ones made above, so a missing extra leaves that
        // field null.
        map = (HashMap<Integer, String>) getIntent().getSerializableExtra(
                "map");
        mapComplaint = (HashMap<Integer, String>) getIntent()
                .getSerializableExtra("mapComplaint");
        oid = getIntent().getStringExtra("oid");
        detailBean = (CarOwnerOrderDetailBean) getIntent()
                .getSerializableExtra("bean");
        list = new ArrayList<>();
        // Needs detailBean, read above, for its route id; it sends a GET tagged "PASSENGER_LIST".
        getPassengerList();
        adapter = new PassengerListAdapter(this);
        // The rows come from the bean passed in, so the list shows without waiting for the
        // request.
        adapter.setData(detailBean.data.user_list);
        passengerList.setAdapter(adapter);
        txtTitle.setText("乘客列表");
    }

    private void getPassengerList() {
        GetOrderDetailFactory getPassengerListFactory = new GetOrderDetailFactory();
        getPassengerListFactory.setRouteId(detailBean.data.rid);
        String address = getPassengerListFactory
                .getUrlWithQueryString(Constants.URL_CAR_OWNER_REFUSE_ORDER_CKLIST);
        PincheManager.getInstance().makeGetRequest(address,
                getPassengerListFactory.create(), "PASSENGER_LIST");
    }

    @Override
    public void initView() {
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        passengerList = (ListView) findViewById(R.id.passengerList);
        passengerList.setOnItemClickListener(this);
        findViewById(R.id.imgBack).setOnClickListener(this);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: after a comment on row 2 returns RESULT_OK, user_list[2].status and map[2]
        // become "4", and the next tap on row 2 opens the evaluation result instead.
        if (requestCode == COMMENT_PASSENGER && resultCode == RESULT_OK) {
            detailBean.data.user_list.get(position).status = "4";
            map.put(position, detailBean.data.user_list.get(position).status);
        } else if (requestCode == COPLAINT_PASSENGER && resultCode == RESULT_OK) {
            detailBean.data.user_list.get(position).complaintstatus = "1";
            mapComplaint.put(position, detailBean.data.user_list.get(position).complaintstatus);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Remembered so that a later "complaint_ok" event, and the comment screen's result, update
        // this row. The plain ListView has no header, so position maps directly to user_list.
        poss = position;
        this.position = position;
        Intent intent = new Intent();
        intent.putExtra("position", position);
        intent.putExtra("bean", detailBean);
        if (map.get(position).equals("3")
                || map.get(position).equals("1")
                || map.get(position).equals("2")) {
            intent.putExtra("rtoken",
                    detailBean.data.user_list
                            .get(position).rtoken);
            intent.setClass(this, CommentCarOwnerActivity.class);
            startActivityForResult(intent, COMMENT_PASSENGER);
        } else if (map.get(position).equals("4")) {
            intent.setClass(this, EvaluationResultActivity.class);
            startActivity(intent);
        }
    }

    /**
     * EventBus delivery: the base handling runs first, then the string "complaint_ok" marks row
     * poss as complained in both the bean and mapComplaint.
     */
    @Override
    public void onEventMainThread(Object evt) {
        super.onEventMainThread(evt);
        if (evt instanceof String) {
            if (evt.equals("complaint_ok")) {
                detailBean.data.user_list.get(poss).complaintstatus = "1";
                mapComplaint.put(poss, detailBean.data.user_list.get(poss).complaintstatus);
            }
        }
    }
}
