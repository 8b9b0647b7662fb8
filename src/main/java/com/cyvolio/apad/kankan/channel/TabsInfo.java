/*
 * Holds the result of the main configuration: the tab list from TabsInfoParser, one CategoryInfo
 * per known category that TabsInfoController fills later, and mSorryUrl when the request was
 * denied.
 */
package com.cyvolio.apad.kankan.channel;

import java.util.ArrayList;
import java.util.List;

public class TabsInfo {
	
	public class Tab {
		public String _type;
		public String _value;
		public String _selected;
		public String _title;
		public String _url;
	}

	public List<Tab> mTabs;
	public CategoryInfo mRecordInfo;
	public CategoryInfo mMvInfo;
	public CategoryInfo mTvInfo;
	public CategoryInfo mArtInfo;
	public CategoryInfo mAnInfo;
	public String mSorryUrl;

	public TabsInfo() {
		mTabs = new ArrayList<Tab>();
	}
}
