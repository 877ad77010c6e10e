package com.selvono.im.entity;

/**
 * IM 群组
 * @Title: Group.java
 * @Package com.selvono.im.entity
 * 
 */
public class Group {
	/**
	 * 群组id
	 */
	public String id;
	/**
	 * 群组名称
	 */
	public String name;
	/**
	 * 类型 1固定群 2讨论组
	 */
	public int type;
	/**
	 * 创建者
	 */
	public String creater;
	/**
	 * 附加数据, 如群组列表中的"可申请加入"标识
	 */
	public Object object;

	/**
	 * creater and object stay null until the caller sets them.
	 */
	public Group(String id, String name, int type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}
}
