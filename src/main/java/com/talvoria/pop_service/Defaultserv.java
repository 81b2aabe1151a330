/*
 * Plays a video in a draggable, resizable overlay window from a foreground Android service, and
 * can carry on with the sound alone after the popup is minimized. onCreate measures the screen,
 * builds the window parameters, inflates and wires the popup in setupPopupView, and registers
 * home-key and call-state listeners. Each onStartCommand then chooses the source, starts the
 * VodView and the 100 ms progress loop, and installs the prepared listener that sizes the window
 * from the video's aspect ratio. Next, previous, completion and error handling move currentIndex
 * through VideoGridAdapter.videoList, passing over a checked neighbour. Minimize either hands
 * playback to a separate MediaPlayer under a foreground notification or stops the service behind a
 * notification that opens StartDefaultService; static fields such as playMode, savedPosition,
 * savedIndex and videoPath carry state across that hand-off.
 */
package com.talvoria.pop_service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.talvoria.pop_inputgallary.gallery.GalleryActivityNew;
import com.talvoria.pop_inputgallary.gallery.VideoGridAdapter;
import com.talvoria.pop_inputgallary.gallery.VideoItem2;
import com.talvoria.pop_main.FirstScreen;
import com.talvoria.pop_main.HomeKeyWatcher;
import com.talvoria.pop_main.HomePressedListener;
import com.talvoria.pop_main.R;
import com.talvoria.pop_main.SubtitleView;
import com.talvoria.pop_player.MainActivity;
import com.talvoria.pop_player.PopupController;
import com.talvoria.pop_player.VodView;
import com.talvoria.pop_setting.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own info listener, to list embedded subtitle tracks, and as its own seek-bar
 * listener, so the popup's seek bar and track dialog call straight into the service.
 */
