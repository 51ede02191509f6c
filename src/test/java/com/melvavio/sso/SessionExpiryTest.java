/*
 * Logs in, then keeps making checked requests to show that each one pushes the session's end back
 * and that a long enough pause ends it. The waits need a session lifetime in expiry-context.xml
 * above 1.2 s, the gap between passing checks, and below 2.5 s, the gap before the refused one.
 */
package com.melvavio.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.melvavio.sso.service.LoginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:expiry-context.xml")
public class SessionExpiryTest {

	@Autowired
	private WebApplicationContext wac;
	@Autowired
	private LoginService loginService;

	@Test
	public void eachCheckedRequestRenewsTheSessionUntilItLapses() throws Exception {
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(wac).build();
		String token = SSOJobsTest.token(mvc, "alice", "alice123");
		// adminLogout.htm without a body signs nobody out: it only shows whether the check passed
		for (int i = 0; i < 2; i++) {
			Thread.sleep(1200);
			assertEquals(200, SSOJobsTest.perform(mvc, get("/loginService/adminLogout.htm").header("Authorization", token)).getStatus());
		}
		// A gap longer than the lifetime with no request in between lets the session lapse.
		Thread.sleep(2500);
		MockHttpServletResponse lapsed = SSOJobsTest.perform(mvc, get("/loginService/adminLogout.htm").header("Authorization", token));
		assertEquals(401, lapsed.getStatus());
		assertEquals("登录超时,请重新登录", SSOJobsTest.json(lapsed).getString("message"));
		// checkUserLogin then also sees alice, user id U001, as logged out.
		assertFalse(loginService.checkUserLogin("U001"));
	}
}
