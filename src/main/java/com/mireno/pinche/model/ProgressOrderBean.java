/*
 * Paged list of order entries, each with oid, status and fid as strings.
 */
package com.mireno.pinche.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 查询进行中订单返回数据
 */
public class ProgressOrderBean extends ListBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Serializable; serializing one entry also writes its enclosing ProgressOrderBean and with it
	 * the whole data list.
	 */
	public class ProgressOrder implements Serializable {
		public String oid;
		public String status;
		public String fid;
	}

	public ArrayList<ProgressOrder> data;
}
