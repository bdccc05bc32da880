/*
 * Route list with its count under data; it extends BaseBean rather than ListBean, so it has no
 * hasnext.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

/**
 * 车主查询历史路线数据
 */
public class RouteListBean extends BaseBean {
	public class RouteList {
		public int router_count;
		public ArrayList<RouteBean> cz_lists;
	}

	public RouteList data;
}
