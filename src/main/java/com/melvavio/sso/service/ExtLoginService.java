/*
 * Contract for an extra login check of an SSOUser against a login-info key, returning an
 * SSOResponse.
 */
package com.melvavio.sso.service;

import com.melvavio.scube.server.annotation.ScubeParam;
import com.melvavio.sso.vo.SSOResponse;
import com.melvavio.sso.vo.SSOUser;

public interface ExtLoginService {
	
	public SSOResponse check(@ScubeParam("ssoUser")SSOUser user,@ScubeParam("loginInfoKey")String loginInfoKey);
	
}
