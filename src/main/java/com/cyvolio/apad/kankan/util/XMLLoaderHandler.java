package com.cyvolio.apad.kankan.util;

import org.xml.sax.helpers.DefaultHandler;

/**
 * DefaultHandler extend with interface getInfo().
 */
public abstract class XMLLoaderHandler extends DefaultHandler {

	/**
	 * The result built while parsing. XMLLoader reads it right after parse and forwards it, null
	 * included.
	 */
	public abstract Object getInfo();
}
