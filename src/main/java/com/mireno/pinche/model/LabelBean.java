/*
 * Paged list of Lable entries, each with laid and name, in the same shape as LableBean.Lible.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

/**
 * 查询评论标签
 */
public class LabelBean extends ListBean {
	private static final long serialVersionUID = 1L;

	public class Lable {
		public String laid;
		public String name;
	}

	public ArrayList<Lable> data;
}
