/*
 * Immutable record of a saved login account: the login name, the password, and whether the
 * password is to be kept, all fixed by the constructor.
 */
package com.selvono.entity;

/**
 * 已保存的登录帐号（login_account 表的一行）
 */
public class UASel {

	private String loginName;
	private String loginPwd;
	private boolean savePwd;

	public UASel(String loginName, String loginPwd, boolean isSavePwd) {
		this.loginName = loginName;
		this.loginPwd = loginPwd;
		this.savePwd = isSavePwd;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getLoginPwd() {
		return loginPwd;
	}

	public boolean isSavePwd() {
		return savePwd;
	}
}
