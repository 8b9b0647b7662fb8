package com.cyvolio.apad.kankan.lanvideo;

import java.util.ArrayList;
import java.util.List;

public class LanVideoXmlInfo {
	/**
	 * file: store the every pos video information
	 * @see file
	 */
	public List<file> fileList = new ArrayList<file>();
	/**
	 * Raw text of the total element as parsed; it is not converted to a number.
	 */
	public String total;
	
	/**
	 * store data of per pos video information
	 */
	public class file {
		public String name;
		public String cid;
		public String size;
		public String url;
		public String picurl;
		public boolean mIsOperating;
	}
}
