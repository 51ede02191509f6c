/*
 * Spring post-processor that keeps the container's bean factory in a static field once
 * postProcessBeanFactory runs, so plain code such as PropertiesUtil can register beans. It also
 * holds a static cache XML path that other code sets and reads.
 */
package com.melvavio.utils;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;

public class BeanLoad implements BeanDefinitionRegistryPostProcessor{
	
	/**
	 * Stays null until the container calls postProcessBeanFactory.
	 */
	private static ConfigurableListableBeanFactory beanFactory = null;
	private static String cacheXMLPath = null;

	@Override
	public void postProcessBeanDefinitionRegistry(
			BeanDefinitionRegistry registry) throws BeansException {
	}
	public static String getCacheXMLPath() {
		return cacheXMLPath;
	}

	public static void setCacheXMLPath(String cacheXMLPath) {
		BeanLoad.cacheXMLPath = cacheXMLPath;
	}
	
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory)
			throws BeansException {
		BeanLoad.beanFactory = beanFactory;
	}
	public static ConfigurableListableBeanFactory getBeanFactory(){
		return BeanLoad.beanFactory;
	}
	
}
