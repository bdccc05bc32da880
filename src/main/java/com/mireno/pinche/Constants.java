/*
 * Holds the app's string constants: REST endpoints built on one base address, share page prefixes,
 * broadcast action names, preference keys for counters and app folders on storage. The URLs and
 * folders are worked out once, when the class initialises. The "pinche.host" property must
 * therefore be set before anything first touches this class, and later changes have no effect.
 * HOST is not a compile-time constant, so the URL and folder fields are read from this class at
 * run time rather than copied into callers.
 */
package com.mireno.pinche;

import android.os.Environment;

/**
 * Server addresses, push actions, prefs keys and storage folders. The backend address is the
 * system property "pinche.host" (default the local stand-in server); every URL below hangs off it.
 */
public class Constants {

    /**
     * Declared before every URL because static fields are set in textual order. withSlash
     * guarantees the final slash that every relative path below assumes.
     */
    public static final String HOST = withSlash(System.getProperty("pinche.host", "http://127.0.0.1:8088/"));

    /**
     * Account endpoints under api/user/. Despite its name, URL_CHECK_PHONE points at the login
     * path.
     */
    public static final String URL_GET_VCODE = HOST + "api/user/getVcode";
    public static final String URL_CHECK_PHONE = HOST + "api/user/login";
    public static final String URL_CHANGE_PUSH_ID = HOST + "api/user/pushId";
    public static final String URL_CHANGE_PHONE = HOST + "api/user/changePhone";
    public static final String URL_SET_ROLE = HOST + "api/user/setRole";
    public static final String URL_CHANGE_ROLE = HOST + "api/user/changeRole";
    public static final String URL_GET_USER_INFO = HOST + "api/user/info";
    public static final String URL_USER_EDIT = HOST + "api/user/edit";
    public static final String URL_UPLOAD_PIC = HOST + "api/user/uploadHead";
    /**
     * URL_CAR_OWNER_AUTH is the address AddCarOwnerAuthActivity posts to, after its factory adds a
     * query string.
     */
    public static final String URL_USER_AUTHOR = HOST + "api/user/realNameAuth";
    public static final String URL_CAR_OWNER_AUTH = HOST + "api/user/carOwnerAuth";
    public static final String URL_USER_SEAL = HOST + "api/user/sealStatus";
    public static final String URL_SEAL_COMPLAIN_DETAIL = HOST + "api/user/sealDetail";
    public static final String URL_SEAL_COMPLAIN = HOST + "api/user/sealComplain";
    public static final String URL_EXIT_LOGIN = HOST + "api/user/logout";
    public static final String URL_FEEDBACK = HOST + "api/user/feedback";
    /**
     * App-level endpoints under api/app/: splash image and its counter, version and behavior.
     */
    public static final String URL_SPLASH_IMAGE = HOST + "api/app/splashImage";
    public static final String URL_TAKE_COUNT_OF_SPLASH_IMAGE = HOST + "api/app/splashImageCount";
    public static final String URL_GET_VERSION_NUMBER = HOST + "api/app/version";
    public static final String URL_ADD_BEHAIVIOR = HOST + "api/app/behavior";
    /**
     * Message endpoints under api/message/: unread, list, read and delete.
     */
    public static final String URL_UNREAD_MESSAGE = HOST + "api/message/unread";
    public static final String URL_MESSAGE_LIST = HOST + "api/message/list";
    public static final String URL_UPDATE_MESSAGE_STATUS = HOST + "api/message/read";
    public static final String URL_DELETE_MESSAGE = HOST + "api/message/delete";
    /**
     * Saved addresses under api/address/, then saved trips under api/trip/; the trip list
     * constant's name mentions car owners, but the path is role-neutral.
     */
    public static final String URL_COMMONLY_ADDRESS_LIST = HOST + "api/address/list";
    public static final String URL_ADD_COMMONLY_ADDRESS = HOST + "api/address/add";
    public static final String URL_UPDATE_COMMONLY_ADDRESS = HOST + "api/address/update";
    public static final String URL_DELETE_COMMONLY_ADDRESS = HOST + "api/address/delete";
    public static final String URL_CAR_OWNER_COMMONLY_TRIP_LIST = HOST + "api/trip/list";
    public static final String URL_ADD_COMMONLY_ROUTE = HOST + "api/trip/add";
    /**
     * Most passenger paths have a twin in the car owner block below, with carowner in place of
     * passenger. reserveSeat, makeSeat and hasAcceptOrder exist only for passengers.
     */
    public static final String URL_RELEASE_ROUTE = HOST + "api/passenger/route/release";
    public static final String URL_PASSENGER_MODIFY_ROUTE = HOST + "api/passenger/route/modify";
    public static final String URL_PASSENGER_MY_ROUTE = HOST + "api/passenger/route/mine";
    public static final String URL_PASSENGER_REMOVE_ROUTE = HOST + "api/passenger/route/remove";
    public static final String URL_GET_MATCHING = HOST + "api/passenger/route/matching";
    public static final String URL_GET_PASSENGER_ROUTE = HOST + "api/passenger/route/nearby";
    public static final String URL_GET_PASSENGER_ROUTE_DETAIL = HOST + "api/passenger/route/detail";
    public static final String URL_GET_PASSENAGE_LINE = HOST + "api/passenger/line/list";
    public static final String URL_GET_PASSENGER_LINE_ROUTE = HOST + "api/passenger/line/routes";
    public static final String URL_RESERVE_SEAT = HOST + "api/passenger/reserveSeat";
    public static final String URL_PASSENGER_MAKE_SEAT = HOST + "api/passenger/makeSeat";
    public static final String URL_HAS_ACCEPT_ORDER = HOST + "api/passenger/hasAcceptOrder";
    public static final String URL_GET_PASSENGER_ORDER_LIST = HOST + "api/passenger/order/list";
    public static final String URL_GET_PASSENGER_ORDER_DETAIL = HOST + "api/passenger/order/detail";
    public static final String URL_PASSENGER_SUBMIT_PAYMENT_ORDER = HOST + "api/passenger/order/finish";
    public static final String URL_PASSENGER_CHECK_ORDER_COMMENT = HOST + "api/passenger/order/comment";
    public static final String URL_PASSENGER_HOMEPAGE = HOST + "api/passenger/homepage";
    public static final String URL_PASSENGER_COMMENT = HOST + "api/passenger/comments";
    public static final String URL_CAR_OWNER_RELEASE_ROUTE = HOST + "api/carowner/route/release";
    public static final String URL_CAROWNER_MODIFY_ROUTE = HOST + "api/carowner/route/modify";
    public static final String URL_CAROWNER_MY_ROUTE = HOST + "api/carowner/route/mine";
    public static final String URL_CAR_OWNER_REMOVE_ROUTE = HOST + "api/carowner/route/remove";
    public static final String URL_CAR_OWNER_GET_MATCHING = HOST + "api/carowner/route/matching";
    public static final String URL_GET_CAROWNER_ROUTE = HOST + "api/carowner/route/nearby";
    public static final String URL_GET_CAR_OWNER_ROUTE_DETAIL = HOST + "api/carowner/route/detail";
    public static final String URL_GET_CAROWNER_LINE = HOST + "api/carowner/line/list";
    public static final String URL_GET_CAROWNER_LINE_ROUTE = HOST + "api/carowner/line/routes";
    /**
     * Order actions that only the car owner side has: receive, take, grab, agree, refuse and the
     * passenger list.
     */
    public static final String URL_CAR_OWNER_ORDER_RECEIVING = HOST + "api/carowner/order/receive";
    public static final String URL_CAR_ROUTE_ORDER = HOST + "api/carowner/order/take";
    public static final String URL_CAR_OWNER_GRAB_ORDER = HOST + "api/carowner/order/grab";
    public static final String URL_CAR_OWNER_AGREE_ORDER = HOST + "api/carowner/order/agree";
    public static final String URL_CAR_OWNER_REFUSE_ORDER = HOST + "api/carowner/order/refuse";
    public static final String URL_CAR_OWNER_REFUSE_ORDER_CKLIST = HOST + "api/carowner/order/passengers";
    public static final String URL_GET_CAR_OWNER_ORDER_LIST = HOST + "api/carowner/order/list";
    public static final String URL_GET_CAR_OWNER_ORDER_DETAIL = HOST + "api/carowner/order/detail";
    public static final String URL_CAR_OWNER_SUBMIT_PAYMENT_ORDER = HOST + "api/carowner/order/finish";
    public static final String URL_CAR_OWNER_CHECK_ORDER_COMMENT = HOST + "api/carowner/order/comment";
    public static final String URL_CAR_OWNER_HOMEPAGE = HOST + "api/carowner/homepage";
    public static final String URL_CAR_OWNER_COMMENT = HOST + "api/carowner/comments";
    /**
     * Endpoints shared by both roles: order progress and cancel labels, comment labels and
     * posting, own comments and complaints.
     */
    public static final String URL_PROGRESS_ORDER = HOST + "api/order/progress";
    public static final String URL_GET_CANCEL_ORDER_LABEL = HOST + "api/order/cancelLabels";
    public static final String URL_GET_COMMENT_LABEL = HOST + "api/comment/labels";
    public static final String URL_COMMENT_CAR_OWNER = HOST + "api/comment/carOwner";
    public static final String URL_COMMENT_PASSENGER = HOST + "api/comment/passenger";
    public static final String URL_MY_EVALUE = HOST + "api/comment/mine";
    public static final String URL_COMPLAIN_LABLE = HOST + "api/complain/labels";
    public static final String URL_COMPLAIN_CK = HOST + "api/complain/submit";
    /**
     * Share page prefixes end in "?", so callers append the query string directly with no
     * separator.
     */
    public static final String SHARE_URL_PASSENGER_ROUTE_DETAIL = HOST + "share/passenger/route?";
    public static final String SHARE_URL_CAR_ROUTE_DETAIL = HOST + "share/carowner/route?";
    public static final String SHARE_URL_PASSENGER_HOT_LINE = HOST + "share/passenger/line?";
    public static final String SHARE_URL_CAR_HOT_LINE = HOST + "share/carowner/line?";