public class Defaultserv extends Service implements MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Static, so it survives the service being stopped and started again. 0 leaves the player
     * stopped at the end, 1 replays the current item and 2 moves on through the list.
     * cycleRepeatMode steps 0, 1, 2, 0, and a non-popup start overwrites it from the
     * "repeatCounter" extra.
     */
    static int repeatMode;

    /**
     * Written by the minimize button together with savedTimedText and savedSubtitles.
     * setupPopupView reads them back only when playMode is 2000, so a restored popup reopens on
     * the same item with the same subtitle choices.
     */
    static int savedIndex = 0;
    static boolean savedTimedText = false;
    static boolean savedSubtitles = false;
    /**
     * Assigned in onCreate before setupPopupView runs, because setupPopupView reads the
     * background-audio and subtitle preferences from it.
     */
    public static SettingsStore settings;
    /**
     * Points at the running service from onCreate until a close, minimize, final error or failed
     * audio start sets it to null just before stopSelf.
     */
    public static Defaultserv instance;
    /**
     * Set to true when background audio fails to start. The call listener and onStartCommand test
     * it before touching audioPlayer, and the playMode 2000 path clears it and reloads
     * backgroundAudio from settings.
     */
    static Boolean audioUnsupported = false;

    /**
     * Created only by startBackgroundAudio, when minimize hands playback over to audio.
     * onStartCommand stops and releases it when video resumes, and onDestroy releases it.
     */
    public MediaPlayer audioPlayer;
    /**
     * Decides what minimize does: true keeps the service running and plays the sound through
     * audioPlayer, false stops the service and leaves a notification.
     */
    public boolean backgroundAudio = false;
    /**
     * Path of the item now loaded. The notifications, the .srt lookup and the mute reload all read
     * it, so it must be non-null while the popup plays; close and the last-item error set it to
     * null.
     */
    public static String videoPath;
    public static int playMode;
    /**
     * Playback position in milliseconds, carried from the video view to audioPlayer on minimize
     * and back again when the popup returns.
     */
    public static int savedPosition;
    VodView videoView;
    RelativeLayout videoFrame;
    Button minimizeButton;
    Button closeButton;
    Button repeatButton;
    Button fullscreenButton;
    Button muteButton;
    Button playButton;
    Button nextButton;
    Button previousButton;
    Button homeButton;
    Button subtitleButton;
    LinearLayout bottomLayout;
    RelativeLayout topLayout;
    TextView durationText;
    TextView positionText;
    SeekBar seekBar;
    String pendingPath;
    /**
     * Wait thread of the latest fullscreen request; restoreFromFullscreen checks isAlive before
     * clearing fullscreenActive to end its loop.
     */
    Thread launchThread;


    /**
     * Built by startForegroundNotification and reused by createForegroundChannel, so the channel
     * path must run after it is assigned.
     */
    Intent notificationIntent;
    Notification notification;
    /**
     * Used by showPopupNotification as both the pending-intent request code and the notify id, so
     * every repeated post replaces the same notification.
     */
    protected int notificationId = 4;
    TimeFormatter timeFormatter;

    private WindowManager windowManager;
    private View popupView;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Both handlers are built with no looper argument while the service is constructed, so their
     * tasks run on the main thread, where view calls are allowed.
     */
    private Handler progressHandler = new Handler();
    private Handler hideHandler = new Handler();


    /**
     * Refreshes the two time labels and the seek bar from the video view, then posts itself again
     * 100 ms later. It keeps running until removeCallbacks is called in the seek-bar touch
     * handlers or in onDestroy. The seek bar's max is set to 100 wherever playback starts, so
     * percentOf's result is read on that scale.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            long totalDuration = videoView.getDuration();
            long currentDuration = videoView.getCurrentPosition();
            durationText.setText("" + timeFormatter.formatDuration(totalDuration));
            positionText.setText("" + timeFormatter.formatDuration(currentDuration));
            seekBar.setProgress(timeFormatter.percentOf(currentDuration, totalDuration));
            progressHandler.postDelayed(this, 100);
        }
    };
    /**
     * Posted 20 s after each start and after each confirmed single tap. It hides the two control
     * bars only when both are showing, so it never brings them back; minimize and close remove it
     * before the window goes.
     */
    Runnable hideControlsTask;
    SubtitleView subtitleView;
    TextView subtitleText;


    /**
     * The MediaPlayer whose tracks onInfo last listed. The subtitle dialog calls selectTrack on
     * it, so the indexes in subtitleTracks and selectedSubtitle refer to this player.
     */
    MediaPlayer trackPlayer;
    /**
     * Count of audio and video tracks seen by onInfo, used to turn a row of the subtitle dialog
     * into a player track index and back.
     */
    int trackOffset = 0;
    String launchMode = "";
    /**
     * Rows of the subtitle dialog: row 0 is "Disable", and each later row names one timed-text
     * track.
     */
    ArrayList<String> subtitleTracks = new ArrayList<>();
    /**
     * Player track index of the chosen subtitle, 0 while none is chosen.
     */
    int selectedSubtitle = 0;
    boolean timedTextEnabled = false;
    public boolean subtitlesEnabled = false;
    /**
     * Screen size in pixels as measured at creation, kept as the longer and the shorter side, so
     * fullscreen sizing and drag limits use the same pair in either orientation.
     */
    int longSide;
    int shortSide;
    /**
     * Video width divided by height, set on each full prepare; 1920 by 1080 gives about 1.78.
     */
    float aspectRatio;
    int videoWidth;
    int videoHeight;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Keeps the fullscreen wait thread polling while true; restoreFromFullscreen, or the thread
     * itself once it has posted the resize, sets it to false to end the loop.
     */
    Boolean fullscreenActive;
    /**
     * Set by the mute button and consumed by that reload's prepared listener, which flips muted
     * only when it finds this true.
     */
    boolean volumeRestorePending = false;
    private String currentPath = "";
    /**
     * Index into VideoGridAdapter.videoList of the item now loaded; next, previous, completion and
     * error handling all step from it.
     */
    private int currentIndex = 0;
    /**
     * 2 after a playback error moves on to the next item, back to 1 when playVideoAt plays an item.
     */
    int errorState = 1;
    /**
     * True while the window is sized to the screen; restoreFromFullscreen, the prepared listener,
     * minimize, close and the drag limits all branch on it.
     */
    boolean isFullscreen = false;
    HomeKeyWatcher mHomeWatcher;

    /**
     * enterFullscreen is called on it when the window goes fullscreen, and exitFullscreen when
     * restoreFromFullscreen, minimize or close leaves fullscreen.
     */
    PopupController overlayController;
    /**
     * Set when a ringing or off-hook call pauses playback, so that only those pauses are undone
     * when the call goes idle.
     */
    boolean pausedByCall = false;
    public boolean muted = false;
    PhoneStateListener phoneListener;
    /**
     * Kept so that the mute button's one-shot listener can put it back after its own prepare.
     */
    MediaPlayer.OnPreparedListener preparedListener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts true so that the wait loop of the first fullscreen request can run; the fullscreen
     * click also sets it to true before starting the thread.
     */
    public Defaultserv() {
        fullscreenActive = Boolean.valueOf(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.timeFormatter = new TimeFormatter();
        WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        this.settings = SettingsStore.getInstance(this);


        // Reads the display once. In portrait a 1080 by 2340 screen gives shortSide 1080 and
        // longSide 2340; in landscape the same screen reports 2340 by 1080 and gives the same two
        // values.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // code for Landscape mode
            this.longSide = windowMgr.getDefaultDisplay().getWidth();
            this.shortSide = windowMgr.getDefaultDisplay().getHeight();
        } else {
            // code for Portrait mode
            this.shortSide = windowMgr.getDefaultDisplay().getWidth();
            this.longSide = windowMgr.getDefaultDisplay().getHeight();
        }
        // Set before setupPopupView, whose fullscreen button passes instance to
        // PopupHelper.launchMainActivity.
        instance = this;
        // Creates a wrap-content phone overlay window (not
        // focusable, layout not limited to the screen), translucent format. It must exist before
        // setupPopupView, because the drag listener there captures this same object.
        this.layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // Centre gravity makes x and y offsets from the middle of the screen; the drag
        // limits rely on this.
        this.layoutParams.gravity = Gravity.CENTER;
        // setupPopupView reads timeFormatter and settings and ends by adding the popup to this
        // window manager with layoutParams, so all of these must be assigned above the call.
        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        setupPopupView();
        setupHomeWatcher();
        this.overlayController = new PopupController(this);
        // Created after setupPopupView; this works because the touch listener reads the field only
        // when a touch arrives.
        this.gestureDetector = new GestureDetector(this, new TapGestureListener());
        // Runs the service in the foreground (id 300) from creation, and marks that
        // notification as ongoing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // This foreground notification uses id 300, apart from the 44 that
            // startForegroundNotification uses and the 4 that showPopupNotification posts under.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setSmallIcon(R.drawable.notification);
            builder.setContentTitle("Video Popup Player");
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(300, notification);
        }
        // Ringing and off-hook pause the active
        // player and set pausedByCall; idle starts it again only when a call paused it. When
        // playMode is 1000, the audio player is the one handled instead of the video view.
        phoneListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (Defaultserv.playMode == 1000) {
                        if (Defaultserv.audioUnsupported != null && !Defaultserv.audioUnsupported.booleanValue() && Defaultserv.this.audioPlayer != null && Defaultserv.this.audioPlayer.isPlaying()) {
                            Defaultserv.this.pausedByCall = true;
                            Defaultserv.this.audioPlayer.pause();
                        }
                    } else if (Defaultserv.this.videoView != null && Defaultserv.this.videoView.isPlaying()) {
                        Defaultserv.this.pausedByCall = true;
                        Defaultserv.this.videoView.pause();
                        Defaultserv.this.playButton.setBackgroundResource(R.drawable.play_1);
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE && Defaultserv.this.pausedByCall) {
                    Defaultserv.this.pausedByCall = false;
                    if (Defaultserv.playMode != 1000) {
                        Defaultserv.this.videoView.start();
                        Defaultserv.this.playButton.setBackgroundResource(R.drawable.pause_1);
                    } else {
                        if (!(Defaultserv.audioUnsupported == null || Defaultserv.audioUnsupported.booleanValue() || Defaultserv.this.audioPlayer == null)) {
                            Defaultserv.this.audioPlayer.start();
                        }
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (Defaultserv.playMode == 1000) {
                        if (Defaultserv.audioUnsupported != null && !Defaultserv.audioUnsupported.booleanValue() && Defaultserv.this.audioPlayer != null && Defaultserv.this.audioPlayer.isPlaying()) {
                            Defaultserv.this.pausedByCall = true;
                            Defaultserv.this.audioPlayer.pause();
                        }
                    } else if (Defaultserv.this.videoView != null && Defaultserv.this.videoView.isPlaying()) {
                        Defaultserv.this.pausedByCall = true;
                        Defaultserv.this.playButton.setBackgroundResource(R.drawable.play_1);
                        Defaultserv.this.videoView.pause();
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        // The listener is registered only when a TelephonyManager exists, and onDestroy
        // unregisters it with LISTEN_NONE.
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }


    }


    /**
     * Stops the home-key watch, the call listener and the progress loop, and releases audioPlayer.
     * The popup window is not removed here; close, minimize and the last-item error remove it
     * before calling stopSelf.
     */
    public void onDestroy() {

        if (this.mHomeWatcher != null) {
            this.mHomeWatcher.stopWatch();
        }
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        this.progressHandler.removeCallbacks(this.progressUpdater);
        if (this.audioPlayer != null) {
            this.audioPlayer.release();
        }
        super.onDestroy();

    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Any value other than "popup" takes the path and the start position from MainActivity
        // instead of the gallery.
        this.launchMode = intent.getStringExtra("mode");
        // Subtitles of the previous item are cleared and detached here; the prepared listener
        // attaches them again for the new source.
        if (this.subtitleView != null) {
            this.subtitleView.setText("");
            this.subtitleView.setVisibility(View.GONE);
            this.subtitleView.setPlayer(null);
        }
        // Schedules the auto-hide of the control bars 20 s after each start.
        try {
            this.hideHandler.postDelayed(this.hideControlsTask, 20000);
        } catch (Exception unused) {
        }
        // A start while a call has paused playback resumes the video, but pausedByCall stays true
        // until the call state turns idle.
        if (this.pausedByCall) {
            this.videoView.start();
            this.playButton.setBackgroundResource(R.drawable.pause_1);


        }
        // With playMode 2000 the same videoPath is reloaded at savedPosition. If background audio
        // was running, the window that minimize removed is added again, the audio position becomes
        // savedPosition, the audio player is stopped and released, mute is cleared and any
        // fullscreen layout is undone before the video restarts.
        if (playMode == 2000) {
            if (this.backgroundAudio) {
                try {
                    this.windowManager.addView(this.popupView, this.layoutParams);
                } catch (WindowManager.BadTokenException e) {

                }
                savedPosition = this.audioPlayer.getCurrentPosition();
                this.audioPlayer.stop();
                this.audioPlayer.release();
                if (this.muted) {
                    this.muteButton.setBackgroundResource(R.drawable.volume_icon);
                    this.muted = false;
                }
                if (this.isFullscreen) {
                    restoreFromFullscreen();
                }
            }
            try {
                this.videoView.setVideoURI(Uri.parse(videoPath));
                this.videoView.seekTo(savedPosition);
                this.playButton.setBackgroundResource(R.drawable.pause_1);
                this.videoView.start();

                startProgressUpdates();
            } catch (Exception unused3) {
            }
        } else {
            // Other starts take the index from the gallery's selection, so next and previous step
            // from the item the user picked.
            this.currentIndex = VideoGridAdapter.selectedPosition;


            // Hands playback back from audio to video when playMode is 1000, background audio is
            // on and it started: the popup is added again and the audio position is saved before
            // the player is released.
            if (!(audioUnsupported == null || audioUnsupported.booleanValue() || !this.backgroundAudio || playMode != 1000)) {
                this.windowManager.addView(this.popupView, this.layoutParams);
                savedPosition = this.audioPlayer.getCurrentPosition();
                this.audioPlayer.stop();
                this.audioPlayer.release();
            }
            if (this.launchMode.equals("popup")) {
                this.pendingPath = GalleryActivityNew.lastPath;

                videoPath = this.pendingPath;

                this.videoView.setVideoURI(Uri.parse(videoPath));
            } else {
                this.pendingPath = MainActivity.videoPath;

                videoPath = this.pendingPath;

                // Only non-popup starts read the repeat mode from the intent; popup starts keep
                // the static value.
                repeatMode = intent.getIntExtra("repeatCounter", 0);
                this.videoView.setVideoURI(Uri.parse(videoPath));
            }
        }
        // After a 2000 start playMode becomes 3, so a later start takes the other path. A previous
        // audio failure is forgotten here, and backgroundAudio is read from settings again.
        if (playMode == 2000) {
            if (audioUnsupported != null && audioUnsupported.booleanValue()) {

                this.backgroundAudio = this.settings.isBackgroundPlayingPopup();
                audioUnsupported = Boolean.valueOf(false);
            }
            playMode = 3;
        } else {
            // Resuming from background audio also moves playMode to 3, so the call listener and
            // the home watcher act on the video view again.
            if (this.backgroundAudio && playMode == 1000) {
                playMode = 3;
            }
            if (this.launchMode.equals("popup")) {
                this.videoView.start();
                this.seekBar.setProgress(0);
                this.seekBar.setMax(100);
                startProgressUpdates();
            } else {

                // Continues from the main player's current position, so MainActivity.videoView
                // must exist for non-popup starts.
                this.videoView.seekTo(MainActivity.videoView.getCurrentPosition());

                this.videoView.start();
                this.seekBar.setProgress(0);
                this.seekBar.setMax(100);
                startProgressUpdates();
            }
        }
        // The info listener builds the embedded subtitle track list, and it is attached only on
        // API 17 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.videoView.setOnInfoListener(this);
        }
        // Also stored in preparedListener so the mute button can restore it. On each prepare it
        // attaches embedded or .srt subtitles, sizes the window from the video's size and
        // reapplies the mute state.
        this.videoView.setOnPreparedListener(this.preparedListener = new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mp) {
                if (Defaultserv.this.timedTextEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Defaultserv.this.setupTimedText(mp);
                }
                if (Defaultserv.this.subtitlesEnabled && Defaultserv.videoPath != null) {
                    // An external subtitle is a .srt file next to the video with the same base
                    // name. Without one, the view is hidden but still given the player and a null
                    // source.
                    if (PopupHelper.fileExists(Defaultserv.this.toSubtitlePath(Defaultserv.videoPath))) {
                        Defaultserv.this.subtitleView.setVisibility(View.VISIBLE);
                        Defaultserv.this.subtitleView.setPlayer(mp);
                        try {
                            Defaultserv.this.subtitleView.setSubSource(Defaultserv.this.toSubtitlePath(Defaultserv.videoPath), "application/x-subrip");
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    } else {
                        Defaultserv.this.subtitleView.setText("");
                        Defaultserv.this.subtitleView.setVisibility(View.GONE);
                        Defaultserv.this.subtitleView.setPlayer(mp);
                        try {
                            Defaultserv.this.subtitleView.setSubSource(null, "application/x-subrip");
                        } catch (Throwable th2) {
                            th2.printStackTrace();
                        }
                    }
                }
                Defaultserv.this.videoHeight = mp.getVideoHeight();
                Defaultserv.this.videoWidth = mp.getVideoWidth();
                Defaultserv.this.aspectRatio = ((float) Defaultserv.this.videoWidth) / Defaultserv.this.videoHeight;
                // Fullscreen fills the short side first and narrows the window if it gets too
                // wide. With shortSide 1080 and longSide 2340, a 16:9 video gets 1920 by 1080,
                // while a 2.4 ratio would give 2592, which is cut to 2340 with height 975.
                if (Defaultserv.this.isFullscreen) {
                    Defaultserv.this.layoutParams.x = 0;
                    Defaultserv.this.layoutParams.y = 0;
                    Defaultserv.this.layoutParams.gravity = Gravity.CENTER;
                    Defaultserv.this.layoutParams.height = Defaultserv.this.shortSide;
                    Defaultserv.this.layoutParams.width = (int) (Defaultserv.this.layoutParams.height * Defaultserv.this.aspectRatio);
                    if (Defaultserv.this.layoutParams.width > Defaultserv.this.longSide) {
                        Defaultserv.this.layoutParams.width = Defaultserv.this.longSide;
                        Defaultserv.this.layoutParams.height = (int) (Defaultserv.this.layoutParams.width / Defaultserv.this.aspectRatio);
                    }
                    Defaultserv.this.videoView.setDimensions(Defaultserv.this.layoutParams.width, Defaultserv.this.layoutParams.height);
                    Defaultserv.this.fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                    Defaultserv.this.windowManager.updateViewLayout(Defaultserv.this.popupView, Defaultserv.this.layoutParams);
                } else if (Defaultserv.this.videoHeight > Defaultserv.this.videoWidth) {
                    Defaultserv.this.layoutParams.width = Defaultserv.this.dpToPx(PopupHelper.popupHeight);
                    Defaultserv.this.layoutParams.height = (int) (Defaultserv.this.layoutParams.width / Defaultserv.this.aspectRatio);
                    Defaultserv.this.videoView.setDimensions(Defaultserv.this.layoutParams.width, Defaultserv.this.layoutParams.height);
                    Defaultserv.this.windowManager.updateViewLayout(Defaultserv.this.popupView, Defaultserv.this.layoutParams);
                } else {
                    Defaultserv.this.layoutParams.width = Defaultserv.this.dpToPx(PopupHelper.popupWidth);
                    Defaultserv.this.layoutParams.height = (int) (Defaultserv.this.layoutParams.width / Defaultserv.this.aspectRatio);
                    Defaultserv.this.videoView.setDimensions(Defaultserv.this.layoutParams.width, Defaultserv.this.layoutParams.height);
                    Defaultserv.this.windowManager.updateViewLayout(Defaultserv.this.popupView, Defaultserv.this.layoutParams);
                }
                // Every prepare keeps the mute state, with both control bars shown.
                Defaultserv.this.muteButton.setBackgroundResource(Defaultserv.this.muted ? R.drawable.mute_blue_60 : R.drawable.volume_icon);
                mp.setVolume(Defaultserv.this.muted ? 0.0f : 100.0f, Defaultserv.this.muted ? 0.0f : 100.0f);
                Defaultserv.this.bottomLayout.setVisibility(View.VISIBLE);
                Defaultserv.this.topLayout.setVisibility(View.VISIBLE);
            }
        });
        // Shows the repeat icon for whatever repeatMode this start left, including a value read
        // from the intent.
        updateRepeatIcon();
        // START_NOT_STICKY: if the process is killed, the system does not recreate the
        // service with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Loads the list item at position into audioPlayer and starts it, for moving through the list
     * while only the sound plays. Prepare errors are only logged; success is judged by isPlaying
     * after start, and a failure stops the service behind the reopen notification.
     */
    private void playAudioAt(int position) {
        this.currentPath = VideoGridAdapter.videoList.get(position).path;
        this.currentIndex = position;
        videoPath = this.currentPath;
        try {
            this.audioPlayer.reset();
            this.audioPlayer.setDataSource(videoPath);
            this.audioPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e2) {
            e2.printStackTrace();
        } catch (IllegalStateException e3) {
            e3.printStackTrace();
        } catch (IOException e4) {

            e4.printStackTrace();
        }
        this.audioPlayer.start();
        if (this.audioPlayer.isPlaying()) {
            try {
                if (this.muted) {
                    this.audioPlayer.setVolume(0.0f, 0.0f);
                }
            } catch (Exception unused) {
            }
            // Each item that starts posts the foreground notification again, so its text shows the
            // new file name.
            startForegroundNotification(44);
            return;
        }
        audioUnsupported = Boolean.valueOf(true);
        showPopupNotification(1);
        Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
        instance = null;
        stopSelf();
    }

    /**
     * The common way to switch the popup to another list item. It updates currentIndex, videoPath
     * and the seek bar, restarts the progress loop and resets errorState, so the previous button
     * stops making up for a skipped failure.
     */
    private void playVideoAt(int position) {
        this.currentPath = VideoGridAdapter.videoList.get(position).path;
        this.currentIndex = position;
        this.errorState = 1;
        videoPath = this.currentPath;
        this.videoView.setVideoURI(Uri.parse(videoPath));
        this.seekBar.setProgress(0);
        this.seekBar.setMax(100);
        this.videoView.start();
        startProgressUpdates();
        this.playButton.setBackgroundResource(R.drawable.pause_1);
    }

    @SuppressLint("WrongConstant")
    protected Notification showPopupNotification(int notificationId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setContentTitle("Video Popup Player");
        builder.setContentText(new File(videoPath).getName());
        builder.setContentInfo("Notification!");
        builder.setWhen(System.currentTimeMillis());
        // FLAG_UPDATE_CURRENT makes repeated posts reuse one pending intent and refresh
        // its extras.
        builder.setContentIntent(PendingIntent.getActivity(this, this.notificationId, new Intent(this, StartDefaultService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.notification);
        this.notification = builder.build();
        // ongoing and not clearable
        this.notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(this.notificationId, this.notification);
        return this.notification;
    }

    /**
     * Rounds to the nearest pixel: 150 dp at density 2.625 is 393.75, plus 0.5 is 394.25, which
     * truncates to 394.
     */
    public int dpToPx(int dp) {
        return (int) ((((float) dp) * getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Each call posts the updater once more; the seek-bar handlers remove pending posts before
     * calling it again.
     */
    public void startProgressUpdates() {
        this.progressHandler.postDelayed(this.progressUpdater, 100);
    }

    /**
     * A home-key press exits fullscreen unless playMode is 1000. It also ends a pending fullscreen
     * wait, since restoreFromFullscreen clears fullscreenActive while that thread is alive. A long
     * press does nothing.
     */
    private void setupHomeWatcher() {
        this.mHomeWatcher = new HomeKeyWatcher(this);
        this.mHomeWatcher.setOnHomePressedListener(new HomePressedListener() {
            @Override
            public void onHomePressed() {
                if (Defaultserv.playMode != 1000) {
                    Defaultserv.this.restoreFromFullscreen();
                }
            }

            @Override
            public void onHomeLongPressed() {
            }
        });
        this.mHomeWatcher.startWatch();
    }

    /**
     * Called from onCreate. It inflates the popup, finds the controls, wires the click, error,
     * completion and touch listeners, restores or reads the subtitle and index settings, and adds
     * the view as an overlay window last, so every listener is in place before the window can take
     * touches.
     */
    public void setupPopupView() {
        this.popupView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vpop_xml, null);
        this.scaleDetector = new ScaleGestureDetector(this, new PinchZoomListener());
        this.videoView = (VodView) this.popupView.findViewById(R.id.videoView);
        this.seekBar = (SeekBar) this.popupView.findViewById(R.id.mplayer_seekbar);
        this.positionText = (TextView) this.popupView.findViewById(R.id.mplayer_curpos);
        this.durationText = (TextView) this.popupView.findViewById(R.id.mplayer_maxpos);
        this.repeatButton = (Button) this.popupView.findViewById(R.id.suffle_btn);
        this.muteButton = (Button) this.popupView.findViewById(R.id.popup_btn);
        this.playButton = (Button) this.popupView.findViewById(R.id.play_btn);
        this.bottomLayout = (LinearLayout) this.popupView.findViewById(R.id.bottom_layout);
        this.topLayout = (RelativeLayout) this.popupView.findViewById(R.id.up_layout);
        this.nextButton = (Button) this.popupView.findViewById(R.id.forword_btn);
        this.previousButton = (Button) this.popupView.findViewById(R.id.backword_btn);
        this.videoFrame = (RelativeLayout) this.popupView.findViewById(R.id.video_frame);
        this.subtitleView = (SubtitleView) this.popupView.findViewById(R.id.subs_box);
        this.subtitleText = (TextView) this.popupView.findViewById(R.id.SubtitleTextView);
        this.subtitleButton = (Button) this.popupView.findViewById(R.id.subtitle_btn);
        this.fullscreenButton = (Button) this.popupView.findViewById(R.id.fullscreenplayer);
        this.seekBar.setOnSeekBarChangeListener(this);
        this.seekBar.setProgress(0);
        this.seekBar.setMax(100);
        this.minimizeButton = (Button) this.popupView.findViewById(R.id.minimize);
        this.closeButton = (Button) this.popupView.findViewById(R.id.cross);
        this.homeButton = (Button) this.popupView.findViewById(R.id.app);

        // No source is loaded yet, so these labels show whatever the formatter makes of the idle
        // view's duration and position.
        long totalDuration = (long) this.videoView.getDuration();
        this.positionText.setText("" + this.timeFormatter.formatDuration((long) this.videoView.getCurrentPosition()));
        this.durationText.setText("" + this.timeFormatter.formatDuration(totalDuration));
        // Outside fullscreen a click launches the main activity, greys out and disables nine
        // buttons, and starts a thread that waits until the app is in the foreground before sizing
        // the window to the screen.
        this.fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            public void onClick(View view) {
                if (Defaultserv.this.isFullscreen) {
                    Defaultserv.this.restoreFromFullscreen();
                    return;
                }
                PopupHelper.launchMainActivity(Defaultserv.instance);
                Toast.makeText(Defaultserv.this, Defaultserv.this.getString(R.string.LandScapeToPortrait), Toast.LENGTH_LONG).show();
                Defaultserv.this.fullscreenButton.setClickable(false);
                Defaultserv.this.homeButton.setClickable(false);
                Defaultserv.this.minimizeButton.setClickable(false);
                Defaultserv.this.previousButton.setClickable(false);
                Defaultserv.this.nextButton.setClickable(false);
                Defaultserv.this.playButton.setClickable(false);
                Defaultserv.this.repeatButton.setClickable(false);
                Defaultserv.this.muteButton.setClickable(false);
                Defaultserv.this.closeButton.setClickable(false);
                Defaultserv.this.fullscreenButton.setAlpha(.5f);
                Defaultserv.this.homeButton.setAlpha(.5f);
                Defaultserv.this.minimizeButton.setAlpha(.5f);
                Defaultserv.this.previousButton.setAlpha(.5f);
                Defaultserv.this.nextButton.setAlpha(.5f);
                Defaultserv.this.playButton.setAlpha(.5f);
                Defaultserv.this.repeatButton.setAlpha(.5f);
                Defaultserv.this.muteButton.setAlpha(.5f);
                Defaultserv.this.closeButton.setAlpha(.5f);
                Defaultserv.this.fullscreenActive = Boolean.valueOf(true);
                // Waits as serv does, then sizes the popup to the screen on the main looper.
                Defaultserv.this.launchThread = new Thread(new Runnable() {
                    public void run() {
                        // The thread checks every 100 ms. It ends after posting the resize once,
                        // or when restoreFromFullscreen, for example from a home-key press, sets
                        // fullscreenActive to false while it still waits.
                        while (Defaultserv.this.fullscreenActive) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!PopupHelper.isAppInBackground(getApplicationContext())) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        // Called before isFullscreen is set, this re-enables the controls.
                                        Defaultserv.this.restoreFromFullscreen();
                                        Defaultserv.this.isFullscreen = true;
                                        Defaultserv.this.overlayController.enterFullscreen();
                                        Defaultserv.this.videoFrame.setBackgroundResource(R.color.popup_background_transparent);
                                        Defaultserv.this.layoutParams.x = 0;
                                        Defaultserv.this.layoutParams.y = 0;
                                        Defaultserv.this.layoutParams.gravity = Gravity.CENTER;
                                        Defaultserv.this.layoutParams.height = Defaultserv.this.shortSide;
                                        Defaultserv.this.layoutParams.width = (int) (Defaultserv.this.layoutParams.height * Defaultserv.this.aspectRatio);
                                        if (Defaultserv.this.layoutParams.width > Defaultserv.this.longSide) {
                                            Defaultserv.this.layoutParams.width = Defaultserv.this.longSide;
                                            Defaultserv.this.layoutParams.height = (int) (Defaultserv.this.layoutParams.width / Defaultserv.this.aspectRatio);
                                        }
                                        Defaultserv.this.fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                                        Defaultserv.this.windowManager.updateViewLayout(Defaultserv.this.popupView, Defaultserv.this.layoutParams);
                                        Defaultserv.this.videoView.setDimensions(Defaultserv.this.layoutParams.width, Defaultserv.this.layoutParams.height);
                                    }
                                });
                                Defaultserv.this.fullscreenActive = Boolean.valueOf(false);
                                break;
                            }
                        }
                    }
                });
                Defaultserv.this.launchThread.start();
            }
        });
        // Used by onStartCommand and the tap listener; minimize and close remove it from
        // hideHandler before the window goes away.
        hideControlsTask = new Runnable() {
            @Override
            public void run() {
                if (topLayout.isShown() && bottomLayout.isShown()) {
                    toggleControls();
                }
            }
        };
        // A 2000 start restores what minimize saved; any other start takes the gallery selection
        // and reads the three preferences from settings.
        if (this.playMode == 2000) {
            this.currentIndex = this.savedIndex;
            this.subtitlesEnabled = this.savedSubtitles;
            this.timedTextEnabled = this.savedTimedText;
        } else {
            this.currentIndex = VideoGridAdapter.selectedPosition;
            this.backgroundAudio = this.settings.isBackgroundPlayingPopup();
            this.subtitlesEnabled = this.settings.isSubtitle();
            this.timedTextEnabled = this.settings.isInternalSubtitle();
        }
        if (this.subtitlesEnabled) {
            this.subtitleView.setVisibility(View.VISIBLE);
        }
        this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // A 1080-high video retries the same item once; otherwise the next item is tried.
                // After the last item, the popup is removed and the service stops.
                if (Defaultserv.this.videoHeight == 1080) {
                    // Clearing videoHeight limits the retry to one: a second error on the item
                    // finds 0 and moves on, unless a successful prepare has set the height back to
                    // 1080.
                    Defaultserv.this.videoHeight = 0;
                    try {
                        Defaultserv.this.currentPath = VideoGridAdapter.videoList.get(Defaultserv.this.currentIndex).path;
                        Uri uri = Uri.parse(Defaultserv.this.currentPath);
                        Defaultserv.videoPath = Defaultserv.this.currentPath;
                        Defaultserv.this.videoView.setVideoURI(uri);
                        Defaultserv.this.seekBar.setProgress(0);
                        Defaultserv.this.seekBar.setMax(100);
                        Defaultserv.this.videoView.start();
                        Defaultserv.this.startProgressUpdates();
                    } catch (Exception e) {

                    }
                } else if (Defaultserv.this.currentIndex < VideoGridAdapter.videoList.size() - 1) {
                    try {
                        Defaultserv.this.currentPath = VideoGridAdapter.videoList.get(Defaultserv.this.currentIndex + 1).path;
                        Defaultserv.this.currentIndex = Defaultserv.this.currentIndex + 1;
                        // Until playVideoAt plays another item, the previous button steps back
                        // one extra index, past the item that failed.
                        Defaultserv.this.errorState = 2;
                        Uri uri = Uri.parse(Defaultserv.this.currentPath);
                        Defaultserv.videoPath = Defaultserv.this.currentPath;
                        Defaultserv.this.videoView.setVideoURI(uri);
                        Defaultserv.this.seekBar.setProgress(0);
                        Defaultserv.this.seekBar.setMax(100);
                        Defaultserv.this.videoView.start();
                        Defaultserv.this.startProgressUpdates();
                    } catch (Exception e) {

                    }
                } else {
                    Defaultserv.videoPath = null;
                    Defaultserv.this.stopSelf();
                    Defaultserv.instance = null;
                    Defaultserv.this.windowManager.removeView(Defaultserv.this.popupView);
                }
                // Returning true reports the error as handled to the player, so it is not passed
                // on to the completion listener.
                return true;
            }
        });
        // Hides the control bars and subtitles, then plays currentIndex + 1, or + 2 when that item
        // is checked. With five items and currentIndex 2, a checked item 3 leads to item 4; with
        // currentIndex 3 and item 4 checked, it wraps to item 0 with a toast.
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Defaultserv.this.bottomLayout.setVisibility(View.GONE);
                Defaultserv.this.topLayout.setVisibility(View.GONE);
                if (Defaultserv.this.subtitleView != null) {
                    Defaultserv.this.subtitleView.setText("");
                    Defaultserv.this.subtitleView.setVisibility(View.GONE);
                    Defaultserv.this.subtitleView.setPlayer(null);
                }
                if (Defaultserv.this.currentIndex < VideoGridAdapter.videoList.size() - 1) {
                    Log.e("GridViewAds", "flag==" + VideoGridAdapter.videoList.get(Defaultserv.this.currentIndex + 1).isChecked() + "and position==" + Defaultserv.this.currentIndex + "1");
                    if (!VideoGridAdapter.videoList.get(Defaultserv.this.currentIndex + 1).isChecked()) {
                        Defaultserv.this.playVideoAt(Defaultserv.this.currentIndex + 1);
                    } else if (Defaultserv.this.currentIndex < VideoGridAdapter.videoList.size() - 2) {
                        Defaultserv.this.playVideoAt(Defaultserv.this.currentIndex + 2);
                    } else {
                        Toast.makeText(Defaultserv.this, "First Video of Folder", Toast.LENGTH_SHORT).show();
                        Defaultserv.this.playVideoAt(0);
                    }
                } else {
                    Toast.makeText(Defaultserv.this, "First Video of Folder", Toast.LENGTH_SHORT).show();
                    Defaultserv.this.playVideoAt(0);
                }
            }
        });
        this.previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Defaultserv.this.bottomLayout.setVisibility(View.GONE);
                Defaultserv.this.topLayout.setVisibility(View.GONE);
                if (Defaultserv.this.subtitleView != null) {
                    Defaultserv.this.subtitleView.setText("");
                    Defaultserv.this.subtitleView.setVisibility(View.GONE);
                    Defaultserv.this.subtitleView.setPlayer(null);
                }
                // For example, if item 3 failed and item 4 is playing, currentIndex 4 drops to 3
                // here and the code below plays item 2.
                if (Defaultserv.this.errorState == 2) {
                    Defaultserv.this.currentIndex--;
                }
                // At index 0 or below, previous wraps to the last item, or to the one before it
                // when the last is checked; with five items and item 4 checked it plays item 3.
                boolean atStart = Defaultserv.this.currentIndex <= 0;
                if (atStart) {
                    Toast.makeText(Defaultserv.this, "Last Video of Folder", Toast.LENGTH_SHORT).show();
                    List<VideoItem2> list = VideoGridAdapter.videoList;
                    if (list.get(list.size() - 1).isChecked()) {
                        Defaultserv.this.playVideoAt(VideoGridAdapter.videoList.size() - 2);
                        return;
                    }
                    Defaultserv.this.playVideoAt(VideoGridAdapter.videoList.size() - 1);
                } else if (!VideoGridAdapter.videoList.get(Defaultserv.this.currentIndex - 1).isChecked()) {
                    Defaultserv.this.playVideoAt(Defaultserv.this.currentIndex - 1);
                } else if (Defaultserv.this.currentIndex > 1) {
                    Defaultserv.this.playVideoAt(Defaultserv.this.currentIndex - 2);
                } else {
                    Toast.makeText(Defaultserv.this, "Last Video of Folder", Toast.LENGTH_SHORT).show();
                    Defaultserv.this.playVideoAt(VideoGridAdapter.videoList.size() - 1);
                }
            }
        });
        this.repeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Defaultserv.this.cycleRepeatMode();
                Defaultserv.this.updateRepeatIcon();
            }
        });
        this.subtitleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Defaultserv.this.showSubtitleDialog();
            }
        });
        // End-of-item behaviour follows repeatMode: 2 advances like the next button but without
        // toasts, 1 replays the current index, and 0 only switches the button back to the play
        // icon.
        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                int mode = Defaultserv.repeatMode;
                if (mode == 2) {
                    if (Defaultserv.this.currentIndex < VideoGridAdapter.videoList.size() - 1) {
                        Log.e("GridViewAds", "flag==" + VideoGridAdapter.videoList.get(Defaultserv.this.currentIndex + 1).isChecked() + "and position==" + Defaultserv.this.currentIndex + "1");
                        if (!VideoGridAdapter.videoList.get(Defaultserv.this.currentIndex + 1).isChecked()) {
                            Defaultserv.this.playVideoAt(Defaultserv.this.currentIndex + 1);
                        } else if (Defaultserv.this.currentIndex < VideoGridAdapter.videoList.size() - 2) {
                            Defaultserv.this.playVideoAt(Defaultserv.this.currentIndex + 2);
                        } else {
                            Defaultserv.this.playVideoAt(0);
                        }
                    } else {
                        Defaultserv.this.playVideoAt(0);
                    }
                } else if (mode == 1) {
                    Defaultserv.this.playVideoAt(Defaultserv.this.currentIndex);
                } else {
                    Defaultserv.this.playButton.setBackgroundResource(R.drawable.play_1);
                }
            }
        });
        this.homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens FirstScreen only when the app is in the background.
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service.
                if (PopupHelper.isAppInBackground(Defaultserv.this.getApplicationContext())) {
                    try {
                        Intent startMain = new Intent(Defaultserv.this, FirstScreen.class);
                        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startMain.setAction("android.intent.action.MAIN");
                        startMain.addCategory("android.intent.category.LAUNCHER");
                        Defaultserv.this.startActivity(startMain);
                    } catch (Exception unused) {
                    }
                }
            }
        });

        this.muteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Muting works by reloading the same source at the current position and applying
                // the volume once it is prepared; this flag tells that prepare to flip muted.
                Defaultserv.this.volumeRestorePending = true;
                try {
                    int savedPosition = Defaultserv.this.videoView.getCurrentPosition();
                    Uri videoUri = Uri.parse(Defaultserv.videoPath);
                    if (Defaultserv.this.subtitleView != null) {
                        Defaultserv.this.subtitleView.setPlayer(null);
                    }
                    Defaultserv.this.videoView.setVideoURI(videoUri);
                    Defaultserv.this.videoView.seekTo(savedPosition);
                    Defaultserv.this.playButton.setBackgroundResource(R.drawable.pause_1);
                    Defaultserv.this.videoView.start();
                } catch (Exception unused) {
                }
                // This replaces the prepared listener set in onStartCommand for the reload's own
                // prepare, which keeps the window's size, and then hands later prepares back to it.
                Defaultserv.this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        Defaultserv.this.videoView.setOnPreparedListener(Defaultserv.this.preparedListener);
                        if (Defaultserv.this.timedTextEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            Defaultserv.this.setupTimedText(mp);
                        }
                        if (Defaultserv.this.subtitlesEnabled && Defaultserv.videoPath != null) {
                            if (PopupHelper.fileExists(Defaultserv.this.toSubtitlePath(Defaultserv.videoPath))) {
                                Defaultserv.this.subtitleView.setVisibility(View.VISIBLE);
                                Defaultserv.this.subtitleView.setPlayer(mp);
                                try {
                                    Defaultserv.this.subtitleView.setSubSource(Defaultserv.this.toSubtitlePath(Defaultserv.videoPath), "application/x-subrip");
                                } catch (Throwable th) {
                                    th.printStackTrace();
                                }
                            } else {
                                Defaultserv.this.subtitleView.setText("");
                                Defaultserv.this.subtitleView.setVisibility(View.GONE);
                                Defaultserv.this.subtitleView.setPlayer(mp);
                                try {
                                    Defaultserv.this.subtitleView.setSubSource(null, "application/x-subrip");
                                } catch (Throwable th2) {
                                    th2.printStackTrace();
                                }
                            }
                        }
                        // Flips the state: a muted player gets full volume and the volume icon, an
                        // unmuted one gets volume 0 and the mute icon. The two branches below only
                        // reapply the current state, for a prepare with no flip pending.
                        if (Defaultserv.this.volumeRestorePending) {
                            Defaultserv.this.volumeRestorePending = false;
                            if (Defaultserv.this.muted) {
                                Defaultserv.this.muteButton.setBackgroundResource(R.drawable.volume_icon);
                                mp.setVolume(100.0f, 100.0f);
                                Defaultserv.this.muted = false;
                                return;
                            }
                            mp.setVolume(0.0f, 0.0f);
                            Defaultserv.this.muteButton.setBackgroundResource(R.drawable.mute_blue_60);
                            Defaultserv.this.muted = true;
                        } else if (Defaultserv.this.muted) {
                            mp.setVolume(0.0f, 0.0f);
                            Defaultserv.this.muteButton.setBackgroundResource(R.drawable.mute_blue_60);
                        } else {
                            Defaultserv.this.muteButton.setBackgroundResource(R.drawable.volume_icon);
                            mp.setVolume(100.0f, 100.0f);
                        }
                    }
                });
            }
        });

        // Toggles on the view's current state and keeps the icon showing the action the next click
        // will take.
        this.playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (Defaultserv.this.videoView.isPlaying()) {
                    Defaultserv.this.playButton.setBackgroundResource(R.drawable.play_1);
                    Defaultserv.this.videoView.pause();
                    return;
                }
                Defaultserv.this.playButton.setBackgroundResource(R.drawable.pause_1);
                Defaultserv.this.videoView.start();
            }
        });
        this.minimizeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Saves position, index and subtitle flags into the statics and sets playMode to
                // 1000. With background audio it removes the window and hands playback to
                // startBackgroundAudio, leaving the service running; otherwise it posts the reopen
                // notification, removes the window and stops the service. An exception at any step
                // skips the rest.
                Defaultserv.this.hideHandler.removeCallbacks(Defaultserv.this.hideControlsTask);
                try {
                    if (Defaultserv.this.isFullscreen) {
                        Defaultserv.this.overlayController.exitFullscreen();
                    }
                    Defaultserv.savedPosition = Defaultserv.this.videoView.getCurrentPosition();
                    Defaultserv.playMode = 1000;

                    Defaultserv.savedIndex = Defaultserv.this.currentIndex;
                    Defaultserv.savedSubtitles = Defaultserv.this.subtitlesEnabled;
                    Defaultserv.savedTimedText = Defaultserv.this.timedTextEnabled;
                    if (Defaultserv.this.subtitleView != null) {

                        Defaultserv.this.subtitleView.setPlayer(null);
                    }
                    if (Defaultserv.this.backgroundAudio) {
                        Defaultserv.this.windowManager.removeView(Defaultserv.this.popupView);
                        Defaultserv.this.startBackgroundAudio();
                        return;
                    }
                    Toast.makeText(Defaultserv.this.getApplicationContext(), "You can reopen the Popup From Notifications", Toast.LENGTH_LONG).show();
                    Defaultserv.this.showPopupNotification(1);
                    Defaultserv.this.windowManager.removeView(Defaultserv.this.popupView);
                    Defaultserv.instance = null;
                    Defaultserv.this.stopSelf();
                } catch (Exception unused) {
                }
            }
        });
        this.closeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Cancels the pending auto-hide before the window goes away. Close also clears
                // videoPath and adjusts the gallery's defaultPopupStarted and popupCount.
                Defaultserv.this.hideHandler.removeCallbacks(Defaultserv.this.hideControlsTask);
                try {
                    if (Defaultserv.this.isFullscreen) {
                        Defaultserv.this.overlayController.exitFullscreen();
                    }
                    if (Defaultserv.this.subtitleView != null) {
                        Defaultserv.this.subtitleView.setPlayer(null);
                    }
                    Defaultserv.videoPath = null;
                    GalleryActivityNew.defaultPopupStarted = 1;
                    GalleryActivityNew.popupCount--;
                    Defaultserv.this.windowManager.removeView(Defaultserv.this.popupView);
                    Defaultserv.instance = null;
                    Defaultserv.this.stopSelf();
                } catch (Exception unused) {
                }
            }
        });
        // The listener's layoutParams is the service's own object, so moves here and resizes
        // elsewhere change the same x, y, width and height. The scale and tap detectors see every
        // event before the drag code, and the listener returns false.
        this.popupView.setOnTouchListener(new View.OnTouchListener() {
            double initialX;
            double initialY;
            WindowManager.LayoutParams layoutParams = Defaultserv.this.layoutParams;
            double rawStartX;
            double rawStartY;

            public boolean onTouch(View view, MotionEvent ev) {
                Defaultserv.this.scaleDetector.onTouchEvent(ev);
                Defaultserv.this.gestureDetector.onTouchEvent(ev);
                switch (ev.getAction()) {
                    // ACTION_DOWN records the window and finger start, and
                    // ACTION_MOVE moves the window by the finger's raw offset. Raw
                    // coordinates are used because the window itself moves under the finger.
                    case MotionEvent.ACTION_DOWN:
                        this.initialX = (double) this.layoutParams.x;
                        this.initialY = (double) this.layoutParams.y;
                        this.rawStartX = (double) ev.getRawX();
                        this.rawStartY = (double) ev.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        this.layoutParams.x = (int) (this.initialX + (((double) ev.getRawX()) - this.rawStartX));
                        this.layoutParams.y = (int) (this.initialY + (((double) ev.getRawY()) - this.rawStartY));
                        // keep the popup centre within half a screen of the middle
                        if (Defaultserv.this.isFullscreen) {
                            if (this.layoutParams.y > Defaultserv.this.shortSide / 2) {
                                this.layoutParams.y = Defaultserv.this.shortSide / 2;
                            }
                            if (this.layoutParams.y < (-Defaultserv.this.shortSide) / 2) {
                                this.layoutParams.y = (-Defaultserv.this.shortSide) / 2;
                            }
                            if (this.layoutParams.x > Defaultserv.this.longSide / 2) {
                                this.layoutParams.x = Defaultserv.this.longSide / 2;
                            }
                            if (this.layoutParams.x < (-Defaultserv.this.longSide) / 2) {
                                this.layoutParams.x = (-Defaultserv.this.longSide) / 2;
                            }
                        } else {
                            // Outside fullscreen x is bounded by the short side and y by the long
                            // side: with a 1080 by 2340 screen, x stays within ±540 and y within
                            // ±1170. In fullscreen the sides swap, giving x within ±1170 and y
                            // within ±540.
                            if (this.layoutParams.y > Defaultserv.this.longSide / 2) {
                                this.layoutParams.y = Defaultserv.this.longSide / 2;
                            }
                            if (this.layoutParams.y < (-Defaultserv.this.longSide) / 2) {
                                this.layoutParams.y = (-Defaultserv.this.longSide) / 2;
                            }
                            if (this.layoutParams.x > Defaultserv.this.shortSide / 2) {
                                this.layoutParams.x = Defaultserv.this.shortSide / 2;
                            }
                            if (this.layoutParams.x < (-Defaultserv.this.shortSide) / 2) {
                                this.layoutParams.x = (-Defaultserv.this.shortSide) / 2;
                            }
                        }
                        Defaultserv.this.windowManager.updateViewLayout(Defaultserv.this.popupView, this.layoutParams);
                        break;
                }
                return false;
            }
        });
        // A BadTokenException from addView is swallowed, leaving the service running with no popup
        // shown.
        try {
            this.windowManager.addView(this.popupView, this.layoutParams);
        } catch (WindowManager.BadTokenException e) {

        }
    }


    @SuppressLint("NewApi")
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Swaps the extension for .srt, so /sdcard/Movies/clip.mp4 becomes /sdcard/Movies/clip.srt.
     * The path must contain a dot, since lastIndexOf returns -1 without one and substring then
     * throws.
     */
    protected String toSubtitlePath(String videoPath) {
        return videoPath.substring(0, videoPath.lastIndexOf(".")) + ".srt";
    }

    @SuppressLint({"NewApi"})
    protected void setupTimedText(MediaPlayer mediaPlayer) {
        mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            public void onTimedText(MediaPlayer mediaPlayer, TimedText text) {
                if (text != null) {
                    if (text.getText() != null) {
                        Defaultserv.this.subtitleText.setText(text.getText());
                    } else {
                        Defaultserv.this.subtitleText.setText("");
                    }
                }
            }
        });
    }


    /**
     * The checked row undoes the offset that onInfo applied. With a video track at 0, an audio
     * track at 1 and a text track at 2, trackOffset is 2, so selectedSubtitle 2 shows as row 1.
     * Picking row 1 selects player track 2; picking row 0 hides the text and stores 1, which maps
     * back to row 0 next time.
     */
    protected void showSubtitleDialog() {
        AlertDialog.Builder subtitleSelectionDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        subtitleSelectionDialog.setTitle("Subtitle track");
        String[] items = new String[this.subtitleTracks.size()];
        this.subtitleTracks.toArray(items);
        subtitleSelectionDialog.setSingleChoiceItems(items, this.selectedSubtitle - (this.trackOffset - 1), new DialogInterface.OnClickListener() {
            @SuppressLint({"NewApi"})
            public void onClick(DialogInterface dialog, int selected) {
                Defaultserv.this.selectedSubtitle = (Defaultserv.this.trackOffset - 1) + selected;
                if (selected == 0) {
                    Defaultserv.this.subtitleText.setVisibility(View.GONE);
                } else {
                    Defaultserv.this.subtitleText.setVisibility(View.VISIBLE);
                    Defaultserv.this.trackPlayer.selectTrack(Defaultserv.this.trackOffset - 1 + selected);
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = subtitleSelectionDialog.create();
        // A service has no activity window token, so the dialog is given the system alert window
        // type to appear over other apps.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Does one of two jobs depending on state. In fullscreen it shrinks the window back to the
     * default popup size, centred, as the prepared listener sizes it outside fullscreen. Otherwise
     * it undoes the fullscreen click: buttons become clickable and opaque again, and a
     * still-waiting fullscreen thread is told to stop.
     */
    @SuppressLint("NewApi")
    public void restoreFromFullscreen() {
        if (this.isFullscreen) {
            this.isFullscreen = false;
            this.overlayController.exitFullscreen();
            this.videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            this.fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
            if (this.videoHeight > this.videoWidth) {
                this.layoutParams.x = 0;
                this.layoutParams.y = 0;
                this.layoutParams.gravity = Gravity.CENTER;
                this.layoutParams.width = dpToPx(PopupHelper.popupHeight);
                this.layoutParams.height = (int) (((float) this.layoutParams.width) / this.aspectRatio);
                this.videoView.setDimensions(this.layoutParams.width, this.layoutParams.height);
                // updateViewLayout throws IllegalArgumentException when the view is not attached
                // to the window manager, for example after minimize removed it; that case is
                // ignored.
                try {
                    this.windowManager.updateViewLayout(this.popupView, this.layoutParams);
                } catch (IllegalArgumentException unused) {
                }
            } else {
                this.layoutParams.x = 0;
                this.layoutParams.y = 0;
                this.layoutParams.gravity = Gravity.CENTER;
                this.layoutParams.width = dpToPx(PopupHelper.popupWidth);
                this.layoutParams.height = (int) (((float) this.layoutParams.width) / this.aspectRatio);
                this.videoView.setDimensions(this.layoutParams.width, this.layoutParams.height);
                try {
                    this.windowManager.updateViewLayout(this.popupView, this.layoutParams);
                } catch (IllegalArgumentException unused2) {
                }
            }
            return;
        }
        this.fullscreenButton.setClickable(true);
        this.homeButton.setClickable(true);
        this.minimizeButton.setClickable(true);
        this.previousButton.setClickable(true);
        this.nextButton.setClickable(true);
        this.playButton.setClickable(true);
        this.repeatButton.setClickable(true);
        this.muteButton.setClickable(true);
        this.closeButton.setClickable(true);
        this.fullscreenButton.setAlpha(1.0f);
        this.homeButton.setAlpha(1.0f);
        this.minimizeButton.setAlpha(1.0f);
        this.previousButton.setAlpha(1.0f);
        this.nextButton.setAlpha(1.0f);
        this.playButton.setAlpha(1.0f);
        this.repeatButton.setAlpha(1.0f);
        this.muteButton.setAlpha(1.0f);
        this.closeButton.setAlpha(1.0f);
        if (this.launchThread != null && this.launchThread.isAlive()) {
            fullscreenActive = Boolean.valueOf(false);
        }
    }

    /**
     * Any value outside 0 to 2 is left unchanged.
     */
    private void cycleRepeatMode() {
        int repeatNumber = repeatMode;
        if (repeatNumber == 0) {
            repeatMode = 1;
        } else if (repeatNumber == 1) {
            repeatMode = 2;
        } else if (repeatNumber == 2) {
            repeatMode = 0;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("repeatCounter==");
        sb.append(repeatMode);
        Log.e("DefaultServ", sb.toString());
    }

    /**
     * A value outside 0 to 2 leaves the previous icon in place.
     */
    private void updateRepeatIcon() {
        int repeatType = repeatMode;
        if (repeatType == 0) {
            this.repeatButton.setBackgroundResource(R.drawable.popup_pause_one);
        } else if (repeatType == 1) {
            this.repeatButton.setBackgroundResource(R.drawable.popup_reapeat_one);
        } else if (repeatType == 2) {
            this.repeatButton.setBackgroundResource(R.drawable.popup_reapeat_list);
        }
    }

    @Override
    @SuppressLint({"NewApi"})
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        int noOfSubTrack;
        // Builds the track list from scratch on a player's first info event only, so later events,
        // such as buffering, keep the track the user picked; only when timedTextEnabled.
        // Returning true marks the event as handled.
        if (this.timedTextEnabled && this.trackPlayer != mp) {
            // Remembering the player makes later info events from it skip this block.
            this.trackPlayer = mp;
            MediaPlayer.TrackInfo[] trackInfo = mp.getTrackInfo();
            if (!this.subtitleTracks.isEmpty()) {
                this.subtitleTracks.clear();
            }
            this.selectedSubtitle = 0;
            this.subtitleTracks.add(0, "Disable");
            boolean firstSub = true;
            this.trackOffset = 0;
            // The audio check runs before the text check and the video check
            // runs after it. So at a text track, trackOffset holds the number of audio and video
            // tracks at lower indexes.
            for (int i = 0; i < trackInfo.length; i++) {
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    this.trackOffset++;
                }
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    ArrayList<String> arrayList = this.subtitleTracks;
                    StringBuilder sb = new StringBuilder();
                    sb.append("Track ");
                    // Row numbers come from the offset so far: with a video track at 0 and an
                    // audio track at 1, the text track at 2 gets row 2 - (2 - 1) = 1, which add
                    // places right after "Disable". The first text track found is selected at
                    // once.
                    noOfSubTrack = i - (this.trackOffset - 1);
                    sb.append(noOfSubTrack);
                    sb.append(" - [");
                    sb.append(trackInfo[i].getLanguage());
                    sb.append("]");
                    arrayList.add(noOfSubTrack, sb.toString());
                    if (firstSub) {
                        this.trackPlayer.selectTrack(i);
                        this.selectedSubtitle = i;
                        firstSub = false;
                    }
                }
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    this.trackOffset++;
                }
            }
            // selectedSubtitle stays 0 when no text track was found, so the subtitle text and its
            // button are hidden; a text track at player index 0 also leaves it 0.
            if (this.selectedSubtitle != 0) {
                this.subtitleText.setVisibility(View.VISIBLE);
                this.subtitleButton.setVisibility(View.VISIBLE);
            } else {
                this.subtitleText.setVisibility(View.GONE);
                this.subtitleButton.setVisibility(View.GONE);
            }
        }
        return true;
    }

    /**
     * isShown is true only when a view and all its ancestors are visible and attached, so a tap
     * shows both bars whenever either one is hidden.
     */
    public void toggleControls() {
        if (this.topLayout.isShown() && this.bottomLayout.isShown()) {
            this.topLayout.setVisibility(View.GONE);
            this.bottomLayout.setVisibility(View.GONE);
            return;
        }
        this.topLayout.setVisibility(View.VISIBLE);
        this.bottomLayout.setVisibility(View.VISIBLE);
        this.topLayout.invalidate();
        this.bottomLayout.invalidate();
    }

    /**
     * Progress is ignored while dragging; the seek is made once, when the touch ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the updater so it cannot move the thumb while the user drags it.
        progressHandler.removeCallbacks(progressUpdater);

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The thumb's position and the duration are passed to scaleValue, the video seeks to its
        // result, and the 100 ms loop starts again.
        progressHandler.removeCallbacks(progressUpdater);
        this.videoView.seekTo(this.timeFormatter.scaleValue(seekBar.getProgress(), this.videoView.getDuration()));
        startProgressUpdates();
    }

    /**
     * Builds a fresh player on videoPath, prepares it synchronously and starts it at
     * savedPosition. If it plays, it copies the mute state, pauses when the video view is not
     * playing, goes foreground under id 44 and installs a completion listener. If not, it marks
     * audio unsupported, posts the reopen notification and stops the service.
     */
    protected void startBackgroundAudio() {
        String reopenMessage = "You can reopen the Popup From Notifications";
        this.audioPlayer = new MediaPlayer();
        try {
            this.audioPlayer.setDataSource(videoPath);
            this.audioPlayer.prepare();
        } catch (IllegalArgumentException e4) {
            e4.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        this.audioPlayer.seekTo(savedPosition);
        this.audioPlayer.start();
        if (this.audioPlayer.isPlaying()) {
            try {
                if (this.muted) {
                    this.audioPlayer.setVolume(0.0f, 0.0f);
                }
                if (!this.videoView.isPlaying()) {
                    this.audioPlayer.pause();
                }
            } catch (Exception unused) {
            }
            startForegroundNotification(44);
            Toast.makeText(getApplicationContext(), reopenMessage, Toast.LENGTH_LONG).show();
            // Mirrors the video completion rules through playAudioAt: 2 advances and wraps to item
            // 0, 1 replays currentIndex, and 0 lets the audio stop.
            this.audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer mp) {
                    int mode = Defaultserv.repeatMode;
                    if (mode == 2) {
                        if (Defaultserv.this.currentIndex < VideoGridAdapter.videoList.size() - 1) {
                            Log.e("GridViewAds", "flag==" + VideoGridAdapter.videoList.get(Defaultserv.this.currentIndex + 1).isChecked() + "and position==" + Defaultserv.this.currentIndex + "1");
                            if (!VideoGridAdapter.videoList.get(Defaultserv.this.currentIndex + 1).isChecked()) {
                                Defaultserv.this.playAudioAt(Defaultserv.this.currentIndex + 1);
                            } else if (Defaultserv.this.currentIndex < VideoGridAdapter.videoList.size() - 2) {
                                Defaultserv.this.playAudioAt(Defaultserv.this.currentIndex + 2);
                            } else {
                                Defaultserv.this.playAudioAt(0);
                            }
                        } else {
                            Defaultserv.this.playAudioAt(0);
                        }
                    } else if (mode == 1) {
                        Defaultserv.this.playAudioAt(Defaultserv.this.currentIndex);
                    }
                }
            });
            return;
        }
        audioUnsupported = Boolean.valueOf(true);
        showPopupNotification(1);
        Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
        instance = null;
        stopSelf();
    }

    /**
     * On API 26 and later a channel is required, so createForegroundChannel builds the foreground
     * notification. Both post it under the given id.
     */
    protected Notification startForegroundNotification(int id) {
        this.notificationIntent = new Intent(this, StartDefaultService.class);
        this.notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setContentTitle("Video Popup Player");
        builder.setContentText(new File(videoPath).getName());
        builder.setContentInfo("Notification!");
        builder.setWhen(System.currentTimeMillis());
        // Flags 0 with request code 5 let a repeated call get back an existing pending intent for
        // an equal intent, unchanged.
        builder.setContentIntent(PendingIntent.getActivity(this, 5, this.notificationIntent, 0));
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.notification);
        this.notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createForegroundChannel(id);
        } else {
            startForeground(id, this.notification);
        }
        return this.notification;
    }

    /**
     * Called on every successful audio start under API 26 and later. The channel id is the package
     * name, and creating a channel whose id already exists does not change its importance.
     */
    private void createForegroundChannel(int id) {
        String CHANNEL_ID = getPackageName();
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                "Video Popup Player", NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.mipmap.icon128);
        notificationBuilder.setContentTitle("App is running in background");
        notificationBuilder.setContentTitle("Video Popup Player");
        notificationBuilder.setContentText(new File(videoPath).getName());
        notificationBuilder.setContentInfo("Notification!");
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 5, this.notificationIntent, 0));
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setSmallIcon(R.drawable.notification);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        Notification notification = notificationBuilder.build();
        startForeground(id, notification);
    }

    /**
     * Pinch resizing: onScaleBegin takes the current video size, and onScale multiplies both sides
     * by each step's factor, so 800 by 450 with a factor of 1.1 becomes 880 by 495. The result is
     * applied only while the width stays above the default popup width and the height below
     * longSide, but the running size keeps changing either way.
     */
    private class PinchZoomListener implements ScaleGestureDetector.OnScaleGestureListener {
        private int scaledHeight;
        private int scaledWidth;

        public void onScaleEnd(ScaleGestureDetector detector) {
        }


        public boolean onScaleBegin(ScaleGestureDetector scaleDetector) {
            Defaultserv.this.videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            Defaultserv.this.bottomLayout.setVisibility(View.GONE);
            Defaultserv.this.topLayout.setVisibility(View.GONE);
            this.scaledWidth = Defaultserv.this.videoView.getWidth();
            this.scaledHeight = Defaultserv.this.videoView.getHeight();
            return true;
        }

        public boolean onScale(ScaleGestureDetector scaleDetector) {
            this.scaledWidth = (int) (((float) this.scaledWidth) * scaleDetector.getScaleFactor());
            this.scaledHeight = (int) (((float) this.scaledHeight) * scaleDetector.getScaleFactor());
            Defaultserv.this.bottomLayout.setVisibility(View.GONE);
            Defaultserv.this.topLayout.setVisibility(View.GONE);
            if (Defaultserv.this.videoHeight > Defaultserv.this.videoWidth) {
                if (this.scaledWidth > Defaultserv.this.dpToPx(PopupHelper.popupHeight) && this.scaledHeight < Defaultserv.this.longSide) {
                    Defaultserv.this.layoutParams.width = this.scaledWidth;
                    Defaultserv.this.layoutParams.height = this.scaledHeight;
                    Defaultserv.this.videoView.setDimensions(Defaultserv.this.layoutParams.width, Defaultserv.this.layoutParams.height);
                    Defaultserv.this.videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(Defaultserv.this.layoutParams.width, Defaultserv.this.layoutParams.height));
                    Defaultserv.this.videoFrame.requestLayout();
                    Defaultserv.this.videoFrame.invalidate();
                    Defaultserv.this.windowManager.updateViewLayout(Defaultserv.this.popupView, Defaultserv.this.layoutParams);
                }
            } else if (this.scaledWidth > Defaultserv.this.dpToPx(PopupHelper.popupWidth) && this.scaledHeight < Defaultserv.this.longSide) {
                Defaultserv.this.layoutParams.width = this.scaledWidth;
                Defaultserv.this.layoutParams.height = this.scaledHeight;
                Defaultserv.this.videoView.setDimensions(Defaultserv.this.layoutParams.width, Defaultserv.this.layoutParams.height);
                Defaultserv.this.videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(Defaultserv.this.layoutParams.width, Defaultserv.this.layoutParams.height));
                Defaultserv.this.videoFrame.requestLayout();
                Defaultserv.this.videoFrame.invalidate();
                Defaultserv.this.windowManager.updateViewLayout(Defaultserv.this.popupView, Defaultserv.this.layoutParams);
            }
            return true;
        }
    }

    /**
     * A confirmed single tap restarts the 20 s auto-hide and shows or hides the bars; a double tap
     * is left to the default handling.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        private TapGestureListener() {
        }


        public boolean onSingleTapConfirmed(MotionEvent e) {
            Defaultserv.this.hideHandler.removeCallbacks(Defaultserv.this.hideControlsTask);
            Defaultserv.this.hideHandler.postDelayed(Defaultserv.this.hideControlsTask, 20000);
            Defaultserv.this.toggleControls();
            return true;
        }

        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }
    }
}
