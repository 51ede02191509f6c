/*
 * Spring MVC interceptor that runs before each handler to check the caller's login token. It adds
 * CORS headers and stops OPTIONS requests, then reads the token: from a cookie when the configured
 * tokenType is "cookie", otherwise from the Authorization header or parameter. It passes the token
 * and the context-relative path to LoginService.verifyToken. On success it copies every returned
 * entry into ContextUtil. A missing token, a result code of "0" or any exception goes to
 * set401Response, which redirects or writes a JSON 401 unless skipAll exempts the request.
 * Settings are read through PropertiesUtil on each call.
 */
package com.melvavio.sso.interceptors;

import com.alibaba.fastjson.JSON;
import com.melvavio.scube.util.ContextUtil;
import com.melvavio.sso.service.LoginService;
import com.melvavio.sso.vo.SSOConstants;
import com.melvavio.utils.PropertiesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 *
 *@description 登陆验证拦截器
 */


public class LoginVerifyInterceptor extends HandlerInterceptorAdapter {
	Logger logger = LoggerFactory.getLogger(LoginVerifyInterceptor.class);

	@Autowired
	private LoginService loginService;

	@Autowired
	private PropertiesUtil propertiesUtil;

	@SuppressWarnings("null")
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		try {
			long start = System.currentTimeMillis();

			/** 跨域响应头 **/
			response.addHeader("Access-Control-Allow-Origin", "*");
			response.addHeader("Access-Control-Allow-Methods", "*");
			response.addHeader("Access-Control-Max-Age", "100");
			response.addHeader("Access-Control-Allow-Headers", "content-type,x-requested-with,authorization");
			response.addHeader("Access-Control-Allow-Credentials", "false");
			// Preflight requests get only the CORS headers and return false, so the handler never
			// runs for them.
			if (request.getMethod().equals("OPTIONS"))
				return false;
			String tokenType = getTokenType();
			// In cookie mode this also re-sends the token cookie with a fresh max age, even if
			// verification then fails.
			initToken(request, tokenType, response);

			String currentUrl = getRequestUri(request);
			String cacheKey = getCacheKey(tokenType, currentUrl, request);

			// 保持登陆ip
			ContextUtil.put("last_login_ip", request.getRemoteAddr());
			// Covers a token cookie or header that is absent, blank or the literal text "null".
			if ("null".equals(cacheKey) || StringUtils.isBlank(cacheKey)) {
				return set401Response(request, response, "", null);
			}
			Map<String, String> map = loginService.verifyToken(cacheKey, currentUrl);
			long end = System.currentTimeMillis();
			logger.debug("验证总花费时间{}ms", end - start);
			// Only the code "0" counts as failure; any other code, including a missing one (which
			// String.valueOf turns into "null"), is treated as a valid login.
			if ("0".equals(String.valueOf(map.get("code")))) {
				return set401Response(request, response, String.valueOf(map.get("message")),
						String.valueOf(map.get("redirectLoginUrl")));
			} else {
				// 如果用户已存在，则，通过缓存拿到用户信息放入上下文
				Iterator<String> it = map.keySet().iterator();
				ContextUtil.removeAll();
				// The IP is put again after removeAll so it sits in the context alongside the
				// values returned by verifyToken.
				ContextUtil.put("last_login_ip", request.getRemoteAddr());

				while (it.hasNext()) {
					String k = it.next();
					ContextUtil.put(k, map.get(k));
				}
				long end2 = System.currentTimeMillis();
				logger.debug("拦截总花费时间{}ms", end2 - start);
				return true;
			}
		} catch (Exception e) {
			logger.error("认证异常：", e);

			// Any exception, such as a null result map or a bad maxAge number, ends here and is
			// answered as an authentication failure.
			return set401Response(request, response, "认证失败,请重新登录", null);
		}
	}

	/**
	 * 初始化token相关的请求属性，并刷新token cookie的有效期
	 * 
	 * @param request
	 * @param tokenType
	 * @param response
	 */
	private void initToken(HttpServletRequest request, String tokenType, HttpServletResponse response) {
		// 如果是cookie方式
		if ("cookie".equals(tokenType)) {

			String url = request.getRequestURL().toString(); // 获得项目的绝对路径

			String uri = request.getRequestURI(); // 获得项目内资源的相对路径(名称)

			url = url.substring(0, url.indexOf(uri)).split("/")[2].split(":")[0];
			String[] temp = url.split("\\.");
			String domain = null;
			// IP地址或无点号的主机名直接作为domain
			if (temp.length < 2 || temp[temp.length - 1].matches("[0-9]{1,3}"))
				domain = url;
			else {
				// Keeps the last two labels, so "app.example.com" becomes "example.com".
				domain = temp[temp.length - 2] + "." + temp[temp.length - 1];
			}
			request.setAttribute("domain", domain);// 设置domain
			request.setAttribute("tokenType", tokenType);// 设置获取token方式

			String tokenName = propertiesUtil.getProperty("tokenName");
			if (StringUtils.isBlank(tokenName))
				tokenName = "Authorization";
			request.setAttribute("tokenKey", tokenName); // 设置获取token名称

			String maxAge = propertiesUtil.getProperty("maxAge");
			if (StringUtils.isBlank(maxAge))
				maxAge = SSOConstants.DEFAULT_TOKEN_MAXAGE;
			request.setAttribute("maxAge", maxAge);// 设置maxage 默认cookie过期时间

			// 刷新token cookie的过期时间
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) { // 遍历cookie
					// Every cookie with the token name is re-sent, not just the first.
					if (cookies[i].getName().equals(tokenName)) {
						// 获取Cookie
						Cookie cookie = cookies[i];
						// 修改Cookie的时间
						cookie.setMaxAge(Integer.parseInt(maxAge)); // 以秒为单位
						// 修改Cookie的路径
						cookie.setPath("/"); // 加上"/"代表在项目根路径下有效,不加代表在当前目录下有效
						// 回写
						response.addCookie(cookie);
					}
				}
			}
		}

	}

	/**
	 * 获取key值
	 * 
	 * @param tokenType
	 * @param currentUrl
	 * @param request
	 * @return
	 */
	private String getCacheKey(String tokenType, String currentUrl, HttpServletRequest request) {
		// 如果是cookie方式
		if ("cookie".equals(tokenType)) {
			// 从cookie中获取token
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {// 遍历cookie
					// The token name falls back to "Authorization" exactly as in initToken, so
					// both methods look at the same cookie.
					String tokenName = propertiesUtil.getProperty("tokenName");
					if (StringUtils.isBlank(tokenName))
						tokenName = "Authorization";
					if (cookies[i].getName().equals(tokenName)) {
						// The first matching cookie wins.
						return cookies[i].getValue();
					}
				}
			}
			return null;
		} else {
			// 如果是参数传递方式则判断是否为免参数传递
			String[] urls = propertiesUtil.getProperty("AuthorizationFromParamsUrl").split(",");
			if (urls.length > 0) {
				for (String s : urls) {
					if (currentUrl.equals(s)) {
						return request.getParameter("Authorization");
					}
				}
			}
			// Outside cookie mode the header name is fixed at "Authorization" and ignores
			// tokenName.
			return request.getHeader("Authorization");
		}
	}

	/**
	 * 获取token方式
	 * 
	 * @return
	 */
	private String getTokenType() {
		String tokenType = propertiesUtil.getProperty("tokenType");
		// Only the value "cookie" is recognised; anything else, including no value, selects
		// header/parameter mode.
		if (StringUtils.isNotBlank(tokenType) && "cookie".equals(tokenType))
			return tokenType;
		else {
			return "";
		}
	}

	/**
	 * 设置401返回值
	 * 
	 * @param request
	 * @param response
	 * @param message
	 * @param redirecturl
	 * @return
	 */
	private boolean set401Response(HttpServletRequest request, HttpServletResponse response, String message,
			String redirecturl) {
		try {
			// 获取uri
			String currentUrl = getRequestUri(request);
			// An exempted request is let through (true) even though authentication failed.
			if (skipAll(request, currentUrl))
				return true;
			// 获取登陆url
			String configUrl = propertiesUtil.getProperty("redirectLoginUrl");
			// 获取跳转属性--可能null
			String autoRedirectPage = propertiesUtil.getProperty("autoRedirectPage");
			// A configured redirectLoginUrl takes priority over the one returned by verifyToken.
			if (StringUtils.isBlank(configUrl) && StringUtils.isNotBlank(redirecturl)) {
				configUrl = redirecturl;
			}
			// 如果是页面请求
			if (StringUtils.isNotBlank(configUrl) && !isAjaxRequest(request) && StringUtils.isNotBlank(autoRedirectPage)
					&& Boolean.valueOf(autoRedirectPage)) {
				configUrl += "?fromUrl=" + request.getRequestURL();
				response.setStatus(302);
				response.sendRedirect(configUrl);
			} else {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("redirectLoginUrl", configUrl);
				map.put("message", message);
				response.setStatus(401);
				response.setContentType("text/html;utf-8");
				response.setCharacterEncoding("utf-8");
				response.getWriter().write(JSON.toJSONString(map));
				response.flushBuffer();
			}
		} catch (IOException e) {
			logger.error("设置401异常", e);
		}
		// After a redirect, a 401 body or a write failure, the request is always stopped.
		return false;
	}

	/**
	 * 获取uri
	 * 
	 * @param request
	 * @return
	 */
	private String getRequestUri(HttpServletRequest request) {
		// For example "/ctx/user/list.htm" with context "/ctx" gives "/user/list".
		String url = request.getRequestURI();
		String root = request.getContextPath();
		if (StringUtils.isNotBlank(root)) {
			url = url.substring(root.length());
		}
		// Cuts at the first dot after position 0, so "/a.b/c.htm" becomes "/a".
		if (url.indexOf(".") > 0) {
			url = url.substring(0, url.indexOf("."));
		}
		return url;
	}

	/*
	 * 完全跳过权限检查
	 */
	private boolean skipAll(HttpServletRequest request, String currentUrl) {
		String url = request.getRequestURI();
		int index = url.indexOf("?");
		if (index > 0) {
			url = url.substring(0, index);
		}
		// Only URIs ending in ".htm" can be refused; for any other path a failed check lets the
		// request proceed.
		if (!url.endsWith(".htm")) {
			return true;
		}
		// skipUrls is a comma-separated list of patterns handled by checkMatch.
		String[] urls = propertiesUtil.getProperty("skipUrls").split(",");
		return checkMatch(currentUrl, urls);
	}
	private static boolean checkMatch(String path, String[] rules) {
		
		if(rules==null)
			return false;
		if(StringUtils.isBlank(path))
			return false;
		for (int i = 0; i < rules.length;) {
			String rule = rules[i++];
			rule = rule.replaceAll("\\*\\*", "[a-zA-Z0-9_\\\\-\\\\/]{0,}")
					.replaceAll("\\*", "[a-zA-Z0-9_\\\\-]{0,}");
			if (path.matches(rule))
				return true;
		}
		return false;
	}
	 /**
     * 判断是否是ajax请求
     * @param req
     * @return
     */
	public boolean isAjaxRequest(HttpServletRequest req){
        // Treated as AJAX when X-Requested-With is "XMLHttpRequest" either as a header or as a
        // request parameter.
        String reqType = req.getHeader("X-Requested-With");
        if("XMLHttpRequest".equals(reqType))return true;
        if(StringUtils.equals("XMLHttpRequest", req.getParameter("X-Requested-With"))){
        	return true;
        }
        return false;
	}
	
}
