/*
 * Builds a CategoryInfo from SAX callbacks. startElement creates objects and reads attributes,
 * characters collects text into mBuilder, and endElement stores that text and attaches finished
 * fields and filters to their parents. The parser keeps state between callbacks, so <page> must
 * come first to create mInfo, and a <filter> must open before its fields. The mOrder flag decides
 * whether a field goes to the order block or to the current filter. Any exception in a callback is
 * printed and swallowed, so bad input yields a partly filled result.
 */
package com.cyvolio.apad.kankan.channel;

import com.cyvolio.apad.kankan.util.Util;
import com.cyvolio.apad.kankan.util.XMLLoaderHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CategoryInfoParser extends XMLLoaderHandler {
	private static final String TAG = "CategoryInfoParser";
	public static final String FIELD = "field";
	public static final String FILTER = "filter";
	public static final String FILTER_TEXT = "filter_text";
	public static final String ORDER = "order";
	private static final String PAGE = "page";
	public static final String SELECTED = "selected";
	public static final String URL_QUERY = "url_query";
	public static final String VALUE = "value";
	public static final String TEXT = "text";

	private CategoryInfo mInfo;//解析结果
	private StringBuilder mBuilder;//一个变长的，不同步的字符串
	private CategoryInfo.Order.Field mOrderField;//排序的字段
	private CategoryInfo.Filter mFilter;//不同分类的字段
	private CategoryInfo.Filter.Field mFilterField;//字段返回
	//是否处于<order>节点内
	private boolean mOrder;
	
	@Override
	public Object getInfo() {
		return mInfo;
	}

	@Override
	public void startDocument() throws SAXException {
		Util.log(TAG, "startDocument");
	}

	@Override
	public void endDocument() throws SAXException {
		Util.log(TAG, "endDocument");
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		Util.log(TAG, "/****************startElement****************/");
		Util.log(TAG, "Func:startElement, element name = " + localName);
		try {
			if (attributes != null) {
				int attrCount = attributes.getLength();
				Util.log(TAG, "attributes num = " + attrCount);
				for (int i=0; i<attrCount; i++) {
					Util.log(TAG, "attributes name = " + "<" + attributes.getQName(i) + "   "
							+ attributes.getValue(i) + ">");
				}
			}
			// A <page> element starts a new result; the order, field and filter branches all
			// dereference mInfo, so those elements throw before it and are only logged.
			if (PAGE.equals(localName))
				mInfo = new CategoryInfo();
			else if (ORDER.equals(localName)) {
				mInfo.mOrder = mInfo.new Order();
				mOrder = true;
			} else if (FIELD.equals(localName)) {
				mBuilder = new StringBuilder();
				// Inside <order> a field takes its label from the text attribute; outside, the
				// label comes later from a <text> child and is set in endElement.
				if(mOrder) {
					mOrderField = mInfo.mOrder.new Field();
					mOrderField._value = attributes.getValue(VALUE);
					mOrderField._selected = attributes.getValue(SELECTED);
					mOrderField._text = attributes.getValue(TEXT);
				} else {
					mFilterField = mFilter.new Field();
					mFilterField._value = attributes.getValue(VALUE);
					mFilterField._selected = attributes.getValue(SELECTED);
				}
			} else if (FILTER.equals(localName)) {
				mFilter = mInfo.new Filter();
				mFilter._value = attributes.getValue(VALUE);
			} else if (FILTER_TEXT.equals(localName)) {
				mBuilder = new StringBuilder();				
			} else if (TEXT.equals(localName)) {
				mBuilder = new StringBuilder();
			} else if (URL_QUERY.equals(localName)) {
				mBuilder = new StringBuilder();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String s = new String(ch, start, length);
		Util.log(TAG, "Func:characters,"+s);
		// SAX may split one text node over several calls, so the pieces are appended until the
		// matching end tag reads the builder; text that arrives while mBuilder is null is dropped.
		if(mBuilder != null)
			mBuilder.append(s);	
		}

	@Override
	public void endElement(String uri, String localName, String qName) {
		Util.log(TAG, "Func:endElement, element name = " + localName);
		Util.log(TAG, "/****************endElement****************/");

		try {
			// Clearing the flag here sends fields after </order> to the current filter.
			if (ORDER.equals(localName)) {
				mOrder = false;
			} 
			
			if (FIELD.equals(localName)) {
				if(mOrder) {
					mInfo.mOrder._field_list.add(mOrderField);
					mOrderField = null;
				} else {
					mFilter._field_list.add(mFilterField);
					mFilterField = null;
				}
			}
			else if (FILTER.equals(localName)) {
				mInfo.mCategory.add(mFilter);
				mFilter = null;
			} else if (FILTER_TEXT.equals(localName)) {
				// The builder opened by the start tag now holds the full text; setting it to null
				// stops later text from being collected into it.
				mFilter._category = mBuilder.toString();
				mBuilder = null;
			} else if (TEXT.equals(localName)) {
				mFilterField._text = mBuilder.toString();
				mBuilder = null;
			} else if (URL_QUERY.equals(localName)) {
				mInfo.mQueryUrl = mBuilder.toString();
				mBuilder = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
