/*
 * Exposes the single sign-on endpoints for login, trusted login by user name and branch manager
 * number, logout and forced logout, each returning a QueryTable envelope. Request handlers read
 * the JSON body through initLoginParams, delegate to LoginServiceImpl, and wrap the outcome with
 * buildQueryTable as "SUC" with the serialized UserInfo or "EXP" with a message. When a request
 * attribute marks the token type as cookie, writeCookie also sets a cookie carrying the returned
 * id, which the service has already replaced with a signed token. Request attributes tokenType,
 * tokenKey, domain and maxAge must be set before these handlers run for the cookie path to work.
 */
package com.melvavio.sso.controller;

import com.alibaba.fastjson.JSONObject;
import com.melvavio.scube.exception.ScubeBizException;
import com.melvavio.sso.service.impl.LoginServiceImpl;
import com.melvavio.sso.vo.QueryTable;
import com.melvavio.sso.vo.UserInfo;

import java.io.BufferedReader;

import javax.annotation.Resource;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * sso单点登录
 */
@Controller
public class SSOController {

	private static final Logger logger = LoggerFactory.getLogger(SSOController.class);
	@Resource
	private LoginServiceImpl loginService;

	/**
	 * Business errors pass their own message to the client, while any other exception is logged
	 * and reported with a generic login failure text.
	 */
	@RequestMapping(value = "/loginService/login", produces = "application/json")
	@ResponseBody
	public QueryTable login(HttpServletRequest request, HttpServletResponse response) {
		QueryTable result = null;
		try {
			String currentAgent = request.getHeader("User-Agent");
			UserInfo userInfo = new UserInfo();

			initLoginParams(request, userInfo);

			userInfo = loginService.login(userInfo, currentAgent);

			// The cookie is written only after a successful login, so a failed login never sets
			// one.
			Object tokenType = request.getAttribute("tokenType");
			if (tokenType != null && "cookie".equals(tokenType)) {
				writeCookie(userInfo.getId(), request, response);
			}

			// userInfo.getId() at this point is the token produced by the service, not the raw
			// user id.
			result = buildQueryTable("SUC", JSONObject.toJSONString(userInfo));
		} catch (ScubeBizException e) {
			result = buildQueryTable("EXP", e.getMessage());
		} catch (Exception e) {
			logger.error("sso登录异常", e);
			result = buildQueryTable("EXP", "登录异常");
		}
		return result;
	}

	/**
	 * 根据员工和机构查询登录
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/loginService/loginByUserNameAndBrManagerNo", produces = "application/json")
	@ResponseBody
	public QueryTable loginByUserNameAndBrManagerNo(HttpServletRequest request, HttpServletResponse response) {
		QueryTable result = null;
		try {
			String currentAgent = request.getHeader("User-Agent");
			UserInfo userInfo = new UserInfo();

			// The trust key comes back from the body parser because UserInfo has no field for it;
			// the service checks it before looking up the user.
			String trustUserKey = initLoginParams(request, userInfo);
			userInfo = loginService.loginByUserNameAndBrManagerNo(userInfo.getTlrNo(),trustUserKey,userInfo.getBrManagerNo(), currentAgent);

			Object tokenType = request.getAttribute("tokenType");
			if (tokenType != null && "cookie".equals(tokenType)) {
				writeCookie(userInfo.getId(), request, response);
			}

			result = buildQueryTable("SUC", JSONObject.toJSONString(userInfo));
		} catch (ScubeBizException e) {
			result = buildQueryTable("EXP", e.getMessage());
		} catch (Exception e) {
			logger.error("sso登录异常", e);
			result = buildQueryTable("EXP", "登录异常");
		}
		return result;
	}

	@RequestMapping(value = "/loginService/logout", produces = "application/json")
	@ResponseBody
	public QueryTable logout() {
		QueryTable result = null;
		try {
			loginService.logout();
			result = buildQueryTable("SUC", "成功");
		} catch (ScubeBizException e) {
			result = buildQueryTable("EXP", e.getMessage());
		} catch (Exception e) {
			logger.error("sso登出异常", e);
			result = buildQueryTable("EXP", "登出异常");
		}
		return result;
	}
	/**
	 * 强制登出
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/loginService/adminLogout", produces = "application/json")
	@ResponseBody
	public QueryTable adminLogout(HttpServletRequest request, HttpServletResponse response) {
		// Only the id parsed from the body identifies the target user, yet the parser still
		// rejects a body without tlrNo.
		QueryTable result = null;
		try {
			UserInfo userInfo = new UserInfo();
			
			initLoginParams(request, userInfo);
			
			loginService.adminLogout(userInfo);
			result = buildQueryTable("SUC", "成功");
		} catch (ScubeBizException e) {
			result = buildQueryTable("EXP", e.getMessage());
		} catch (Exception e) {
			logger.error("强制登出异常", e);
			result = buildQueryTable("EXP", "强制登出异常");
		}
		return result;
	}
	
	
	/**
	 * sso登录跳转
	 * 
	 * @param request
	 * @param response
	 * @param userInfo 登录参数对象
	 * @return
	 */
	public QueryTable SSOlogin(HttpServletRequest request, HttpServletResponse response, UserInfo userInfo) {
		// Has no request mapping and takes an already filled UserInfo, so other code can reuse the
		// login and cookie steps without parsing a request body.
		QueryTable result = null;
		try {
			String currentAgent = request.getHeader("User-Agent");

			userInfo = loginService.login(userInfo, currentAgent);

			Object tokenType = request.getAttribute("tokenType");
			if (tokenType != null && "cookie".equals(tokenType)) {
				writeCookie(userInfo.getId(), request, response);
			}

			result = buildQueryTable("SUC", JSONObject.toJSONString(userInfo));
		} catch (ScubeBizException e) {
			result = buildQueryTable("EXP", e.getMessage());
		} catch (Exception e) {
			logger.error("sso登录异常", e);
			result = buildQueryTable("EXP", "登录异常");
		}
		return result;
	}

