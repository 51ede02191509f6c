/*
 * Static lookups into ContextUtil by fixed key names: getUserId and getUserInfo read typed values
 * under their keys, and remove drops any key given.
 */
package com.melvavio.sso.vo;

import com.melvavio.scube.util.ContextUtil;

/**
 * @classname：ContextHolder
 */
public class ContextHolder {
	
	/**
	 * These keys are public and non-final, so reassigning one changes what every later lookup
	 * reads.
	 */
	public static String scube_UserId = "scube_UserId";
	public static String scube_UserInfo = "scube_UserInfo";
	public static String scube_RoleInfoList = "scube_RoleInfoList";
	public static String scube_OrgInfo = "scube_OrgInfo";
	
	public static String getUserId(){
		return ContextUtil.get(scube_UserId, String.class);
	}
	
	public static UserInfo getUserInfo(){
		return ContextUtil.get(scube_UserInfo, UserInfo.class);
	}
	
	public static void remove(String key){
		ContextUtil.remove(key);
	}
}
