/*
 * Paged list of CommonlyAddress records, adding the hasnext flag from ListBean.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

/**
 * 查询常用路线地址 返回数据
 */
public class CommonlyAddressBean extends ListBean {
	private static final long serialVersionUID = 1L;
	public ArrayList<CommonlyAddress> data;

}
