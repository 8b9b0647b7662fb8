/*
 * Shows a full-screen popup listing the 20 most recent play records from the content provider,
 * newest first, and lets the user replay one or clear them all. The constructor uses the given
 * view as the popup's content. initPopupWindow then finds its widgets, wires a
 * clear/confirm/cancel button flow and queries one cursor, which the inner adapter binds and
 * playVideo reads. dismiss closes that cursor, so it is unusable after dismissal. Two static
 * helpers, independent of the popup, extend or wipe a per-movie cookie list of watched sub-titles.
 */
package com.cyvolio.apad.kankan.popupWindow;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.apad.kankan.PlayActivity;
import com.cyvolio.apad.kankan.R;
import com.cyvolio.apad.kankan.provider.PlayRecordTable;
import com.cyvolio.apad.kankan.util.Util;

import java.net.URLDecoder;

public class PlayrecordPopupWindow extends PopupWindow {
    
    /**
     * Cookie URL read and written by setSubPlayRecordAsCookie.
     */
    private static final String WEB_SERVER_URL = "http://android.pad.example/";
    private static final String TAG = "PlayrecordPopupWindow";
    private ListView mRecordList;
    private TextView mCountText;
    private ImageButton mClearButton;
    private ImageButton mOkButton;
    private ImageButton mCancelButton;
    private ImageView mNoRecordImage;
    private View mBackgroundView;
    private LayoutInflater mInflater;
    private Context context;
    private KankanCursorAdapter mAdapter;
    private Cursor mCursor;
    //播放记录查询Uri
    private Uri mUri;
    
    /**
     * The parent view passed to the constructor becomes the popup's content view, so every
     * findViewById lookup searches inside it.
     */
    private View mPopView;
    
