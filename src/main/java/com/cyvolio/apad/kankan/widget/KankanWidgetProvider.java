/*
 * Drives a home-screen widget with two tabs, a hot-recommend list and a play-record list, each
 * shown four rows at a time. Every broadcast goes through onReceive. On first use it loads
 * category info, opens both content-provider cursors with one shared observer and builds one
 * RemoteViews whose up, down and tab buttons send broadcasts back here; it then applies the action
 * and calls update. update draws the current tab and pushes the same views to every widget id of
 * this provider. All state is static, so cursors, views and page windows carry over between
 * broadcasts in the process; onDisabled closes the cursors so the next broadcast rebuilds
 * everything, and a provider data change makes the observer requery both cursors and redraw.
 */
package com.cyvolio.apad.kankan.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import com.cyvolio.apad.kankan.CommonActivity;
import com.cyvolio.apad.kankan.MainActivity;
import com.cyvolio.apad.kankan.PlayActivity;
import com.cyvolio.apad.kankan.R;
import com.cyvolio.apad.kankan.provider.PlayRecordTable;
import com.cyvolio.apad.kankan.util.Util;

public class KankanWidgetProvider extends AppWidgetProvider {
	/**
	 * Actions carried by the button broadcasts and matched in onReceive; since Intent equality
	 * includes the action, the four broadcast PendingIntents stay distinct even though all use
	 * request code 0.
	 */
	private static final String ACTION_REFRESH ="android.appwidget.action.refresh";
	private static final String ACTION_WIDGET_UP ="android.appwidget.action.widget_up_click";
	private static final String ACTION_WIDGET_DOWN ="android.appwidget.action.widget_down_click";
	
	private static final String ACTION_HOT_RECOMMEND ="android.appwidget.action.hot_recommend";
	private static final String ACTION_PLAY_RECORD ="android.appwidget.action.play_record";
	
	/**
	 * Values of mCurrentTab; update uses them to choose which list to draw.
	 */
	private static final int HOT_RECOMMEND_TAB = 1;
	private static final int PLAY_RECORD_TAB = 2;
		
    private static final String TAG = "KankanWidgetProvider";
    /**
     * One RemoteViews built on the first broadcast and reused for every redraw; a render only
     * overwrites what it sets, so both renderers hide all rows before filling them again.
     */
    private static RemoteViews views;
    private static ComponentName COMP_NAME;
    /**
     * Parallel arrays of view ids for the four rows: index n in each array belongs to row n, which
     * is why the render loops index all of them with the same count.
     */
    private static int[] mWidgetItem ={R.id.widget_item1,R.id.widget_item2,R.id.widget_item3,R.id.widget_item4};
    
    private static int[] mNameId ={R.id.widget_item_name_1,R.id.widget_item_name_2,R.id.widget_item_name_3,R.id.widget_item_name_4};
    private static int[] mTxtId ={R.id.widget_item_txt_1,R.id.widget_item_txt_2,R.id.widget_item_txt_3,R.id.widget_item_txt_4};
    private static int[] mRatingId = {R.id.rating_1,R.id.rating_2,R.id.rating_3,R.id.rating_4};
    private static int[] mPlayId = {R.id.play_record_item_play_1,R.id.play_record_item_play_2,R.id.play_record_item_play_3,R.id.play_record_item_play_4};
    
    /**
     * Page windows into each cursor: LastIndex stays FirstIndex plus 3 because every change moves
     * both by 4, giving windows such as 0-3, 4-7, 8-11.
     */
    private static int mRecord_FirstIndex = 0;
    private static int mRecord_LastIndex = 3;
    
    private static int mRecommend_FirstIndex = 0;
    private static int mRecommend_LastIndex = 3;
    
    /**
     * Row counts cached by the last render of each tab; onReceive checks paging down against them,
     * so a count is only as fresh as that tab's last draw.
     */
    private static int mRecordCount = 0;
    private static int mRecommendCount = 0;
    
    /**
     * Starts on the hot tab; onEnabled also resets it there.
     */
    private static int mCurrentTab = HOT_RECOMMEND_TAB;
    
    /**
     * One observer registered on both cursors; it has to exist before initPlayRecordCursor and
     * initHotRecommendCursor run, because they register it.
     */
    private static RecordDataContent RDContent;
    private static Cursor mPlayRecord_Cursor = null;
    private static Cursor mHotRecommend_Cursor = null;
    