    /**
     * Intent action names, prefixed with the app package so they cannot clash with other apps'
     * actions. Senders and receivers must use these exact strings.
     */
    public static final String ACTION_CAR_OWNER_IS_ORDERS = "com.mireno.pinche.action.CAR_OWNER_IS_ORDERS";
    public static final String ACTION_CAR_OWNER_NEW_ROUTE = "com.mireno.pinche.action.CAR_OWNER_NEW_ROUTE";
    public static final String ACTION_CAR_OWNER_RECEIVE_ORDER = "com.mireno.pinche.action.CAR_OWNER_RECEIVE_ORDER";
    public static final String ACTION_CAR_OWNER_RECEIVE_RESERVE = "com.mireno.pinche.action.CAR_OWNER_RECEIVE_RESERVE";
    public static final String ACTION_CAR_OWNER_REFUSE_RESERVE = "com.mireno.pinche.action.CAR_OWNER_REFUSE_RESERVE";
    public static final String ACTION_CAR_OWNER_REMOVE_ORDER = "com.mireno.pinche.action.CAR_OWNER_REMOVE_ORDER";
    public static final String ACTION_CAR_OWNER_RESERVE_PASSENGER = "com.mireno.pinche.action.CAR_OWNER_RESERVE_PASSENGER";
    public static final String ACTION_PASSENGER_REMOVE_ORDER = "com.mireno.pinche.action.PASSENGER_REMOVE_ORDER";
    public static final String ACTION_PASSENGER_RESERVE_SEAT = "com.mireno.pinche.action.PASSENGER_RESERVE_SEAT";
    public static final String ACTION_PINCHE_SYS_MSG = "com.mireno.pinche.action.PINCHE_SYS_MSG";
    public static final String ACTION_SYS_MSG = "com.mireno.pinche.action.SYS_MSG";

