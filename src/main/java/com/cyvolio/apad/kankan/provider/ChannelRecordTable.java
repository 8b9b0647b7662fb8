/*
 * Holds the table name, column names, URI path and numeric code for channel records, served under
 * the same provider authority as the other record tables, each of which has its own code.
 */
package com.cyvolio.apad.kankan.provider;

public class ChannelRecordTable {
    public static final String TABLE_NAME = "channel_record";
    public static final String ORDER_INDEX = "oredr_index";
    public static final String YEAR_INDEX = "year_index";
    public static final String AREA_INDEX = "area_index";
    public static final String CHANNEL_INDEX = "channel_index";
    public static final String CATEGORY_INDEX = "category_index";
    public static final String PATH = "normal_channel_record";
    public static final int AUTHORITY_CODE = 814;
    public static final String AUTHORITY = "com.cyvolio.apad.kankan.provider";  
}
