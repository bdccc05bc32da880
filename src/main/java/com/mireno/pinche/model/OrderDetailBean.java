/*
 * Order detail with start and end places, time, price, status, complaint text and type, and a
 * count with a user list, but without the profile fields of CarOwnerOrderDetailBean.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

public class OrderDetailBean extends BaseBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Not Serializable, though its outer bean is; the elements of user_list are
	 * UserInfoBean.UserInfo objects.
	 */
	public class OrderDetail {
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
		public String price_num;
		public String remark;
		public String status;
		public String seats;
		public String rid;
		public String orderid;
		public String oid;// 订单号
		public String opinion_content;// 投诉内容
		public String opinion_name;// 投诉类型

		
		
		// 拼车单的信息
		public String user_cout;
		/**
		 * Nothing in this class ties user_cout to this list's size.
		 */
		public ArrayList<UserInfoBean.UserInfo> user_list;
	}

	public OrderDetail data;

}
