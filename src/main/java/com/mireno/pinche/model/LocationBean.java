/*
 * Holds a location's coordinates and place names and formats them as text.
 */
package com.mireno.pinche.model;

public class LocationBean extends BaseBean {

	private static final long serialVersionUID = -115065581554422843L;
	
	public double latitude;			//纬度
	public double longtitude;		//经度
	public String province;
	public String city;
	public String district;
	public String name;
	public String address;	

	@Override
	public String toString() {
		// Joins the two forms with "=". For example, province A, city B, district C, name D and
		// address E at 22.5, 113.9 give [A-B-C-D-E]=(22.5,113.9); a null field prints as null.
		return new StringBuilder().append(toAddress()).append("=")
				.append(toCoordinate()).toString();
	}

	public String toAddress() {
		return new StringBuilder().append("[").append(province).append("-")
				.append(city).append("-").append(district).append("-")
				.append(name).append("-").append(address).append("]").toString();
	}

	public String toCoordinate() {
		return new StringBuilder().append("(").append(latitude).append(",")
				.append(longtitude).append(")").toString();
	}
}
