/*
 * data holds a route rid and an int router_count, beside BaseBean's code and msg.
 */
package com.mireno.pinche.model;

/**
 * 获取发布路线业务返回bean
 */
public class ReleaseRouteBean extends BaseBean {
	
	public class ReleaseRoute{
		/** 路线id */
		public String rid;
		/** 符合的路线数量 */
		public int router_count;		
	}
	
	public ReleaseRoute data;

}
