/*
 * A MediaStore bucket entry for the folder grid: bucket id, display name, one file path and a
 * selected flag. Equality and hash both use only the bucket id, so contains treats any two rows of
 * one bucket as one entry.
 */
package com.talvoria.pop_inputgallary.gallery;

public class VideoItem {
    public int bucketId;
    public String bucketName;
    public String path = null;
    boolean selected;

    public VideoItem(int id, String name, String thumbnail, boolean selected) {
        this.bucketId = id;
        this.bucketName = nullToEmpty(name);
        this.path = thumbnail;
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    // Items are equal when they belong to the same bucket
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VideoItem)) {
            return false;
        }
        return this.bucketId == ((VideoItem) o).bucketId;
    }

    @Override
    public int hashCode() {
        return this.bucketId;
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
