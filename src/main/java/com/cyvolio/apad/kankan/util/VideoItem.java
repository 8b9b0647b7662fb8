/*
 * Holds one movie's play record: up to six URLs indexed by quality slot, a file name, the saved
 * play position, the total length and a preferred type. Items come either from the public
 * constructor, which fills the slots by parsing an encoded string, or from load, which reads one
 * row of the play-record content provider. save writes an item back, updating the row with the
 * same id or inserting a new one while capping the table at SAVE_MAX_CNT rows. A separate static
 * part keeps an ordered sub-URL list per movie id, filled by PutPlayAllUrl; FindNeedVideoUrl walks
 * that list and publishes the neighbouring URL and subtitle through GetNeedUrl and
 * GetNeedSubTitle.
 */
package com.cyvolio.apad.kankan.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/** 
 * 视频条目。
 * 包括URL、文件名、播放时间、时长等视频相关信息。
 */
public class VideoItem {
    private static final String TAG = "KankanUrl";
    /**
     * These constants are indexes into mUrl, and VIDEO_TYPE is the number of slots, so valid
     * indexes run from 0 to 5. In the encoded string a type number is one above its slot, so type
     * 1 fills slot VIDEO_NORMAL.
     */
    public static final int VIDEO_NORMAL = 0;
    public static final int VIDEO_STANDARD = 1;
    public static final int VIDEO_HD = 2;
    public static final int VIDEO_SUPER = 3;
    public static final int VIDEO_3D = 4;
    public static final int VIDEO_POSTER = 5;
    public static final int VIDEO_TYPE = 6;
    public static final int TIME_CRASH = 2000;
    
    /**
     * In the encoded string each entry is a one-digit type, then URL_START_FLAG, then the URL,
     * then URL_END_FLAG.
     */
    private static final String URL_START_FLAG = "!@!";
    private static final char URL_END_FLAG = ';';
    private String mMovieId;
    /**
     * Starts at -1 until it is set; load restores it from the vedio_suitable_type column and save
     * writes it back.
     */
    private int mVideoType = -1;
    /**
     * Always VIDEO_TYPE entries long. An empty slot is null, or the text "null" after a save and
     * load round trip.
     */
    private String[] mUrl;
    private String mFileName;
    private int mPlayTime;
    private int mLength;

    public void setSuitableType(int suitableType)
    {
    	mVideoType = suitableType;
    }
    /**
     * Returns 1 as soon as slot 1 holds a URL. Otherwise it scans from slot 0 and returns the
     * first filled slot, or VIDEO_TYPE (6) when every slot is empty. For example, only slot 3
     * filled gives 3. mVideoType is logged here but not used to pick the result.
     */
    public int getSuitableType() {
        Util.log(TAG, "getSuitableType mVideoType : " + mVideoType);
        int id = 1;
        if(null == mUrl[1] || "null".equals(mUrl[1]))
        {
        	id = 0;
        }else
        {
        	return id;
        }
        
        for (; id < VIDEO_TYPE; id++) {
        	Util.log(TAG, "<i, url> -> <" + id + ", " + mUrl[id] + ">");
            if (mUrl[id] != null && !"null".equals(mUrl[id])) 
            {
            	Util.log(TAG, " getSuitableType Ok : i : " + id + " , mUrl[i] : " + mUrl[id]);
                break;
            }
        }
        Util.log(TAG, "type:" + id);
        return id;
    }
    public void setPlayTime(int time) {
        mPlayTime = time;
    }
    public int getPlayTime() {
        return mPlayTime;
    }
    public void setLength(int length) {
        mLength = length;
    }
    public int getLength() {
        return mLength;
    }
    public String getMovieId() {
        return mMovieId;
    }
    public String getFileName() {
        return mFileName;
    }
    public void setFileName(String fileName) {
        mFileName = fileName;
    }
    
    /** 
     * @return true: the video is 3D video
     */
    public boolean Is3DVideo()
    {
    	Util.log(TAG, " enter Is3dVideo mUrl.length() : " + mUrl.length);
    	// Slot 4 counts as empty when it is null or holds the literal text "null" that save writes
    	// for a missing URL.
    	if(null == mUrl[VideoItem.VIDEO_3D] || "null".equals(mUrl[VideoItem.VIDEO_3D]))
    	{
    		return false;
    	}else
    	{
    		return true;
    	}
    }
    
