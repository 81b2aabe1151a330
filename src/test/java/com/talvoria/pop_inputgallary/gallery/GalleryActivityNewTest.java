/*
 * Robolectric tests of GalleryActivityNew. setUp writes four files in two folders and installs
 * them into FakeMediaStore, along with durations for two of them. Most tests open the gallery with
 * FirstScreen's extras, lay the grid out at a fixed size, and tap rows through their views. They
 * cover the folder list and back navigation, the tap rules of full-screen, popup and multy modes,
 * the image gallery, and a recording that survives recreation.
 */
package com.talvoria.pop_inputgallary.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdView;
import com.talvoria.pop_main.R;
import com.talvoria.pop_player.MainActivity;
import com.talvoria.pop_service.Defaultserv;
import com.talvoria.pop_service.serv;
import com.talvoria.pop_service.serv2;
import com.talvoria.pop_service.serv3;
import com.talvoria.pop_setting.SettingsStore;
import com.talvoria.testing.FakeMediaStore;
import com.talvoria.testing.Host;
import com.talvoria.testing.TestState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Runs each activity on the JVM against Android shadows, so dialogs, toasts and started intents
 * can be read back.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityNewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Absolute paths of the files that setUp writes.
     */
    private String movieA, movieB, clipFlv, holidayC;

    @Before
    public void setUp() throws IOException {
        // Runs before any file is installed, so each test starts from the same shared state.
        TestState.reset();
        // 1536 bytes, later shown as "1.50 KB" (1536 / 1024 = 1.5).
        movieA = file("Movies/a.mp4", 1536);
        movieB = file("Movies/b.mp4", 2048);
        clipFlv = file("Movies/c.flv", 10);
        holidayC = file("Holiday/h.mp4", 100);
        // Each row gives bucket id, bucket name and path. Movies holds a.mp4, b.mp4 and c.flv, and
        // Holiday holds h.mp4.
        FakeMediaStore.install(
                new Object[]{1, "Movies", movieA},
                new Object[]{1, "Movies", movieB},
                new Object[]{1, "Movies", clipFlv},
                new Object[]{2, "Holiday", holidayC});
        // Durations are in milliseconds: a.mp4 plays 5 s and b.mp4 0.8 s, below the one-second
        // limit.
        ShadowMediaMetadataRetriever.addMetadata(movieA, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(movieB, MediaMetadataRetriever.METADATA_KEY_DURATION, "800");
    }

    /**
     * Writes a zero-filled file of the given byte size under the temporary folder, creating its
     * parent folders first.
     */
    private String file(String name, int size) throws IOException {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f.getAbsolutePath();
    }

    /**
     * Uses the same extra names as FirstScreen.openGallery; setup() takes the activity through
     * create, start and resume.
     */
    private static GalleryActivityNew start(String flag, String fullscreenMode) {
        Intent intent = new Intent().putExtra("flag", flag).putExtra("inputType", "video")
                .putExtra("fullscreenmode", fullscreenMode);
        return Robolectric.buildActivity(GalleryActivityNew.class, intent).setup().get();
    }

    /**
     * Also forces layout, so that row() can find bound view holders.
     */
    private GalleryActivityNew open(String flag, String fullscreenMode) {
        GalleryActivityNew activity = start(flag, fullscreenMode);
        layout(activity);
        return activity;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void atPhoneSizeTheFoldersFillTheWindowBelowAOneLineTitle() {
        // Calls start rather than open, so the sizes come from the window set by the qualifiers
        // and not from the forced 1080 by 1920.
        GalleryActivityNew activity = start("single", "fullscreen");
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        assertEquals(1, activity.headerText.getLineCount());
        // In a 1280 px tall window (640 dp at xhdpi), the grid must be taller than 960 px.
        assertTrue(activity.gridView.getHeight() > window.getHeight() * 3 / 4);
        assertTrue(row(activity, 1).getHeight() > 0);
    }

    private static void layout(GalleryActivityNew activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 1080 by 1920 measure and layout makes the RecyclerView bind its visible rows.
        activity.gridView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        activity.gridView.layout(0, 0, 1080, 1920);
    }

    private static View row(GalleryActivityNew activity, int position) {
        // Returns null for a position that is not bound, which the assert reports by position.
        RecyclerView.ViewHolder holder = activity.gridView.findViewHolderForAdapterPosition(position);
        assertNotNull("no view at " + position, holder);
        return holder.itemView;
    }

    /** Taps a folder row and lays out the files it opens. */
    private static void openFolder(GalleryActivityNew activity, int position) {
        View rowView = row(activity, position);
        ((View) rowView.findViewById(R.id.imageViewFromMediaChooserBucketRowView).getParent()).performClick();
        layout(activity);
    }

    @Test
    public void foldersOpenToTheirFilesWithoutFlvAndBackReturnsToFolders() {
        GalleryActivityNew activity = open("single", "fullscreen");

        assertTrue(activity.gridView.getAdapter() instanceof BucketAdapter);
        // One row per bucket: Movies at 0 and Holiday at 1.
        assertEquals(2, activity.gridView.getAdapter().getItemCount());
        View movies = row(activity, 0);
        assertEquals("Movies", ((TextView) movies.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView)).getText());
        // The path line shows the folder that holds the file.
        assertEquals(new File(movieA).getParent(), ((TextView) movies.findViewById(R.id.nameTextViewBucketPath)).getText());
        // The banner goes through the ad SDK stand-in.
        assertTrue(((RelativeLayout) activity.findViewById(R.id.fb_banner)).getChildAt(0) instanceof AdView);

        // Row 0 opens behind an ad; none fills, so the folder opens at once.
        openFolder(activity, 0);
        assertTrue(activity.gridView.getAdapter() instanceof VideoGridAdapter);
        // Two of the three Movies files; c.flv is left out.
        assertEquals(2, VideoGridAdapter.videoList.size());
        assertEquals(movieA, VideoGridAdapter.videoList.get(0).path);
        // Size is shown in KB with two decimals: 1536 / 1024 = 1.50.
        assertEquals("1.50 KB", ((TextView) row(activity, 0).findViewById(R.id.size)).getText());
        assertEquals("Movies", activity.headerText.getText());
        assertEquals(View.GONE, activity.folderSpinner.getVisibility());

        // Back inside a folder returns to the folder list rather than closing the gallery.
        activity.onBackPressed();
        layout(activity);
        assertTrue(activity.gridView.getAdapter() instanceof BucketAdapter);
        assertEquals(View.VISIBLE, activity.folderSpinner.getVisibility());
    }

    @Test
    public void oddFolderRowsOpenWithoutAd() {
        GalleryActivityNew activity = open("single", "fullscreen");
        // Row 1 is Holiday, which holds only h.mp4.
        openFolder(activity, 1);
        assertEquals(1, VideoGridAdapter.videoList.size());
        assertEquals(holidayC, VideoGridAdapter.videoList.get(0).path);
    }

    @Test
    public void videoGalleryListsAllMedia() {
        GalleryActivityNew activity = open("single", "fullscreen");
        // Spinner entry 0 lists every folder's videos together: a, b and h make 3, with c.flv
        // still left out.
        activity.folderSpinner.setSelection(0);
        layout(activity);
        assertTrue(activity.gridView.getAdapter() instanceof VideoGridAdapter);
        assertEquals(3, VideoGridAdapter.videoList.size());
    }

    @Test
    public void tapInFullscreenModeOpensThePlayerAndShortClipsWarn() {
        GalleryActivityNew activity = open("single", "fullscreen");
        openFolder(activity, 0);

        // b.mp4 runs 800 ms, so tapping it only shows the warning and starts nothing.
        row(activity, 1).findViewById(R.id.imageViewFromMediaChooserGridItemRowView).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Video should be more than 1 second.", shadowOf(warning).getMessage());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // a.mp4 runs 5000 ms and opens through its button. The test then checks the started
        // activity, lastPath and selectedPosition.
        row(activity, 0).findViewById(R.id.btnopen).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(movieA, GalleryActivityNew.lastPath);
        assertEquals(0, VideoGridAdapter.selectedPosition);
    }

    /**
     * Returns the next started service, or null if the tap started none.
     */
    private Intent tapInPopupMode(GalleryActivityNew activity, int position) {
        layout(activity);
        row(activity, position).findViewById(R.id.imageViewFromMediaChooserGridItemRowView).performClick();
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    @Test
    public void popupTapsRotateThroughThreePopupsAtMost() throws ClassNotFoundException {
        // Raising b and h to 5 s lets all three videos pass the one-second check.
        ShadowMediaMetadataRetriever.addMetadata(movieB, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(holidayC, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        GalleryActivityNew activity = open("single", "popupmode");
        activity.folderSpinner.setSelection(0);
        layout(activity);

        // The i-th popup goes to the i-th service class, and popupCount counts up from 1 to 3.
        Class<?>[] expected = {serv.class, serv2.class, serv3.class};
        for (int i = 0; i < 3; i++) {
            Intent popup = tapInPopupMode(activity, i);
            assertEquals(expected[i].getName(), popup.getComponent().getClassName());
            assertEquals("popup", popup.getStringExtra("mode"));
            assertEquals(i + 1, GalleryActivityNew.popupCount);
            // Runs each started popup before the next tap, so it counts as playing.
            Host.runService(popup);
        }
        // A fourth tap starts nothing and shows the limit toast instead.
        assertEquals(null, tapInPopupMode(activity, 0));
        assertEquals("Maximum Of 3 Popups Allowed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withOneAllowedEveryTapGoesToTheDefaultPopup() {
        // With multiple view off, every popup goes to Defaultserv.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setMultipleView(false);
        // A full-screen gallery opened before does not carry its mode over.
        open("single", "fullscreen");
        GalleryActivityNew activity = open("single", "popupmode");
        openFolder(activity, 0);
        Intent popup = tapInPopupMode(activity, 0);
        assertEquals(Defaultserv.class.getName(), popup.getComponent().getClassName());
        assertEquals(movieA, GalleryActivityNew.lastPath);
        // Popups opened through Defaultserv leave popupCount at 0.
        assertEquals(0, GalleryActivityNew.popupCount);
    }

    @Test
    public void aVideoPlayingInAPopupIsNotOpenedAgainFromAReloadedList() throws ClassNotFoundException {
        GalleryActivityNew activity = open("single", "popupmode");
        openFolder(activity, 0);
        Host.runService(tapInPopupMode(activity, 0));
        // A new query brings equal paths as new strings.
        FakeMediaStore.install(new Object[]{1, "Movies", new String(movieA)});
        activity.onBackPressed();
        layout(activity);
        openFolder(activity, 0);
        // The reloaded path is a different String object with the same text, yet it is still
        // refused. The playing check therefore compares paths by value.
        assertEquals(null, tapInPopupMode(activity, 0));
        assertEquals(1, GalleryActivityNew.popupCount);
        assertEquals("Video already Playing in Popup", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anImageGalleryListsImageFolders() throws IOException {
        // The fourth element "image" marks the Camera file as an image.
        FakeMediaStore.install(new Object[]{1, "Movies", movieA}, new Object[]{3, "Camera", file("DCIM/p.jpg", 10), "image"});
        Intent intent = new Intent().putExtra("flag", "single").putExtra("inputType", "image");
        GalleryActivityNew activity = Robolectric.buildActivity(GalleryActivityNew.class, intent).setup().get();
        layout(activity);
        // With inputType "image", only the Camera folder is listed, and Movies is left out.
        assertEquals(1, activity.gridView.getAdapter().getItemCount());
        assertEquals("Camera", ((TextView) row(activity, 0).findViewById(R.id.nameTextViewFromMediaChooserBucketRowView)).getText());
    }

    @Test
    public void aRecordingStillReturnsAfterTheGalleryIsRecreated() {
        Intent intent = new Intent().putExtra("flag", "single").putExtra("inputType", "video");
        ActivityController<GalleryActivityNew> controller = Robolectric.buildActivity(GalleryActivityNew.class, intent).setup();
        // The positive button starts the recording, which sets recordedPath.
        controller.get().showRecordPrompt();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String recorded = controller.get().recordedPath;
        // recreate() builds a new activity instance, so recordedPath reaches it only through saved
        // state. The result for request code 2 then copies it into videoPath.
        GalleryActivityNew restored = controller.recreate().get();
        shadowOf(restored).callOnActivityResult(2, Activity.RESULT_OK, null);
        assertEquals(recorded, restored.videoPath);
        assertEquals("Pl.Record another video. Video should be more than 1 second.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void multyAddsToTheMergeListUpToTen() {
        GalleryActivityNew activity = open("multy", "fullscreen");
        openFolder(activity, 0);
        View cell = row(activity, 0).findViewById(R.id.imageViewFromMediaChooserGridItemRowView);
        // Ten taps on the same cell add ten entries, so repeats count toward the limit.
        for (int i = 0; i < 10; i++) {
            cell.performClick();
        }
        assertEquals(10, GalleryActivityNew.mergeList.size());
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.merge_max_video_alert)));
        // The eleventh tap is refused with the toast, and the list stays at 10.
        cell.performClick();
        assertEquals(10, GalleryActivityNew.mergeList.size());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.merge_max_video_alert)));
        // Taps in multy mode only fill the merge list; they never open the player.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
