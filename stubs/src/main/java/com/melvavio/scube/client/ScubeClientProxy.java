/*
 * Stand-in (stubs/) for the company framework's remote-service client, which is not to be had
 * here. The real one is a FactoryBean that hands out a proxy calling a remote service of the
 * given category; this one hands out the local object set as target instead.
 */
package com.melvavio.scube.client;

import org.springframework.beans.factory.FactoryBean;

public class ScubeClientProxy implements FactoryBean<Object> {

	private String category;
	private Object target;

	@Override
	public Object getObject() {
		return target;
	}

	@Override
	public Class<?> getObjectType() {
		return target == null ? null : target.getClass();
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setTarget(Object target) {
		this.target = target;
	}
}
