/*
 * Paged list of route lines given by start and end province, city and area, each with host_count
 * as a string.
 */
package com.mireno.pinche.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CarOwnerLineListBean extends ListBean {

	/**
	 * Serializable, but as an inner class it holds its enclosing list bean, so serializing one
	 * element also writes that bean.
	 */
	public class CarOwnerLineBean implements Serializable {
		public String sprovince;
		public String scity;
		public String sarea;
		public String eprovince;
		public String ecity;
		public String earea;
		public String host_count;
	}

	private static final long serialVersionUID = 5565337905932786704L;

	public ArrayList<CarOwnerLineBean> data;
}
