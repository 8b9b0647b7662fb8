/*
 * Robolectric tests of the play-record screen: open saves numbered VideoItem records and then
 * builds PlayRecordActivity over them, and the tests read the rows back through the list's
 * adapter. They check that at most twenty records are listed, newest first, with the count shown
 * above them. They check that clicking a row starts PlayActivity in mode 3 with that record's
 * movie id. They also check deletion by the context menu, by the clear dialog and by a long press
 * in a tablet layout. setUp calls Fresh.service before every test.
 */
package com.cyvolio.apad.kankan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.apad.kankan.stubs.Host;

import java.lang.reflect.Proxy;
import com.cyvolio.apad.kankan.util.VideoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayRecordActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PlayRecordActivity records;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Fresh.service();
    }

    /**
     * Ids are "7" followed by i, so open(21) makes "71" to "721", named 片1 to 片21, with i minutes
     * of play time each; the 2 ms sleep keeps each save later than the one before it.
     */
    private void open(int count) throws InterruptedException {
        for (int i = 1; i <= count; i++) {
            VideoItem item = new VideoItem("7" + i, "2!@!http://media-feed.example/media/movie1.mp4;", "片" + i);
            item.setPlayTime(i * 60000);
            VideoItem.save(context, item);
            Thread.sleep(2);
        }
        records = Robolectric.buildActivity(PlayRecordActivity.class).setup().get();
        list = records.findViewById(R.id.play_record_list);
    }

    /**
     * Builds a fresh row view from the adapter instead of reading the ListView's children, so any
     * position can be read whether or not it is laid out.
     */
    private String text(int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void theTwentyNewestRecordsAreListedNewestFirstWithTheirCount() throws Exception {
        // Twenty-one records leave twenty rows: position 0 is 片21 with 21 × 60000 ms shown as 21
        // minutes, position 19 is 片2, and the oldest, 片1, is not listed.
        open(21);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals(String.format(records.getString(R.string.play_record_count), 20),
                ((TextView) records.findViewById(R.id.play_record_count)).getText().toString());
        assertEquals("片21", text(0, R.id.play_record_item_name));
        assertEquals("观看21分钟", text(0, R.id.play_record_item_time));
        assertEquals("片2", text(19, R.id.play_record_item_name));

        // Position 1 is the second newest record, 片20, whose id is "720".
        list.performItemClick(null, 1, 0);
        Intent play = shadowOf(records).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("720", play.getStringExtra(records.getString(R.string.intent_movie_id_name_str)));
        assertEquals(3, play.getIntExtra(records.getString(R.string.intent_play_mode_name_str), -1));
    }

    @Test
    public void theContextMenuDeletesOneAndTheClearDialogAll() throws Exception {
        open(21);
        // the context menu's "delete" on the first row
        MenuItem delete = (MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MenuItem.class },
                (proxy, method, args) -> "getItemId".equals(method.getName()) ? Menu.FIRST + 1
                        : "getMenuInfo".equals(method.getName()) ? new AdapterView.AdapterContextMenuInfo(null, 0, 0) : null);
        // The proxy answers getItemId with Menu.FIRST + 1 and getMenuInfo with row 0, and returns
        // null from every other MenuItem method.
        records.onContextItemSelected(delete);
        // Row 0 was 片21, id "721"; 片20 reaches the top only after the list refreshes, so the test
        // waits for it.
        assertNull(VideoItem.load(context, "721"));
        assertTrue(Host.runUntil(() -> "片20".equals(text(0, R.id.play_record_item_name)), 2000));

        records.findViewById(R.id.play_record_clean).performClick();
        // Clearing asks for confirmation first, and the list is emptied only through the positive
        // button.
        AlertDialog warn = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(records.getString(R.string.play_record_clear_warn), shadowOf(warn).getMessage().toString());
        warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 0, 2000));
        // "72" is 片2, the oldest listed record, so its absence shows that the clear reached every
        // row.
        assertNull(VideoItem.load(context, "72"));

        records.findViewById(R.id.play_record_return_btn).performClick();
        assertTrue(records.isFinishing());
    }

    /** On the tablet under native graphics, a long-pressed middle row's 删除 leaves a screen that settles. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void deletingAMiddleRowSettlesWithTheNewCount() throws Exception {
        open(3);
        // The middle of three rows is 片2, id "72"; a long press opens a dialog whose first item is
        // 删除.
        list.getChildAt(1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("删除", menu.getListView().getAdapter().getItem(0).toString());
        menu.getListView().performItemClick(null, 0, 0);
        // a task at a time, so a screen that lays itself out for ever fails here rather than stalls
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int task = 0; task < 1000 && !main.isIdle(); task++) {
            main.runOneTask();
        }
        assertTrue(main.isIdle());
        // Once 片2 is gone, 片3 and 片1 remain, so position 1 holds 片1 and the count reads 2.
        assertEquals(2, list.getChildCount());
        assertNull(VideoItem.load(context, "72"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(String.format(records.getString(R.string.play_record_count), 2),
                ((TextView) records.findViewById(R.id.play_record_count)).getText().toString());
        assertEquals("片1", text(1, R.id.play_record_item_name));
    }
}
