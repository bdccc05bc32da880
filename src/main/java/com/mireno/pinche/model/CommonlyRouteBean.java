/*
 * Paged list of saved routes, each with a coid, start and end place names, points of interest and
 * coordinates as strings.
 */
package com.mireno.pinche.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 查询常用路线返回数据
 */
public class CommonlyRouteBean extends ListBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Has the same start and end fields as CommonlyTripBean.CommonlyTrip plus coid; it is
	 * Serializable, and serializing it also writes the enclosing list bean.
	 */
	public class CommonlyTrip implements Serializable {
		/** 路线id */
		public String coid;
		public String sprovince;
		public String scity;
		public String sarea;
		/** 结束 */
		public String eprovince;
		public String ecity;
		public String earea;
		public String epoi_title;
		public String epoi_address;
		public String spoi_title;
		public String spoi_address;
		/**
		 * Latitudes and longitudes are strings here, while RouteBean keeps them as doubles, so
		 * copying between the two needs a parse.
		 */
		public String elatitude;
		public String elongitude;
		public String slatitude;
		public String slongitude;
	}

	public ArrayList<CommonlyTrip> data;
}
