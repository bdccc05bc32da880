/*
 * Matched routes with their count, paged through ListBean; the inner shape is the same as
 * RouteListBean.RouteList.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

/**
 * 车主匹配路线返回数据
 */
public class OwnerMatchRouteListBean extends ListBean {
	private static final long serialVersionUID = 1L;

	public class RouteList {
		/**
		 * 匹配的路线数
		 */
		public int router_count;
		/**
		 * 路线列表
		 */
		public ArrayList<RouteBean> cz_lists;

	}

	public RouteList data;

}
