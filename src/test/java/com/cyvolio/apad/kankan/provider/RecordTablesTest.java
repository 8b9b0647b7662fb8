/*
 * Checks two formatting helpers: the watched-time label of PlayRecordTable and the size string of
 * WifiRecordTable.
 */
package com.cyvolio.apad.kankan.provider;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordTablesTest {

    @Test
    public void watchedTimeIsInWholeMinutesAtLeastOneUntilTheEnd() {
        // Watched time is never under one minute: 30000 ms gives 1. A length of 0 still gives
        // minutes: 330000 ms is 5.
        assertEquals("观看1分钟", PlayRecordTable.getVideoTime(30000, 600000));
        assertEquals("观看5分钟", PlayRecordTable.getVideoTime(330000, 0));
        // Within 2000 ms of the end counts as finished. At 597999 ms the minutes are cut down,
        // 9.99 becoming 9.
        assertEquals("播放完成", PlayRecordTable.getVideoTime(598000, 600000));
        assertEquals("观看9分钟", PlayRecordTable.getVideoTime(597999, 600000));
    }

    @Test
    public void sizesTakeTheUnitOfTheirPowerOf1024() {
        assertEquals("512B", WifiRecordTable.getSizeString(512, 0));
        // The second argument is the number of decimal places. 1536 is 1.5 KiB, which shows as 1kb
        // with no decimals, so the value is cut down rather than rounded.
        assertEquals("1.5kb", WifiRecordTable.getSizeString(1536, 2));
        assertEquals("1kb", WifiRecordTable.getSizeString(1536, 0));
        // 3670016 is 3.5 × 1024², so the unit is M.
        assertEquals("3.5M", WifiRecordTable.getSizeString(3670016, 2));
        assertEquals("2G", WifiRecordTable.getSizeString(2L * 1024 * 1024 * 1024, 0));
    }
}
