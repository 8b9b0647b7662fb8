/*
 * Hosts KankanWidgetProvider through Robolectric's AppWidgetManager and reads the views it builds.
 * place() creates the widget and broadcasts an update. tap() clicks a view and lets the follow-up
 * run. The checks cover the recommendation tab with its paging and star ratings, the play-record
 * tab filled from saved VideoItems, and the message shown when the feed is down. setUp resets the
 * provider's static fields, so every test begins on tab 1 with the first page of four.
 */
package com.cyvolio.apad.kankan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.apad.kankan.stubs.Host;
import com.cyvolio.apad.kankan.stubs.StubServer;
import com.cyvolio.apad.kankan.util.VideoItem;
import com.cyvolio.apad.kankan.widget.KankanWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The home-screen widget, hosted by Robolectric's AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private View widget;

    @Before
    public void setUp() throws Exception {
        Fresh.service();
        // the provider keeps its state in statics, as a process of its own would start empty
        for (String field : new String[] { "mPlayRecord_Cursor", "mHotRecommend_Cursor" }) {
            ReflectionHelpers.setStaticField(KankanWidgetProvider.class, field, null);
        }
        ReflectionHelpers.setStaticField(KankanWidgetProvider.class, "mCurrentTab", 1);
        ReflectionHelpers.setStaticField(KankanWidgetProvider.class, "mRecommend_FirstIndex", 0);
        // Indices 0 to 3 set the page to the first four items, matching the widget's four item
        // slots.
        ReflectionHelpers.setStaticField(KankanWidgetProvider.class, "mRecommend_LastIndex", 3);
        ReflectionHelpers.setStaticField(KankanWidgetProvider.class, "mRecord_FirstIndex", 0);
        ReflectionHelpers.setStaticField(KankanWidgetProvider.class, "mRecord_LastIndex", 3);
    }

    private void place() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = shadowOf(manager).createWidget(KankanWidgetProvider.class, R.layout.widget_layout);
        // setPackage makes the broadcast explicit, so it reaches this app's provider.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()));
        Host.runUntil(() -> true, 0);
        // The view is fetched only after the broadcast has been handled, so it shows the
        // provider's update.
        widget = shadowOf(manager).getViewFor(id);
    }

    private String text(int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return widget.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int star(int id) {
        // Returns the drawable resource id the star image was made from, so tests compare it with
        // R.drawable.rating_full, rating_half and rating_empty.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void tap(int id) {
        widget.findViewById(id).performClick();
        Host.runUntil(() -> true, 0);
    }

    @Test
    public void hotRecommendationsShowWithStarsPageByFourAndOpenTheirPage() {
        place();
        // The feed loads asynchronously. The test polls up to 5 s until the first title appears,
        // then checks the rest synchronously.
        assertTrue(Host.runUntil(() -> "城市之光".equals(text(R.id.widget_item_name_1)), 5000));
        assertEquals("一个关于梦想的故事", text(R.id.widget_item_txt_1));
        assertEquals("远方来信", text(R.id.widget_item_name_2));
        assertTrue(shown(R.id.widget_item4));
        assertTrue(shown(R.id.rating_2));
        assertEquals("7", text(R.id.ratingscore_2));
        // A score of 7 gives full stars up to the third, a half fourth star and an empty fifth,
        // which is two points per star.
        assertEquals(R.drawable.rating_full, star(R.id.ratingimage_2_3));
        assertEquals(R.drawable.rating_half, star(R.id.ratingimage_2_4));
        assertEquals(R.drawable.rating_empty, star(R.id.ratingimage_2_5));
        assertEquals("8", text(R.id.ratingscore_4)); // the feed's 7.5

        // Paging down moves by four. The second page holds only two items, so the third slot is
        // hidden.
        tap(R.id.widget_down);
        assertEquals("老街", text(R.id.widget_item_name_1));
        assertEquals("星光", text(R.id.widget_item_name_2));
        assertEquals(R.drawable.rating_full, star(R.id.ratingimage_2_5));
        assertTrue(!shown(R.id.widget_item3));

        // Tapping an item opens CommonActivity, passing the item's page URL and title in extras
        // whose keys come from string resources.
        tap(R.id.widget_item1);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CommonActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://android.pad.example/film.html?movie_id=105",
                open.getStringExtra(context.getString(R.string.intent_url_name_str)));
        assertEquals("老街", open.getStringExtra(context.getString(R.string.intent_title_name_str)));

        // Paging up returns to the first page of four.
        tap(R.id.widget_up);
        assertEquals("城市之光", text(R.id.widget_item_name_1));
    }

    @Test
    public void playRecordsShowTheirTimeFollowTheTableAndReopen() {
        place();
        // With no saved records, the play-record tab shows the empty message and its own
        // background.
        tap(R.id.play_record);
        assertTrue(shown(R.id.widget_nothing));
        assertEquals(context.getString(R.string.widget_norecord), text(R.id.widget_nothing));
        assertTrue(shown(R.id.play_record_bg));

        // The URL argument uses the "type!@!url;" encoding. Its position is 180000 of 600000 ms,
        // which the widget shows in whole minutes as 3.
        VideoItem item = new VideoItem("55_3", "2!@!http://media-feed.example/media/movie1.mp4;", "片五_3");
        item.setPlayTime(180000);
        item.setLength(600000);
        VideoItem.save(context, item);
        // Saving alone, with no tap, must refresh the open tab within 5 s.
        assertTrue(Host.runUntil(() -> "片五_3".equals(text(R.id.widget_item_name_1)), 5000));
        assertEquals("观看3分钟", text(R.id.widget_item_txt_1));
        assertTrue(shown(R.id.play_record_item_play_1));

        tap(R.id.play_record_item_play_1);
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("55_3", play.getStringExtra(context.getString(R.string.intent_movie_id_name_str)));
        // A play-record entry starts PlayActivity with the record's movie id and play mode 3.
        assertEquals(3, play.getIntExtra(context.getString(R.string.intent_play_mode_name_str), -1));

        // a record played while the other tab shows is up to date when its tab comes back
        tap(R.id.hot_recommand);
        item.setPlayTime(240000);
        VideoItem.save(context, item);
        // Gives the second save 200 ms to be stored while the other tab is showing.
        Host.runUntil(() -> true, 200);
        tap(R.id.play_record);
        assertEquals("观看4分钟", text(R.id.widget_item_txt_1));
    }

    @Test
    public void withoutTheFeedTheRecommendTabSaysSo() throws Exception {
        // Stopping the server makes the recommendation fetch fail. finally restarts it, so later
        // tests still have the feed.
        StubServer.stop();
        try {
            place();
            // An always-false condition waits the full second for the failed fetch to be shown.
            Host.runUntil(() -> false, 1000);
            assertTrue(shown(R.id.widget_nothing));
            assertEquals(context.getString(R.string.widget_getrecommendfail), text(R.id.widget_nothing));
        } finally {
            StubServer.start();
        }
    }
}
