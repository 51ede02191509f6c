/*
 * Runs the login flow end to end through MockMvc: the controller's QueryTable replies, the
 * interceptor's 401 and 302 answers, and the cached sessions that checkUserLogin reads. Most tests
 * first log in with token(), which pulls the id out of the login reply, then send that token back
 * by header, cookie or parameter. configure() overrides sso.properties entries for one test, and
 * the @After hook calls it with no pairs so the next test sees the file values. SessionExpiryTest
 * reuses the static helpers token, perform and json.
 */
package com.melvavio.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvavio.base.cache.CacheService;
import com.melvavio.sso.service.LoginService;
import com.melvavio.sso.service.SSORuleService;
import com.melvavio.sso.utils.JWTUtils;
import com.melvavio.sso.vo.ContextHolder;
import com.melvavio.utils.BeanLoad;
import com.melvavio.utils.PropertiesUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The jobs of the app as spring-sso.xml joins them: controller, interceptor, service, cache.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:spring-sso.xml")
public class SSOJobsTest {

	@Autowired
	private WebApplicationContext wac;
	@Autowired
	private PropertiesUtil propertiesUtil;
	@Autowired
	private LoginService loginService;
	@Autowired
	private SSORuleService ssoRuleService;

	private MockMvc mvc;

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}

	@After
	public void restoreProperties() {
		// With no pairs the override set is empty, so after reload the values come from the files
		// again and one test's settings never reach the next.
		configure();
	}

	/** Overrides properties of config/sso.properties until the next call. */
	private void configure(String... keyValues) {
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			p.setProperty(keyValues[i], keyValues[i + 1]);
		}
		propertiesUtil.setLocalOverride(true);
		propertiesUtil.setProperties(p);
		propertiesUtil.reload();
	}

	static String body(String userInfo) {
		// userInfo is pasted in raw, not quoted, under queryTable.scubeBody.contextData.data, so
		// it must itself be a JSON object such as {"tlrNo":"x"}.
		return "{\"queryTable\":{\"scubeBody\":{\"contextData\":{\"data\":{\"userInfo\":" + userInfo + "}}}}}";
	}

	static MockHttpServletRequestBuilder login(String userInfo) {
		return post("/loginService/login.htm").header("User-Agent", "junit").content(body(userInfo));
	}

	static MockHttpServletResponse perform(MockMvc mvc, RequestBuilder request) throws Exception {
		return mvc.perform(request).andReturn().getResponse();
	}

	static JSONObject json(MockHttpServletResponse response) {
		// Reads the bytes as UTF-8 itself instead of relying on the response's declared encoding,
		// so the Chinese messages compare equal.
		return JSON.parseObject(new String(response.getContentAsByteArray(), StandardCharsets.UTF_8));
	}

	/** @return the header of the QueryTable answer, with the data added under "data" */
	private JSONObject answer(RequestBuilder request) throws Exception {
		// The reply puts its result in scubeBody.contextData.data as a JSON string beside
		// scubeHeader; copying that string into the header lets a test read errorCode, errorMsg
		// and data from one object, and parse data again when it holds a user.
		JSONObject table = json(perform(mvc, request));
		JSONObject header = table.getJSONObject("scubeHeader");
		header.put("data", table.getJSONObject("scubeBody").getJSONObject("contextData").getString("data"));
		return header;
	}

	static String token(MockMvc mvc, String tlrNo, String password) throws Exception {
		JSONObject table = json(perform(mvc, login("{\"tlrNo\":\"" + tlrNo + "\",\"password\":\"" + password + "\"}")));
		// data is a JSON string of the logged-in user, so it is parsed a second time; its id is
		// the token later sent as Authorization.
		return JSON.parseObject(table.getJSONObject("scubeBody").getJSONObject("contextData").getString("data")).getString("id");
	}

	private int logoutStatus(String token) throws Exception {
		// Only the status matters: 200 means the token passed the check, 401 that it was refused.
		// A passing call also logs the user out, so the token is spent afterwards.
		return perform(mvc, get("/loginService/logout.htm").header("Authorization", token)).getStatus();
	}

	@Test
	public void passwordLogin() throws Exception {
		JSONObject ok = answer(login("{\"tlrNo\":\"alice\",\"password\":\"alice123\"}"));
		assertEquals("SUC", ok.getString("errorCode"));
		JSONObject user = JSON.parseObject(ok.getString("data"));
		assertEquals("alice", user.getString("tlrNo"));
		// The reply leaves the password out.
		assertNull(user.get("password"));
		assertEquals(200, logoutStatus(user.getString("id")));

		JSONObject wrong = answer(login("{\"tlrNo\":\"alice\",\"password\":\"nope\"}"));
		assertEquals("EXP", wrong.getString("errorCode"));
		assertEquals("密码错误", wrong.getString("errorMsg"));
		// A blank tlrNo is refused with 请输入用户名 even though no password is sent.
		assertEquals("请输入用户名", answer(login("{\"tlrNo\":\" \"}")).getString("errorMsg"));
	}

	@Test
	public void trustedLoginByUserNameAndBrManagerNo() throws Exception {
		// No Authorization header is sent here: the caller proves itself with a token of the trust
		// account placed in userInfo as trustUserKey, which the %s in the template takes.
		String trustKey = token(mvc, "trust", "trust123");
		String userInfo = "{\"tlrNo\":\"bob\",\"brManagerNo\":\"0202\",\"trustUserKey\":\"%s\"}";
		String url = "/loginService/loginByUserNameAndBrManagerNo.htm";

		JSONObject ok = answer(post(url).content(body(String.format(userInfo, trustKey))));
		assertEquals("SUC", ok.getString("errorCode"));
		JSONObject bob = JSON.parseObject(ok.getString("data"));
		assertEquals("bob", bob.getString("tlrNo"));
		assertEquals(200, logoutStatus(bob.getString("id")));

		String aliceKey = token(mvc, "alice", "alice123");
		// A token of alice is a valid login but is refused as trustUserKey, and leaving
		// trustUserKey out is refused with its own message.
		assertEquals("权限不足", answer(post(url).content(body(String.format(userInfo, aliceKey)))).getString("errorMsg"));
		assertEquals("key不能为空", answer(post(url).content(body("{\"tlrNo\":\"bob\",\"brManagerNo\":\"0202\"}"))).getString("errorMsg"));
	}

	@Test
	public void checkedRequestNeedsToken() throws Exception {
		String token = token(mvc, "alice", "alice123");
		MockHttpServletResponse passed = perform(mvc, get("/loginService/logout.htm").header("Authorization", token));
		assertEquals(200, passed.getStatus());
		// A passing request carries the cross-origin header allowing any origin.
		assertEquals("*", passed.getHeader("Access-Control-Allow-Origin"));
		// After the request returns, ContextHolder still yields the user the check found for this
		// token.
		assertEquals("alice", ContextHolder.getUserInfo().getTlrNo());

		// Without a token the check answers 401 with a JSON body naming where to log in, not the
		// controller's QueryTable reply.
		MockHttpServletResponse refused = perform(mvc, get("/loginService/adminLogout.htm"));
		assertEquals(401, refused.getStatus());
		assertTrue(json(refused).containsKey("redirectLoginUrl"));

		// An OPTIONS preflight on the same checked URL gets the CORS header and an empty body
		// instead of that 401 JSON.
		MockHttpServletResponse preflight = perform(mvc, options("/loginService/adminLogout.htm"));
		assertEquals("*", preflight.getHeader("Access-Control-Allow-Origin"));
		assertEquals("", preflight.getContentAsString());
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		String token = token(mvc, "alice", "alice123");
		JSONObject ok = answer(get("/loginService/logout.htm").header("Authorization", token));
		assertEquals("SUC", ok.getString("errorCode"));
		assertEquals("成功", ok.getString("data"));
		// The same token is refused once its session is ended.
		assertEquals(401, logoutStatus(token));
	}

	@Test
	public void adminLogoutEndsAnotherUsersSession() throws Exception {
		String bobToken = token(mvc, "bob", "bob123");
		String aliceToken = token(mvc, "alice", "alice123");
		String bob = body("{\"tlrNo\":\"bob\",\"id\":\"U002\"}");
		JSONObject refused = answer(post("/loginService/adminLogout.htm").header("Authorization", aliceToken).content(bob));
		assertEquals("权限不足", refused.getString("errorMsg"));
		// The refused call left bob's session, user id U002, in place.
		assertTrue(loginService.checkUserLogin("U002"));

		String trustToken = token(mvc, "trust", "trust123");
		// The trust account's token may end bob's session; bob's token then fails while alice's
		// still passes.
		JSONObject ok = answer(post("/loginService/adminLogout.htm").header("Authorization", trustToken).content(bob));
		assertEquals("SUC", ok.getString("errorCode"));
		assertEquals(401, logoutStatus(bobToken));
		assertEquals(200, logoutStatus(aliceToken));
	}

	@Test
	public void checkUserLogin() throws Exception {
		String token = token(mvc, "alice", "alice123");
		// U001 is the user id behind alice's login; after logout it reads false, as does an id
		// that never logged in.
		assertTrue(loginService.checkUserLogin("U001"));
		logoutStatus(token);
		assertFalse(loginService.checkUserLogin("U001"));
		assertFalse(loginService.checkUserLogin("U404"));
	}

	@Test
	public void cacheFromCacheTypeIsRegistered() {
		// The cache type setting picks cache-local.xml, and the context registers its cacheService
		// bean.
		assertEquals("cache/cache-local.xml", BeanLoad.getCacheXMLPath());
		assertTrue(wac.getBean("cacheService") instanceof CacheService);
	}

	@Test
	public void skipUrlsStarStaysInOneSegmentDoubleStarCrossesThem() throws Exception {
		RequestBuilder noToken = post("/loginService/adminLogout.htm").content(body("{\"tlrNo\":\"x\"}"));
		configure("skipUrls", "/loginService/*");
		assertEquals(200, perform(mvc, noToken).getStatus());
		configure("skipUrls", "/*");
		assertEquals(401, perform(mvc, noToken).getStatus());
		configure("skipUrls", "/**");
		assertEquals(200, perform(mvc, noToken).getStatus());
	}

	@Test
	public void cookieModeSetsReadsAndRenewsTheCookie() throws Exception {
		// In cookie mode login sets an Authorization cookie for domain localhost lasting 1800
		// seconds.
		configure("tokenType", "cookie");
		Cookie set = perform(mvc, login("{\"tlrNo\":\"alice\",\"password\":\"alice123\"}")).getCookie("Authorization");
		assertEquals("localhost", set.getDomain());
		assertEquals(1800, set.getMaxAge());

		// The token sent as a header is refused in this mode, so the session survives for the
		// cookie request below, which passes and gets the cookie again with a full 1800 seconds.
		assertEquals(401, logoutStatus(set.getValue()));
		MockHttpServletResponse passed = perform(mvc,
				get("/loginService/logout.htm").cookie(new Cookie("Authorization", set.getValue())));
		assertEquals(200, passed.getStatus());
		assertEquals(1800, passed.getCookie("Authorization").getMaxAge());
	}

	@Test
	public void tokenFromParameterForAuthorizationFromParamsUrl() throws Exception {
		// For URLs matching AuthorizationFromParamsUrl, here given without .htm, the token is read
		// from the Authorization parameter, and the header alone gives 401.
		configure("AuthorizationFromParamsUrl", "/loginService/logout");
		String token = token(mvc, "alice", "alice123");
		assertEquals(401, logoutStatus(token));
		assertEquals(200, perform(mvc, get("/loginService/logout.htm").param("Authorization", token)).getStatus());
	}

	@Test
	public void forgedOrLapsedTokenIsRefused() throws Exception {
		String token = token(mvc, "alice", "alice123");
		// One appended character breaks the signature; the refusal names /login.html as the login
		// page.
		MockHttpServletResponse forged = perform(mvc, get("/loginService/logout.htm").header("Authorization", token + "x"));
		assertEquals(401, forged.getStatus());
		assertEquals("/login.html", json(forged).getString("redirectLoginUrl"));

		Map<String, String> data = ssoRuleService.initData();
		String sign = data.get("tokenSign"), key = data.get("tokenKey");
		// Re-signs the decoded payload with the tokenSign and tokenKey from the rule service and
		// an expiry of -1, so the token is signed correctly but already lapsed.
		String lapsed = JWTUtils.encode(sign, key, JWTUtils.decode(sign, key, token), -1);
		assertEquals(401, logoutStatus(lapsed));
	}

	@Test
	public void pageRequestWithoutTokenIsRedirected() throws Exception {
		configure("autoRedirectPage", "true", "redirectLoginUrl", "/login.html");
		MockHttpServletResponse page = perform(mvc, get("/loginService/logout.htm"));
		// With autoRedirectPage on, a tokenless page request is sent to redirectLoginUrl with
		// fromUrl set to the full request URL; one marked X-Requested-With: XMLHttpRequest still
		// gets 401.
		assertEquals(302, page.getStatus());
		assertEquals("/login.html?fromUrl=http://localhost/loginService/logout.htm", page.getRedirectedUrl());
		assertEquals(401, perform(mvc, get("/loginService/logout.htm").header("X-Requested-With", "XMLHttpRequest")).getStatus());
	}
}
