/*
 * Unpaged list of comment labels, each a name with its laid id; it extends BaseBean rather than
 * ListBean, so it has no hasnext.
 */
package com.mireno.pinche.model;

import java.util.ArrayList;

/**
 * 评论标签列表返回数据
 */
public class CommentLabelListBean extends BaseBean {
	private static final long serialVersionUID = 1L;

	public class CommentLabelBean {
		public String name;
		public String laid;
	}

	public ArrayList<CommentLabelBean> data;

}