    /**
     * Context from the latest onReceive; the observer callback and the renderers read resources
     * and the widget manager through it.
     */
    private static Context CONTEXT;
    private static Rating mRating;
    
	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
		Util.log(TAG, "**************************************************");
		Util.log(TAG, "onDeleted(Context: " + context.toString() + ") "+"Count:" + appWidgetIds.length);
		Util.log(TAG, this.toString());
		Util.log(TAG, "**************************************************");
		
        super.onDeleted(context, appWidgetIds);
    }
    
    @Override
    public void onDisabled(Context context) {
    	Util.log(TAG, "**************************************************");
		Util.log(TAG, "onDisabled(Context: " + context.toString() +")");
		Util.log(TAG, this.toString());
		Util.log(TAG, "**************************************************");
		
        super.onDisabled(context);
        
        // Unregister before closing; the field is set to null only when both calls succeed, and
        // with both fields null the next onReceive runs the full setup again.
        if (mPlayRecord_Cursor != null){
        	try{
        		mPlayRecord_Cursor.unregisterContentObserver(RDContent);
        		mPlayRecord_Cursor.close();
        		mPlayRecord_Cursor = null;
        	}catch (Exception e) {
			}
        }
        
        if(mHotRecommend_Cursor != null){
        	try{
        		mHotRecommend_Cursor.unregisterContentObserver(RDContent);
        		mHotRecommend_Cursor.close();
        		mHotRecommend_Cursor = null;
        	}catch (Exception e) {
			}
        }
    }

    @Override
    public void onEnabled(Context context) {
    	Util.log(TAG, "**************************************************");
		Util.log(TAG, "onEnabled(Context: " + context.toString() +")");
		Util.log(TAG, this.toString());
		Util.log(TAG, "**************************************************");
		
        super.onEnabled(context);     
        
        // This runs from super.onReceive, after the broadcast has already been drawn, so the reset
        // tab shows on the next redraw.
        mCurrentTab = HOT_RECOMMEND_TAB;
        CONTEXT = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	Util.log(TAG, "**************************************************");
    	Util.log(TAG, "onReceive(Context: " + context.toString()+")");
		Util.log(TAG, intent.getAction());
		
		PendingIntent pi;
		// Saved on every broadcast so the observer callback has a context to use.
		CONTEXT = context;
		
		// Setup runs only when both cursors are null: on the first broadcast in a process and
		// after onDisabled. If only one query came back null, setup is skipped and that cursor is
		// opened later when its tab is picked.
		if((mPlayRecord_Cursor == null) && (mHotRecommend_Cursor == null)){
			WidgetCategoryInfoController.loadXML(context);
			// The observer is created before the cursor queries so they can register it; the
			// Handler ties its callbacks to the thread running onReceive.
			RDContent = new RecordDataContent(new Handler());
			
			initPlayRecordCursor(context);
			initHotRecommendCursor(context);
			
		    Intent upIntent = new Intent();
			upIntent.setAction(ACTION_WIDGET_UP);
			// A tap sends a broadcast with this action back into onReceive; all four button
			// intents use request code 0 and flags 0 and are told apart by action alone.
			pi = PendingIntent.getBroadcast(context, 0, upIntent, 0);
			views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			views.setOnClickPendingIntent(R.id.widget_up, pi);
			
			Intent downIntent = new Intent();
			downIntent.setAction(ACTION_WIDGET_DOWN);
			pi = PendingIntent.getBroadcast(context, 0, downIntent, 0);
			views.setOnClickPendingIntent(R.id.widget_down, pi);
			
			Intent hotIntent = new Intent();
			hotIntent.setAction(ACTION_HOT_RECOMMEND);
			pi = PendingIntent.getBroadcast(context, 0, hotIntent, 0);
			views.setOnClickPendingIntent(R.id.hot_recommand, pi);
			
			Intent recordIntent = new Intent();
			recordIntent.setAction(ACTION_PLAY_RECORD);
			pi = PendingIntent.getBroadcast(context, 0, recordIntent, 0);
			views.setOnClickPendingIntent(R.id.play_record, pi);
			
			// Rating writes stars into this same views object, so it is recreated whenever views
			// is.
			mRating = new Rating(context, views);
		}
		
		
		// Up moves both windows back by 4 unless they are already on the first page; both tabs
		// page together, whichever one is shown.
		if(intent.getAction().equals(ACTION_WIDGET_UP)){
			Util.log(TAG, "widget_up action");
			
			if(mRecord_FirstIndex >=4){
				mRecord_FirstIndex -= 4;
				mRecord_LastIndex -= 4;
			}
			
			if(mRecommend_FirstIndex >= 4){
				mRecommend_FirstIndex -= 4;
				mRecommend_LastIndex -= 4;
			}
		}else if(intent.getAction().equals(ACTION_WIDGET_DOWN)){
			// Down moves a window only while rows remain past it, using counts from the last
			// render. Example: with 10 rows, 0-3 becomes 4-7, then 8-11; at 8-11, 11 is not below
			// 9, so it stays.
			if(mRecord_LastIndex < (mRecordCount-1)){
				mRecord_FirstIndex += 4 ;
				mRecord_LastIndex += 4 ;
			}
			if(mRecommend_LastIndex < (mRecommendCount-1)){
				mRecommend_FirstIndex += 4 ;
				mRecommend_LastIndex += 4 ;
			}
		}else if(intent.getAction().equals(ACTION_HOT_RECOMMEND)){
			// Reopen the cursor if setup left it null, then show this tab's highlight background
			// and hide the other one.
			if(mHotRecommend_Cursor == null)
				initHotRecommendCursor(context);
			mCurrentTab = HOT_RECOMMEND_TAB;
			views.setViewVisibility(R.id.hot_recommand_bg, View.VISIBLE);
			views.setViewVisibility(R.id.play_record_bg, View.GONE);
		}else if(intent.getAction().equals(ACTION_PLAY_RECORD)){
			if(mPlayRecord_Cursor == null)
				initPlayRecordCursor(context);
			mCurrentTab = PLAY_RECORD_TAB;
			views.setViewVisibility(R.id.hot_recommand_bg, View.GONE);
			views.setViewVisibility(R.id.play_record_bg, View.VISIBLE);
		}else if(intent.getAction().equals(ACTION_REFRESH)){
			mCurrentTab = PLAY_RECORD_TAB;
		}
		
		// Every broadcast, lifecycle and system update ones included, ends with a redraw of all
		// this provider's widget ids.
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, KankanWidgetProvider.class);
		int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
	
		update(context, manager, appWidgetIds);
		Util.log(TAG, "**************************************************");
		
		// Dispatches to onUpdate, onEnabled, onDeleted or onDisabled only after the redraw above
		// has run.
		super.onReceive(context, intent);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	// Drawing is already done in onReceive before this runs, so this only logs.
    	Util.log(TAG, "**************************************************");
    	Util.log(TAG, "onUpdate(Context: " + context.toString() + ") "+"Count:" + appWidgetIds.length);
    	Util.log(TAG, this.toString());

        
        Util.log(TAG, "**************************************************");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
    /**
     * Opens the play records newest first; the notification uri plus the registered RDContent make
     * provider changes trigger a requery and redraw. The renderer reads columns by position: 0 id,
     * 1 name, 2 time, 3 length. A null result leaves the field null and attaches no observer.
     */
    private void initPlayRecordCursor(Context context){
    	ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Uri.parse("content://com.cyvolio.apad.kankan.provider/normal_play_record");
		mPlayRecord_Cursor = contentResolver.query(uri, new String[]{"_id",
		    	"vedio_name","vedio_time",
		    	"vedio_length"}, null, null ," date_time DESC");
		if (mPlayRecord_Cursor != null){
			mPlayRecord_Cursor.setNotificationUri(contentResolver, uri);
			mPlayRecord_Cursor.registerContentObserver(RDContent);
		}	
    }
    
    /**
     * Same as above for the recommend list, in provider order; the renderer reads 1 name, 2 score,
     * 3 intro, 4 url.
     */
    private void initHotRecommendCursor(Context context){
    	ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Uri.parse("content://com.cyvolio.apad.kankan.provider/normal_recommend_record");
		mHotRecommend_Cursor = contentResolver.query(uri, new String[] {
	    		"movie_id",
	    	    "movie_name",
	    	    "movie_score",
	    	    "movie_short_intro",
	    	    "movie_url"
	    	    }, null, null, null);
		if (mHotRecommend_Cursor != null){
			mHotRecommend_Cursor.setNotificationUri(contentResolver, uri);
			mHotRecommend_Cursor.registerContentObserver(RDContent);
		}
    }
    
    /**
     * Only one renderer runs; the shared views then go to every widget id, so all instances show
     * the same tab and page.
     */
    private void update(Context context,AppWidgetManager appWidgetManager, int[] appWidgetIds){
    	if(mCurrentTab == HOT_RECOMMEND_TAB)
			hotRecommendUpdate(context, appWidgetManager, appWidgetIds);
		else if(mCurrentTab == PLAY_RECORD_TAB)
			playRecordUpdate(context, appWidgetManager, appWidgetIds);
		
		appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
    
    /**
     * Fills up to four rows from the play-record window. Each shown row has its play button and
     * row tap bound to a PendingIntent that opens PlayActivity in record mode for that row's id.
     */
    public void playRecordUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
    	views.setTextViewText(R.id.widget_time, Util.getDate());
    	
		
		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent.getActivity(context, 0, intent, 0);
		
		Intent it;
		PendingIntent pi2;
		// each item gets its own request code so its PendingIntent is not shared
		int viewAction = 810;
		
		Util.log(TAG, "**************************************************");
		Util.log(TAG, "[playRecordUpdate] Query Database:");
		
		Util.log(TAG, "mPlayRecord_Cursor = " + mPlayRecord_Cursor);
		int count = 0;
		
		for(int i=0;i <4;i++)
			views.setViewVisibility(mWidgetItem[i], View.GONE);
		
		if (mPlayRecord_Cursor != null) {
			mRecordCount = mPlayRecord_Cursor.getCount();
			
			if(mRecordCount > 0){
				// Rows were removed beneath the current page, so step back one page. Example:
				// window 8-11 with 8 rows left becomes 4-7. Only one step is taken.
				if(mRecord_FirstIndex >= mRecordCount){
					mRecord_FirstIndex -= 4;	
					mRecord_LastIndex -= 4;	
				}
				views.setViewVisibility(R.id.widget_nothing, View.GONE);
				// The first row is drawn here and the rest in the moveToNext loop, which stops
				// once the position passes LastIndex or the cursor ends; since LastIndex is
				// FirstIndex plus 3, at most four rows are drawn.
				if(mPlayRecord_Cursor.moveToPosition(mRecord_FirstIndex)){
					Util.log(TAG, "" + mPlayRecord_Cursor.getString(0));
					views.setViewVisibility(mWidgetItem[count], View.VISIBLE);
					views.setViewVisibility(mPlayId[count], View.VISIBLE);
					views.setViewVisibility(mRatingId[count], View.GONE);
					
					views.setTextViewText(mNameId[count],
							mPlayRecord_Cursor.getString(1));
					// The second line comes from PlayRecordTable.getVideoTime applied to columns 2
					// and 3.
					views.setTextViewText(mTxtId[count],
							PlayRecordTable.getVideoTime(mPlayRecord_Cursor.getInt(2), mPlayRecord_Cursor.getInt(3)));
					
					String movieId = mPlayRecord_Cursor.getString(0);
			    	it = new Intent(context, PlayActivity.class);
			    	it.putExtra(CONTEXT.getResources().getString(R.string.intent_movie_id_name_str), movieId);
			    	it.putExtra(CONTEXT.getResources().getString(R.string.intent_play_mode_name_str), PlayActivity.PLAY_RECORD_PLAY_MODE);
				    pi2 = PendingIntent.getActivity(context, viewAction++, it, PendingIntent.FLAG_UPDATE_CURRENT);
				    views.setOnClickPendingIntent(mPlayId[count], pi2);
				    views.setOnClickPendingIntent(mWidgetItem[count], pi2);
					count++;
					
					while (mPlayRecord_Cursor.moveToNext()) {
						if(mPlayRecord_Cursor.getPosition() > mRecord_LastIndex)		
							break;

						Util.log(TAG, "" + mPlayRecord_Cursor.getString(0));
						views.setViewVisibility(mWidgetItem[count], View.VISIBLE);
						views.setViewVisibility(mPlayId[count], View.VISIBLE);
						views.setViewVisibility(mRatingId[count], View.GONE);
						
						views.setTextViewText(mNameId[count],
								mPlayRecord_Cursor.getString(1));
						views.setTextViewText(mTxtId[count],
								PlayRecordTable.getVideoTime(mPlayRecord_Cursor.getInt(2), mPlayRecord_Cursor.getInt(3)));
						
						movieId = mPlayRecord_Cursor.getString(0);
			        	it = new Intent(context, PlayActivity.class);
			        	it.putExtra(CONTEXT.getResources().getString(R.string.intent_movie_id_name_str), movieId);
			        	it.putExtra(CONTEXT.getResources().getString(R.string.intent_play_mode_name_str), PlayActivity.PLAY_RECORD_PLAY_MODE);
					    pi2 = PendingIntent.getActivity(context, viewAction++, it, PendingIntent.FLAG_UPDATE_CURRENT);
					    views.setOnClickPendingIntent(mPlayId[count], pi2);
					    views.setOnClickPendingIntent(mWidgetItem[count], pi2);	
						count++;
					}
				} else {
					Util.log(TAG, "Not Data Exist!");
				}		
			}
			else{
				// Empty list: show the no-record text instead. A null cursor leaves every row
				// hidden and the placeholder as it was.
				views.setTextViewText(R.id.widget_nothing, CONTEXT.getText(R.string.widget_norecord));
				views.setViewVisibility(R.id.widget_nothing, View.VISIBLE);
			}				
			Util.log(TAG, "**************************************************");		
		}    	
    }
    
    /**
     * Same paging as playRecordUpdate, but rows show stars instead of the play button, and a tap
     * opens CommonActivity with the movie name as title, its url and the extra fresh set to true.
     */
    public void hotRecommendUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
    	views.setTextViewText(R.id.widget_time, Util.getDate());
		
		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent.getActivity(context, 0, intent, 0);
		
		Intent it;
		PendingIntent pi2;
		// Request codes restart at 810 on each render; with FLAG_UPDATE_CURRENT a redraw replaces
		// the extras of the PendingIntent already stored under the same code and target.
		int viewAction = 810;
		
		Util.log(TAG, "**************************************************");
		Util.log(TAG, "[hotRecommendUpdate] Query Database:");
		
		Util.log(TAG, "mHotRecommend_Cursor = " + mHotRecommend_Cursor);
		
		int count = 0;
		
		for(int i=0;i <4;i++)
			views.setViewVisibility(mWidgetItem[i], View.GONE);
		
		if (mHotRecommend_Cursor != null) {
			mRecommendCount= mHotRecommend_Cursor.getCount();
			
			if(mRecommendCount > 0){
				if(mRecommend_FirstIndex >= mRecommendCount){
					mRecommend_FirstIndex -= 4;	
					mRecommend_LastIndex -= 4;	
				}
				views.setViewVisibility(R.id.widget_nothing, View.GONE);
				
				if(mHotRecommend_Cursor.moveToPosition(mRecommend_FirstIndex)){
					// Draws the current row, then advances; it breaks when the cursor ends or the
					// new position lies past LastIndex, giving at most four rows.
					while (true) {
						views.setViewVisibility(mWidgetItem[count], View.VISIBLE);
						views.setViewVisibility(mPlayId[count], View.GONE);
						views.setViewVisibility(mRatingId[count], View.VISIBLE);

						views.setTextViewText(mNameId[count],
								mHotRecommend_Cursor.getString(1));
						views.setTextViewText(mTxtId[count],
								mHotRecommend_Cursor.getString(3));
						// Column 2 is read as an int for the stars; the row index count picks
						// which star group Rating fills.
						mRating.setScore(count, mHotRecommend_Cursor.getInt(2));
						
						it = new Intent();
				        it.setClass(CONTEXT, CommonActivity.class);
				        it.putExtra(CONTEXT.getString(R.string.intent_title_name_str), ""+mHotRecommend_Cursor.getString(1));
				        it.putExtra(CONTEXT.getString(R.string.intent_url_name_str), mHotRecommend_Cursor.getString(4));
				        it.putExtra("fresh", true);
					    pi2 = PendingIntent.getActivity(context, viewAction++, it, PendingIntent.FLAG_UPDATE_CURRENT);
					    views.setOnClickPendingIntent(mWidgetItem[count], pi2);
						
						count++;
						if(!mHotRecommend_Cursor.moveToNext())
							break;
						if(mHotRecommend_Cursor.getPosition() > mRecommend_LastIndex)		
							break;	
					}
				} else {
					Util.log(TAG, "Not Data Exist!");
				}
			}else{
				// An empty recommend list gets its own message, different from the play-record
				// one.
				views.setTextViewText(R.id.widget_nothing, CONTEXT.getText(R.string.widget_getrecommendfail));
				views.setViewVisibility(R.id.widget_nothing, View.VISIBLE);
			}
			Util.log(TAG, "**************************************************");
		}
    }
    
    /**
     * Draws a five-star rating for one of the four rows into the shared views: starBitmapId[row]
     * holds the five star image ids and scoreId[row] the number text.
     */
    public class Rating{
    	private int[][] starBitmapId = {{R.id.ratingimage_1_1,R.id.ratingimage_1_2,R.id.ratingimage_1_3,R.id.ratingimage_1_4,R.id.ratingimage_1_5},
    									{R.id.ratingimage_2_1,R.id.ratingimage_2_2,R.id.ratingimage_2_3,R.id.ratingimage_2_4,R.id.ratingimage_2_5},
    									{R.id.ratingimage_3_1,R.id.ratingimage_3_2,R.id.ratingimage_3_3,R.id.ratingimage_3_4,R.id.ratingimage_3_5},
    									{R.id.ratingimage_4_1,R.id.ratingimage_4_2,R.id.ratingimage_4_3,R.id.ratingimage_4_4,R.id.ratingimage_4_5}};
    	private int[] scoreId = {R.id.ratingscore_1,R.id.ratingscore_2,R.id.ratingscore_3,R.id.ratingscore_4};
    	private Context context;
    	private RemoteViews views;
    	
    	public Rating(Context context, RemoteViews views){
    		this.context = context;
    		this.views = views;
    	}
    	
		/**
		 * Clears all five stars, then maps a 0 to 10 score to half-star steps: each 2 points fills
		 * a star and an odd remainder adds a half. Example: 7 gives three full stars and a half
		 * fourth; 0 shows one half star; below 0 or above 10 leaves all five empty. The raw score
		 * is always written as text.
		 */
		public void setScore(int i, int score) {

			views.setImageViewResource(starBitmapId[i][0], R.drawable.rating_empty);	
			views.setImageViewResource(starBitmapId[i][1], R.drawable.rating_empty);	
			views.setImageViewResource(starBitmapId[i][2], R.drawable.rating_empty);	
			views.setImageViewResource(starBitmapId[i][3], R.drawable.rating_empty);							
			views.setImageViewResource(starBitmapId[i][4], R.drawable.rating_empty);	

			if ((score >= 0) && (score <= 1)) {
				views.setImageViewResource(starBitmapId[i][0], R.drawable.rating_half);			
			} else if ((score > 1) && (score <= 2)) {
				views.setImageViewResource(starBitmapId[i][0], R.drawable.rating_full);			
			} else if ((score > 2) && (score <= 3)) {
				views.setImageViewResource(starBitmapId[i][0], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][1], R.drawable.rating_half);
			} else if ((score > 3) && (score <= 4)) {
				views.setImageViewResource(starBitmapId[i][0], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][1], R.drawable.rating_full);
			} else if ((score > 4) && (score <= 5)) {
				views.setImageViewResource(starBitmapId[i][0], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][1], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][2], R.drawable.rating_half);
			} else if ((score > 5) && (score <= 6)) {
				views.setImageViewResource(starBitmapId[i][0], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][1], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][2], R.drawable.rating_full);
			} else if ((score > 6) && (score <= 7)) {
				views.setImageViewResource(starBitmapId[i][0], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][1], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][2], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][3], R.drawable.rating_half);
			} else if ((score > 7) && (score <= 8)) {
				views.setImageViewResource(starBitmapId[i][0], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][1], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][2], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][3], R.drawable.rating_full);
			} else if ((score > 8) && (score <= 9)) {
				views.setImageViewResource(starBitmapId[i][0], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][1], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][2], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][3], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][4], R.drawable.rating_half);
			} else if ((score > 9) && (score <= 10)) {
				views.setImageViewResource(starBitmapId[i][0], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][1], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][2], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][3], R.drawable.rating_full);
				views.setImageViewResource(starBitmapId[i][4], R.drawable.rating_full);
			}
			
			views.setTextViewText(scoreId[i], String.valueOf(score));
		}
	}

	/**
	 * Observer attached to both cursors; with the Handler made in onReceive, onChange runs on that
	 * thread.
	 */
	public class RecordDataContent extends ContentObserver {

		public RecordDataContent(Handler handler) {
			super(handler);
		}

		/**
		 * If either requery fails it returns without drawing; otherwise it redraws the current tab
		 * for every widget id using the context from the last broadcast.
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Both cursors are requeried, so the tab not shown has fresh rows when it is picked.
			if (mPlayRecord_Cursor.requery() == false) {
				Util.log(TAG, "Requery data failed");
				return;
			}
			if (mHotRecommend_Cursor.requery() == false) {
				Util.log(TAG, "Requery data failed");
				return;
			}
			
			Util.log(TAG, "Record data changed!");

			AppWidgetManager manager = AppWidgetManager.getInstance(CONTEXT);
			ComponentName thisWidget = new ComponentName(CONTEXT, KankanWidgetProvider.class);
			int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);

			update(CONTEXT, manager, appWidgetIds);
		}
	}
}
