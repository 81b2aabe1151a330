/*
 * Plain JUnit checks, without Robolectric, of the time formatter's labels and seek-bar percentage
 * mapping and of the file-size labels in Byte, KB, MB and GB.
 */
package com.talvoria.pop_service;

import static org.junit.Assert.assertEquals;

import com.talvoria.pop_inputgallary.gallery.FileSizeFormatter;

import org.junit.Test;

public class FormattersTest {
    @Test
    public void timeLabelsAndSeekBarScale() {
        TimeFormatter time = new TimeFormatter();
        assertEquals("1:2:05", time.formatDuration(3725000));
        assertEquals("0:59", time.formatDuration(59999));
        // 1500 of 3000 is expected as 33 rather than 50, and 50% of 61500 as 30000 rather than
        // 30750, so neither result is a plain ratio of the millisecond values.
        assertEquals(33, time.percentOf(1500, 3000));
        assertEquals(100, time.percentOf(60000, 60000));
        assertEquals(30000, time.scaleValue(50, 61500));
        assertEquals(0, time.scaleValue(0, 61500));
    }

    @Test
    public void fileSizeLabels() {
        FileSizeFormatter size = new FileSizeFormatter();
        // Exact multiples of a unit drop the decimals and other values keep two (1536 is 1.50 KB);
        // GB is the largest unit, so 2048 GB prints as 2048.00 GB.
        assertEquals("1023 Byte", size.formatFileSize(1023));
        assertEquals("1 KB", size.formatFileSize(1024));
        assertEquals("1.50 KB", size.formatFileSize(1536));
        assertEquals("1 MB", size.formatFileSize(1024 * 1024));
        assertEquals("2.50 MB", size.formatFileSize(5 * 512 * 1024));
        assertEquals("1 GB", size.formatFileSize(1024L * 1024 * 1024));
        assertEquals("2048.00 GB", size.formatFileSize(2048L * 1024 * 1024 * 1024));
    }
}
