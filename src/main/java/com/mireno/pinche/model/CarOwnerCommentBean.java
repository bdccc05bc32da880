/*
 * Wraps one car owner's profile and rating fields, all strings, under data beside BaseBean's code
 * and msg.
 */
package com.mireno.pinche.model;

public class CarOwnerCommentBean extends BaseBean {

	/**
	 * Non-static inner class, so each instance is tied to an enclosing CarOwnerCommentBean; star,
	 * ranking and frequency are strings and must be parsed before any arithmetic.
	 */
	public class CarOwnerComment {
		public String rid;
		public String telephone;
		public String head;
		public String nickname;
		public String grade;
		public String sex;
		public String ranking;
		public String id_auth_status;
		public String car_mode;
		public String car_num;
		public String car_auth_status;
		public String frequency;
		public String star;
		public String caruid;
	}

	private static final long serialVersionUID = 1L;

	public CarOwnerComment data;
}
