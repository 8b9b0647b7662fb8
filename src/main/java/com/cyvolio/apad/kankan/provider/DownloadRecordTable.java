/*
 * Holds the table name, column names, URI path and numeric code for local play records in the
 * shared provider.
 */
package com.cyvolio.apad.kankan.provider;

import android.provider.BaseColumns;

public class DownloadRecordTable {
    public static final String TABLE_NAME = "local_play_record";
    /**
     * The task id is the standard _id column, which CursorAdapter-based lists require.
     */
    public static final String TASK_ID = BaseColumns._ID;
    public static final String TASK_NAME = "vedio_name";
    public static final String LENGTH = "length";
    public static final String PLAY_TIME = "play_time";
    public static final String PATH = "normal_local_play_record";
    public static final int AUTHORITY_CODE = 812;
    public static final String AUTHORITY = "com.cyvolio.apad.kankan.provider";
}
