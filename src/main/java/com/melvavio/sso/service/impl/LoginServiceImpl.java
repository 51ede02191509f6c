/*
 * Implements login, token verification and logout on top of a cache, with user rules, validation
 * and configuration delegated to SSORuleService. Each user has an SSOUser record under
 * "ssoUser_<category>_<userId>" listing the keys of that user's live sessions, and each session
 * stores its UserInfo under its own loginInfoKey with the shorter loginTime expiry. Login methods
 * add a session key, cache both entries and return the UserInfo with its id replaced by a JWT of
 * the cached data; verifyToken decodes such a token and looks both entries up again. Logout does
 * not delete sessions but sets the record's status to "0", which verification treats as expired.
 * initTokenKey must run before any encode or decode so the signing values are loaded.
 */
package com.melvavio.sso.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.melvavio.base.cache.CacheManager;
import com.melvavio.base.cache.CacheService;
import com.melvavio.scube.client.ScubeClientProxy;
import com.melvavio.scube.exception.ScubeBizException;
import com.melvavio.scube.util.BeanHelper;
import com.melvavio.sso.service.LoginService;
import com.melvavio.sso.service.SSORuleService;
import com.melvavio.sso.utils.JWTUtils;
import com.melvavio.sso.utils.UUIDUtils;
import com.melvavio.sso.vo.ContextHolder;
import com.melvavio.sso.vo.SSOConstants;
import com.melvavio.sso.vo.SSOUser;
import com.melvavio.sso.vo.UserInfo;
import com.melvavio.utils.PropertiesUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 登录服务接口实现类
 */
@Service
public class LoginServiceImpl implements LoginService {

	Logger logger = LoggerFactory.getLogger(LoginServiceImpl.class);

	@Autowired
	private CacheService cacheService;

	@Autowired
	private CacheManager cacheManager;
	@Autowired
	private PropertiesUtil propertiesUtil;

	@Resource
	private SSORuleService ssoRuleService;
	/**
	 * Session expiry for each cached UserInfo; initTokenKey may overwrite it from configuration.
	 */
	private Long loginTime = Long.parseLong(SSOConstants.DEFAULT_TOKEN_MAXAGE);// 登录会话时间
	/**
	 * 10 × 365 × 24 × 60 × 60 = 315,360,000, which is ten years if the cache counts in seconds, so
	 * SSOUser records effectively do not expire.
	 */
	private long cacheTime = 10 * 365 * 24 * 60 * 60;
	// token签名关键字，
	// 调用encode、decode方法需要用到的参数
	private String tokenSign;
	// token密钥，调用encode、decode方法时使用
	private String tokenKey;
	// 跳转登录页面的url
	private String redirectLoginUrl;

	/**
	 * Id that a decoded caller token must carry to use the trusted login and forced logout paths.
	 */
	private String trustUserKey;

