/*
 * Drives MainActivity under Robolectric against the stub configuration server. The tests cover the
 * splash-to-main switch, the channel URLs, the filter and play-record popups, the other screens,
 * page-error reload, the options menu, and network and SD card broadcasts. setUp gives every test
 * a fresh KankanService. launch waits until the main web view exists and all four channel infos
 * have arrived. Private fields are read by name through ReflectionHelpers, so renaming
 * mChannelInfo, mFilterPopupWindow, mRecordPopupWindow or mSetNetworkDialog in the activity breaks
 * these tests.
 */
package com.cyvolio.apad.kankan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.apad.kankan.channel.TabsInfo;
import com.cyvolio.apad.kankan.popupWindow.FilterPopupWindow;
import com.cyvolio.apad.kankan.popupWindow.PlayrecordPopupWindow;
import com.cyvolio.apad.kankan.service.KankanService;
import com.cyvolio.apad.kankan.stubs.Host;
import com.cyvolio.apad.kankan.stubs.StubServer;
import com.cyvolio.apad.kankan.util.VideoItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test reassigns service in setUp and usually activity, so no state is meant to carry from
 * one test to the next except what tearDown restores.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every expected channel URL is this base plus a query whose keys appear in the order restype,
     * order, category, year, area.
     */
    private static final String FILM = "http://android.pad.example/film.html";
    /**
     * Created fresh for each test so that tearDown stops the download engine of the service this
     * test used.
     */
    private KankanService service;
    /**
     * Set either by launch or by a test that builds the activity itself; the helpers below always
     * act on whichever was assigned last.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        service = Fresh.service();
    }

    @After
    public void tearDown() throws Exception {
        // Only the denied-region test sets DENIED and only the no-server test stops the stub, so
        // clearing the property and starting the server here returns the stub to normal answers
        // for the next test.
        System.clearProperty(StubServer.DENIED);
        StubServer.start();
        // Stops the download engine through the test's service, using a Handler made on the test
        // thread.
        service.stopDownloadEngine(new android.os.Handler(), 0);
    }

    /** As the launcher starts it: splash, then the main view once the configuration is in. */
    private MainActivity launch() {
        // setup() runs the activity up to resumed, but the splash comes first, so the main web
        // view and the configuration are polled for up to 10000 ms; assertTrue fails the test if
        // either never appears.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.mainpage_web_view) != null
                && configured(), 10000));
        return activity;
    }

    private boolean configured() {
        // mChannelInfo is private and stays null until the configuration load has produced it.
        TabsInfo info = ReflectionHelpers.getField(activity, "mChannelInfo");
        // All four infos must be present; if any one is still null the load is treated as
        // unfinished, and mRecordInfo is not required.
        return info != null && info.mMvInfo != null && info.mTvInfo != null && info.mArtInfo != null
                && info.mAnInfo != null;
    }

    private String loadedUrl() {
        // This is the last URL handed to the web view, so right after a click it is the page that
        // click asked for, whether or not it ever finished.
        return shadowOf((WebView) activity.findViewById(R.id.mainpage_web_view)).getLastLoadedUrl();
    }

    private void click(int id) {
        // performClick runs the listener at once; the runUntil after it, with an already-true
        // condition and a zero limit, is the pattern these tests use before asserting on what the
        // click caused.
        activity.findViewById(id).performClick();
        Host.runUntil(() -> true, 0);
    }

    private String string(int id) {
        return activity.getString(id);
    }

    @Test
    public void theSplashGivesWayToTheMainViewWithTheHomePage() {
        // Built without launch to catch the splash stage: right after setup the main web view does
        // not exist yet; launch then builds a second activity and waits for it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.findViewById(R.id.mainpage_web_view));
        launch();
        assertEquals(string(R.string.url_for_mainpage), loadedUrl());
        // Ids 1 to 4 are the same ids that click(1) and click(2) use to switch channels, and all
        // four must be visible on the main view.
        for (int id = 1; id <= 4; id++) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // The launch itself starts UpdateActivity with AutoUpdate true; the menu entry tested
        // later starts it with false, which is how the two are told apart.
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("AutoUpdate", false));
    }

    @Test
    public void theStartingDialogClosesOnceTheEngineAnswers() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first dialog shown is the progress dialog that appears while the engine starts; the
        // test passes once it stops showing within 10000 ms.
        ProgressDialog starting = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("正在初始化...", shadowOf(starting).getMessage().toString());
        assertTrue(Host.runUntil(() -> !starting.isShowing(), 10000));
    }

    @Test
    public void aChannelButtonLoadsItsChannelPageWithTheServedCategories() {
        launch();
        // Channel 1 gives restype=m with order h and every filter at all; button 201 takes the
        // first category the configuration served, and the filter button starts at "全部/全部".
        click(1);
        assertEquals(FILM + "?restype=m&order=h&category=all&year=all&area=all", loadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainpage_channel_bar).getVisibility());
        assertEquals("动作", ((Button) activity.findViewById(201)).getText().toString());
        assertEquals("全部/全部", ((Button) activity.findViewById(R.id.time_and_region_filter_btn)).getText().toString());

        // Switching to channel 2 only changes restype to te, and button 201 is relabelled with
        // that channel's first category.
        click(2);
        assertEquals(FILM + "?restype=te&order=h&category=all&year=all&area=all", loadedUrl());
        assertEquals("古装", ((Button) activity.findViewById(201)).getText().toString());
    }

    @Test
    public void categoryAndOrderButtonsReloadTheChannelPage() {
        launch();
        click(1);
        // Button 201 sets category=action while order stays h; newest then changes order to y and
        // best to s, each keeping the chosen category.
        click(201);
        assertEquals(FILM + "?restype=m&order=h&category=action&year=all&area=all", loadedUrl());
        click(R.id.channel_newest_btn);
        assertEquals(FILM + "?restype=m&order=y&category=action&year=all&area=all", loadedUrl());
        click(R.id.channel_best_btn);
        assertEquals(FILM + "?restype=m&order=s&category=action&year=all&area=all", loadedUrl());
    }

    @Test
    public void theTimeAndRegionFilterChangesOnlyOnOk() {
        launch();
        click(1);
        click(R.id.time_and_region_filter_btn);
        // The popup is read from the activity's field, since it is only created or shown by the
        // filter button click.
        FilterPopupWindow popup = ReflectionHelpers.getField(activity, "mFilterPopupWindow");
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        // Choosing 301 and 402 and then OK yields year=2012 and area=hk in the reloaded URL and
        // the label "2012/港台" on the filter button.
        content.findViewById(301).performClick();
        content.findViewById(402).performClick();
        content.findViewById(R.id.time_and_region_ok_btn).performClick();
        Host.runUntil(() -> true, 0);
        assertFalse(popup.isShowing());
        assertEquals(FILM + "?restype=m&order=h&category=all&year=2012&area=hk", loadedUrl());
        assertEquals("2012/港台", ((Button) activity.findViewById(R.id.time_and_region_filter_btn)).getText().toString());

        click(R.id.time_and_region_filter_btn);
        // Read again rather than reusing popup. The second round picks 300 but leaves through the
        // background view, not OK, so both the URL and the label must still show 2012 and hk.
        FilterPopupWindow again = ReflectionHelpers.getField(activity, "mFilterPopupWindow");
        again.getContentView().findViewById(300).performClick();
        again.getContentView().findViewById(R.id.filter_background_view).performClick();
        Host.runUntil(() -> true, 0);
        assertFalse(again.isShowing());
        assertEquals(FILM + "?restype=m&order=h&category=all&year=2012&area=hk", loadedUrl());
        assertEquals("2012/港台", ((Button) activity.findViewById(R.id.time_and_region_filter_btn)).getText().toString());
    }

    @Test
    public void eachChannelKeepsItsOwnSelection() {
        launch();
        // Category 202 (comedy) is chosen in channel 1, channel 2 still opens with its defaults,
        // and going back to channel 1 restores comedy, so each channel keeps its own selection.
        click(1);
        click(202);
        click(2);
        assertEquals(FILM + "?restype=te&order=h&category=all&year=all&area=all", loadedUrl());
        click(1);
        assertEquals(FILM + "?restype=m&order=h&category=comedy&year=all&area=all", loadedUrl());
    }

    @Test
    public void thePlayRecordPopupListsCountsAndClearsInTwoSteps() {
        Context context = RuntimeEnvironment.getApplication();
        // Two records are saved before launch so that the popup lists them the first time it
        // opens.
        VideoItem.save(context, new VideoItem("1", "2!@!http://h/1.flv;", "片一"));
        VideoItem.save(context, new VideoItem("2", "2!@!http://h/2.flv;", "片二"));
        launch();
        click(R.id.play_record_btn);
        PlayrecordPopupWindow popup = ReflectionHelpers.getField(activity, "mRecordPopupWindow");
        View content = popup.getContentView();
        assertEquals(2, ((ListView) content.findViewById(R.id.playrecord_list)).getCount());
        // The count label is the play_record_count format filled with the number of saved records,
        // here 2.
        assertEquals(String.format(string(R.string.play_record_count), 2),
                ((TextView) content.findViewById(R.id.playrecord_count)).getText().toString());
        // Drops the UpdateActivity intent queued at launch, so the next started intent read is the
        // one caused by the item click.
        shadowOf(activity).clearNextStartedActivities();
        ((ListView) content.findViewById(R.id.playrecord_list)).performItemClick(null, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(3, play.getIntExtra(string(R.string.intent_play_mode_name_str), -1));
        assertFalse(popup.isShowing());

        click(R.id.play_record_btn);
        popup = ReflectionHelpers.getField(activity, "mRecordPopupWindow");
        content = popup.getContentView();
        // Clearing takes two steps: the clear button only reveals OK, and record 1 is still stored
        // until OK is pressed, after which the empty-list view shows.
        content.findViewById(R.id.playrecord_clear_btn).performClick();
        assertEquals(View.VISIBLE, content.findViewById(R.id.playrecord_ok_btn).getVisibility());
        assertNotNull(VideoItem.load(context, "1"));
        content.findViewById(R.id.playrecord_ok_btn).performClick();
        assertNull(VideoItem.load(context, "1"));
        assertEquals(View.VISIBLE, content.findViewById(R.id.playrecord_none).getVisibility());
    }

    @Test
    public void searchLocalAndAboutOpenTheirScreens() {
        launch();
        // Drops the launch-time UpdateActivity intent, so the search click's intent is the one
        // read next.
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.search_btn);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonActivity.class.getName(), search.getComponent().getClassName());
        // Search opens CommonActivity, with the search URL and title passed as extras under the
        // names held in string resources.
        assertEquals(string(R.string.url_for_search), search.getStringExtra(string(R.string.intent_url_name_str)));
        assertEquals(string(R.string.search_title), search.getStringExtra(string(R.string.intent_title_name_str)));
        click(R.id.local_btn);
        assertEquals(LocalActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.about_btn);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPageErrorShowsReloadWhichLoadsAgain() {
        launch();
        WebView web = activity.findViewById(R.id.mainpage_web_view);
        // The error is injected by calling the WebViewClient directly with code -2. That shows the
        // failure view and disables the search button until the reload button is clicked.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no host", string(R.string.url_for_mainpage));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainpage_loading_failed).getVisibility());
        assertFalse(activity.findViewById(R.id.search_btn).isEnabled());
        click(R.id.mainpage_reload_btn);
        assertEquals(View.GONE, activity.findViewById(R.id.mainpage_loading_failed).getVisibility());
        assertTrue(activity.findViewById(R.id.search_btn).isEnabled());
        assertTrue(activity.findViewById(R.id.play_record_btn).isEnabled());

        // after another error the home button loads the home page afresh
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no host", string(R.string.url_for_mainpage));
        // After a second error, the home button starts a fresh load. onPageFinished has to be
        // called by hand because nothing loads for real, and only then are both the failure and
        // loading views gone.
        click(R.id.main_page_btn);
        shadowOf(web).getWebViewClient().onPageFinished(web, string(R.string.url_for_mainpage));
        assertEquals(View.GONE, activity.findViewById(R.id.mainpage_loading_failed).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainpage_loading_page).getVisibility());
        assertTrue(activity.findViewById(R.id.search_btn).isEnabled());
        assertTrue(activity.findViewById(R.id.play_record_btn).isEnabled());
    }

    @Test
    public void theMenuOffersTheUpdateAndQuitStopsEngineServiceAndScreen() {
        launch();
        shadowOf(activity).clearNextStartedActivities();
        // Menu.FIRST + 1 is the manual update entry, which starts UpdateActivity with AutoUpdate
        // false.
        shadowOf(activity).clickMenuItem(android.view.Menu.FIRST + 1);
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertFalse(update.getBooleanExtra("AutoUpdate", false));

        // Menu.FIRST + 2 opens the quit confirmation. Its positive button must finish the activity
        // within 10000 ms and stop KankanService.
        shadowOf(activity).clickMenuItem(android.view.Menu.FIRST + 2);
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.quit_info), shadowOf(quit).getMessage().toString());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> activity.isFinishing(), 10000));
        assertEquals(KankanService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void networkChangesToastTheNetworkInUseAndOnlyA2gNetworkAsksForBetter() {
        launch();
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network of GPRS type carrying the extra info cmnet, with the
        // telephony network type also set to GPRS, is the case expected to raise the
        // mSetNetworkDialog hint.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, true, NetworkInfo.State.CONNECTED);
        shadowOf(mobile).setExtraInfo("cmnet");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
        // Each switch to mobile turns wifi off, installs the mobile info and broadcasts
        // CONNECTIVITY_ACTION, so the receiver reads the new state.
        Runnable toMobile = () -> {
            Host.setWifi(false);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Host.runUntil(() -> true, 0);
        };
        toMobile.run();
        assertEquals("当前网络为:cmnet", ShadowToast.getTextOfLatestToast());
        Dialog hint = ReflectionHelpers.getField(activity, "mSetNetworkDialog");
        assertTrue(hint.isShowing());

        // Going to wifi toasts a message starting with the WLAN text and hides the hint; switching
        // back to mobile toasts the cmnet name again.
        Host.setWifi(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.runUntil(() -> true, 0);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("当前网络为WLAN"));
        assertFalse(hint.isShowing());
        toMobile.run();
        assertEquals("当前网络为:cmnet", ShadowToast.getTextOfLatestToast());

        Host.setWifi(false);
        // With wifi off and no mobile info the toast reports no connection, and the activity sets
        // mSetNetworkDialog to null.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.runUntil(() -> true, 0);
        assertEquals("无网络连接", ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getField(activity, "mSetNetworkDialog"));
    }

    @Test
    public void sdCardChangesToast() {
        Context context = RuntimeEnvironment.getApplication();
        // No activity is built here. Each mount or removal broadcast is followed by a runUntil
        // before the latest toast is compared.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        Host.runUntil(() -> true, 0);
        assertEquals("SD卡已插入！", ShadowToast.getTextOfLatestToast());
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///sdcard")));
        Host.runUntil(() -> true, 0);
        assertEquals("SD卡已移除！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeniedRegionOpensTheSorryPageWhichCloses() {
        // The property is set before the activity is built, so the denied answer is in force from
        // the first request; tearDown clears it.
        System.setProperty(StubServer.DENIED, "true");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 10000 ms for the activity to start the sorry screen, peeking so the intent
        // is still there to be taken on the next line.
        assertTrue(Host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent sorry = shadowOf(activity).getNextStartedActivity();
        assertEquals(InternationalActivity.class.getName(), sorry.getComponent().getClassName());
        assertEquals("http://android.pad.example/sorry.html", sorry.getStringExtra(string(R.string.intent_url_name_str)));

        // The sorry screen is built from the very intent the main activity started; it loads the
        // passed URL, and its close button finishes it.
        InternationalActivity international = Robolectric.buildActivity(InternationalActivity.class, sorry).setup().get();
        assertEquals("http://android.pad.example/sorry.html",
                shadowOf((WebView) international.findViewById(R.id.international_web_view)).getLastLoadedUrl());
        international.findViewById(R.id.internation_close_btn).performClick();
        assertTrue(international.isFinishing());
    }

    @Test
    public void withoutTheConfigurationServerTheDefaultChannelsServe() {
        // With the server stopped the activity toasts get_channel_info_failed but still reaches
        // its main view. Channel 1 then builds its URL from url_for_host plus film.html with the
        // default query; tearDown starts the server again.
        StubServer.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> string(R.string.get_channel_info_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.mainpage_web_view) != null, 10000));
        click(1);
        assertEquals(string(R.string.url_for_host) + "film.html?restype=m&order=h&category=all&year=all&area=all", loadedUrl());
    }
}
