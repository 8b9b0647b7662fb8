/*
 * Robolectric tests of AboutActivity's menu pages and feedback form, run against StubServer.
 * feedback() lists what the stub received, and the FEEDBACK_ERROR system property makes it answer
 * with an error. setUp starts the stub and clears old entries before building the activity, and
 * tearDown clears the property so error mode can't leak into later tests. page() reads the URL
 * last loaded into the about web view, and toasted() polls for an expected toast text.
 */
package com.cyvolio.apad.kankan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;

import com.cyvolio.apad.kankan.stubs.Host;
import com.cyvolio.apad.kankan.stubs.StubServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private ActivityController<AboutActivity> controller;
    private AboutActivity about;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Clearing makes get(0) in the feedback test refer to that test's request alone.
        StubServer.feedback().clear();
        controller = Robolectric.buildActivity(AboutActivity.class).setup();
        about = controller.get();
    }

    @After
    public void tearDown() {
        System.clearProperty(StubServer.FEEDBACK_ERROR);
    }

    private String page() {
        return shadowOf((WebView) about.findViewById(R.id.wv_about_content)).getLastLoadedUrl();
    }

    private void type(int id, String text) {
        ((EditText) about.findViewById(id)).setText(text);
    }

    /**
     * The screen opens on the info page, and each menu radio loads its raw page; feedback replaces
     * the web view with the form. The pause and resume check that the checked page is shown again
     * rather than reset to info.
     */
    @Test
    public void theMenuShowsEachPageAndTheCheckedOneAgainOnResume() {
        assertEquals("file:///android_res/raw/pad_about_info.html", page());
        ((RadioButton) about.findViewById(R.id.rb_about_menu_character)).setChecked(true);
        assertEquals("file:///android_res/raw/pad_about_version_character.html", page());
        ((RadioButton) about.findViewById(R.id.rb_about_menu_help)).setChecked(true);
        assertEquals("file:///android_res/raw/pad_about_help.html", page());
        ((RadioButton) about.findViewById(R.id.rb_about_menu_declare)).setChecked(true);
        assertEquals("file:///android_res/raw/pad_about_declare.html", page());
        ((RadioButton) about.findViewById(R.id.rb_about_menu_feedback)).setChecked(true);
        assertEquals(View.VISIBLE, about.findViewById(R.id.rl_about_feedback).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.wv_about_content).getVisibility());

        ((RadioButton) about.findViewById(R.id.rb_about_menu_help)).setChecked(true);
        controller.pause().resume();
        assertTrue(((RadioButton) about.findViewById(R.id.rb_about_menu_help)).isChecked());
        assertEquals("file:///android_res/raw/pad_about_help.html", page());
        about.findViewById(R.id.btn_about_close).performClick();
        assertTrue(about.isFinishing());
    }

    private boolean toasted(int message) {
        // Polls for up to 5000 ms, since the answer arrives from a background send and the toast
        // appears later.
        return Host.runUntil(() -> about.getString(message).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /**
     * Proves the feedback send doesn't block the calling thread. The loopback socket accepts the
     * request but answers only after the latch is released.
     */
    @Test
    public void aSlowFeedbackServerDoesNotHoldTheScreen() throws Exception {
        StubServer.stop();
        CountDownLatch answer = new CountDownLatch(1);
        try (ServerSocket slow = new ServerSocket()) {
            slow.setReuseAddress(true);
            // The stub must be stopped first so its port is free. Reuse-address lets the port be
            // bound again right away.
            slow.bind(new InetSocketAddress("127.0.0.1", 80));
            new Thread(() -> {
                try (Socket client = slow.accept()) {
                    answer.await();
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            ((RadioButton) about.findViewById(R.id.rb_about_menu_feedback)).setChecked(true);
            type(R.id.et_about_feedback_suggestion, "卡顿");
            // If the send ran on the calling thread, performClick would never return, because the
            // latch is released only after it.
            about.findViewById(R.id.btn_about_feedback_ok).performClick();
            // the server answers in time for a sender that waits, though not for the UI thread
            answer.countDown();
            assertTrue(toasted(R.string.about_msg_ok));
        }
        // Restarted so later tests find the stub running again.
        StubServer.start();
    }

    @Test
    public void feedbackReachesTheServerDecodedAndClearsTheForm() {
        ((RadioButton) about.findViewById(R.id.rb_about_menu_feedback)).setChecked(true);
        // An empty form is refused with about_msg_null before anything is sent.
        about.findViewById(R.id.btn_about_feedback_ok).performClick();
        assertEquals(about.getString(R.string.about_msg_null), ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.feedback().isEmpty());

        ((RadioButton) about.findViewById(R.id.rb_about_feedback_suggestion)).setChecked(true);
        // The expected body shows the text trimmed and arriving decoded, with type 1 for the
        // suggestion radio.
        type(R.id.et_about_feedback_suggestion, "  播放时偶尔卡顿  ");
        type(R.id.et_about_feedback_qq, "12345");
        about.findViewById(R.id.btn_about_feedback_ok).performClick();
        assertTrue(toasted(R.string.about_msg_ok));
        assertEquals("request=userreport&kankanversion=1.0.1&procductid=20&type=1&desc=播放时偶尔卡顿&qq=12345",
                StubServer.feedback().get(0));
        // On success the text is emptied and the type radio falls back to question.
        assertEquals("", ((EditText) about.findViewById(R.id.et_about_feedback_suggestion)).getText().toString());
        assertTrue(((RadioButton) about.findViewById(R.id.rb_about_feedback_question)).isChecked());

        // With the stub in error mode the form keeps its text, so the user can send it again.
        System.setProperty(StubServer.FEEDBACK_ERROR, "true");
        type(R.id.et_about_feedback_suggestion, "再试一次");
        about.findViewById(R.id.btn_about_feedback_ok).performClick();
        assertTrue(toasted(R.string.about_msg_error));
        assertEquals("再试一次", ((EditText) about.findViewById(R.id.et_about_feedback_suggestion)).getText().toString());
    }
}
