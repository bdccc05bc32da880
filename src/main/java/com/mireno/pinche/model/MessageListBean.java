/*
 * Paged list of messages, each with ids, title, type, content, time, a web view URL and read
 * flags.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

public class MessageListBean extends ListBean {
	private static final long serialVersionUID = 1L;

	public class MessagesBean {
		public String msid;
		public String fid;
		public String rid;
		public String title;
		public String type;
		public String carrid;
		public String content;
		public String time;
		public String webviewurl;
		/**
		 * isread and readed are two separate string fields; nothing here keeps them in step.
		 */
		public String isread;
		public String readed;
	}

	public ArrayList<MessagesBean> data;
}