    /**
     * Prefs keys for per-event counters. Each matches the ACTION_ constant with the same middle
     * part, while RECEIVE_ORDER and the two system message actions have no counter key.
     */
    public static final String MSG_CAR_OWNER_IS_ORDERS_COUNT = "msg_car_owner_is_orders_count";
    public static final String MSG_CAR_OWNER_NEW_ROUTE_COUNT = "msg_car_owner_new_route_count";
    public static final String MSG_CAR_OWNER_RECEIVE_RESERVE_COUNT = "msg_car_owner_receive_reserve_count";
    public static final String MSG_CAR_OWNER_REFUSE_RESERVE_COUNT = "msg_car_owner_refuse_reserve_count";
    public static final String MSG_CAR_OWNER_REMOVE_ORDER_COUNT = "msg_car_owner_remove_order_count";
    public static final String MSG_CAR_OWNER_RESERVE_PASSENGER_COUNT = "msg_car_owner_reserve_passenger_count";
    public static final String MSG_PASSENGER_REMOVE_ORDER_COUNT = "msg_passenger_remove_order_count";
    public static final String MSG_PASSENGER_RESERVE_SEAT_COUNT = "msg_passenger_reserve_seat_count";

    /**
     * Folders under the storage root, each ending in "/" so that file names can be appended. They
     * are only strings, and callers create the folder before writing, as AddCarOwnerAuthActivity
     * does with TXFileUtils.createDir.
     */
    public static final String APP_DIR = storageRoot() + "/pinche/";
    public static final String IMAGE_DIR = APP_DIR + "image/";
    public static final String MUSIC_DIR = APP_DIR + "music/";
    public static final String VIDEO_DIR = APP_DIR + "video/";
    public static final String CACHE_DIR = APP_DIR + "cache/";
    public static final String APK_DIR = APP_DIR + "apk/";
    public static final String LOG_DIR = APP_DIR + "log/";
    public static final String DB_DIR = APP_DIR + "db/";

    /**
     * Appends "/" only when it is missing, so a base given with or without it yields the same
     * URLs.
     */
    private static String withSlash(String host) {
        return host.endsWith("/") ? host : host + "/";
    }

    /**
     * External storage on a device; the temp folder when the class is loaded outside Android
     * (the stand-in server reads the URLs from here).
     */
    private static String storageRoot() {
        // Throwable is caught rather than just Exception, so errors raised when the Android call
        // cannot run also fall back to the temp folder.
        try {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch (Throwable t) {
            return System.getProperty("java.io.tmpdir");
        }
    }
}
