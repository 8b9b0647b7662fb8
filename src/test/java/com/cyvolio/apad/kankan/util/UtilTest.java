/*
 * Checks three Util helpers: getDateTime strings sort as text in time order, mToStr formats
 * milliseconds as hh:mm:ss, and ensureFile returns true only the first time it sees a path.
 */
package com.cyvolio.apad.kankan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dateTimesSortAsTextInTimeOrder() throws Exception {
        String first = Util.getDateTime();
        // The 5 ms pause puts the two calls in different milliseconds, so strict ordering can be
        // checked.
        Thread.sleep(5);
        String second = Util.getDateTime();
        assertTrue(first + " < " + second, first.compareTo(second) < 0);
    }

    @Test
    public void millisecondsShowAsHoursMinutesSeconds() {
        // Milliseconds are cut down, so 999 shows as zero seconds.
        assertEquals("00:00:00", Util.mToStr(999));
        assertEquals("00:01:05", Util.mToStr(65000));
        // 3723000 ms is 3600 + 120 + 3 seconds, which gives 01:02:03.
        assertEquals("01:02:03", Util.mToStr(3723000));
    }

    @Test
    public void ensureFileTellsTheFirstRun() {
        String flag = new File(folder.getRoot(), "fileflag").getPath();
        // The first call on a new path returns true. Calling again on the same path returns false.
        assertTrue(Util.ensureFile(flag));
        assertFalse(Util.ensureFile(flag));
    }
}