    /**
     * Sizes the popup to match its parent in both dimensions, then makes it focusable; update()
     * applies that flag change.
     */
    public PlayrecordPopupWindow(Context context, View parent) {
        super(parent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Util.log(TAG, "PlayrecordPopupWindow");
        this.context = context;
        this.mPopView = parent;
        initPopupWindow();
        setFocusable(true);
        update();
    }
    
    public void initPopupWindow() {
        Util.log(TAG, "initPopupWindow");
        mNoRecordImage = (ImageView) mPopView.findViewById(R.id.playrecord_none);
        mRecordList = (ListView) mPopView.findViewById(R.id.playrecord_list);
        mCountText = (TextView)mPopView.findViewById(R.id.playrecord_count);
        mInflater = LayoutInflater.from(this.context);
        
        mClearButton = (ImageButton) mPopView.findViewById(R.id.playrecord_clear_btn);
        // The listeners refer to mOkButton and mCancelButton, which are assigned below; this works
        // because the fields are only read when a click happens.
        mClearButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Util.log(TAG, "mClearButton onClick");
                // Clear only starts a two-step confirmation: it hides itself and shows OK and
                // Cancel.
                mClearButton.setVisibility(View.GONE);
                mOkButton.setVisibility(View.VISIBLE);
                mCancelButton.setVisibility(View.VISIBLE);
            }
        });
        
        mOkButton = (ImageButton) mPopView.findViewById(R.id.playrecord_ok_btn);
        mOkButton.setVisibility(View.GONE);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Util.log(TAG, "mOkButton onClick");
                // After deleting, only the empty-state image is shown and all three buttons are
                // hidden; the list view's own visibility is not changed here.
                deleteAllRecord();
                mNoRecordImage.setVisibility(View.VISIBLE);
                mClearButton.setVisibility(View.GONE);
                mOkButton.setVisibility(View.GONE);
                mCancelButton.setVisibility(View.GONE);
            }
        });
        
        mCancelButton = (ImageButton) mPopView.findViewById(R.id.playrecord_cancel_btn);
        mCancelButton.setVisibility(View.GONE);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Util.log(TAG, "mCancelButton onClick");
                mClearButton.setVisibility(View.VISIBLE);
                mOkButton.setVisibility(View.GONE);
                mCancelButton.setVisibility(View.GONE);
            }
        });
        
        mRecordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Util.log(TAG, "mRecordList onItemClick");
                // The list position is used directly as the cursor row index in playVideo.
                playVideo(position);
            }
        });
        
        final ContentResolver resolver = context.getContentResolver();
        final String url = "content://" + PlayRecordTable.AUTHORITY + "/" + PlayRecordTable.PATH;
        mUri = Uri.parse(url);
        // The row limit travels inside the sort-order text, so when that text ends up as an SQL
        // ORDER BY clause at most 20 rows are returned, newest date_time first.
        final String sort = " " + PlayRecordTable.DATETIME + " DESC limit 0,20";
        // The projection order fixes the column indexes used elsewhere: 0 name, 1 watched time, 2
        // movie id (the _id column), 3 length.
        mCursor = resolver.query(mUri, new String[] {PlayRecordTable.VEDIO_NAME, PlayRecordTable.VEDIO_TIME, PlayRecordTable.VEDIO_MOVIE_ID, PlayRecordTable.VEDIO_LENGTH}, null, null, sort);
        
        if(null != mCursor) {
            mAdapter = new KankanCursorAdapter(context, mCursor);
            // Registers the cursor for change notifications on the play-record URI.
            mCursor.setNotificationUri(resolver, mUri);
            mRecordList.setAdapter(mAdapter);
            
            // Calling getCount here also writes the count label, as a side effect of the adapter
            // override.
            if((mAdapter.getCount() == 0)) {
                mRecordList.setVisibility(View.GONE);
                mNoRecordImage.setVisibility(View.VISIBLE);
                mClearButton.setVisibility(View.GONE);
            }else {
                mRecordList.setVisibility(View.VISIBLE);
                mNoRecordImage.setVisibility(View.GONE);
            }
            
            // The background dismiss listener is only set when the query returned a cursor.
            mBackgroundView = mPopView.findViewById(R.id.playrecord_background_view);
            mBackgroundView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Util.log(TAG, "Background View Pressed. PopUpWindow Dismiss...");
                    PlayrecordPopupWindow.this.dismiss();
                }
            });
        }
    }
    
    @Override
    public void dismiss() {
        super.dismiss();
        Util.log(TAG, "dismiss");
        if(null != mCursor) {
            mCursor.close();
        }      
        
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private class KankanCursorAdapter extends CursorAdapter {
        
        public KankanCursorAdapter(Context context, Cursor c) {
            super(context, c);
        }
        
        @Override
        public int getCount() {
            int count = super.getCount();
            mCountText.setText(String.format(PlayrecordPopupWindow.this.context
                    .getResources().getString(R.string.play_record_count), count));
            return count;
        }
       
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (null == cursor || cursor.getCount() == 0) {
                return;
            }
            
            TextView fileName = (TextView) view.findViewById(R.id.play_record_item_name);
            TextView playTime = (TextView) view.findViewById(R.id.play_record_item_time);
            // column indexes follow the projection used in initPopupWindow
            fileName.setText(mCursor.getString(0));
            // Column 1 is the watched time and column 3 the total length. For example, 90000 and 0
            // give "观看1分钟".
            playTime.setText(PlayRecordTable.getVideoTime(mCursor.getInt(1), mCursor.getInt(3)));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent, so the list view supplies the row's layout params.
            View view = mInflater.inflate(R.layout.play_record_item, null);
            return view;
        }
    }  
    
    /**
     * Moves the same cursor the adapter uses to the tapped row, then reads column 2 (_id) as the
     * movie id. It starts PlayActivity in record-play mode and dismisses the popup, which closes
     * the cursor.
     */
    private void playVideo(long index) {
        Util.log(TAG, "playVideo");
        if((null != mCursor) && mCursor.moveToPosition((int)index)) {
            final String movieId = mCursor.getString(2);
            Intent intent = new Intent();
            intent.setClass(context, PlayActivity.class);
            intent.putExtra(context.getResources().getString(R.string.intent_movie_id_name_str), movieId);
            intent.putExtra(context.getResources().getString(R.string.intent_play_mode_name_str), PlayActivity.PLAY_RECORD_PLAY_MODE);
            context.startActivity(intent);
            dismiss();
        }
    }
    
    private void deleteAllRecord() {
        Util.log(TAG, "deleteAllRecord");
        // When the cursor is missing or empty, the provider is not called.
        if((null == mCursor) || (mCursor.getCount() <=0)) {
            return;
        }else {
            ContentResolver resolver = this.context.getContentResolver();
            // A null selection asks the provider to delete every play-record row.
            resolver.delete(mUri, null, null);
        }
    }
    
    /**
     * Adds subTitle to a "|"-separated list stored in the cookie PlaySubRecord_<movieId>. For
     * example, cookies "a=1; PlaySubRecord_42=ep1|ep2|; b=2" with movieId 42 and subTitle ep3
     * yield the value "ep1|ep2|", which becomes "ep1|ep2|ep3|". Null arguments return at once.
     */
    public static void setSubPlayRecordAsCookie(Context exContext,String movieId,String subTitle) {
        if (movieId == null || subTitle == null)
            return;
        CookieSyncManager cookieSyncManager = CookieSyncManager
                .createInstance(exContext);
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager.acceptCookie() == false)
            cookieManager.setAcceptCookie(true);

        String cookies = cookieManager.getCookie(WEB_SERVER_URL);
        if (cookies == null) {
            return;
        }
        try {
            // If decoding fails, every cookie held by the CookieManager is removed, not just this
            // URL's cookies.
            cookies = URLDecoder.decode(cookies);
        } catch (Exception e) {
            e.printStackTrace();
            CookieManager.getInstance().removeAllCookie();
            return;
        }
        // Only a list that already exists is extended; when the key is absent, nothing is written.
        if (false == cookies.contains("PlaySubRecord_" + movieId + "=")) {
            return;
        }
        String playSubRecord = null;

        try {
            // The limit of 2 splits at the first occurrence only, so element 1 is everything after
            // the key.
            String prePlaySubRecord = cookies
                    .split("PlaySubRecord_" + movieId + "=", 2)[1];
            // Cookie pairs are joined by "; ", so the value ends at the next separator or at the
            // end of the string.
            if (prePlaySubRecord.contains("; ")) {
                playSubRecord = prePlaySubRecord.split("; ")[0];
            } else {
                playSubRecord = prePlaySubRecord;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (playSubRecord == null) {
            return;
        }

        // Skips duplicates when subTitle is the whole value or a "|"-bounded entry at the start,
        // middle or end. For example, "ep1|ep2|" with ep2 matches "|ep2|".
        if((playSubRecord.compareTo(subTitle) == 0) || (playSubRecord.startsWith(subTitle+"|"))
                || (playSubRecord.contains("|"+subTitle+"|")) || (playSubRecord.endsWith("|"+subTitle)) )  {
               return;
        }
        
        if (playSubRecord.compareTo("") != 0) {
            playSubRecord += subTitle + "|";
        } else {
            playSubRecord = subTitle + "|";
        }

        // Only this one name=value pair is set for the URL, and the other cookies stay as they
        // are.
        playSubRecord = "PlaySubRecord_" + movieId + "=" + playSubRecord;
        cookieManager.setCookie(WEB_SERVER_URL, playSubRecord);
        // Flushes the cookie change to persistent storage.
        cookieSyncManager.sync();
    }
    
    public static void clearPlayRecordCookie(Context context)
    {
        // createInstance must run before CookieManager is used. removeAllCookie then clears every
        // cookie, not only the play-record ones.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();        
        cookieManager.removeAllCookie();
    }
}
