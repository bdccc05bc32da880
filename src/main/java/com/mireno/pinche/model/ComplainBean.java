/*
 * Result holding only the complaint id comid under data.
 */
package com.mireno.pinche.model;

public class ComplainBean extends BaseBean {
	private static final long serialVersionUID = 1L;

	public class Complain {
		public String comid;
	}

	public Complain data;
}
