package com.cyvolio.apad.kankan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvolio.apad.kankan.service.KankanService;
import com.cyvolio.apad.kankan.stubs.Host;
import com.cyvolio.apad.kankan.util.VideoItem;
import com.cyvolio.apad.kankan.voiceControl.VerticalSeekBar;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    static final String MEDIA = "http://media-feed.example/media/";
    private KankanService service;
    private MainActivity main;
    private PlayActivity player;
    private WebView web;
    /** What the player asked the page to start. */
    private String startScript;

    @Before
    public void setUp() throws Exception {
        service = Fresh.service();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runUntil(() -> main.findViewById(R.id.mainpage_web_view) != null, 10000);
    }

    @After
    public void tearDown() {
        service.stopDownloadEngine(new Handler(), 0);
        Host.runUntil(() -> true, 300);
    }

    private KankanActivity.JsController page() {
        return (KankanActivity.JsController) shadowOf((WebView) main.findViewById(R.id.mainpage_web_view))
                .getJavascriptInterface("kankan");
    }

    private Intent nextStarted(android.app.Activity from, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Opens the player as the intent says, lets it get its video, and plays the part of the page. */
    private PlayActivity play(Intent intent) {
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        player = controller.get();
        Host.createSurfaces(player.getWindow().getDecorView());
        web = player.findViewById(R.id.FlvPlayerWebview);
        assertTrue(Host.runUntil(() -> "http://127.0.0.1:26002/index.html".equals(shadowOf(web).getLastLoadedUrl()), 15000));
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:26002/index.html");
        PlayActivity.JSFlvPlayerController js = jsPlayer();
        js.OnInitListener(1, "inited");
        startScript = shadowOf(web).getLastLoadedUrl();
        js.SetDuration(1, "8.2");
        js.OnInitListener(1, "bufferEnd");
        Host.runUntil(() -> true, 100);
        return player;
    }

    private PlayActivity.JSFlvPlayerController jsPlayer() {
        return (PlayActivity.JSFlvPlayerController) shadowOf(web).getJavascriptInterface("kankan");
    }

    private String lastScript() {
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void anOnlineVideoPlaysThroughAVodTaskAndItsPositionComesBack() throws Exception {
        page().setMovieId("11");
        page().setFileName("片一_2");
        page().playVideo("2!@!" + MEDIA + "movie1.mp4;3!@!" + MEDIA + "movie2.mp4;");
        Intent intent = nextStarted(main, PlayActivity.class);
        assertEquals(2, intent.getIntExtra(main.getString(R.string.intent_play_mode_name_str), -1));
        play(intent);
        assertTrue(startScript, startScript.startsWith("javascript:Android_Player.Start(\"1\" , \"http\\u003a\\u002f\\u002f127"));
        assertTrue(startScript, startScript.endsWith("\"0\")"));
        assertEquals(4, (int) ReflectionHelpers.getField(player, "mStatus"));
        assertEquals(139758, Fresh.get(ReflectionHelpers.getField(player, "mUrl")).length);
        // The page plays the video under the floating controller alone.
        for (int id : new int[] { R.id.wait_bar, R.id.play_info_bar, R.id.play_control_bar, R.id.voicectl }) {
            assertFalse(player.findViewById(id).isShown());
        }

        jsPlayer().SetCurPlayTime(1, "5000");
        player.onBackPressed();
        assertTrue(Host.runUntil(() -> player.isFinishing(), 5000));
        VideoItem record = VideoItem.load(RuntimeEnvironment.getApplication(), "11_2");
        assertEquals(5000, record.getPlayTime());
        assertEquals(8000, record.getLength());
    }

    private Intent online(String movieId, String name, String urls) {
        page().setMovieId(movieId);
        page().setFileName(name);
        page().playVideo(urls);
        return nextStarted(main, PlayActivity.class);
    }

    private void click(int id) {
        View view = ReflectionHelpers.<View>getField(player, "mPlayerCtlView").findViewById(id);
        if (view == null) {
            view = player.findViewById(id);
        }
        view.performClick();
        Host.runUntil(() -> true, 0);
    }

    @Test
    public void aPlayRecordReopensWhereItStoppedAndItsPlayerStopsTheEngineItStarted() throws Exception {
        VideoItem item = new VideoItem("12_1", "2!@!" + MEDIA + "movie1.mp4;3!@!" + MEDIA + "movie2.mp4;", "片二_1");
        item.setPlayTime(6000);
        item.setLength(8000);
        VideoItem.save(RuntimeEnvironment.getApplication(), item);
        service.stopDownloadEngine(new Handler(), 0);
        Host.runUntil(() -> true, 300);

        PlayRecordActivity records = Robolectric.buildActivity(PlayRecordActivity.class).setup().get();
        ListView list = records.findViewById(R.id.play_record_list);
        list.performItemClick(null, 0, 0);
        Intent intent = nextStarted(records, PlayActivity.class);
        assertEquals(3, intent.getIntExtra(records.getString(R.string.intent_play_mode_name_str), -1));
        play(intent);
        assertTrue(startScript, startScript.endsWith("\"6\")"));
        assertTrue(Host.runUntil(() -> "00:00:06/00:00:08".equals(((TextView) control(R.id.play_playtime_gnr)).getText().toString()), 3000));
        assertEquals("片二_1", ((TextView) ReflectionHelpers.<View>getField(player, "mPlayerCtlView")
                .findViewById(R.id.play_title_text_gnr)).getText().toString());
        click(R.id.play_module_best_gnr);
        assertTrue(Host.runUntil(() -> (MEDIA + "movie2.mp4").equals(ReflectionHelpers.getField(player, "mCurlUrl")), 10000));
        assertEquals("片二_1", ((TextView) control(R.id.play_title_text_gnr)).getText().toString());
        // The new task's id comes back with RUNNING; only then does leaving delete it and stop the engine.
        assertTrue(Host.runUntil(() -> (int) ReflectionHelpers.getField(player, "mTaskId") != 0, 10000));

        click(R.id.play_back_gnr);
        assertTrue(Host.runUntil(() -> player.isFinishing(), 5000));
        assertTrue(ShadowDialog.getShownDialogs().size() > 0);
        assertFalse((Boolean) ReflectionHelpers.getField(service, "mInit"));
    }

    @Test
    public void anErrorThePageReportsFromItsOwnThreadEndsPlayback() throws Exception {
        play(online("15", "片五", "2!@!" + MEDIA + "movie1.mp4;"));
        Throwable[] thrown = { null };
        Thread page = new Thread(() -> {
            try {
                jsPlayer().OnErrorListener(1, 101, "");
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        page.start();
        page.join();
        assertEquals(null, thrown[0]);
        assertTrue(Host.runUntil(() -> player.isFinishing(), 5000));
        assertEquals("播放出错，请重新启启动", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingPlayRecordIsToldAndTheWidgetRefreshed() {
        Intent intent = new Intent(main, PlayActivity.class)
                .putExtra(main.getString(R.string.intent_movie_id_name_str), "404")
                .putExtra(main.getString(R.string.intent_play_mode_name_str), 3);
        // Android goes on to onDestroy alone when onCreate finishes the activity.
        player = Robolectric.buildActivity(PlayActivity.class, intent).create().get();
        assertTrue(player.isFinishing());
        assertEquals("找不到播放记录", ShadowToast.getTextOfLatestToast());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("android.appwidget.action.refresh", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void aFinishedDownloadPlaysAndKeepsItsPosition() {
        service.setListener(new Handler());
        service.createDownloadTask(MEDIA + "movie2.mp4", "片二");
        assertTrue(Host.runUntil(() -> service.getTaskState(1) == 3, 10000));
        Intent intent = new Intent(main, PlayActivity.class)
                .putExtra(main.getString(R.string.intent_task_id_name_str), 1)
                .putExtra(main.getString(R.string.intent_file_name_name_str), "片二")
                .putExtra(main.getString(R.string.intent_play_mode_name_str), 1);
        play(intent);
        assertTrue(startScript, startScript.contains("localfile"));
        jsPlayer().SetCurPlayTime(1, "3000");
        player.onBackPressed();
        Host.runUntil(() -> player.isFinishing(), 5000);
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.cyvolio.apad.kankan.provider/normal_local_play_record"), null, " _id=1", null, null);
        assertTrue(row.moveToFirst());
        assertEquals(3000, row.getInt(row.getColumnIndex("play_time")));
        row.close();
        assertEquals(3, service.getTaskState(1));

        play(intent);
        assertTrue(startScript, startScript.endsWith("\"3\")"));
    }

    @Test
    public void aWifiFilePlaysThroughMediaPlayerAndKeepsItsPosition() throws Exception {
        File clip = new File(Host.SDCARD + "/TDDOWNLOAD/TDWifi/clip.mp4");
        clip.getParentFile().mkdirs();
        java.nio.file.Files.copy(new File("stubs/www/media-feed.example/media/movie2.mp4").toPath(), clip.toPath());
        ContentValues values = new ContentValues();
        values.put("file_name", "clip.mp4");
        values.put("file_path", clip.getPath());
        values.put("file_size", clip.length());
        values.put("play_time", 0);
        values.put("length", 0);
        Uri wifi = Uri.parse("content://com.cyvolio.apad.kankan.provider/normal_wifi_record");
        RuntimeEnvironment.getApplication().getContentResolver().insert(wifi, values);
        String source = "http://127.0.0.1:26002/localfile?fullpath=" + clip.getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(5000, 10));

        page().playVideoEx(clip.getPath());
        player = Robolectric.buildActivity(PlayActivity.class, nextStarted(main, PlayActivity.class)).setup().get();
        Host.createSurfaces(player.getWindow().getDecorView());
        Host.runUntil(() -> (int) ReflectionHelpers.getField(player, "mStatus") == 4, 5000);
        assertEquals("clip.mp4", ((TextView) player.findViewById(R.id.play_title_text)).getText().toString());
        assertTrue(player.findViewById(R.id.play_control_bar).isShown());
        MediaPlayer media = ReflectionHelpers.getField(player, "mPlayer");
        assertEquals(DataSource.toDataSource(source), shadowOf(media).getDataSource());
        assertEquals(clip.length(), Fresh.get(source).length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(media.isPlaying());

        player.onBackPressed();
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(wifi, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertTrue(row.getInt(row.getColumnIndex("play_time")) >= 2000);
        assertEquals(5000, row.getInt(row.getColumnIndex("length")));
        row.close();
    }

    private View control(int id) {
        return ReflectionHelpers.<View>getField(player, "mPlayerCtlView").findViewById(id);
    }

    private int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void qualityButtonsShowWhatExistsAndASwitchMakesANewTask() {
        play(online("13", "片三", "2!@!" + MEDIA + "movie1.mp4;3!@!" + MEDIA + "movie2.mp4;5!@!" + MEDIA + "movie2.mp4?3d;"));
        assertEquals(R.drawable.pad_play_mode_fluency_unabled, background(control(R.id.play_module_normal_gnr)));
        assertEquals(R.drawable.pad_play_mode_standard_down, background(control(R.id.play_module_better_gnr)));
        assertEquals(R.drawable.pad_play_mode_distinct_selector, background(control(R.id.play_module_best_gnr)));

        click(R.id.play_module_normal_gnr);
        assertEquals("影片暂不支持此格式", ShadowToast.getTextOfLatestToast());
        click(R.id.play_module_best_gnr);
        assertTrue(Host.runUntil(() -> (int) ReflectionHelpers.getField(player, "mStatus") == 1
                && (int) ReflectionHelpers.getField(player, "mUrlStatus") == 1, 10000));
        assertEquals(MEDIA + "movie2.mp4", ReflectionHelpers.getField(player, "mCurlUrl"));
        assertEquals(R.drawable.pad_play_mode_distinct_down, background(control(R.id.play_module_best_gnr)));

        player.findViewById(R.id.play_module_3d).performClick();
        AlertDialog prompt = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && player.getString(R.string.play_3d_prompt_info)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                prompt = (AlertDialog) dialog;
            }
        }
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntil(() -> true, 0);
        assertEquals("片三(3D)", ((TextView) control(R.id.play_title_text_gnr)).getText().toString());
        assertTrue(Host.runUntil(() -> (MEDIA + "movie2.mp4?3d").equals(ReflectionHelpers.getField(player, "mCurlUrl")), 10000));
    }

    @Test
    public void definitionFourPlaysTheThreeDimensionalVersion() {
        Intent intent = online("14", "片四_1", "2!@!" + MEDIA + "movie1.mp4;5!@!" + MEDIA + "movie2.mp4;");
        intent.putExtra(main.getString(R.string.intent_movie_play_definition), 4);
        play(intent);
        assertEquals("片四(3D)_1", ((TextView) control(R.id.play_title_text_gnr)).getText().toString());
        assertEquals(MEDIA + "movie2.mp4", ReflectionHelpers.getField(player, "mCurlUrl"));
    }

    @Test
    public void nextAndPreviousEpisodesComeFromThePagesList() {
        String[] episodes = new String[4];
        for (int i = 1; i <= 3; i++) {
            episodes[i] = "2!@!" + MEDIA + "movie2.mp4?ep=" + i + ";";
        }
        page().setAllPlayUrl("15", "1###" + episodes[1] + "#@#2###" + episodes[2] + "#@#3###" + episodes[3]);
        play(online("15", "剧_2", episodes[2]));

        jsPlayer().SetCurPlayTime(1, "5000");
        ReflectionHelpers.setField(player, "mLastPlayTime", 0L);
        click(R.id.play_next_gnr);
        assertEquals("剧_3", ((TextView) control(R.id.play_title_text_gnr)).getText().toString());
        assertEquals(5000, VideoItem.load(RuntimeEnvironment.getApplication(), "15_2").getPlayTime());
        assertNull(VideoItem.load(RuntimeEnvironment.getApplication(), "15_3"));
        assertTrue(Host.runUntil(() -> (MEDIA + "movie2.mp4?ep=3").equals(ReflectionHelpers.getField(player, "mCurlUrl"))
                && (int) ReflectionHelpers.getField(player, "mUrlStatus") == 1, 10000));

        ReflectionHelpers.setField(player, "mLastPlayTime", 0L);
        click(R.id.play_next_gnr);
        assertEquals(player.getString(R.string.play_no_next_movie), ShadowToast.getTextOfLatestToast());
        ReflectionHelpers.setField(player, "mLastPlayTime", 0L);
        click(R.id.play_last_gnr);
        assertEquals("剧_2", ((TextView) control(R.id.play_title_text_gnr)).getText().toString());
    }

    @Test
    public void playPauseSeekScreenSizeVolumeAndSpeed() {
        play(online("16", "片六", "2!@!" + MEDIA + "movie1.mp4;"));
        click(R.id.play_start_pause_gnr);
        assertEquals(5, (int) ReflectionHelpers.getField(player, "mStatus"));
        assertEquals("javascript:Android_Player.Pause(\"1\" )", lastScript());
        click(R.id.play_start_pause_gnr);
        assertEquals(4, (int) ReflectionHelpers.getField(player, "mStatus"));
        assertEquals("javascript:Android_Player.ReStart(\"1\" )", lastScript());

        SeekBar seek = (SeekBar) control(R.id.seek_bar_gnr);
        seek.setProgress(500);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals("javascript:Android_Player.SeekTo(\"1\" , \"4\" )", lastScript());

        int before = ReflectionHelpers.getField(player, "mScreenType");
        click(R.id.play_screen_size_gnr);
        int after = ReflectionHelpers.getField(player, "mScreenType");
        assertEquals((before + 1) % 3, after);
        assertTrue(lastScript(), lastScript().startsWith("javascript:Android_Player.SetMovieSize(\"1\" "));

        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        View voice = control(R.id.voicectl_gnr);
        VerticalSeekBar volume = voice.findViewById(R.id.verticalseekbar);
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        voice.findViewById(R.id.sound_switch).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, volume.getProgress());
        voice.findViewById(R.id.sound_switch).performClick();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        assertTrue(Host.runUntil(() -> ((TextView) control(R.id.play_speed_gnr)).getText().toString().endsWith("KB/S"), 5000));
    }

    @Test
    public void aVodTaskThatCannotBeMadeIsToldAndTheScreenStays() {
        Intent intent = online("17", "片七", "2!@!ftp://nowhere/movie.mp4;");
        player = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        assertTrue(Host.runUntil(() -> player.getString(R.string.info_for_kankan_create_task_error)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(player.isFinishing());
    }

    @Test
    public void theOldestOfTwentyRecordsMakesRoomForANewPlay() throws Exception {
        for (int i = 1; i <= 20; i++) {
            VideoItem.save(RuntimeEnvironment.getApplication(), new VideoItem("9" + i, "2!@!" + MEDIA + "movie1.mp4;", "旧" + i));
            Thread.sleep(2);
        }
        play(online("18", "片八", "2!@!" + MEDIA + "movie1.mp4;"));
        jsPlayer().SetCurPlayTime(1, "1000");
        player.onBackPressed();
        Host.runUntil(() -> player.isFinishing(), 5000);
        assertNull(VideoItem.load(RuntimeEnvironment.getApplication(), "91"));
        assertNotNull(VideoItem.load(RuntimeEnvironment.getApplication(), "92"));
        assertEquals(1000, VideoItem.load(RuntimeEnvironment.getApplication(), "18").getPlayTime());
    }
}
