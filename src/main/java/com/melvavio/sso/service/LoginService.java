/*
 * Contract of the login module: login by user object or by user name with a trust key and manager
 * number, forced and normal logout, token verification, and a check of whether a user is logged
 * in. Parameter names for remote calls come from @ScubeParam.
 */
package com.melvavio.sso.service;

import com.melvavio.scube.server.annotation.ScubeParam;
import com.melvavio.sso.anno.Api;
import com.melvavio.sso.anno.ApiOperation;
import com.melvavio.sso.anno.ApiParam;
import com.melvavio.sso.vo.UserInfo;

import java.util.Map;

/**
 * 登录模块的service
 */
@Api(value = "scube_user_login", description = "登录模块")
public interface LoginService {
	@ApiOperation(value = "登录方法", notes = "登录方法")
	public UserInfo login(@ScubeParam("userInfo") @ApiParam(value = "操作员对象", required = true) UserInfo userInfo,
			@ScubeParam("currentAgent") @ApiParam(value = "当前浏览器的类型", required = true) String currentAgent);

	public UserInfo loginByUserNameAndBrManagerNo(@ScubeParam("userName") String userName,
			@ScubeParam("trustUserKey") String token, @ScubeParam("brManagerNo") String brManagerNo,
			@ScubeParam("currentAgent") @ApiParam(value = "当前浏览器的类型", required = true) String currentAgent);

	@ApiOperation(value = "强制登出", notes = "强制登出")
	public void adminLogout(@ScubeParam("userInfo") @ApiParam(value = "操作员对象", required = true) UserInfo userInfo);

	/**
	 * LoginVerifyInterceptor reads the returned map this way: code "0" means rejected, with
	 * message and redirectLoginUrl describing the failure. Any other result has all its entries
	 * copied into the request context.
	 */
	@ApiOperation(value = "验证token", notes = "验证token,返回memcache里的用户相关信息")
	public Map<String, String> verifyToken(@ScubeParam("key") @ApiParam(value = "key", required = true) String key, @ScubeParam("uri") @ApiParam(value = "uri", required = true) String uri);

	@ApiOperation(value = "登出方法", notes = "登出方法")
	public void logout();
	
	/**
	 * Takes only a user id, so it can query another user's login state.
	 */
	@ApiOperation(value = "检测某用户是否登录中状态", notes = "检测某用户是否登录中状态")
	public boolean checkUserLogin(@ScubeParam("userId")String userId);

}
