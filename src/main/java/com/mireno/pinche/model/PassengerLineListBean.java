/*
 * Paged list of route lines by start and end province, city and area, each with num as a string.
 */
package com.mireno.pinche.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PassengerLineListBean extends ListBean {
	private static final long serialVersionUID = 8394027880673426757L;

	/**
	 * Mirrors CarOwnerLineBean but has num in place of host_count; as a Serializable inner class
	 * it writes its enclosing bean when serialized.
	 */
	public class PassengerLineBean implements Serializable {
		public String sprovince;
		public String scity;
		public String sarea;
		public String eprovince;
		public String ecity;
		public String earea;
		public String num;
	}

	public ArrayList<PassengerLineBean> data;
}
