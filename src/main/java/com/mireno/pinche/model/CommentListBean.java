/*
 * Paged list of comments, each with apid, content, star, ctime and its labels.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

public class CommentListBean extends ListBean {
	private static final long serialVersionUID = 1L;

	/**
	 * CheckOrderCommentBean also uses this label type, so changing its fields changes both beans.
	 */
	public class LabelBean {
		public String laid;
		public String name;
	}

	public class CommentBean {
		public String apid;
		public String content;
		public String star;
		public String ctime;
		public ArrayList<LabelBean> labelidList;
	}

	public ArrayList<CommentBean> data;
}
