/*
 * Holds a file path and a checked flag; VideoGridAdapter gives checked items the special view
 * type.
 */
package com.talvoria.pop_inputgallary.gallery;

public class VideoItem2 {
    boolean checked;
    public String path = null;


    public VideoItem2(String path, boolean checked) {
        this.path = path;
        this.checked = checked;

    }

    public boolean isChecked() {
        return checked;
    }
}
