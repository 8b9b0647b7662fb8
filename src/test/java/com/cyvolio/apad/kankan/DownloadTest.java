/*
 * Drives downloads the way a page does, through the "kankan" JavaScript interface of
 * MainActivity's web view. The tests check the confirm, success and error dialogs and the files
 * under Fresh.DOWNLOADS. setUp takes a fresh service from Fresh and waits for the main web view.
 * download() makes the page's calls, presses OK, and waits for the dialog that replaces the
 * confirm.
 */
package com.cyvolio.apad.kankan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvolio.apad.kankan.service.KankanService;
import com.cyvolio.apad.kankan.stubs.Host;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** A page asks for a download through the "kankan" bridge of the running main screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The movie URL and its poster URL, each after a number and "!@!" and each ending in ";".
     */
    static final String MOVIE1 = "2!@!http://media-feed.example/media/movie1.mp4;6!@!http://media-feed.example/media/poster1.jpg;";
    private KankanService service;
    private MainActivity activity;
    private KankanActivity.JsController page;

    @Before
    public void setUp() throws Exception {
        service = Fresh.service();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The web view may not exist right after setup, so the test polls for up to 10 s before
        // reading its interface.
        Host.runUntil(() -> activity.findViewById(R.id.mainpage_web_view) != null, 10000);
        page = (KankanActivity.JsController) shadowOf((WebView) activity.findViewById(R.id.mainpage_web_view))
                .getJavascriptInterface("kankan");
    }

    @After
    public void tearDown() {
        // Stops the download engine so its work doesn't carry into the next test, then gives
        // queued work a turn through Host.runUntil.
        service.stopDownloadEngine(new android.os.Handler(), 0);
        Host.runUntil(() -> true, 500);
    }

    /** The page's calls, then OK on the confirm dialog showing the name; returns the answer. */
    private AlertDialog download(String name, String url) {
        page.setFileName(name);
        page.setMovieId("11");
        page.download(url);
        // The newest dialog is the confirm that page.download just opened.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(name, ((TextView) confirm.findViewById(R.id.download_task_name)).getText().toString());
        confirm.findViewById(R.id.download_btn_ok).performClick();
        // Waits until a success or error dialog has replaced the confirm, and returns that dialog.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != confirm, 10000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The movie and its poster, saved beside it under the name plus ".jpg", must reach their exact
     * byte sizes within 15 s, since the engine downloads in the background. The loop then skips
     * other started activities until LocalActivity, and fails if none is found.
     */
    @Test
    public void aPageDownloadCompletesWithItsPosterAndLeadsToLocal() {
        AlertDialog success = download("片一", MOVIE1);
        assertEquals("影片\"片一\" 保存成功!", text(success, R.id.download_task_success_info));
        File movie = new File(Fresh.DOWNLOADS + "片一");
        assertTrue(Host.runUntil(() -> movie.length() == 139758 && new File(Fresh.DOWNLOADS + "片一.jpg").length() == 2431, 15000));

        success.findViewById(R.id.download_success_to_local).performClick();
        assertFalse(success.isShowing());
        Intent local = shadowOf(activity).getNextStartedActivity();
        while (local != null && !LocalActivity.class.getName().equals(local.getComponent().getClassName())) {
            local = shadowOf(activity).getNextStartedActivity();
        }
        assertTrue(local != null);
    }

    /**
     * A second download under the same name gives the movie-exists message.
     */
    @Test
    public void failuresExplainThemselves() {
        download("片一", MOVIE1).findViewById(R.id.download_success_continue).performClick();
        AlertDialog again = download("片一", MOVIE1);
        assertEquals("影片\"片一\" 已经存在!", text(again, R.id.download_error_info));
        again.findViewById(R.id.download_error_cancel).performClick();
        assertFalse(again.isShowing());

        // The file must be complete before the rename moves it.
        Host.runUntil(() -> new File(Fresh.DOWNLOADS + "片一").length() == 139758, 15000);
        // Renamed on disk only, so the name 片二 is new as a movie but already exists as a file,
        // which gives the file message instead.
        new File(Fresh.DOWNLOADS + "片一").renameTo(new File(Fresh.DOWNLOADS + "片二"));
        assertEquals("文件 \"片二\" 已经存在!", text(download("片二", MOVIE1), R.id.download_error_info));

        // The shadowed storage state together with the media-removed broadcast makes the app see
        // no SD card; the short wait lets the broadcast be handled.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///sdcard")));
        Host.runUntil(() -> true, 200);
        assertEquals("SD卡不存在，无法下载!", text(download("片三", MOVIE1), R.id.download_error_info));
    }

    @Test
    public void cancelClosesAndANameWithAPathIsRefused() {
        page.setFileName("片一");
        page.download(MOVIE1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.download_btn_cancel).performClick();
        assertFalse(confirm.isShowing());

        // A name holding "../" is refused: OK leaves the dialog open, waiting the full second
        // shows no late write, and the download folder stays empty.
        page.setFileName("../片一");
        page.download(MOVIE1);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        refused.findViewById(R.id.download_btn_ok).performClick();
        Host.runUntil(() -> false, 1000);
        assertTrue(refused.isShowing());
        assertFalse(new File(Host.SDCARD + "/TDDOWNLOAD/片一").exists());
        assertEquals(0, new File(Fresh.DOWNLOADS).list().length);
    }
}
