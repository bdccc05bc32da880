/*
 * Paged list of comments with their labels, using its own CommentLabel type.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

public class MyCreditCommentBean extends ListBean {
	private static final long serialVersionUID = 1L;

	public class MyCreditComment {
		public String apid;
		public String content;
		public String star;
		public String ctime;
		public ArrayList<CommentLabel> labelidList;
	}

	/**
	 * Has the same fields as CommentListBean.LabelBean but is a separate type, so values of that
	 * class cannot be assigned here.
	 */
	public class CommentLabel {
		public String laid;
		public String name;
	}

	public ArrayList<MyCreditComment> data;
}
