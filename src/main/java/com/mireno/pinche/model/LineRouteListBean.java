/*
 * Paged list of route lines, each with the poster's role, nickname, seats and plate number, start
 * and end places, time, seat_count_num and price.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

public class LineRouteListBean extends ListBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike RouteBean, every field here is a string, there are no coordinates, and the class is
	 * not Serializable.
	 */
	public class LineRouteBean {
		public String rid;
		public String role;
		public String nickname;
		public String seats;
		public String car_num;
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
		public String seat_count_num;
		public String price;
		public String stime_offset;
	}

	public ArrayList<LineRouteBean> data;
}
