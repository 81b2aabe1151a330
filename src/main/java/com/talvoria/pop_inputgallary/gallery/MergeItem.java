/*
 * Merge-list entry whose constructor keeps neither the path nor the id.
 */
package com.talvoria.pop_inputgallary.gallery;

public class MergeItem {
    public MergeItem(String path, int id) {
    }
}
