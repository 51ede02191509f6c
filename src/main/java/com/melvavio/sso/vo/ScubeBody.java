/*
 * Wraps one ContextData, created empty in the constructor so getContextData is non-null unless
 * null is set.
 */
package com.melvavio.sso.vo;

public class ScubeBody {

	private ContextData contextData;
	
	public ScubeBody(){
		contextData = new ContextData();
	}

	public ContextData getContextData() {
		return contextData;
	}

	public void setContextData(ContextData contextData) {
		this.contextData = contextData;
	}
	
	
}
