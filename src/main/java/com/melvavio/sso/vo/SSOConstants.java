/*
 * Collects the string names used by the single sign-on interface: element names matching the
 * fields of QueryTable, ScubeBody and ContextData, the request parameter names that say how and
 * where a token is stored, and default values for some of them.
 */
package com.melvavio.sso.vo;

/**
 * @classname：SSOConstants
 * @description: sso登录单点接口参数名定义
 */
public class SSOConstants {
	
	//用户基本信息查询表 xml
		public static final String QUERYTABLE = "queryTable";
	//消息头信息查询表(response,request相同)
		public static final String SCUBEHEADER = "scubeHeader";
	//业务交易码 (response,request相同)
		public static final String TRANSCODE = "transCode";
	//消息体信息(response,request相同)
		public static final String SCUBEBODY = "scubeBody";
	//接口数据体信息
		public static final String CONTEXTDATA = "contextData";
	//响应数据
		public static final String DATA = "data";
	//token存储方式,如果存储到cookie中，则为 cookie
		public static final  String TOKENTYPE_COOKIE = "cookie";
	//request token 请求参数名定义
		public static final  String REQUEST_TOKEN_KEY = "tokenKey";
		public static final  String DEFAULT_TOKENNAME = "Authorization";
		/**
		 * Held as a String rather than a number, so a caller must parse it before using it as
		 * seconds.
		 */
		public static final	 String DEFAULT_TOKEN_MAXAGE = "1800"; 
		/**
	 	* @fieldName：REQUEST_TOKENNAME
	 	* @fieldType：String
	 	* @Description: 存入cookie或http请求头后value对应的变量名,如果不传递,则默认为  Authorization
		 */
		public static final String REQUEST_TOKENNAME ="tokenName";
	/**
	 * @fieldName：REQUEST_TOKEN_TYPE
	 * @Description: 存入token的方式，cookie , http 存入cookie为：cookie
	 */
		public static final String REQUEST_TOKEN_TYPE ="tokenType";
	//如果token存入cookie,则需设置cookie所属域
		public static final String REQUEST_TOKEN_DOMAIN ="domain";
	//如果token存入cookie,则需设置cookie过期时间 ,如果不传递，默认30分钟 1800
		public static final String REQUEST_TOKEN_MAXAGE ="maxAge";
	//=====>用户信息相关定义
		public static String scube_UserId = "scube_UserId";
		/**
		 * These repeat the key names in ContextHolder as separate non-final fields, so reassigning
		 * one here does not change the other.
		 */
		public static String scube_UserInfo = "scube_UserInfo";
		public static String scube_RoleInfoList = "scube_RoleInfoList";
		public static String scube_OrgInfo = "scube_OrgInfo";
	
	
}
