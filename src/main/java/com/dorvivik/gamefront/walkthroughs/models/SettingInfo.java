/*
 * Holds a name and content-type pair through plain setters and getters, and its NAME and
 * CONTENT_TYPE constants spell those two fields as strings.
 */
package com.dorvivik.gamefront.walkthroughs.models;

public class SettingInfo {
	public static final String NAME = "name";
	public static final String CONTENT_TYPE = "content_type";
	
	private String name;
	private String content_type;
	
	public void setName(String nm){
		name = nm;
	}

	public void setConType(String ct){
		content_type = ct;
	}

	public String getName(){
		return name;
	}
	
	public String getConType(){
		return content_type;
	}
}
