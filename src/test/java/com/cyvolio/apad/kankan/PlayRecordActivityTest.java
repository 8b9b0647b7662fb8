package com.cyvolio.apad.kankan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayRecordActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PlayRecordActivity records;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Fresh.service();
        for (int i = 1; i <= 21; i++) {
            VideoItem item = new VideoItem("7" + i, "2!@!http://media-feed.example/media/movie1.mp4;", "片" + i);
            item.setPlayTime(i * 60000);
            VideoItem.save(context, item);
            Thread.sleep(2);
        }
        records = Robolectric.buildActivity(PlayRecordActivity.class).setup().get();
        list = records.findViewById(R.id.play_record_list);
    }

    private String text(int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void theTwentyNewestRecordsAreListedNewestFirstWithTheirCount() {
        assertEquals(20, list.getAdapter().getCount());
        assertEquals(String.format(records.getString(R.string.play_record_count), 20),
                ((TextView) records.findViewById(R.id.play_record_count)).getText().toString());
        assertEquals("片21", text(0, R.id.play_record_item_name));
        assertEquals("观看21分钟", text(0, R.id.play_record_item_time));
        assertEquals("片2", text(19, R.id.play_record_item_name));

        list.performItemClick(null, 1, 0);
        Intent play = shadowOf(records).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("720", play.getStringExtra(records.getString(R.string.intent_movie_id_name_str)));
        assertEquals(3, play.getIntExtra(records.getString(R.string.intent_play_mode_name_str), -1));
    }

    @Test
    public void theContextMenuDeletesOneAndTheClearDialogAll() {
        // the context menu's "delete" on the first row
        MenuItem delete = (MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MenuItem.class },
                (proxy, method, args) -> "getItemId".equals(method.getName()) ? Menu.FIRST + 1
                        : "getMenuInfo".equals(method.getName()) ? new AdapterView.AdapterContextMenuInfo(null, 0, 0) : null);
        records.onContextItemSelected(delete);
        assertNull(VideoItem.load(context, "721"));
        assertTrue(Host.runUntil(() -> "片20".equals(text(0, R.id.play_record_item_name)), 2000));

        records.findViewById(R.id.play_record_clean).performClick();
        AlertDialog warn = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(records.getString(R.string.play_record_clear_warn), shadowOf(warn).getMessage().toString());
        warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 0, 2000));
        assertNull(VideoItem.load(context, "72"));

        records.findViewById(R.id.play_record_return_btn).performClick();
        assertTrue(records.isFinishing());
    }
}
