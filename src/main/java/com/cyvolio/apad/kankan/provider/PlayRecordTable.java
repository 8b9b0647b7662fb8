/*
 * Defines the play-record table's columns, URI path and code, and formats a record's watched time
 * against its length as either a "finished" label or a whole-minute count.
 */
package com.cyvolio.apad.kankan.provider;

import android.provider.BaseColumns;

public class PlayRecordTable {

    public static final String TABLE_NAME = "play_record";
    public static final String VEDIO_NAME = "vedio_name";
    public static final String DATETIME = "date_time";
    /**
     * The movie id is stored in the _id column, so the popup's projection both satisfies
     * CursorAdapter and yields the id to replay.
     */
    public static final String VEDIO_MOVIE_ID = BaseColumns._ID;
    public static final String VEDIO_TIME = "vedio_time";
    
    public static final String VEDIO_URL_IMG = "vedio_url_img";
    public static final String VEDIO_DESC = "vedio_desc";
    
    // Vedio Url
    public static final String VEDIO_URL_3D = "vedio_url_3d";
    public static final String VEDIO_URL_HD = "vedio_url_hd";
    public static final String VEDIO_URL_SD = "vedio_url_sd";
    public static final String VEDIO_URL_STANDARD = "vedio_url_standard";
    public static final String VEDIO_URL_NORMAL = "vedio_url_normal";
    public static final String VEDIO_SUITABLE_TYPE = "vedio_suitable_type";
    public static final String VEDIO_LENGTH = "vedio_length";
    
    public static final String PATH = "normal_play_record";
    public static final int AUTHORITY_CODE = 810;
    public static final String AUTHORITY = "com.cyvolio.apad.kankan.provider"; 
    private static final int MMS_IN_M = 60 * 1000;
    /**
     * A tolerance in milliseconds: playback that ends within 2000 of the total length counts as
     * finished.
     */
    public static final int TIME_CRASH = 2000;
    private final static String TIME_FORMAT = "观看%d分钟";
    private final static String PLAY_OVER = "播放完成";
    
    /**
     * Takes time and total in milliseconds. For example, time 5000000 and total 5001500 give
     * 5002000 >= 5001500, so the result is PLAY_OVER. A total of 0 never counts as finished. Time
     * 30000 rounds down to 0 minutes and is raised to 1, giving "观看1分钟".
     */
    public static String getVideoTime(int time, int total) {
        String ret;
        if ((total != 0) && ((time + TIME_CRASH) >= total)) {
            ret = PLAY_OVER;
        }else {
            int min = time / MMS_IN_M;
            if (min == 0) {
                min = 1;
            }
            ret = String.format(TIME_FORMAT, min);  
        }
        return ret;
    }
}
