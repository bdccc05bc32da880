/*
 * One comment on an order: the user's uid, a star rating, the content and its labels.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

public class CheckOrderCommentBean extends BaseBean {
	private static final long serialVersionUID = 1L;

	public class CheckOrderComment {
		public String uid;
		public String star;
		/**
		 * Reuses CommentListBean's inner LabelBean, so each element needs a CommentListBean
		 * instance.
		 */
		public ArrayList<CommentListBean.LabelBean> lablist;
		public String content;
	}

	public CheckOrderComment data;
}