    /**
     * @param type
     * @return null if no such url exist
     */
    public String getUrl(int type) {
        // Indexes outside 0 to 5 yield null instead of throwing ArrayIndexOutOfBoundsException.
        return (type >= 0 && VIDEO_TYPE > type) ? mUrl[type] : null;        
    }
    
    /**
     * @return null if no such url exist
     */
    public String getPosterUrl() {
        // Slot 5 is filled only by the parser, for type 6. load never reads it, so items built by
        // load return null here.
        return mUrl[VIDEO_POSTER];
    }

    /**
     * private constructor used by the factory method {@link #load(Context, String)}.
     * @param movieId
     */
    private VideoItem(String movieId) {
        mMovieId = movieId;
        // Every slot starts null; load fills slots 0 to 4 from the cursor afterwards.
        mUrl = new String[VIDEO_TYPE];
        mFileName = null;
    }
    
    /**
     * Create VideoItem with encoded URL and file name.
     * 
     * @param url encoded URL for a specific movie, which contains URLs with different
     * video type.
     * format: [video-type]!@![url];[video-type]!@![url];...
     * ex:
     * 1!@!url_normal;2!@!url_standard;
     * 
     * @param fileName The file name of the movie.
     */
    public VideoItem(String movieId, String url, String fileName) {
	    Util.log(TAG, "URL:" + url);
        mMovieId = movieId;
        mUrl = new String[VIDEO_TYPE];
        mFileName = fileName;
        // parser needs mUrl allocated first. Slots whose type does not appear in url stay null.
        parser(url);
        decode();
    }
    

    /** 
     * Parse the url, and split it into different parts.
     * 
     * @param url should NOT be null
     * @throws IllegalArgumentException if Url is Wrong
     */
    private void parser(String url) {
        // Worked example for "1!@!u1;2!@!u2;" (length 14). The first pass finds the flag at 1 and
        // the next one at 8, so nextIndex is 6 and the ';' check passes; type 1 stores
        // substring(4, 6), "u1", in slot 0, and currIndex moves to 7. The second pass finds no
        // further flag, so nextIndex is 13, "u2" goes to slot 1, and currIndex 14 ends the loop.
        final int urlFlagLen = URL_START_FLAG.length();
        int currIndex = 0, nextIndex;
        final int urlLength = url.length();
        
        Util.log(TAG, url);
        
        while(urlLength > currIndex) {
            int startIndex = url.indexOf(URL_START_FLAG, currIndex);
            // The next flag marks where this entry ends: one character before it is the next type
            // digit, and two before it is this entry's ';'.
            int endIndex = url.indexOf(URL_START_FLAG, startIndex + urlFlagLen);
            if (-1 == endIndex) {
                // For the last entry, the ';' must be the final character of the string.
                endIndex = urlLength;
                nextIndex = endIndex - 1;
            } else {
                nextIndex = endIndex - 2;
            }
            // A missing terminator aborts the parse, and with it the constructor, with
            // IllegalArgumentException.
            if (URL_END_FLAG != url.charAt(nextIndex)) {
                throw new IllegalArgumentException("Url do not end with '" + URL_END_FLAG + "'");
            }
            // The type is the single character at the start of the entry; a non-digit there makes
            // Integer.valueOf throw NumberFormatException.
            int type = Integer.valueOf(url.substring(currIndex, currIndex + 1));
            // Types 1 to 6 map to slots 0 to 5; any other type is logged and its URL dropped.
            if ((type > 0) && (VIDEO_TYPE >= type)) {
                mUrl[type - 1] = url.substring(startIndex + urlFlagLen, nextIndex);
                Util.log(TAG, type + "->" + mUrl[type - 1]);
            } else {
                Util.log(TAG, "Error Video Type:" + type);
            }
            // Parsing continues just after the ';', where the next type digit sits.
            currIndex = nextIndex + 1;
        }
    }
    
