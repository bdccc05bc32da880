/*
 * Keeps one shared instance that prepares app folders on external storage and sends signed HTTP
 * requests for seat reservation and car owner order actions. init stores the context and creates
 * the folders. Each request method fills a factory, builds the URL from a Constants path, and
 * passes the URL and the factory's params to makeGetRequest or makePostRequest. Those two methods
 * sign the params, set the client headers and send the request under a request tag.
 */
package com.mireno.pinche.manager;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.mireno.android.util.TXFileUtils;
import com.mireno.android.util.TXHttpUtil;
import com.mireno.android.util.TXSignUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.PincheApplication;
import com.mireno.pinche.factory.CarOwnerOrderReceivingFactory;
import com.mireno.pinche.factory.ReserveSeatFactory;

public class PincheManager {

	public static final String APP_SECRET = "YOUR_APP_SECRET";

	private static PincheManager instance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call; the
	 * constructor is private, so this is the only way to get one.
	 */
	public static PincheManager getInstance() {
		if (instance == null) {
			instance = new PincheManager();
		}
		return instance;
	}

	private PincheManager() {
	}

	private Context context;

	/**
	 * Keeps ctx in the context field and then creates the folders with it.
	 */
	public void init(Context ctx) {
		this.context = ctx;
		createAppDir(ctx);
	}

	public void createAppDir(Context context) {
		// Folders are created only when external storage is mounted and its root can be written;
		// otherwise none are made and a long toast says the SD card is not writable.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.getExternalStorageDirectory().canWrite()) {
			TXFileUtils.createDir(Constants.APP_DIR);
			TXFileUtils.createDir(Constants.IMAGE_DIR);
			TXFileUtils.createDir(Constants.MUSIC_DIR);
			TXFileUtils.createDir(Constants.VIDEO_DIR);
			TXFileUtils.createDir(Constants.CACHE_DIR);
			TXFileUtils.createDir(Constants.APK_DIR);
			TXFileUtils.createDir(Constants.LOG_DIR);
			TXFileUtils.createDir(Constants.DB_DIR);
		} else {
			Toast.makeText(context, "SD卡不可写", Toast.LENGTH_LONG).show();
		}
	}

	public void makePostRequest(String url, RequestParams params,
			String requestTag) {
		// Signing runs on the same params object before the headers are set and the request is
		// sent, so the request carries params as they stand after makeSign.
		TXSignUtil.getInstance().makeSign(url, "POST", params, APP_SECRET,
				true);
		TXHttpUtil.getInstance().setHttpClientHeadInfo(
				PincheApplication.getInstance());
		TXHttpUtil.getInstance().post(url, params, requestTag);
	}

	public void makeGetRequest(String url, RequestParams params,
			String requestTag) {
		TXSignUtil.getInstance().makeSign(url, "GET", params, APP_SECRET, true);
		TXHttpUtil.getInstance().setHttpClientHeadInfo(
				PincheApplication.getInstance());
		TXHttpUtil.getInstance().get(url, params, requestTag);
	}

	public void requestReserveSeat(String rid, String seatNum,
			String positionTag) {

		ReserveSeatFactory reserveSeatFactory = new ReserveSeatFactory();
		reserveSeatFactory.setRouteId(rid);
		reserveSeatFactory.setSeatNum(seatNum);
		String url = reserveSeatFactory
				.getUrlWithQueryString(Constants.URL_RESERVE_SEAT);
		// The route id and seat count are set before getUrlWithQueryString and create run, so both
		// calls see them; the tag gets positionTag appended, e.g. positionTag "2" gives
		// "RESERVE_SEAT2", so each position gets its own tag.
		makeGetRequest(url, reserveSeatFactory.create(),
				"RESERVE_SEAT" + positionTag);

	}

	/**
	 * Sets both the car route id (rid_car) and the route id (rid) on the factory, then posts to
	 * URL_CAR_ROUTE_ORDER.
	 */
	public void carRouteOrder(String rid, String rid_car) {
		CarOwnerOrderReceivingFactory carOwnerOrderReceivingFactory = new CarOwnerOrderReceivingFactory();
		carOwnerOrderReceivingFactory.setCar_rid(rid_car);
		carOwnerOrderReceivingFactory.setRouteId(rid);
		String url = carOwnerOrderReceivingFactory
				.getUrlWithQueryString(Constants.URL_CAR_ROUTE_ORDER);
		// Uses the fixed tag CAR_ROUTE_ORDER, with no position suffix, unlike the other two
		// request methods.
		makePostRequest(url, carOwnerOrderReceivingFactory.create(),
				"CAR_ROUTE_ORDER");

	}

	/**
	 * Uses the same factory type as carRouteOrder, but fills it with carOwnerSeats instead of a
	 * car route id and appends positionTag to the tag.
	 */
	public void carOwnerOrderReceiving(String rid, String carOwnerSeats,
			String positionTag) {
		CarOwnerOrderReceivingFactory carOwnerOrderReceivingFactory = new CarOwnerOrderReceivingFactory();
		carOwnerOrderReceivingFactory.setCarOwnerSeats(carOwnerSeats);
		carOwnerOrderReceivingFactory.setRouteId(rid);
		String url = carOwnerOrderReceivingFactory
				.getUrlWithQueryString(Constants.URL_CAR_OWNER_ORDER_RECEIVING);
		makePostRequest(url, carOwnerOrderReceivingFactory.create(),
				"CAR_OWNER_ORDER_RECEIVING" + positionTag);

	}
}
