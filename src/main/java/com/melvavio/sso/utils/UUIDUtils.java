/*
 * Makes random ids: a random UUID with its hyphens removed, leaving 32 hex characters.
 */
package com.melvavio.sso.utils;

import java.util.UUID;

public class UUIDUtils {

	/**
	 * @return 不带横线的32位随机UUID,每次调用都不同
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
