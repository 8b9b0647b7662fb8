/*
 * Exercises LocalActivity's grid of downloaded tasks and Wi-Fi-received files against a running
 * engine and the app's content provider. setUp starts a fresh engine with an empty listener. Each
 * test creates download tasks, or writes files into TDWifi with matching provider rows, then
 * open() builds the activity and waits until the adapter holds the expected count. state()
 * requires the activity's mContent list and the service to agree on a task's state, and started()
 * runs pending work before reading the next started intent. tearDown clears the rate property and
 * stops the engine, so no test inherits a slowed server or a running engine.
 */
package com.cyvolio.apad.kankan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.apad.kankan.service.KankanService;
import com.cyvolio.apad.kankan.service.TaskInfo;
import com.cyvolio.apad.kankan.stubs.Host;
import com.cyvolio.apad.kankan.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocalActivityTest {
    /**
     * movie1.mp4 downloads to 139758 bytes, movie2.mp4 to 28038, poster2.jpg to 2411.
     */
    private static final String MEDIA = "http://media-feed.example/media/";
    /**
     * Rows here are what wifiFile inserts; tests also delete them directly to empty the Wi-Fi part
     * of the grid.
     */
    private static final Uri WIFI = Uri.parse("content://com.cyvolio.apad.kankan.provider/normal_wifi_record");
    /**
     * Play records; the long-press test expects a task's record to go when the task is deleted.
     */
    private static final Uri LOCAL_RECORDS = Uri.parse("content://com.cyvolio.apad.kankan.provider/normal_local_play_record");
    private KankanService service;
    private LocalActivity local;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        service = Fresh.engine();
        service.setListener(new Handler());
    }

    @After
    public void tearDown() {
        // Cleared even after a failed test, so a slowed transfer never carries into the next one.
        System.clearProperty(StubServer.RATE);
        service.stopDownloadEngine(new Handler(), 0);
        Host.runUntil(() -> true, 300);
    }

    /**
     * setup() runs create, start and resume. items counts tasks plus Wi-Fi files, e.g. 2 for one
     * task and one file, and the wait allows 10 s because the list fills asynchronously.
     */
    private ActivityController<LocalActivity> open(int items) {
        ActivityController<LocalActivity> controller = Robolectric.buildActivity(LocalActivity.class).setup();
        local = controller.get();
        grid = local.findViewById(R.id.local_grid_view);
        assertTrue(Host.runUntil(() -> grid.getAdapter().getCount() == items, 10000));
        return controller;
    }

    private List<TaskInfo> tasks() {
        return ReflectionHelpers.getField(local, "mContent");
    }

    private boolean state(int position, int state) {
        // Both must match: the row's copy in mContent and the engine's own state for the same task
        // id.
        return tasks().get(position).mTaskState == state && service.getTaskState(tasks().get(position).mTaskId) == state;
    }

    /**
     * Writes size zero bytes to the file and a provider row holding its name, size and path.
     */
    private File wifiFile(String name, int size) throws Exception {
        File file = new File(Host.SDCARD + "/TDDOWNLOAD/TDWifi/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        ContentValues values = new ContentValues();
        values.put("file_name", name);
        values.put("file_size", size);
        values.put("file_path", file.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(WIFI, values);
        return file;
    }

    private int resource(View view) {
        // getCreatedFromResId tells which drawable resource the background was built from, so
        // status icons can be compared by id.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private Intent started() {
        // The zero-time loop lets clicks that post their work start the activity;
        // getNextStartedActivity returns null when nothing started.
        Host.runUntil(() -> true, 0);
        return shadowOf(local).getNextStartedActivity();
    }

    @Test
    public void theGridShowsTasksThenWifiFiles() throws Exception {
        // The ten-character name is shown as its first nine characters followed by "...".
        service.createDownloadTask(MEDIA + "movie2.mp4", "一二三四五六七八九十");
        // The poster is saved beside the movie as the task name plus .jpg, which the item loads
        // into its image.
        service.httpGetFile(MEDIA + "poster2.jpg", service.getDownloadPath(), "一二三四五六七八九十.jpg", 1);
        wifiFile("clip.mp4", 28038);
        assertTrue(Host.runUntil(() -> service.getTaskState(1) == TaskInfo.SUCCESS
                && new File(Fresh.DOWNLOADS + "一二三四五六七八九十.jpg").length() == 2411, 10000));
        open(2);

        View task = grid.getAdapter().getView(0, null, grid);
        assertEquals("一二三四五六七八九...", ((TextView) task.findViewById(R.id.file_name)).getText().toString());
        // 28038 bytes / 1024 = 27.38, shown as downloaded / total; the same size as a Wi-Fi file
        // shows as 27.3kb.
        assertEquals("27.38KB / 27.38KB", ((TextView) task.findViewById(R.id.downloaded_and_filesize)).getText().toString());
        assertEquals(R.drawable.pad_local_task_success_status, resource(task.findViewById(R.id.task_status_icon)));
        // A finished task's dark overlay has height 0, while a running task's has a positive
        // height.
        assertEquals(0, task.findViewById(R.id.local_task_black_image).getLayoutParams().height);
        assertTrue(((ImageView) task.findViewById(R.id.local_task_image)).getDrawable() instanceof BitmapDrawable);

        View wifi = grid.getAdapter().getView(1, null, grid);
        assertEquals("clip.mp4", ((TextView) wifi.findViewById(R.id.wifi_file_name)).getText().toString());
        assertEquals("27.3kb", ((TextView) wifi.findViewById(R.id.wifi_file_size)).getText().toString());

        // The memory texts fill asynchronously, hence the wait; both must end in G.
        assertTrue(Host.runUntil(() -> ((TextView) local.findViewById(R.id.local_total_memory)).getText().toString().endsWith("G"), 5000));
        assertTrue(((TextView) local.findViewById(R.id.local_extra_memory)).getText().toString().endsWith("G"));
        assertEquals(View.GONE, local.findViewById(R.id.local_nomovie_background).getVisibility());
    }

    @Test
    public void downloadsOutliveARestartOfTheEngine() throws Exception {
        service.createDownloadTask(MEDIA + "movie2.mp4", "片二");
        assertTrue(Host.runUntil(() -> service.getTaskState(1) == TaskInfo.SUCCESS, 10000));
        // The new service is started without a wipe, through Fresh.start rather than Fresh.engine,
        // so the finished task must come back from the engine's kept state.
        service.stopDownloadEngine(new Handler(), 0);
        Host.runUntil(() -> true, 300);

        service = Fresh.start(Host.startService());
        open(1);
        View task = grid.getAdapter().getView(0, null, grid);
        assertEquals("片二", ((TextView) task.findViewById(R.id.file_name)).getText().toString());
        assertEquals(R.drawable.pad_local_task_success_status, resource(task.findViewById(R.id.task_status_icon)));
    }

    @Test
    public void aRunningTaskPausesBehindAProgressDialogAndResumesOnTap() {
        // The rate property keeps movie1 downloading long enough to be seen running and paused; it
        // is cleared before the resume so the file can finish.
        System.setProperty(StubServer.RATE, "20000");
        service.createDownloadTask(MEDIA + "movie1.mp4", "片一");
        open(1);
        assertTrue(Host.runUntil(() -> state(0, TaskInfo.RUNNING), 5000));
        View item = grid.getAdapter().getView(0, null, grid);
        assertEquals(R.drawable.pad_local_task_download_status, resource(item.findViewById(R.id.task_status_icon)));
        assertTrue(item.findViewById(R.id.local_task_black_image).getLayoutParams().height > 0);

        // Tapping a running task shows a progress dialog, which must close once both sides report
        // PAUSED.
        grid.performItemClick(item, 0, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(Host.runUntil(() -> state(0, TaskInfo.PAUSED) && !progress.isShowing(), 5000));
        assertEquals(R.drawable.pad_local_task_pause_status, resource(item.findViewById(R.id.task_status_icon)));

        System.clearProperty(StubServer.RATE);
        grid.performItemClick(item, 0, 0);
        assertTrue(Host.runUntil(() -> state(0, TaskInfo.SUCCESS), 10000));
        assertEquals(139758, new File(Fresh.DOWNLOADS + "片一").length());
    }

    @Test
    public void aFailedTaskResumesOnTap() throws Exception {
        // With the server stopped, the task must reach FAILED; after restarting it, a tap resumes
        // the task to success.
        StubServer.stop();
        service.createDownloadTask(MEDIA + "movie2.mp4", "片二");
        open(1);
        assertTrue(Host.runUntil(() -> state(0, TaskInfo.FAILED), 5000));
        StubServer.start();
        // A null view is enough because the click is handled by position.
        grid.performItemClick(null, 0, 0);
        assertTrue(Host.runUntil(() -> state(0, TaskInfo.SUCCESS), 10000));
    }

    @Test
    public void aFinishedTaskPlaysUnlessItsFileIsGone() {
        service.createDownloadTask(MEDIA + "movie2.mp4", "片二");
        assertTrue(Host.runUntil(() -> service.getTaskState(1) == TaskInfo.SUCCESS, 10000));
        open(1);
        // Tapping a finished task starts PlayActivity with play mode 1, the task id and the file
        // name.
        grid.performItemClick(null, 0, 0);
        Intent play = started();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra(local.getString(R.string.intent_play_mode_name_str), -1));
        assertEquals(1, play.getIntExtra(local.getString(R.string.intent_task_id_name_str), -1));
        assertEquals("片二", play.getStringExtra(local.getString(R.string.intent_file_name_name_str)));

        // With its file deleted, the same tap must start nothing and show a toast instead.
        new File(Fresh.DOWNLOADS + "片二").delete();
        grid.performItemClick(null, 0, 0);
        assertNull(started());
        assertEquals("文件被破坏，请重新下载！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWifiFilePlaysOrItsRecordGoesWhenTheFileIsGone() throws Exception {
        File clip = wifiFile("clip.mp4", 1000);
        open(1);
        grid.performItemClick(null, 0, 0);
        Intent play = started();
        // A Wi-Fi file plays in mode 0, with its path passed as the url.
        assertEquals(0, play.getIntExtra(local.getString(R.string.intent_play_mode_name_str), -1));
        assertEquals(clip.getPath(), play.getStringExtra(local.getString(R.string.intent_url_name_str)));

        clip.delete();
        // Once the file is gone, the tap must toast and remove the row, leaving the grid empty.
        grid.performItemClick(null, 0, 0);
        assertEquals("找不到影片", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.runUntil(() -> grid.getAdapter().getCount() == 0, 5000));
    }

    @Test
    public void aLongPressDeletesTheTaskWithItsFileAndPlayRecordOrTheWifiFile() throws Exception {
        service.createDownloadTask(MEDIA + "movie2.mp4", "片二");
        assertTrue(Host.runUntil(() -> service.getTaskState(1) == TaskInfo.SUCCESS, 10000));
        // The record carries the task's id and name, so deleting the task must remove it as well.
        ContentValues record = new ContentValues();
        record.put("_id", 1);
        record.put("vedio_name", "片二");
        record.put("play_time", 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(LOCAL_RECORDS, record);
        File clip = wifiFile("clip.mp4", 1000);
        open(2);

        // Tasks come first, so the long press at position 0 targets the task; afterwards the
        // engine reports -1 for id 1, the file and the record are gone, and the Wi-Fi file becomes
        // position 0.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.local_delete_btn_ok).performClick();
        assertTrue(Host.runUntil(() -> grid.getAdapter().getCount() == 1, 5000));
        assertEquals(-1, service.getTaskState(1));
        assertFalse(new File(Fresh.DOWNLOADS + "片二").exists());
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(LOCAL_RECORDS, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.local_delete_btn_ok).performClick();
        assertTrue(Host.runUntil(() -> grid.getAdapter().getCount() == 0, 5000));
        assertFalse(clip.exists());
        // With both rows gone, the empty-grid background must show.
        assertTrue(Host.runUntil(() -> local.findViewById(R.id.local_nomovie_background).getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void aWifiRowDeletesBeforeTheTaskListAndARowGoneMeanwhileLeavesNoDialog() throws Exception {
        File clip = wifiFile("clip.mp4", 1000);
        File other = wifiFile("other.mp4", 1000);
        open(2);
        // With mContent null, position 0 must still map to a Wi-Fi row and delete exactly one of
        // the two files.
        ReflectionHelpers.setField(local, "mContent", null); // as before the service's first list
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.local_delete_btn_ok).performClick();
        assertTrue(Host.runUntil(() -> grid.getAdapter().getCount() == 1, 5000));
        assertTrue(clip.exists() != other.exists());

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rows vanish while the dialog is open; pressing OK must then neither crash nor leave
        // a dialog showing.
        RuntimeEnvironment.getApplication().getContentResolver().delete(WIFI, null, null);
        assertTrue(Host.runUntil(() -> grid.getAdapter().getCount() == 0, 5000));
        confirm.findViewById(R.id.local_delete_btn_ok).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Back from the Wi-Fi transfer screen, Local still draws (posters too, under native graphics) and plays. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wifiTransferAndBackButtons() {
        service.createDownloadTask(MEDIA + "movie2.mp4", "片二");
        service.httpGetFile(MEDIA + "poster2.jpg", service.getDownloadPath(), "片二.jpg", 1);
        assertTrue(Host.runUntil(() -> service.getTaskState(1) == TaskInfo.SUCCESS
                && new File(Fresh.DOWNLOADS + "片二.jpg").length() == 2411, 10000));
        ActivityController<LocalActivity> controller = open(1);
        local.findViewById(R.id.local_wifi_btn).performClick();
        Intent wifi = started();
        assertEquals(WifiTransportActivity.class.getName(), wifi.getComponent().getClassName());
        // Local is paused while the transfer activity runs; its return button must finish it, and
        // Local then goes through stop, restart, start and resume.
        controller.pause();
        ActivityController<WifiTransportActivity> transfer = Robolectric.buildActivity(WifiTransportActivity.class, wifi).setup();
        transfer.get().findViewById(R.id.btn_return).performClick();
        assertTrue(transfer.get().isFinishing());
        transfer.pause().stop().destroy();
        controller.stop().restart().start().resume();
        // The 1.5 s loop lets the reloaded grid lay out, since getChildAt needs views that are
        // actually laid out.
        Host.runUntil(() -> false, 1500);

        View task = grid.getChildAt(0);
        // Decoding the poster into a BitmapDrawable needs native graphics mode.
        assertTrue(((ImageView) task.findViewById(R.id.local_task_image)).getDrawable() instanceof BitmapDrawable);
        grid.performItemClick(task, 0, 0);
        assertEquals(PlayActivity.class.getName(), started().getComponent().getClassName());
        local.findViewById(R.id.local_back_btn).performClick();
        assertTrue(local.isFinishing());
    }

    @Test
    public void failedPauseAndResumeToastWhy() throws Exception {
        System.setProperty(StubServer.RATE, "20000");
        service.createDownloadTask(MEDIA + "movie1.mp4", "片一");
        open(1);
        // Pausing an unknown task id must toast the unknown-error text with code 0.
        service.pauseDownloadTask(99);
        assertTrue(Host.runUntil(() -> "暂停任务失败,未知错误(0)".equals(ShadowToast.getTextOfLatestToast()), 5000));

        service.pauseDownloadTask(1);
        assertTrue(Host.runUntil(() -> state(0, TaskInfo.PAUSED), 5000));
        File downloads = new File(Fresh.DOWNLOADS);
        // With the downloads folder deleted, resuming the paused task must fail with the
        // access-denied toast; the folder is recreated afterwards.
        Fresh.delete(downloads);
        grid.performItemClick(null, 0, 0);
        assertTrue(Host.runUntil(() -> "开始任务失败,拒绝访问".equals(ShadowToast.getTextOfLatestToast()), 5000));
        downloads.mkdirs();

        // Setting the storage state to removed and broadcasting the removal makes the next tap
        // toast that the SD card is missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///sdcard")));
        Host.runUntil(() -> true, 200);
        grid.performItemClick(null, 0, 0);
        assertTrue(Host.runUntil(() -> "SD卡不存在，开始任务失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
