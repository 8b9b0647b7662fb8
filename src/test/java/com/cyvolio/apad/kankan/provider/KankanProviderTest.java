/*
 * Checks the records kept through the content provider. VideoItem.save and load store play records
 * keyed by movie id, and saving the same id again updates that record. The play-record table keeps
 * only the twenty newest rows. ChannelSelectedRecord stores one index per channel and replaces it
 * on each save.
 */
package com.cyvolio.apad.kankan.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyvolio.apad.kankan.channel.ChannelSelectedRecord;
import com.cyvolio.apad.kankan.commonClass.ChannelRecordIndex;
import com.cyvolio.apad.kankan.util.VideoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KankanProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aSavedPlayRecordLoadsBackWithItsPositionAndUrls() {
        VideoItem item = new VideoItem("42", "1!@!http://h/n.flv;3!@!http://h/hd.flv;", "影片");
        item.setPlayTime(90000);
        item.setLength(600000);
        VideoItem.save(context, item);

        item.setPlayTime(120000);
        // A second save of the same id updates that record, so the load sees 120000, not 90000.
        VideoItem.save(context, item);

        VideoItem loaded = VideoItem.load(context, "42");
        assertEquals("影片", loaded.getFileName());
        assertEquals(120000, loaded.getPlayTime());
        assertEquals(600000, loaded.getLength());
        assertEquals("http://h/hd.flv", loaded.getUrl(VideoItem.VIDEO_HD));
        // An id that was never saved loads as null.
        assertNull(VideoItem.load(context, "43"));
    }

    @Test
    public void playRecordsKeepTheTwentyNewest() throws Exception {
        for (int i = 1; i <= 21; i++) {
            VideoItem.save(context, new VideoItem(String.valueOf(i), "1!@!http://h/" + i + ".flv;", "片" + i));
            // The 2 ms pause gives each save a different date_time, so the order is defined and
            // item "1" is the oldest.
            Thread.sleep(2);
        }
        Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://com.cyvolio.apad.kankan.provider/normal_play_record"),
                new String[] { "_id" }, null, null, " date_time DESC limit 0,20");
        assertEquals(20, cursor.getCount());
        cursor.close();
        // Record "1" is the oldest of 21 saves and is the only one dropped.
        assertNull(VideoItem.load(context, "1"));
        assertNotNull(VideoItem.load(context, "2"));
        assertNotNull(VideoItem.load(context, "21"));
    }

    @Test
    public void aChannelSelectionComesBackAndANewRecorderStartsEmpty() {
        ChannelSelectedRecord record = new ChannelSelectedRecord(context);
        ChannelRecordIndex index = new ChannelRecordIndex();
        index.iChannel = 2;
        index.iOrder = 1;
        index.iCategory = 3;
        index.iYear = 4;
        index.iArea = 5;
        record.setChannelRecord(index);
        index.iYear = 6;
        // Saving again for channel 2 replaces its stored index. Only iYear changes, from 4 to 6.
        record.setChannelRecord(index);

        ChannelRecordIndex read = record.getChannelRecord(2);
        assertEquals(2, read.iChannel);
        assertEquals(1, read.iOrder);
        assertEquals(3, read.iCategory);
        assertEquals(6, read.iYear);
        assertEquals(5, read.iArea);
        // A channel that was never saved reads as null.
        assertNull(record.getChannelRecord(1));

        // A new recorder on the same context sees nothing saved through the first one.
        assertNull(new ChannelSelectedRecord(context).getChannelRecord(2));
    }
}
