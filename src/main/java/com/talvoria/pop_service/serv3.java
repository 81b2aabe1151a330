/*
 * Runs a floating video popup as a foreground service: a window added through WindowManager
 * holding a VodView with seek bar, transport, repeat, mute, subtitle and fullscreen controls.
 * onCreate measures the screen, builds the views through setupViews and registers home-key and
 * call listeners. Each onStartCommand picks the source (restore, gallery or main activity), starts
 * playback and installs the prepared listener that sizes the window from the video's aspect ratio.
 * Next, previous, completion and error handlers walk VideoGridAdapter.videoList and skip entries
 * whose isChecked is true. State is shared through statics such as playbackState, savedPosition
 * and currentVideoUrl, and minimize can hand playback to a separate audio MediaPlayer.
 */
package com.talvoria.pop_service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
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
import android.view.Window;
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

import unnamed.InputSettings;

/**
 * Acts as its own info listener, which reads embedded subtitle tracks, and as its own seek-bar
 * listener, which pauses the progress loop during a drag and seeks on release. Most other
 * behaviour lives in anonymous listeners that setupViews and onStartCommand install, and these
 * share the fields below rather than passing values to each other.
 */
public class serv3 extends Service implements MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Repeat mode shared by the video and audio completion listeners: 0 leaves playback stopped at
     * the end, 1 replays currentIndex, and 2 moves on through videoList and wraps to 0. It is
     * static, so a new service instance keeps the last mode; the main-activity start path
     * overwrites it from the "repeatCounter" extra, which defaults to 0.
     */
    static int repeatCounter;
    /**
     * Copies taken by the minimize button and read back by setupViews when playbackState is 600,
     * so a new instance resumes at the same list item with the same subtitle settings.
     */
    static int savedIndex = 0;
    static boolean savedPopupSubs = false;
    static boolean savedSubsEnabled = false;
    /**
     * Boxed, so each reader checks for null before unboxing. It is set to true when a background
     * audio player does not report playing after start(), and onStartCommand clears it in the 600
     * path.
     */
    static Boolean audioUnsupported = false;
    /**
     * Set to 500 by minimize and to 3 at the end of the 600 path in onStartCommand. While it is
     * 500, call handling drives audioPlayer and the home key leaves fullscreen alone; setupViews
     * and onStartCommand branch on 600.
     */
    public static int playbackState;
    /**
     * Playback position in milliseconds passed between players: minimize stores the video
     * position, startAudioPlayback seeks the audio to it, and the restore path reads the audio
     * position back before it seeks the video.
     */
    public static int savedPosition = 0;
    /**
     * Path of the item now loaded. Notifications show its file name, onPrepared derives the .srt
     * path from it and the volume button reloads it; close and the end-of-list error path set it
     * to null.
     */
    public static String currentVideoUrl;
    /**
     * Set in onCreate and cleared before each stopSelf, so it is null once the service is on its
     * way down. The fullscreen button passes it as the context for launching the main activity.
     */
    public static Context serviceInstance;
    public static SettingsStore settingsStore;
    Thread launchThread;
    Runnable hideControlsRunnable;
    Button minimizeButton;
    Button closeButton;
    /**
     * Volatile because the fullscreen polling thread reads it while the main thread writes it in
     * restoreFromFullscreen. The loop exits at its next check after it turns false.
     */
    volatile Boolean threadRunning = true;
    /**
     * Copy of the background-playing setting. When true, minimize hands playback to audioPlayer
     * instead of stopping the service.
     */
    boolean backgroundAudio = false;
    InputSettings inputSettings;
    // Subtitles
    boolean hasSubtitleTracks = false;
    /**
     * hasSubtitleTracks turns on embedded timed-text tracks, which onInfo and setupTimedText
     * handle. subtitlesEnabled turns on the sibling .srt file shown through subtitleView.
     * setupViews sets both.
     */
    boolean subtitlesEnabled = false;
    /**
     * Both handlers bind to the thread that constructs the service, the main thread, so their
     * runnables can touch views. mainHandler carries the progress loop and hideHandler the
     * auto-hide timer, so each can be cancelled without touching the other.
     */
    private Handler mainHandler = new Handler();
    private Handler hideHandler = new Handler();
    /**
     * Set by the volume button just before it reloads the video and cleared by the next prepare,
     * so that one prepare flips isMuted and later prepares do not.
     */
    boolean volumeChangePending = false;
    int subtitleTrackOffset = 0;                // Use this to fix selectTrack positions when there are other tracks before the subtitle tracks
    ArrayList<String> subtitleTrackLabels = new ArrayList<String>();
    /**
     * Refreshes both time labels and the seek bar, then reposts itself every 100 ms. One
     * scheduleProgressUpdate therefore starts a loop that runs until removeCallbacks, and the loop
     * keeps reading videoView even while the window is detached.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            long duration = videoView.getDuration();
            long position = videoView.getCurrentPosition();

            maxPosText.setText("" + timeFormatter.formatDuration(duration));
            currentPosText.setText("" + timeFormatter.formatDuration(position));
            // Wherever the seek bar is reset its max is set to 100, so progress stays on that
            // scale; onStopTrackingTouch maps it back to milliseconds with scaleValue.
            seekBar.setProgress(timeFormatter.percentOf(position, duration));

            mainHandler.postDelayed(this, 100);
        }
    };
    /**
     * Last notification built by showBackgroundNotification or startForegroundNotification.
     */
    Notification notification;
    private WindowManager windowManager;
    /**
     * showBackgroundNotification uses this as both the notify id and the PendingIntent request
     * code, so each reopen notification replaces the previous one.
     */
    protected int notificationId = 3;
    public boolean isMuted;
    HomeKeyWatcher homeWatcher;
    // Views
    RelativeLayout videoFrame;
    private View popupView;
    VodView videoView;
    SeekBar seekBar;
    TextView currentPosText;
    TextView maxPosText;
    TextView subtitleTextView;
    Button repeatButton;
    Button volumeButton;
    Button appButton;
    Button playButton;
    Button forwardButton;
    Button backwardButton;
    LinearLayout bottomLayout;
    RelativeLayout upLayout;
    Button subtitleButton;
    Button fullscreenButton;
    // Misc.
    SubtitleView subtitleView;
    TimeFormatter timeFormatter;
    private Intent galleryIntent;
    // Sizes
    int screenWidth;
    int screenHeight;
    int videoHeight;
    int videoWidth;
    float aspectRatio;
    /**
     * A MediaPlayer track index, not a position in subtitleTrackLabels; the subtitle dialog
     * converts between the two with subtitleTrackOffset. Zero means onInfo found no timed-text
     * track.
     */
    int selectedSubtitleTrack;
    /**
     * Value of the "mode" extra: "popup" loads the gallery's lastPath, and any other value loads
     * the main activity's path.
     */
    String modeName = "";
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private WindowManager.LayoutParams popupParams;
    /**
     * Receives enterFullscreen and exitFullscreen calls around each change between fullscreen and
     * normal size.
     */
    PopupController popupController;
    /**
     * Position in VideoGridAdapter.videoList of the item playing. Next, previous, completion and
     * error handlers step from it, so it must stay within the range of that list.
     */
    private int currentIndex = 0;
    MediaPlayer audioPlayer;
    /**
     * audioPlayer is the separate player used after minimize with background audio on. videoPlayer
     * is the player behind videoView, captured in onInfo so that the subtitle dialog can call
     * selectTrack; it stays null until onInfo runs with hasSubtitleTracks set.
     */
    MediaPlayer videoPlayer;
    /**
     * Starts at 1, becomes 2 when a playback error moves on to the next item, and is back to 1
     * once playVideoAt chooses another.
     */
    int errorRetryFlag = 1;
    boolean isFullscreen = false;
    String currentUrl;
    /**
     * Path most recently chosen by playVideoAt, playAudioAt or the error listener, copied into
     * currentVideoUrl right after.
     */
    private String pendingUrl = "";
    /**
     * Set only when a call paused playback, so the return to idle resumes what the call stopped
     * and leaves a pause made by the user alone.
     */
    boolean pausedByCall = false;
    PhoneStateListener phoneStateListener;
    /**
     * The listener onStartCommand installs. The volume button's listener runs it first, so the
     * window is still sized and the subtitles set up for each video.
     */
    MediaPlayer.OnPreparedListener preparedListener;

    /**
     * Order matters here. timeFormatter, settingsStore and inputSettings must exist before
     * setupViews, which formats times, reads settings and wires the app button, and popupParams
     * and windowManager must exist before setupViews adds the window. The service also goes into
     * the foreground here, before any media starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        timeFormatter = new TimeFormatter();

        // External reference
        serviceInstance = this;

        // Initialize saved settings singleton
        settingsStore = SettingsStore.getInstance(this);

        inputSettings = InputSettings.getInstance(this);
        // Get screen size
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Either way, screenWidth ends up as the longer side and screenHeight as the shorter. A
        // 1080×1920 portrait display gives screenWidth 1920 and screenHeight 1080, the same as in
        // landscape. Fullscreen sizing and the drag limits rely on this.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = wm.getDefaultDisplay().getWidth();
            screenHeight = wm.getDefaultDisplay().getHeight();
        } else {
            screenHeight = wm.getDefaultDisplay().getWidth();
            screenWidth = wm.getDefaultDisplay().getHeight();
        }

        // Create popup controller
        popupController = new PopupController(this);

        // Init popup layout params
        popupParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // The window starts by wrapping its content and is sized in onPrepared. FLAG_NOT_FOCUSABLE
        // lets key input go to whatever is behind it, and FLAG_LAYOUT_NO_LIMITS lets it extend
        // past the screen edges. With CENTER gravity, x and y are offsets from the screen centre,
        // which the drag limits and the zeroing of x and y on resize assume.
        popupParams.gravity = Gravity.CENTER;

        // Create popup
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Inflates the popup, installs every listener and adds the window, so the view fields are
        // set from here on.
        setupViews();

        setupHomeWatcher();

        // Fed from the popup's touch listener; only single-tap confirmation is acted on.
        gestureDetector = new GestureDetector(this, new GestureListener());

        // Goes into the foreground at once. From API 26, createChannel posts under id 2; below it,
        // the notification built here is used under id 600. This local notification hides the
        // field of the same name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setSmallIcon(R.drawable.notification);
            builder.setContentTitle("Video Popup pop_player");
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel();
            } else {
                startForeground(600, notification);
            }
        }

        // Pauses on ringing or an active call and starts playback again on idle. In the audio
        // state (500) it acts on audioPlayer, but only while audioUnsupported is false.
        // Otherwise it acts on videoView. On idle only a pause made by the call is undone, so a
        // pause of the user's stays.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    //Incoming call: Pause music
                    if (playbackState == 500) {
                        if (audioUnsupported != null && !audioUnsupported) {
                            if (audioPlayer != null && audioPlayer.isPlaying()) {
                                pausedByCall = true;
                                audioPlayer.pause();
                            }
                        }

                    } else {
                        if (videoView != null && videoView.isPlaying()) {
                            pausedByCall = true;
                            videoView.pause();
                            playButton.setBackgroundResource(R.drawable.play_1);
                        }
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE && pausedByCall) {
                    //Not in call: Play music
                    pausedByCall = false;
                    if (playbackState != 500) {
                        videoView.start();
                        playButton.setBackgroundResource(R.drawable.pause_1);
                    } else {
                        if (audioUnsupported != null && !audioUnsupported) {
                            if (audioPlayer != null) {
                                audioPlayer.start();
                            }
                        }

                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    //A call is dialing, active or on hold
                    if (playbackState == 500) {
                        if (audioUnsupported != null && !audioUnsupported) {
                            if (audioPlayer != null && audioPlayer.isPlaying()) {
                                pausedByCall = true;
                                audioPlayer.pause();
                            }
                        }
                    } else {
                        if (videoView != null && videoView.isPlaying()) {
                            pausedByCall = true;
                            playButton.setBackgroundResource(R.drawable.play_1);
                            videoView.pause();
                        }
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        // The listener is kept in a field so that onDestroy can unregister it with LISTEN_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Stops the home watcher, the call listener and the progress updater, and releases the audio
     * player. The popup window is removed by the close, minimize and error paths before they stop
     * the service.
     */
    @Override
    public void onDestroy() {
        if (homeWatcher != null) {
            homeWatcher.stopWatch();
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // Ends the self-reposting progress loop so it no longer reads the player or touches views
        // after destruction.
        mainHandler.removeCallbacks(progressRunnable);
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Builds the subtitle choices on the first info event of each player, but only when internal
     * subtitles are enabled, so later events keep the track the user picked. Position 0 of
     * subtitleTrackLabels is always "Disable". selectedSubtitleTrack holds the MediaPlayer track
     * index of the first timed-text track, or stays 0 when there is none. That value decides
     * whether the subtitle button and text are shown.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        // Runs only for a player it has not seen yet, so repeated info events from the same player
        // neither rebuild the list nor override the user's choice.
        if (hasSubtitleTracks && videoPlayer != mp) {
            videoPlayer = mp;

            // Get subtitle tracks
            TrackInfo[] trackInfo = videoPlayer.getTrackInfo();

            boolean selectedFirstTrack = true;
            if (!subtitleTrackLabels.isEmpty()) {
                // Clear before adding
                subtitleTrackLabels.clear();
            }
            selectedSubtitleTrack = 0;
            // Position 0 is the off choice, which the dialog maps to hiding the text view.
            subtitleTrackLabels.add(0, "Disable");

            subtitleTrackOffset = 0;
            // Worked example for tracks [video, audio, timed text]: after index 0 the offset is 1,
            // after index 1 it is 2, and at index 2 the label goes to position 2 - (2 - 1) = 1 as
            // "Track 1". Video is counted after the timed-text check, but a track has one type, so
            // the order within one step does not change the result.
            for (int i = 0; i < trackInfo.length; i++) {
                if (trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    subtitleTrackOffset++;
                }
                if (trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    subtitleTrackLabels.add(i - (subtitleTrackOffset - 1), "Track " + (i - (subtitleTrackOffset - 1)) + " - [" + trackInfo[i].getLanguage() + "]");

                    // Only the first timed-text track is selected on the player; any later ones
                    // are only listed.
                    if (selectedFirstTrack) {
                        // Select first track as default
                        videoPlayer.selectTrack(i);
                        selectedSubtitleTrack = i;
                        selectedFirstTrack = false;
                    }
                }
                if (trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    subtitleTrackOffset++;
                }
            }

            if (selectedSubtitleTrack != 0) {
                subtitleTextView.setVisibility(View.VISIBLE);
                subtitleButton.setVisibility(View.VISIBLE);
            } else {
                subtitleTextView.setVisibility(View.GONE);
                subtitleButton.setVisibility(View.GONE);
            }
        }
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Detaches the .srt view from the old player before a new source is loaded; onPrepared
        // attaches it again.
        if (subtitleView != null) {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
            subtitleView.setPlayer(null);
        }

        // A missing "mode" extra leaves modeName null. Outside the 600 path, the equals calls then
        // throw inside the try blocks, and no source is loaded or started.
        modeName = intent.getStringExtra("mode");
        try {
            // Hides both control bars after 20 s unless a tap restarts the timer.
            hideHandler.postDelayed(hideControlsRunnable, 20000);
        } catch (Exception e) {
        }
        // First pass: pick and load the source. Exceptions are swallowed here, so the second pass
        // still runs.
        try {
            if (playbackState == 600) {
                // backgroundAudio holds the background-playing setting. When it was on,
                // minimize removed the popup and kept playing through audioPlayer, so restoring
                // re-adds the window and hands the audio position back to the video. The released
                // audioPlayer cannot be reused, and startAudioPlayback creates a new one.
                if (backgroundAudio) {
                    // Add popup to window manager
                    try {
                        windowManager.addView(popupView, popupParams);
                    } catch (WindowManager.BadTokenException e) {
                        // Tried to show when the application was closed after minimize
                    }

                    // The position must be read before stop and release, after which the player
                    // can no longer be queried.
                    savedPosition = audioPlayer.getCurrentPosition();
                    audioPlayer.stop();
                    audioPlayer.release();
                    if (isMuted) {
                        volumeButton.setBackgroundResource(R.drawable.volume_icon);
                        isMuted = false;
                    }
                    if (isFullscreen) {
                        // Exit fullscreen mode if it was set
                        restoreFromFullscreen();
                    }
                }
                // The 600 path resumes the stored path at savedPosition whether or not background
                // audio was used.
                videoView.setVideoURI(Uri.parse(currentVideoUrl));
                videoView.seekTo(savedPosition);
                playButton.setBackgroundResource(R.drawable.pause_1);
                videoView.start();
                scheduleProgressUpdate();

            } else if (modeName.equals("popup")) {
                // Gallery start: takes the path the gallery last chose; playback starts in the
                // second pass.
                currentUrl = GalleryActivityNew.lastPath;
                currentVideoUrl = currentUrl;
                videoView.setVideoURI(Uri.parse(currentUrl));
            } else {
                // Main-activity start: takes its path and repeat mode; the second pass continues
                // from that activity's player position.
                currentUrl = MainActivity.videoPath;
                currentVideoUrl = currentUrl;
                repeatCounter = intent.getIntExtra("repeatCounter", 0);
                videoView.setVideoURI(Uri.parse(currentUrl));
            }
        } catch (Exception e) {
        }

        // Second pass: start playback. In the 600 path playback already started above, so only the
        // state changes.
        try {
            if (playbackState == 600) {
                // audioUnsupported is true only after background audio failed to start. Clearing
                // it here lets call handling drive audioPlayer again once the setting is re-read.
                if (audioUnsupported != null && audioUnsupported) {
                    backgroundAudio = settingsStore.isBackgroundPlayingPopup();
                    audioUnsupported = false;
                }
                // Moving off 600 means a later start command loads a source normally instead of
                // restoring.
                playbackState = 3;

            } else if (modeName.equals("popup")) {
                videoView.start();
                seekBar.setProgress(0);
                seekBar.setMax(100);
                scheduleProgressUpdate();
            } else {
                // Continues from the position MainActivity.videoView is at, so the popup picks up
                // at the same moment.
                videoView.seekTo(MainActivity.videoView.getCurrentPosition());
                videoView.start();

                seekBar.setProgress(0);
                seekBar.setMax(100);

                scheduleProgressUpdate();
            }
        } catch (Exception e) {
        }

        // Guarded to API 17 and up. Below it onInfo never runs, so embedded tracks are not listed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            videoView.setOnInfoListener(this);

        // Replaced on every start, and the volume button later installs its own listener in its
        // place, which runs this one first.
        videoView.setOnPreparedListener(preparedListener = new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Embedded tracks: the timed-text listener is attached on every prepare, while
                // onInfo builds the track list.
                if (hasSubtitleTracks) {
                    // Button is made visible in the onInfo listener
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        setupTimedText(mp);
                    }
                }
                if (subtitlesEnabled) {
                    // Load subtitle file and setup its view
                    if (currentVideoUrl != null) {
                        // When a .srt sits beside the video it is attached to the new player.
                        // Otherwise the view is cleared, hidden and given a null source.
                        if (PopupHelper.fileExists(subtitlePathFor(currentVideoUrl))) {
                            subtitleView.setVisibility(View.VISIBLE);
                            subtitleView.setPlayer(mp);
                            try {
                                subtitleView.setSubSource(subtitlePathFor(currentVideoUrl), "application/x-subrip");
                            } catch (Throwable error) {
                                error.printStackTrace();
                            }
                        } else {
                            subtitleView.setText("");
                            subtitleView.setVisibility(View.GONE);
                            subtitleView.setPlayer(mp);
                            try {
                                subtitleView.setSubSource(null, "application/x-subrip");
                            } catch (Throwable error) {
                                error.printStackTrace();
                            }
                        }
                    }
                }
                // Set sizes with correct aspect ratio
                videoHeight = (mp.getVideoHeight());
                videoWidth = (mp.getVideoWidth());
                // Worked example: a 1920×1080 video gives an aspectRatio of about 1.78, and a
                // 1080×1920 portrait video gives 0.5625.
                aspectRatio = (float) videoWidth / videoHeight;
                // Fullscreen fits the shorter screen side first, then clamps to the longer one.
                // With screenHeight 1080 and screenWidth 1920, a 0.5625 portrait video gets
                // 607×1080, and a 2.39 video starts at 2581 wide and is clamped to 1920×803.
                if (isFullscreen) {
                    // Maximize the popup in fullscreen mode
                    popupParams.x = 0;
                    popupParams.y = 0;
                    popupParams.gravity = Gravity.CENTER;
                    popupParams.height = screenHeight;
                    popupParams.width = (int) (popupParams.height * aspectRatio);
                    if (popupParams.width > screenWidth) {
                        popupParams.width = screenWidth;
                        popupParams.height = (int) (popupParams.width / aspectRatio);
                    }
                    videoView.setDimensions(popupParams.width, popupParams.height);
                    fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                    windowManager.updateViewLayout(popupView, popupParams);
                } else {
                    // Normal size: the width comes from PopupHelper in dp, popupHeight for
                    // portrait video and popupWidth otherwise, and the height follows from the
                    // ratio. restoreFromFullscreen uses the same rule.
                    if (videoHeight > videoWidth) {
                        // In case its portrait sized, limit by height
                        popupParams.width = dpToPx(PopupHelper.popupHeight);
                        popupParams.height = (int) (popupParams.width / aspectRatio);
                        videoView.setDimensions(popupParams.width, popupParams.height);
                        windowManager.updateViewLayout(popupView, popupParams);
                    } else {
                        // In case it's landscape sized, limit by width
                        popupParams.width = dpToPx(PopupHelper.popupWidth);
                        popupParams.height = (int) (popupParams.width / aspectRatio);
                        videoView.setDimensions(popupParams.width, popupParams.height);
                        windowManager.updateViewLayout(popupView, popupParams);
                    }
                }
                // Each prepare starts unmuted here. Once the volume button has installed its own
                // listener, that listener runs this one first and then applies isMuted again.
                volumeButton.setBackgroundResource(R.drawable.volume_icon);
                mp.setVolume(100, 100);
                // The controls are shown again after each load, since next, previous and scaling
                // hide them.
                bottomLayout.setVisibility(View.VISIBLE);
                upLayout.setVisibility(View.VISIBLE);
            }
        });

        updateRepeatIcon();

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Single taps toggle the control bars; the double-tap override only defers to the base class.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Restarts the 20 s auto-hide from this tap. Removing first keeps a single pending
            // hide instead of one per tap.
            hideHandler.removeCallbacks(hideControlsRunnable);
            hideHandler.postDelayed(hideControlsRunnable, 20000);

            toggleControls();
            return true;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * Stops the loop so it does not move the thumb under the user's finger.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mainHandler.removeCallbacks(progressRunnable);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removes any posts again before seeking, then restarts the loop, so a drag leaves a
        // single refresh chain running. timeFormatter.scaleValue scales the 0–100 progress to a
        // millisecond position against the current duration.
        mainHandler.removeCallbacks(progressRunnable);
        videoView.seekTo(timeFormatter.scaleValue(seekBar.getProgress(), videoView.getDuration()));
        scheduleProgressUpdate();
    }

    /**
     * Pinch-resizes the window. onScaleBegin records the video view's size, and each onScale
     * multiplies it by the factor since the previous event, so the running values follow the whole
     * gesture.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        /**
         * The size of the video while scaling
         */
        private int startWidth, startHeight;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Truncating to int at each step rounds down every time; for example, a factor of 0.99
            // on 500 px gives 495.
            startWidth = (int) (startWidth * detector.getScaleFactor());
            startHeight = (int) (startHeight * detector.getScaleFactor());

            bottomLayout.setVisibility(View.GONE);
            upLayout.setVisibility(View.GONE);
            // Maximum to minimum size
            if (videoHeight > videoWidth) {
                // The window follows the gesture only while its width stays above the normal popup
                // width and its height stays below screenWidth, the longer screen side. Outside
                // those bounds the last accepted size stays, but startWidth and startHeight keep
                // changing, so moving back inside resumes resizing.
                if (startWidth > dpToPx(PopupHelper.popupHeight) && startHeight < screenWidth) {
                    popupParams.width = startWidth;
                    popupParams.height = startHeight;
                    videoView.setDimensions(popupParams.width, popupParams.height);
                    // The frame's layout params are replaced as well, so the frame and not only
                    // the video matches the new size.
                    videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(popupParams.width,
                            popupParams.height));
                    videoFrame.requestLayout();
                    videoFrame.invalidate();
                    windowManager.updateViewLayout(popupView, popupParams);

                }
            } else {
                if (startWidth > dpToPx(PopupHelper.popupWidth) && startHeight < screenWidth) {
                    popupParams.width = startWidth;
                    popupParams.height = startHeight;
                    videoView.setDimensions(popupParams.width, popupParams.height);
                    videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(popupParams.width,
                            popupParams.height));
                    videoFrame.requestLayout();
                    videoFrame.invalidate();
                    windowManager.updateViewLayout(popupView, popupParams);
                }
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The frame goes transparent and both bars hide for the whole pinch; they come back
            // with a tap or the next prepare.
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            bottomLayout.setVisibility(View.GONE);
            upLayout.setVisibility(View.GONE);
            startWidth = videoView.getWidth();
            startHeight = videoView.getHeight();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Loads videoList item i and plays it from the start. Resetting errorRetryFlag stops the
     * backward button from stepping back an extra item. i must be a valid index, or get throws.
     */
    private void playVideoAt(int i) {
        pendingUrl = VideoGridAdapter.videoList.get(i).path;
        currentIndex = i;
        currentVideoUrl = pendingUrl;
        errorRetryFlag = 1;
        videoView.setVideoURI(Uri.parse(pendingUrl));
        seekBar.setProgress(0);
        seekBar.setMax(100);
        videoView.start();
        scheduleProgressUpdate();
        playButton.setBackgroundResource(R.drawable.pause_1);
    }

    /**
     * Reuses audioPlayer through reset(). Prepare failures are only logged, and if start() leaves
     * it not playing, the format is treated as unsupported: audioUnsupported is set, a reopen
     * notification is posted and the service stops.
     */
    private void playAudioAt(int position) {
        pendingUrl = VideoGridAdapter.videoList.get(position).path;
        currentIndex = position;
        currentVideoUrl = pendingUrl;
        try {
            // reset returns the player to the idle state, the only state in which setDataSource is
            // accepted, so the same player can take the next item.
            audioPlayer.reset();
            audioPlayer.setDataSource(currentVideoUrl);
            audioPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // start runs even when prepare failed; the isPlaying check after it decides between
        // continuing and giving up.
        audioPlayer.start();
        if (audioPlayer.isPlaying()) {
            try {
                if (isMuted) {
                    audioPlayer.setVolume(0, 0);
                }
            } catch (Exception e) {
            }
            // Keeps the service in the foreground while only audio plays.
            startForegroundNotification(33);//Only in case of audio
        } else {
            audioUnsupported = true;
            showBackgroundNotification(1);
            Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
            serviceInstance = null;
            stopSelf();
        }
    }

    /**
     * Cycles 0 → 1 → 2 → 0 and leaves any other value as it is; the caller refreshes the icon
     * afterwards.
     */
    private void cycleRepeatMode() {
        if (repeatCounter == 0)//go to repeat one
        {
            repeatCounter = 1;
        } else if (repeatCounter == 1)//go to repeat list
        {
            repeatCounter = 2;
        } else if (repeatCounter == 2)//go to pause
        {
            repeatCounter = 0;
        }
        Log.e("DefaultServ", "repeatCounter==" + repeatCounter);
    }

    /**
     * Pressing home leaves fullscreen mode, except in the background audio state.
     */
    private void setupHomeWatcher() {
        homeWatcher = new HomeKeyWatcher(this);
        homeWatcher.setOnHomePressedListener(new HomePressedListener() {

            @Override
            public void onHomePressed() {
                if (playbackState != 500) {
                    restoreFromFullscreen();
                }

            }

            @Override
            public void onHomeLongPressed() {

            }
        });
        // onDestroy stops the watch again.
        homeWatcher.startWatch();
    }

    /**
     * Values other than 0, 1 and 2 leave the icon unchanged. It is called on each start command,
     * so the icon matches a repeat mode passed in the intent.
     */
    private void updateRepeatIcon() {
        if (repeatCounter == 0) {
            repeatButton.setBackgroundResource(R.drawable.popup_pause_one);
        } else if (repeatCounter == 1) {
            repeatButton.setBackgroundResource(R.drawable.popup_reapeat_one);
        } else if (repeatCounter == 2) {
            repeatButton.setBackgroundResource(R.drawable.popup_reapeat_list);
        }
    }

    /**
     * Later setters override earlier ones, so the shown title is "App is running in background"
     * with the notification drawable as its icon. The content intent opens StartService3, which
     * restores the popup.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createOreoChannel(int id) {
        String NOTIFICATION_CHANNEL_ID = "com.example.simpleapp";
        String channelName = "My Background Service";
        // A channel with IMPORTANCE_NONE. Creating it again on later calls with the same id does
        // not add a second channel.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        builder.setOngoing(true);
        builder.setSmallIcon(R.mipmap.icon128);
        builder.setContentTitle("Video Popup Player");
        builder.setContentText(new File(currentVideoUrl).getName());
        builder.setContentInfo("Notification!");
        builder.setWhen(System.currentTimeMillis());
        // Request code 5 and the StartService3 target match the PendingIntent in
        // startForegroundNotification, so both resolve to the same pending intent.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        serv3.this,
                        5,
                        new Intent(this, StartService3.class),
                        0
                );
        builder.setContentIntent(resultPendingIntent);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.notification);
        builder.setContentTitle("App is running in background");
        builder.setPriority(NotificationManager.IMPORTANCE_MIN);
        builder.setCategory(Notification.CATEGORY_SERVICE);

        // The caller's id is used, and this replaces any earlier foreground notification of this
        // service.
        startForeground(id, builder.build());

    }

    /**
     * Called from onCreate on API 26 and up: creates a minimum-importance channel named after the
     * package, then calls startForeground under id 2, so the service is in the foreground before
     * playback starts.
     */
    private void createChannel() {

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String name = "Popup Video Player";
        int importance = NotificationManager.IMPORTANCE_NONE;

        NotificationChannel mChannel = new NotificationChannel(getPackageName(), name, importance);
        mChannel.setLightColor(Color.BLUE);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        mNotificationManager.createNotificationChannel(mChannel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getPackageName());
        builder.setOngoing(true);
        builder.setSmallIcon(R.mipmap.icon128);
        builder.setContentTitle("App is running in background");
        builder.setPriority(NotificationManager.IMPORTANCE_MIN);
        builder.setCategory(Notification.CATEGORY_SERVICE);

        startForeground(2, builder.build());
    }

    /**
     * The first refresh comes 100 ms later, and progressRunnable reposts itself from then on.
     */
    public void scheduleProgressUpdate() {
        mainHandler.postDelayed(progressRunnable, 100);
    }

    /**
     * Posts the reopen notification through notify rather than startForeground, so it stays after
     * the service stops; callers post it just before stopSelf. With FLAG_UPDATE_CURRENT, each post
     * updates one shared pending intent.
     */
    @SuppressLint("WrongConstant")
    protected Notification showBackgroundNotification(int id) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(serv3.this);
        builder.setContentTitle("Video Popup Player");
        builder.setContentText(new File(currentVideoUrl).getName());
        builder.setContentInfo("Notification!");
        builder.setWhen(System.currentTimeMillis());
        PendingIntent resultPendingIntent =

                PendingIntent.getActivity(serv3.this, notificationId, new Intent(serv3.this, StartService3.class), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.notification);
        notification = builder.build();
        // FLAG_AUTO_CANCEL and FLAG_ONGOING_EVENT are added to the built notification on top of
        // the builder's own settings.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notification);

        return notification;
    }

    /**
     * Below API 26, this notification is posted in the foreground under the given id, which
     * callers pass as 33. From API 26 it is built but not posted, and createOreoChannel posts its
     * own notification under the same id.
     */
    protected Notification startForegroundNotification(int id) {

        Intent intent = new Intent(this, StartService3.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Video Popup Player");
        builder.setContentText(new File(currentVideoUrl).getName());
        builder.setContentInfo("Notification!");
        builder.setWhen(System.currentTimeMillis());
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        serv3.this,
                        5,
                        intent,
                        0
                );
        builder.setContentIntent(resultPendingIntent);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.notification);
        notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createOreoChannel(id);
        } else {
            startForeground(id, notification);
        }
        return notification;
    }

    /**
     * Replaces everything after the last dot, so "/videos/clip.mp4" becomes "/videos/clip.srt". A
     * path with no dot makes lastIndexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException. The parameter hides the field of the same name.
     */
    protected String subtitlePathFor(String currentVideoUrl) {
        return currentVideoUrl.substring(0, currentVideoUrl.lastIndexOf(".")) + ".srt";
    }

    /**
     * Attached to each prepared player while embedded subtitles are on. A TimedText with null text
     * clears the line, and a null TimedText leaves the last line shown.
     */
    @SuppressLint("NewApi")
    protected void setupTimedText(MediaPlayer mp) {
        // Add subtitle listener
        mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, TimedText text) {
                if (text != null) {
                    if (text.getText() != null) {
                        subtitleTextView.setText(text.getText());
                    } else {
                        subtitleTextView.setText("");
                    }
                }
            }
        });
    }

    /**
     * Adds 0.5 before truncating so positive values round to the nearest pixel: 101 dp at density
     * 1.5 is 151.5, and adding 0.5 gives 152.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Creates a fresh player on each minimize, since the restore path releases the previous one.
     * It starts at savedPosition. If the video was paused, the player starts and then pauses, so
     * the isPlaying check still shows the format plays while the paused state carries over.
     */
    protected void startAudioPlayback() {
        audioPlayer = new MediaPlayer();
        try {
            audioPlayer.setDataSource(currentVideoUrl);
            audioPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        audioPlayer.seekTo(savedPosition);
        audioPlayer.start();
        if (audioPlayer.isPlaying()) {
            try {
                if (isMuted) {
                    audioPlayer.setVolume(0, 0);
                }
                if (!videoView.isPlaying()) {
                    audioPlayer.pause();
                }
            } catch (Exception e) {
            }
            startForegroundNotification(33);//Only in case of audio

            Toast.makeText(getApplicationContext(), "You can reopen the Popup From Notifications", Toast.LENGTH_LONG).show();

            // Mirrors the video completion listener for audio, with the same skip rule, except
            // that mode 0 leaves the player stopped without changing any icon.
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Worked example with five items: from index 2 with item 3 marked by
                    // isChecked, index 4 plays; from index 3 with item 4 marked, index 0 plays. At
                    // most one marked item is skipped, since index + 2 plays without being
                    // checked.
                    if (repeatCounter == 2) {
                        if (currentIndex < VideoGridAdapter.videoList.size() - 1) {
                            Log.e("GridViewAds", "flag==" + VideoGridAdapter.videoList.get(currentIndex + 1).isChecked() + "and position==" + currentIndex + 1);
                            if (!VideoGridAdapter.videoList.get(currentIndex + 1).isChecked()) {
                                playAudioAt(currentIndex + 1);
                            } else {
                                if (currentIndex < VideoGridAdapter.videoList.size() - 2) {
                                    playAudioAt(currentIndex + 2);
                                } else {
                                    playAudioAt(0);
                                }
                            }
                        } else {
                            playAudioAt(0);
                        }
                    } else if (repeatCounter == 1) {
                        playAudioAt(currentIndex);
                    }
                }
            });

        } else {
            audioUnsupported = true;
            showBackgroundNotification(1);
            Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
            serviceInstance = null;
            stopSelf();
        }
    }

    /**
     * Builds the popup once per service instance: looks up the views, restores or reads the
     * settings, installs every listener and finally adds the window. The listeners close over the
     * fields, so later start commands change their behaviour only through those fields.
     */
    public void setupViews() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.vpop_xml, null);

        // Setup scale detector
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        videoView = (VodView) popupView.findViewById(R.id.videoView);
        seekBar = (SeekBar) popupView.findViewById(R.id.mplayer_seekbar);
        currentPosText = (TextView) popupView.findViewById(R.id.mplayer_curpos);
        maxPosText = (TextView) popupView.findViewById(R.id.mplayer_maxpos);
        repeatButton = (Button) popupView.findViewById(R.id.suffle_btn);
        volumeButton = (Button) popupView.findViewById(R.id.popup_btn);
        playButton = (Button) popupView.findViewById(R.id.play_btn);
        bottomLayout = (LinearLayout) popupView.findViewById(R.id.bottom_layout);
        upLayout = (RelativeLayout) popupView.findViewById(R.id.up_layout);
        forwardButton = (Button) popupView.findViewById(R.id.forword_btn);
        backwardButton = (Button) popupView.findViewById(R.id.backword_btn);
        videoFrame = (RelativeLayout) popupView.findViewById(R.id.video_frame);

        fullscreenButton = (Button) popupView.findViewById(R.id.fullscreenplayer);

        subtitleView = (SubtitleView) popupView.findViewById(R.id.subs_box);
        subtitleTextView = (TextView) popupView.findViewById(R.id.SubtitleTextView);
        subtitleButton = (Button) popupView.findViewById(R.id.subtitle_btn);

        // The service itself handles the bar, so drags reach onStartTrackingTouch and
        // onStopTrackingTouch.
        seekBar.setOnSeekBarChangeListener(serv3.this);
        seekBar.setProgress(0);
        seekBar.setMax(100);

        appButton = (Button) popupView.findViewById(R.id.app);

        long duration = videoView.getDuration();

        currentPosText.setText("" + timeFormatter.formatDuration(videoView.getCurrentPosition()));
        maxPosText.setText("" + timeFormatter.formatDuration(duration));

        // Hides the bars only when both are still shown, so a late timer never brings them back.
        hideControlsRunnable = new Runnable() {
            public void run() {
                if (upLayout.isShown() && bottomLayout.isShown()) {
                    toggleControls();
                }
            }
        };

        // Get fullscreen flag from saved values and settings
        if (playbackState == 600) {
            // The 600 path takes the values minimize saved; otherwise the settings store and the
            // grid's selected position decide. backgroundAudio is read only in the second case, so
            // in the 600 path it keeps its current value, false on a new instance, unless
            // onStartCommand reads it again.
            currentIndex = savedIndex;
            subtitlesEnabled = savedSubsEnabled;
            hasSubtitleTracks = savedPopupSubs;
        } else {
            backgroundAudio = settingsStore.isBackgroundPlayingPopup();
            subtitlesEnabled = settingsStore.isSubtitle();
            currentIndex = VideoGridAdapter.selectedPosition;
            hasSubtitleTracks = settingsStore.isInternalSubtitle();
        }

        // Set visibility to subtitle view
        if (subtitlesEnabled) {
            // This only shows the view; onPrepared sets which file it displays.
            subtitleView.setVisibility(View.VISIBLE);
        }

        // In fullscreen mode a click returns to the normal popup size
        fullscreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFullscreen) {
                    restoreFromFullscreen();
                } else {
                    // Outside fullscreen mode, this opens the main activity, disables and dims every
                    // control, and polls every 100 ms on a worker thread until the app is no
                    // longer in the foreground. It then enters fullscreen mode on the main looper.
                    // minimizeButton and closeButton are assigned later in setupViews, but always
                    // before any click can arrive.
                    PopupHelper.launchMainActivity(serviceInstance);
                    Toast.makeText(getApplicationContext(), getString(R.string.LandScapeToPortrait), Toast.LENGTH_LONG).show();


                    fullscreenButton.setClickable(false);
                    appButton.setClickable(false);
                    minimizeButton.setClickable(false);
                    backwardButton.setClickable(false);
                    forwardButton.setClickable(false);
                    playButton.setClickable(false);
                    repeatButton.setClickable(false);
                    volumeButton.setClickable(false);
                    closeButton.setClickable(false);

                    fullscreenButton.setAlpha(0.5f);
                    appButton.setAlpha(0.5f);
                    minimizeButton.setAlpha(0.5f);
                    backwardButton.setAlpha(0.5f);
                    forwardButton.setAlpha(0.5f);
                    playButton.setAlpha(0.5f);
                    repeatButton.setAlpha(0.5f);
                    volumeButton.setAlpha(0.5f);
                    closeButton.setAlpha(0.5f);

                    // The polling loop runs while this is true. restoreFromFullscreen clears it to cancel
                    // a pending transition.
                    threadRunning = true;
                    // Wait until the app leaves the foreground, then maximize the popup
                    launchThread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            while (threadRunning) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Enters fullscreen on the first poll at which
                                // PopupHelper.isAppInBackground returns false. The sleep comes
                                // first, so the earliest check is 100 ms after the click; an
                                // interrupt is only printed and the loop goes on.
                                if (!PopupHelper.isAppInBackground(getApplicationContext())) {
                                    // Views and the window manager are touched on the main looper
                                    // rather than on this worker thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @SuppressLint("NewApi")
                                        @Override
                                        public void run() {

                                            isFullscreen = true;
                                            popupController.enterFullscreen();
                                            videoFrame.setBackgroundResource(R.color.popup_background_transparent);


                                            // Maximize the popup in fullscreen mode
                                            popupParams.x = 0;
                                            popupParams.y = 0;
                                            popupParams.gravity = Gravity.CENTER;
                                            // Same fit as the fullscreen branch of onPrepared,
                                            // using the aspectRatio of the current video.
                                            popupParams.height = screenHeight;
                                            popupParams.width = (int) (popupParams.height * aspectRatio);
                                            if (popupParams.width > screenWidth) {
                                                popupParams.width = screenWidth;
                                                popupParams.height = (int) (popupParams.width / aspectRatio);
                                            }

                                            fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                                            windowManager.updateViewLayout(popupView, popupParams);
                                            videoView.setDimensions(popupParams.width, popupParams.height);
                                            fullscreenButton.setClickable(true);
                                            appButton.setClickable(true);
                                            minimizeButton.setClickable(true);
                                            backwardButton.setClickable(true);
                                            forwardButton.setClickable(true);
                                            playButton.setClickable(true);
                                            repeatButton.setClickable(true);
                                            volumeButton.setClickable(true);
                                            closeButton.setClickable(true);

                                            fullscreenButton.setAlpha(1f);
                                            appButton.setAlpha(1f);
                                            minimizeButton.setAlpha(1f);
                                            backwardButton.setAlpha(1f);
                                            forwardButton.setAlpha(1f);
                                            playButton.setAlpha(1f);
                                            repeatButton.setAlpha(1f);
                                            volumeButton.setAlpha(1f);
                                            closeButton.setAlpha(1f);

                                        }
                                    });

                                    // Stops after one post, so the transition is queued only once.
                                    threadRunning = false;
                                    break;
                                }
                            }
                        }

                    });
                    launchThread.start();
                }

            }
        });

        // Hides the bars and detaches .srt subtitles before loading the next item. Worked example
        // with five items: from 1 with item 2 unmarked, item 2 plays; with item 2 marked, item 3
        // plays; from 3 with item 4 marked, or from 4, the toast appears and item 0 plays.
        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bottomLayout.setVisibility(View.GONE);
                upLayout.setVisibility(View.GONE);

                if (subtitleView != null) {
                    subtitleView.setText("");
                    subtitleView.setVisibility(View.GONE);
                    subtitleView.setPlayer(null);
                }

                if (currentIndex < VideoGridAdapter.videoList.size() - 1) {
                    Log.e("GridViewAds", "flag==" + VideoGridAdapter.videoList.get(currentIndex + 1).isChecked() + "and position==" + currentIndex + 1);
                    if (!VideoGridAdapter.videoList.get(currentIndex + 1).isChecked()) {
                        playVideoAt(currentIndex + 1);
                    } else {
                        if (currentIndex < VideoGridAdapter.videoList.size() - 2) {
                            playVideoAt(currentIndex + 2);
                        } else {
                            Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_LONG).show();
                            playVideoAt(0);
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_LONG).show();
                    playVideoAt(0);
                }

            }
        });

        // Mirror of the forward button going down the list, wrapping from the start to the end
        // with a "Last Video of Folder" toast.
        backwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bottomLayout.setVisibility(View.GONE);
                upLayout.setVisibility(View.GONE);

                if (subtitleView != null) {
                    subtitleView.setText("");
                    subtitleView.setVisibility(View.GONE);
                    subtitleView.setPlayer(null);
                }


                // After the error listener has advanced currentIndex, this steps back once first
                // so that "previous" is relative to the item that failed. A failure at 4 moves the
                // index to 5, and this press then plays 3 if it is unmarked. The press calls
                // playVideoAt, which clears the flag, so this happens only once.
                if (errorRetryFlag == 2) {
                    currentIndex--;
                }
                // At 0 or below it wraps to the last item, or to the one before it when the last
                // item is marked.
                if (currentIndex <= 0) {
                    Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_LONG).show();
                    if (VideoGridAdapter.videoList.get(VideoGridAdapter.videoList.size() - 1).isChecked()) {
                        playVideoAt(VideoGridAdapter.videoList.size() - 2);
                    } else {
                        playVideoAt(VideoGridAdapter.videoList.size() - 1);
                    }

                } else {
                    if (!VideoGridAdapter.videoList.get(currentIndex - 1).isChecked()) {
                        playVideoAt(currentIndex - 1);
                    } else {
                        if (currentIndex > 1) {
                            playVideoAt(currentIndex - 2);
                        } else {
                            Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_LONG).show();
                            playVideoAt(VideoGridAdapter.videoList.size() - 1);
                        }
                    }
                }

            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cycleRepeatMode();
                updateRepeatIcon();
            }
        });


        // Returning true marks the error as handled, so VideoView shows no error dialog and does
        // not fall through to the completion listener. A 1080-high video is retried once at the
        // same index: the height is cleared, so a second failure moves on. Otherwise playback
        // moves to the next item without checking isChecked, and at the end of the list the popup
        // is removed and the service stops. errorRetryFlag = 2 tells the backward button that
        // currentIndex has been advanced; playVideoAt clears it.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The retry clears videoHeight before reloading the same index, so a second
                // failure takes the next branch; a successful prepare sets the height again.
                if (videoHeight == 1080) {
                    videoHeight = 0;
                    try {
                        pendingUrl = VideoGridAdapter.videoList.get(currentIndex).path;
                        Uri videoUri = Uri.parse(pendingUrl);
                        currentVideoUrl = pendingUrl;
                        videoView.setVideoURI(videoUri);
                        seekBar.setProgress(0);
                        seekBar.setMax(100);
                        videoView.start();
                        scheduleProgressUpdate();
                    } catch (Exception e) {
                    }
                } else if (currentIndex < VideoGridAdapter.videoList.size() - 1) {
                    try {
                        pendingUrl = VideoGridAdapter.videoList.get(currentIndex + 1).path;
                        currentIndex = currentIndex + 1;
                        errorRetryFlag = 2;
                        Uri videoUri = Uri.parse(pendingUrl);
                        currentVideoUrl = pendingUrl;
                        videoView.setVideoURI(videoUri);
                        seekBar.setProgress(0);
                        seekBar.setMax(100);
                        videoView.start();
                        scheduleProgressUpdate();
                    } catch (Exception e) {
                    }
                } else {

                    // End of the list: clears the path, stops the service and removes the window.
                    // This path posts no notification and saves no state.
                    currentVideoUrl = null;
                    stopSelf();
                    serviceInstance = null;
                    windowManager.removeView(popupView);

                }
                return true;
            }
        });

        // Lists subtitleTrackLabels with the current track checked at position
        // selectedSubtitleTrack - (subtitleTrackOffset - 1), using the offset left at the end of
        // onInfo's loop. For [video, audio, timed text] the offset is 2, so track 2 shows as
        // position 1, and picking position 1 selects track (2 - 1) + 1 = 2.
        subtitleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder trackDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getApplicationContext(), R.style.AlertDialogCustom));
                trackDialogBuilder.setTitle("Subtitle track");
                String[] items = new String[subtitleTrackLabels.size()];
                items = subtitleTrackLabels.toArray(items);
                trackDialogBuilder.setSingleChoiceItems(items, selectedSubtitleTrack - (subtitleTrackOffset - 1), new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int item) {
                        // Choosing Disable stores offset - 1 and only hides the text view; the
                        // player keeps its selected track.
                        selectedSubtitleTrack = (subtitleTrackOffset - 1) + item;
                        if (item == 0) {
                            subtitleTextView.setVisibility(View.GONE);
                        } else {
                            subtitleTextView.setVisibility(View.VISIBLE);
                            videoPlayer.selectTrack((subtitleTrackOffset - 1) + item);
                        }
                        dialog.dismiss();
                    }
                });

                AlertDialog trackDialog = trackDialogBuilder.create();
                Window window = trackDialog.getWindow();
                // A service has no activity window, so the dialog is given a system alert window
                // type so that it can show over other apps.
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                trackDialog.setCanceledOnTouchOutside(true);
                trackDialog.show();

            }
        });

        // Mode 2 advances with the same single-skip rule as the forward button, without toasts,
        // and wraps to 0; mode 1 replays; mode 0 leaves playback stopped and shows the play icon.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (repeatCounter == 2) {
                    if (currentIndex < VideoGridAdapter.videoList.size() - 1) {
                        Log.e("GridViewAds", "flag==" + VideoGridAdapter.videoList.get(currentIndex + 1).isChecked() + "and position==" + currentIndex + 1);
                        if (!VideoGridAdapter.videoList.get(currentIndex + 1).isChecked()) {
                            playVideoAt(currentIndex + 1);
                        } else {
                            if (currentIndex < VideoGridAdapter.videoList.size() - 2) {
                                playVideoAt(currentIndex + 2);
                            } else {
                                playVideoAt(0);
                            }
                        }
                    } else {
                        playVideoAt(0);
                    }
                } else if (repeatCounter == 1) {
                    playVideoAt(currentIndex);
                } else {
                    playButton.setBackgroundResource(R.drawable.play_1);
                }
            }
        });

        // Opens the gallery as a new task with the input flag, input type and popup-mode extras.
        // From API 23 the overlay permission is checked first, and without it a dialog is shown
        // instead.
        appButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // Earlier version
                    galleryIntent = new Intent(serv3.this, GalleryActivityNew.class);
                    galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    galleryIntent.putExtra("flag", inputSettings.getFlag());
                    galleryIntent.putExtra("inputType", inputSettings.getInputType());
                    galleryIntent.putExtra("fullscreenmode", "popumode");
                    startActivity(galleryIntent);
                } else {
                    if (Settings.canDrawOverlays(serv3.this)) {
                        galleryIntent = new Intent(serv3.this, GalleryActivityNew.class);
                        galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        galleryIntent.putExtra("flag", inputSettings.getFlag());
                        galleryIntent.putExtra("inputType", inputSettings.getInputType());
                        galleryIntent.putExtra("fullscreenmode", "popumode");
                        startActivity(galleryIntent);
                    } else {
                        showPermissionDialog(serv3.this, "Permission needed", getString(R.string.System_permission_dialog_message));
                    }
                }
            }
        });

        // Reloads the current URI at the current position so the mute change can be applied to the
        // new player in onPrepared. volumeChangePending tells a toggle apart from later prepares.
        // Installing PreparedListener replaces the one from onStartCommand, which it runs first,
        // so from then on every prepare, including next and previous, sizes the window and then
        // reapplies isMuted instead of resetting to unmuted.
        volumeButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                // Set before the reload so that the next prepare toggles the mute state instead of
                // reapplying it.
                volumeChangePending = true;
                try {
                    int position = videoView.getCurrentPosition();

                    Uri videoUri = Uri.parse(currentVideoUrl);

                    // Detaching the .srt view first keeps it off the old player; PreparedListener
                    // attaches it to the new one.
                    if (subtitleView != null) {
                        subtitleView.setPlayer(null);
                    }
                    videoView.setVideoURI(videoUri);
                    videoView.seekTo(position);
                    playButton.setBackgroundResource(R.drawable.pause_1);
                    videoView.start();
                } catch (Exception e) {

                }

                // A new listener is installed on each click; it holds no state, so each one
                // behaves the same.
                videoView.setOnPreparedListener(new PreparedListener());
            }

            class PreparedListener implements MediaPlayer.OnPreparedListener {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    preparedListener.onPrepared(mp);

                    if (subtitlesEnabled) {
                        // Load subtitle file and setup its view
                        if (currentVideoUrl != null) {
                            if (PopupHelper.fileExists(subtitlePathFor(currentVideoUrl))) {
                                subtitleView.setVisibility(View.VISIBLE);
                                subtitleView.setPlayer(mp);
                                try {
                                    subtitleView.setSubSource(subtitlePathFor(currentVideoUrl), "application/x-subrip");
                                } catch (Throwable error) {
                                    error.printStackTrace();
                                }
                            } else {
                                subtitleView.setText("");
                                subtitleView.setVisibility(View.GONE);
                                subtitleView.setPlayer(mp);
                                try {
                                    subtitleView.setSubSource(null, "application/x-subrip");
                                } catch (Throwable error) {
                                    error.printStackTrace();
                                }
                            }
                        }
                    }
                    // Worked example: pressing while unmuted, so isMuted is false, mutes the new
                    // player, changes the icon and sets isMuted to true. Any later prepare takes
                    // the else branch and keeps that state.
                    if (volumeChangePending) {// toggle mute
                        volumeChangePending = false;
                        if (isMuted) {
                            volumeButton.setBackgroundResource(R.drawable.volume_icon);
                            mp.setVolume(100, 100);
                            isMuted = false;

                        } else {
                            mp.setVolume(0, 0);
                            volumeButton.setBackgroundResource(R.drawable.mute_blue_60);
                            isMuted = true;

                        }
                    } else {// follow previous behaviour
                        if (isMuted) {
                            mp.setVolume(0, 0);
                            volumeButton.setBackgroundResource(R.drawable.mute_blue_60);

                        } else {
                            volumeButton.setBackgroundResource(R.drawable.volume_icon);
                            mp.setVolume(100, 100);
                        }
                    }


                }

            }

        });

        // Toggles on the player's own state, so the icon follows whatever started or paused
        // playback last.
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    playButton.setBackgroundResource(R.drawable.play_1);
                    videoView.pause();
                } else {
                    playButton.setBackgroundResource(R.drawable.pause_1);
                    videoView.start();
                }
            }
        });

        minimizeButton = (Button) popupView.findViewById(R.id.minimize);

        closeButton = (Button) popupView.findViewById(R.id.cross);
        // minimize button click behaviour
        minimizeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancels the pending auto-hide, since the window is about to go.
                hideHandler.removeCallbacks(hideControlsRunnable);
                try {
                    if (isFullscreen) {
                        popupController.exitFullscreen();
                    }
                    // The position is taken before the state change, so background audio or a
                    // later restore starts at the same point.
                    savedPosition = videoView.getCurrentPosition();

                    playbackState = 500;

                    // Save for restoring the popup later
                    savedIndex = currentIndex;
                    savedSubsEnabled = subtitlesEnabled;
                    savedPopupSubs = hasSubtitleTracks;

                    // Detach subtitle observer
                    if (subtitleView != null) {
                        subtitleView.setPlayer(null);
                    }
                    // Continue as background audio if enabled
                    if (backgroundAudio) {
                        // The window is removed before audio starts. If startAudioPlayback gives
                        // up, it posts its own reopen notification and stops the service.
                        windowManager.removeView(popupView);
                        startAudioPlayback();
                    } else {
                        Toast.makeText(getApplicationContext(), "You can reopen the Popup From Notifications", Toast.LENGTH_LONG).show();
                        // The reopen notification comes first, then the window is removed and the
                        // service stops; the notification stays after the service is gone. If any
                        // step throws, the rest of this block is skipped.
                        showBackgroundNotification(1);
                        windowManager.removeView(popupView);
                        serviceInstance = null;
                        stopSelf();
                    }
                } catch (Exception e) {
                }

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideHandler.removeCallbacks(hideControlsRunnable);

                try {
                    // Exit fullscreen mode
                    if (isFullscreen) {
                        popupController.exitFullscreen();
                    }

                    // Detach subtitle observer
                    if (subtitleView != null) {
                        subtitleView.setPlayer(null);
                    }

                    // The gallery's static popup fields are reset before the window is removed. A
                    // throw anywhere in this block is swallowed and skips the remaining steps,
                    // stopSelf included.
                    GalleryActivityNew.thirdPopupNext = true;

                    // Clear preserved url
                    currentVideoUrl = null;

                    GalleryActivityNew.thirdPopupStarted = 0;
                    GalleryActivityNew.popupCount--;
                    // Remove from window manager
                    windowManager.removeView(popupView);
                    // Reset serviceInstance to null as it is no more available
                    serviceInstance = null;
                    // and service too
                    stopSelf();
                } catch (Exception e) {
                }
            }
        });

        // Cleared each time a popup is built; the close button sets the third one back to true.
        GalleryActivityNew.firstPopupNext = false;
        GalleryActivityNew.secondPopupNext = false;
        GalleryActivityNew.thirdPopupNext = false;
        // Behaviour on dragging the popup
        popupView.setOnTouchListener(new View.OnTouchListener() {

            // The same object as popupParams, so a drag moves the same window the sizing code
            // updates, and sizing sets x and y back to 0.
            WindowManager.LayoutParams touchParams = popupParams;
            double startX, startY, downRawX, downRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Scale picker changes size of popup
                scaleDetector.onTouchEvent(event);
                // Both detectors see every event before the drag logic, so taps and pinches work
                // alongside moving.
                gestureDetector.onTouchEvent(event);
                int eventaction = event.getAction();
                switch (eventaction) {
                    case MotionEvent.ACTION_DOWN:
                        // Save starting coordinates
                        startX = touchParams.x;
                        startY = touchParams.y;
                        // Save down point
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves by the finger's raw screen delta since ACTION_DOWN, starting from
                        // where the window was then.
                        touchParams.x = (int) (startX + (event.getRawX() - downRawX));
                        touchParams.y = (int) (startY + (event.getRawY() - downRawY));

                        // limit window inside screen
                        if (isFullscreen) {
                            // Keeps the centre offset within half the screen in each direction. In
                            // fullscreen, with screenWidth 1920 and screenHeight 1080, x stays
                            // within ±960 and y within ±540; at normal size the two limits swap,
                            // giving x ±540 and y ±960.
                            if (touchParams.y > screenHeight / 2) {
                                touchParams.y = screenHeight / 2;
                            }
                            if (touchParams.y < -screenHeight / 2) {
                                touchParams.y = -screenHeight / 2;
                            }
                            if (touchParams.x > screenWidth / 2) {
                                touchParams.x = screenWidth / 2;
                            }
                            if (touchParams.x < -screenWidth / 2) {
                                touchParams.x = -screenWidth / 2;
                            }
                        } else {
                            if (touchParams.y > screenWidth / 2) {
                                touchParams.y = screenWidth / 2;
                            }
                            if (touchParams.y < -screenWidth / 2) {
                                touchParams.y = -screenWidth / 2;
                            }
                            if (touchParams.x > screenHeight / 2) {
                                touchParams.x = screenHeight / 2;
                            }
                            if (touchParams.x < -screenHeight / 2) {
                                touchParams.x = -screenHeight / 2;
                            }
                        }
                        windowManager.updateViewLayout(popupView, touchParams);
                        break;
                }
                // Returning false leaves the event unconsumed for the view's own handling.
                return false;
            }

        });

        // An addView failure, such as a missing overlay permission, is swallowed, which leaves the
        // service running without a window.
        try {
            // Add to window manager
            windowManager.addView(popupView, popupParams);
        } catch (Exception e) {
        }
    }

    /**
     * In fullscreen mode, shrinks the window back to the normal popup size. Otherwise it cancels a
     * pending fullscreen transition and re-enables the controls that the fullscreen click
     * disabled. updateViewLayout throws IllegalArgumentException when the view is not attached,
     * for example after minimize, which is why it is caught.
     */
    @SuppressLint("NewApi")
    public void restoreFromFullscreen() {

        if (isFullscreen) {
            isFullscreen = false;
            popupController.exitFullscreen();
            // Make the frame transparent
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);

            // Portrait sized video, limit by height
            if (videoHeight > videoWidth) {
                popupParams.x = 0;
                popupParams.y = 0;
                popupParams.gravity = Gravity.CENTER;
                // Same size rule as the normal branch of onPrepared, with the window recentred at
                // x = 0, y = 0.
                popupParams.width = dpToPx(PopupHelper.popupHeight);
                popupParams.height = (int) (popupParams.width / aspectRatio);
                videoView.setDimensions(popupParams.width, popupParams.height);

                try {
                    windowManager.updateViewLayout(popupView, popupParams);
                } catch (IllegalArgumentException e) {
                }
            } else {
                // Landscape sized video, limit by width
                popupParams.x = 0;
                popupParams.y = 0;
                popupParams.gravity = Gravity.CENTER;
                popupParams.width = dpToPx(PopupHelper.popupWidth);
                popupParams.height = (int) (popupParams.width / aspectRatio);
                videoView.setDimensions(popupParams.width, popupParams.height);
                try {
                    windowManager.updateViewLayout(popupView, popupParams);
                } catch (IllegalArgumentException e) {
                }
            }
        } else {
            fullscreenButton.setClickable(true);
            appButton.setClickable(true);
            minimizeButton.setClickable(true);
            backwardButton.setClickable(true);
            forwardButton.setClickable(true);
            playButton.setClickable(true);
            repeatButton.setClickable(true);
            volumeButton.setClickable(true);
            closeButton.setClickable(true);

            fullscreenButton.setAlpha(1f);
            appButton.setAlpha(1f);
            minimizeButton.setAlpha(1f);
            backwardButton.setAlpha(1f);
            forwardButton.setAlpha(1f);
            playButton.setAlpha(1f);
            repeatButton.setAlpha(1f);
            volumeButton.setAlpha(1f);
            closeButton.setAlpha(1f);

            if (launchThread != null) {
                if (launchThread.isAlive()) {
                    // Only stops a thread that is still polling; a main-looper post it has already
                    // queued still runs and enters fullscreen.
                    threadRunning = false;
                }
            }
        }

    }

    /**
     * isShown also needs every ancestor visible and the window attached, so while the bars are
     * hidden or the window is detached this takes the show branch.
     */
    public void toggleControls() {
        if (upLayout.isShown() && bottomLayout.isShown()) {
            upLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);

        } else {
            // Show
            upLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);

            upLayout.invalidate();
            bottomLayout.invalidate();
        }
    }

    /**
     * Not cancelable, so it closes only through its buttons: "Cancel" on the positive button, and
     * "Open Settings" on the negative button, which calls openSettings. The context is wrapped
     * with MyAlertDialogStyle, and a null title is left out.
     */
    public void showPermissionDialog(Context context, String title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialogStyle));
        if (title != null) builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setNegativeButton("Open Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openSettings();
            }

        });
        builder.setCancelable(false);
        builder.show();
    }

    public void openSettings() {
    }

}
