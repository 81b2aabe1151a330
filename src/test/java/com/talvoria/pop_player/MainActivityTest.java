/*
 * Robolectric tests for the video player activity MainActivity. setUp clears shared state and
 * builds a three-entry gallery list whose second entry is checked. It then launches the player on
 * the first file through play(), which sets the gallery's static selection fields before building
 * the activity and gives the shadow video a 60-second duration. Because videoView is a static
 * field of MainActivity, every assertion reads the player that was built last. Tests drive the
 * activity through clicks, touch events, listener callbacks, phone call states and lifecycle
 * steps, and they move time forward by idling the main looper.
 */
package com.talvoria.pop_player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talvoria.pop_inputgallary.gallery.GalleryActivityNew;
import com.talvoria.pop_inputgallary.gallery.VideoGridAdapter;
import com.talvoria.pop_inputgallary.gallery.VideoItem2;
import com.talvoria.pop_main.R;
import com.talvoria.pop_service.serv;
import com.talvoria.pop_setting.SettingsStore;
import com.talvoria.testing.TestState;
import com.talvoria.testing.TrackPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Paths are built under a per-test folder that is deleted afterwards; only the subtitle test
     * writes a real file there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String first, second, third;
    private ActivityController<MainActivity> controller;
    private MainActivity player;

    @Before
    public void setUp() {
        TestState.reset();
        // repeatMode and flagOpenVideo are static, so a value left by one test, such as repeat-all
        // after two presses, would otherwise carry into the next test.
        MainActivity.repeatMode = 0;
        PlayAudio.flagOpenVideo = 0;
        first = new File(tmp.getRoot(), "first.mp4").getPath();
        second = new File(tmp.getRoot(), "second.mp4").getPath();
        third = new File(tmp.getRoot(), "third.mp4").getPath();
        // The checked flag on the second entry matters: the repeat-all tests expect playback to
        // step over it, going first, then third, then first.
        VideoGridAdapter.videoList = new ArrayList<>(Arrays.asList(
                new VideoItem2(first, false), new VideoItem2(second, true), new VideoItem2(third, false)));
        play(first, 0);
    }

    private void play(String path, int position) {
        // Both selection fields are set before setup(), so the launch sees the requested path and
        // position.
        GalleryActivityNew.lastPath = path;
        VideoGridAdapter.selectedPosition = position;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        player = controller.get();
        // The duration is set after setup because the video view only exists once the activity has
        // created it; the seek clamping at 60000 and the 1:00 label rely on this value.
        video().setDuration(60000);
    }

    private ShadowVideoView video() {
        // The field is static, so this always targets the most recently built player.
        return shadowOf(MainActivity.videoView);
    }

    private int background(int id) {
        // Returns the resource id the view's background was created from, which is how the tests
        // tell play, pause and repeat icons apart.
        return shadowOf(player.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static void idle(long ms) {
        // Moves the main looper clock ahead by ms and runs every task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MediaPlayer startedPlayer(String path) throws IOException {
        // Gives ShadowMediaPlayer a 60 s duration for this path so that the player can take the
        // source, prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(path);
        // setDataSource, prepare and start run in the legal MediaPlayer order, so the returned
        // player is already playing.
        mp.prepare();
        mp.start();
        return mp;
    }

    private void touch(int action, float x, float y, long downTime) {
        // The event time is now, and the caller passes the down time; giving DOWN, MOVE and UP the
        // same down time makes them one gesture.
        player.findViewById(R.id.root_view).dispatchTouchEvent(
                MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void playsTheGallerySelectionWithPlayPauseSeekAndTimeLabels() {
        // The player opens the selection set in setUp and starts playing without a click.
        assertEquals(first, video().getVideoURIString());
        assertTrue(MainActivity.videoView.isPlaying());

        // The play button toggles: the background is tab_play while paused and tab_pos_blue while
        // playing.
        player.findViewById(R.id.play_btn).performClick();
        assertFalse(MainActivity.videoView.isPlaying());
        assertEquals(R.drawable.tab_play, background(R.id.play_btn));
        player.findViewById(R.id.play_btn).performClick();
        assertTrue(MainActivity.videoView.isPlaying());
        assertEquals(R.drawable.tab_pos_blue, background(R.id.play_btn));

        // From 20000, forward adds 5000 to reach 25000; after 200 ms of looper time the labels
        // read 0:25 and, for the 60000 ms duration, 1:00.
        MainActivity.videoView.seekTo(20000);
        player.findViewById(R.id.forword_btn).performClick();
        assertEquals(25000, MainActivity.videoView.getCurrentPosition());
        idle(200);
        assertEquals("0:25", ((TextView) player.findViewById(R.id.mplayer_curpos)).getText().toString());
        assertEquals("1:00", ((TextView) player.findViewById(R.id.mplayer_maxpos)).getText().toString());
        // Back subtracts 5000, taking 25000 back to 20000.
        player.findViewById(R.id.backword_btn).performClick();
        assertEquals(20000, MainActivity.videoView.getCurrentPosition());
    }

    @Test
    public void seekingFiveSecondsClampsToBothEnds() {
        // 58000 + 5000 would pass the 60000 end, so forward stops at 60000; 3000 - 5000 would be
        // negative, so back stops at 0.
        MainActivity.videoView.seekTo(58000);
        player.findViewById(R.id.forword_btn).performClick();
        assertEquals(60000, MainActivity.videoView.getCurrentPosition());
        MainActivity.videoView.seekTo(3000);
        player.findViewById(R.id.backword_btn).performClick();
        assertEquals(0, MainActivity.videoView.getCurrentPosition());
    }

    @Test
    public void repeatModeDecidesWhatPlaysAtTheEnd() {
        // The completion listener is fetched once and reused, and each repeat mode is reached by
        // pressing the repeat button again before the next completion.
        MediaPlayer.OnCompletionListener end = video().getOnCompletionListener();
        // With repeatMode 0, the end of the video only changes the play button to new_ply.
        end.onCompletion(null);
        assertEquals(R.drawable.new_ply, background(R.id.play_btn));

        // One press selects repeat-one: a completion at 30000 leaves the same file playing again.
        player.findViewById(R.id.suffle_btn).performClick();
        assertEquals(R.drawable.reapeat_one_white, background(R.id.suffle_btn));
        MainActivity.videoView.seekTo(30000);
        end.onCompletion(null);
        assertEquals(first, video().getVideoURIString());
        assertTrue(MainActivity.videoView.isPlaying());

        // Repeat all steps over the checked second entry, then wraps to the first.
        player.findViewById(R.id.suffle_btn).performClick();
        assertEquals(R.drawable.reapeat_list_white, background(R.id.suffle_btn));
        end.onCompletion(null);
        assertEquals(third, video().getVideoURIString());
        end.onCompletion(null);
        assertEquals(first, video().getVideoURIString());

        // A third press moves on to a mode shown as pause_one_white.
        player.findViewById(R.id.suffle_btn).performClick();
        assertEquals(R.drawable.pause_one_white, background(R.id.suffle_btn));
    }

    @Test
    public void repeatAllWrapsWhenTheCheckedEntryIsLast() {
        // Here the check is on the last entry, so completing first plays second, and completing
        // second skips the checked third and wraps to first.
        VideoGridAdapter.videoList.set(1, new VideoItem2(second, false));
        VideoGridAdapter.videoList.set(2, new VideoItem2(third, true));
        // Two presses select repeat-all, as in the previous test.
        player.findViewById(R.id.suffle_btn).performClick();
        player.findViewById(R.id.suffle_btn).performClick();
        MediaPlayer.OnCompletionListener end = video().getOnCompletionListener();
        end.onCompletion(null);
        assertEquals(second, video().getVideoURIString());
        end.onCompletion(null);
        assertEquals(first, video().getVideoURIString());
    }

    @Test
    public void mpegIsRefusedAndAnErrorCloses() {
        assertFalse(player.isFinishing());
        // An error callback finishes the player and shows the unsupported-format toast.
        video().getOnErrorListener().onError(null, 1, 0);
        assertTrue(player.isFinishing());
        assertEquals("Unsupported Video Format. Pl. Select another Video", ShadowToast.getTextOfLatestToast());

        // The toast log is cleared so the next assertion can only pass because of the new launch.
        ShadowToast.reset();
        // A path ending in .mpeg is refused at launch: the player finishes without any error
        // callback.
        play(new File(tmp.getRoot(), "old.mpeg").getPath(), 0);
        assertTrue(player.isFinishing());
        assertEquals("Unsupported Video Format. Pl. Select another Video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlsHideAfterTwentySecondsAndATapBringsThemBack() {
        // R.id.player holds the controls; they start visible and are gone after 20000 ms of looper
        // time with no input.
        View controls = player.findViewById(R.id.player);
        assertEquals(View.VISIBLE, controls.getVisibility());
        idle(20000);
        assertEquals(View.GONE, controls.getVisibility());

        long down = SystemClock.uptimeMillis();
        // DOWN and UP at the same spot with one down time form a tap; the result is checked only
        // after 500 ms of looper time, so a delayed show also passes.
        touch(MotionEvent.ACTION_DOWN, 500, 500, down);
        touch(MotionEvent.ACTION_UP, 500, 500, down);
        idle(500);
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void swipeOnTheRightEdgeSetsVolumeAndOnTheLeftBrightness() {
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at zero, so any rise proves the swipe changed it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        int width = player.getWindowManager().getDefaultDisplay().getWidth();
        int height = player.getWindowManager().getDefaultDisplay().getHeight();

        long down = SystemClock.uptimeMillis();
        // At 90% of the width, a drag from 70% to 20% of the height is an upward swipe on the
        // right side. It raises the music volume and shows the overlay until the finger lifts.
        touch(MotionEvent.ACTION_DOWN, width * 0.9f, height * 0.7f, down);
        touch(MotionEvent.ACTION_MOVE, width * 0.9f, height * 0.2f, down);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        assertEquals(View.VISIBLE, player.findViewById(R.id.operation_volume_brightness).getVisibility());
        touch(MotionEvent.ACTION_UP, width * 0.9f, height * 0.2f, down);
        assertEquals(View.GONE, player.findViewById(R.id.operation_volume_brightness).getVisibility());

        down = SystemClock.uptimeMillis();
        // The same upward swipe at 10% of the width changes the window brightness instead, which
        // ends at the maximum of 1.0.
        touch(MotionEvent.ACTION_DOWN, width * 0.1f, height * 0.7f, down);
        touch(MotionEvent.ACTION_MOVE, width * 0.1f, height * 0.2f, down);
        assertEquals(1.0f, player.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void aRingingCallPausesAndTheEndOfTheCallResumesOnlyWhatItPaused() {
        TelephonyManager phone = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
        // Call states are set on the shadow TelephonyManager, and idle(0) runs the callbacks
        // queued on the main looper.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        assertFalse(MainActivity.videoView.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(0);
        assertTrue(MainActivity.videoView.isPlaying());

        // The user pauses; a later call leaves the video paused.
        player.findViewById(R.id.play_btn).performClick();
        // Ringing and idle are both set before a single idle(0), and the video must stay paused
        // because the user paused it, not the call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(0);
        assertFalse(MainActivity.videoView.isPlaying());
    }

    @Test
    public void aClosedPlayerNeitherUpdatesItsTimeNorReactsToCalls() {
        TelephonyManager phone = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
        TextView time = player.findViewById(R.id.mplayer_curpos);
        // The first player is paused, stopped and destroyed; a later seek and 200 ms of looper
        // time must leave its label at 0:00.
        controller.pause().stop().destroy();
        MainActivity.videoView.seekTo(30000);
        idle(200);
        assertEquals("0:00", time.getText().toString());

        // A new player is built with path second and position 2; because videoView is static, the
        // following assertions read this player.
        play(second, 2);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        // Only the open player takes the call, so its own button shows that it paused.
        assertFalse(MainActivity.videoView.isPlaying());
        assertEquals(R.drawable.tab_play, background(R.id.play_btn));
    }

    @Test
    public void leavingAndReturningKeepsThePlaylistEntryAndPosition() {
        // Two presses select repeat-all, and one completion moves from first to third, skipping
        // the checked second; the seek to 20000 sets the position that must be kept.
        player.findViewById(R.id.suffle_btn).performClick();
        player.findViewById(R.id.suffle_btn).performClick();
        video().getOnCompletionListener().onCompletion(null);
        MainActivity.videoView.seekTo(20000);
        // pause, stop, restart and resume follow the user leaving and coming back; the entry, the
        // position and the playing state must all survive.
        controller.pause().stop().restart().resume();
        assertEquals(third, video().getVideoURIString());
        assertEquals(20000, MainActivity.videoView.getCurrentPosition());
        assertTrue(MainActivity.videoView.isPlaying());
    }

    @Test
    public void rotateTurnsThePlayerWithoutRecreatingIt() {
        // The fullscreen button asks for landscape; the configuration change is then delivered by
        // hand to see which instance handles it.
        player.findViewById(R.id.fullscreenbtn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        Configuration landscape = new Configuration(player.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // controller.get() returning the same object means the activity was not recreated and
        // handled the change in place.
        assertEquals(player, controller.get());
        assertEquals(View.GONE, player.findViewById(R.id.actiobar).getVisibility());

        // A second press asks for portrait again.
        player.findViewById(R.id.fullscreenbtn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
    }

    @Test
    public void srtBesideTheVideoShowsInStepWithPlayback() throws IOException {
        String video = new File(tmp.getRoot(), "film.mp4").getPath();
        // The .srt file has the video's base name in the same folder; its cues run from 1.0 to 2.0
        // s (Hello) and from 3.0 to 4.5 s (World).
        try (FileWriter srt = new FileWriter(new File(tmp.getRoot(), "film.srt"))) {
            srt.write("1\n00:00:01,000 --> 00:00:02,000\nHello\n\n2\n00:00:03,000 --> 00:00:04,500\nWorld\n");
        }
        // The subtitle setting is on before the player is built, and the box is checked as visible
        // right after launch.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setSubtitle(true);
        play(video, 0);
        TextView subtitles = player.findViewById(R.id.subs_box);
        assertEquals(View.VISIBLE, subtitles.getVisibility());

        // onPrepared gets a player that is already started, and the cues follow its position.
        video().getOnPreparedListener().onPrepared(startedPlayer(video));
        // At 1.5 s Hello shows; at 2.5 s the first cue is over and the box is empty; at 3.5 s
        // World shows.
        idle(1500);
        assertEquals("Hello", subtitles.getText().toString());
        idle(1000);
        assertEquals("", subtitles.getText().toString());
        idle(1000);
        assertEquals("World", subtitles.getText().toString());
    }

    @Test
    public void internalTimedTextIsListedChosenAndShown() throws IOException {
        // Internal subtitles are enabled before a second play(), which builds a new player that
        // replaces the one from setUp.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setInternalSubtitle(true);
        play(first, 0);
        // The test reads mp.selected to learn which track index the activity picked.
        TrackPlayer mp = new TrackPlayer();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(60000, 0));
        mp.setDataSource(first);
        video().getOnPreparedListener().onPrepared(mp);
        // After the metadata-update info, track index 2 is selected and the subtitle button is
        // visible.
        player.onInfo(mp, MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
        assertEquals(2, mp.selected);
        assertEquals(View.VISIBLE, player.findViewById(R.id.subtitle_btn).getVisibility());

        player.findViewById(R.id.subtitle_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists Disable first and then the text tracks, so item 1 is the first track.
        assertArrayEquals(new CharSequence[]{"Disable", "Track 1 - [en]"}, shadowOf(dialog).getItems());
        // selected is cleared to -1, so only the click can set it back to 2.
        mp.selected = -1;
        shadowOf(dialog).clickOnItem(1);
        assertEquals(2, mp.selected);

        // MediaPlayer has no public getter for its timed-text listener, so the listener is read
        // from the private field and called directly.
        MediaPlayer.OnTimedTextListener timedText = ReflectionHelpers.getField(mp, "mOnTimedTextListener");
        timedText.onTimedText(mp, new TimedText("Bonjour", new Rect()));
        assertEquals("Bonjour", ((TextView) player.findViewById(R.id.SubtitleTextView)).getText().toString());
    }

    @Test
    public void backWithBackgroundPlayingHandsOverToPlayAudioAndItsNotificationTakesOver() throws Exception {
        // Registers first.mp4 so that the audio service's player can prepare that path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity.videoView.seekTo(12000);
        // Back asks whether to keep playing audio in the background; the negative button is the
        // one that sets playInBackground.
        player.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to Play Audio in Background", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(MainActivity.playInBackground);

        // As on a device, the service starts before the activity is paused, saved and stopped.
        Intent start = shadowOf(player.getApplication()).getNextStartedService();
        assertEquals(PlayAudio.class.getName(), start.getComponent().getClassName());
        assertEquals("com.talvoria.customnotification.action.startforeground", start.getAction());
        // The service is built from the exact intent the activity sent and runs create and then
        // startCommand; its player continues from the 12000 ms the video had reached.
        ServiceController<PlayAudio> service = Robolectric.buildService(PlayAudio.class, start).create().startCommand(0, 1);
        PlayAudio audio = service.get();
        assertTrue(PlayAudio.player.isPlaying());
        assertEquals(12000, PlayAudio.player.getCurrentPosition());
        // The activity is paused, saved and stopped only once the service is playing, and after
        // that the video is no longer playing.
        controller.pause().saveInstanceState(new Bundle()).stop();
        assertFalse(MainActivity.videoView.isPlaying());
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        assertEquals("first.mp4", shadowOf(notification).getContentText());

        MediaPlayer audioPlayer = PlayAudio.player;
        // Three seconds of looper time take the audio from 12000 to at least 15000.
        idle(3000);
        int audioPosition = audioPlayer.getCurrentPosition();
        assertTrue(audioPosition >= 15000);
        // The notification's content intent is fed back into onStartCommand, as a tap would do,
        // and the service then starts MainActivity.
        audio.onStartCommand(shadowOf(notification.contentIntent).getSavedIntent(), 0, 2);
        Intent front = shadowOf(audio).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        // After restart, flagOpenVideo is 50, the video plays from close to the audio position,
        // the audio player has ended and the service has been stopped.
        controller.restart();
        assertEquals(50, PlayAudio.flagOpenVideo);
        // The lifecycle steps themselves take a few milliseconds of the clock.
        assertEquals(audioPosition, MainActivity.videoView.getCurrentPosition(), 100);
        assertTrue(MainActivity.videoView.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(audioPlayer).getState());
        assertEquals(PlayAudio.class.getName(),
                shadowOf(player.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Destroying the service stops the foreground state and removes its notification.
        service.destroy();
        assertTrue(shadowOf(audio).isForegroundStopped());
        assertTrue(shadowOf(audio).getNotificationShouldRemoved());
    }

    @Test
    public void noInTheBackgroundDialogCloses() {
        player.onBackPressed();
        // The positive button declines background playback: the player finishes and
        // playInBackground stays false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(player.isFinishing());
        assertFalse(MainActivity.playInBackground);
    }

    @Test
    public void thePopupButtonKnowsTheVideoAlreadyPlayingInThePopupByItsPath() {
        ShadowSettings.setCanDrawOverlays(true);
        // new String creates a separate object with the same text, so the check passes only if the
        // path is compared by value, not by reference.
        serv.currentSource = new String(first);
        player.findViewById(R.id.popup_btn).performClick();
        // The static is cleared straight after the click so it cannot reach later tests.
        serv.currentSource = null;
        // No service start and a popupCount of 0 show that no second popup opens for a video
        // already in the popup; the player still closes.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(0, GalleryActivityNew.popupCount);
        assertTrue(player.isFinishing());
    }
}
