/*
 * Stand-in (stubs/) for the company cache client, which is not to be had here: an in-memory store
 * whose entries lapse after the seconds given when they are put.
 */
package com.melvavio.base.cache;

import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

public class CacheManager {

	private final ExpiringMap<String, Object> store = ExpiringMap.builder().variableExpiration().build();

	public void putObj(String key, Object value, long seconds) {
		store.put(key, value, ExpirationPolicy.CREATED, seconds, TimeUnit.SECONDS);
		// put keeps the old expiry when the value is unchanged; every put starts a new one
		store.setExpiration(key, seconds, TimeUnit.SECONDS);
	}

	public Object getObj(String key) {
		return store.get(key);
	}
}
