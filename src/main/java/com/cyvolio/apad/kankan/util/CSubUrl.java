/*
 * Holds a subtitle paired with a URL in two public fields set by the constructor.
 */
package com.cyvolio.apad.kankan.util;

class CSubUrl{
	public String mstrSubTitle;
	public String mstrUrl;
	/**
	 * Both values are logged on construction.
	 */
	public CSubUrl(String strSubTitle, String strUrl){
		mstrSubTitle  = strSubTitle;
		mstrUrl = strUrl;		
		Util.log(" CSubUrl ", " CSubUrl mstrSubTitle : " + mstrSubTitle + " , mstrUrl : " + mstrUrl);
	}
	
}
