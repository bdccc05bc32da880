/*
 * One order's detail: a person's profile and car fields, start and end places, time, price,
 * status, ids and complaint fields, all as strings.
 */
package com.mireno.pinche.model;

public class PassengerOrderDetailBean extends BaseBean {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Close to CarOwnerOrderDetailBean.OrderDetail, but without caruid, role, rtoken,
	 * complaintstatus and user_list, and not Serializable.
	 */
	public class PassengerOrderDetail {
		public String nickname;
		public String sex;
		public String telephone;
		public String grade;
		public String uid;
		public String car_auth_status;
		public String id_auth_status;
		public String head;
		public String car_num;
		public String car_mode;
		public String seats;
		public String sprovince;
		public String scity;
		public String sarea;
		public String spoi_title;
		public String eprovince;
		public String ecity;
		public String earea;
		public String epoi_title;
		public String stime;
		public String stime_offset;
		public String price;
		public String remark;
		public String status;
		public String rid;
		public String orderid;
		public String oid;
		public String opinion_content;
		public String opinion_name;
		public String price_num;
		public String user_cout;
	}
	
	public PassengerOrderDetail data;

}