    /**
     * Placeholder for URL decoding; does nothing.
     */
    private void decode() {
    }
    
    private static final String URI = 
        "content://com.cyvolio.apad.kankan.provider/normal_play_record";
    
    private static final int SAVE_MAX_CNT = 20;
    
    /**
     * Load the last play record from database.
     * 
     * @param context
     * @param videoid
     * @return VideoItem who carries last play record, null if no such data does 
     * not exist
     */
    public static VideoItem load(Context context, String videoid) {
            
        Util.log(TAG, "load Movie id:" + videoid);
        ContentResolver resolver = context.getContentResolver();
        // The order of these columns fixes the cursor indexes read below: 0 is the name, 1 to 5
        // are URL slots 0 to 4, then play time, length and suitable type.
        final String QUERY_PROJECTION[] = new String[] {
            "vedio_name",
            "vedio_url_normal",
            "vedio_url_standard",
            "vedio_url_hd",
            "vedio_url_sd",
            "vedio_url_3d",
            "vedio_time",
            "vedio_length",
            "vedio_suitable_type"
                
        };
        final String where = "_id=?";
        
        VideoItem item = null;
        // The row is matched on _id, which save fills with the movie id.
        Cursor cursor = resolver.query(
                Uri.parse(URI), 
                QUERY_PROJECTION, 
                where,
                new String[] { String.valueOf(videoid) }, 
                null);
        if (null == cursor) {
            Util.log(TAG, "cursor:" + cursor);
            return null;
        }
        // An empty result yields null. When several rows match, only the first is read.
        if (cursor.getCount() <= 0 || !cursor.moveToFirst()) {
            Util.log(TAG, "cursor count:0");
            cursor.close();
            return null;
        }
        
        // item initialization
        item = new VideoItem(videoid);
        item.mFileName = cursor.getString(0);
        item.mUrl[0] = cursor.getString(1);
        item.mUrl[1] = cursor.getString(2);
        item.mUrl[2] = cursor.getString(3);
        item.mUrl[3] = cursor.getString(4);
        item.mUrl[4] = cursor.getString(5);
        item.mPlayTime = cursor.getInt(6);
        item.mLength = cursor.getInt(7);
        item.mVideoType = cursor.getInt(8);
        // Every value is copied out before the cursor closes.
        cursor.close();
        Util.log(TAG, "item:" + item);
        
        if (item != null) {
        	Util.log(TAG, "file name:" + item.mMovieId);
            Util.log(TAG, "file name:" + item.mFileName);
            Util.log(TAG, "play time:" + item.mPlayTime);
            Util.log(TAG, "length:" + item.mLength);
            Util.log(TAG, "SD Url:" + item.mUrl[3]);
            Util.log(TAG, "3D Url:" + item.mUrl[4]);
            Util.log(TAG, "HD Url:" + item.mUrl[2]);
            Util.log(TAG, "SD Url:" + item.mUrl[1]);
            Util.log(TAG, "NL Url:" + item.mUrl[0]);
        }
        
        return item;        
    }

