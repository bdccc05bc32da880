package com.mireno.pinche.model;

public class CheckPhoneBean extends BaseBean {

	/**
	 * role and status are ints, unlike most fields in these beans, which are strings.
	 */
	public class CheckPhone {
		public String token;
		public int role;// 0:不存在 1：乘客 2：车主
		public int status;// 0:不需要验证码，直接进入 1：普通注册 2：车主注册 3：密码不正确 4：账号已冻结
	}

	public CheckPhone data;
}
