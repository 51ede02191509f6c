/*
 * Placeholder configurer that collects properties files, keeps the merged result for later
 * lookups, and at startup loads cache beans from an extra XML context. mergeProperties either
 * appends the dirs resources to locations or, when dirs is empty, scans the first location's
 * folder tree for .properties files. The result is stored in p, which getProperty and reload use.
 * afterPropertiesSet merges, puts cacheType into BeanLoad's path, and copies that context's beans
 * into BeanLoad's factory.
 */
package com.melvavio.utils;

import com.alibaba.fastjson.JSONObject;
import com.melvavio.sso.utils.JWTUtils;
import com.melvavio.sso.vo.UserInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

@SuppressWarnings("all")
public class PropertiesUtil extends PropertyPlaceholderConfigurer implements InitializingBean{

	private Resource[] dirs;
	private Resource[] locations;
	private Properties p = null;
	
	@Override
	protected Properties mergeProperties() throws IOException {
		// locations must be non-null in both branches; only the else branch sets UTF-8 encoding.
		if(dirs != null && dirs.length > 0){
			Resource[] all = new Resource[locations.length + dirs.length];
			for(int i =0;i<locations.length;i++){
				all[i] = locations[i];
			}
			for(int i =0;i<dirs.length;i++){
				all[i+locations.length] = dirs[i];
			}
			super.setLocations(all);
		}else{
			try {
				String url = locations[0].getURL().toString();
				// Drops the last path segment, e.g. file:/app/conf/a.properties becomes
				// file:/app/conf; getFile fails for non-file URLs, leaving locations unchanged.
				Resource r = new UrlResource(url.substring(0,url.lastIndexOf("/")));
				File f = r.getFile();
				// The scan also finds the first location's own file, so it is listed twice.
				Resource[] templocations = getFileNames(f);
				Resource[] result = new Resource[locations.length + templocations.length];
				for(int j = 0;j<locations.length;j++){
					result[j] = locations[j];
				}
				for(int j = 0;j<templocations.length;j++){
					result[locations.length+j] = templocations[j];
				}
				locations = result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.setFileEncoding("utf-8");
			super.setLocations(locations);
		}
		p = super.mergeProperties();
		return p;
	}
	
	/**
	 * Depth-first: a folder's files come first, then each subfolder's results; a null listFiles
	 * counts as empty.
	 */
	private static Resource[] getFileNames(File f){
		File[] files = f.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				if(file.isFile() && file.getName().endsWith(".properties")){
					return true;
				}
				return false;
			}
		});
		if(files == null){
			files = new File[0];
		}
		Resource[] result = new Resource[files.length];
		for(int i =0 ;i<files.length;i++){
			result[i] = new FileSystemResource(files[i]);
		}
		
		File[] dirs = f.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				if(file.isDirectory()){
					return true;
				}
				return false;
			}
		});
		if(dirs != null){
			for(int i =0 ;i<dirs.length;i++){
				Resource[] temps = getFileNames(dirs[i]);
				Resource[] result2 = new Resource[result.length + temps.length];
				for(int j = 0;j<result.length;j++){
					result2[j] = result[j];
				}
				for(int j = 0;j<temps.length;j++){
					result2[result.length+j] = temps[j];
				}
				result = result2;
			}
		}
		return result;
	}

	public Resource[] getDirs() {
		return dirs;
	}

	public void setDirs(Resource[] dirs) {
		this.dirs = dirs;
	}

	public Resource[] getLocations() {
		return locations;
	}
	
	public void setLocations(Resource[] locations) {
		this.locations = locations;
	}
	
	/**
	 * Returns "" for absent keys; p must first be set by mergeProperties.
	 */
	public String getProperty(String name){
		return p.getProperty(name,"");
	}
	
	public synchronized  void reload(){
		try {
			// Reuses the locations from the last merge without rescanning; on failure every lookup
			// then returns "".
			p = super.mergeProperties();
		} catch (IOException e) {
			logger.error("重置配置文件失败",e);
			p = new Properties();
		}
	}
	@Override
	public void afterPropertiesSet() throws Exception {
		try {
			try {
				UserInfo userInfo = new UserInfo();
				userInfo.setId("111");
				// Round-trip check with a 1000-second token; the result is discarded and failures
				// are only logged.
				UserInfo param_user = JSONObject.parseObject(JWTUtils.decode("melvaVio", "abcdefg", JWTUtils.encode("melvaVio", "abcdefg", JSONObject.toJSONString(userInfo),1000)), UserInfo.class);
				if(param_user != null ){
					param_user = null;
				}
			} catch (Exception e) {
				logger.error("初始化加密发生异常",e);
			}
			
			// Must precede getProperty below, which reads p.
			mergeProperties();
			String cacheXMLPath = BeanLoad.getCacheXMLPath();
			ConfigurableListableBeanFactory factory = BeanLoad.getBeanFactory();
			String oldStr = "${cacheType}";
			// E.g. "cache-${cacheType}.xml" with cacheType=redis becomes "cache-redis.xml"; a null
			// factory throws at registerSingleton, logged below.
			if(cacheXMLPath != null && cacheXMLPath.contains(oldStr)){
				BeanLoad.setCacheXMLPath(cacheXMLPath.replace(oldStr, getProperty("cacheType")));
				ApplicationContext xmlfactory = new ClassPathXmlApplicationContext(BeanLoad.getCacheXMLPath());
				String[] names = xmlfactory.getBeanDefinitionNames();
				for(int i =0;i<names.length;i++){
					factory.registerSingleton(names[i], xmlfactory.getBean(names[i]));
				}
			}
		} catch (Exception e) {
			logger.error("加载缓存文件时异常了",e);
		}
	}
	
}
