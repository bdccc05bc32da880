/*
 * One order row with ids, start and end places, creation time and status; it does not extend
 * BaseBean and is not Serializable.
 */
package com.mireno.pinche.model;

/**
 * 我的行程返回Bean
 */
public class MyOrderBean {

	/**
	 * orderid and oid are separate strings; other beans here mark oid as the order number.
	 */
	public String orderid;
	public String oid;
	public String sprovince;
	public String scity;
	public String sarea;
	public String spoi_title;
	public String eprovince;
	public String ecity;
	public String earea;
	public String epoi_title;
	public String ctime;
	public String status;

}
