/*
 * Lists media folders one per row and, when a row is tapped, replaces the activity's grid contents
 * with that folder's files. The constructor sets GalleryActivityNew to mode 1 and gives the grid
 * one column. onBindViewHolder sizes and fills each row and attaches a click handler. A click,
 * sometimes after an ad, runs queryBucketMedia; it queries MediaStore and passes the cursor to
 * populateVideoList, which builds a VideoGridAdapter and installs it on the same gridView. State
 * is shared through the activity's gridView, cursor, headerText, folderSpinner and inputType.
 */
package com.talvoria.pop_inputgallary.gallery;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvoria.pop_main.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import unnamed.AdController;
import unnamed.ImageLoader;
import unnamed.ImageRequest;

public class BucketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static BucketAdapter instance;
    /**
     * Id of the bucket last opened from a row click, set after the grid has been replaced.
     */
    int selectedBucketId;
    private ArrayList<VideoItem> buckets;
    private GalleryActivityNew activity;
    private int screenWidth;
    private int viewTypeSpecial = 2;
    private int viewTypeNormal = 1;


    public BucketAdapter(GalleryActivityNew activity, int viewTypeSpecial, ArrayList<VideoItem> buckets, boolean onStoragePermission) {
        // Mode 1 marks the bucket list; VideoGridAdapter's constructor sets mode 2 when a folder
        // is opened.
        GalleryActivityNew.galleryMode = 1;
        this.buckets = buckets;
        this.activity = activity;

        if (activity instanceof GalleryActivityNew) {
            // Buckets are listed one per row; VideoGridAdapter later replaces this with
            // activity.columnCount columns.
            activity.gridView.setLayoutManager(new GridLayoutManager(activity, 1));
        }

        // pickRandomBucketCount loops until a draw fits the list size, so it needs at least one
        // bucket to end.
        if (buckets.size() >= 1) {
            pickRandomBucketCount();
        }

        LayoutInflater layoutInflater = LayoutInflater.from(this.activity);
    }

    /**
     * Draws from 1 to 10 until the value is no larger than buckets.size(); with 4 buckets a draw
     * of 7 is redrawn and a draw of 3 is returned.
     */
    public int pickRandomBucketCount() {
        int randomVal = 0;
        do {
            randomVal = new Random().nextInt(10) + 1;
        } while (buckets.size() < randomVal);

        return randomVal;
    }

    /**
     * Selected buckets get viewTypeSpecial, and onBindViewHolder skips those holders, so their
     * rows keep the inflated layout without data.
     */
    @Override
    public int getItemViewType(int position) {
        if (buckets.get(position).isSelected()) {
            return viewTypeSpecial;

        } else {
            return viewTypeNormal;

        }
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }


    @Override
    public int getItemCount() {
        return buckets.size();
    }

    /**
     * Queries MediaStore for one bucket's files, newest taken first, keeps the cursor on the
     * activity, hands it to populateVideoList and then closes it. On an exception the trace is
     * printed and the grid stays as it was.
     */
    private void queryBucketMedia(String bucketName, int bucketId) {
        try {
            String searchParams = null;
            Uri queryUri = activity.mediaStoreUri();
            // Both the display name and the bucket id must match, so two folders that share a name
            // stay separate.
            searchParams = "bucket_display_name = ? And bucket_id = ?";
            String[] selectionArgs = new String[]{bucketName, String.valueOf(bucketId)};
            String[] projection = new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns._ID};
            String sortOrder = MediaStore.Files.FileColumns.DATE_TAKEN + " DESC";
            activity.cursor = activity.getContentResolver().query(queryUri, projection, searchParams, selectionArgs, sortOrder);
            populateVideoList(activity.cursor, bucketName, bucketId);
            // The close works here because populateVideoList has already copied every path out of
            // the cursor; if that call throws, the close is skipped.
            activity.cursor.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (new BucketViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vgallery_list_bucket_adapter, parent, false)));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

        if (holder.getItemViewType() != viewTypeSpecial) {
            BucketViewHolder viewHolder = ((BucketViewHolder) holder);
            LinearLayout row = (LinearLayout) viewHolder.thumbnail.getParent();
            try {
                LinearLayout.LayoutParams linearLayoutParam = (LinearLayout.LayoutParams) viewHolder.thumbnail.getLayoutParams();
                // Square thumbnail a quarter of the screen wide, e.g. 1080 px gives 270 x 270.
                linearLayoutParam.width = screenWidth / 4;
                linearLayoutParam.height = screenWidth / 4;
                viewHolder.thumbnail.setLayoutParams(linearLayoutParam);

                // The bucket's file path is loaded as the thumbnail, with the same drawable as
                // placeholder and on error; any exception leaves the thumbnail unchanged.
                ImageRequest load = ImageLoader.load(activity).load(buckets.get(position).path.toString());
                load.placeholder(R.drawable.gallery_backgroundvideo);
                load.error(R.drawable.gallery_backgroundvideo);
                load.into(viewHolder.thumbnail);

            } catch (Exception e) {

            }
            // The listener captures the bind-time position and sits on the thumbnail's parent row,
            // so a tap anywhere in that row opens the folder.
            row.setOnClickListener(view -> {

                // Every other bucket opens behind an ad when one may be shown
                if (AdController.shouldShowAd(activity) && position % 2 == 0) {
                    AdController.getInstance().showAd(activity, new AdController.AdCallback() {
                        @Override
                        public void callbackCall() {
                            // The folder name is read back from the row's name view, filled from
                            // bucketName at bind time, and serves as both query argument and
                            // header text.
                            TextView textView = view.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
                            queryBucketMedia(textView.getText().toString(), buckets.get(position).bucketId);
                            if (activity instanceof GalleryActivityNew)
                                activity.headerText.setText(textView.getText().toString());
                            activity.folderSpinner.setVisibility(View.GONE);
                            selectedBucketId = buckets.get(position).bucketId;
                        }
                    });

                } else {
                    TextView textView = view.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
                    queryBucketMedia(textView.getText().toString(), buckets.get(position).bucketId);
                    if (activity instanceof GalleryActivityNew)
                        activity.headerText.setText(textView.getText().toString());
                    activity.folderSpinner.setVisibility(View.GONE);
                    selectedBucketId = buckets.get(position).bucketId;
                }
            });

            viewHolder.nameText.setText(buckets.get(position).bucketName);

            try {
                // Shows the folder that holds the file, e.g. /storage/emulated/0/Movies/clip.mp4
                // gives /storage/emulated/0/Movies; a null path throws and the view keeps its
                // earlier text.
                File f = new File(buckets.get(position).path);
                viewHolder.pathText.setText(f.getParent());
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Turns the bucket's cursor into VideoItem2 entries and, when there is at least one row,
     * installs a new VideoGridAdapter on the activity's grid; an empty cursor leaves the bucket
     * list showing.
     */
    private void populateVideoList(Cursor cursor, String bucketName,
                                   int bucketId) {
        boolean hasItems = false;
        // Both branches test the same row count, so inputType doesn't change whether the grid is
        // replaced.
        if (activity.inputType.equals("video")) {
            hasItems = cursor.getCount() > 0;

        } else {
            hasItems = cursor.getCount() > 0;
        }
        if (hasItems) {
            List<VideoItem2> cursorList = new ArrayList<VideoItem2>();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int pathColumn = cursor
                        .getColumnIndex(MediaStore.Files.FileColumns.DATA);
                String path = cursor.getString(pathColumn).toString();
                // Files ending in .flv are left out of the grid; a null DATA value throws here and
                // is caught in queryBucketMedia.
                if (!path.endsWith(".flv")) {
                    cursorList.add(new VideoItem2(cursor
                            .getString(pathColumn).toString(), false));
                }

            }
            GalleryActivityNew targetActivity = null;
            if (activity instanceof GalleryActivityNew) {
                targetActivity = activity;
            } else {
                return;
            }

            // The new adapter's constructor switches galleryMode to 2 and gives the grid
            // activity.columnCount columns.
            targetActivity.itemAdapter = new VideoGridAdapter(targetActivity, 0, cursorList, false, this, bucketName, bucketId);
            activity.gridView.setAdapter(activity.itemAdapter);
        }
    }

    public class BucketViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText;
        TextView pathText;

        public BucketViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view
                    .findViewById(R.id.imageViewFromMediaChooserBucketRowView);
            nameText = (TextView) view
                    .findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
            pathText = (TextView) view
                    .findViewById(R.id.nameTextViewBucketPath);

        }
    }
}
