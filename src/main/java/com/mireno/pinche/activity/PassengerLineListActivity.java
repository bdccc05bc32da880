/*
 * Shows the routes available on one passenger line (origin and destination province, city and area
 * taken from the "bean" extra) as a paged pull-to-refresh list, and lets the user take an order or
 * share the line. initData reads views that initView assigns, so initView must run first. Each
 * load goes through getPssengerLineRoute, and its reply comes back to onResponseSuccess by request
 * tag; the shared firstPage flag decides there whether the page replaces or extends the adapter.
 * Taking an order runs from the seat dialog to OnOkClickListener and then to the order-receiving
 * request. A successful reply opens the order detail for a result, and onActivityResult reloads
 * the first page.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.mireno.android.http.TXResponseEvent;
import com.mireno.android.util.TXNetworkUtil;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.PassengerLineRouteListAdapter;
import com.mireno.pinche.custom.ReserveSeatDialog;
import com.mireno.pinche.custom.ReserveSeatDialog.DialogInterface;
import com.mireno.pinche.custom.SharePopupWindow;
import com.mireno.pinche.factory.CarOwnerLineDetailFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.LineRouteListBean;
import com.mireno.pinche.model.LineRouteListBean.LineRouteBean;
import com.mireno.pinche.model.PassengerLineListBean.PassengerLineBean;
import com.mireno.pinche.model.ReceiveOrderSuccessBean;
import com.mireno.pinche.util.Debug;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class PassengerLineListActivity extends BaseActivity implements
        OnItemClickListener, OnRefreshListener2<ListView>,
        DialogInterface, IUiListener {
    private PassengerLineRouteListAdapter adapter;
    private Button btnReslaseRoute;
    private Button btnAgainRefresh;
    private ImageView imgMenu;
    private TextView txtTitle;
    private TextView txtNoDataHint;
    /**
     * Origin and destination of this line, read from the intent in initData; the title, every
     * route request and the share text are built from its fields.
     */
    private PassengerLineBean bean;
    /**
     * Query string made from the line's six location fields; it is set only when the share menu
     * opens, and each share button appends it to the share URL.
     */
    private String routeParam;
    /**
     * rid of the last route in the newest page that reported more data; sent as lastId so the next
     * page continues after it.
     */
    private String lastId;
    private ReserveSeatDialog dialog;
    private View noDataLayout;
    private LineRouteListBean lineRouteListBean;
    private SharePopupWindow popupMenu;
    private String shareContent;
    /**
     * Recorded when a request is sent and read when its reply arrives: true replaces the adapter's
     * items, false appends to them.
     */
    private boolean firstPage;
    private PullToRefreshListView lineList;
    /**
     * Taken from the last reply's hasnext (1 means true); onPullUpToRefresh only asks for another
     * page while it is set.
     */
    private boolean hasNext;
    /**
     * Passed to carOwnerOrderReceiving; onResponseSuccess recognises that reply by the tag
     * "CAR_OWNER_ORDER_RECEIVING" followed by this value.
     */
    private String routeLine = "routeLine";
    /**
     * Adapter index of the row whose book-seat button was tapped; OnOkClickListener reads that
     * route's rid and seat count from it.
     */
    private int posstion;
    /**
     * Request code for the order detail screen; a RESULT_OK coming back under it reloads the list
     * from page one.
     */
    private int PASSENGER_LINT_BACK = 1001;

    @Override
    public void onClick(View v) {
        // Handles the back, book-seat, share, retry and release buttons by view id; the
        // share-target buttons need routeParam, which the imgMenu case fills.
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.txtBookSeat:
                // The tag is used as an index into the adapter in OnOkClickListener with no
                // header offset, unlike onItemClick.
                posstion = (Integer) v.getTag();
                dialog.setMode(ReserveSeatDialog.NEARBY_ORDER);
                dialog.show();
                dialog.setAlertDialog("请输入您的总座位数", "有剩余座", "立即接单", this);

                break;
            case R.id.imgMenu:
                routeParam = "sprovince=" + bean.sprovince + "&scity="
                        + bean.scity + "&sarea=" + bean.sarea + "&eprovince="
                        + bean.eprovince + "&ecity=" + bean.ecity + "&earea="
                        + bean.earea;
                shareContent = bean.scity + bean.sarea + " - " + bean.ecity
                        + bean.earea;
                popupMenu.showSharePopwd(v);
                break;
            case R.id.txtSeareWX:
                popupMenu.close();
                popupMenu.shareByWeixin(
                        true,
                        Constants.SHARE_URL_PASSENGER_HOT_LINE
                                + routeParam, "热门线路", shareContent);
                break;
            case R.id.txtSeareWXFrend:
                popupMenu.close();
                popupMenu.shareByWeixin(
                        false,
                        Constants.SHARE_URL_PASSENGER_HOT_LINE
                                + routeParam, "热门线路", shareContent);
                break;
            case R.id.txtSeareQQ:
                popupMenu.close();
                popupMenu.shareToQQ(true,
                        Constants.SHARE_URL_PASSENGER_HOT_LINE
                                + routeParam, "热门线路", shareContent);
                break;
            case R.id.txtSeareQQZone:
                popupMenu.close();
                popupMenu.shareToQQ(false,
                        Constants.SHARE_URL_PASSENGER_HOT_LINE
                                + routeParam, "热门线路", shareContent);
                break;
            case R.id.txtCloseSeare:
                popupMenu.close();
                break;
            // Recomputes the empty-view state for the current connection, then reloads page one
            // behind a loading indicator.
            case R.id.btnAgainRefresh:
                noNetWork();
                showLoadingAndStay();
                getPssengerLineRoute(true);
                break;
            case R.id.btnReslaseRoute:
                // switch the home screen to its first tab before returning there
                TXShareFileUtil.getInstance().putInt("homeTabPosition", 0);
                EventBus.getDefault().post("homeTabPosition");
                Intent intent = new Intent();
                intent.setClass(this, HomeActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_passenger_line_list);
    }

    @Override
    public void initData() {
        // Every other use of bean runs after this line, so the activity needs the "bean" extra to
        // be present.
        bean = (PassengerLineBean) getIntent().getSerializableExtra("bean");
        txtTitle.setText(bean.scity + bean.sarea + "-" + bean.ecity
                + bean.earea);
        adapter = new PassengerLineRouteListAdapter(this);
        lineList.setAdapter(adapter);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void initView() {
        // One dialog is created here and reused for every book-seat tap, so OnOkClickListener
        // reads the seat count from this instance.
        dialog = new ReserveSeatDialog(this, R.style.alert_dialog);
        noDataLayout = getLayoutInflater().inflate(
                R.layout.view_nodate_layout, null);
        txtNoDataHint = (TextView) noDataLayout.findViewById(R.id.txtNoDataHint);
        btnAgainRefresh = (Button) noDataLayout
                .findViewById(R.id.btnAgainRefresh);
        btnAgainRefresh.setOnClickListener(this);

        btnReslaseRoute = (Button) noDataLayout.findViewById(R.id.btnReslaseRoute);
        btnReslaseRoute.setOnClickListener(this);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        lineList = (PullToRefreshListView) findViewById(R.id.lineList);
        lineList.setOnItemClickListener(this);
        lineList.setOnRefreshListener(this);
        // BOTH turns on pull-down (reload page one) and pull-up (next page); noNetWork switches
        // this to DISABLED while offline.
        lineList.setMode(Mode.BOTH);
        lineList.setLoadingDrawable(getResources().getDrawable(
                R.drawable.icon_pulldown_load));
        // The list shows this layout whenever the adapter is empty; noNetWork and noData change
        // its hint and buttons.
        lineList.setEmptyView(noDataLayout);
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        imgMenu.setVisibility(View.VISIBLE);
        imgMenu.setImageResource(R.drawable.icon_nv_share);
        imgMenu.setOnClickListener(this);
        findViewById(R.id.imgBack).setOnClickListener(this);

        popupMenu = new SharePopupWindow(this);
        popupMenu.initPopopMenu();
    }

    /**
     * Copies the line's six location fields into the request factory, adds lastId for later pages,
     * and sends a GET tagged "GET_PASSENGER_LINE_ROUTE".
     */
    private void getPssengerLineRoute(boolean first) {
        this.firstPage = first;
        CarOwnerLineDetailFactory carOwnerLineDetailFactory = new CarOwnerLineDetailFactory();
        carOwnerLineDetailFactory.setSprovince(bean.sprovince);
        carOwnerLineDetailFactory.setScity(bean.scity);
        carOwnerLineDetailFactory.setSarea(bean.sarea);
        carOwnerLineDetailFactory.setEprovince(bean.eprovince);
        carOwnerLineDetailFactory.setEcity(bean.ecity);
        carOwnerLineDetailFactory.setEarea(bean.earea);
        // later pages continue after the last loaded route
        if (!firstPage) {
            carOwnerLineDetailFactory.setLastId(lastId);
        }
        String address = carOwnerLineDetailFactory
                .getUrlWithQueryString(Constants.URL_GET_PASSENGER_LINE_ROUTE);
        PincheManager.getInstance().makeGetRequest(address,
                carOwnerLineDetailFactory.create(), "GET_PASSENGER_LINE_ROUTE");
    }

    /**
     * Called by the base activity to start the first load: it sets the empty-view state, shows
     * loading and requests page one.
     */
    @Override
    public void updateView() {
        noNetWork();
        showLoadingAndStay();
        getPssengerLineRoute(true);
    }

    @Override
    public boolean handleAsynMsg(Message msg) {
        return false;
    }

    @Override
    public void onResponseSuccess(String requestTag, Object evt) {
        JSONObject jobj = (JSONObject) evt;
        hideLoading();
        if (requestTag.equals("GET_PASSENGER_LINE_ROUTE")) {
            // Closes the pull header or footer before parsing, so the spinner stops even when the
            // reply reports an error.
            lineList.onRefreshComplete();
            lineRouteListBean = new Gson().fromJson(jobj.toString(),
                    LineRouteListBean.class);
            if (lineRouteListBean.code == 1) {
                hasNext = (lineRouteListBean.hasnext == 1);
                if (hasNext) {
                    // Example: a page with routes of rid a, b and c and hasnext 1 sets lastId to
                    // c. With hasnext 0, lastId keeps its old value.
                    lastId = lineRouteListBean.data.get(
                            lineRouteListBean.data.size() - 1).rid;
                }
                if (firstPage) {
                    adapter.updateItems(lineRouteListBean.data);
                } else {
                    adapter.appendItems(lineRouteListBean.data);
                }
            } else {
                TXToastUtil.getInstatnce().showMessage(
                        lineRouteListBean.msg);
            }
            // Runs for success and error replies alike, so an empty result or a failed first load
            // still shows the no-routes hint.
            noData();
        } else if (requestTag.equals("CAR_OWNER_ORDER_RECEIVING"
                + routeLine)) {
            ReceiveOrderSuccessBean orderSuccessBean;
            try {
                // org.json's get throws JSONException when "data" is absent, so such a reply ends
                // in the catch below and shows nothing.
                if (jobj.get("data") != null) {
                    orderSuccessBean = new Gson().fromJson(jobj.toString(),
                            ReceiveOrderSuccessBean.class);
                    if (orderSuccessBean.code == 1) {
                        TXToastUtil.getInstatnce().showMessage("接单成功");
                        Intent intent = new Intent();
                        intent.putExtra("inqurieID", orderSuccessBean.data.rid);
                        intent.setClass(this,
                                OrderDetailActiviy.class);
                        // Opened for a result so that returning with RESULT_OK refreshes the list.
                        startActivityForResult(intent, PASSENGER_LINT_BACK);
                    } else {
                        TXToastUtil.getInstatnce().showMessage(
                                orderSuccessBean.msg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the empty view to match connectivity. Online, both pull directions work and the retry
     * button is hidden. Offline, pulling is disabled and the hint and retry button are shown,
     * while the release button is hidden.
     */
    private void noNetWork() {
        lineList.setEmptyView(noDataLayout);
        if (TXNetworkUtil.isNetworkConnected(this)) {
            lineList.setMode(Mode.BOTH);
            btnAgainRefresh.setVisibility(View.GONE);
        } else {
            txtNoDataHint.setText("网络连接异常，请检查网络");
            lineList.setMode(Mode.DISABLED);
            btnAgainRefresh.setVisibility(View.VISIBLE);
            btnReslaseRoute.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the adapter holds no rows; it shows the no-routes hint with the release
     * button instead of retry.
     */
    private void noData() {
        if (adapter.getCount() == 0) {
            lineList.setEmptyView(noDataLayout);
            txtNoDataHint.setVisibility(View.VISIBLE);
            txtNoDataHint.setText("暂无热门线路");
            btnAgainRefresh.setVisibility(View.GONE);
            btnReslaseRoute.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent intent = new Intent();
        // the pull-to-refresh list counts its header as the first row
        intent.putExtra("inqurieID", ((LineRouteBean) adapter.getItem(position - 1)).rid);
        intent.putExtra("nearby", "neayby");
        intent.setClass(this, RouteDetailActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResponseFailed(TXResponseEvent evt) {
        super.onResponseFailed(evt);
        lineList.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        noNetWork();
        getPssengerLineRoute(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // hasNext reflects the most recent reply, so after a last page pulling up only shows the
        // no-more-data toast.
        if (hasNext) {
            noNetWork();
            getPssengerLineRoute(false);
        } else {
            // nothing more to load: show the hint and close the footer after a short delay
            new Handler() {
                public void handleMessage(Message msg) {
                    TXToastUtil.getInstatnce().showMessage(
                            R.string.no_more_data_for_list);
                    lineList.onRefreshComplete();
                }
            }.sendEmptyMessageDelayed(0, 200L);
        }
    }

    /**
     * Checks the entered seat count against what the tapped route needs before sending the order.
     * Example: a route with seats "3" and input "2" shows the needed count, while input "3" or
     * more sends the request. An empty entry keeps the dialog open; otherwise it is dismissed.
     */
    @Override
    public void OnOkClickListener() {
        String seats = dialog.edtSeatNum.getText().toString().trim();
        String rid = ((LineRouteBean) adapter.getItem(posstion)).rid;
        if (seats.length() == 0) {
            TXToastUtil.getInstatnce().showMessage("座位数不能为空");
        } else {
            int carSeat = Integer
                    .parseInt(((LineRouteBean) adapter.getItem(posstion)).seats);
            if (Integer.parseInt(seats) < carSeat) {
                TXToastUtil.getInstatnce().showMessage(
                        ("该乘客需要" + carSeat + "个座位"));
            } else {
                PincheManager.getInstance().carOwnerOrderReceiving(rid, seats,
                        routeLine);
            }
            dialog.dismiss();
        }
    }

    @Override
    public void OnCancelClickListener() {
        dialog.dismiss();
    }

    /**
     * onCancel, onComplete and onError are the Tencent share SDK callbacks and report the share
     * result in a toast.
     */
    @Override
    public void onCancel() {
        TXToastUtil.getInstatnce().showMessage("放弃分享");
    }

    @Override
    public void onComplete(Object obj) {
        Debug.o(new Exception());
        TXToastUtil.getInstatnce().showMessage("分享成功");
    }

    @Override
    public void onError(UiError error) {
        Debug.o(new Exception(), "code : " + error.errorCode + ", msg : "
                + error.errorMessage + ", detail : " + error.errorDetail);
        TXToastUtil.getInstatnce().showMessage("分享失败");
    }

    /**
     * Only a RESULT_OK from the order detail screen reloads the list; other results leave it as it
     * is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PASSENGER_LINT_BACK && resultCode == RESULT_OK) {
            noNetWork();
            getPssengerLineRoute(true);
        }
    }
}
