/*
 * Inflates each app layout and checks that every id the app's code looks up is there, with the
 * class the code casts it to. inflate() sets root and name. expect() searches root and records one
 * message per missing or mistyped id instead of failing at once. The single test asserts at its
 * end that the list is empty, so one run reports every problem in every layout. In a few blocks
 * root is narrowed to a sub-view, so the expect calls after it search only inside that sub-view
 * until the next inflate resets root.
 */
package com.cyvolio.apad.kankan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.view.SurfaceView;
import android.widget.TextView;

import com.cyvolio.apad.kankan.popupWindow.MyButton;
import com.cyvolio.apad.kankan.util.helpview;
import com.cyvolio.apad.kankan.voiceControl.VerticalSeekBar;
import com.cyvolio.apad.kankan.voiceControl.VoiceControl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every layout inflates the way its code inflates it, with each view the code finds, of the type
 * the code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Shared by every expect call and read once by the final assertion; it grows across all
     * layouts and is never cleared within the test.
     */
    private final List<String> problems = new ArrayList<String>();
    /**
     * The view expect searches; replaced by each inflate and sometimes narrowed to one of its
     * children.
     */
    private View root;
    /**
     * Prefix for each problem line, so a message shows which layout it came from.
     */
    private String name;

    /**
     * Each inflation builds and sets up a new plain Activity to get a context with a theme;
     * passing null as parent returns the layout's root unattached.
     */
    private void inflate(int layout, String layoutName) {
        name = layoutName;
        root = LayoutInflater.from(Robolectric.buildActivity(android.app.Activity.class).setup().get())
                .inflate(layout, null);
    }

    /**
     * findViewById searches root and all its descendants. isInstance also accepts subclasses, so
     * expecting View.class only checks that the id exists, and a MyButton passes a Button check.
     */
    private void expect(Class<?> type, int... ids) {
        for (int id : ids) {
            View view = root.findViewById(id);
            if (view == null || !type.isInstance(view)) {
                // Only the id's integer is known here, so it is printed in hex, e.g. "main: 0x… is
                // null, not WebView" for a missing id.
                problems.add(name + ": 0x" + Integer.toHexString(id) + " is " + view + ", not " + type.getSimpleName());
            }
        }
    }

    @Test
    public void everyLayoutHoldsTheViewsItsCodeFinds() {
        // main_start_up is only required to inflate without throwing; the next inflate replaces
        // root before anything in it is checked.
        inflate(R.layout.main_start_up, "main_start_up");
        inflate(R.layout.main, "main");
        expect(WebView.class, R.id.mainpage_web_view);
        expect(ProgressBar.class, R.id.mainpage_progressbar);
        expect(RelativeLayout.class, R.id.mainpage_loading_page, R.id.mainpage_loading_failed, R.id.mainpage_channel_bar);
        // These ten ids must all be ImageButtons in main; one call checks them all and reports
        // each failure separately.
        expect(ImageButton.class, R.id.main_page_btn, R.id.search_btn, R.id.play_record_btn, R.id.local_btn, R.id.about_btn,
                R.id.mainpage_reload_btn, R.id.mainpage_goto_location_btn, R.id.channel_best_btn, R.id.channel_newest_btn,
                R.id.channel_hotest_btn);
        expect(Button.class, R.id.time_and_region_filter_btn);
        expect(ImageView.class, R.id.the_more_flag);
        expect(ScrollView.class, R.id.channel_scroll);
        expect(HorizontalScrollView.class, R.id.channel_category_scroll_view);
        // Unlike expect, this fails at once: the channel scroll view must inflate with no
        // children, and a missing id makes getChildCount throw.
        assertEquals(0, ((ViewGroup) root.findViewById(R.id.channel_scroll)).getChildCount());

        inflate(R.layout.channel, "channel");
        expect(ImageButton.class, R.id.play_record_btn, R.id.channel_refresh_img_button, R.id.channel_refresh,
                R.id.channel_type_left, R.id.channel_type_right);
        expect(ImageView.class, R.id.channel_loading_page, R.id.channel_title_button, R.id.channel_class_dir);
        expect(RelativeLayout.class, R.id.channel_reload_layout, R.id.channel_class_bar);
        expect(HorizontalScrollView.class, R.id.channel_type_scrollview);
        expect(ProgressBar.class, R.id.channel_progressbar);
        expect(WebView.class, R.id.channel_web_view);
        expect(TextView.class, R.id.channel_title_text, R.id.channel_filter_text);
        expect(Button.class, R.id.channel_filter_button);
        expect(helpview.class, R.id.wizardview);
        // Narrowing root means the five category buttons must sit inside the class bar, not merely
        // somewhere in the channel layout.
        root = root.findViewById(R.id.channel_class_bar);
        // Searched only within channel_class_bar because of the narrowing just above.
        expect(ImageButton.class, R.id.channel_mv, R.id.channel_tv, R.id.channel_art, R.id.channel_an, R.id.channel_record);

        inflate(R.layout.common, "common");
        expect(RelativeLayout.class, R.id.common_loading_failed, R.id.common_loading_page);
        expect(ProgressBar.class, R.id.common_progressbar);
        // common has its own reload and location buttons, separate from the ids main checks.
        expect(ImageButton.class, R.id.common_reload_btn, R.id.common_goto_location_btn, R.id.common_finish_search);
        expect(TextView.class, R.id.common_title);
        expect(Button.class, R.id.common_back);
        expect(WebView.class, R.id.common_web_view);

        inflate(R.layout.recommend, "recommend");
        expect(ImageButton.class, R.id.search_btn, R.id.play_record_btn);
        expect(RelativeLayout.class, R.id.recommend_reload_layout);
        expect(ImageView.class, R.id.recommend_loading_page);
        expect(WebView.class, R.id.recommend_web_view);

        inflate(R.layout.search, "search");
        expect(ProgressBar.class, R.id.search_progressbar);
        expect(ImageButton.class, R.id.search_refresh, R.id.search_refresh_img_button);
        expect(RelativeLayout.class, R.id.search_reload_layout);
        expect(ImageView.class, R.id.search_loading_page);
        expect(WebView.class, R.id.search_web_view);

        inflate(R.layout.play_record, "play_record");
        expect(TextView.class, R.id.play_record_count);
        expect(ImageButton.class, R.id.play_record_return_btn);
        expect(Button.class, R.id.play_record_clean);
        expect(ListView.class, R.id.play_record_list);

        inflate(R.layout.play_record_item, "play_record_item");
        expect(TextView.class, R.id.play_record_item_name, R.id.play_record_item_time);

        inflate(R.layout.playrecord_popupwindow, "playrecord_popupwindow");
        expect(ImageView.class, R.id.playrecord_none);
        expect(ListView.class, R.id.playrecord_list);
        expect(TextView.class, R.id.playrecord_count);
        expect(ImageButton.class, R.id.playrecord_clear_btn, R.id.playrecord_ok_btn, R.id.playrecord_cancel_btn);
        // View.class: only the background view's presence matters, whatever its class.
        expect(View.class, R.id.playrecord_background_view);

        inflate(R.layout.filter_popupwindow, "filter_popupwindow");
        expect(ImageButton.class, R.id.time_and_region_ok_btn);
        expect(View.class, R.id.filter_background_view);
        expect(ScrollView.class, R.id.time_scroll, R.id.region_scroll);

        inflate(R.layout.popupwindow, "popupwindow");
        // findViewById could match the root itself, but expect does not test the root's class, so
        // the LinearLayout root is asserted directly.
        assertTrue(root instanceof LinearLayout);
        // The custom MyButton class must be what the layout declares for both ids.
        expect(MyButton.class, R.id.btn_new, R.id.btn_hot);

        inflate(R.layout.international, "international");
        expect(Button.class, R.id.internation_close_btn);
        expect(WebView.class, R.id.international_web_view);

        inflate(R.layout.about, "about");
        expect(Button.class, R.id.btn_about_close, R.id.btn_about_feedback_ok);
        expect(WebView.class, R.id.wv_about_content);
        expect(RelativeLayout.class, R.id.rl_about_feedback);
        expect(RadioGroup.class, R.id.rg_about_menu, R.id.rg_select_type);
        expect(RadioButton.class, R.id.rb_about_menu_info, R.id.rb_about_menu_character, R.id.rb_about_menu_help,
                R.id.rb_about_menu_declare, R.id.rb_about_menu_feedback, R.id.rb_about_feedback_question,
                R.id.rb_about_feedback_suggestion, R.id.rb_about_feedback_consult, R.id.rb_about_feedback_other);
        expect(EditText.class, R.id.et_about_feedback_suggestion, R.id.et_about_feedback_qq, R.id.et_about_feedback_email);

        inflate(R.layout.wifi_transport, "wifi_transport");
        expect(TextView.class, R.id.txtNetAddress, R.id.txtStateInfo);
        expect(Button.class, R.id.btn_return);

        inflate(R.layout.local, "local");
        expect(TextView.class, R.id.local_total_memory, R.id.local_extra_memory, R.id.local_all_videos, R.id.local_other_programs);
        expect(ImageView.class, R.id.local_nomovie_background);
        expect(ProgressBar.class, R.id.local_progress_bar, R.id.wait_progress);
        expect(GridView.class, R.id.local_grid_view);
        expect(Button.class, R.id.local_wifi_btn, R.id.local_back_btn);
        // The local progress bar must have its maximum of 1000 from the layout, not the default.
        assertEquals(1000, ((ProgressBar) root.findViewById(R.id.local_progress_bar)).getMax());

        inflate(R.layout.local_task_item, "local_task_item");
        assertTrue(root instanceof RelativeLayout);
        expect(TextView.class, R.id.file_name, R.id.downloaded_and_filesize);
        expect(ImageView.class, R.id.task_status_icon, R.id.local_task_image, R.id.local_task_black_image);
        // A positive height means the layout sets a fixed size; MATCH_PARENT and WRAP_CONTENT are
        // negative constants, so either would fail here.
        assertTrue(root.findViewById(R.id.local_task_image).getLayoutParams().height > 0);

        inflate(R.layout.local_wifi_list_item, "local_wifi_list_item");
        assertTrue(root instanceof RelativeLayout);
        expect(TextView.class, R.id.wifi_file_name, R.id.wifi_file_size);

        inflate(R.layout.local_delete_dialog, "local_delete_dialog");
        expect(ImageButton.class, R.id.local_delete_btn_ok, R.id.local_delete_btn_cancel);

        inflate(R.layout.download_dialog, "download_dialog");
        expect(TextView.class, R.id.download_task_name);
        expect(ImageButton.class, R.id.download_btn_ok, R.id.download_btn_cancel);

        inflate(R.layout.download_success_dialog, "download_success_dialog");
        expect(TextView.class, R.id.download_task_success_info);
        expect(ImageButton.class, R.id.download_success_to_local, R.id.download_success_continue, R.id.download_success_btn_cancel);

        inflate(R.layout.download_error_dialog, "download_error_dialog");
        expect(TextView.class, R.id.download_error_info);
        expect(ImageButton.class, R.id.download_error_to_local, R.id.download_error_cancel, R.id.download_error_btn_cancel);

        inflate(R.layout.play, "play");
        // play holds both a WebView and a SurfaceView; each is checked under its own id.
        expect(WebView.class, R.id.FlvPlayerWebview);
        expect(SurfaceView.class, R.id.play_view);
        expect(RelativeLayout.class, R.id.wait_bar, R.id.play_info_bar);
        expect(ImageView.class, R.id.play_last, R.id.play_next, R.id.pr_play_btn);
        expect(VoiceControl.class, R.id.voicectl);
        expect(SeekBar.class, R.id.seek_bar);
        // From here the checks run only inside play_info_bar, so its buttons and texts must belong
        // to the info bar.
        root = root.findViewById(R.id.play_info_bar);
        expect(ImageButton.class, R.id.play_screen_size_btn, R.id.play_back);
        expect(TextView.class, R.id.play_title_text, R.id.play_speed, R.id.play_playtime);
        expect(RelativeLayout.class, R.id.play_mode);
        expect(ImageView.class, R.id.play_module_3d, R.id.play_module_best_old, R.id.play_module_best,
                R.id.play_module_better, R.id.play_module_normal);

        inflate(R.layout.player_controller, "player_controller");
        // The generic controller repeats the play controls under ids ending in _gnr, and each must
        // again be an ImageView.
        expect(ImageView.class, R.id.play_start_pause_gnr, R.id.play_screen_size_gnr, R.id.play_module_best_gnr,
                R.id.play_module_better_gnr, R.id.play_module_normal_gnr, R.id.play_curr_mode, R.id.play_last_gnr,
                R.id.play_next_gnr);
        expect(VoiceControl.class, R.id.voicectl_gnr);
        expect(ImageButton.class, R.id.play_back_gnr);
        expect(RelativeLayout.class, R.id.wait_bar_gnr, R.id.play_view_info, R.id.play_mode_bar_gnr, R.id.play_mode_bar_info);
        expect(SeekBar.class, R.id.seek_bar_gnr);
        expect(TextView.class, R.id.play_speed_gnr, R.id.play_playtime_gnr, R.id.play_title_text_gnr);

        inflate(R.layout.play_voice_control, "play_voice_control");
        expect(VerticalSeekBar.class, R.id.verticalseekbar);
        expect(ImageButton.class, R.id.sound_switch);

        inflate(R.layout.widget_layout, "widget_layout");
        // Checked with View.class, so any view type passes; only presence is required.
        expect(View.class, R.id.widget_up, R.id.widget_down, R.id.hot_recommand, R.id.play_record,
                R.id.hot_recommand_bg, R.id.play_record_bg);
        expect(TextView.class, R.id.widget_time, R.id.widget_nothing, R.id.widget_item_name_1, R.id.widget_item_txt_1,
                R.id.ratingscore_1, R.id.widget_item_name_4, R.id.widget_item_txt_4, R.id.ratingscore_4);
        expect(View.class, R.id.widget_item1, R.id.play_record_item_play_1, R.id.rating_1, R.id.widget_item4,
                R.id.play_record_item_play_4, R.id.rating_4);
        // Only the first and fifth rating images of items 1 and 4 are checked.
        expect(ImageView.class, R.id.ratingimage_1_1, R.id.ratingimage_1_5, R.id.ratingimage_4_1, R.id.ratingimage_4_5);

        // Its message is the whole list, so one failure shows every missing or mistyped view.
        assertTrue(problems.toString(), problems.isEmpty());
    }
}
