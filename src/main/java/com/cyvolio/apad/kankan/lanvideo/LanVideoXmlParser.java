/*
 * Builds a LanVideoXmlInfo from a SAX stream of a file list. startElement creates the info object
 * on filelist and a new file entry on each file element, and opens a fresh StringBuilder for total
 * and for each of the five file fields. characters appends text only while a builder is open.
 * endElement copies that text into total or into the current entry and drops the builder. A file
 * entry joins fileList when its element closes, and getInfo returns the result, which stays null
 * until a filelist element has started.
 */
package com.cyvolio.apad.kankan.lanvideo;

import com.cyvolio.apad.kankan.util.Util;
import com.cyvolio.apad.kankan.util.XMLLoaderHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LanVideoXmlParser extends XMLLoaderHandler {
	private static final String FILELIST = "filelist";
	private static final String FILE = "file";
	private static final String TOTAL = "total";
	private static final String NAME = "name";
	private static final String CID = "cid";
	private static final String SIZE = "size";
	private static final String URL = "url";
	private static final String PIC = "pic";
	private static final String TAG = "LanVideoXmlParser";

	/**
	 * Created on filelist; mFile points at the entry currently being filled, and mBuilder is
	 * non-null only inside a text element.
	 */
	private LanVideoXmlInfo mInfo;
	private LanVideoXmlInfo.file mFile;
	private StringBuilder mBuilder;
	
	@Override
	public Object getInfo() {
		return mInfo;
	}
	
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String value = new String(ch, start, length);
		// SAX may deliver one element's text in several calls, so text is appended rather than
		// assigned; with no open builder, such as whitespace between tags, the text is dropped.
		if (mBuilder != null) {
			mBuilder.append(value);
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Any exception while storing a value, for example a field arriving before a file element
		// has set mFile, is printed and swallowed, so parsing goes on with the next element.
		try {			
			// Tags are matched on localName only; qName is not consulted.
			if(TOTAL.equals(localName))
			{				
				mInfo.total = mBuilder.toString();
				mBuilder = null;
			}
			else if(FILE.equals(localName))
			{
				// The entry object is added by reference; the next file element allocates a new
				// one, so earlier entries keep their values.
				mInfo.fileList.add(mFile);
			}
			else if(NAME.equals(localName))
			{
				mFile.name = mBuilder.toString();
				mBuilder = null;
			}
			else if(CID.equals(localName))
			{
				mFile.cid = mBuilder.toString();
				mBuilder = null;
			}
			else if(SIZE.equals(localName))
			{
				mFile.size = mBuilder.toString();
				mBuilder = null;
			}
			else if(URL.equals(localName))
			{
				mFile.url = mBuilder.toString();
				mBuilder = null;
			}
			else if(PIC.equals(localName))
			{
				mFile.picurl = mBuilder.toString();
				mBuilder = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Util.log(TAG, "endElement localName = " + localName);
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		Util.log(TAG, "startElement localName = " + localName);
		try {
			if(FILELIST.equals(localName))
			{
				mInfo = new LanVideoXmlInfo();
			}
			else if(TOTAL.equals(localName))
			{
				mBuilder = new StringBuilder();
			}
			else if(FILE.equals(localName))
			{
				// file is an inner class, so it needs an enclosing LanVideoXmlInfo instance,
				// supplied by mInfo.
				mFile = mInfo.new file();
			}
			else if(NAME.equals(localName))
			{
				mBuilder = new StringBuilder();
			}
			else if(CID.equals(localName))
			{
				mBuilder = new StringBuilder();
			}
			else if(SIZE.equals(localName))
			{
				mBuilder = new StringBuilder();
			}
			else if(URL.equals(localName))
			{
				mBuilder = new StringBuilder();
			}
			else if(PIC.equals(localName))
			{
				mBuilder = new StringBuilder();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
