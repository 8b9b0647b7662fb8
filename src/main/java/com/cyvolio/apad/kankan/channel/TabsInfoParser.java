/*
 * Builds a TabsInfo from SAX callbacks. A <tabs> element creates the result, and each <tab_info>
 * becomes a Tab whose type, selected flag and value come from attributes. The text of its <title>
 * and <page_url> children is collected through mBuilder. A <request_denied> element replaces the
 * result with an empty TabsInfo whose mSorryUrl holds the element text. Exceptions in a callback
 * are printed and swallowed.
 */
package com.cyvolio.apad.kankan.channel;

import com.cyvolio.apad.kankan.util.Util;
import com.cyvolio.apad.kankan.util.XMLLoaderHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TabsInfoParser extends XMLLoaderHandler {
	
	private static final String TAG = "TabsInfoParser";
	private static final String TABS = "tabs";
	private static final String TAB_INFO = "tab_info";
	private static final String TITLE = "title";
	private static final String TAB_TYPE = "tab_type";
	private static final String VALUE = "value";
	private static final String SELECTED = "selected";
	private static final String PAGE_URL = "page_url";
	private static final String REQUEST_DENIED = "request_denied";
	
	//other classes get the TabsInfo through getInfo
	private TabsInfo mInfo;

	
	private boolean mMv;
	private boolean mTv;
	private boolean mArt;
	private boolean mAn;
	
	private StringBuilder mBuilder;
	private TabsInfo.Tab mTab;

	@Override
	public Object getInfo() {
		return mInfo;
	}

	@Override
	public void startDocument() throws SAXException {
		Util.log(TAG, "Func:startDocument, begin xml parse");

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		try {
			Util.log(TAG, "Func:startElement,uri = " + uri + ", localName = " + localName + ", qName = " + qName);
			if(attributes != null) {
				int attrCount = attributes.getLength();
				for(int i = 0; i < attrCount; i++) {
					Util.log(TAG, "<" + attributes.getQName(i) + "   "
							+ attributes.getValue(i) + ">");
				}
			}			
			if (TABS.equals(localName)) {		
					mInfo = new TabsInfo();
			}
			else if (TAB_INFO.equals(localName)) {
					// mInfo must already exist from <tabs> or <request_denied>; otherwise this
					// throws and the tab is only logged.
					mTab = mInfo.new Tab();
					mTab._type = attributes.getValue(TAB_TYPE);
					mTab._selected = attributes.getValue(SELECTED);
					mTab._value = attributes.getValue(VALUE);
			} else if (TITLE.equals(localName)) {
					mBuilder = new StringBuilder();
			}else if(PAGE_URL.equals(localName)) {
				mBuilder = new StringBuilder();
			}else if (REQUEST_DENIED.equals(localName)) {
				// Starting over here drops any tabs parsed earlier in the same document.
				mInfo = new TabsInfo();
				mBuilder = new StringBuilder();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}		
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		String s = new String(ch,start,length);
		Util.log(TAG, "Func:characters [" + length + "]:" + s);
		// Text is kept only while a title, page URL or denial element is open, since mBuilder is
		// null otherwise; text nodes split across calls are joined here.
		if(mBuilder != null)
			mBuilder.append(s);			
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		try {
			Util.log(TAG, "Func:endElement,uri = " + uri + ", localName = " + localName + ", qName = " + qName);
			if (TABS.equals(localName)) {
				// <tabs>结束时无需处理
			}
			else if (TAB_INFO.equals(localName)){
				// The Tab is added at its end tag, after its title and URL children have filled
				// it.
				mInfo.mTabs.add(mTab);
				mTab = null;
			}
			else if (TITLE.equals(localName)){
				mTab._title = mBuilder.toString();
				mBuilder = null;
			}else if(PAGE_URL.equals(localName)) {
				mTab._url = mBuilder.toString();
				mBuilder = null;
			}else if(REQUEST_DENIED.equals(localName)){
				/*将错误写入内部类*/
				mInfo.mSorryUrl = mBuilder.toString();
				// The raw text keeps its surrounding whitespace; TabsInfoController strips
				// newlines and tabs before using it.
				Util.log(TAG, "mSorryUrl"+mInfo.mSorryUrl);
				mBuilder = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
	}

	@Override
	public void endDocument() throws SAXException {
		Util.log(TAG, "Func:endDocument, end xml parse");
	}
	

}
