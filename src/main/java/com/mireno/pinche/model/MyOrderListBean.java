/*
 * Paged list of MyOrderBean rows, which are top-level classes, so they need no outer instance.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

/**
 * 我的行程返回列表Bean
 */
public class MyOrderListBean extends ListBean {
	private static final long serialVersionUID = 1L;

	public ArrayList<MyOrderBean> data;

}
