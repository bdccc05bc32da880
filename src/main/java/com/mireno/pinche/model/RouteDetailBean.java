/*
 * Wraps one RouteBean under data, so the route's own code and msg sit beside the outer ones.
 */
package com.mireno.pinche.model;

/**
 * 获取路线详情接口信息
 */
public class RouteDetailBean extends BaseBean {
	private static final long serialVersionUID = 1L;

	public RouteBean data;
	
}
