/*
 * Stand-in (stubs/) for the remote SSO rule server behind SSORuleService, which is not to be had
 * here. It checks logins against the users of sso-rule-data.json and hands over the token
 * settings kept there; ScubeClientProxy hands it out as the bean ssoRuleService.
 */
package com.melvavio.sso.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvavio.scube.exception.ScubeBizException;
import com.melvavio.sso.service.SSORuleService;
import com.melvavio.sso.vo.SSOUser;
import com.melvavio.sso.vo.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class LocalSSORuleService implements SSORuleService {

	private final JSONObject data;

	public LocalSSORuleService() throws IOException {
		InputStream in = LocalSSORuleService.class.getResourceAsStream("/sso-rule-data.json");
		try {
			data = JSON.parseObject(in, JSONObject.class);
		} finally {
			in.close();
		}
	}

	/**
	 * @return a new copy of the stored user, so the caller may change it
	 */
	@Override
	public UserInfo checkLogin(UserInfo userInfo, Boolean checkPassword) {
		JSONObject user = data.getJSONObject("users").getJSONObject(userInfo.getTlrNo());
		if (user == null) {
			throw new ScubeBizException("用户不存在");
		}
		if (Boolean.TRUE.equals(checkPassword)) {
			if (!user.getString("password").equals(userInfo.getPassword())) {
				throw new ScubeBizException("密码错误");
			}
		} else if (!user.getString("brManagerNo").equals(userInfo.getBrManagerNo())) {
			throw new ScubeBizException("机构号不正确");
		}
		return user.toJavaObject(UserInfo.class);
	}

	@Override
	public UserInfo login(SSOUser ssoUser, String currentAgent, UserInfo userInfo) {
		return userInfo;
	}

	/**
	 * Every signed-in user may reach every URI, so the map goes back as it came.
	 */
	@Override
	public Map<String, String> checkRequest(Map<String, String> map, String uri) {
		return map;
	}

	/**
	 * The sessions live in the caller's cache; the rule server keeps nothing of its own.
	 */
	@Override
	public void logout(String userId) {
	}

	@Override
	public Map<String, String> initData() {
		JSONObject config = data.getJSONObject("config");
		Map<String, String> map = new HashMap<String, String>();
		for (String key : config.keySet()) {
			map.put(key, config.getString(key));
		}
		return map;
	}
}
