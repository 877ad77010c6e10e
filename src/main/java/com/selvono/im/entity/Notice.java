package com.selvono.im.entity;

import com.selvono.im.util.StringUtil;

/**
 * 消息通知
 * @Title: Notice.java
 * @Package com.selvono.im.entity
 * 
 */
public class Notice {
	/**
	 * id 可能是好友、群、讨论组等
	 */
	public String id = "";
	/**
	 * 通知类型 0普通 1群 2讨论组 3公众号
	 */
	public int type;
	/**
	 * 消息数量
	 */
	public int msgCount;
	/**
	 * 时间
	 */
	public long time = 0l;
	/**
	 * 消息内容 如果是文件消息返回 5分钟
	 */
	public String content = "";
	/**
	 * 草稿标识
	 */
	public String draft = "";
	/**
	 *        当前用户，数据库的扩展字段
	 */
	public String curUser = "";

	/**
	 * 排序权值 大于零为置顶
	 */
	public long topWeight;

	/***************************************************************************************************/
	/**
	 * @param id
	 *          通知集合的ID
	 * @param type
	 *          类型
	 * @param msgCount
	 *          条数
	 * @param time
	 *          时间
	 * @param content
	 *          内容
	 * @param topWeight
	 *          置顶权重
	 * @param draft
	 *          草稿
	 */
	public Notice(String id, int type, int msgCount, long time,
			String content, long topWeight, String draft) {
		// id, content and draft pass through StringUtil.doEmpty; type, msgCount and topWeight are
		// stored as given.
		this.id = StringUtil.doEmpty(id);
		this.type = type;
		this.msgCount = msgCount;
		this.time = time;
		this.content = StringUtil.doEmpty(content);
		this.topWeight = topWeight;
		this.draft = StringUtil.doEmpty(draft);
	}

}
