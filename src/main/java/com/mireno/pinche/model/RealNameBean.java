/*
 * Identity data under data: a name, an id number and an id photo value, all strings.
 */
package com.mireno.pinche.model;

public class RealNameBean extends BaseBean {
	private static final long serialVersionUID = 1L;

	public class RealName {
		public String name;
		public String id_num;
		public String id_photo;
	}

	public RealName data;
}
