/*
 * Stand-in (stubs/) for the company framework's request context, which is not to be had here:
 * values kept per thread (the thread serving the request) until removed. A value held as a JSON
 * string is read back as the asked class.
 */
package com.melvavio.scube.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class ContextUtil {

	private static final ThreadLocal<Map<String, Object>> CONTEXT = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	public static void put(String key, Object value) {
		CONTEXT.get().put(key, value);
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(String key, Class<T> clazz) {
		Object value = CONTEXT.get().get(key);
		if (value == null || clazz.isInstance(value)) {
			return (T) value;
		}
		return JSON.parseObject(value.toString(), clazz);
	}

	public static void remove(String key) {
		CONTEXT.get().remove(key);
	}

	public static void removeAll() {
		CONTEXT.get().clear();
	}
}
