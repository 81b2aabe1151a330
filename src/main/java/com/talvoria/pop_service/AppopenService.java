/*
 * Runs a floating video player as a service that draws over other apps. onCreate inflates and
 * wires the popup in setupPopupView, adds it through WindowManager, goes foreground and starts
 * listening for call state. onStartCommand either loads Appopen.dataPath or, when playbackMode is
 * 10000, reloads videoPath at savedPosition after tearing down the audio-only player. Its prepared
 * listener then sizes the window from the video's aspect ratio. Minimizing stores position and
 * options in static fields, then either hands sound to a looping MediaPlayer under a foreground
 * notification or posts a notification and stops. Those statics outlive the instance, so the next
 * start restores that state.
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
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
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

import com.talvoria.pop_appopen.Appopen;
import com.talvoria.pop_inputgallary.gallery.VideoGridAdapter;
import com.talvoria.pop_main.FirstScreen;
import com.talvoria.pop_main.HomeKeyWatcher;
import com.talvoria.pop_main.HomePressedListener;
import com.talvoria.pop_main.R;
import com.talvoria.pop_main.SubtitleView;
import com.talvoria.pop_player.PopupController;
import com.talvoria.pop_player.VodView;
import com.talvoria.pop_setting.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Besides the service lifecycle, it receives MediaPlayer info events, which build the subtitle
 * track list, and seek bar callbacks, which seek the video when the thumb is released.
 */
public class AppopenService extends Service implements MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {
    // 9000: the popup was minimized to the background
    public static int playbackMode;
    /**
     * Playback position in milliseconds kept across instances. Minimize writes it and
     * startAudioOnly seeks to it. A mode 10000 start first replaces it with the audio player's
     * position when background audio was on, seeks the video to it, then resets it to 0.
     */
    public static int savedPosition;
    /**
     * Assigned in onCreate from SettingsStore.getInstance. It is read for the background-audio,
     * subtitle and internal-subtitle options.
     */
    public static SettingsStore settings;
    /**
     * Holds the live service from onCreate. It is set to null on the close, error and minimize
     * paths before stopSelf, and is passed to PopupHelper.launchMainActivity by the fullscreen
     * button.
     */
    public static Context serviceContext;
    /**
     * Path of the current video. It is parsed as a URI for the view, used as the audio player's
     * data source, shown as the notification file name and used for the .srt lookup. Close and
     * error set it to null.
     */
    public static String videoPath;
    /**
     * Pixel size reported by the prepared player. Comparing height with width decides whether the
     * popup is sized as portrait or landscape.
     */
    public static int videoHeight;
    public static int videoWidth;
    Button backwardButton;
    Button closeButton;
    /**
     * Loop flag for workerThread. The fullscreen button sets it to true; it is cleared once the
     * thread posts its resize, or by toggleFullScreen while the thread is alive.
     */
    Boolean busy;
    Button appButton;
    MediaPlayer audioPlayer;
    Button playButton;
    MediaPlayer trackPlayer;
    Intent notificationIntent;
    HomeKeyWatcher homeWatcher;
    Notification notification;
    VodView videoView;
    /**
     * Video width divided by height, set on each prepare. Every resize derives one side from the
     * other with it, e.g. 1920x1080 gives about 1.78, so a window 1080 px tall is 1920 px wide.
     */
    float aspectRatio;
    Button forwardButton;
    Button repeatButton;
    Button fullscreenButton;
    Button volumeButton;
    RelativeLayout upperLayout;
    LinearLayout bottomLayout;
    TextView currentTimeText;
    TextView maxTimeText;
    SeekBar progressBar;
    /**
     * Landscape-oriented display size. onCreate swaps the display's width and height when started
     * in portrait, so screenWidth takes the long side either way. For example, a 1080x2340
     * portrait display gives screenWidth 2340 and screenHeight 1080.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Polls for the app leaving the background after the fullscreen button launches the main
     * activity. toggleFullScreen checks isAlive before clearing busy.
     */
    Thread workerThread;
    TimeFormatter timeFormatter;
    Button minimizeButton;
    WindowManager.LayoutParams windowParams;
    RelativeLayout videoFrame;
    Handler uiHandler;
    String currentPath;
    PopupController popupController;
    TextView subtitleText;
    SubtitleView subtitleView;
    /**
     * Static copies written by the minimize button and read back in setupPopupView when
     * playbackMode is 10000, so a reopened popup keeps the same source index and subtitle options.
     */
    static int savedSourceId = 0;
    /**
     * Taken from settings.isInternalSubtitle, or the saved copy. It gates both the timed-text
     * listener and building the embedded track list in onInfo.
     */
    boolean trackSelectionEnabled;
    static boolean savedTrackSelection = false;
    static boolean savedSubtitlesEnabled = false;
    /**
     * Taken from settings.isSubtitle, or the saved copy. When true, each prepare looks for an .srt
     * file beside the video.
     */
    boolean subtitlesEnabled;
    Button subtitleButton;
    /**
     * Number of audio and video tracks counted while building trackLabels. A timed-text track at
     * index i goes to list slot i - (trackOffset - 1), which keeps slot 0 for 'Disable'.
     */
    int trackOffset = 0;
    /**
     * Index, in the player's track array, of the chosen timed-text track; it is 0 when onInfo
     * found none. The dialog maps it back to list slot selectedTrack - (trackOffset - 1).
     */
    int selectedTrack;
    /**
     * Dialog items: slot 0 is 'Disable', followed by one 'Track n - [language]' entry per
     * timed-text track.
     */
    ArrayList<String> trackLabels = new ArrayList<String>();
    private View popupView;
    private WindowManager windowManager;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private Handler hideHandler;
    private Runnable hideControlsTask;
    /**
     * Static flag set when the audio-only player does not start. While it is true, the call
     * listener leaves audioPlayer alone. A mode 10000 start reloads backgroundAudio from settings
     * and clears it.
     */
    static Boolean audioFailed = false;
    /**
     * When true, minimize hands playback to startAudioOnly instead of only posting a notification
     * and stopping.
     */
    boolean backgroundAudio = false;
    private int sourceId = 0;
    /**
     * True while the popup fills the screen. It changes how drags are clamped, how prepare sizes
     * the window and which way toggleFullScreen goes.
     */
    boolean fullScreen = false;
    private Runnable progressUpdater;
    /**
     * Set by the volume button so that the next prepare flips the mute state instead of
     * re-applying it.
     */
    boolean toggleVolumeOnPrepare;

