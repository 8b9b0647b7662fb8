/*
 * Builds a WidgetCategoryInfo from the widget XML as a SAX handler. Opening page creates the root,
 * and opening big_poster_list creates the list and keeps its total_count attribute as text. Each
 * big_poster_movie_info creates an entry holding its movie_id attribute and is appended when it
 * closes. Between opening and closing title, short_intro, score and vod_url, character data
 * collects in mBuilder and is then copied into the current entry. Both callbacks catch and print
 * any exception, so parsing continues past an element that cannot be handled. After parsing,
 * getInfo returns the result.
 */
package com.cyvolio.apad.kankan.widget;

import com.cyvolio.apad.kankan.util.Util;
import com.cyvolio.apad.kankan.util.XMLLoaderHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WidgetCategoryInfoParser extends XMLLoaderHandler {
	private static final String TAG = "WidgetCategoryInfoParser";
	 
	private static final String PAGE = "page";
	private static final String TOTAL_COUNT = "total_count";
	private static final String BIG_POSTER_LIST = "big_poster_list";
	private static final String BIG_POSTER_MOVIE_INFO = "big_poster_movie_info";
	private static final String MOVIE_ID = "movie_id";
	private static final String TITLE = "title";
    private static final String SHORT_INTRO = "short_intro";   
	private static final String SCORE = "score";
	private static final String VOD_URL = "vod_url";
	
	/**
	 * Stays null until a page element opens, so getInfo returns null for a document without one.
	 */
	private WidgetCategoryInfo mInfo;
	private WidgetCategoryInfo.BigPosterList.BigPosterMovieInfo mMovieInfo;
	/**
	 * Non-null only inside a text element; characters arriving anywhere else are dropped.
	 */
	private StringBuilder mBuilder;
	
	@Override
	public Object getInfo() {
		Util.log(TAG,  "[getInfo] mInfo = " + mInfo);
		return mInfo;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		try {
			Util.log(TAG, "*********** endElement *****************");
			Util.log(TAG, "localName : " + localName);
			
		// check if big poster movie info closed
		if(BIG_POSTER_MOVIE_INFO.equals(localName)){
			// An entry joins the list only when its closing tag arrives, so a truncated final
			// entry is never added.
			mInfo.mPosterList.movieInfoList.add(mMovieInfo);
			mMovieInfo = null;
		} else if (TITLE.equals(localName)) {
			mMovieInfo.title = mBuilder.toString();
			// Clearing the builder stops whitespace between elements being appended to a finished
			// value.
			mBuilder = null;
		} else if (SHORT_INTRO.equals(localName)) {
			mMovieInfo.shortIntro = mBuilder.toString();
			mBuilder = null;
		} else if (SCORE.equals(localName)) {
			mMovieInfo.score = mBuilder.toString();
			mBuilder = null;
		} else if (VOD_URL.equals(localName)) {
			mMovieInfo.url = mBuilder.toString();
			mBuilder = null;
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		try {
			Util.log(TAG, "*********** startElement *****************");
			Util.log(TAG, "localName : " + localName);
			
		if (PAGE.equals(localName)) {
			mInfo = new WidgetCategoryInfo();
		} else if (BIG_POSTER_LIST.equals(localName)) {
			mInfo.mPosterList = mInfo.new BigPosterList();
			// SAX getValue returns null when the attribute is absent.
			mInfo.mPosterList.totalCount = attributes.getValue(TOTAL_COUNT);
		} else if (BIG_POSTER_MOVIE_INFO.equals(localName)) {
				// Needs mPosterList to exist, so this element must sit inside big_poster_list.
				// Otherwise the NullPointerException is caught and the entry is not created.
				mMovieInfo = mInfo.mPosterList.new BigPosterMovieInfo();
				mMovieInfo.movieID = attributes.getValue(MOVIE_ID);
		} else if (TITLE.equals(localName)) {
			mBuilder = new StringBuilder();
		} else if (SHORT_INTRO.equals(localName)) {
			mBuilder = new StringBuilder();
		} else if (SCORE.equals(localName)) {
			mBuilder = new StringBuilder();
		} else if (VOD_URL.equals(localName)) {
			mBuilder = new StringBuilder();
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		 // One text node may arrive over several calls, such as "Hel" then "lo", so chunks are
		 // appended to build "Hello".
		 String tempCharacter = new String(ch, start, length);
	     if (mBuilder != null) {
	         mBuilder.append(tempCharacter);
	     }
	}
	

}
