/*
 * Paged list of frequent trips, each with start and end place names, points of interest and string
 * coordinates.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

/**
 * 查询常用行程 返回数据
 */
public class CommonlyTripBean extends ListBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Distinct from CommonlyRouteBean.CommonlyTrip despite the shared simple name: it has no coid
	 * and is not Serializable, so code using both must name the outer class.
	 */
	public class CommonlyTrip {
		/** 开始 */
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
		public String elatitude;
		public String elongitude;
		public String slatitude;
		public String slongitude;

	}

	public ArrayList<CommonlyTrip> data;
}