    /**
     * Save a video item to database.
     * 
     * @param item Play record.  
     */
    public static void save(Context context, VideoItem item) {
        Util.log(TAG, "save");
        Util.log(TAG, "item:" + item);
        if (item != null) {
        	Util.log(TAG, "file name:" + item.mMovieId);
            Util.log(TAG, "file name:" + item.mFileName);
            Util.log(TAG, "play time:" + item.mPlayTime);
            Util.log(TAG, "length:" + item.mLength);
            Util.log(TAG, "SD Url:" + item.mUrl[3]);
            Util.log(TAG, "3D Url:" + item.mUrl[4]);
            Util.log(TAG, "HD Url:" + item.mUrl[2]);
            Util.log(TAG, "SD Url:" + item.mUrl[1]);
            Util.log(TAG, "NL Url:" + item.mUrl[0]);
        }        
        
        ContentResolver resolver = context.getContentResolver();
        // The default name is written into the caller's item as well as into the stored row.
        if (null == item.mFileName) {
            item.mFileName = "Unknown";
        }
        
        ContentValues values = new ContentValues();
        values.put("_id", item.mMovieId);
        values.put("vedio_name", item.mFileName);
        // date_time is what orders the rows when the table is trimmed on insert.
        values.put("date_time", Util.getDateTime());
        // Concatenating with "" turns a null slot into the text "null", which getSuitableType and
        // Is3DVideo treat as empty.
        values.put("vedio_url_normal", "" + item.mUrl[0]);
        values.put("vedio_url_standard", "" + item.mUrl[1]);
        values.put("vedio_url_hd", "" + item.mUrl[2]);
        values.put("vedio_url_sd", "" + item.mUrl[3]);
        values.put("vedio_url_3d", "" + item.mUrl[4]);
        values.put("vedio_time", item.mPlayTime);
        values.put("vedio_length", item.mLength);
        values.put("vedio_suitable_type", item.mVideoType);
        
        final String[] idArgs = new String[] { String.valueOf(item.mMovieId) };
        // Whether a row with this _id already exists decides between update and insert.
        Cursor cursor = resolver.query(
                Uri.parse(URI), 
                null, 
                "_id=?",
                idArgs, 
                null);

        if (null != cursor && cursor.getCount() > 0) {
        	Util.log(TAG, "update");
            resolver.update(
                    Uri.parse(URI), 
                    values, 
                    "_id=?",
                    idArgs);
        } else {
        	Util.log(TAG, "insert");
            // Rows are sorted newest first, so moveToLast below lands on the oldest record.
            Cursor cur = resolver.query(
                    Uri.parse(URI), 
                    new String[] {
                            "_id",
                            "vedio_time"
                            },
                    null, 
                    null, 
                    " date_time DESC");
            // keep at most SAVE_MAX_CNT records: drop the oldest before inserting
            if (null != cur && SAVE_MAX_CNT == cur.getCount()) {
                cur.moveToLast();
                resolver.delete(
                        Uri.parse(URI), 
                        "_id=?", 
                        new String[]{cur.getString(0)});
                resolver.insert(Uri.parse(URI), values);
            } else {
                resolver.insert(Uri.parse(URI), values);
            }
            if (null != cur) {
                cur.close();
            }
        }
        if (null != cursor) {
            cursor.close();
        }
    }
    
    //需要的url，由退出是第几个确定
    private static String subTitle = "";
    /**
     * These are static results of FindNeedVideoUrl, shared by every caller. A failed lookup leaves
     * them holding their last values.
     */
    private static String needUrl = "";
    /**
     * Maps a movie id to its ordered sub-URL list; PutPlayAllUrl replaces the whole list for that
     * id.
     */
    private static Map<String, Vector<CSubUrl>> mAllPlayUrl = new HashMap<String, Vector<CSubUrl>>();
 
    public static String GetNeedSubTitle()
    {
    	Util.log(TAG, " GetNeedSubTitle subTitle : " + subTitle);
    	return subTitle;
    }
    public static String GetNeedUrl()
    {
    	Util.log(TAG, " GetNeedUrl needUrl : " + needUrl);
    	return needUrl;
    }

