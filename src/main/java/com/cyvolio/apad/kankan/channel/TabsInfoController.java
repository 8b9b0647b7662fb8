/*
 * Loads the main configuration and then each category page, keeping all state in one lazily
 * created singleton. loadTabsInfo fetches the tabs XML. The loader callback stores the TabsInfo
 * and, for each recognised tab title, starts a CategoryInfoParser load whose result goes into the
 * matching field. mLoadStatus gathers one bit per finished load. The listener Handler gets a
 * LOAD_FINISH_WHAT message carrying mInfo after the tabs load, and again when the bits reach
 * ALL_STATUS.
 */
package com.cyvolio.apad.kankan.channel;

import android.os.Handler;
import android.os.Message;

import com.cyvolio.apad.kankan.util.Util;
import com.cyvolio.apad.kankan.util.XMLLoader;

public class TabsInfoController {
	private static TabsInfoController mInstance = null;
	private static final String TAG = "TabsInfoController";
	public static final String URL = "http://config.example/main_frame_android.cxml";
	private Handler mListener = null;
	private TabsInfo mInfo = null;

	private int mLoadStatus = 0;
	private static final int INIT_STATUS = 0b00000;
	private static final int TABS_INFO_STATUS = 0b00001;
	private static final int MV_INFO_STATUS = 0b00010;
	private static final int TV_INFO_STATUS = 0b00100;
	private static final int ART_INFO_STATUS = 0b01000;
	private static final int AN_INFO_STATUS = 0b10000;
	private static final int RECORD_INFO_STATUS = 0b100000;
	/**
	 * ALL_STATUS is 0b11111 (31): tabs plus movie, TV, art and animation. RECORD_INFO_STATUS is
	 * left out, so the record page never holds up completion.
	 */
	private static final int ALL_STATUS = TABS_INFO_STATUS | MV_INFO_STATUS 
			| TV_INFO_STATUS | ART_INFO_STATUS | AN_INFO_STATUS;
	
	private static final int TABS_INFO_WHAT = 0;
	private static final int MV_INFO_WHAT = 1;
	private static final int TV_INFO_WHAT = 2;
	private static final int ART_INFO_WHAT = 3;
	private static final int AN_INFO_WHAT = 4;
	private static final int RECORD_INFO_WHAT = 5;

	public static final int LOAD_FINISH_WHAT = 10000;
	
	private static final String MOVIE_NAME = "电影";
	private static final String TV_NAME = "剧集电视剧";
	private static final String ART_NAME = "综艺";
	private static final String AN_NAME = "动漫2动漫";
	private static final String RECORD_NAME = "纪录片";

	private TabsInfoController() {
	}

	public static void loadTabsInfo() {
		loadTabsInfo(null);
	}

	public static void loadTabsInfo(Handler listener) {
		Util.log(TAG, "Func:loadTabsInfo begin");
		if(mInstance == null)
			mInstance = new TabsInfoController();
		// Each call replaces the listener, so only the latest Handler receives later messages.
		mInstance.mListener = listener;
		if(mInstance.mLoadStatus == ALL_STATUS) {
			// info has been loaded, no longer repeat to load
			mInstance.sendLoadXmlFinishedMessageToMainThread();
			Util.log(TAG, "Func:loadTabsInfo , all xml has been loaded, function loadTabsInfo returned,no longer repeat load");
			return;
		} else {
			// Resetting to INIT_STATUS discards any partial bits, so a reload must see all five
			// loads finish again.
			mInstance.mLoadStatus = INIT_STATUS;
			XMLLoader xmlLoader = new XMLLoader();
			xmlLoader.load(URL, new TabsInfoParser(), mInstance.mXMLoaderListener, 
					TABS_INFO_WHAT);
			Util.log(TAG, "Func:loadTabsInfo end");
		}
	}

