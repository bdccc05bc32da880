/*
 * Collects the route id under "rid" and the seat count under "res_seats" in the request params,
 * which create() then returns as filled.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

/**
 * 预定座位
 *
 */
public class ReserveSeatFactory extends BaseFactory {


    /**
     * 线路id
     * @param rid
     */
    public void setRouteId(String rid) {
        mRequestParams.put("rid", rid);
    }

    /**
     * 座位数
     * @param seatNum
     */
    public void setSeatNum(String seatNum) {
        mRequestParams.put("res_seats", seatNum);
    }

    @Override
    public RequestParams create() {
        return mRequestParams;
    }
}
