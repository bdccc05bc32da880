/*
 * Result holding a route id rid and an order id oid under data, next to BaseBean's code and msg.
 */
package com.mireno.pinche.model;

public class ReceiveOrderSuccessBean extends BaseBean {
	private static final long serialVersionUID = 1L;

	public class ReceiveOrderSuccess {
		public String rid;
		public String oid;
	}

	public ReceiveOrderSuccess data;
}