	/**
	 * 根据用户和机构号进行登录
	 * @param userName 用户名
	 * @param trustUserKey 受信任的调用方key
	 * @param brManagerNo 机构号
	 * @param currentAgent agent
	 */
	@Override
	public UserInfo loginByUserNameAndBrManagerNo(String userName,String trustUserKey, String brManagerNo, String currentAgent) {
		try {
			initTokenKey();
			// The key check runs after initTokenKey because it needs tokenSign, tokenKey and
			// trustUserKey, and it runs before any user lookup so an invalid key fails first.
			checkTrustUserKey(trustUserKey);
			UserInfo userInfo = new UserInfo();
			userInfo.setTlrNo(userName);
			userInfo.setBrManagerNo(brManagerNo);
			userInfo = ssoRuleService.checkLogin(userInfo, false); // 校验用户信息，校验成功,返回用户信息
			
			SSOUser ssoUser = cacheService.getObject("ssoUser_" + getCategory() + "_" + userInfo.getId(),
					new TypeReference<SSOUser>() {
					}, cacheTime, null); // 从缓存里获得用户Id的用户信息存储
			
			if (ssoUser == null) {
				ssoUser = new SSOUser();
			}
			if (ssoUser.getLoginKeys() == null) {
				ssoUser.setUserId(userInfo.getId());
				ssoUser.setLoginKeys(new ArrayList<String>());
				ssoUser.setStatus(userInfo.getStatus());
			}

			// Prefixing the User-Agent to a UUID gives each login its own session key, so logins
			// from several agents can coexist in loginKeys.
			userInfo.setLoginInfoKey(currentAgent + UUIDUtils.getUUID());

			// Pruning expired keys before ssoRuleService.login means the rule service sees only
			// sessions whose UserInfo is still cached.
			initSsoUser(ssoUser);
			userInfo = ssoRuleService.login(ssoUser, currentAgent, userInfo);
			// Status "1" reactivates a record that an earlier logout set to "0".
			ssoUser.setStatus("1");
			userInfo.setPassword(null); // 缓存和返回信息都不需要密码
			ssoUser.getLoginKeys().add(userInfo.getLoginInfoKey());

			cacheManager.putObj("ssoUser_" + getCategory() + "_" + userInfo.getId(), JSON.toJSONString(ssoUser),
					cacheTime);
			cacheManager.putObj(userInfo.getLoginInfoKey(), JSON.toJSONString(userInfo), loginTime);

			// The id is replaced only after caching, so the cache keeps the raw id while the token
			// payload carries the raw id and loginInfoKey that verifyToken uses later.
			userInfo.setId(JWTUtils.encode(tokenSign, tokenKey, JSONObject.toJSONString(userInfo)));

			return userInfo;
		} catch (ScubeBizException e) { // 登录异常返回错误信息
			// Rewrapping keeps only the error message; any other exception is logged and replaced
			// by a generic message so internal details are not returned.
			throw new ScubeBizException(e.getErrorMsg());
		} catch (Exception e) {
			logger.error("登录异常", e);
			throw new ScubeBizException("登录异常");
		}
	}

