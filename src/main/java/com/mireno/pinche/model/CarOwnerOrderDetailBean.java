/*
 * Carries one order's detail: a person's profile and car fields, start and end places, time,
 * price, status, complaint fields, and a count with a list of users.
 */
package com.mireno.pinche.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CarOwnerOrderDetailBean extends BaseBean {

	/**
	 * Serializable inner class; serializing it also writes its enclosing bean, and the elements of
	 * user_list are UserInfoBean.UserInfo, which is Serializable too.
	 */
	public class OrderDetail implements Serializable {
		public String nickname;
		public String sex;
		public String telephone;
		public String grade;
		public String uid;
		public String car_auth_status;
		public String caruid;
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
		/**
		 * stime and stime_offset are kept as raw strings; nothing here parses or combines them.
		 */
		public String stime;
		public String stime_offset;
		public String price;
		public String price_num;
		public String remark;
		public String status;
		public String rid;
		public String rtoken;
		public String role;
		public String orderid;
		public String oid;// 订单号
		public String complaintstatus;
		public String opinion_content;// 投诉内容
		public String opinion_name;// 投诉类型

		// 拼车单的信息
		public String user_cout;
		/**
		 * Each element belongs to its own enclosing UserInfoBean; nothing in this class keeps
		 * user_cout equal to the list size.
		 */
		public ArrayList<UserInfoBean.UserInfo> user_list;

	}

	private static final long serialVersionUID = 1L;

	public OrderDetail data;
}
