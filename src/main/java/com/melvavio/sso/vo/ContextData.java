/*
 * Plain mutable holder for two strings, domainVilidate and data, with getters and setters that do
 * no checks, so either may stay null.
 */
package com.melvavio.sso.vo;

/**
 * 用户基本信息接口数据体
 * 
 */
public class ContextData {

	private String domainVilidate; // 域认证信息
	private String data;

	public String getDomainVilidate() {
		return domainVilidate;
	}

	public void setDomainVilidate(String domainVilidate) {
		this.domainVilidate = domainVilidate;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

}