	private XMLLoader.OnLoadXMLCompletedListener mXMLoaderListener = 
			new XMLLoader.OnLoadXMLCompletedListener() {

		@Override
		public void onLoadXMLCompleted(Object data, int whoAmI) {
			switch (whoAmI) {
			case TABS_INFO_WHAT:
				if(data == null) { //接口访问有问题的
					// A null result means the tabs request failed; the listener still gets a
					// message, carrying whatever mInfo held before.
					mLoadStatus = INIT_STATUS;
					Util.log(TAG, "TABS_INFO_WHAT->null");
					sendLoadXmlFinishedMessageToMainThread();
				} else {
					mLoadStatus = TABS_INFO_STATUS;
					mInfo = (TabsInfo)data;
					// A non-null mSorryUrl means the server sent request_denied. After newlines
					// and tabs are stripped the listener is notified, and no category pages are
					// loaded.
					if (mInfo!=null && mInfo.mSorryUrl!=null) {
						mInfo.mSorryUrl = mInfo.mSorryUrl.replaceAll("\n", "");
						mInfo.mSorryUrl = mInfo.mSorryUrl.replaceAll("\t", "");
						Util.log(TAG, "mSorryUrl after replace:" + mInfo.mSorryUrl);
												
						sendLoadXmlFinishedMessageToMainThread();
						break;
					} else {
						// The listener gets the tab list now, before any category data arrives.
						sendLoadXmlFinishedMessageToMainThread();
					}
						
						
					int nTabsCount = mInfo.mTabs.size();
					for(int i = 0; i < nTabsCount; i++) {
						TabsInfo.Tab tab = mInfo.mTabs.get(i);
						String title =tab._title;
						if(MOVIE_NAME.equals(title)) {
							XMLLoader xmlLoader = new XMLLoader();
							xmlLoader.load(tab._url, new CategoryInfoParser(), 
									mXMLoaderListener, MV_INFO_WHAT);
						}
						//识别当中的子串		
						else if(-1 != TV_NAME.indexOf(title)) {
							XMLLoader xmlLoader = new XMLLoader();
							xmlLoader.load(tab._url, new CategoryInfoParser(), 
									mXMLoaderListener, TV_INFO_WHAT);
						} else if(ART_NAME.equals(title)) {
							XMLLoader xmlLoader = new XMLLoader();
							xmlLoader.load(tab._url, new CategoryInfoParser(), 
									mXMLoaderListener, ART_INFO_WHAT);
						}
						else if(-1 != AN_NAME.indexOf(title)) {
							XMLLoader xmlLoader = new XMLLoader();
							xmlLoader.load(tab._url, new CategoryInfoParser(), 
									mXMLoaderListener, AN_INFO_WHAT);
						}
						else if(-1 != RECORD_NAME.indexOf(title)) {
							XMLLoader xmlLoader = new XMLLoader();
							xmlLoader.load(tab._url, new CategoryInfoParser(), 
									mXMLoaderListener, RECORD_INFO_WHAT);
						}
					}
				}
				break;
			case MV_INFO_WHAT:
				// Bits build up through OR. For example, after tabs (1), movie (2) and TV (4) the
				// status is 7, and the final message fires only when it reaches 31.
				mLoadStatus |= MV_INFO_STATUS;
				mInfo.mMvInfo = (CategoryInfo)data;
				if(mLoadStatus == ALL_STATUS) {
					sendLoadXmlFinishedMessageToMainThread();
				}
				break;
			case TV_INFO_WHAT:
				mLoadStatus |= TV_INFO_STATUS;
				mInfo.mTvInfo = (CategoryInfo)data;
				if(mLoadStatus == ALL_STATUS) {
					sendLoadXmlFinishedMessageToMainThread();
				}
				break;
			case ART_INFO_WHAT:
				mLoadStatus |= ART_INFO_STATUS;
				mInfo.mArtInfo = (CategoryInfo)data;
				if(mLoadStatus == ALL_STATUS) {
					sendLoadXmlFinishedMessageToMainThread();
				}
				break;
			case AN_INFO_WHAT:
				mLoadStatus |= AN_INFO_STATUS;
				mInfo.mAnInfo = (CategoryInfo)data;
				if(mLoadStatus == ALL_STATUS) {
					sendLoadXmlFinishedMessageToMainThread();
				}
				break;
			case RECORD_INFO_WHAT:
				// Outside ALL_STATUS: kept in the same TabsInfo, which the listener holds.
				mInfo.mRecordInfo = (CategoryInfo)data;
				break;

			default:
				break;
			}
		}
	};

	/**
	 * This does nothing without a listener. The message is queued on the Handler's own thread and
	 * carries a reference to the shared TabsInfo.
	 */
	private void sendLoadXmlFinishedMessageToMainThread() {
		if(mListener != null) {
			Message msg = mListener.obtainMessage(LOAD_FINISH_WHAT);
			msg.obj = mInfo;
			msg.sendToTarget();
		}
	}
}
