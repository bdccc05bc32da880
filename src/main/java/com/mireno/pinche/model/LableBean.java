/*
 * Paged list whose Lible entries hold laid and name; LabelBean has the same shape under different
 * type names.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

public class LableBean extends ListBean {
	private static final long serialVersionUID = 1L;
	
	public class Lible {
		public String laid;
		public String name;
	}

	public ArrayList<Lible> data;
}
