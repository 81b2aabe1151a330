/*
 * Fills the activity's folder spinner drop-down with one row per string and marks the row at the
 * spinner's current selection.
 */
package com.talvoria.pop_inputgallary.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvoria.pop_main.R;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<String> {

    GalleryActivityNew activity;
    List<String> items;
    /**
     * Field initializers run after the ArrayAdapter constructor, so getContext() already returns
     * the activity here.
     */
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    public SpinnerAdapter(GalleryActivityNew activity, List<String> items, int textViewResourceId) {
        super(activity, textViewResourceId, items);
        this.items = items;
        this.activity = activity;

    }

    @Override
    public int getCount() {
        return super.getCount();
    }


    @Override
    public View getDropDownView(int position, View v, ViewGroup parent) {
        // A new row is inflated on every call; the recycled view v is not reused.
        View row = inflater.inflate(R.layout.speener_new_adapter, parent, false);
        TextView textView = (TextView) row.findViewById(R.id.image);

        // The currently selected entry gets the dot2 background and every other entry dot1.
        if (activity.folderSpinner.getSelectedItemPosition() == position) {
            textView.setBackgroundResource(R.drawable.dot2);
        } else {
            textView.setBackgroundResource(R.drawable.dot1);

        }
        TextView label = (TextView) row.findViewById(R.id.company);
        label.setText(items.get(position));

        return row;
    }

}
