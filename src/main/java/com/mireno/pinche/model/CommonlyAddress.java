/*
 * Plain saved address record that does not extend BaseBean; it holds place names, a point of
 * interest, coordinates as strings and an int image.
 */
package com.mireno.pinche.model;

public class CommonlyAddress {
	/** 地址id */
	public String addid;
	public String sprovince;
	public String scity;
	public String sarea;
	public String poi_title;
	public String poi_address;
	public String latitude;
	public String longitude;
	public String type;
	public int image;
}
