/*
 * Carries an operator from the login request through the rule service to the reply: name (tlrNo),
 * password, brManagerNo, status, id and the cache key of this login. In a password login reply the
 * tests find no password field.
 */
package com.melvavio.sso.vo;

/**
 * 操作员信息
 */
public class UserInfo {

	/**
	 * The login reply puts the token here, and callers send that value back in Authorization.
	 */
	private String id; // 用户ID,登录成功后返回时为token
	private String tlrNo; // 用户名
	private String password; // 密码
	private String brManagerNo; // 机构号
	private String status; // 状态
	private String loginInfoKey; // 本次登录在缓存中的key

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTlrNo() {
		return tlrNo;
	}

	public void setTlrNo(String tlrNo) {
		this.tlrNo = tlrNo;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getBrManagerNo() {
		return brManagerNo;
	}

	public void setBrManagerNo(String brManagerNo) {
		this.brManagerNo = brManagerNo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLoginInfoKey() {
		return loginInfoKey;
	}

	public void setLoginInfoKey(String loginInfoKey) {
		this.loginInfoKey = loginInfoKey;
	}

}
