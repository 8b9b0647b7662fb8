/*
 * Routes each request URI through sMatcher to one of five tables in a single SQLite database, then
 * hands the call to SQLiteDatabase. DatabaseHelper creates all five tables on the first open of
 * the file. onCreate only builds the helper, and the database opens on the first query or write.
 * Each cursor is registered on its request URI, so the change notifications from writes reach
 * observers of that same URI.
 */
package com.cyvolio.apad.kankan.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The records of the *Table classes, one SQLite table each, under the shared AUTHORITY. Selection,
 * arguments and sort order pass through as given; every write notifies its URI.
 */
public class KankanProvider extends ContentProvider {
    /**
     * SQLiteOpenHelper runs onCreate only when kankan.db doesn't exist yet, and calls onUpgrade
     * when this number is higher than the version stored in the file.
     */
    private static final String DATABASE_NAME = "kankan.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Any URI not added below matches NO_MATCH (-1), which table() turns into
     * IllegalArgumentException. The codes must be distinct compile-time constants because table()
     * switches on them.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(PlayRecordTable.AUTHORITY, PlayRecordTable.PATH, PlayRecordTable.AUTHORITY_CODE);
        sMatcher.addURI(WifiRecordTable.AUTHORITY, WifiRecordTable.PATH, WifiRecordTable.AUTHORITY_CODE);
        sMatcher.addURI(DownloadRecordTable.AUTHORITY, DownloadRecordTable.PATH, DownloadRecordTable.AUTHORITY_CODE);
        sMatcher.addURI(HotRecommendTable.AUTHORITY, HotRecommendTable.PATH, HotRecommendTable.AUTHORITY_CODE);
        sMatcher.addURI(ChannelRecordTable.AUTHORITY, ChannelRecordTable.PATH, ChannelRecordTable.AUTHORITY_CODE);
    }

    /**
     * Built in onCreate and shared by every request; it opens the database lazily on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private SQLiteOpenHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs once, when the database file is first created, so a table added here reaches only
         * fresh databases. The channel table has no key, so nothing prevents duplicate rows in it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The movie id is the key of a play record.
            db.execSQL("CREATE TABLE " + PlayRecordTable.TABLE_NAME + " ("
                    + PlayRecordTable.VEDIO_MOVIE_ID + " TEXT PRIMARY KEY, "
                    + PlayRecordTable.VEDIO_NAME + " TEXT, "
                    + PlayRecordTable.DATETIME + " TEXT, "
                    + PlayRecordTable.VEDIO_URL_NORMAL + " TEXT, "
                    + PlayRecordTable.VEDIO_URL_STANDARD + " TEXT, "
                    + PlayRecordTable.VEDIO_URL_HD + " TEXT, "
                    + PlayRecordTable.VEDIO_URL_SD + " TEXT, "
                    + PlayRecordTable.VEDIO_URL_3D + " TEXT, "
                    + PlayRecordTable.VEDIO_URL_IMG + " TEXT, "
                    + PlayRecordTable.VEDIO_DESC + " TEXT, "
                    + PlayRecordTable.VEDIO_TIME + " INTEGER, "
                    + PlayRecordTable.VEDIO_LENGTH + " INTEGER, "
                    + PlayRecordTable.VEDIO_SUITABLE_TYPE + " INTEGER)");
            // AUTOINCREMENT ids are never reused, even after deletes, and nothing makes a file
            // unique, so the same file can be recorded more than once.
            db.execSQL("CREATE TABLE " + WifiRecordTable.TABLE_NAME + " ("
                    + WifiRecordTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + WifiRecordTable.FILE_NAME + " TEXT, "
                    + WifiRecordTable.DATETIME + " TEXT, "
                    + WifiRecordTable.FILE_PATH + " TEXT, "
                    + WifiRecordTable.FILE_SIZE + " INTEGER, "
                    + WifiRecordTable.PLAY_TIME + " INTEGER, "
                    + WifiRecordTable.LENGTH + " INTEGER)");
            // The download task id is the key of a local play record.
            db.execSQL("CREATE TABLE " + DownloadRecordTable.TABLE_NAME + " ("
                    + DownloadRecordTable.TASK_ID + " INTEGER PRIMARY KEY, "
                    + DownloadRecordTable.TASK_NAME + " TEXT, "
                    + DownloadRecordTable.PLAY_TIME + " INTEGER, "
                    + DownloadRecordTable.LENGTH + " INTEGER)");
            // Hot items get their own _id, so HOT_MOVIE_ID is not constrained and may repeat.
            db.execSQL("CREATE TABLE " + HotRecommendTable.TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + HotRecommendTable.HOT_MOVIE_ID + " INTEGER, "
                    + HotRecommendTable.HOT_MOVIE_NAME + " TEXT, "
                    + HotRecommendTable.HOT_MOVIE_SHORT_INTRO + " TEXT, "
                    + HotRecommendTable.HOT_MOVIE_SCORE + " INTEGER, "
                    + HotRecommendTable.HOT_MOVIE_URL + " TEXT)");
            // ChannelSelectedRecord reads these by position, in this order.
            db.execSQL("CREATE TABLE " + ChannelRecordTable.TABLE_NAME + " ("
                    + ChannelRecordTable.CHANNEL_INDEX + " INTEGER, "
                    + ChannelRecordTable.ORDER_INDEX + " INTEGER, "
                    + ChannelRecordTable.CATEGORY_INDEX + " INTEGER, "
                    + ChannelRecordTable.YEAR_INDEX + " INTEGER, "
                    + ChannelRecordTable.AREA_INDEX + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Returning true marks the provider as loaded; the database file is opened later, by the first
     * request.
     */
    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Called first by every operation, so an unknown URI fails before any database is opened.
     */
    private static String table(Uri uri) {
        switch (sMatcher.match(uri)) {
        case PlayRecordTable.AUTHORITY_CODE:
            return PlayRecordTable.TABLE_NAME;
        case WifiRecordTable.AUTHORITY_CODE:
            return WifiRecordTable.TABLE_NAME;
        case DownloadRecordTable.AUTHORITY_CODE:
            return DownloadRecordTable.TABLE_NAME;
        case HotRecommendTable.AUTHORITY_CODE:
            return HotRecommendTable.TABLE_NAME;
        case ChannelRecordTable.AUTHORITY_CODE:
            return ChannelRecordTable.TABLE_NAME;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Group-by and having are always null, so a caller can't ask for grouping through this
        // provider.
        Cursor cursor = mHelper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        // A notifyChange on this same URI from insert, update or delete tells the cursor's
        // observers that the data changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // nullColumnHack is null, so an empty ContentValues is rejected by SQLite and insert
        // returns -1.
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // The rowid is appended, e.g. id 7 becomes .../7. This holds for the play table too, even
        // though its declared key is the movie id text.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(table(uri), values, selection,
                selectionArgs);
        // Notifies even when count is 0, so observers hear about every update call.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row of the table.
        int count = mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // One dir type per table, built from its table name; no item type is ever returned.
        return "vnd.android.cursor.dir/" + table(uri);
    }
}
