/*
 * Runs WifiTransportActivity with a KankanService from Fresh.engine(), and talks to the upload
 * server whose address the screen shows, using HttpURLConnection. post() writes a multipart head
 * and returns with the body still open. The caller can then finish the upload, or stop part-way to
 * test leaving mid-transfer. Other tests call the activity's wifi_file_* callbacks directly to
 * check the log, where the newest line goes on top. tearDown stops the HTTP server and the
 * download engine, so the next test can start the server again.
 */
package com.cyvolio.apad.kankan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvolio.apad.kankan.service.KankanService;
import com.cyvolio.apad.kankan.stubs.Host;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A browser on the same network sends a video to the address the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class WifiTransportActivityTest {
    /**
     * The same boundary is used in the Content-Type header and in the body delimiters. The server
     * splits the body on it.
     */
    private static final String BOUNDARY = "----kankan7MA4YWxkTrZu0gW";
    private KankanService service;
    private WifiTransportActivity screen;

    @Before
    public void setUp() throws Exception {
        service = Fresh.engine();
    }

    @After
    public void tearDown() {
        service.stopHttpServer();
        service.stopDownloadEngine(new Handler(), 0);
        // Gives the service 300 ms to finish stopping before the next test starts one.
        Host.runUntil(() -> true, 300);
    }

    private String address() {
        // Builds a new screen on every call and keeps it in the screen field, which the tests use
        // afterwards.
        screen = Robolectric.buildActivity(WifiTransportActivity.class).setup().get();
        Host.runUntil(() -> true, 0);
        return ((TextView) screen.findViewById(R.id.txtNetAddress)).getText().toString();
    }

    /** Starts a form upload of the file; the caller writes the rest of the body. */
    private static HttpURLConnection post(String address, String name, byte[] data, OutputStream[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address + "upload").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        byte[] head = ("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: video/mp4\r\n\r\n").getBytes("UTF-8");
        byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
        // The declared length is the head, plus the data, plus the tail. The caller must write
        // exactly data.length bytes and the tail, or the request never completes.
        connection.setFixedLengthStreamingMode(head.length + data.length + tail.length);
        body[0] = connection.getOutputStream();
        body[0].write(head);
        return connection;
    }

    @Test
    public void aFileSentFromABrowserArrivesIsLoggedRecordedAndListed() throws Exception {
        String address = address();
        // The address must be dotted digits on port 8088, ending in a slash that the upload path
        // is appended to.
        assertTrue(address, address.matches("http://[0-9.]+:8088/"));
        // A GET on the root must return the form that posts multipart data.
        assertTrue(new String(Fresh.get(address), "UTF-8").contains("enctype=\"multipart/form-data\""));

        byte[] video = Files.readAllBytes(new File("stubs/www/media-feed.example/media/movie2.mp4").toPath());
        OutputStream[] body = new OutputStream[1];
        HttpURLConnection upload = post(address, "我的视频.mp4", video, body);
        body[0].write(video);
        body[0].write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        // getResponseCode blocks until the whole body has been sent and answered, so the file can
        // be checked right after.
        assertEquals(200, upload.getResponseCode());

        // The file is saved under TDDOWNLOAD/TDWifi with the file name taken from the form part.
        File saved = new File(Host.SDCARD + "/TDDOWNLOAD/TDWifi/我的视频.mp4");
        assertTrue(java.util.Arrays.equals(video, Files.readAllBytes(saved.toPath())));
        TextView log = screen.findViewById(R.id.txtStateInfo);
        // The finished line goes above the progress line, because newer log lines are placed
        // first.
        assertTrue(Host.runUntil(() -> log.getText().toString().startsWith("传输完毕我的视频.mp4\n正在传输我的视频.mp4(100%)"), 5000));
        // The upload also adds a row to the wifi record table with the saved path and the byte
        // count.
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.cyvolio.apad.kankan.provider/normal_wifi_record"), null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(saved.getPath(), row.getString(row.getColumnIndex("file_path")));
        assertEquals(video.length, row.getInt(row.getColumnIndex("file_size")));
        row.close();

        LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
        GridView grid = local.findViewById(R.id.local_grid_view);
        // LocalActivity lists the received file, shown by the name it was sent with.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("我的视频.mp4", ((TextView) grid.getAdapter().getView(0, null, grid)
                .findViewById(R.id.wifi_file_name)).getText().toString());
    }

    /**
     * Builds a notification for a 1000-byte file with the given number of bytes received, for
     * calling the screen's callbacks directly.
     */
    private static HTTP_NOTIFY_FILE upload(String name, int received) {
        HTTP_NOTIFY_FILE file = new HTTP_NOTIFY_FILE();
        file.file_name = name;
        file.file_size = 1000;
        file.recved_size = received;
        return file;
    }

    @Test
    public void twoUploadsAtOnceKeepEachLineOfTheLog() {
        address();
        screen.wifi_file_add_new(upload("甲.mp4", 0));
        screen.wifi_file_add_new(upload("乙.mp4", 0));
        screen.wifi_file_fresh_state(upload("甲.mp4", 500));
        TextView log = screen.findViewById(R.id.txtStateInfo);
        // Each file keeps its own progress line. A progress update changes that line in place and
        // does not add another.
        assertTrue(Host.runUntil(() -> log.getText().toString().equals("正在传输乙.mp4(0%)\n正在传输甲.mp4(45%)\n"), 2000));
        screen.wifi_file_finish(upload("甲.mp4", 1000));
        assertTrue(Host.runUntil(() -> log.getText().toString()
                .equals("传输完毕甲.mp4\n正在传输乙.mp4(0%)\n正在传输甲.mp4(100%)\n"), 2000));
    }

    @Test
    public void withoutWifiTheScreenSaysSoAndCloses() {
        Host.setWifi(false);
        // Only create() runs, because without Wi-Fi the activity is already finishing after
        // onCreate, with a toast.
        screen = Robolectric.buildActivity(WifiTransportActivity.class).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.not_wifi_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingDuringAnUploadAsksThenDropsThePartialFileAndStopsTheServer() throws Exception {
        String address = address();
        OutputStream[] body = new OutputStream[1];
        // The declared length is 200000 bytes but only 100000 are sent. The upload stays
        // unfinished, leaving a partial file on disk.
        post(address, "半截.mp4", new byte[200000], body);
        body[0].write(new byte[100000]);
        // flush sends the bytes written so far, so the server starts writing the file before the
        // test waits.
        body[0].flush();
        File partial = new File(Host.SDCARD + "/TDDOWNLOAD/TDWifi/半截.mp4");
        assertTrue(Host.runUntil(() -> partial.length() > 50000, 5000));
        TextView log = screen.findViewById(R.id.txtStateInfo);
        assertTrue(log.getText().toString().startsWith("正在传输半截.mp4("));

        screen.findViewById(R.id.btn_return).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.leave_wifi_transport_activity_info), shadowOf(ask).getMessage().toString());
        // Confirming the dialog must close the screen, delete the partial file and stop the
        // server.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> screen.isFinishing() && !partial.exists(), 5000));
        try {
            // A failing connection throws IOException, which shows the server has stopped. A reply
            // reaches the AssertionError instead.
            Fresh.get(address);
            throw new AssertionError("the upload server still answers");
        } catch (IOException stopped) {
            // expected
        }
    }
}
