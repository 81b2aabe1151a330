/*
 * Lists the device's videos or images from MediaStore in a grid, either grouped by folder or as
 * one flat list of files, and can record a new video through the camera. onCreate reads the flag
 * and inputType extras, builds the views, fills a two-entry spinner and wires the back and action
 * buttons to return to the folder list. Selection and mode live in static fields that outlive the
 * activity and are reset on each create. A camera capture returns under request code 2, where its
 * duration decides between handleSelection and asking for another recording.
 */
package com.talvoria.pop_inputgallary.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.talvoria.pop_main.R;
import com.talvoria.pop_setting.SettingActivity;
import com.talvoria.pop_setting.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AdConfig;
import unnamed.AdController;

public class GalleryActivityNew extends Activity {
    public SpinnerAdapter spinnerAdapter;
    public static int defaultPopupStarted = 0;
    public static int firstPopupStarted = 0;
    public static int secondPopupStarted = 0;
    public static int thirdPopupStarted = 0;
    /**
     * Set from the fullscreenmode extra in onCreate and cleared when back or the action button
     * leaves in mode 1.
     */
    public static boolean fullscreen = false;
    public static boolean mergeInProgress;
    /**
     * Reset to 2 on each create. Back and the action button leave the gallery only in mode 1; any
     * other value makes them reload the folder list.
     */
    public static int galleryMode = 2;
    public static GalleryActivityNew instance;

    public static boolean secondPopupNext = false;
    public static boolean firstPopupNext = true;
    public static boolean thirdPopupNext = false;
    public String videoPath;
    public List<String> spinnerItems = new ArrayList<>();
    /**
     * Running sum of captured video lengths in milliseconds that only grows; captures of 1500 and
     * 2500 ms give 4000.
     */
    public long totalDurationMs = 0;
    public int columnCount = 2;
    public RecyclerView gridView;
    public Button actionButton;
    public static String lastPath;
    public Spinner folderSpinner;
    public TextView headerText;
    public String flag;

    public File captureDir;
    public String recordedPath;
    /**
     * File uri of the pending camera capture, set by showRecordPrompt, saved across recreation and
     * read when request code 2 returns.
     */
    public Uri outputUri;


    String fullscreenMode;

    /**
     * Folder entries, one per bucket id. The list is not cleared between loads here, so a repeated
     * folder load only adds buckets not seen before.
     */
    public ArrayList<VideoItem> videoItems = new ArrayList<>();
    public BucketAdapter videoAdapter;
    Button settingButton;
    public VideoGridAdapter itemAdapter;
    RelativeLayout bottomLayout;

    public static SettingsStore settings;

    private AdView adView;
    public Cursor cursor;
    public String inputType;

    /**
     * Static, so a selection outlives the activity; clearSelection empties it and mergeList on
     * every create.
     */
    public static ArrayList<String> selectedPaths = new ArrayList();
    public static ArrayList<MergeItem> mergeList = new ArrayList<>();