	/**
	 * 清除ssoUser中缓存已失效的登录凭证
	 * 
	 * @param ssoUser
	 *            用户信息
	 */
	private void initSsoUser(SSOUser ssoUser) {
		// Drops every session key whose cached value has expired, editing the record's list in
		// place.
		if (ssoUser != null) {
			List<String> list = ssoUser.getLoginKeys();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					String key = list.get(i);
					Object value = cacheManager.getObj(key);
					if (value == null) {
						// Decrementing after removal rechecks the same index; for keys [a, b] with
						// a expired, a is removed, i goes from 0 to -1 and back to 0, and b is
						// then checked.
						list.remove(i);
						i--;
					}
				}
			}
		}
	}

	/**
	 * 登录，将用户的相关信息存入缓存
	 * @param userInfo 用户对象
	 * @param currentAgent 当前的agent
	 */
	@Override
	public UserInfo login(UserInfo userInfo, String currentAgent) {
		try {
			initTokenKey();

			userInfo = ssoRuleService.checkLogin(userInfo, true); // 校验用户信息，校验成功,返回用户信息
			SSOUser ssoUser = cacheService.getObject("ssoUser_" + getCategory() + "_" + userInfo.getId(),
					new TypeReference<SSOUser>() {
					}, cacheTime, null); // 从缓存里获得用户Id的用户信息存储
			if (ssoUser == null) {
				ssoUser = new SSOUser();
			}
			if (ssoUser.getLoginKeys() == null) {
				ssoUser.setUserId(userInfo.getId());
				ssoUser.setLoginKeys(new ArrayList<String>());
				ssoUser.setStatus(userInfo.getStatus());
			}

			userInfo.setLoginInfoKey(currentAgent + UUIDUtils.getUUID());

			initSsoUser(ssoUser);
			userInfo = ssoRuleService.login(ssoUser, currentAgent, userInfo);
			ssoUser.setStatus("1");
			userInfo.setPassword(null); // 缓存和返回信息都不需要密码
			ssoUser.getLoginKeys().add(userInfo.getLoginInfoKey());

			cacheManager.putObj("ssoUser_" + getCategory() + "_" + userInfo.getId(), JSON.toJSONString(ssoUser),
					cacheTime);
			cacheManager.putObj(userInfo.getLoginInfoKey(), JSON.toJSONString(userInfo), loginTime);

			userInfo.setId(JWTUtils.encode(tokenSign, tokenKey, JSONObject.toJSONString(userInfo)));

			return userInfo;
		} catch (ScubeBizException e) { // 登录异常返回错误信息
			throw new ScubeBizException(e.getErrorMsg());
		} catch (Exception e) {
			logger.error("登录异常", e);
			throw new ScubeBizException("登录异常");
		}
	}

	/**
	 * 检验,并查询用户的信息
	 * 
	 * @param cacheKey
	 *            用户token
	 * @param uri
	 *            uri
	 * @return 数据信息
	 */
	@Override
	public Map<String, String> verifyToken(String cacheKey, String uri) {

		// Returns a map with code "1" and user data when the token and request are accepted, or
		// code "0" with a message otherwise; redirectLoginUrl is present in both cases.
		Map<String, String> map = new HashMap<String, String>();
		try {
			initTokenKey();
			map.put("redirectLoginUrl", redirectLoginUrl);
			UserInfo param_user = JSONObject.parseObject(
					JWTUtils.decode(tokenSign, tokenKey, cacheKey),
					UserInfo.class);

			verifyUser(map, param_user, getCategory());

			// A code of "0" from verifyUser returns at once without checking the request or
			// logging out.
			if ("0".equals(String.valueOf(map.get("code")))) {
				return map;
			}
			// 校验请求，不通过则登出
			map.put("code", "1");
			map = ssoRuleService.checkRequest(map, uri);
			// When the rule service rejects the request, logout acts on the user in ContextHolder,
			// not on the user decoded from the token.
			if (!"1".equals(map.get("code"))) {
				logout();
			}
		} catch (ScubeBizException e) {
			// 表明是解析用户失败 或则用户过期等原因
			logger.error("认证失败227", e);
			map = new HashMap<String, String>();
			map.put("redirectLoginUrl", redirectLoginUrl);
			// 用户登出
			map.put("code", "0");
			map.put("message",
					e.getErrorMsg());
			logout();
		} catch (Exception e) {
			// 表明是解析用户失败 或则用户过期等原因
			logger.error("登录超时,需重新登录", e);
			// Other failures, such as a token that cannot be decoded, report a timeout but do not
			// call logout.
			map = new HashMap<String, String>();
			map.put("redirectLoginUrl", redirectLoginUrl);
			map.put("code", "0");
			map.put("message", "登陆超时,请重新登录");
		}
		return map;
	}

	private void verifyUser(Map<String, String> map, UserInfo mem_user, String category) {
		// The id decoded from the token is the raw user id, because the login methods encode
		// UserInfo before replacing its id.
		SSOUser ssoUser = cacheService.getObject("ssoUser_" + category + "_" + mem_user.getId(),
				new TypeReference<SSOUser>() {
				}, cacheTime, null);

		if (ssoUser == null || "0".equals(ssoUser.getStatus())) {
			map.put("code", "0");
			map.put("message", "登录超时,请重新登录");
			logger.error("登录超时,从缓存里取出的user[{}]", ssoUser);
			return;
		}

		// The record maps the token's loginInfoKey to the cache key of the session; a blank result
		// means the session is not listed.
		String userKey = ssoUser.getUserInfo(mem_user.getLoginInfoKey());

		if (StringUtils.isNotBlank(userKey)) {
			UserInfo userInfo = cacheService.getObject(userKey, new TypeReference<UserInfo>() {
			}, cacheTime, null);
			if (userInfo != null) {
				map.put(ContextHolder.scube_UserInfo, JSONObject.toJSONString(userInfo));
				map.put(ContextHolder.scube_UserId, userInfo.getId());
				map.put("code", "1");
				// Rewriting the session entry with loginTime extends the session on every
				// successful verification.
				cacheManager.putObj(userKey, JSON.toJSONString(userInfo), loginTime);
				// 记录上次刷新登录状态的时间，为空时按当前时间减去五分钟处理，超过五分钟则需要刷新登录状态
				Object lastRefreshTime = cacheManager.getObj("ssoUser_" + category + "_" + mem_user.getId() + "_time");
				// Without a stored time, preTime is set exactly five minutes back, so the
				// comparison below yields true and the first check always asks for a status
				// refresh.
				long preTime = 0;
				long now = new Date().getTime();
				if (lastRefreshTime == null) {
					preTime = now - 5 * 60 * 1000;
				} else if (lastRefreshTime instanceof String) {
					try {
						preTime = Long.parseLong(String.valueOf(lastRefreshTime));
					} catch (Exception e) {
						preTime = now - 5 * 60 * 1000;
					}
				} else {
					// The cache can return the stored time as text or as a number, so both forms
					// are handled.
					preTime = (Long) lastRefreshTime;
				}
				// Example: a refresh 4 minutes ago gives 240,000 ms, below 300,000, so "false";
				// after 5 minutes or more it is "true" and the time is reset to now.
				if (now - preTime >= 5 * 60 * 1000) {
					map.put("updateLoginStatus", "true");
					cacheManager.putObj("ssoUser_" + category + "_" + mem_user.getId() + "_time", now, loginTime);
				} else {
					map.put("updateLoginStatus", "false");
				}
				return;
			}

		}

		map.put("code", "0");
		map.put("message", "登录超时,请重新登录");
		logger.error("登录超时,ssoUser存储信息为空");

	}

	/**
	 * The token must decode to a UserInfo whose id equals the configured trustUserKey; a blank
	 * token, an undecodable token or another id are all rejected.
	 */
	private void checkTrustUserKey(String token) {
		if (StringUtils.isBlank(token)) {
			throw new ScubeBizException("key不能为空");
		}
		UserInfo key_user = JSONObject.parseObject(JWTUtils.decode(tokenSign, tokenKey, token),
				UserInfo.class);
		if(key_user == null) {
			throw new ScubeBizException("key不合法");
		}
		if (!trustUserKey.equals(key_user.getId())) {
			throw new ScubeBizException("权限不足");
		}
	}
	/**
	 * 强制登出，只允许受信任的调用方(trustUserKey)调用
	 * @param userInfo 用户信息
	 */
	public void adminLogout(UserInfo userInfo) {
		initTokenKey();
		UserInfo caller = ContextHolder.getUserInfo();
		// The caller is whoever ContextHolder holds for this request, so its id must equal the
		// configured trustUserKey for the forced logout to proceed.
		if (null == caller || !StringUtils.equals(trustUserKey, caller.getId())) {
			throw new ScubeBizException("权限不足");
		}
		String category = getCategory();
		if (null != userInfo) {
			ssoRuleService.logout(userInfo.getId());

			if (null != userInfo.getId()) {

				SSOUser ssoUser = cacheService.getObject("ssoUser_" + category + "_" + userInfo.getId(),
						new TypeReference<SSOUser>() {
						}, cacheTime, null);// 获取登录用户存储信息

				if (null == ssoUser) {
					return;
				}
				// Status "0" makes verifyUser and checkUserLogin treat every session of this user
				// as logged out while leaving the record and its keys cached.
				ssoUser.setStatus("0");
				cacheManager.putObj("ssoUser_" + category + "_" + userInfo.getId(), JSON.toJSONString(ssoUser),
						cacheTime);
			}
		}
	}

	/**
	 * 登出，将缓存中用户的登录状态置为失效
	 */
	@Override
	public void logout() {
		// ContextHolder supplies the user; with none present the method does nothing.
		UserInfo userInfo = ContextHolder.getUserInfo();

		String category = getCategory();

		if (null != userInfo) {
			ssoRuleService.logout(userInfo.getId());

			if (null != userInfo.getId()) {
				SSOUser ssoUser = cacheService.getObject("ssoUser_" + category + "_" + userInfo.getId(),
						new TypeReference<SSOUser>() {
						}, cacheTime, null);// 获取登录用户存储信息
				if (null == ssoUser) {
					return;
				}
				ssoUser.setStatus("0");
				cacheManager.putObj("ssoUser_" + category + "_" + userInfo.getId(), JSON.toJSONString(ssoUser),
						cacheTime);

			}
		}
	}

	/**
	 * 从缓存中取出用户的登录信息，判断用户是否已登录
	 * 
	 * @param userId
	 *            用户ID
	 * @return 存在 / 不存在
	 */
	public boolean checkUserLogin(String userId) {
		// Returns true once any listed session key resolves to a cached UserInfo and false for a
		// missing record, status "0" or an empty key list.
		String category = getCategory();
		SSOUser ssoUser = cacheService.getObject("ssoUser_" + category + "_" + userId,
				new TypeReference<SSOUser>() {
				}, cacheTime, null);// 获取登录用户存储信息
		if (ssoUser == null || "0".equals(ssoUser.getStatus())) {
			return false;
		}
		List<String> keys = ssoUser.getLoginKeys();
		if (keys == null || keys.size() == 0) {
			return false;
		}
		for (int i = 0; i < keys.size(); i++) {
			String key = ssoUser.getUserInfo(keys.get(i));
			if (!StringUtils.isBlank(key)) {
				UserInfo userInfo = cacheService.getObject(keys.get(i), new TypeReference<UserInfo>() {
				}, cacheTime, null);
				if (userInfo != null) {
					return true;
				}
			}
		}
		return false;
	}

	public String getCategory() {
		// The "&" prefix makes Spring return the factory bean itself, a ScubeClientProxy, instead
		// of the service it produces.
		ScubeClientProxy proxy = (ScubeClientProxy) BeanHelper.getCtx().getBean("&ssoRuleService");
		String category = proxy.getCategory();
		if (category == null) {
			// A null category becomes empty, giving cache keys of the form "ssoUser__<userId>".
			category = "";
		}
		return category;
	}

	// 初始化tokenKey
	private synchronized void initTokenKey() {
		// Runs the loading only while tokenSign is blank; synchronization keeps concurrent first
		// calls from loading at the same time.
		if (StringUtils.isBlank(tokenSign)) {
			Map<String, String> map = ssoRuleService.initData();
			tokenSign = map.get("tokenSign");
			tokenKey = map.get("tokenKey");
			trustUserKey = map.get("trustUserKey");
			// Properties redirectLoginUrl and maxAge take precedence over the values from
			// ssoRuleService.initData.
			if (StringUtils.isBlank(propertiesUtil.getProperty("redirectLoginUrl"))) {
				redirectLoginUrl = map.get("redirectLoginUrl");
			} else {
				redirectLoginUrl = propertiesUtil.getProperty("redirectLoginUrl");
			}
			String temploginTime = null;
			if (StringUtils.isBlank(propertiesUtil.getProperty("maxAge"))) {
				temploginTime = map.get("loginTime");
			} else {
				temploginTime = propertiesUtil.getProperty("maxAge");
			}
			// If neither source gives a session time, the default constant is used; a non-numeric
			// value throws during parsing.
			if (StringUtils.isBlank(temploginTime)) {
				loginTime = Long.parseLong(SSOConstants.DEFAULT_TOKEN_MAXAGE);
			} else {
				loginTime = Long.parseLong(temploginTime);
			}
		}
	}

}