    /**
     * Set when a call paused playback. Going idle resumes playback and clears it, and
     * onStartCommand starts the video if it is still set.
     */
    boolean shouldAutoPlay = false;
    /**
     * Mute state re-applied on every prepare as volume 0 or 100f, with the button icon kept in
     * step.
     */
    public boolean muted = false;
    PhoneStateListener callStateListener;

    /**
     * Both handlers bind to the Looper of the thread that constructs the service, which for
     * Android services is the main thread, so their runnables may touch views.
     */
    public AppopenService() {
        uiHandler = new Handler();
        hideHandler = new Handler();
        // Each run reads duration and position from videoView, updates both time labels and sets
        // the seek bar to a 0 to 100 percentage through timeFormatter. One scheduleProgressUpdate
        // call keeps it running until removeCallbacks. It dereferences timeFormatter, so it must
        // not run before onCreate.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                long totalDuration = videoView.getDuration();
                long currentDuration = videoView.getCurrentPosition();
                String total = timeFormatter.formatDuration(totalDuration);
                maxTimeText.setText(total + "");
                String current = timeFormatter.formatDuration(currentDuration);
                currentTimeText.setText(current + "");
                progressBar.setProgress(timeFormatter.percentOf(currentDuration, totalDuration));

                // Self re-post every 100 ms. onStartTrackingTouch, onStopTrackingTouch and
                // onDestroy stop the loop with removeCallbacks.
                uiHandler.postDelayed(this, 100);
            }
        };
    }

    /**
     * Used both as the PendingIntent request code and as the notification id in showNotification.
     */
    protected int requestCode = 5;
    /**
     * Runs once per instance, before any onStartCommand. timeFormatter and settings must be set
     * first, because setupPopupView formats the initial time labels and reads settings.
     */
    public void onCreate() {
        super.onCreate();
        timeFormatter = new TimeFormatter();
        serviceContext = this;
        this.settings = SettingsStore.getInstance(this);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        
        // Width and height are swapped when not landscape so both fields describe the landscape
        // frame that the fullscreen fit and drag limits use.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.screenWidth = wm.getDefaultDisplay().getWidth();
            this.screenHeight = wm.getDefaultDisplay().getHeight();
        } else {
            this.screenHeight = wm.getDefaultDisplay().getWidth();
            this.screenWidth = wm.getDefaultDisplay().getHeight();
        }

        popupController = new PopupController(this);
        // TYPE_PHONE draws the view over other apps. FLAG_NOT_FOCUSABLE leaves key input with the
        // app underneath, and FLAG_LAYOUT_NO_LIMITS allows the window to be dragged partly off
        // screen.
        this.windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT
        );
        this.windowParams.gravity = Gravity.CENTER;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // setupPopupView also adds the view to the window manager. The home watcher then toggles
        // fullscreen on each home press.
        setupPopupView();
        setupHomeWatcher();

        // Created after setupPopupView. The touch listener there reads it only when a touch
        // arrives, which is after onCreate returns.
        this.gestureDetector = new GestureDetector(this, new TapGestureListener());
        // The pre-O notification is built on every API level at or above ICE_CREAM_SANDWICH, but
        // on O and above startOreoForeground posts its own channel notification instead.
        // Foreground id 300 is used before O and 2 from O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setSmallIcon(R.drawable.notification);
            builder.setContentTitle("Video Popup pop_player");
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startOreoForeground();
            } else {
                startForeground(300, notification);
            }
        }
        // Ringing and off-hook pause whichever player is active and set shouldAutoPlay, and idle
        // resumes it only when a call paused it. Mode 9000 means the audio-only player is active.
        callStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (playbackMode == 9000) {
                        if (audioFailed != null && !audioFailed.booleanValue() && audioPlayer != null && audioPlayer.isPlaying()) {
                            shouldAutoPlay = true;
                            audioPlayer.pause();
                        }
                    } else if (videoView != null && videoView.isPlaying()) {
                        shouldAutoPlay = true;
                        videoView.pause();
                        playButton.setBackgroundResource(R.drawable.play_1);
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE && shouldAutoPlay) {
                    shouldAutoPlay = false;
                    if (playbackMode != 9000) {
                        videoView.start();
                        playButton.setBackgroundResource(R.drawable.pause_1);
                    } else if (audioFailed != null && !audioFailed.booleanValue()) {
                        if (audioPlayer != null) {
                            audioPlayer.start();
                        }
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (playbackMode == 9000) {
                        if (audioFailed != null && !audioFailed.booleanValue() && audioPlayer != null && audioPlayer.isPlaying()) {
                            shouldAutoPlay = true;
                            audioPlayer.pause();
                        }
                    } else if (videoView != null && videoView.isPlaying()) {
                        shouldAutoPlay = true;
                        playButton.setBackgroundResource(R.drawable.play_1);
                        videoView.pause();
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        // Registration is undone in onDestroy with LISTEN_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Stops home watching, call listening and the progress loop, and releases the audio-only
     * player if one was created. popupView is not removed here; the close, minimize and error
     * paths remove it before calling stopSelf.
     */
    public void onDestroy() {
        if (this.homeWatcher != null) {
            this.homeWatcher.stopWatch();
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        uiHandler.removeCallbacks(progressUpdater);
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    public boolean onInfo(MediaPlayer player, int what, int extra) {

        // trackPlayer keeps the player reporting info so that the dialog can select tracks on it
        // later. The list is built on a player's first info event only, so later events, such as
        // buffering, keep the track the user picked.
        if (trackSelectionEnabled && trackPlayer != player) {
            trackPlayer = player;
            MediaPlayer.TrackInfo[] trackInfoList = player.getTrackInfo();
            if (!trackLabels.isEmpty()) {
                trackLabels.clear();
            }
            selectedTrack = 0;
            boolean trackSelectionSet = false;
            trackLabels.add(0, "Disable");
            trackOffset = 0;
            // Walks every track. Audio and video tracks increase trackOffset, and each timed-text
            // track is listed at its index minus (trackOffset - 1). For example, video, audio,
            // text puts the text track, index 2, in slot 1 as 'Track 1'. Only the first timed-text
            // track found is selected on the player.
            for (int i = 0; i < trackInfoList.length; i++) {
                if (trackInfoList[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    trackOffset++;
                }
                if (trackInfoList[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    trackLabels.add(i - (trackOffset - 1), "Track " + (i - (trackOffset - 1)) + " - [" + trackInfoList[i].getLanguage() + "]");
                    if (!trackSelectionSet) {
                        player.selectTrack(i);
                        selectedTrack = i;
                        trackSelectionSet = true;
                    }
                }
                if (trackInfoList[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    trackOffset++;
                }
            }

            // The subtitle text and button are shown only when a timed-text track was selected;
            // otherwise both are hidden.
            if (selectedTrack != 0) {
                subtitleText.setVisibility(View.VISIBLE);
                subtitleButton.setVisibility(View.VISIBLE);
            } else {
                subtitleText.setVisibility(View.GONE);
                subtitleButton.setVisibility(View.GONE);
            }
        }
        // Returning true reports every info event as handled.
        return true;
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Runs on every start. It arms the 20 s auto-hide and registers onInfo, then either resumes a
     * minimized session (playbackMode 10000) or loads Appopen.dataPath. Last, it installs the
     * prepared listener that sizes the window. START_NOT_STICKY tells the system not to recreate
     * the service after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Hides the controls 20 s after the start, but only if both bars are still shown at
            // that moment.
            hideHandler.postDelayed(hideControlsTask, 20000);
        } catch (Exception e) {
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Registers this service so onInfo receives the player's info events and can build the
            // subtitle track list.
            videoView.setOnInfoListener(this);
        }
        try {
            sourceId = VideoGridAdapter.selectedPosition;
        } catch (Exception e) {
        }
        // Resumes a video that a call paused while no call was active to restart it.
        if (shouldAutoPlay) {
            videoView.start();
            playButton.setBackgroundResource(R.drawable.pause_1);
        }
        try {
            // Mode 10000 resumes a minimized session. With background audio, the popup is re-added
            // and the audio player's position replaces savedPosition before that player is stopped
            // and released. Mute is cleared and fullscreen is left, so the popup returns unmuted
            // and at popup size.
            if (playbackMode == 10000) {
                if (backgroundAudio) {
                    try {
                        // A BadTokenException from re-adding the view is dropped so that the
                        // resume still reloads the video.
                        windowManager.addView(popupView, windowParams);
                    } catch (WindowManager.BadTokenException e) {
                    }
                    savedPosition = audioPlayer.getCurrentPosition();
                    audioPlayer.stop();
                    audioPlayer.release();
                    if (muted) {
                        volumeButton.setBackgroundResource(R.drawable.volume_icon);
                        muted = false;
                    }
                    if (fullScreen) {
                        toggleFullScreen();
                    }
                }
                videoView.setVideoURI(Uri.parse(videoPath));
                videoView.seekTo(savedPosition);
                playButton.setBackgroundResource(R.drawable.pause_1);
                videoView.start();
                // Reset so that a later resume does not seek to a stale position.
                savedPosition = 0;
                scheduleProgressUpdate();
            } else {
                // Fresh start: the path comes from Appopen.dataPath and is copied into the static
                // videoPath, where the notification, subtitles and later resumes read it.
                currentPath = Appopen.dataPath;

                videoPath = currentPath;
                videoView.setVideoURI(Uri.parse(videoPath));
            }
        } catch (Exception e) {
        }
        try {
            // Mode 10000 moves to 3, so this resume runs only once; the progress loop for it was
            // already scheduled above. Any other mode starts playback, resets the bar to 0 of 100
            // and starts the loop here.
            if (playbackMode == 10000) {
                // After a failed audio-only attempt, the background-audio option is read again
                // from settings so the next minimize tries again if it is still enabled.
                if (audioFailed != null && audioFailed.booleanValue()) {
                    backgroundAudio = settings.isBackgroundPlayingPopup();
                    audioFailed = false;
                }
                playbackMode = 3;
            } else {
                videoView.start();
                progressBar.setProgress(0);
                progressBar.setMax(100);
                scheduleProgressUpdate();
            }
        } catch (Exception e) {
        }

        // The volume button later replaces this listener with its own, which repeats the subtitle
        // steps. Changes made here have to be made there too for the two prepare paths to stay the
        // same.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @SuppressLint("NewApi")
            public void onPrepared(MediaPlayer mp) {
                if (trackSelectionEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    setupSubtitleListener(mp);
                }

                // Looks for an .srt with the video's base name. If present, SubtitleView gets the
                // player and the file with the SubRip MIME type. Otherwise it is cleared and
                // hidden but still given the player and a null source.
                if (subtitlesEnabled && videoPath != null) {
                    if (PopupHelper.fileExists(getSubtitlePath(videoPath))) {
                        subtitleView.setVisibility(View.VISIBLE);
                        subtitleView.setPlayer(mp);
                        try {
                            subtitleView.setSubSource(getSubtitlePath(videoPath), "application/x-subrip");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else {
                        subtitleView.setText("");
                        subtitleView.setVisibility(View.GONE);
                        subtitleView.setPlayer(mp);
                        try {
                            subtitleView.setSubSource(null, "application/x-subrip");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }

                videoHeight = mp.getVideoHeight();
                videoWidth = mp.getVideoWidth();
                // The width is cast to float first so the ratio keeps its fraction, e.g. 1280/720
                // gives about 1.78 rather than 1.
                aspectRatio = (float) videoWidth / videoHeight;

                // Fits the video inside screenWidth x screenHeight: height first, then width by
                // ratio, falling back to full width when that overflows. With a 2340x1080 frame
                // and ratio 2.4, the width 2592 overflows, so the window becomes 2340 wide and 975
                // tall.
                if (fullScreen) {
                    windowParams.x = 0;
                    windowParams.y = 0;
                    windowParams.gravity = Gravity.CENTER;
                    windowParams.height = screenHeight;
                    windowParams.width = (int) (windowParams.height * aspectRatio);
                    if (windowParams.width > screenWidth) {
                        windowParams.width = screenWidth;
                        windowParams.height = (int) (windowParams.width / aspectRatio);
                        videoView.setDimensions(windowParams.width, windowParams.height);
                    } else {
                        videoView.setDimensions(windowParams.width, windowParams.height);
                    }
                    fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                    windowManager.updateViewLayout(popupView, windowParams);
                } else {
                    // Portrait videos take PopupHelper.popupHeight dp as their width and other
                    // videos popupWidth dp; the height follows from the ratio.
                    if (videoHeight > videoWidth) {
                        windowParams.width = dpToPx(PopupHelper.popupHeight);
                        windowParams.height = (int) (windowParams.width / aspectRatio);
                        videoView.setDimensions(windowParams.width, windowParams.height);
                        windowManager.updateViewLayout(popupView, windowParams);
                    } else {
                        windowParams.width = dpToPx(PopupHelper.popupWidth);
                        windowParams.height = (int) (windowParams.width / aspectRatio);
                        videoView.setDimensions(windowParams.width, windowParams.height);
                        windowManager.updateViewLayout(popupView, windowParams);
                    }
                }
                // Re-applies the mute state on every prepare, because each newly prepared player
                // starts at its default volume.
                volumeButton.setBackgroundResource(muted ? R.drawable.mute_blue_60 : R.drawable.volume_icon);
                mp.setVolume(muted ? 0f : 100f, muted ? 0f : 100f);
                // Both control bars are made visible once sizing is done.
                bottomLayout.setVisibility(View.VISIBLE);
                upperLayout.setVisibility(View.VISIBLE);
            }
        });

        return START_NOT_STICKY;
    }

    /**
     * Stops the progress loop while dragging so it does not move the thumb under the finger.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        uiHandler.removeCallbacks(progressUpdater);
    }

    @SuppressLint("NewApi")
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Maps the bar's 0 to 100 value onto the duration through timeFormatter.scaleValue, seeks
     * there, then restarts the 100 ms loop.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        uiHandler.removeCallbacks(progressUpdater);
        videoView.seekTo(timeFormatter.scaleValue(seekBar.getProgress(), videoView.getDuration()));
        scheduleProgressUpdate();
    }

    /**
     * Left empty; seeking happens only on release, in onStopTrackingTouch.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Home presses toggle fullscreen except in mode 9000, where the popup is minimized.
     */
    private void setupHomeWatcher() {
        homeWatcher = new HomeKeyWatcher(this);
        homeWatcher.setOnHomePressedListener(new HomePressedListener() {
            public void onHomePressed() {
                if (playbackMode != 9000) {
                    toggleFullScreen();
                }
            }

            public void onHomeLongPressed() {
            }
        });
        homeWatcher.startWatch();
    }

    /**
     * Returning null means the service cannot be bound; it is only started.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Inflates the layout, looks up every control, loads the per-session options and wires all
     * listeners, then adds the view to the window. videoView and the buttons must exist before
     * onStartCommand and the call listener use them.
     */
    public void setupPopupView() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.vpop_xml, null);
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        videoView = (VodView) popupView.findViewById(R.id.videoView);
        progressBar = (SeekBar) popupView.findViewById(R.id.mplayer_seekbar);
        currentTimeText = (TextView) popupView.findViewById(R.id.mplayer_curpos);
        maxTimeText = (TextView) popupView.findViewById(R.id.mplayer_maxpos);
        repeatButton = (Button) popupView.findViewById(R.id.suffle_btn);
        volumeButton = (Button) popupView.findViewById(R.id.popup_btn);
        playButton = (Button) popupView.findViewById(R.id.play_btn);
        bottomLayout = (LinearLayout) popupView.findViewById(R.id.bottom_layout);
        upperLayout = (RelativeLayout) popupView.findViewById(R.id.up_layout);

        forwardButton = (Button) popupView.findViewById(R.id.forword_btn);
        backwardButton = (Button) popupView.findViewById(R.id.backword_btn);

        videoFrame = (RelativeLayout) popupView.findViewById(R.id.video_frame);
        subtitleView = (SubtitleView) popupView.findViewById(R.id.subs_box);
        subtitleText = (TextView) popupView.findViewById(R.id.SubtitleTextView);
        subtitleButton = (Button) popupView.findViewById(R.id.subtitle_btn);

        // The seek step buttons start hidden. toggleFullScreen and the fullscreen click still
        // change their clickability and alpha.
        forwardButton.setVisibility(View.GONE);
        backwardButton.setVisibility(View.GONE);
        // The bar works in percent, from 0 to 100.
        this.progressBar.setOnSeekBarChangeListener(this);
        this.progressBar.setProgress(0);
        this.progressBar.setMax(100);



        fullscreenButton = (Button) popupView.findViewById(R.id.fullscreenplayer);

        appButton = (Button) popupView.findViewById(R.id.app);

        // Initial labels are formatted before any source is set on the view.
        long totalDuration = videoView.getDuration();
        long currentDuration = videoView.getCurrentPosition();

        String current = timeFormatter.formatDuration(currentDuration);
        currentTimeText.setText(current + "");
        String total = timeFormatter.formatDuration(totalDuration);
        maxTimeText.setText(total + "");

        // Acts only when both bars are showing, so a delayed run never turns hidden controls back
        // on through toggleControls.
        hideControlsTask = new Runnable() {
            public void run() {
                if (upperLayout.isShown() && bottomLayout.isShown()) {
                    toggleControls();
                }
            }
        };


        // Mode 10000 restores the options saved by minimize. Any other mode reads them fresh from
        // settings and from VideoGridAdapter.selectedPosition.
        if (playbackMode == 10000) {
            sourceId = savedSourceId;
            subtitlesEnabled = savedSubtitlesEnabled;
            trackSelectionEnabled = savedTrackSelection;
        } else {
            backgroundAudio = settings.isBackgroundPlayingPopup();
            subtitlesEnabled = settings.isSubtitle();
            sourceId = VideoGridAdapter.selectedPosition;
            trackSelectionEnabled = settings.isInternalSubtitle();
        }

        if (subtitlesEnabled) {
            subtitleView.setVisibility(View.VISIBLE);
        }

        // In fullscreen, the button returns the popup to its normal size. Otherwise it launches
        // the main activity, disables and dims every control, and starts workerThread, which polls
        // every 100 ms until the app is not reported as in the background and then fills the
        // screen on the main looper.
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            public void onClick(View v) {
                if (fullScreen) {
                    toggleFullScreen();
                    return;
                }

                PopupHelper.launchMainActivity(serviceContext);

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
                busy = true;
                // Waits as serv does, then sizes the popup to the screen on the main looper.
                workerThread = new Thread(new Runnable() {
                    public void run() {
                        while (busy) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!(PopupHelper.isAppInBackground(getApplicationContext()))) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        // Called before fullScreen is set, this re-enables the controls.
                                        toggleFullScreen();
                                        fullScreen = true;
                                        popupController.enterFullscreen();
                                        videoFrame.setBackgroundResource(R.color.popup_background_transparent);
                                        windowParams.x = 0;
                                        windowParams.y = 0;
                                        windowParams.gravity = Gravity.CENTER;
                                        // Same fit as in the prepared listener, using the
                                        // aspectRatio stored from the last prepare.
                                        windowParams.height = screenHeight;
                                        windowParams.width = (int) (windowParams.height * aspectRatio);
                                        if (windowParams.width > screenWidth) {
                                            windowParams.width = screenWidth;
                                            windowParams.height = (int) (windowParams.width / aspectRatio);
                                        }
                                        fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                                        windowManager.updateViewLayout(popupView, windowParams);
                                        videoView.setDimensions(windowParams.width, windowParams.height);
                                    }
                                });
                                // Cleared here as well as in toggleFullScreen, so the loop exits
                                // once the resize is posted.
                                busy = false;
                                break;
                            }
                        }
                    }
                });
                workerThread.start();
            }
        });

        
        // On a playback error, a toast is shown, the static path and context are cleared, the
        // service stops and the view is removed. Returning true marks the error as handled.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer player, int arg1, int arg2) {
                Toast.makeText(AppopenService.this.getApplicationContext(), "Video Format Not Supported. Playing Next Video", Toast.LENGTH_SHORT).show();
                videoPath = null;
                serviceContext = null;

                stopSelf();
                windowManager.removeView(popupView);
                return true;
            }
        });
        subtitleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSubtitleDialog();
            }
        });
        // Completion only resets the play icon; the player is not restarted.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                playButton.setBackgroundResource(R.drawable.play_1);
            }
        });
        // Brings FirstScreen forward only while the app is in the background.
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        appButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PopupHelper.isAppInBackground(getApplicationContext())) {
                    try {
                        Intent startActivityIntent = new Intent(AppopenService.this, FirstScreen.class);
                        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityIntent.setAction(Intent.ACTION_MAIN);
                        startActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        startActivity(startActivityIntent);
                    } catch (Exception e) {

                    }
                }
            }
        });
        // Toggling mute reloads the same URI at the current position so that the new prepare
        // applies the new volume. The listener installed below replaces onStartCommand's and also
        // handles all later prepares.
        volumeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleVolumeOnPrepare = true;
                try {
                    int currentPosition = videoView.getCurrentPosition();
                    Uri uri = Uri.parse(videoPath);
                    if (subtitleView != null) {
                        // Detaches the subtitle view from the old player before the source
                        // changes.
                        subtitleView.setPlayer(null);
                    }
                    videoView.setVideoURI(uri);
                    videoView.seekTo(currentPosition);
                    playButton.setBackgroundResource(R.drawable.pause_1);
                    videoView.start();
                } catch (Exception e) {
                }
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        if (trackSelectionEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            setupSubtitleListener(mp);
                        }
                        if (subtitlesEnabled && videoPath != null) {
                            if (PopupHelper.fileExists(getSubtitlePath(videoPath))) {
                                subtitleView.setVisibility(View.VISIBLE);
                                subtitleView.setPlayer(mp);
                                try {
                                    subtitleView.setSubSource(getSubtitlePath(videoPath), "application/x-subrip");
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            } else {
                                subtitleView.setText("");
                                subtitleView.setVisibility(View.GONE);
                                subtitleView.setPlayer(mp);
                                try {
                                    subtitleView.setSubSource(null, "application/x-subrip");
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // A pending toggle flips muted and returns early. Any later prepare falls
                        // through and re-applies the current state.
                        if (toggleVolumeOnPrepare) {
                            toggleVolumeOnPrepare = false;
                            if (muted) {
                                volumeButton.setBackgroundResource(R.drawable.volume_icon);
                                mp.setVolume(100f, 100f);
                                muted = false;
                            } else {
                                mp.setVolume(0f, 0f);
                                volumeButton.setBackgroundResource(R.drawable.mute_blue_60);
                                muted = true;
                            }
                            return;
                        }
                        if (muted) {
                            mp.setVolume(0f, 0f);
                            volumeButton.setBackgroundResource(R.drawable.mute_blue_60);
                        } else {
                            volumeButton.setBackgroundResource(R.drawable.volume_icon);
                            mp.setVolume(100f, 100f);
                        }
                    }
                });
            }
        });
        // Pauses or resumes the video and swaps the icon to match the new state.
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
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
        // Saves the position, source and options to the static fields and sets mode 9000. With
        // background audio, the popup is removed and startAudioOnly continues playback in this
        // service. Otherwise a notification is posted and the service stops.
        minimizeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideHandler.removeCallbacks(hideControlsTask);
                try {
                    if (fullScreen) {
                        popupController.exitFullscreen();
                    }
                    savedPosition = videoView.getCurrentPosition();
                    playbackMode = 9000;
                    savedSourceId = sourceId;
                    savedSubtitlesEnabled = subtitlesEnabled;
                    savedTrackSelection = trackSelectionEnabled;
                    if (subtitleView != null) {
                        subtitleView.setPlayer(null);
                    }
                    if (backgroundAudio) {
                        // The view is removed before audio-only playback starts, so only sound
                        // continues.
                        windowManager.removeView(popupView);
                        startAudioOnly();
                        return;
                    }
                    Toast.makeText(getApplicationContext(), "You can reopen the Popup From Notifications", Toast.LENGTH_LONG).show();
                    showNotification(1);
                    windowManager.removeView(popupView);
                    serviceContext = null;
                    stopSelf();
                    return;
                } catch (Exception e) {
                }
            }
        });
        // Close leaves fullscreen if needed, clears the static path and context, removes the view
        // and stops the service. Any exception stops this sequence where it occurs.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideHandler.removeCallbacks(hideControlsTask);
                try {
                    if (fullScreen) {
                        popupController.exitFullscreen();
                    }
                    videoPath = null;
                    windowManager.removeView(popupView);
                    serviceContext = null;
                    stopSelf();
                } catch (Exception e) {
                }
            }
        });
        // Feeds every event to the pinch and tap detectors, then drags the window. Down stores the
        // start offset and the raw touch point; move adds the finger's travel to that offset.
        // Offsets are measured from the centre because of Gravity.CENTER, so each axis is clamped
        // to plus or minus half a screen dimension. Fullscreen uses screenWidth for x, while the
        // popup uses the swapped pair, e.g. x within ±540 when screenHeight is 1080.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            // params aliases windowParams, so drags change the same object that the resize code
            // writes.
            WindowManager.LayoutParams params = windowParams;
            double startX, startY, downRawX, downRawY;
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = params.x;
                        startY = params.y;
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        // Returning false from every case leaves the events unconsumed by this
                        // listener.
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        params.x = (int) (startX + (event.getRawX() - downRawX));
                        params.y = (int) (startY + (event.getRawY() - downRawY));
                        if (fullScreen) {
                            if (params.y > screenHeight / 2) {
                                params.y = screenHeight / 2;
                            }
                            if (params.y < -screenHeight / 2) {
                                params.y = -screenHeight / 2;
                            }
                            if (params.x > screenWidth / 2) {
                                params.x = screenWidth / 2;
                            }
                            if (params.x < -(screenWidth / 2)) {
                                params.x = -(screenWidth / 2);
                            }
                        } else {
                            if (params.y > screenWidth / 2) {
                                params.y = screenWidth / 2;
                            }
                            if (params.y < -screenWidth / 2) {
                                params.y = -screenWidth / 2;
                            }
                            if (params.x > screenHeight / 2) {
                                params.x = screenHeight / 2;
                            }
                            if (params.x < -(screenHeight / 2)) {
                                params.x = -(screenHeight / 2);
                            }
                        }
                        windowManager.updateViewLayout(popupView, params);
                        return false;
                    default:
                        return false;
                }
            }
        });

        // If adding the view throws, the exception is dropped and the service keeps running
        // without a visible popup.
        try{
            windowManager.addView(popupView, windowParams);
        }catch (Exception e){

        }
    }

    /**
     * Posts an ongoing notification titled with the video file's name; tapping it opens
     * StartServiceAppopenservice. Both the id and the request code are requestCode (5). videoPath
     * must be non-null, because File is built from it.
     */
    @SuppressLint("WrongConstant")
    protected Notification showNotification(int notificationCode) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Video Popup Player");
        builder.setContentText(new File(videoPath).getName());
        builder.setContentInfo("Notification!");
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(PendingIntent.getActivity(this, this.requestCode,new Intent(this, StartServiceAppopenservice.class), PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.notification);
        notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(this.requestCode, notification);
        return notification;
    }

    /**
     * Plays videoPath's sound through a new looping MediaPlayer starting at savedPosition. If it
     * is playing, mute is copied over and the service goes foreground with id 55. If it is not
     * playing, audioFailed is set, a notification is posted and the service stops. Errors while
     * preparing are only logged.
     */
    protected void startAudioOnly() {
        audioPlayer = new MediaPlayer();
        try {
            audioPlayer.setDataSource(videoPath);
            audioPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e2) {
            e2.printStackTrace();
        } catch (IllegalStateException e3) {
            e3.printStackTrace();
        } catch (IOException e4) {
            e4.printStackTrace();
        }
        audioPlayer.setLooping(true);
        audioPlayer.seekTo(savedPosition);
        audioPlayer.start();
        if (audioPlayer.isPlaying()) {
            try {
                if (muted) {
                    audioPlayer.setVolume(0.0f, 0.0f);
                }
                // Keeps the paused state: if the video was not playing at minimize, the audio
                // pauses right after starting.
                if (!videoView.isPlaying()) {
                    audioPlayer.pause();
                }
            } catch (Exception e5) {
            }
            // Foreground id 55 takes over from the notification that onCreate started.
            startNotificationForeground(55);
        } else {
            audioFailed = true;
            showNotification(1);
            Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
            serviceContext = null;
            stopSelf();
        }
        // Shown on both branches, including after stopSelf in the failure branch.
        Toast.makeText(getApplicationContext(), "You can reopen the Popup From Notifications", Toast.LENGTH_LONG).show();
    }

    /**
     * A confirmed single tap toggles the controls and restarts the 20 s auto-hide timer. Double
     * taps go to the default handler.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        private TapGestureListener() {
        }

        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            hideHandler.removeCallbacks(hideControlsTask);
            hideHandler.postDelayed(hideControlsTask, 20000);
            toggleControls();
            return true;
        }
    }

    /**
     * The controls count as shown only when both bars are. Otherwise the bars and the play button
     * are all shown and redrawn.
     */
    public void toggleControls() {
        if (upperLayout.isShown() && bottomLayout.isShown()) {
            upperLayout.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            return;
        }
        upperLayout.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        this.playButton.invalidate();
        this.upperLayout.invalidate();
        this.bottomLayout.invalidate();
    }

    /**
     * Starts the self-repeating progress loop. Each call posts one more chain of runs, and
     * removeCallbacks removes every pending post.
     */
    public void scheduleProgressUpdate() {
        uiHandler.postDelayed(progressUpdater, 100);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 150 dp at density 2.75 is
     * 412.5, which becomes 413.
     */
    public int dpToPx(int dp) {
        return (int) ((dp * getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Has two roles. When fullScreen is set, it returns to a centred popup: portrait videos
     * popupHeight dp wide, others popupWidth dp, with the height from aspectRatio. When fullScreen
     * is not set, it only re-enables and restores every control and ends a running workerThread.
     */
    @SuppressLint("NewApi")
    public void toggleFullScreen() {
        if (fullScreen) {
            fullScreen = false;
            popupController.exitFullscreen();
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
            if (videoHeight > videoWidth) {
                windowParams.x = 0;
                windowParams.y = 0;
                windowParams.gravity = Gravity.CENTER;
                windowParams.width = dpToPx(PopupHelper.popupHeight);
                windowParams.height = (int) (windowParams.width / aspectRatio);
                videoView.setDimensions(windowParams.width, windowParams.height);
                // updateViewLayout throws IllegalArgumentException when the view is not attached;
                // that case returns quietly.
                try {
                    windowManager.updateViewLayout(popupView, windowParams);
                    return;
                } catch (IllegalArgumentException e) {
                    return;
                }
            }
            windowParams.x = 0;
            windowParams.y = 0;
            windowParams.gravity = Gravity.CENTER;
            windowParams.width = dpToPx(PopupHelper.popupWidth);
            windowParams.height = (int) (windowParams.width / aspectRatio);
            videoView.setDimensions(windowParams.width, windowParams.height);
            try {
                windowManager.updateViewLayout(popupView, windowParams);
                return;
            } catch (IllegalArgumentException e2) {
                return;
            }
        }

        fullscreenButton.setClickable(true);
        appButton.setClickable(true);
        minimizeButton.setClickable(true);
        backwardButton.setClickable(true);
        forwardButton.setClickable(true);
        playButton.setClickable(true);
        repeatButton.setClickable(true);
        volumeButton.setClickable(true);
        closeButton.setClickable(true);
        fullscreenButton.setAlpha(1.0f);
        appButton.setAlpha(1.0f);
        minimizeButton.setAlpha(1.0f);
        backwardButton.setAlpha(1.0f);
        forwardButton.setAlpha(1.0f);
        playButton.setAlpha(1.0f);
        repeatButton.setAlpha(1.0f);
        volumeButton.setAlpha(1.0f);
        closeButton.setAlpha(1.0f);
        // Ending the poll here stops a pending fullscreen switch once controls are restored.
        if (workerThread != null && workerThread.isAlive()) {
            busy = false;
        }
    }

    /**
     * Swaps the extension for .srt, e.g. movie.mp4 becomes movie.srt. A path without a dot makes
     * substring throw StringIndexOutOfBoundsException.
     */
    protected String getSubtitlePath(String videoPath) {
        return videoPath.substring(0, videoPath.lastIndexOf(".")) + ".srt";
    }

    @SuppressLint("NewApi")
    protected void setupSubtitleListener(MediaPlayer player) {
        player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            public void onTimedText(MediaPlayer mp, TimedText text) {
                if (text == null) {
                    return;
                }
                if (text.getText() != null) {
                    subtitleText.setText(text.getText());
                } else {
                    subtitleText.setText("");
                }
            }
        });
    }

    @SuppressLint("InlinedApi")
    protected void showSubtitleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle("Subtitle track");
        String[] listItems = new String[trackLabels.size()];
        trackLabels.toArray(listItems);
        builder.setSingleChoiceItems(listItems, selectedTrack - (trackOffset - 1), new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int which) {
                selectedTrack = trackOffset - 1 + which;
                if (which == 0) {
                    subtitleText.setVisibility(View.GONE);
                } else {
                    subtitleText.setVisibility(View.VISIBLE);
                    trackPlayer.selectTrack(trackOffset - 1 + which);
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        // A service has no activity window, so the dialog is given the TYPE_SYSTEM_ALERT window
        // type to be shown over other apps.
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startOreoForeground() {
        String channelId = getPackageName();
        NotificationChannel chan = new NotificationChannel(channelId, "Popup Video Player", NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(chan);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setOngoing(true);
        builder.setSmallIcon(R.mipmap.icon128);
        builder.setContentTitle("App is running in background");
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        startForeground(2, builder.build());
    }

    /**
     * Builds the video-named notification whose tap opens StartServiceAppopenservice in a new
     * task, then goes foreground under notificationCode. notificationIntent is assigned here
     * before startChannelForeground reads it, so that order must stay.
     */
    protected Notification startNotificationForeground(int notificationCode) {
        notificationIntent = new Intent(this, StartServiceAppopenservice.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Video Popup Player");
        builder.setContentText(new File(videoPath).getName());
        builder.setContentInfo("Notification!");
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(PendingIntent.getActivity(this, 5, notificationIntent, 0));
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.notification);
        notification = builder.build();

        // On API 26 and above the foreground runs through the package-named channel, under the
        // same notificationCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startChannelForeground(notificationCode);
        } else {
            startForeground(notificationCode, notification);
        }
        return notification;
    }

    /**
     * Uses the same package-named channel id as startOreoForeground. Where a title or icon is set
     * twice, the later call overwrites the earlier one.
     */
    private void startChannelForeground(int notificationCode) {
        String channelId = getPackageName();
        NotificationChannel chan = new NotificationChannel(channelId, "Pop Up Video PLayer", NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(chan);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setOngoing(true);
        builder.setSmallIcon(R.mipmap.icon128);
        builder.setContentTitle("App is running in background");
        builder.setContentTitle("Video Popup Player");
        builder.setContentText(new File(videoPath).getName());
        builder.setContentInfo("Notification!");
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(PendingIntent.getActivity(this, 5, notificationIntent, 0));
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.notification);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        // A new foreground id takes over from the notification started in onCreate.
        startForeground(notificationCode, builder.build());
    }

    /**
     * Pinch resizing. onScaleBegin records the popup's current size, and each onScale multiplies
     * it by the gesture's factor. The window takes the new size only while the width exceeds the
     * minimum popup width in px and the height stays below screenWidth. For example, 550x309 with
     * factor 1.1 becomes 605x339.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        private int startWidth;
        private int startHeight;

        ScaleListener() {
        }

        public boolean onScale(ScaleGestureDetector detector) {
            // The scaled size is kept even when the bounds reject it, so the following frames
            // continue from it.
            startWidth = (int) (startWidth * detector.getScaleFactor());
            startHeight = (int) (startHeight * detector.getScaleFactor());
            // The control bars stay hidden for the whole pinch.
            bottomLayout.setVisibility(View.GONE);
            upperLayout.setVisibility(View.GONE);
            if (videoHeight > videoWidth) {
                if (startWidth > dpToPx(PopupHelper.popupHeight) && startHeight < screenWidth) {
                    windowParams.width = startWidth;
                    windowParams.height = startHeight;
                    videoView.setDimensions(windowParams.width, windowParams.height);
                    // videoFrame gets explicit layout params so the inner frame grows together
                    // with the window.
                    videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(windowParams.width, windowParams.height));
                    videoFrame.requestLayout();
                    videoFrame.invalidate();
                    windowManager.updateViewLayout(popupView, windowParams);
                }
            } else if (startWidth > dpToPx(PopupHelper.popupWidth) && startHeight < screenWidth) {
                windowParams.width = startWidth;
                windowParams.height = startHeight;
                videoView.setDimensions(windowParams.width, windowParams.height);
                videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(windowParams.width, windowParams.height));
                videoFrame.requestLayout();
                videoFrame.invalidate();
                windowManager.updateViewLayout(popupView, windowParams);
            }
            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            bottomLayout.setVisibility(View.GONE);
            upperLayout.setVisibility(View.GONE);
            // The starting size is read from the laid-out view, so a pinch always begins from what
            // is on screen.
            startWidth = popupView.getWidth();
            startHeight = popupView.getHeight();
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
}