    /**
     * @param nMovieId
     * @param strCurlUrl
     * @param bNextVideo
     * @return 0 成功 1：失败
     */
    public static int FindNeedVideoUrl(String nMovieId, String strCurlUrl, boolean bNextVideo)
    {
    	Util.log(TAG, "FindNextVideoUrl  nMovieId : " + nMovieId + " , strCurlUrl : " + strCurlUrl + " , bNextVideo : " + bNextVideo);
		boolean bval = false;
    	try
    	{
    		// Looks for the entry whose key equals nMovieId. The outer break stops after that
    		// entry, whether or not a neighbour was found.
    		for(Map.Entry<String,Vector<CSubUrl>> mapUrl : mAllPlayUrl.entrySet())
    		{
    			if(mapUrl.getKey().equals(nMovieId))
    			{
    				Vector<CSubUrl> vectUrl = mapUrl.getValue();
    				for(int i = 0; i < vectUrl.size(); i++)
    				{
    					CSubUrl subUrl = vectUrl.get(i);
    					// Matching is by substring, and the first entry whose URL contains
    					// strCurlUrl wins. With the list [A, B, C] and strCurlUrl matching B,
    					// bNextVideo true publishes C and false publishes A; matching C with true
    					// publishes nothing and returns 1.
    					int ret = subUrl.mstrUrl.indexOf(strCurlUrl);
    					Util.log(TAG, "FindNeedVideoUrl ret : " + ret +  " ,mstrSubTitle :" + subUrl.mstrSubTitle + " , subUrl.mstrUrl : " + subUrl.mstrUrl);
    					if(ret >= 0)
    					{
	    					if(bNextVideo)
	    					{
	    						if((i + 1) < vectUrl.size())
	    						{
	    							needUrl = vectUrl.get(i + 1).mstrUrl;
	    							subTitle = vectUrl.get(i + 1).mstrSubTitle;
	    							bval = true;
	    						}
	    					}else
	    					{
	    						if((i -1) >= 0)
	    						{
	    							needUrl = vectUrl.get(i - 1).mstrUrl;
	    							subTitle = vectUrl.get(i - 1).mstrSubTitle;
	    							bval = true;
	    						}
	    					}

	    					Util.log(TAG, "FindNeedVideoUrl mapUrl.getKey().equals(needFindNumber) nMovieId : " + nMovieId + " , mstrSubTitle : " + subUrl.mstrSubTitle+ " , subUrl.mstrUrl : " + subUrl.mstrUrl );
	    					break;
    					}
    				}
    				Util.log(TAG, "FindNeedVideoUrl mapUrl.getKey().equals(needFindNumber) nMovieId : "+ nMovieId  + " , needUrl : " + needUrl);
    				break;
    				
    			}
    		}
    		
    	}catch(Exception ex)
    	{
    		
    	}
    	// Returns 0 only when a neighbour was published. An unknown id, no match, a match at the
    	// edge of the list, or an exception all give 1.
    	return bval ? 0 : 1;
    }
    
    /**
     * @param url
     * @param nMovieId
     */
    public static void PutPlayAllUrl(String url, String nMovieId)
    {
    	Util.log(TAG, " PutPlayAllUrl nMovieId: " + nMovieId +"  Url : " + url);
    	try
    	{
    		Vector<CSubUrl> vectorSubUrl = new Vector<CSubUrl>();
	    	// Entries are separated by "#@#", and each entry splits on "###" into two parts passed
	    	// to CSubUrl; "a###b#@#c###d" gives two entries in that order. Segments that do not
	    	// split into exactly two parts, such as "x" or "a###b###c", are skipped. String.split
	    	// drops trailing empty strings, so "a###" gives one part and is skipped too.
	    	String[] strUrl = url.split("#@#");
	    	for(int i = 0; i < strUrl.length; i++)
	    	{
	    		if(null != strUrl[i])
	    		{
	    			String[] strTemp = strUrl[i].split("###");
	    			if(2 == strTemp.length && null != strTemp[0])
	    			{
	    				CSubUrl subUrl = new CSubUrl(strTemp[0], strTemp[1]);
	    				vectorSubUrl.addElement(subUrl);
	    				Util.log(TAG, " PutPlayAllUrl strTemp[0] : " + strTemp[0] +" , strTemp[1] : " + strTemp[1]);
	    			}
	    		}else
	    		{
	    			break;
	    		}
	    	}
	    	// An empty list or a null id leaves any earlier list for that id unchanged.
	    	if(!vectorSubUrl.isEmpty() && null != nMovieId)
	    	{
	    		mAllPlayUrl.put(nMovieId, vectorSubUrl);
	    		Util.log(TAG, " PutPlayAllUrl mAllPlayUrl.put nMovieId : " + nMovieId );
	    	}else
	    	{
	    		Util.log(TAG, " PutPlayAllUrl MapTemp.isEmpty() || null == nMovieId");
	    	}
	    	
    	}catch(Exception ex)
    	{
    		// Failures, such as a null url, are printed and leave the map unchanged, because the
    		// put comes last.
    		ex.printStackTrace();
    	}
    }
}
