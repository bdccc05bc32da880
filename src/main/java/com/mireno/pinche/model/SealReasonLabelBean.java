/*
 * Holds totle_day and remainder_time strings and a list of reasons, each with laid, name and num.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

public class SealReasonLabelBean extends BaseBean {
	private static final long serialVersionUID = 1L;

	public class SealReasonLabel {
		public String totle_day;
		public String remainder_time;
		public ArrayList<SealReason> list;
	}

	/**
	 * Declared beside SealReasonLabel inside this bean, so each reason, like the label, needs an
	 * enclosing SealReasonLabelBean instance.
	 */
	public class SealReason {
		public String laid;
		public String name;
		public String num;
	}

	public SealReasonLabel data;
}
