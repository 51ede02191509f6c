/*
 * Nests a ScubeHeader and a ScubeBody; the constructor creates both empty, so the getters return
 * non-null objects until a setter stores null.
 */
package com.melvavio.sso.vo;

public class QueryTable {

	private ScubeHeader scubeHeader;
	private ScubeBody scubeBody;
	
	public QueryTable(){
		this.scubeHeader = new ScubeHeader();
		this.scubeBody = new ScubeBody();
	}

	public ScubeHeader getScubeHeader() {
		return scubeHeader;
	}

	public void setScubeHeader(ScubeHeader scubeHeader) {
		this.scubeHeader = scubeHeader;
	}

	public ScubeBody getScubeBody() {
		return scubeBody;
	}

	public void setScubeBody(ScubeBody scubeBody) {
		this.scubeBody = scubeBody;
	}
	
	
}
