/*
 * Stand-in (stubs/) for the company framework's bean lookup, which is not to be had here: declared
 * as a bean, it keeps the running ApplicationContext that Spring hands it.
 */
package com.melvavio.scube.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class BeanHelper implements ApplicationContextAware {

	private static ApplicationContext ctx;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		BeanHelper.ctx = applicationContext;
	}

	public static ApplicationContext getCtx() {
		return ctx;
	}
}
