/*
 * Base for most response beans here, giving them a status code, a message and Serializable.
 */
package com.mireno.pinche.model;

import java.io.Serializable;

public class BaseBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * code equals OK_CODE only on a normal result; any other value, including 0, means an error.
	 */
	public static final int OK_CODE = 1;
	
	public int code;// 1（正常返回）非1（出错了）
	public String msg;

}
