/*
 * Paged list of RouteBean entries, with ListBean's hasnext page flag.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

/**
 * 车主查询历史路线数据
 */
public class CarOwnerRouteListBean extends ListBean {
	private static final long serialVersionUID = -7466994595517298966L;

	public ArrayList<RouteBean> data;
}