    /**
     * Both extras must be present, since a missing one is null and its equals call throws. Any
     * flag other than multy drops the bottom layout's margins. The spinner gets two entries,
     * gallery title first and folder last.
     */
    private void initFromIntent() {
        this.flag = getIntent().getStringExtra("flag");
        this.inputType = getIntent().getStringExtra("inputType");
        if (!flag.equals("multy")) {
            LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) bottomLayout.getLayoutParams();
            layoutparams.bottomMargin = 0;
            layoutparams.setMargins(0, 0, 0, 0);
            bottomLayout.setLayoutParams(layoutparams);
        }
        if (inputType.equals("video")) {
            spinnerItems.add(getResources().getString(R.string.VideogalleryString));
            spinnerItems.add(getResources().getString(R.string.FolderString));
        } else {
            spinnerItems.add(getResources().getString(R.string.ImagegalleryString));
            spinnerItems.add(getResources().getString(R.string.FolderString));
        }
    }

    private void clearSelection() {
        selectedPaths.clear();
        mergeList.clear();
    }

    private void setupSpinner() {
        spinnerAdapter = new SpinnerAdapter(this, spinnerItems, R.layout.spinner_items);
        spinnerAdapter.setDropDownViewResource(R.layout.speener_new_adapter);
        folderSpinner.setAdapter(spinnerAdapter);
        // Starts on the last entry, the folder one added in initFromIntent.
        folderSpinner.setSelection(spinnerAdapter.getCount()-1);
        folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int spinPos, long id) {
                // Only an entry whose text is exactly Folder loads the bucket list and sets the
                // header, upper-cased merge title for multy; every other entry loads all files of
                // the media type.
                if (spinnerItems.get(spinPos).equals("Folder")) {
                    loadVideoFolders();
                    folderSpinner.setVisibility(View.VISIBLE);
                    if (flag.equals("multy")) {
                        headerText.setText(getResources().getString(R.string.GalleryTextMerge).toUpperCase());
                        return;
                    } else {
                        headerText.setText(getResources().getString(R.string.GalleryText));
                        return;
                    }
                }
                loadFolderContents("", 0);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * The MediaStore table this gallery lists: videos for the "video" input type, images otherwise.
     */
    Uri mediaStoreUri() {
        return inputType.equals("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Each row gives bucket id, bucket name and file path. VideoItem equality by bucket id makes
     * contains skip any row whose bucket is already listed. A null cursor leaves the grid as it
     * was.
     */
    private void loadVideoFolders() {
        // Newest first, so each bucket keeps the path of its most recent file for display.
        cursor = getContentResolver().query(mediaStoreUri(), new String[]{"bucket_id", "bucket_display_name", "_data"}, null, null, "datetaken DESC");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                VideoItem videoitem = new VideoItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), false);
                if (!videoItems.contains(videoitem)) {
                    videoItems.add(videoitem);
                }
            }
            cursor.close();
            Log.e("count", " " + videoItems.size());
            videoAdapter = new BucketAdapter(this, 0, videoItems, true);
            gridView.setAdapter(videoAdapter);
        }
    }


    /**
     * Warns once the merge list holds 10 or more entries; it only shows a toast.
     */
    private void showMergeLimitAlert() {
        if (mergeList.size() >= 10) {
            Toast.makeText(this, getResources().getString(R.string.merge_max_video_alert), Toast.LENGTH_LONG).show();
        }


    }

    /**
     * single goes to onSingleSelected, multy only checks the merge limit, and any other flag does
     * nothing here.
     */
    private void handleSelection() {
        if (this.flag.equals("single")) {
            onSingleSelected();
        } else if (this.flag.equals("multy")) {
            showMergeLimitAlert();

        } else if (this.flag.equals("")) {
        }
    }


    private void onSingleSelected() {
    }

    /**
     * Must run before initFromIntent and setupSpinner, which use bottomLayout, folderSpinner and
     * headerText.
     */
    private void initViews() {
        columnCount = getResources().getInteger(R.integer.column_count_outputlist);
        bottomLayout = (RelativeLayout) findViewById(R.id.relative1);
        gridView = (RecyclerView) findViewById(R.id.gridview12);
        folderSpinner = (Spinner) findViewById(R.id.gallery_spinner);
        settingButton = (Button) findViewById(R.id.setting);
        headerText = (TextView) findViewById(R.id.txt);
        actionButton = (Button) findViewById(R.id.btn);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 1);
        gridView.setLayoutManager(layoutManager);
        gridView.setHasFixedSize(true);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is the camera capture from showRecordPrompt, which also set outputUri.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // The trimmed path of the file uri is what MediaMetadataRetriever opens.
                String u = this.outputUri.getPath();
                this.videoPath = u.trim();
                Log.e("GalleryActivity", "u=" + u);
                Log.e("GalleryActivity", "videoPath=" + this.videoPath);
                long timeInmillisec;
                MediaMetadataRetriever mediaMetadataRetriever = null;
                try {
                    mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(this.videoPath);
                    // The duration is in milliseconds. A missing value makes
                    // parseLong throw.
                    timeInmillisec = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    try {
                        Log.e("GalleryActivity", "timeInmillisec=" + timeInmillisec);
                        this.totalDurationMs += timeInmillisec;
                    } catch (Exception e) {
                        Log.e("GalleryActivity", "exception e1=" + e);
                        if (this.inputType.equals("video")) {
                            if (timeInmillisec >= 1000) {
                                handleSelection();
                            } else {
                                showRecordPrompt();
                            }
                        } else if (!this.inputType.equals("image")) {
                            handleSelection();
                        }
                    }

                } catch (Exception e) {
                    // When the metadata cannot be read the duration counts as 0 and the selection
                    // runs; for video the check below then sees 0 and also asks for a new
                    // recording.
                    timeInmillisec = 0;
                    Log.e("GalleryActivity", "exception e1=" + e);
                    if (this.inputType.equals("video")) {
                        if (!this.inputType.equals("image")) {
                            handleSelection();
                        }
                    } else {
                        handleSelection();
                    }
                }
                // Guarded because the retriever is still null when its construction threw.
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception e) {
                }

                // Video captures under one second, for example 800 ms, ask for another recording;
                // 1000 ms and longer go to handleSelection. Images stop here, and any other input
                // type goes to handleSelection.
                if (this.inputType.equals("video")) {
                    if (timeInmillisec >= 1000) {
                        handleSelection();
                    } else {
                        showRecordPrompt();
                    }
                } else if (this.inputType.equals("image")) {

                } else {
                    handleSelection();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, getResources().getString(R.string.gallery_recording_cancle), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.gallery_recording_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Mode 1 leaves the activity after clearing fullscreen and the merge list. Otherwise back
        // reloads the folder list and resets the spinner to its last entry, as the action button
        // does.
        if (galleryMode == 1) {
            fullscreen = false;
            mergeList.clear();
            super.onBackPressed();
        } else {
            loadVideoFolders();
            folderSpinner.setVisibility(View.VISIBLE);
            folderSpinner.setSelection(spinnerAdapter.getCount() - 1);
            if (flag.equals("multy")) {
                headerText.setText(getResources().getString(R.string.GalleryTextMerge).toUpperCase());
            } else {
                headerText.setText(getResources().getString(R.string.GalleryText));
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Static reference to the newest gallery, set before any view work.
        instance = this;
        // The camera may outlive this process, so the capture's uri comes back from the saved state.
        if (savedInstanceState != null) {
            outputUri = savedInstanceState.getParcelable("outputUri");
        }
        settings = SettingsStore.getInstance(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.vactivity_gallery_new);
        initViews();
        // Selections from an earlier gallery are dropped before this one fills its lists.
        clearSelection();
        initFromIntent();
        galleryMode = 2;
        setupSpinner();

        // The banner is added only when AdController allows ads.
        if (AdController.canShowAds(this)) {

            RelativeLayout bannerContainer = (RelativeLayout) findViewById(R.id.fb_banner);
            this.adView = new AdView(this, AdConfig.bannerPlacementId, AdSize.BANNER_HEIGHT_90);
            bannerContainer.addView(this.adView);
            this.adView.loadAd();
        }

        try {
            // A missing extra throws here and is ignored. The static fullscreen then keeps its
            // earlier value; any mode the extra names sets it.
            this.fullscreenMode = getIntent().getStringExtra("fullscreenmode");
            fullscreen = fullscreenMode.equals("fullscreen");
        } catch (Exception e) {
        }
        settings = SettingsStore.getInstance(this);

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), SettingActivity.class));
            }
        });


        // Matches the back button, except that in mode 1 it also clears mergeInProgress.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (galleryMode == 1) {
                    mergeInProgress = false;
                    fullscreen = false;
                    finish();
                    mergeList.clear();
                } else {
                    loadVideoFolders();
                    folderSpinner.setVisibility(View.VISIBLE);
                    folderSpinner.setSelection(spinnerAdapter.getCount() - 1);
                    if (flag.equals("multy")) {
                        headerText.setText(getResources().getString(R.string.GalleryTextMerge).toUpperCase());
                    } else {
                        headerText.setText(getResources().getString(R.string.GalleryText));
                    }
                }


            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate so a capture started before recreation can still be
        // read under request code 2.
        outState.putParcelable("outputUri", outputUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public static int popupCount = 0;


    /**
     * Queries every file of the media type with its path and id, newest first. Any exception is
     * printed and leaves the grid unchanged.
     */
    private void loadFolderContents(String bucketId, int mergeCount) {
        Uri mUri;
        String orderBy;
        try {
            if (inputType.equals("video")) {
                mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                orderBy = "datetaken";
            } else {
                mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                orderBy = "datetaken";
            }
            cursor = getContentResolver().query(
                    mUri, new String[]{MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns._ID},
                    null, null, orderBy + " DESC");

            showCursorItems(cursor, bucketId, mergeCount);
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the cursor by position and builds one unselected VideoItem2 per path. The adapter also
     * gets BucketAdapter's static instance with bucketId and mergeCount. An empty cursor keeps the
     * current adapter and shows the no-video toast.
     */
    private void showCursorItems(Cursor cursor, String bucketId, int mergeCount) {

        inputType.equals("video");

        Log.i("jj", "setAdapter:" + " getCount" + cursor.getCount());
        if (cursor.getCount() > 0) {
            List<VideoItem2> videoItems = new ArrayList();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int pathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                Log.i("jj", "setAdapter: " + cursor.getString(pathColumn).toString());
                // .flv files are left out of the grid
                if (!cursor.getString(pathColumn).toString().endsWith(".flv")) {
                    videoItems.add(new VideoItem2(cursor.getString(pathColumn).toString(), false));
                }
            }
            itemAdapter = new VideoGridAdapter(this, 0, videoItems, false, BucketAdapter.instance, bucketId, mergeCount);
            gridView.setAdapter(itemAdapter);
        } else {
            Toast.makeText(this, getResources().getString(R.string.gallery_no_video_toast), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On Yes it creates the capture folder under external storage if needed and names the file
     * Vid_Cam plus the millisecond clock plus .mp4. The file uri goes to the camera as its output
     * extra and into outputUri for request code 2. No only closes the dialog.
     */
    public void showRecordPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Info");

        builder.setMessage("Pl.Record another video. Video should be more than 1 second.");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Videditor_CamCapture";
                captureDir = new File(path);
                if (!captureDir.exists()) {
                    captureDir.mkdirs();
                }
                recordedPath = captureDir.getAbsolutePath() + "/Vid_Cam" + System.currentTimeMillis() + ".mp4";
                File file = new File(recordedPath);
                Intent cameraIntent = new Intent("android.media.action.VIDEO_CAPTURE");
                outputUri = Uri.fromFile(file);
                cameraIntent.putExtra("output", outputUri);
                startActivityForResult(cameraIntent, 2);
                dialog.cancel();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.setIcon(R.drawable.info);
        alert.show();
    }
}
