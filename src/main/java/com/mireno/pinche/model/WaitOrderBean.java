/*
 * One order with ids, status, creation time and the car owner's profile and car data.
 */
package com.mireno.pinche.model;

public class WaitOrderBean extends BaseBean {
	private static final long serialVersionUID = 1L;

	public class WaitOrder {
		public String orderid;
		public String oid;
		public String status;
		public String nickname;// 车主名称
		public String head;// 车主头像
		public String sex;
		public String grade;// 车主等级
		public String telephone;// 车主手机号
		public String car_num;// 车牌号
		/**
		 * Both auth statuses use the values 0 to 3, so a value of 2 means the review is still in
		 * progress, not approved.
		 */
		public String car_auth_status;// 0未认证1已认证2审核中3未通过
		public String car_mode;// 车型
		public String id_auth_status;// 0未认证1已认证2审核中3未通过
		public String ctime;
	}

	public WaitOrder data;
}
