package com.melvavio.sso.vo;

/**
 * 扩展登录校验(ExtLoginService)的返回对象
 */
public class SSOResponse {

}
