/*
 * Checks VideoItem's URL list. Entries in the form "type!@!url;" land in their quality slots, and
 * getSuitableType prefers standard, then HD. A record saved and loaded keeps every quality. An
 * entry without its closing ';' is refused. The static playlist set by PutPlayAllUrl answers next-
 * and previous-episode lookups through FindNeedVideoUrl, whose result is read with GetNeedUrl and
 * GetNeedSubTitle.
 */
package com.cyvolio.apad.kankan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoItemTest {

    @Test
    public void encodedUrlsLandInTheirSlotsAndTheSuitableTypePrefersStandard() {
        VideoItem item = new VideoItem("7", "1!@!http://h/n.flv;2!@!http://h/s.flv;3!@!http://h/hd.flv;", "film");
        assertEquals("http://h/n.flv", item.getUrl(VideoItem.VIDEO_NORMAL));
        assertEquals("http://h/s.flv", item.getUrl(VideoItem.VIDEO_STANDARD));
        assertEquals("http://h/hd.flv", item.getUrl(VideoItem.VIDEO_HD));
        // The VIDEO_TYPE slot never gets a URL from the list.
        assertNull(item.getUrl(VideoItem.VIDEO_TYPE));
        assertEquals(VideoItem.VIDEO_STANDARD, item.getSuitableType());

        VideoItem hdOnly = new VideoItem("8", "3!@!http://h/hd.flv;", "film");
        // With only an HD entry, HD is chosen. An empty list gives VIDEO_TYPE, meaning no playable
        // quality.
        assertEquals(VideoItem.VIDEO_HD, hdOnly.getSuitableType());
        assertEquals(VideoItem.VIDEO_TYPE, new VideoItem("9", "", "film").getSuitableType());
    }

    @Test
    public void aSavedRecordComesBackWithEveryQuality() {
        Context context = RuntimeEnvironment.getApplication();
        VideoItem item = new VideoItem("7", "1!@!http://h/n.flv;2!@!http://h/s.flv;3!@!http://h/hd.flv;"
                + "4!@!http://h/sd.flv;5!@!http://h/3d.flv;", "film");
        VideoItem.save(context, item);
        VideoItem loaded = VideoItem.load(context, "7");
        // The loop covers every quality from VIDEO_NORMAL to VIDEO_3D, all five entries in the
        // encoded list.
        for (int type = VideoItem.VIDEO_NORMAL; type <= VideoItem.VIDEO_3D; type++) {
            assertEquals(item.getUrl(type), loaded.getUrl(type));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void anEntryWithoutItsEndFlagIsRefused() {
        // Without the trailing ';' the entry is refused with IllegalArgumentException.
        new VideoItem("7", "1!@!http://h/n.flv", "film");
    }

    @Test
    public void nextAndPreviousEpisodesComeFromThePlayList() {
        // Episodes are "title###url" joined by "#@#", stored under movie id "100". The list is
        // static, so later lookups read it.
        VideoItem.PutPlayAllUrl("第1集###http://h/e1.flv#@#第2集###http://h/e2.flv#@#第3集###http://h/e3.flv", "100");

        // 0 means found. true moves to the next episode after the one whose URL contains e2.flv,
        // storing e3's URL and title.
        assertEquals(0, VideoItem.FindNeedVideoUrl("100", "e2.flv", true));
        assertEquals("http://h/e3.flv", VideoItem.GetNeedUrl());
        assertEquals("第3集", VideoItem.GetNeedSubTitle());

        // false moves to the previous episode, e1.
        assertEquals(0, VideoItem.FindNeedVideoUrl("100", "e2.flv", false));
        assertEquals("http://h/e1.flv", VideoItem.GetNeedUrl());

        // the list's ends, an unknown movie and an unknown URL fail and keep the last answer
        assertEquals(1, VideoItem.FindNeedVideoUrl("100", "e3.flv", true));
        assertEquals(1, VideoItem.FindNeedVideoUrl("100", "e1.flv", false));
        assertEquals(1, VideoItem.FindNeedVideoUrl("101", "e1.flv", true));
        assertEquals(1, VideoItem.FindNeedVideoUrl("100", "e9.flv", true));
        assertEquals("http://h/e1.flv", VideoItem.GetNeedUrl());
    }
}
