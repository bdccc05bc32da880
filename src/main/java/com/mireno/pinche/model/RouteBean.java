/*
 * One route record with the poster's profile, car data, double coordinates, start and end places,
 * time, seats, status, price and ids; because it extends BaseBean, it also carries code and msg.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

/**
 * 车主查询历史路线数据bean
 */
public class RouteBean extends BaseBean {
	public String rid;
	public String role;// 1:乘客，2：车主
	public String nickname;
	public String sex;
	public String head;
	public String id_auth_status;// 实名状态(0：未通过，1：通过，2：审核中;)
	public String telephone;
	public String car_mode;// 车型
	public String star;// 星级
	public String car_num;// 车牌号
	public String car_auth_status;// 车辆审核状态
	public String grade;// 会员等级
	/**
	 * A list, not a single string as oid is in other beans, so code that reads it must handle
	 * several ids, an empty list or null.
	 */
	public ArrayList<String> oid;// 线下路线待确认订单
	/**
	 * Coordinates are doubles that default to 0.0 when unset, so a point at 0,0 cannot be told
	 * apart from a missing one.
	 */
	public double slatitude;
	public double slongitude;
	public double elatitude;
	public double elongitude;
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
	/**
	 * seats and seat_count_num are separate strings; nothing here derives one from the other.
	 */
	public String seats;
	public String seat_count_num;
	public String status;
	public String price;
	public String remark;
	public String puid;// 车主id
	public String caruid;
	public String token;
	public String copy;

}
