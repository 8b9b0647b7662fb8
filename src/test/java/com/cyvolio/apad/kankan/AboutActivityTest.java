package com.cyvolio.apad.kankan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;

import com.cyvolio.apad.kankan.stubs.StubServer;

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

    @Test
    public void feedbackReachesTheServerDecodedAndClearsTheForm() {
        ((RadioButton) about.findViewById(R.id.rb_about_menu_feedback)).setChecked(true);
        about.findViewById(R.id.btn_about_feedback_ok).performClick();
        assertEquals(about.getString(R.string.about_msg_null), ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.feedback().isEmpty());

        ((RadioButton) about.findViewById(R.id.rb_about_feedback_suggestion)).setChecked(true);
        type(R.id.et_about_feedback_suggestion, "  播放时偶尔卡顿  ");
        type(R.id.et_about_feedback_qq, "12345");
        about.findViewById(R.id.btn_about_feedback_ok).performClick();
        assertEquals(about.getString(R.string.about_msg_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("request=userreport&kankanversion=1.0.1&procductid=20&type=1&desc=播放时偶尔卡顿&qq=12345",
                StubServer.feedback().get(0));
        assertEquals("", ((EditText) about.findViewById(R.id.et_about_feedback_suggestion)).getText().toString());
        assertTrue(((RadioButton) about.findViewById(R.id.rb_about_feedback_question)).isChecked());

        System.setProperty(StubServer.FEEDBACK_ERROR, "true");
        type(R.id.et_about_feedback_suggestion, "再试一次");
        about.findViewById(R.id.btn_about_feedback_ok).performClick();
        assertEquals(about.getString(R.string.about_msg_error), ShadowToast.getTextOfLatestToast());
        assertEquals("再试一次", ((EditText) about.findViewById(R.id.et_about_feedback_suggestion)).getText().toString());
    }
}
