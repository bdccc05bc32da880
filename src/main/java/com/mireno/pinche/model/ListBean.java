/*
 * Base for paged responses: it adds hasnext to BaseBean, with HAS_NEXT (1) as the constant to
 * compare it with.
 */
package com.mireno.pinche.model;

public class ListBean extends BaseBean {
	private static final long serialVersionUID = 1583263318910688595L;
	
	public static final int HAS_NEXT = 1;

	public int hasnext;
}
