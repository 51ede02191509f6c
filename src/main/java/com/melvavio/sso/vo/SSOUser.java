/*
 * Holds one user's login record in the cache: the user id, the cache key of each of that user's
 * logins, and a status string. getUserInfo does no lookup; it only checks that a key is among
 * loginKeys.
 */
package com.melvavio.sso.vo;

import java.util.List;

/**
 * 用户在缓存中的登录存储信息
 */
public class SSOUser {

	private String userId; // 用户ID
	private List<String> loginKeys; // 该用户各次登录的缓存key
	private String status; // 登录状态 1:登录中 0:已登出

	/**
	 * 取得某次登录的用户信息缓存key
	 * 
	 * @param loginInfoKey
	 *            登录凭证
	 * @return 该凭证属于本用户时返回它,否则返回null
	 */
	public String getUserInfo(String loginInfoKey) {
		// A null loginKeys counts as no logins, so the result is null rather than an exception.
		if (loginKeys != null && loginKeys.contains(loginInfoKey)) {
			return loginInfoKey;
		}
		return null;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public List<String> getLoginKeys() {
		return loginKeys;
	}

	public void setLoginKeys(List<String> loginKeys) {
		this.loginKeys = loginKeys;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
