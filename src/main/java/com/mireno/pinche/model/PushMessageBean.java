package com.mireno.pinche.model;

import java.io.Serializable;

/**
 * 推送的消息bean
 */
public class PushMessageBean{
	public String message;// 消息内容
	public String title;// 消息标题
	public CustomContent custom_content;// 自定义参数

	public class CustomContent implements Serializable {
		/**
		 * Unlike most beans, oid and msid are ints here, while rid and fid remain strings.
		 */
		public int type;// 1.乘客状态推送2.车主状态推送(3.订单状态推送)

		public int oid;// 订单号

		public String rid;// 参数由车主订单接口后台返回

		public int msid;// 消息id

		public String fid;// 行程id

		public String rid_car;// 车主路线id
	}
}
