/*
 * Downloads the widget feed and mirrors its poster list into the provider's
 * normal_recommend_record table. loadXML stores the context in a static field, creates the single
 * controller on first use, and starts an XMLLoader with WidgetCategoryInfoParser and the
 * controller's listener. The listener later reads that static context, so loadXML must run before
 * any result arrives. On completion every existing row is deleted and one row is inserted per
 * parsed movie, up to the feed's total_count.
 */
package com.cyvolio.apad.kankan.widget;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.cyvolio.apad.kankan.util.Util;
import com.cyvolio.apad.kankan.util.XMLLoader;

public class WidgetCategoryInfoController {

	private static final String TAG = "WidgetCategoryInfoController";
	
	public static final String URL = "http://media-feed.example/xml_mobile/widget/widget.xml";
	private static WidgetCategoryInfoController mInstance;
	private WidgetCategoryInfo mInfo;
	/**
	 * Static and overwritten by each loadXML call, so the listener uses whichever context was
	 * passed last.
	 */
	private static Context mContext;
	
	public static void loadXML(Context context){
		mContext = context;
		if(mInstance == null){
			mInstance = new WidgetCategoryInfoController();
		}
	
		XMLLoader loader = new XMLLoader();
		// The listener casts the object it receives to WidgetCategoryInfo, so the handler passed
		// here must produce one.
		loader.load(URL, new WidgetCategoryInfoParser(), mInstance.mXMLoaderListener, 0); 
	
	}

	private XMLLoader.OnLoadXMLCompletedListener mXMLoaderListener = new XMLLoader.OnLoadXMLCompletedListener() {
		@Override
		public void onLoadXMLCompleted(Object object, int code) {
			mInfo = (WidgetCategoryInfo) object;
			
			Util.log(TAG, "mInfo = " + mInfo);
			if(mInfo == null){
				// Returning before the delete keeps the previous rows when nothing was parsed.
				return;
			}
			// save widget category info 
			ContentResolver cr = mContext.getContentResolver();
			Uri uri = Uri.parse("content://com.cyvolio.apad.kankan.provider/normal_recommend_record");
			// All rows are removed first, so the table holds only the newest feed.
			cr.delete(uri, null, null);
			
			Util.log(TAG, "*************************** get hot recommand xml info ************");
			int count = mInfo.mPosterList.movieInfoList.size();
			try {
				// Example: 8 parsed entries with total_count "5" gives 5 rows; with "12" it gives
				// 8. A missing attribute makes Integer.valueOf throw NumberFormatException, so the
				// count stays at 8.
				count = Math.min(count, Integer.valueOf(mInfo.mPosterList.totalCount));
			} catch (NumberFormatException e) {
				// total_count is not a number: use the parsed list size
			}
			for(int i = 0; i < count; i++){
				ContentValues values = new ContentValues();
				values.put("movie_id", Integer.valueOf(mInfo.mPosterList.movieInfoList.get(i).movieID));
				values.put("movie_name", mInfo.mPosterList.movieInfoList.get(i).title );
				values.put("movie_short_intro", mInfo.mPosterList.movieInfoList.get(i).shortIntro );
				// a fractional score is rounded to the 0..10 scale the widget draws; without one the
				// row keeps no score
				try {
					// Example: "7.6" is stored as 8 and "7.4" as 7.
					values.put("movie_score", Math.round(Float.parseFloat(mInfo.mPosterList.movieInfoList.get(i).score)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				values.put("movie_url", mInfo.mPosterList.movieInfoList.get(i).url );
				
				Util.log(TAG, "movie_id = " + mInfo.mPosterList.movieInfoList.get(i).movieID);
				Util.log(TAG, "movie_name = " + mInfo.mPosterList.movieInfoList.get(i).title);
				Util.log(TAG, "movie_short_intro = " + mInfo.mPosterList.movieInfoList.get(i).shortIntro);
				Util.log(TAG, "movie_score = " + mInfo.mPosterList.movieInfoList.get(i).score);
				Util.log(TAG, "movie_Url = " + mInfo.mPosterList.movieInfoList.get(i).url);
				
				// Rows are inserted in feed order.
				cr.insert(uri, values);
			}
		}
		
	};
	
}
