/*
 * Stand-in (stubs/) for the company framework's business exception, which is not to be had here:
 * unchecked, carrying the message shown to the caller.
 */
package com.melvavio.scube.exception;

public class ScubeBizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ScubeBizException(String errorMsg) {
		super(errorMsg);
	}

	public String getErrorMsg() {
		return getMessage();
	}
}
