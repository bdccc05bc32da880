/*
 * User profile response: data holds identity, contact, car, verification, rating and order fields,
 * all strings.
 */
package com.mireno.pinche.model;

import java.io.Serializable;

/**
 * 用户信息Bean
 */
public class UserInfoBean extends BaseBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Serializable inner class reused in the user lists of CarOwnerOrderDetailBean and
	 * OrderDetailBean; serializing one also writes its enclosing UserInfoBean.
	 */
	public class UserInfo implements Serializable {
		public String role;

		public String uid;

		public String head;

		public String nickname;

		public String telephone;

		public String grade;

		public String car_num;

		public String car_brand;

		public String car_mode;

		/**
		 * id_auth_status and car_auth_status are strings, so compare them with equals rather than
		 * ==, since two equal strings may be different objects.
		 */
		public String id_auth_status;

		public String car_auth_status;

		public String sex;
		/** 用户token，用于融云 */
		public String rtoken;
		/** 是否为黑名单（1：是；0：否;） */
		public String status;
		/** 用于识别用户身份 */
		public String token;
		/** 是否被投诉（1：是；0：否;） */
		public String complaintstatus;

		/** 用户年龄 */
		public String age;
		/** 用户证件类型（1：身份证；2：驾驶证；3：vin码） */
		public String id_type;
		/** 用户身份证号 */
		public String id_num;
		/** 乘客已认证的身份证或者行驶证 */
		public String id_photo;
		/** 已认证信息中的姓名 */
		public String name;
		/** 乘客已认证信息用认证的驾驶证 */
		public String drivies_license;
		/** 车主已认证驾驶证非驾驶证信息区别 */
		public String driving_license;
		/** 车主车辆证件包括行驶证和登记证 */
		public String car_pic;
		/** 订单号 */
		public String oid;
		/** 车主排名 */
		public String ranking;
		/** 星级 */
		public String star;
		/** 近三个月接单量 */
		public String frequency;
	}

	public UserInfo data;
}
