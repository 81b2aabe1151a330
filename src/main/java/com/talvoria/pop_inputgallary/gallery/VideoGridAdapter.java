/*
 * Shows one folder's files as a thumbnail grid and acts on a tapped file: it either adds the file
 * to the merge list or opens it in a player activity or a popup service. The constructor stores
 * the list in the static videoList, switches GalleryActivityNew to mode 2 and sets
 * activity.columnCount grid columns. A tap on a thumbnail or its open button runs
 * checkDurationAndOpen, which measures the duration and then calls handleSelection.
 * handleSelection picks addToMerge or openVideo by activity.flag. openVideo is static and works
 * through static state on GalleryActivityNew and the popup service classes: instance, settings,
 * popupCount and the popup-next flags.
 */
package com.talvoria.pop_inputgallary.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvoria.pop_main.R;
import com.talvoria.pop_player.MainActivity;
import com.talvoria.pop_service.Defaultserv;
import com.talvoria.pop_service.serv;
import com.talvoria.pop_service.serv2;
import com.talvoria.pop_service.serv3;

import java.io.File;
import java.util.List;
import java.util.Random;

import unnamed.ImageLoader;
import unnamed.ImageRequest;

public class VideoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static so openVideo can reach the list; each new adapter replaces it, so it holds the list
     * of the adapter built last.
     */
    public static List<VideoItem2> videoList = null;
    /**
     * Position of the file last passed to openVideo.
     */
    public static int selectedPosition = 0;
    /**
     * checkDurationAndOpen does nothing while this is false; addToMerge clears it and sets it
     * again before returning.
     */
    boolean mergeEnabled = true;
    private GalleryActivityNew activity;
    private int screenWidth;
    private int viewTypeSpecial = 2;
    private int viewTypeNormal = 1;

    public VideoGridAdapter(GalleryActivityNew activity, int viewTypeSpecial, List<VideoItem2> videoList,
                            boolean maxReached, BucketAdapter adapter, String bucketName, int bucketId) {
        GalleryActivityNew.galleryMode = 2;
        VideoGridAdapter.videoList = videoList;
        this.activity = activity;
        LayoutInflater layoutInflater = LayoutInflater.from(this.activity);
        activity.gridView.setLayoutManager(new GridLayoutManager(activity, activity.columnCount));
        // pickRandomVideoCount only ends when the list holds at least one item.
        if (VideoGridAdapter.videoList.size() >= 1) {
            pickRandomVideoCount();
        }

        // Both branches set mergeEnabled to true, so the column count has no effect on it.
        if (activity.columnCount == 2) {
            mergeEnabled = true;
        } else {
            mergeEnabled = true;
        }
    }

    /**
     * Records the file's path in GalleryActivityNew.lastPath and selectedPosition first, and the
     * duplicate checks below compare against that path; in fullscreen it opens MainActivity with
     * the path as the "id" extra and returns.
     */
    static void openVideo(int position) {

        GalleryActivityNew.lastPath = videoList.get(position).path;
        selectedPosition = position;
        if (GalleryActivityNew.fullscreen) {
            Intent nativeIntent = new Intent(GalleryActivityNew.instance, MainActivity.class);
            nativeIntent.putExtra("id", GalleryActivityNew.lastPath);
            GalleryActivityNew.instance.startActivity(nativeIntent);
            GalleryActivityNew.instance.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            return;
        }
        // Multi-popup mode spreads videos over up to three popup services
        if (GalleryActivityNew.settings.isMultipleView()) {
            // popupCount counts popups started from here; at 3, no further service is started.
            if (GalleryActivityNew.popupCount == 3) {
                Toast.makeText(GalleryActivityNew.instance, "Maximum Of 3 Popups Allowed", Toast.LENGTH_LONG).show();
                return;
            } else if (GalleryActivityNew.firstPopupNext) {
                // If serv already has this file, the tap is ignored without a message; popupCount
                // rises only when a service is started.
                if (!GalleryActivityNew.lastPath.equals(serv.currentSource)) {
                    GalleryActivityNew.popupCount++;
                    GalleryActivityNew.firstPopupStarted = 200;
                    Intent popupIntent = new Intent(GalleryActivityNew.instance, serv.class);
                    popupIntent.putExtra("mode", "popup");
                    GalleryActivityNew.instance.startService(popupIntent);
                    Toast.makeText(GalleryActivityNew.instance, "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_LONG).show();
                }
            } else if (GalleryActivityNew.secondPopupNext) {
                // When serv.videoHeight is 1080, a second popup is refused and popupCount is
                // unchanged.
                if (serv.videoHeight == 1080) {
                    Toast.makeText(GalleryActivityNew.instance, "Only one Popup allowed ", Toast.LENGTH_SHORT).show();
                } else {
                    // A second popup only starts for a path that neither serv nor serv2 is
                    // playing.
                    if (!GalleryActivityNew.lastPath.equals(serv.currentSource) && !GalleryActivityNew.lastPath.equals(serv2.currentPath)) {
                        GalleryActivityNew.popupCount++;
                        GalleryActivityNew.secondPopupStarted = 300;
                        Intent popupIntent = new Intent(GalleryActivityNew.instance, serv2.class);
                        popupIntent.putExtra("mode", "popup");
                        GalleryActivityNew.instance.startService(popupIntent);
                        Toast.makeText(GalleryActivityNew.instance, "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(GalleryActivityNew.instance, "Video already Playing in Popup", Toast.LENGTH_LONG).show();
                    }
                }

            } else if (GalleryActivityNew.thirdPopupNext) {
                // The third popup checks all three services, so a file already playing in any of
                // them is refused.
                if (GalleryActivityNew.lastPath.equals(serv3.currentVideoUrl) || GalleryActivityNew.lastPath.equals(serv2.currentPath) || GalleryActivityNew.lastPath.equals(serv.currentSource)) {
                    Toast.makeText(GalleryActivityNew.instance, "Video already Playing in Popup", Toast.LENGTH_LONG).show();
                } else {
                    GalleryActivityNew.popupCount++;
                    GalleryActivityNew.thirdPopupStarted = 400;
                    Intent popupIntent = new Intent(GalleryActivityNew.instance, serv3.class);
                    popupIntent.putExtra("mode", "popup");
                    GalleryActivityNew.instance.startService(popupIntent);
                    Toast.makeText(GalleryActivityNew.instance, "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_LONG).show();
                }

            }
        } else {
            // Single-popup mode shares the limit of 3, but this branch never increments popupCount.
            if (GalleryActivityNew.popupCount == 3) {
                Toast.makeText(GalleryActivityNew.instance, "Maximum limit over", Toast.LENGTH_LONG).show();
                return;
            }
            // Tapping the file already in the default popup only shows a message.
            if (GalleryActivityNew.lastPath.equals(Defaultserv.videoPath)) {
                Toast.makeText(GalleryActivityNew.instance, "Video already Playing in Popup", Toast.LENGTH_LONG).show();
            } else {
                GalleryActivityNew.defaultPopupStarted = 100;
                // The resize hint is shown only when no Defaultserv instance exists; the service
                // is started either way.
                if (Defaultserv.instance == null)
                    Toast.makeText(GalleryActivityNew.instance, "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_LONG).show();
                Intent popupIntent = new Intent(GalleryActivityNew.instance, Defaultserv.class);
                popupIntent.putExtra("mode", "popup");
                GalleryActivityNew.instance.startService(popupIntent);
                GalleryActivityNew.instance.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }

    }

    private void openSelected(int position) {
        openVideo(position);

    }

    /**
     * Modal notice for a video shorter than one second; with setCancelable(false) only Ok closes
     * it.
     */
    public void showDurationWarning() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                activity);
        alertDialogBuilder.setTitle("Info");
        alertDialogBuilder
                .setMessage("Video should be more than 1 second.")
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Checked items get viewTypeSpecial and onBindViewHolder leaves them unbound.
     */
    @Override
    public int getItemViewType(int position) {
        if (videoList.get(position).isChecked()) {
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
        return videoList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return (new VideoViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vgallery_item_adaptor, parent, false)));

    }

    /**
     * Reads the file's duration in milliseconds and adds it to activity.totalDurationMs on every
     * tap, even when the file is then refused or the merge list is full.
     */
    private void checkDurationAndOpen(View view, int position) {
        if (mergeEnabled) {
            String path = videoList.get(position).path;
            MediaMetadataRetriever mediaMetadataRetriever = null;
            long duration = 0;
            try {
                mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(path);
                // If the retriever fails or the key is missing, duration stays 0, so a video is
                // then refused by the one-second check.
                duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                activity.totalDurationMs += duration;

            } catch (Exception e) {

            }
            // release() sits in its own try so that a retriever that was never created, or that
            // failed to set its source, doesn't stop the selection below.
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
            }
            // Videos need at least 1000 ms, e.g. 999 ms shows the warning and 1000 ms is accepted;
            // images skip the check, and any other inputType does nothing.
            if (activity.inputType.equals("video")) {
                if (duration >= 1000) {
                    handleSelection(path, position);
                } else {
                    showDurationWarning();
                }
            } else if (activity.inputType.equals("image")) {
                handleSelection(path, position);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() != viewTypeSpecial) {
            VideoViewHolder viewHolder = ((VideoViewHolder) holder);
            try {
                // screenWidth was set in VideoViewHolder's constructor, which has run for any
                // holder bound here.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.thumbnail.getLayoutParams();
                // With two columns each side loses 20 dp, e.g. 1080 px at density 3 gives 540 - 60
                // = 480 px; otherwise a cell is screenWidth / columnCount, e.g. 1080 / 3 = 360.
                if (activity.columnCount == 2) {
                    layoutParams.width = screenWidth / activity.columnCount - dpToPx(20);
                    layoutParams.height = screenWidth / activity.columnCount - dpToPx(20);
                } else {
                    layoutParams.width = screenWidth / activity.columnCount;
                    layoutParams.height = screenWidth / activity.columnCount;
                }

                viewHolder.thumbnail.setLayoutParams(layoutParams);

                try {
                    FileSizeFormatter formatter = new FileSizeFormatter();
                    // A missing file has length 0 and shows "0 Byte"; the catch writes "0 byte"
                    // instead.
                    String size = formatter.formatFileSize(new File(videoList.get(position).path).length());
                    viewHolder.sizeText.setText(size);
                } catch (Exception e) {
                    viewHolder.sizeText.setText("0 byte");

                }
                // Any exception while sizing or loading skips the rest of this block, but the
                // click listeners below are still attached.
                ImageRequest load = ImageLoader.load(activity).load(videoList.get(position).path.toString());
                load.placeholder(R.drawable.gallery_backgroundvideo);
                load.error(R.drawable.gallery_backgroundvideo);
                load.into(viewHolder.thumbnail);
            } catch (Exception e) {

            }
            // The thumbnail and the open button run the same check with the bind-time position.
            viewHolder.thumbnail.setOnClickListener(view -> {
                checkDurationAndOpen(view, position);
            });
            viewHolder.openButton.setOnClickListener(view -> {
                checkDurationAndOpen(view, position);
            });
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 20 dp at density 1.33 gives 26.6 + 0.5 = 27.1, cast to 27.
     */
    public int dpToPx(int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A flag of "multy" queues the file for merging, "single" plays it, and any other value does
     * nothing.
     */
    private void handleSelection(String path, int position) {
        if (activity.flag.equals("multy")) {
            addToMerge(path);
        } else if (activity.flag.equals("single")) {
            openSelected(position);
        }
    }

    void addToMerge(String path) {
        mergeEnabled = false;
        // The list is capped at 10 items, so the eleventh tap only shows the limit message;
        // nothing checks for duplicate paths, and the id is the millisecond time cast to int,
        // which keeps its low 32 bits.
        if (GalleryActivityNew.mergeList.size() < 10) {
            mergeEnabled = true;
            GalleryActivityNew.mergeList.add(new MergeItem(path, (int) System.currentTimeMillis()));
        } else {
            mergeEnabled = true;
            Toast.makeText(activity, activity.getResources().getString(R.string.merge_max_video_alert), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Draws 1 to 3 until the value is no larger than videoList.size(), e.g. with 2 items a draw of
     * 3 is redrawn.
     */
    public int pickRandomVideoCount() {

        int randomVal = 0;
        do {
            randomVal = new Random().nextInt(3) + 1;
        } while (videoList.size() < randomVal);

        return randomVal;
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;

        TextView sizeText;
        TextView openButton;

        public VideoViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view
                    .findViewById(R.id.imageViewFromMediaChooserGridItemRowView);
            sizeText = (TextView) view
                    .findViewById(R.id.size);
            openButton = (TextView) view
                    .findViewById(R.id.btnopen);

            // Sets the adapter's screenWidth before any bind and starts the thumbnail at a third
            // of the width; onBindViewHolder then resizes it by column count.
            VideoGridAdapter.this.screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
            layoutParams.width = VideoGridAdapter.this.screenWidth / 3;
            layoutParams.height = VideoGridAdapter.this.screenWidth / 3;
            thumbnail.setLayoutParams(layoutParams);

        }
    }


}
