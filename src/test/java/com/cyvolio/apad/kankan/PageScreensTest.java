/*
 * Exercises the screens that show web pages and the JsController bridge named "kankan" on the main
 * page. setUp builds MainActivity and waits up to 10000 ms for its web view and for channel info
 * whose mAnInfo is set, so every test starts with the configuration loaded. Web views, clients and
 * started intents are reached through Robolectric shadows. Loads, errors and link clicks are
 * simulated by calling WebViewClient methods directly. pageScreens and WEB_VIEWS are parallel:
 * index i pairs a screen with the id of its web view.
 */
package com.cyvolio.apad.kankan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvolio.apad.kankan.channel.CategoryInfoParser;
import com.cyvolio.apad.kankan.channel.TabsInfo;
import com.cyvolio.apad.kankan.channel.TabsInfoController;
import com.cyvolio.apad.kankan.popupWindow.MyPopupWindow;
import com.cyvolio.apad.kankan.service.KankanService;
import com.cyvolio.apad.kankan.stubs.Host;
import com.cyvolio.apad.kankan.stubs.StubServer;
import com.cyvolio.apad.kankan.util.Util;
import com.cyvolio.apad.kankan.util.VideoItem;
import com.cyvolio.apad.kankan.util.XMLLoader;

import java.io.File;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The screens that host the service's web pages, and the bridge those pages call. */
@RunWith(RobolectricTestRunner.class)
public class PageScreensTest {
    /**
     * Links under this host stay inside the web view; links to any other host are sent to an
     * ACTION_VIEW intent.
     */
    private static final String HOST = "http://android.pad.example/";
    private KankanService service;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        service = Fresh.service();
        // The activity built here is kept, so the bridge tests use the main page's web view and
        // the shared screen array reuses it at index 0.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> main.findViewById(R.id.mainpage_web_view) != null
                && ReflectionHelpers.getField(main, "mChannelInfo") != null
                && ReflectionHelpers.<TabsInfo>getField(main, "mChannelInfo").mAnInfo != null, 10000));
    }

    @After
    public void tearDown() {
        // Stops the engine and then gives it up to 300 ms of runUntil before the next test builds
        // a fresh service.
        service.stopDownloadEngine(new Handler(), 0);
        Host.runUntil(() -> true, 300);
    }

    private KankanActivity.JsController bridge(Activity activity, int webView) {
        // The bridge is whatever object the activity registered on the web view under the name
        // "kankan", cast to KankanActivity.JsController.
        return (KankanActivity.JsController) shadowOf((WebView) activity.findViewById(webView)).getJavascriptInterface("kankan");
    }

    private static String url(Activity activity, int webView) {
        return shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
    }

    private static WebViewClient client(Activity activity, int webView) {
        return shadowOf((WebView) activity.findViewById(webView)).getWebViewClient();
    }

    private static Intent started(Activity activity) {
        // Lets pending work run first, then takes the next started intent, which is null if
        // nothing was started.
        Host.runUntil(() -> true, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void theBridgeOpensScreensAndKeepsThePlayList() {
        KankanActivity.JsController page = bridge(main, R.id.mainpage_web_view);
        // Drops the UpdateActivity intent queued at startup, so each started() call below returns
        // the intent of the bridge call just made.
        shadowOf(main).clearNextStartedActivities();
        // open(title, url) starts CommonActivity and passes the title and URL as extras under the
        // resource-named keys.
        page.open("专题", HOST + "topic.html");
        Intent common = started(main);
        assertEquals(CommonActivity.class.getName(), name(common));
        assertEquals("专题", common.getStringExtra(main.getString(R.string.intent_title_name_str)));
        assertEquals(HOST + "topic.html", common.getStringExtra(main.getString(R.string.intent_url_name_str)));

        page.openLocal();
        assertEquals(LocalActivity.class.getName(), name(started(main)));

        // A local file path starts PlayActivity in play mode 0, with the path itself as the URL
        // extra.
        page.playVideoEx("/sdcard/TDDOWNLOAD/TDWifi/clip.mp4");
        Intent play = started(main);
        assertEquals(PlayActivity.class.getName(), name(play));
        assertEquals(0, play.getIntExtra(main.getString(R.string.intent_play_mode_name_str), -1));
        assertEquals("/sdcard/TDDOWNLOAD/TDWifi/clip.mp4", play.getStringExtra(main.getString(R.string.intent_url_name_str)));

        page.setMovieId("30");
        // Episodes are separated by "#@#", and each is its number, "###", then a play string.
        // After this, looking up movie 30 with the first episode's URL returns 0, and GetNeedUrl
        // yields the second episode's play string.
        page.setAllPlayUrl("", "1###2!@!" + HOST + "e1.mp4;#@#2###2!@!" + HOST + "e2.mp4;");
        assertEquals(0, VideoItem.FindNeedVideoUrl("30", HOST + "e1.mp4", true));
        assertEquals("2!@!" + HOST + "e2.mp4;", VideoItem.GetNeedUrl());

        assertEquals("1.0", page.getVersion());
    }

    @Test
    public void theCommonScreenLoadsItsPageShowsFailureAndReloads() {
        KankanActivity.JsController page = bridge(main, R.id.mainpage_web_view);
        page.open("专题", HOST + "topic.html");
        // Built from the intent the bridge just started; the controller is kept so the screen can
        // be paused and resumed later.
        ActivityController<CommonActivity> controller = Robolectric.buildActivity(CommonActivity.class, started(main)).setup();
        CommonActivity common = controller.get();
        assertEquals("专题", ((TextView) common.findViewById(R.id.common_title)).getText().toString());
        assertEquals(HOST + "topic.html", url(common, R.id.common_web_view));
        assertEquals(View.VISIBLE, common.findViewById(R.id.common_loading_page).getVisibility());
        // The loading view shows until the page finishes. The finish-search button stays hidden
        // because the title is not the search-result title.
        assertEquals(View.GONE, common.findViewById(R.id.common_finish_search).getVisibility());

        WebView web = common.findViewById(R.id.common_web_view);
        // An injected error shows the failure view. Reload hides it and shows loading again, and
        // the location button opens LocalActivity.
        client(common, R.id.common_web_view).onReceivedError(web, -2, "no host", HOST + "topic.html");
        assertEquals(View.VISIBLE, common.findViewById(R.id.common_loading_failed).getVisibility());
        common.findViewById(R.id.common_reload_btn).performClick();
        assertEquals(View.GONE, common.findViewById(R.id.common_loading_failed).getVisibility());
        assertEquals(View.VISIBLE, common.findViewById(R.id.common_loading_page).getVisibility());
        common.findViewById(R.id.common_goto_location_btn).performClick();
        assertEquals(LocalActivity.class.getName(), name(started(common)));

        // a film page is remembered, and its episode record refreshed when the screen comes back
        client(common, R.id.common_web_view).onPageFinished(web, HOST + "film.html?movie_id=77&from=pad");
        assertEquals(View.GONE, common.findViewById(R.id.common_loading_page).getVisibility());
        // The pause and resume make the screen call refreshSubPlayRecord with 77, the movie_id
        // taken from the finished URL's query.
        controller.pause().resume();
        assertEquals("javascript:refreshSubPlayRecord(\"77\" )", url(common, R.id.common_web_view));

        common.findViewById(R.id.common_back).performClick();
        assertTrue(common.isFinishing());
    }

    @Test
    public void searchResultsOfferToFinishAndAScreenThatStartedTheEngineStopsIt() {
        // The engine is stopped first so that this CommonActivity starts it itself; mInit then
        // turns true, and after the back button it is false again.
        service.stopDownloadEngine(new Handler(), 0);
        Host.runUntil(() -> true, 300);
        Intent intent = new Intent(main, CommonActivity.class)
                .putExtra(main.getString(R.string.intent_title_name_str), main.getString(R.string.search_result))
                .putExtra(main.getString(R.string.intent_url_name_str), HOST + "search.html?key=a");
        CommonActivity results = Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
        // The search_result title makes the finish-search button visible. Its click starts
        // MainActivity with FLAG_ACTIVITY_CLEAR_TOP set.
        assertEquals(View.VISIBLE, results.findViewById(R.id.common_finish_search).getVisibility());
        results.findViewById(R.id.common_finish_search).performClick();
        Intent home = started(results);
        assertEquals(MainActivity.class.getName(), name(home));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        assertTrue(Host.runUntil(() -> (Boolean) ReflectionHelpers.getField(service, "mInit"), 5000));
        results.findViewById(R.id.common_back).performClick();
        assertTrue(Host.runUntil(() -> results.isFinishing(), 5000));
        assertFalse((Boolean) ReflectionHelpers.getField(service, "mInit"));
    }

    @Test
    public void theChannelScreenBuildsItsPageFromTheClassAndTheFilter() throws Exception {
        // With fileflag deleted, the first screen shows wizardview, while the second screen built
        // at the end of this test finds it gone.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "fileflag").delete();
        ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class).setup().get();
        // Waits up to 5000 ms for the channel page. url_for_channel is filled with restype,
        // category, year, area, order and the URL-encoded filter title, in that order, and
        // Util.getUrlPF's suffix is appended.
        Host.runUntil(() -> url(channel, R.id.channel_web_view).contains("restype=m&"), 5000);
        assertEquals(View.VISIBLE, channel.findViewById(R.id.wizardview).getVisibility());
        String suffix = Util.getUrlPF(channel);
        String all = URLEncoder.encode("全部 / 全部 / 全部");
        assertEquals(String.format(channel.getString(R.string.url_for_channel), "m", "all", "all", "all", "h", all) + suffix,
                url(channel, R.id.channel_web_view));

        // The title button opens the class bar, and choosing TV sets restype=te. With no record
        // info configured, the record class loads url_for_no3d plus the suffix instead.
        channel.findViewById(R.id.channel_title_button).performClick();
        assertEquals(View.VISIBLE, channel.findViewById(R.id.channel_class_bar).getVisibility());
        channel.findViewById(R.id.channel_tv).performClick();
        assertEquals(channel.getString(R.string.channel_tv), ((TextView) channel.findViewById(R.id.channel_title_text)).getText().toString());
        assertTrue(url(channel, R.id.channel_web_view).contains("restype=te&"));
        channel.findViewById(R.id.channel_record).performClick();
        assertEquals(channel.getString(R.string.url_for_no3d) + suffix, url(channel, R.id.channel_web_view));
        channel.findViewById(R.id.channel_mv).performClick();

        channel.findViewById(R.id.channel_filter_button).performClick();
        MyPopupWindow popup = ReflectionHelpers.getField(channel, "mPopupWindow");
        // The popup's mPopView holds four children; the one with id 2 is the year grid, whose
        // third item reads 2011.
        ViewGroup rows = (ViewGroup) ReflectionHelpers.<View>getField(popup, "mPopView");
        assertEquals(1 + 3, rows.getChildCount());
        GridView years = (GridView) rows.findViewById(2);
        assertEquals("2011", ((TextView) years.getAdapter().getView(2, null, years)).getText().toString());
        // Waits for the grid to lay out four child views so that getChildAt(2) below is not null.
        assertTrue(Host.runUntil(() -> years.getChildCount() == 4, 2000));
        // The touch on btn_new and the pick of year position 2, followed by dismiss, reload the
        // page with year 2011 and order y. The filter text follows as "全部 / 2011 / 全部".
        rows.findViewById(R.id.btn_new).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        years.performItemClick(years.getChildAt(2), 2, 2);
        popup.dismiss();
        Host.runUntil(() -> true, 0);
        String title = URLEncoder.encode("全部 / 2011 / 全部");
        assertEquals(String.format(channel.getString(R.string.url_for_channel), "m", "all", "2011", "all", "y", title) + suffix,
                url(channel, R.id.channel_web_view));
        assertEquals("全部 / 2011 / 全部", ((TextView) channel.findViewById(R.id.channel_filter_text)).getText().toString());

        // Refresh reloads exactly the same URL, and the play-record button opens
        // PlayRecordActivity.
        channel.findViewById(R.id.channel_refresh).performClick();
        assertEquals(String.format(channel.getString(R.string.url_for_channel), "m", "all", "2011", "all", "y", title) + suffix,
                url(channel, R.id.channel_web_view));
        channel.findViewById(R.id.play_record_btn).performClick();
        assertEquals(PlayRecordActivity.class.getName(), name(started(channel)));

        ChannelActivity again = Robolectric.buildActivity(ChannelActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.wizardview).getVisibility());
    }

    @Test
    public void aClassPickedBeforeTheChannelInfoArrivesLoadsOnceItDoes() throws Exception {
        // Clearing the TabsInfoController singleton forces a new fetch. With the server stopped,
        // that fetch fails and the failure toast appears within 10000 ms.
        ReflectionHelpers.setStaticField(TabsInfoController.class, "mInstance", null);
        StubServer.stop();
        ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> channel.getString(R.string.get_channel_info_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The server is restarted here, and this file's tearDown does not do so. Picking TV before
        // the info has arrived still ends in a restype=te load with the reload layout hidden.
        StubServer.start();
        channel.findViewById(R.id.channel_tv).performClick();
        assertTrue(Host.runUntil(() -> url(channel, R.id.channel_web_view).contains("restype=te&"), 10000));
        assertEquals(View.GONE, channel.findViewById(R.id.channel_reload_layout).getVisibility());
    }

    @Test
    public void aRecordFilmTabGivesTheRecordClassItsFilters() throws Exception {
        ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class).setup().get();
        // a configuration that lists the record-film tab has its page loaded with id 5
        Object controller = ReflectionHelpers.getStaticField(TabsInfoController.class, "mInstance");
        // The configuration is fed through the controller's own listener. Once mRecordInfo is set,
        // the record class builds a channel URL with restype=d rather than url_for_no3d.
        new XMLLoader().load("http://config.example/xml1.0/all_all_all_m_h.cxml",
                new CategoryInfoParser(),
                ReflectionHelpers.<XMLLoader.OnLoadXMLCompletedListener>getField(controller, "mXMLoaderListener"), 5);
        TabsInfo info = ReflectionHelpers.getField(controller, "mInfo");
        assertTrue(Host.runUntil(() -> info.mRecordInfo != null, 5000));
        channel.findViewById(R.id.channel_record).performClick();
        assertTrue(url(channel, R.id.channel_web_view).contains("restype=d&"));
    }

    /**
     * Main is reused at index 0; the other four are built in the same order as WEB_VIEWS.
     */
    private Activity[] pageScreens() {
        Intent common = new Intent(main, CommonActivity.class)
                .putExtra(main.getString(R.string.intent_title_name_str), "专题")
                .putExtra(main.getString(R.string.intent_url_name_str), HOST + "topic.html");
        Intent sorry = new Intent(main, InternationalActivity.class)
                .putExtra(main.getString(R.string.intent_url_name_str), HOST + "sorry.html");
        return new Activity[] { main, Robolectric.buildActivity(ChannelActivity.class).setup().get(),
                Robolectric.buildActivity(CommonActivity.class, common).setup().get(),
                Robolectric.buildActivity(RecommendActivity.class).setup().get(),
                Robolectric.buildActivity(InternationalActivity.class, sorry).setup().get() };
    }

    private static final int[] WEB_VIEWS = { R.id.mainpage_web_view, R.id.channel_web_view, R.id.common_web_view,
            R.id.recommend_web_view, R.id.international_web_view };

    @Test
    public void aLinkOffThePagesHostOpensInTheBrowserNotInTheBridgedView() {
        Activity[] screens = pageScreens();
        for (int i = 0; i < screens.length; i++) {
            WebView web = screens[i].findViewById(WEB_VIEWS[i]);
            // For every screen a link on HOST is loaded into the view itself. A foreign link makes
            // shouldOverrideUrlLoading return true, leaves the view on the previous URL and starts
            // ACTION_VIEW with that URI.
            client(screens[i], WEB_VIEWS[i]).shouldOverrideUrlLoading(web, HOST + "film.html?movie_id=5");
            assertEquals(HOST + "film.html?movie_id=5", url(screens[i], WEB_VIEWS[i]));
            shadowOf(screens[i]).clearNextStartedActivities();
            assertTrue(client(screens[i], WEB_VIEWS[i]).shouldOverrideUrlLoading(web, "http://elsewhere.example/page"));
            assertEquals(HOST + "film.html?movie_id=5", url(screens[i], WEB_VIEWS[i]));
            Intent view = started(screens[i]);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse("http://elsewhere.example/page"), view.getData());
        }
    }

    @Test
    public void aTimedOutPageIsRetriedTwiceBeforeTheFailureShows() {
        Activity[] screens = pageScreens();
        // Entries of 0 mean no failure view is checked. Index 0 is never used, because the loop
        // starts at 1 and skips the main screen.
        int[] failure = { 0, R.id.channel_reload_layout, R.id.common_loading_failed, R.id.recommend_reload_layout, 0 };
        for (int i = 1; i < screens.length; i++) {
            WebView web = screens[i].findViewById(WEB_VIEWS[i]);
            WebViewClient client = client(screens[i], WEB_VIEWS[i]);
            String page = HOST + "page" + i + ".html";
            for (int attempt = 0; attempt < 3; attempt++) {
                // Each attempt records the page as started, then loads about:blank so that a retry
                // shows up as a new load of the page. Attempts 0 and 1 reload the page with the
                // failure view hidden; attempt 2 leaves about:blank and shows the failure view.
                client.onPageStarted(web, page, null);
                web.loadUrl("about:blank");
                client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "timeout", page);
                assertEquals(attempt < 2 ? page : "about:blank", url(screens[i], WEB_VIEWS[i]));
                if (failure[i] != 0) {
                    assertEquals(attempt < 2 ? View.GONE : View.VISIBLE, screens[i].findViewById(failure[i]).getVisibility());
                }
            }
        }
    }

    @Test
    public void theRecommendScreenKeepsItsOwnLinksAndOpensTheOthers() {
        RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class).setup().get();
        String page = recommend.getString(R.string.url_for_recommend) + Util.getUrlPF(recommend);
        // The recommend page is url_for_recommend plus the getUrlPF suffix. A HOST link returns
        // true and is still loaded in the view, while a foreign link opens the browser.
        assertEquals(page, url(recommend, R.id.recommend_web_view));
        WebView web = recommend.findViewById(R.id.recommend_web_view);
        assertTrue(client(recommend, R.id.recommend_web_view).shouldOverrideUrlLoading(web, HOST + "film.html?movie_id=5"));
        assertEquals(HOST + "film.html?movie_id=5", url(recommend, R.id.recommend_web_view));
        client(recommend, R.id.recommend_web_view).shouldOverrideUrlLoading(web, "http://elsewhere.example/page");
        Intent view = started(recommend);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://elsewhere.example/page"), view.getData());

        // The search and play-record buttons open SearchActivity and PlayRecordActivity.
        recommend.findViewById(R.id.search_btn).performClick();
        assertEquals(SearchActivity.class.getName(), name(started(recommend)));
        recommend.findViewById(R.id.play_record_btn).performClick();
        assertEquals(PlayRecordActivity.class.getName(), name(started(recommend)));
    }

    @Test
    public void theSearchScreenShowsReloadWhenItsPageFailsAndRefreshes() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        String page = search.getString(R.string.url_for_search) + Util.getUrlPF(search);
        assertEquals(page, url(search, R.id.search_web_view));
        WebView web = search.findViewById(R.id.search_web_view);
        // The injected error shows the reload layout. about:blank is loaded first so that the
        // refresh button's reload of the search page is visible as the last URL.
        client(search, R.id.search_web_view).onReceivedError(web, -2, "no host", page);
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_reload_layout).getVisibility());
        web.loadUrl("about:blank");
        search.findViewById(R.id.search_refresh_img_button).performClick();
        assertEquals(View.GONE, search.findViewById(R.id.search_reload_layout).getVisibility());
        assertEquals(page, url(search, R.id.search_web_view));
    }
}
