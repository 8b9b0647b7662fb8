/*
 * Stores and reads, per channel index, the chosen order, category, year and area indices through a
 * content provider at a fixed URI. getChannelRecord and setChannelRecord both query by
 * channel_index. setChannelRecord then updates the matching row or inserts a new one, so repeated
 * saves for a channel update rows instead of adding them. Constructing an instance first issues a
 * delete on the URI with no selection.
 */
package com.cyvolio.apad.kankan.channel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyvolio.apad.kankan.commonClass.ChannelRecordIndex;
import com.cyvolio.apad.kankan.util.Util;

public class ChannelSelectedRecord {

	String uri = "content://com.cyvolio.apad.kankan.provider/normal_channel_record";
	ContentResolver resolver;
	Context context;
	private static final String TAG = "ChannelSelectedRecord";
	
	public ChannelSelectedRecord(Context con){
		context = con;
		resolver = context.getContentResolver();
		// The null selection and arguments do not limit the delete to any channel.
		resolver.delete(Uri.parse(uri), null, null);  
	}
	
	public ChannelRecordIndex getChannelRecord(int ichannel){
		ChannelRecordIndex index = null;
		Util.log(TAG, "getChannelRecord");
		//查询channel对应的记录
		Cursor cursor = resolver.query(
				Uri.parse(uri), 
				null, 
				"channel_index='" + ichannel +"'", 
				null, 
				null);
		//判断记录是否存在，存在则读取	
		if(cursor!=null && cursor.getCount() > 0){
			// Only the first matching row is read, and columns are taken by position, so this
			// relies on the provider returning them in the order channel, order, category, year,
			// area.
			cursor.moveToFirst();
			index = new ChannelRecordIndex();
			index.iChannel = cursor.getInt(0);
			index.iOrder = cursor.getInt(1);
			index.iCategory = cursor.getInt(2);
			index.iYear = cursor.getInt(3);
			index.iArea = cursor.getInt(4);
			Util.log(TAG, "Get record:");
			Util.log(TAG, "CHANNEL_INDEX" + 
					" = " + index.iChannel);
			Util.log(TAG, "ORDER_INDEX" + 
					" = " + index.iOrder);
			Util.log(TAG, "CATEGORY_INDEX" + 
					" = " + index.iCategory);
			Util.log(TAG, "YEAR_INDEX" + 
					" = " + index.iYear);
			Util.log(TAG, "AREA_INDEX" + 
					" = " + index.iArea);
			
			if(cursor!= null)
				cursor.close();
		}else{
			Util.log(TAG, "no record where " + "CHANNEL_INDEX" + 
					" = " + ichannel);
			if(cursor!= null)
				cursor.close();
			// A null return means no saved selection for this channel, and callers must check for
			// it.
			index = null;
		}
		
		return index;
	}
	
	public void setChannelRecord(ChannelRecordIndex selectedIndex) {
		String[] columns = new String[]{
				"channel_index",
				"oredr_index",
				"category_index",
				"year_index",
				"area_index"
			};
		Util.log(TAG, "setChannelRecord");
		//查询条件为：CHANNEL_INDEX = selectedIndex.iChannel	
		ContentValues recordvalues = new ContentValues();
		recordvalues.put(columns[0], selectedIndex.iChannel);
		recordvalues.put(columns[1], selectedIndex.iOrder);
		recordvalues.put(columns[2], selectedIndex.iCategory);
		recordvalues.put(columns[3], selectedIndex.iYear);
		recordvalues.put(columns[4], selectedIndex.iArea);

		//先判断是否已经存在了channel对应的记录
		Cursor cursor = resolver.query(
				Uri.parse(uri), 
				null, 
				"channel_index='" + selectedIndex.iChannel +"'", 
				null, 
				null);
		//判断记录是否存在，存在则更新，不存在则插入	
		if(cursor!=null && cursor.getCount() > 0){
			//存在,更新相应记录
			resolver.update(
					Uri.parse(uri), 
					recordvalues, 
					"channel_index='" + selectedIndex.iChannel +"'", 
					null);
			Util.log(TAG, "update record where " + "CHANNEL_INDEX" + 
					" = " + selectedIndex.iChannel);
		}else{
			//不存在,插入相应记录
			Util.log(TAG, "no record where " + "CHANNEL_INDEX" + 
					" = " + selectedIndex.iChannel);
			// No row matched, so the first save for a channel creates it.
			resolver.insert(Uri.parse(uri), recordvalues);
			Util.log(TAG, "Insert record:");
		}
		Util.log(TAG, "CHANNEL_INDEX" + 
				" = " + selectedIndex.iChannel);
		Util.log(TAG, "ORDER_INDEX" + 
				" = " + selectedIndex.iOrder);
		Util.log(TAG, "CATEGORY_INDEX" + 
				" = " + selectedIndex.iCategory);
		Util.log(TAG, "YEAR_INDEX" + 
				" = " + selectedIndex.iYear);
		Util.log(TAG, "AREA_INDEX" + 
				" = " + selectedIndex.iArea);
		if(cursor!= null)
			cursor.close();
	}
	
}