	/**
	 * On "SUC" the string goes into the body data, otherwise into the header error message after
	 * an attempt to pull error_message out of embedded JSON.
	 */
	private QueryTable buildQueryTable(String errorCode, String jsonString) {
		QueryTable result = new QueryTable();
		result.getScubeHeader().setErrorCode(errorCode);
		if ("SUC".equals(errorCode)) {
			result.getScubeBody().getContextData().setData(jsonString);
		} else {
			// Example: a message {"error_message":"用户不存在"} parses to a JSONObject and becomes
			// 用户不存在; if the key is absent the message becomes null, and a parse failure leaves the
			// original text.
			if (jsonString != null && jsonString.indexOf("{") >= 0) {
				try {
					// Removing the quotes around nested braces turns a JSON object stored as a
					// string value into a real nested object before parsing.
					Object obj = JSONObject.parse(jsonString.replaceAll("\"\\{", "{").replaceAll("}\"", "}"));
					if (obj instanceof JSONObject) {
						jsonString = ((JSONObject) obj).getString("error_message");

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			result.getScubeHeader().setErrorMsg(jsonString);
		}
		return result;
	}
	/**
	 * 初始化登录参数
	 * @param request 请求
	 * @param userInfo 登录参数对象
	 * @return trustUserKey
	 */
	private String initLoginParams(HttpServletRequest request, UserInfo userInfo) {
		// Returns the trustUserKey and fills tlrNo, password, id and brManagerNo from
		// queryTable.scubeBody.contextData.data.userInfo in the request body.
		String jsonAll = "";
		JSONObject obj = null;
		try {
			BufferedReader br = request.getReader();
			String tmp = "";
			while ((tmp = br.readLine()) != null) {
				// Lines are joined with no separator, which JSON parsing tolerates because line
				// breaks are only whitespace.
				jsonAll += tmp;
			}
			obj = JSONObject.parseObject(jsonAll);
		} catch (Exception e) {
			throw new ScubeBizException("参数解析异常");
		}
		
		// This chain is outside a try block, so a missing intermediate object throws a null
		// pointer error that callers report as the generic failure.
		JSONObject user = obj.getJSONObject("queryTable").getJSONObject("scubeBody").getJSONObject("contextData").getJSONObject("data").getJSONObject("userInfo");
		if(null == user){
			throw new ScubeBizException("请输入用户名");
		}
		// A blank tlrNo is rejected with the same message as a missing userInfo object.
		if(StringUtils.isBlank(user.getString("tlrNo"))){
			throw new ScubeBizException("请输入用户名");
		}
		try {
			
			userInfo.setTlrNo(obj.getJSONObject("queryTable").getJSONObject("scubeBody").getJSONObject("contextData")
					.getJSONObject("data").getJSONObject("userInfo").getString("tlrNo"));
			userInfo.setPassword(obj.getJSONObject("queryTable").getJSONObject("scubeBody").getJSONObject("contextData")
					.getJSONObject("data").getJSONObject("userInfo").getString("password"));
			userInfo.setId(obj.getJSONObject("queryTable").getJSONObject("scubeBody").getJSONObject("contextData")
					.getJSONObject("data").getJSONObject("userInfo").getString("id"));
			userInfo.setBrManagerNo(obj.getJSONObject("queryTable").getJSONObject("scubeBody").getJSONObject("contextData")
					.getJSONObject("data").getJSONObject("userInfo").getString("brManagerNo"));
			return obj.getJSONObject("queryTable").getJSONObject("scubeBody").getJSONObject("contextData")
				.getJSONObject("data").getJSONObject("userInfo").getString("trustUserKey");
		} catch (Exception e) {
			throw new ScubeBizException("参数解析异常");
		}
	}

	private void writeCookie(String cookieValue, HttpServletRequest request, HttpServletResponse response) {
		// tokenKey, domain and maxAge come from request attributes; an absent attribute becomes
		// the text "null" through String.valueOf.
		Cookie cookie = new Cookie(String.valueOf(request.getAttribute("tokenKey")), cookieValue);
		cookie.setDomain(String.valueOf(request.getAttribute("domain")));
		// A maxAge that is not an integer throws here, after the login has already been cached,
		// and the caller reports it as a generic failure.
		cookie.setMaxAge(Integer.parseInt(String.valueOf(request.getAttribute("maxAge"))));
		cookie.setPath("/");
		response.addCookie(cookie);
	}
}
