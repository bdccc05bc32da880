/*
 * Builds the params for one route. These are an id; province, city, area and towns for two places,
 * each with double coordinates and a POI title and address; then a long time, a time offset,
 * price, seats, telephone, remark and type. Each setter adds one key to the inherited
 * RequestParams, no setter checks another, and create() returns the object as it stands.
 */
package com.mireno.pinche.factory;

import com.loopj.android.http.RequestParams;

public class ReleaseRouteFactory extends BaseFactory {

	public void setRouteId(String rid) {
		mRequestParams.put("rid", rid);
	}

	public void setSProvince(String sprovince) {
		mRequestParams.put("sprovince", sprovince);
	}

	public void setSCity(String scity) {
		mRequestParams.put("scity", scity);
	}

	public void setSarea(String sarea) {
		mRequestParams.put("sarea", sarea);
	}

	public void setStowns(String stowns) {
		mRequestParams.put("stowns", stowns);
	}

	/**
	 * Coordinates here go in as doubles, unlike the route-search builders, which convert them with
	 * String.valueOf.
	 */
	public void setSlongitude(double slongitude) {
		mRequestParams.put("slongitude", slongitude);
	}

	public void setSlatitude(double slatitude) {
		mRequestParams.put("slatitude", slatitude);
	}

	public void setSPoiTitle(String spoi_title) {
		mRequestParams.put("spoi_title", spoi_title);
	}

	public void setSPoiAddress(String spoi_address) {
		mRequestParams.put("spoi_address", spoi_address);
	}

	public void setEProvince(String eprovince) {
		mRequestParams.put("eprovince", eprovince);
	}

	public void setECity(String ecity) {
		mRequestParams.put("ecity", ecity);
	}

	public void setEArea(String earea) {
		mRequestParams.put("earea", earea);
	}

	public void setETowns(String etowns) {
		mRequestParams.put("etowns", etowns);
	}

	public void setElongitude(double elongitude) {
		mRequestParams.put("elongitude", elongitude);
	}

	public void setElatitude(double elatitude) {
		mRequestParams.put("elatitude", elatitude);
	}

	public void setEPoidTitle(String epoi_title) {
		mRequestParams.put("epoi_title", epoi_title);
	}

	public void setEPoiAddress(String epoi_address) {
		mRequestParams.put("epoi_address", epoi_address);
	}

	/**
	 * stime is a long passed as is, while its offset already arrives as a string.
	 */
	public void setSTime(long stime) {
		mRequestParams.put("stime", stime);
	}

	public void setSTimeOffset(String stime_offset) {
		mRequestParams.put("stime_offset", stime_offset);
	}

	/**
	 * Price and seats are strings, so the caller does any number formatting.
	 */
	public void setPrice(String price) {
		mRequestParams.put("price", price);
	}

	public void setSeats(String seats) {
		mRequestParams.put("seats", seats);
	}

	public void setTelephone(String telephone) {
		mRequestParams.put("telephone", telephone);
	}

	public void setRemark(String remark) {
		mRequestParams.put("remark", remark);
	}

	public void setType(String type) {
		mRequestParams.put("type", type);
	}

	@Override
	public RequestParams create() {
		return mRequestParams;
	}
}
