/*
 * Turns a byte count into a short size label with 1024-based units.
 */
package com.talvoria.pop_inputgallary.gallery;

import java.text.DecimalFormat;

public class FileSizeFormatter {
    public String formatFileSize(long size) {

        DecimalFormat df = new DecimalFormat("0.00");
        long sizeKb = 1024L;
        long sizeMb = sizeKb * sizeKb;
        long sizeGb = sizeMb * sizeKb;

        // Below 1024 the raw count is shown, e.g. 500 gives "500 Byte"; 1536 gives "1.50 KB", and
        // exact powers such as 1048576 give "1 MB".
        if (size < sizeKb) {
            return size + " Byte";
        } else if (size < sizeMb) {
            if (size == sizeKb) {
                return "1 KB";
            } else {
                return df.format((float) ((double) size / sizeKb)) + " KB";
            }
        } else if (size < sizeGb) {
            if (size == sizeMb) {
                return "1 MB";
            } else {
                return df.format((float) ((double) size / sizeMb)) + " MB";
            }
        } else if (size == sizeGb) {
            return "1 GB";
        }

        return df.format((float) ((double) size / sizeGb)) + " GB";

    }
}
