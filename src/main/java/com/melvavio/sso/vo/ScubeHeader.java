/*
 * Carries a reply's outcome: errorCode, which the tests read as SUC or EXP, and errorMsg with the
 * failure text shown to the caller.
 */
package com.melvavio.sso.vo;

/**
 * 消息头信息
 */
public class ScubeHeader {

	private String errorCode; // SUC 成功, EXP 异常
	private String errorMsg; // 异常信息

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

}
