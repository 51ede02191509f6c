/*
 * Contract for the rules behind login: checking credentials (with password checking optional),
 * creating a login for an SSOUser, checking a request map against a URI, logging a user out by id
 * and loading initial data.
 */
package com.melvavio.sso.service;

import com.melvavio.scube.server.annotation.ScubeParam;
import com.melvavio.sso.vo.SSOUser;
import com.melvavio.sso.vo.UserInfo;

import java.util.Map;

public interface SSORuleService {

	public UserInfo checkLogin(@ScubeParam("userInfo") UserInfo userInfo, @ScubeParam("checkPassword")Boolean checkPassword);

	public UserInfo login(@ScubeParam("ssoUser") SSOUser ssoUser, @ScubeParam("currentAgent") String currentAgent,
			@ScubeParam("userInfo") UserInfo userInfo);

	/**
	 * Receives and returns string maps keyed per request, judged against the given URI.
	 */
	public Map<String, String> checkRequest(@ScubeParam("map") Map<String, String> map, @ScubeParam("uri") String uri);

	public void logout(@ScubeParam("userId") String userId);
	
	public Map<String, String> initData();
}
