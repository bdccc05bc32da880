/*
 * Paged list of routes, each with the poster, start and end places and towns, time, seats, price
 * and telephone.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

public class PassengerRouteListBean extends ListBean {
	private static final long serialVersionUID = 7473488739321766792L;

	/**
	 * Unlike RouteBean, it has no coordinates or status, and every field is a string.
	 */
	public class PassengerRouteBean {
		public String rid;
		public String role;
		public String nickname;
		public String sprovince;
		public String scity;
		public String sarea;
		public String spoi_title;
		public String spoi_address;
		public String eprovince;
		public String ecity;
		public String earea;
		public String epoi_title;
		public String epoi_address;
		public String stime;
		public String stime_offset;
		public String stowns;
		public String etowns;
		public String seats;
		public String price;
		public String telephone;
	}

	public ArrayList<PassengerRouteBean> data;
}
