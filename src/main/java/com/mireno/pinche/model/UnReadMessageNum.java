/*
 * Unread message count under data as the string num, which must be parsed before comparing or
 * adding.
 */
package com.mireno.pinche.model;

public class UnReadMessageNum extends BaseBean {
	private static final long serialVersionUID = 1L;

	public class MessageNum {
		public String num;
	}

	public MessageNum data;
}
