/*
 * Defines the Wi-Fi record table's columns, URI path and code, and turns a byte count into a short
 * size string with a unit suffix.
 */
package com.cyvolio.apad.kankan.provider;

import android.provider.BaseColumns;

public class WifiRecordTable {
    public static final String PLAY_TIME = "play_time";
    public static final String DATETIME = "date_time";
    public static final String LENGTH = "length";
    public static final String FILE_PATH = "file_path";
    public static final String FILE_SIZE = "file_size";
    public static final String FILE_NAME = "file_name";
    public static final String ID = BaseColumns._ID;
    public static final String TABLE_NAME = "wifi_record";
    public static final String PATH = "normal_wifi_record";
    public static final int AUTHORITY_CODE = 811;
    public static final String AUTHORITY = "com.cyvolio.apad.kankan.provider";
    private static final int K = 1024 * 1;
    private static final String KB = "KB";
    private static final int M = 1024 * K;
    private static final String MB = "MB";
    private static final int G = 1024 * M;
    private static final String GB = "GB";
    private static final String B = "B";
    private static final float FACTOR = 0.5f;
    
    /**
     * Picks a 1024-based unit and cuts the decimal text of the scaled size. For example, 1536
     * bytes with precision 2 give "1.5kb", and 3145728 with precision 0 give "3M". Sizes under
     * 1024 use the suffix "B".
     */
    public static String getSizeString(long file_size, int precision) {
        double fileSize = file_size;
        long temp = file_size;
        int base = 1;
        String baseUnit = "M";
        int exponent = 0;
        // Counts how many times the size divides by 1024 before dropping below 1024. For example,
        // 1536 gives exponent 1, and 3145728 gives exponent 2.
        while (temp / K > 0) {
            long int_part = (temp / K);
            exponent++;
            temp = int_part;
        }
        switch (exponent) {
        case 0:
            baseUnit = "B";
            base = 1;
            break;
        case 1:
            baseUnit = "kb";
            base = K;
            break;
        case 2:
            baseUnit = "M";
            base = M;
            break;
        case 3:
            baseUnit = "G";
            base = G;
            break;
        default:
            break;
        }

        // Double.toString always includes a '.', such as "1.5" or "500.0", so the -1 branches
        // below act only as a fallback.
        String resize = Double.toString(fileSize / base);

        int indexMid;
        // With precision 0, the integer part is kept and the fraction dropped, so "3.0" becomes
        // "3".
        if (precision == 0) {
            indexMid = resize.indexOf('.');
            resize = (-1 == indexMid) ? resize + baseUnit : resize.substring(
                    0, indexMid) + baseUnit;
        } else {
            indexMid = resize.indexOf('.');
            // This keeps indexMid + precision characters, which counts the '.' itself. So
            // precision 1 on "1.5" gives "1", and precision 2 gives "1.5", showing precision - 1
            // fractional digits.
            resize = (-1 == indexMid) ? resize + baseUnit : resize.substring(
                    0, (indexMid + precision)) + baseUnit;
        }
        return resize;
    }
}
