/*
 * Stand-in (stubs/) for the company cache's typed reader, which is not to be had here: it reads
 * the JSON string that CacheManager holds under a key and gives it back as the asked type.
 */
package com.melvavio.base.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

public class CacheService {

	private CacheManager cacheManager;

	/**
	 * @return the stored value parsed to type, or null when absent or lapsed. seconds and loader
	 *         are what the framework uses to load a missing entry; no caller here passes a
	 *         loader, so this stand-in does not use them.
	 */
	public <T> T getObject(String key, TypeReference<T> type, long seconds, Object loader) {
		Object value = cacheManager.getObj(key);
		return value == null ? null : JSON.parseObject(value.toString(), type);
	}

	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}
}
