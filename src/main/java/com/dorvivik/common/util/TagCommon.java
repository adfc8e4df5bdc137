/*
 * Logging tags for Log, each labelled by its constant name unless given an explicit label.
 */
package com.dorvivik.common.util;

public enum TagCommon implements Log.Tag {

	APEX(),
	ADS(),
	FACEBOOK("Facebook"),
	FACEBOOK_AUTHORIZE("FacebookAuthorize"),
	ADAPTER(),
	ANALYTICS();
	
	private final String name;
	
	private TagCommon(){
		this.name = this.name();
	}
	
	private TagCommon(String str)
	{
		this.name = str;
	}
	
	@Override
	public String toString(){
		return name;
	}
	
	
	
}
