/*
 * Carries the result of a call as BaseBean's code and msg plus a single data string.
 */
package com.mireno.pinche.model;

/**
 * 添加常用路线返回数据
 */
public class AddCommonlyRouteBean extends BaseBean {
	private static final long serialVersionUID = 1L;
	public String data;

}
