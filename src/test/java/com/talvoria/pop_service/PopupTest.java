/*
 * Robolectric tests for the popup video services Defaultserv, serv, serv2, serv3 and
 * AppopenService, which show a video in a view added to the window manager. setUp clears shared
 * state, resets Defaultserv's statics, builds a three-entry gallery list with the second entry
 * checked, and registers 60 s media info for each path. Popups are started through Host.runService
 * with a popup-mode intent after the gallery's static selection is set. The tests then read
 * private fields by reflection to click controls, send touches and read window sizes. They cover
 * playback controls, dragging and pinching, full size, minimizing to a notification, the Start
 * activities that restore a popup, error retry and behaviour after close.
 */
package com.talvoria.pop_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.talvoria.pop_inputgallary.gallery.GalleryActivityNew;
import com.talvoria.pop_inputgallary.gallery.VideoGridAdapter;
import com.talvoria.pop_inputgallary.gallery.VideoItem2;
import com.talvoria.pop_main.R;
import com.talvoria.pop_setting.SettingsStore;
import com.talvoria.testing.Host;
import com.talvoria.testing.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    private Context app;
    /**
     * These files are never created; the media info registered in setUp is what lets players open
     * the paths.
     */
    private final String first = "/sdcard/Movies/first.mp4";
    private final String second = "/sdcard/Movies/second.mp4";
    private final String third = "/sdcard/Movies/third.mp4";

    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        // Defaultserv keeps playMode, videoPath and repeatMode in statics, so each test resets
        // them to zero or null.
        Defaultserv.playMode = 0;
        Defaultserv.videoPath = null;
        Defaultserv.repeatMode = 0;
        // The checked second entry is the one the next and previous tests expect playback to skip.
        VideoGridAdapter.videoList = new ArrayList<>(Arrays.asList(
                new VideoItem2(first, false), new VideoItem2(second, true), new VideoItem2(third, false)));
        for (String path : new String[]{first, second, third}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    /** Opens the popup for a gallery tap on the given entry, as VideoGridAdapter does. */
    private Defaultserv openDefaultPopup(int position) throws ClassNotFoundException {
        // The static selection is set before the service starts so that the popup opens this
        // entry.
        GalleryActivityNew.lastPath = VideoGridAdapter.videoList.get(position).path;
        VideoGridAdapter.selectedPosition = position;
        // The cast holds because the intent names Defaultserv, and runService returns the started
        // instance.
        return (Defaultserv) Host.runService(new Intent(app, Defaultserv.class).putExtra("mode", "popup"));
    }

    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Lists the views currently added to the window manager; a popup's window is open while
        // its view is in this list.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static View view(Defaultserv popup) {
        return ReflectionHelpers.getField(popup, "popupView");
    }

    private static WindowManager.LayoutParams params(Defaultserv popup) {
        return ReflectionHelpers.getField(popup, "layoutParams");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static VideoView videoViewOf(Service popup) {
        return ReflectionHelpers.getField(popup, "videoView");
    }

    private static ShadowVideoView video(Service popup) {
        return shadowOf(videoViewOf(popup));
    }

    /**
     * A MediaPlayer that reports only the given video size; passed to onPrepared, it makes the
     * popup size its window from these dimensions.
     */
    private static MediaPlayer sized(final int width, final int height) {
        return new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return width;
            }

            @Override
            public int getVideoHeight() {
                return height;
            }
        };
    }

    private static int background(View view) {
        // Returns the resource id the background was created from, which tells the icon states
        // apart.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static void click(Defaultserv popup, int id) {
        view(popup).findViewById(id).performClick();
    }

    /** Full size waits on a thread until the app leaves the foreground, then sizes on the main looper. */
    private static void untilFullSize(Defaultserv popup) throws InterruptedException {
        // Polls up to 50 times, 50 ms apart (about 2.5 s), idling the main looper each round so
        // posted work can run, and stops as soon as isFullscreen is set.
        for (int i = 0; i < 50 && !popup.isFullscreen; i++) {
            Thread.sleep(50);
            idle(0);
        }
    }

    private static void layOut(View root, WindowManager.LayoutParams window) {
        // Measures the root at exactly the window's size and lays it out at the origin, so the
        // children's bounds can be compared with the window rectangle.
        root.measure(View.MeasureSpec.makeMeasureSpec(window.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, window.width, window.height);
    }

    @Test
    public void popupPlaysTheTappedVideoWithItsControls() throws Exception {
        // Position 0 opens the first entry, adds the popup's view to the window manager and starts
        // playing.
        Defaultserv popup = openDefaultPopup(0);
        assertTrue(windows().contains(view(popup)));
        assertEquals(first, video(popup).getVideoURIString());
        assertTrue(popup.videoView.isPlaying());

        // While paused, the play button shows play_1.
        click(popup, R.id.play_btn);
        assertFalse(popup.videoView.isPlaying());
        assertEquals(R.drawable.play_1, background(popup.playButton));
        click(popup, R.id.play_btn);
        assertTrue(popup.videoView.isPlaying());

        // Next skips the checked second entry and wraps; previous wraps back to the last.
        click(popup, R.id.forword_btn);
        assertEquals(third, video(popup).getVideoURIString());
        click(popup, R.id.forword_btn);
        assertEquals(first, video(popup).getVideoURIString());
        assertEquals("First Video of Folder", ShadowToast.getTextOfLatestToast());
        click(popup, R.id.backword_btn);
        assertEquals(third, video(popup).getVideoURIString());

        // The first press of the repeat button shows popup_reapeat_one.
        click(popup, R.id.suffle_btn);
        assertEquals(R.drawable.popup_reapeat_one, background(popup.repeatButton));

        // On a 60000 ms video, progress 50 out of the default maximum of 100 seeks to 30000 when
        // tracking stops.
        video(popup).setDuration(60000);
        popup.seekBar.setProgress(50);
        popup.onStopTrackingTouch(popup.seekBar);
        assertEquals(30000, popup.videoView.getCurrentPosition());

        // popup_btn mutes: a player prepared after the press leaves the popup muted with the
        // mute_blue_60 icon.
        click(popup, R.id.popup_btn);
        video(popup).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(popup.muted);
        assertEquals(R.drawable.mute_blue_60, background(popup.muteButton));

        // popupCount is set to 1 so the drop to 0 on close can be seen; closing also removes the
        // window and clears videoPath.
        GalleryActivityNew.popupCount = 1;
        click(popup, R.id.cross);
        assertFalse(windows().contains(view(popup)));
        assertEquals(0, GalleryActivityNew.popupCount);
        assertNull(Defaultserv.videoPath);
    }

    @Test
    public void tapTogglesTheControlsAndDragMovesThePopup() throws Exception {
        Defaultserv popup = openDefaultPopup(0);
        // Between the top and bottom bars, over the video.
        long down = SystemClock.uptimeMillis();
        // A DOWN and UP 50 ms apart at (125, 70) count as a tap; after 500 ms of looper time the
        // bottom controls are hidden.
        view(popup).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 125, 70, 0));
        view(popup).dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 125, 70, 0));
        idle(500);
        assertEquals(View.GONE, popup.bottomLayout.getVisibility());

        down = SystemClock.uptimeMillis();
        // The window moves by the finger's offset: 225 - 125 = 100 across and 120 - 70 = 50 down.
        view(popup).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 125, 70, 0));
        view(popup).dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 225, 120, 0));
        assertEquals(100, params(popup).x);
        assertEquals(50, params(popup).y);
    }

    @Test
    public void fullSizeHoldsLandscapeAndHomeShrinksItBack() throws Exception {
        Defaultserv popup = openDefaultPopup(0);
        // A 16:9 aspect ratio is set directly, which fixes the size the full-size step computes.
        popup.aspectRatio = 16f / 9f;
        click(popup, R.id.fullscreenplayer);
        // The button stays unclickable from the press until full size has been applied.
        assertFalse(popup.fullscreenButton.isClickable());
        untilFullSize(popup);
        assertTrue(popup.isFullscreen);
        assertTrue(popup.fullscreenButton.isClickable());
        assertEquals(R.drawable.screen_zoomout2, background(popup.fullscreenButton));
        // 16:9 at the short side's height is wider than the long side, so the width is clamped.
        assertEquals(popup.longSide, params(popup).width);
        assertEquals((int) (popup.longSide / popup.aspectRatio), params(popup).height);
        // The last added view is an extra window whose layout params ask for landscape, and it
        // keeps the screen turned while the popup is at full size.
        View orientation = windows().get(windows().size() - 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ((WindowManager.LayoutParams) orientation.getLayoutParams()).screenOrientation);

        // A close-system-dialogs broadcast with reason homekey, as sent when Home is pressed,
        // returns the popup to its default width and removes the orientation window.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle(0);
        assertFalse(popup.isFullscreen);
        assertFalse(windows().contains(orientation));
        // popupWidth is in dp, and dpToPx gives the pixel width the window returns to.
        assertEquals(popup.dpToPx(PopupHelper.popupWidth), params(popup).width);
    }

    @Test
    public void fullSizeButtonOfTheOpenWithPopupFillsTheScreenAndReenablesTheControls() throws InterruptedException {
        // AppopenService opens the path in Appopen's static dataPath, so it is set before the
        // service is built.
        com.talvoria.pop_appopen.Appopen.dataPath = "/sdcard/Download/one.mp4";
        AppopenService popup = Robolectric.buildService(AppopenService.class).create().startCommand(0, 1).get();
        View full = ((View) ReflectionHelpers.getField(popup, "popupView")).findViewById(R.id.fullscreenplayer);
        // An aspect ratio of 0.5 means the width is half the height, so full size takes the
        // screen's height and half of it as the width.
        popup.aspectRatio = 0.5f;
        full.performClick();
        assertTrue(!full.isClickable());
        // The same polling as untilFullSize, on AppopenService's fullScreen flag.
        for (int i = 0; i < 50 && !popup.fullScreen; i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(popup.fullScreen);
        assertTrue(full.isClickable());
        assertEquals(popup.screenHeight, popup.windowParams.height);
        assertEquals(popup.screenHeight / 2, popup.windowParams.width);
    }

    @Test
    public void minimizePostsTheReopenNotificationWhichRestoresThePopup() throws Exception {
        // With background playing for popups turned off, minimize posts a reopen notification and
        // stops the service.
        SettingsStore.getInstance(app).setBackgroundPlayingPopup(false);
        // Position 2 is the third file, and the seek to 7000 sets the position the reopened popup
        // must restore.
        Defaultserv popup = openDefaultPopup(2);
        popup.videoView.seekTo(7000);
        click(popup, R.id.minimize);
        // playMode 1000 marks the minimized popup; StartDefaultService moves it to 2000, and the
        // restored service to 3.
        assertEquals(1000, Defaultserv.playMode);
        assertFalse(windows().contains(view(popup)));
        assertTrue(shadowOf(popup).isStoppedBySelf());

        Notification reopen = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(popup.notificationId);
        assertEquals("Video Popup Player", shadowOf(reopen).getContentTitle());
        assertEquals("third.mp4", shadowOf(reopen).getContentText());
        assertEquals(R.drawable.notification, reopen.getSmallIcon().getResId());

        // The tap intent targets StartDefaultService, and building that activity with it asks for
        // a new service start.
        Intent tap = shadowOf(reopen.contentIntent).getSavedIntent();
        assertEquals(StartDefaultService.class.getName(), tap.getComponent().getClassName());
        Activity start = Robolectric.buildActivity(StartDefaultService.class, tap).setup().get();
        assertEquals(2000, Defaultserv.playMode);
        // Running the requested start gives a new Defaultserv that resumes third.mp4 at 7000 and
        // plays it.
        Defaultserv restored = (Defaultserv) Host.runService(shadowOf(start.getApplication()).getNextStartedService());
        assertEquals(3, Defaultserv.playMode);
        assertEquals(third, video(restored).getVideoURIString());
        assertEquals(7000, restored.videoView.getCurrentPosition());
        assertTrue(restored.videoView.isPlaying());
    }

    @Test
    public void minimizeWithAudioInNotificationKeepsPlayingAudioAndRestoresAtItsPosition() throws Exception {
        // Without the background setting turned off, minimize keeps the sound going in audioPlayer
        // under a foreground notification.
        Defaultserv popup = openDefaultPopup(0);
        popup.videoView.seekTo(4000);
        click(popup, R.id.minimize);
        assertTrue(popup.audioPlayer.isPlaying());
        assertEquals("first.mp4", shadowOf(shadowOf(popup).getLastForegroundNotification()).getContentText());
        // Two seconds of audio move its position from 4000 to about 6000.
        idle(2000);

        Activity start = Robolectric.buildActivity(StartDefaultService.class).setup().get();
        Intent again = shadowOf(start.getApplication()).getNextStartedService();
        // The start intent from StartDefaultService goes to the same service instance, which adds
        // the window again, seeks the video to within 100 ms of the audio position and ends the
        // audio player.
        popup.onStartCommand(again, 0, 2);
        assertTrue(windows().contains(view(popup)));
        assertEquals(6000, popup.videoView.getCurrentPosition(), 100);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(popup.audioPlayer).getState());
    }

    /** Opens a popup of the given service for the first entry and minimizes it. */
    private Service minimized(Class<? extends Service> type, String viewField) throws Exception {
        // Each service opens the static gallery selection, so it is set before every start.
        GalleryActivityNew.lastPath = first;
        VideoGridAdapter.selectedPosition = 0;
        // The field holding the view differs between services (rootView for serv2), which is why
        // its name is a parameter.
        Service popup = Host.runService(new Intent(app, type).putExtra("mode", "popup"));
        ((View) ReflectionHelpers.getField(popup, viewField)).findViewById(R.id.minimize).performClick();
        return popup;
    }

    @Test
    public void minimizedToAudioEachMultiplePopupCanBeReopenedFromItsOwnNotification() throws Exception {
        // Each row holds the service class, the name of its view field, the activity its
        // notification opens and that notification's id.
        Object[][] popups = {{serv.class, "popupView", StartService.class, 11},
                {serv2.class, "rootView", StartService2.class, 22}, {serv3.class, "popupView", StartService3.class, 33}};
        for (Object[] popup : popups) {
            @SuppressWarnings("unchecked")
            Service service = minimized((Class<? extends Service>) popup[0], (String) popup[1]);
            MediaPlayer audio = ReflectionHelpers.getField(service, "audioPlayer");
            assertTrue(audio.isPlaying());
        }
        // Each popup started later leaves the earlier ones' notifications in place.
        for (Object[] popup : popups) {
            Notification reopen = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification((Integer) popup[3]);
            assertEquals(((Class<?>) popup[2]).getName(),
                    shadowOf(reopen.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void atItsDefaultSizeThePopupShowsItsVideoAndEveryControlWithRoomOfItsOwn() throws Exception {
        Defaultserv popup = openDefaultPopup(0);
        video(popup).getOnPreparedListener().onPrepared(sized(1280, 720));
        // The live LayoutParams object is kept, so later changes by the popup, such as a pinch or
        // full size, show in window without reading it again.
        WindowManager.LayoutParams window = params(popup);
        assertEquals(popup.dpToPx(PopupHelper.popupWidth), window.width);
        ViewGroup root = (ViewGroup) view(popup);
        // Lays out at the window size so that child bounds can be compared with whole.
        layOut(root, window);
        Rect whole = new Rect(0, 0, window.width, window.height);
        View frame = root.findViewById(R.id.video_frame);
        // At the default size, the video frame fills the whole window.
        assertEquals(whole, new Rect(frame.getLeft(), frame.getTop(), frame.getRight(), frame.getBottom()));

        int[] controls = {R.id.app, R.id.fullscreenplayer, R.id.minimize, R.id.cross, R.id.mplayer_curpos,
                R.id.mplayer_seekbar, R.id.mplayer_maxpos, R.id.suffle_btn, R.id.backword_btn, R.id.play_btn,
                R.id.forword_btn, R.id.popup_btn, R.id.subtitle_btn};
        List<Rect> taken = new ArrayList<>();
        // Each control must have a size, lie inside the window and overlap none of the controls
        // checked before it.
        for (int id : controls) {
            View control = root.findViewById(id);
            Rect at = new Rect();
            control.getDrawingRect(at);
            // Moves the control's rectangle from its own coordinates into the root's, so all the
            // rectangles share one coordinate space.
            root.offsetDescendantRectToMyCoords(control, at);
            String name = app.getResources().getResourceEntryName(id);
            assertFalse(name + " has no size", at.isEmpty());
            assertTrue(name + " is outside the window", whole.contains(at));
            for (Rect other : taken) {
                assertFalse(name + " covers another control", Rect.intersects(at, other));
            }
            taken.add(at);
        }

        // A pinch also sizes video_frame; full size after it must still put the video and both bars on the window.
        View.OnTouchListener touch = shadowOf(root).getOnTouchListener();
        long down = SystemClock.uptimeMillis();
        // Pointer index 1, shifted into the action's index bits, marks the second finger in
        // POINTER_DOWN and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The fingers start 500 px apart and spread to 690 px; the window ends 598 px wide.
        touch.onTouch(root, fingers(down, MotionEvent.ACTION_DOWN, 1, 500));
        touch.onTouch(root, fingers(down, MotionEvent.ACTION_POINTER_DOWN | second, 2, 500));
        touch.onTouch(root, fingers(down, MotionEvent.ACTION_MOVE, 2, 600));
        touch.onTouch(root, fingers(down, MotionEvent.ACTION_MOVE, 2, 690));
        touch.onTouch(root, fingers(down, MotionEvent.ACTION_POINTER_UP | second, 2, 690));
        touch.onTouch(root, fingers(down, MotionEvent.ACTION_UP, 1, 690));
        assertEquals(598, window.width);
        click(popup, R.id.fullscreenplayer);
        untilFullSize(popup);
        down = SystemClock.uptimeMillis();
        // A tap after full size brings the bars back, and the layout is checked again after 1000
        // ms of looper time.
        touch.onTouch(root, fingers(down, MotionEvent.ACTION_DOWN, 1, 0));
        touch.onTouch(root, fingers(down, MotionEvent.ACTION_UP, 1, 0));
        idle(1000);
        layOut(root, window);
        whole = new Rect(0, 0, window.width, window.height);
        // 360x640 dp at xhdpi is 720x1280 px, so full size in landscape for the 16:9 video is
        // 1280x720.
        assertEquals(new Rect(0, 0, 1280, 720), whole);
        View video = popup.videoView;
        assertEquals(whole, new Rect(video.getLeft(), video.getTop(), video.getRight(), video.getBottom()));
        assertEquals(0, root.findViewById(R.id.up_layout).getTop());
        assertEquals(window.height, root.findViewById(R.id.bottom_layout).getBottom());
    }

    /** One or two fingers, spread apart across the middle of a 16:9 popup. */
    private static MotionEvent fingers(long down, int action, int count, float spread) {
        // Builds a multi-pointer event in which each pointer's id equals its index and every
        // pointer is at y = 146.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits spread/2 left of x = 260 and finger 1 spread/2 right of it, so the gap
            // between them equals spread.
            coords[i].x = 260 + (i == 0 ? -spread : spread) / 2;
            coords[i].y = 146;
        }
        // The trailing arguments are meta state, button state, x and y precision of 1, device id,
        // edge flags, source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void backgroundAudioOfTheSecondPopupGoesOnToTheNextTrack() throws Exception {
        // With repeatCounter at 2, completing first makes the audio go on with third, stepping
        // over the checked second entry.
        serv2.repeatCounter = 2;
        Service popup = minimized(serv2.class, "rootView");
        MediaPlayer audio = ReflectionHelpers.getField(popup, "audioPlayer");
        // As on a device, a player that has played refuses a new source until it is reset.
        shadowOf(audio).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The player is put in the completed state before the listener runs, so a new source is
        // accepted only if the service resets the player first.
        shadowOf(audio).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        shadowOf(audio).getOnCompletionListener().onCompletion(audio);
        assertEquals(DataSource.toDataSource(third), shadowOf(audio).getDataSource());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void withoutOverlayPermissionTheSecondPopupsAppButtonAsksForItInAnOverlayDialog() throws Exception {
        // The overlay permission is refused before the popup is built.
        ShadowSettings.setCanDrawOverlays(false);
        root(multiplePopup(serv2.class)).findViewById(R.id.app).performClick();
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        // The question is shown in a TYPE_PHONE window, not an activity window.
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, asked.getWindow().getAttributes().type);
    }

    @Test
    public void theSecondPopupsReopenNotificationOutlivesItsService() throws Exception {
        SettingsStore.getInstance(app).setBackgroundPlayingPopup(false);
        GalleryActivityNew.lastPath = first;
        ServiceController<serv2> controller =
                Robolectric.buildService(serv2.class, new Intent(app, serv2.class).putExtra("mode", "popup")).create().startCommand(0, 1);
        ((View) ReflectionHelpers.getField(controller.get(), "rootView")).findViewById(R.id.minimize).performClick();
        // The service is destroyed after minimizing, and the notification must still be posted
        // under its notificationId.
        controller.destroy();
        Notification reopen = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(controller.get().notificationId);
        assertNotNull(reopen);
        assertEquals(StartService2.class.getName(), shadowOf(reopen.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void startActivitiesRestoreOnlyFromTheirMinimizedState() {
        // Each state starts at its minimized value; each Start activity advances it by 100 (by
        // 1000 for AppopenService and Defaultserv), starts the matching service and finishes.
        serv.popupState = 100;
        serv2.playbackState = 300;
        serv3.playbackState = 500;
        AppopenService.playbackMode = 9000;
        Defaultserv.playMode = 1000;
        Class<?>[] starts = {StartService.class, StartService2.class, StartService3.class,
                StartServiceAppopenservice.class, StartDefaultService.class};
        Class<?>[] services = {serv.class, serv2.class, serv3.class, AppopenService.class, Defaultserv.class};
        for (int i = 0; i < starts.length; i++) {
            @SuppressWarnings("unchecked")
            Activity start = Robolectric.buildActivity((Class<? extends Activity>) starts[i]).setup().get();
            assertTrue(start.isFinishing());
            assertEquals(services[i].getName(),
                    shadowOf(start.getApplication()).getNextStartedService().getComponent().getClassName());
        }
        assertEquals(200, serv.popupState);
        assertEquals(400, serv2.playbackState);
        assertEquals(600, serv3.playbackState);
        assertEquals(10000, AppopenService.playbackMode);
        assertEquals(2000, Defaultserv.playMode);

        // A second tap on the notification starts nothing.
        for (Class<?> type : starts) {
            // The states now hold 200, 400, 600, 10000 and 2000, which the activities do not act
            // on.
            @SuppressWarnings("unchecked")
            Activity start = Robolectric.buildActivity((Class<? extends Activity>) type).setup().get();
            assertNull(shadowOf(start.getApplication()).getNextStartedService());
        }
    }

    /**
     * The four services that play from the gallery list; the tests loop over them and expect the
     * same behaviour from each.
     */
    private final List<Class<? extends Service>> everyListPopup = Arrays.asList(Defaultserv.class, serv.class, serv2.class, serv3.class);

    /** Opens a popup of the given service for a gallery tap on the first entry. */
    private Service multiplePopup(Class<? extends Service> type) throws Exception {
        GalleryActivityNew.lastPath = first;
        VideoGridAdapter.selectedPosition = 0;
        return Host.runService(new Intent(app, type).putExtra("mode", "popup"));
    }

    /** The popup's window: the view it added to the window manager. */
    private static View root(Service popup) {
        // The VideoView's root is the view added to the window, whatever the field is called in
        // each service.
        return videoViewOf(popup).getRootView();
    }

    @Test
    public void afterAMuteTapEachPopupStaysMutedAndStillSizesItsWindowToTheNextVideo() throws Exception {
        for (Class<? extends Service> type : everyListPopup) {
            Service popup = multiplePopup(type);
            // Mute is tapped before the first video is prepared, and the next video must still
            // come up muted with the mute icon.
            root(popup).findViewById(R.id.popup_btn).performClick();
            video(popup).getOnPreparedListener().onPrepared(sized(1280, 720));
            // Next goes to the following entry, which reports a portrait 720x1280 video.
            root(popup).findViewById(R.id.forword_btn).performClick();
            video(popup).getOnPreparedListener().onPrepared(sized(720, 1280));
            // A portrait video takes popupHeight dp as the window's width.
            WindowManager.LayoutParams window = (WindowManager.LayoutParams) root(popup).getLayoutParams();
            // popupHeight dp converted to pixels, rounded by adding 0.5f, is the width; the height
            // is the width divided by 720/1280, that is, the width times 16/9.
            assertEquals(type.getName(), (int) (PopupHelper.popupHeight * app.getResources().getDisplayMetrics().density + 0.5f), window.width);
            assertEquals((int) (window.width / (720f / 1280f)), window.height);
            assertEquals(R.drawable.mute_blue_60, background(root(popup).findViewById(R.id.popup_btn)));
        }
    }

    @Test
    public void eachPopupRetriesAFailing1080HighVideoOnceThenMovesOnAndBackStepsPastTheFailedOneOnlyOnce() throws Exception {
        // No entry is checked here, so next and previous can reach every file.
        VideoGridAdapter.videoList.set(1, new VideoItem2(second, false));
        for (Class<? extends Service> type : everyListPopup) {
            Service popup = multiplePopup(type);
            ShadowVideoView video = video(popup);
            // A 1920x1080 video is prepared and then fails: the first error retries the same file,
            // and the second moves on to the next one.
            video.getOnPreparedListener().onPrepared(sized(1920, 1080));
            video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            assertEquals(type.getName(), first, video.getVideoURIString());
            video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            assertEquals(second, video.getVideoURIString());
            // The first press steps over the failed first video and wraps; the next goes back just one.
            View back = root(popup).findViewById(R.id.backword_btn);
            back.performClick();
            assertEquals(third, video.getVideoURIString());
            back.performClick();
            assertEquals(second, video.getVideoURIString());
        }
    }

    @Test
    public void aClosedPopupNoLongerFollowsCallsNorUpdatesItsPosition() throws Exception {
        // Set once, so every service started in the loop opens first.
        GalleryActivityNew.lastPath = first;
        for (Class<? extends Service> type : everyListPopup) {
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(type, new Intent(app, type).putExtra("mode", "popup")).create().startCommand(0, 1);
            View root = root(controller.get());
            // The cross is clicked and the service is then destroyed, as when a popup is closed.
            root.findViewById(R.id.cross).performClick();
            controller.destroy();
            VideoView video = videoViewOf(controller.get());
            TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
            // The ring no longer reaches the closed popup's player.
            assertTrue(type.getName(), video.isPlaying());
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
            TextView position = root.findViewById(R.id.mplayer_curpos);
            String shown = position.getText().toString();
            // The label text from before the seek must be unchanged after 500 ms of looper time.
            video.seekTo(5000);
            idle(500);
            assertEquals(shown, position.getText().toString());
        }
    }
}
