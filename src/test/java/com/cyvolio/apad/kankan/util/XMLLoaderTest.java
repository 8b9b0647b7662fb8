/*
 * Runs XMLLoader on XML resources with each parser and checks the objects they build. load()
 * resolves a classpath file under /xml to a path and starts the loader. It then waits on a latch
 * for the completion listener, which passes the result out through a one-element array. The last
 * test checks that a missing file and a short address still call the listener, with null.
 */
package com.cyvolio.apad.kankan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvolio.apad.kankan.channel.CategoryInfo;
import com.cyvolio.apad.kankan.channel.CategoryInfoParser;
import com.cyvolio.apad.kankan.channel.TabsInfo;
import com.cyvolio.apad.kankan.channel.TabsInfoParser;
import com.cyvolio.apad.kankan.widget.WidgetCategoryInfo;
import com.cyvolio.apad.kankan.widget.WidgetCategoryInfoParser;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLLoaderTest {

    private Object load(String name, XMLLoaderHandler parser) throws Exception {
        // The loader takes a file-system path, so the resource URL is turned into a File first.
        String path = new File(getClass().getResource("/xml/" + name).toURI()).getPath();
        final Object[] result = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        new XMLLoader().load(path, parser, new XMLLoader.OnLoadXMLCompletedListener() {
            public void onLoadXMLCompleted(Object info, int what) {
                result[0] = info;
                done.countDown();
            }
        }, 0);
        // A listener that never fires fails the test after 10 s, instead of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void tabsKeepTheirTitlesUrlsAndAttributes() throws Exception {
        TabsInfo info = (TabsInfo) load("tabs.xml", new TabsInfoParser());
        assertEquals(2, info.mTabs.size());
        assertEquals("电影", info.mTabs.get(1)._title);
        assertEquals("http://config.example/m.cxml", info.mTabs.get(1)._url);
        assertEquals("m", info.mTabs.get(1)._value);
        // Without a sorry page in the file, mSorryUrl stays null.
        assertNull(info.mSorryUrl);
    }

    @Test
    public void aDeniedRequestDropsTheTabsAndKeepsTheSorryPage() throws Exception {
        TabsInfo info = (TabsInfo) load("denied.xml", new TabsInfoParser());
        // A denied response leaves the tab list empty but keeps the sorry page URL.
        assertEquals(0, info.mTabs.size());
        assertEquals("http://android.pad.example/sorry.html", info.mSorryUrl);
    }

    @Test
    public void orderFieldsTakeAttributesAndFilterFieldsTakeText() throws Exception {
        CategoryInfo info = (CategoryInfo) load("category.xml", new CategoryInfoParser());
        // Order fields take their values from attributes, while filter fields take theirs from
        // element text, as the test name says.
        assertEquals(2, info.mOrder._field_list.size());
        assertEquals("最新", info.mOrder._field_list.get(1)._text);
        assertEquals(1, info.mCategory.size());
        CategoryInfo.Filter filter = info.mCategory.get(0);
        assertEquals("类型", filter._category);
        assertEquals("action", filter._field_list.get(1)._value);
        assertEquals("动作", filter._field_list.get(1)._text);
        assertEquals("restype=m", info.mQueryUrl);
    }

    @Test
    public void widgetPostersKeepTheirFields() throws Exception {
        WidgetCategoryInfo info = (WidgetCategoryInfo) load("widget.xml", new WidgetCategoryInfoParser());
        // totalCount stays a string, not a number.
        assertEquals("2", info.mPosterList.totalCount);
        WidgetCategoryInfo.BigPosterList.BigPosterMovieInfo second = info.mPosterList.movieInfoList.get(1);
        assertEquals("12", second.movieID);
        assertEquals("片二", second.title);
        assertEquals("简介二", second.shortIntro);
        assertEquals("6", second.score);
        assertEquals("http://android.pad.example/12.html", second.url);
    }

    @Test
    public void aMissingFileOrAShortAddressStillAnswersWithNothing() throws Exception {
        for (String address : new String[] { "/no/such/file.xml", "none" }) {
            // The result starts as "unset", so a null afterwards shows the listener ran and
            // reported nothing.
            final Object[] result = { "unset" };
            final CountDownLatch done = new CountDownLatch(1);
            new XMLLoader().load(address, new TabsInfoParser(), new XMLLoader.OnLoadXMLCompletedListener() {
                public void onLoadXMLCompleted(Object info, int what) {
                    result[0] = info;
                    done.countDown();
                }
            }, 0);
            assertTrue(address, done.await(10, TimeUnit.SECONDS));
            assertNull(result[0]);
        }
    }
}
