package com.cyvolio.apad.kankan.util;

class CSubUrl{
	public String mstrSubTile;
	public String mstrUrl;
	/**
	 * mstrSubTile holds the strSubTitle argument. Both values are logged on construction.
	 */
	public CSubUrl(String strSubTitle, String strUrl){
		mstrSubTile  = strSubTitle;
		mstrUrl = strUrl;		
		Util.log(" CSubUrl ", " CSubUrl mstrSubTile : " + mstrSubTile + " , mstrUrl : " + mstrUrl);
	}
	
}
