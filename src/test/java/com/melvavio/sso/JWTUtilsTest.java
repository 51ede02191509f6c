/*
 * Checks that JWTUtils.decode returns the exact JSON that encode signed with the same two strings,
 * that decoding with another key throws SignatureException, and that a token encoded with a fourth
 * argument of -1 is already lapsed and throws ExpiredJwtException.
 */
package com.melvavio.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melvavio.sso.utils.JWTUtils;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.SignatureException;

import org.junit.Test;

public class JWTUtilsTest {

	private static final String KEY = "c2lnbmluZy1rZXk=";

	@Test
	public void decodeGivesBackWhatEncodeSigned() {
		String json = "{\"id\":\"U001\"}";
		assertEquals(json, JWTUtils.decode("sso", KEY, JWTUtils.encode("sso", KEY, json)));
	}

	@Test
	public void anotherKeyOrALapsedExpiryThrows() {
		try {
			JWTUtils.decode("sso", "b3RoZXIta2V5", JWTUtils.encode("sso", KEY, "{}"));
			fail("another key");
		} catch (SignatureException expected) {
		}
		try {
			JWTUtils.decode("sso", KEY, JWTUtils.encode("sso", KEY, "{}", -1));
			fail("lapsed");
		} catch (ExpiredJwtException expected) {
		}
	}
}
