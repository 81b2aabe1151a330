/*
 * Exercises the timed-text probe activity and the settings list under Robolectric. The probe
 * copies the bundled video to external storage and plays it. On a metadata update it records in
 * SettingsStore whether the file carries timed text, and it opens SettingActivity once. That
 * stored flag decides whether the list shows five rows or three. The list tests lay the ListView
 * out by hand so its row views exist, then click rows and read back both the checkboxes and the
 * store.
 */
package com.talvoria.pop_setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvoria.pop_main.R;
import com.talvoria.testing.TestState;
import com.talvoria.testing.TrackPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() {
        TestState.reset();
    }

    /**
     * Reads the whole raw video resource, with try-with-resources closing the stream, so the copy
     * on external storage can be compared byte for byte.
     */
    private static byte[] bundledVideo() throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.tempvideo1)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void probeFindsTimedTextStoresItAndOpensSettings() throws IOException {
        textVideoSubtitileActivity probe = Robolectric.buildActivity(textVideoSubtitileActivity.class).setup().get();
        File copy = new File(Environment.getExternalStorageDirectory(), ".vedpop/tempvideo1.mkv");
        assertArrayEquals(bundledVideo(), Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getPath(), shadowOf(probe.videoView).getVideoPath());

        // The VideoView keeps its info listener in the private field mOnInfoListener, so the test
        // takes it by reflection and calls it directly with a TrackPlayer instead of waiting for a
        // player callback.
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(probe.videoView, "mOnInfoListener");
        info.onInfo(new TrackPlayer(), MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
        assertTrue(SettingsStore.getInstance(probe).isShowInternalSubtitleInDevice());
        Intent next = shadowOf(probe).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        info.onInfo(new TrackPlayer(), MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
        // getNextStartedActivity removes the intent it returns, so null here shows that the second
        // metadata update started no further SettingActivity.
        assertEquals(null, shadowOf(probe).getNextStartedActivity());

        // A file with no timed text reads as none.
        info.onInfo(new MediaPlayer(), MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
        assertFalse(SettingsStore.getInstance(probe).isShowInternalSubtitleInDevice());
    }

    private static ListView rows(SettingActivity settings) {
        ListView list = settings.findViewById(R.id.listView1);
        // Robolectric does not lay views out on its own. Without this exact 1080 by 1920 measure
        // and layout pass the ListView has no child rows, and getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        // Laying the list out again rebuilds its row views from the adapter, so checked() sees the
        // state the click just wrote.
        rows((SettingActivity) list.getContext());
    }

    private static boolean checked(ListView list, int position) {
        return ((CheckBox) list.getChildAt(position).findViewById(R.id.checkBox1)).isChecked();
    }

    @Test
    public void rowsToggleAndPersistTheirSettingsWithSubtitleRowsAfterTheProbe() {
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setShowInternalSubtitleInDevice(true);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = rows(settings);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Enable Subtitles from a .srt File ", ((TextView) list.getChildAt(3).findViewById(R.id.code)).getText());

        tap(list, 0);
        tap(list, 3);
        tap(list, 4);
        assertFalse(checked(list, 0));
        assertTrue(checked(list, 3));
        assertTrue(checked(list, 4));

        // After TestState.reset, a newly fetched store must still report what the taps wrote: row
        // 0 controls multiple view, row 3 controls .srt subtitles and row 4 controls internal
        // subtitles. Row 1 was never tapped and reads background playing as true.
        TestState.reset();
        SettingsStore stored = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(stored.isMultipleView());
        assertTrue(stored.isSubtitle());
        assertTrue(stored.isInternalSubtitle());
        assertTrue(stored.isBackgroundPlaying());

        // A second tap on row 3 turns .srt subtitles off again, and a freshly fetched store reads
        // the change at once.
        tap(list, 3);
        assertFalse(SettingsStore.getInstance(RuntimeEnvironment.getApplication()).isSubtitle());
    }

    @Test
    public void backgroundAudioRowIsTitledForItAndRecycledRowsShowTheirOwnRow() {
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setBackgroundPlaying(false);
        ListView list = rows(Robolectric.buildActivity(SettingActivity.class).setup().get());
        assertEquals("Enable Audio in BackGround ", ((TextView) list.getChildAt(1).findViewById(R.id.code)).getText());
        assertFalse(checked(list, 1));

        // The list hands row 0's view back for row 1.
        View recycled = list.getAdapter().getView(1, list.getChildAt(0), list);
        // The recycled view must show row 1's own title and unchecked box, not whatever row 0 had
        // put in it.
        assertEquals("Enable Audio in BackGround ", ((TextView) recycled.findViewById(R.id.code)).getText());
        assertFalse(((CheckBox) recycled.findViewById(R.id.checkBox1)).isChecked());
    }

    @Test
    public void withoutTimedTextThreeRowsAndAdsThatNeverFillLeaveTheScreenWorking() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(3, rows(settings).getAdapter().getCount());
        assertEquals(0, ((LinearLayout) settings.findViewById(R.id.hscrollContainer)).getChildCount());

        settings.findViewById(R.id.btn).performClick();
        // Idling the main looper runs anything the click queued before the test checks that the
        // activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
    }
}
