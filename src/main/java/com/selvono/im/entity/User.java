/*
 * Describes a person, group, discussion group or public account, with contact details and a pinyin
 * form of the name used for sorting and index grouping. The name is private so that setName can
 * rebuild pinyin and catelog whenever it changes. For type 0, catelog is the first character of
 * the pinyin; every other type uses "#". Users sort by pinyin, with an empty pinyin placed after
 * any non-empty one.
 */
package com.selvono.im.entity;

import com.selvono.im.util.FirstNameParser;
import com.selvono.im.util.StringUtil;

/**
 * IM UserInformation
 * @Title: User.java
 * @Package com.selvono.im.entity
 * 
 */
public class User implements Comparable<User> {
	/**
	 * 标识值 讨论组、群等等的标识值
	 */
	public String id;
	/**
	 * type 0人员 1群 2讨论组 3公众号
	 */
	public int type;
	/**
	 * 姓名
	 */
	private String name;
	/**
	 * 头像地址
	 */
	public String imgUrl;
	/**
	 * 岗位
	 */
	public String job;
	/**
	 * 部门
	 */
	public String dept;
	/**
	 * 签名
	 */
	public String sign;
	/**
	 * 电话
	 */
	public String phone;
	/**
	 * 邮箱
	 */
	public String mail;

	/**
	 * 座机
	 */
	public String telPhone;

	/**
	 * 工号
	 */
	public String code;

	/*
	 * 存放首相大写字母，后期可能会影响Map的效率
	 */
	public String catelog;

	public String pinyin;

	public User(String id, String name, int type, String imgUrl) {
		this.id = StringUtil.doEmpty(id);
		this.name = StringUtil.doEmpty(name);
		this.type = type;
		// Pinyin is computed from the raw name argument, not the doEmpty result.
		this.pinyin = FirstNameParser.converFullName(name);
		// For a person whose pinyin is "zhang", catelog becomes "z"; if the pinyin is empty,
		// catelog stays null.
		if (type == 0) {
			if (null != pinyin && !"".equals(pinyin)) {
				this.catelog = this.pinyin.substring(0, 1);
			}
		} else {
			this.catelog = "#";
		}

		// Stored as given here, unlike the seven-argument constructor, which passes it through
		// doEmpty.
		this.imgUrl = imgUrl;
	}

	public User(String id, String name, int type, String imgUrl, String phone,
			String telPhone, String mail) {

		this.id = StringUtil.doEmpty(id);
		this.name = StringUtil.doEmpty(name);
		this.type = type;

		this.pinyin = FirstNameParser.converFullName(name);

		if (type == 0) {
			if (null != pinyin && !"".equals(pinyin)) {
				this.catelog = this.pinyin.substring(0, 1);
			}
		} else {
			this.catelog = "#";
		}

		this.imgUrl = StringUtil.doEmpty(imgUrl);
		this.phone = StringUtil.doEmpty(phone);
		this.telPhone = StringUtil.doEmpty(telPhone);
		this.mail = StringUtil.doEmpty(mail);
	}

	/***************************************************************************************************/
	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (!this.name.equals(name)) {
		}
		// Stored without doEmpty, unlike in the constructors.
		this.name = name;

		// Recomputing here keeps pinyin and catelog in step with the new name for sorting and
		// grouping.
		this.pinyin = FirstNameParser.converFullName(name);

		if (type == 0) {
			if (null != pinyin && !"".equals(pinyin)) {
				this.catelog = this.pinyin.substring(0, 1);
			}
		} else {
			this.catelog = "#";
		}
	}

	/**
	 * 是否为空则放在底部
	 */
	@Override
	public int compareTo(User another) {
		// An empty pinyin sorts after a non-empty one, so "" against "li" gives 1; two empty or
		// two non-empty values fall through to the string comparison.
		if ("".equals(pinyin) && !"".equals(another.pinyin)) {
			return 1;
		} else if (!"".equals(pinyin) && "".equals(another.pinyin)) {
			return -1;
		}
		return pinyin.compareTo(another.pinyin);
	}
}
