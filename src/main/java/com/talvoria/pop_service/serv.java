/*
 * Plays a video in a floating overlay window owned by a background service, with drag,
 * pinch-resize, fullscreen, repeat modes and stepping through VideoGridAdapter.videoList. onCreate
 * measures the screen, builds the window parameters, calls inflateViews (which finds the controls,
 * wires their listeners and adds the window), starts the foreground notification and registers a
 * call-state listener. onStartCommand then takes its source from the gallery, from the main player
 * or from saved state, and installs the prepared listener that sizes the window to the video's
 * aspect ratio and attaches subtitles. Minimizing copies position, list index and subtitle choices
 * into static fields, then either hands playback to a separate audio-only MediaPlayer or stops the
 * service. State is shared through statics of this class and of GalleryActivityNew, MainActivity
 * and VideoGridAdapter, and the fullscreen wait thread posts its window changes back to the main
 * looper.
 */
package com.talvoria.pop_service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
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
import android.view.ViewGroup;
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
import com.talvoria.pop_main.R;
import com.talvoria.pop_main.SubtitleView;
import com.talvoria.pop_main.HomePressedListener;
import com.talvoria.pop_player.MainActivity;
import com.talvoria.pop_player.PopupController;
import com.talvoria.pop_player.VodView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.InputSettings;

/**
 * Serves as its own MediaPlayer info listener, which is where the internal-subtitle track list is
 * built. It is also the seek bar's listener, so dragging the bar pauses the progress updater and
 * the video seeks when the thumb is released.
 */
public class serv extends Service implements MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Set to this service in onCreate and cleared next to each stopSelf call in this class; the
     * fullscreen button passes it to PopupHelper.launchMainActivity.
     */
    public static Context instance = null;
    private View popupView;
    Button appButton;
    SubtitleView subtitleView;
    Notification notification;
    String mode = "";
    private WindowManager.LayoutParams layoutParams;
    /**
     * Static, so it outlives one service instance. The minimize button sets it to 100, which sends
     * the call listener to audioPlayer and keeps the home watcher away from the removed window. A
     * start with 200 resumes saved state and then sets it to 3.
     */
    public static int popupState;
    /**
     * Filled from the player on each prepare. The pinch, restore and sizing code compare the two
     * to pick the portrait or landscape popup width, and the error listener clears the height to
     * limit its retry.
     */
    public static int videoHeight;
    public static int videoWidth;
    /**
     * Toggled only by the mute button's prepared wrapper; the audio-only player copies it with
     * setVolume(0, 0), and a state-200 start from audio mode sets it back to false.
     */
    public boolean muted;
    private WindowManager windowManager;
    Runnable hideControlsTask;
    private Intent galleryIntent;
    /**
     * Width over height of the current video, set on prepare, so a 1920x1080 video gives about
     * 1.78. A height of zero gives an infinite or NaN float rather than an exception.
     */
    float aspectRatio;
    private GestureDetector gestureDetector;
    com.talvoria.pop_main.HomeKeyWatcher homeWatcher;
    /**
     * Static path or URI of what is playing. Notifications take their text from its file name, and
     * it is set to null when the popup closes for good.
     */
    static public String currentSource;
    RelativeLayout upLayout, videoFrame;
    /**
     * Static copies made by the minimize button, so that when popupState is 200 a later instance's
     * inflateViews can restore the list index and the subtitle choices.
     */
    static  int savedIndex = 0;
    static boolean savedTrackSelection = false;
    static boolean savedSubtitlesEnabled = false;
    /**
     * Boxed, and each read in this class checks it for null first. It is set to true when the
     * audio-only player fails to start.
     */
    static Boolean audioUnsupported = false;
    /**
     * Milliseconds into the current source. The minimize button writes it; startAudioOnly reads it
     * for its seek, and a state-200 start reads it and then resets it to 0.
     */
    static public int savedPosition = 0;
    public static com.talvoria.pop_setting.SettingsStore settingsStore; // Setting Store
    InputSettings inputConfig;
    int selectedTrackIndex = 0;
    /**
     * trackSelectionOn turns on the internal track list built in onInfo; subtitlesEnabled turns on
     * the external .srt file. restartingPlayback marks the prepare caused by the mute button, so
     * only that prepare toggles mute.
     */
    boolean trackSelectionOn = false, subtitlesEnabled = false, restartingPlayback = false;
    private int currentIndex = 0;// for video list
    int trackOffset = 0;// audio and video tracks counted before the subtitle tracks
    Button  repeatButton, muteButton, backwordButton, forwardButton, playButton, minimizeButton, crossButton, subtitleButton, fullscreenButton;
    LinearLayout bottomLayout;
    ArrayList<String> trackNames = new ArrayList<>();
    /**
     * 0 stops at the end, 1 replays the same entry and 2 walks the list; cycleRepeatMode steps 0
     * to 1 to 2 and back to 0.
     */
    static int repeatMode = 0;// repeat video or folder
    VodView videoView;
    SeekBar seekBar;
    TextView curPosText, maxPosText, subtitleText;
    /**
     * handler drives the progress updater and hideControlsHandler carries only hideControlsTask,
     * so removing callbacks on one leaves the other running.
     */
    private Handler handler = new Handler();
    private Handler hideControlsHandler = new Handler();
    /**
     * Volatile because the fullscreen wait thread reads it while the main thread, in restorePopup,
     * clears it.
     */
    volatile Boolean threadRunning = true;
    Thread thread;
    MediaPlayer audioPlayer;// player for audio-only background playback
    MediaPlayer currentPlayer;// player whose internal subtitle tracks are listed
    boolean audioMode=false;
    boolean pausedByCall = false;// set when a call paused playback, so only that pause is undone
    PhoneStateListener phoneStateListener;
    MediaPlayer.OnPreparedListener preparedListener;// the start listener, also run by the mute toggle's listener

    /**
     * Refreshes both time labels and the bar, then posts itself again after 100 ms. The loop stops
     * only through removeCallbacks, which the seek bar touch handlers and onDestroy call. The
     * bar's maximum is set to 100, and percentOf's result is shown on that scale.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long totDur = videoView.getDuration();
            long curPos = videoView.getCurrentPosition();
            maxPosText.setText("" + timeFormatter.formatDuration(totDur));
            curPosText.setText("" + timeFormatter.formatDuration(curPos));
            seekBar.setProgress(timeFormatter.percentOf(curPos, totDur));
            handler.postDelayed(this, 100);
        }
    };
    TimeFormatter timeFormatter;
    /**
     * Holds 1 normally. The error listener sets it to 2 when it skips ahead to the next entry, and
     * playVideoAt sets it back to 1.
     */
    int errorFlag = 1;
    boolean isFullscreen=false;
    private ScaleGestureDetector mScaleGestureDetector;
    private String currentUrl="";

    int screenWidth, screenHeight;
    PopupController popupController;

    @Override
    public void onCreate() {
        super.onCreate();
        timeFormatter=new TimeFormatter();
        instance = this;
        settingsStore = com.talvoria.pop_setting.SettingsStore.getInstance(this);
        inputConfig = InputSettings.getInstance(this);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Sizes are stored in landscape terms: in portrait, the display's width goes to
        // screenHeight and its height to screenWidth. A 1080x1920 portrait display therefore gives
        // screenWidth 1920 and screenHeight 1080.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth=wm.getDefaultDisplay().getWidth();
            screenHeight=wm.getDefaultDisplay().getHeight();
        } else
        {
            screenHeight = wm.getDefaultDisplay().getWidth();
            screenWidth = wm.getDefaultDisplay().getHeight();
        }
        popupController = new PopupController(this);
        // TYPE_PHONE draws over other apps. FLAG_NOT_FOCUSABLE leaves key input with the app
        // below, and FLAG_LAYOUT_NO_LIMITS lets the window go past the screen edges while it is
        // dragged. With CENTER gravity, x and y are offsets from the screen centre.
        layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        layoutParams.gravity = Gravity.CENTER;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // inflateViews adds the window using layoutParams and windowManager, so both must be set
        // first. gestureDetector is created after it but is only read when a touch arrives.
        inflateViews();
        setupHomeWatcher();
        gestureDetector=new GestureDetector(this,new TapGestureListener());
        // From Android O the foreground notification comes from startBackgroundNotification with
        // its own channel, and notification1 is built but not posted; before O, notification1 is
        // posted under id 400.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setSmallIcon(R.drawable.notification);
            builder.setContentTitle("Video Popup pop_player");
            Notification notification1 = builder.build();
            notification1.flags = notification1.flags | Notification.FLAG_ONGOING_EVENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startBackgroundNotification();
            } else {
                startForeground(400, notification1);
            }
        }
        // Pause playback while a call rings or is active, resume when the call ends
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing and off-hook are handled alike: when popupState is 100 the audio-only
                // player is paused, otherwise the video view is. pausedByCall is set only when
                // something was actually playing.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if(popupState==100){
                        if (audioUnsupported != null && (!audioUnsupported)) {
                            if (audioPlayer != null && audioPlayer.isPlaying()) {
                                pausedByCall = true;
                                audioPlayer.pause();
                            }
                        }
                    }
                    else {
                        if (videoView != null && videoView.isPlaying()  )
                        {
                            pausedByCall = true;
                            videoView.pause();
                            playButton.setBackgroundResource(R.drawable.play_1);
                        }
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE && pausedByCall) {
                    // Only a pause made by the call is undone; a pause of the user's stays.
                    pausedByCall = false;
                    // Resumes the video unless the popup is minimized; when popupState is 100 and
                    // audio is supported, the audio-only player resumes instead.
                    if (popupState!=100) {
                        videoView.start();
                        playButton.setBackgroundResource(R.drawable.pause_1);
                    }
                    else if (audioUnsupported != null && (!audioUnsupported)) {
                        if (audioPlayer != null)
                        audioPlayer.start();
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if(popupState==100) {
                        if (audioUnsupported != null && (!audioUnsupported)) {
                            if (audioPlayer != null && audioPlayer.isPlaying()) {
                                pausedByCall = true;
                                audioPlayer.pause();
                            }
                        }
                    }
                    else if (videoView != null && videoView.isPlaying()) {
                        pausedByCall = true;
                        playButton.setBackgroundResource(R.drawable.play_1);
                        videoView.pause();
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onDestroy() {
        if (homeWatcher != null)
            homeWatcher.stopWatch();
        // The call listener, the progress updater and the audio player would otherwise outlive
        // the service.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        handler.removeCallbacks(progressUpdater);
        if (audioPlayer != null)
            audioPlayer.release();
        super.onDestroy();
        // After super.onDestroy, asks ActivityManager whether the system still lists this class as
        // a running service and logs the answer if it does.
        if (isServiceRunning(serv.class, getApplicationContext()))
            Log.i("jj", "onStartCommand: " + isServiceRunning(serv.class, getApplicationContext()));
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onInfo(android.media.MediaPlayer player, int what, int extra) {
        // The track list is built on a player's first info event only, so later events, such as
        // buffering, keep the track the user picked.
        if (trackSelectionOn && currentPlayer != player) {
            currentPlayer = player;
            MediaPlayer.TrackInfo[] trackInfo = player.getTrackInfo();
            if (!trackNames.isEmpty()) {
                trackNames.clear();
            }
            selectedTrackIndex = 0;
            trackNames.add(0, "Disable");
            boolean firstSub = true;
            trackOffset = 0;
            // trackOffset counts audio tracks before the timed-text check and video tracks after
            // it. For tracks [video, audio, text, text]: index 0 makes the offset 1 and index 1
            // makes it 2. Index 2 adds Track 1 at list position 1 and selects player track 2, and
            // index 3 adds Track 2 at position 2. The list becomes Disable, Track 1, Track 2.
            for (int i = 0; i < trackInfo.length; i++) {
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                    trackOffset++;
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    trackNames.add(i - (trackOffset - 1), "Track " + (i - (trackOffset - 1)) + " - [" + trackInfo[i].getLanguage() + "]");
                    // Only the first timed-text track is selected automatically, and
                    // selectedTrackIndex holds the player's own track index, not the list
                    // position.
                    if (firstSub) {
                        player.selectTrack(i);
                        selectedTrackIndex = i;
                        firstSub = false;
                    }
                }
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO)
                    trackOffset++;
            }
            // A selectedTrackIndex of 0 hides the subtitle text and its button. This happens when
            // no timed-text track was found, or when the first one is the player's track 0.
            if (selectedTrackIndex != 0) {
                subtitleText.setVisibility(View.VISIBLE);
                subtitleButton.setVisibility(View.VISIBLE);
            } else {
                subtitleText.setVisibility(View.GONE);
                subtitleButton.setVisibility(View.GONE);
            }
        }
        // Returning true reports each info event as handled.
        return true;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i("jj", "onLowMemory: ");
    }

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Detaches any external subtitle from the previous player before a new source loads.
        if (subtitleView != null) {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
            subtitleView.setPlayer(null);
        }
        // A missing mode extra leaves mode null. Unless popupState is 200, the equals calls below
        // then throw inside their try blocks, and the empty catch blocks swallow the exception.
        mode = intent.getStringExtra("mode");
        try {
            // hideControlsTask hides both control bars 20 s after each start, unless a single tap
            // sets the timer again.
            hideControlsHandler.postDelayed(hideControlsTask, 20000);
        } catch (Exception e) {
        }
        // Set the player source
        try {
            // Resume path. In audio mode the minimize button removed the popup, so it is added
            // back. The audio player's position then replaces savedPosition before that player is
            // stopped and released.
            if (popupState==200) {
                if(audioMode){
                    try {
                        windowManager.addView(popupView, layoutParams);
                    } catch (WindowManager.BadTokenException e) {
                    }
                    savedPosition=audioPlayer.getCurrentPosition();
                    audioPlayer.stop();
                    audioPlayer.release();
                    // Handing back from audio clears mute and shows the volume icon, because the
                    // prepared listener restarts the video at full volume.
                    if (muted) {
                        muteButton.setBackgroundResource(R.drawable.volume_icon);
                        muted = false;
                    }
                    if(isFullscreen)
                        restorePopup();
                }
                // Reloads currentSource, seeks to the saved position and starts. savedPosition is
                // then zeroed so that a later resume does not reuse it.
                videoView.setVideoURI(Uri.parse(currentSource));
                videoView.seekTo(savedPosition);
                playButton.setBackgroundResource((R.drawable.pause_1));
                videoView.start();
                savedPosition = 0;
                scheduleProgressUpdate();
            }
            //initiate player from source "GalleryActivityNew.lastPath"
            else if (mode.equals("popup")) {
                currentSource = GalleryActivityNew.lastPath;
                videoView.setVideoURI(Uri.parse((currentSource)));
            }
            // Launch from the main player
            else {
                // Started from the main player: the source is MainActivity.videoPath, and the
                // repeat mode comes from the repeatCounter extra, which is 0 when absent.
                currentSource = MainActivity.videoPath;
                repeatMode = (intent.getIntExtra("repeatCounter", 0));
                videoView.setVideoURI(Uri.parse(currentSource));
            }
        } catch (Exception e) {
        }
        // Start playback
        try {
            if (popupState==200) {
                // After an audio-only failure, audioMode is read again from settings and the flag
                // is cleared. The next minimize then tries audio only if the setting allows it.
                if (audioUnsupported != null && audioUnsupported) {
                    audioMode=settingsStore.isBackgroundPlayingPopup();
                    audioUnsupported=false;
                }
                // Moves off 200, so the next start does not take the resume path again.
                popupState = 3;
            } else if (mode.equals("popup")) {
                // Gallery launches play from the start of the file.
                videoView.start();
                seekBar.setProgress(0);
                seekBar.setMax(100);
                scheduleProgressUpdate();
            } else {
                // Continues from the main player's own position, so the hand-off does not restart
                // the video.
                videoView.seekTo(MainActivity.videoView.getCurrentPosition());
                videoView.start();
                seekBar.setProgress(0);
                seekBar.setMax(100);
                scheduleProgressUpdate();
            }
        } catch (Exception e) {
        }
        // onInfo builds the internal track list; registering the info listener on the view needs
        // JELLY_BEAN_MR1 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            videoView.setOnInfoListener(this);
        // Kept in preparedListener so that the mute button's wrapper can run it first. It handles
        // each prepare of this view until the mute button replaces it with that wrapper.
        videoView.setOnPreparedListener(preparedListener = new android.media.MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(android.media.MediaPlayer player) {
                // When enabled, internal timed-text subtitles are hooked to the newly prepared
                // player each time.
                if (trackSelectionOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    setupTimedText(player);
                }
                // The external subtitle is the .srt file next to the video. When that file is
                // missing, the view is cleared and given a null source rather than keeping the
                // previous file.
                if (subtitlesEnabled && currentSource != null) {
                    if (PopupHelper.fileExists(subtitleFileFor(currentSource))) {
                        subtitleView.setVisibility(View.VISIBLE);
                        subtitleView.setPlayer(player);
                        try {
                            subtitleView.setSubSource(subtitleFileFor(currentSource), "application/x-subrip");
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    } else {
                        subtitleView.setText("");
                        subtitleView.setVisibility(View.GONE);
                        subtitleView.setPlayer(player);
                        try {
                            subtitleView.setSubSource(null, "application/x-subrip");
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }
                // Example: a 1280x720 video gives aspectRatio 1.777…, so a popup width of 400 px
                // gives a height of (int)(400 / 1.777…) = 225.
                videoHeight = player.getVideoHeight();
                videoWidth = player.getVideoWidth();
                aspectRatio = (float) videoWidth / videoHeight;
                if( isFullscreen)
                {
                    // Fullscreen fills the screen height, then shrinks to the screen width if
                    // needed. With screenHeight 1080 and screenWidth 1920, a 2.4 ratio asks for
                    // width 2592, so the width is capped at 1920 and the height becomes 800.
                    layoutParams.x=0;
                    layoutParams.y=0;
                    layoutParams.gravity= Gravity.CENTER;
                    layoutParams.height=screenHeight;
                    layoutParams.width= (int)(layoutParams.height*aspectRatio);

                    if(layoutParams.width>screenWidth)
                    {
                        layoutParams.width=screenWidth;
                        layoutParams.height= (int)(layoutParams.width/aspectRatio);
                    }
                    videoView.setDimensions(layoutParams.width, layoutParams.height);
                    fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                    windowManager.updateViewLayout(popupView, layoutParams);
                }
                // VERTICAL VIDEOS SETTING LARGE
                else if (videoHeight > videoWidth) {
                    // Portrait videos take PopupHelper.popupHeight as their width and derive the
                    // height from the ratio. With that width at 300 px, a 9:16 clip gets a height
                    // of 533.
                    layoutParams.width = dpToPx(PopupHelper.popupHeight);
                    layoutParams.height = (int) (layoutParams.width / aspectRatio);
                    videoView.setDimensions(layoutParams.width, layoutParams.height);
                    windowManager.updateViewLayout(popupView, layoutParams);
                }
                // HORIZONTAL VIDEOS SETTING LARGE
                else {
                    layoutParams.width = dpToPx(PopupHelper.popupWidth);
                    layoutParams.height = (int) (layoutParams.width / aspectRatio);
                    videoView.setDimensions(layoutParams.width, layoutParams.height);
                    windowManager.updateViewLayout(popupView, layoutParams);
                }
                // Each prepare resets the volume and the icon to unmuted; when the mute wrapper is
                // installed, it applies the mute state again after this.
                muteButton.setBackgroundResource(R.drawable.volume_icon);
                player.setVolume(100, 100);
                bottomLayout.setVisibility(View.VISIBLE);
                upLayout.setVisibility(View.VISIBLE);
            }
        });
        // Redrawn here because repeatMode may have just been read from the intent extra.
        updateRepeatIcon();
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service by
        // itself.
        return START_NOT_STICKY ;
    }

    /**
     * A single tap, once confirmed not to be part of a double tap, restarts the 20 s hide timer
     * and flips the control bars.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            hideControlsHandler.removeCallbacks(hideControlsTask);
            hideControlsHandler.postDelayed(hideControlsTask, 20000);
            toggleControls();
            return true;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The updater is paused while the thumb is dragged, so it does not move the bar under the
        // finger.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);
        // The 0 to 100 progress is passed, with the duration, to scaleValue to get the seek
        // target; the updater starts again afterwards.
        videoView.seekTo(timeFormatter.scaleValue(seekBar.getProgress(), videoView.getDuration()));
        scheduleProgressUpdate();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    //play next audio
    private void playAudioAt(int position) {
        // Reuses the MediaPlayer created by startAudioOnly; reset returns it to the idle state so
        // a new source can be set. prepare is synchronous and its failures are only printed, so
        // start still runs and isPlaying decides below.
        currentUrl = VideoGridAdapter.videoList.get(position).path;
        currentIndex = position;
        currentSource = currentUrl;
        try {
            audioPlayer.reset();
            audioPlayer.setDataSource(currentSource);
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
        audioPlayer.start();
        // Playback that does not start is treated as an unsupported format, as startAudioOnly
        // does.
        if (audioPlayer.isPlaying()) {
            try {
                if (muted) {
                    audioPlayer.setVolume(0, 0);
                }
            } catch (Exception e) {
            }
            // Id 11 replaces the foreground notification with one that names the new file.
            startForegroundNotification(11);
        } else {
            audioUnsupported=true;
            showNotification(1);
            Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video." , Toast.LENGTH_LONG).show();
            instance = null;
            this.stopSelf();
        }
    }
    //play next video
    private void playVideoAt(int position) {
        try {
            // Loads the list entry, resets errorFlag so the back button steps normally, and
            // restarts the progress updater. Any exception inside is swallowed.
            currentUrl = VideoGridAdapter.videoList.get(position).path;
            currentIndex = position;
            currentSource = currentUrl;
            errorFlag = 1;
            videoView.setVideoURI(Uri.parse(currentUrl));
            // STARTING VIDEO FROM START
            seekBar.setProgress(0);
            seekBar.setMax(100);
            videoView.start();
            scheduleProgressUpdate();
            playButton.setBackgroundResource((R.drawable.pause_1));
        }catch (Exception e){}
    }

    /**
     * Any value other than 0, 1 or 2 is left unchanged.
     */
    private void cycleRepeatMode() {
        if (repeatMode == 0) {
            repeatMode = 1;
        } else if (repeatMode == 1) {
            repeatMode = 2;
        } else if (repeatMode == 2) {
            repeatMode = 0;
        }
        Log.e("DefaultServ", "repeatCounter==" + repeatMode);
    }
    private void setupHomeWatcher() {
        // Pressing Home either shrinks the window back from fullscreen or cancels a pending
        // fullscreen switch. When popupState is 100 the window has been removed, so the press is
        // ignored.
        homeWatcher = new com.talvoria.pop_main.HomeKeyWatcher(this);
        homeWatcher.setOnHomePressedListener(new HomePressedListener() {
            @Override
            public void onHomePressed() {
                if(popupState!=100)
                    restorePopup();
            }

            @Override
            public void onHomeLongPressed() {
            }
        });
        homeWatcher.startWatch();
    }

    // Update the icon based on repeatMode
    private void updateRepeatIcon() {
        // Each of the three modes has its own icon; any other value leaves the icon as it was.
        if (repeatMode == 0) {
            repeatButton.setBackgroundResource(R.drawable.popup_pause_one);
        } else if (repeatMode == 1) {
            repeatButton.setBackgroundResource(R.drawable.popup_reapeat_one);
        } else if (repeatMode == 2) {
            repeatButton.setBackgroundResource(R.drawable.popup_reapeat_list);
        }
    }
    private void startChannelNotification(int notificationId) {
        // Uses the package name as the channel id, the same id startBackgroundNotification uses,
        // and creating a channel whose id already exists does not add a second one. Importance
        // none keeps it silent. The notification's content intent targets StartService, and
        // startForeground replaces the current foreground notification under the given id.
        String CHANNEL_ID = getPackageName();
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID, "Popup Video Player", NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.mipmap.icon128);
        notificationBuilder.setContentTitle("Video Popup Player");
        notificationBuilder.setContentText(new File(currentSource).getName());
        notificationBuilder.setContentInfo("Notification!");
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 5, new Intent(this, StartService.class), 0));
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setSmallIcon(R.drawable.notification);
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        Notification notification = notificationBuilder.build();
        startForeground(notificationId, notification);
    }
    /**
     * Called from onCreate on Android O and later, so the service is in the foreground from the
     * start. It has no content intent and uses id 2.
     */
    private void startBackgroundNotification() {
        String CHANNEL_ID = getPackageName();
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID, "PopUp Video Player", NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.mipmap.icon128);
        notificationBuilder.setContentTitle("App is running in background");
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        Notification notification = notificationBuilder.build();
        startForeground(2, notification);
    }
    public void scheduleProgressUpdate() {
        // Each call queues one more run of the updater.
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * Request code and posted id used by showNotification.
     */
    protected int notificationId = 1;
    @SuppressLint("WrongConstant")
    protected Notification showNotification(int notificationId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Video Popup Player");
        builder.setContentText(new File(currentSource).getName());
        builder.setContentInfo("Notification!");
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(PendingIntent.getActivity(this, this.notificationId, new Intent(this,  StartService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.notification);
        this.notification = builder.build();
        this.notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(this.notificationId, notification);
        return notification;
    }

    /**
     * Builds a foreground notification that names currentSource. Before O it is used directly;
     * from O the channelled one from startChannelNotification takes its place under the same id,
     * while this method still returns the build made here.
     */
    protected Notification startForegroundNotification(int notificationId) {
        Intent notificationIntent = new Intent(this, StartService.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Video Popup Player");
        builder.setContentText(new File(currentSource).getName());
        builder.setContentInfo("Notification!");
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(PendingIntent.getActivity(this, 5, notificationIntent, 0));
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.notification);
        notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startChannelNotification(notificationId);
        } else {
            startForeground(notificationId, notification);
        }
        return notification;
    }
    /**
     * Compares the fully qualified class name with each service the system reports, so any running
     * instance of the class counts.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Replaces the part after the last dot with srt, so movies/clip.mp4 becomes movies/clip.srt.
     * With no dot, lastIndexOf gives -1 and substring throws; a dot only in a folder name, as in
     * v.1/clip, gives v.srt.
     */
    protected String subtitleFileFor(String videoPath) {
        int dotIndex = videoPath.lastIndexOf(".");
        return videoPath.substring(0, dotIndex) + ".srt";
    }
    // Continue as audio-only playback after the popup is minimized
    protected void startAudioOnly() {
        // A new player is made on each call and is not attached to any view, so only the audio of
        // the source plays. prepare is synchronous, and its errors are only printed before start
        // is tried.
        audioPlayer = new MediaPlayer();
        try {
            audioPlayer.setDataSource(currentSource);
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
        // Resumes from where the video was when it was minimized.
        audioPlayer.seekTo(savedPosition);
        audioPlayer.start();
        // If playback does not start, the format is treated as unplayable in the background. In
        // that case a notification is shown and the service stops with audioUnsupported set.
        if (audioPlayer.isPlaying()) {
            try {
                if (muted)
                    audioPlayer.setVolume(0, 0);
                //keep the audio paused if the video was paused
                if (!videoView.isPlaying()) {
                    audioPlayer.pause();
                }
            } catch (Exception e) {
            }
            startForegroundNotification(11);
            Toast.makeText(getApplicationContext(), "You can reopen the Popup From Notifications", Toast.LENGTH_LONG).show();
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Uses the same list rules as the video's completion listener, but through
                    // playAudioAt; in repeat mode 0 playback simply ends.
                    if (repeatMode == 2 ) {
                        if (currentIndex < (VideoGridAdapter.videoList.size() - 1)) {
                            Log.e("GridViewAds", "flag==" + VideoGridAdapter.videoList.get(currentIndex + 1).isChecked() + "and position==" + currentIndex + "1");
                            if (!VideoGridAdapter.videoList.get(currentIndex + 1).isChecked()) {
                                playAudioAt(currentIndex + 1);
                            } else if (currentIndex < VideoGridAdapter.videoList.size() - 2) {
                                playAudioAt(currentIndex + 2);
                            } else {
                                playAudioAt(0);
                            }
                        } else {
                            playAudioAt(0);
                        }
                    } else if (repeatMode == 1) {
                        playAudioAt(currentIndex);
                    }
                }
            });
        } else {
            // audioUnsupported being true stops the call listener from touching audioPlayer and
            // makes the next state-200 start re-read the background setting.
            audioUnsupported=true;
            showNotification(1);
            Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video." , Toast.LENGTH_LONG).show();
            instance = null;
            this.stopSelf();
        }
    }
    //for internal subtiles of video
    @SuppressLint("NewApi")
    protected void setupTimedText(android.media.MediaPlayer mediaPlayer) {
        // Each timed-text event replaces the shown line. An event with null text clears the line,
        // while a null event leaves the last line in place.
        mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {

            @Override
            public void onTimedText(android.media.MediaPlayer mp, TimedText text) {
                if (text != null) {
                    if (text.getText() != null) {
                        subtitleText.setText(text.getText()); // Show the subtitle to the user
                    } else {
                        subtitleText.setText(""); // Clear the subtitles
                    }
                }
            }

        });
    }
    public int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 100 dp at density 1.5 gives
        // 150.5, so 150, and 101 dp gives 152.
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
    public void inflateViews() {
        // Inflates the popup layout, finds its controls, wires the listeners and finally adds the
        // window; onCreate calls it once per service instance.
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.vpop_xml, null);
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureListener());

        videoView = (VodView) popupView.findViewById(R.id.videoView);
        seekBar = (SeekBar) popupView.findViewById(R.id.mplayer_seekbar);
        curPosText = (TextView) popupView.findViewById(R.id.mplayer_curpos);
        maxPosText = (TextView) popupView.findViewById(R.id.mplayer_maxpos);
        repeatButton = (Button) popupView.findViewById(R.id.suffle_btn);
        muteButton = (Button) popupView.findViewById(R.id.popup_btn);
        playButton = (Button) popupView.findViewById(R.id.play_btn);
        bottomLayout = (LinearLayout) popupView.findViewById(R.id.bottom_layout);
        upLayout = (RelativeLayout) popupView.findViewById(R.id.up_layout);
        forwardButton = (Button) popupView.findViewById(R.id.forword_btn);
        backwordButton = (Button) popupView.findViewById(R.id.backword_btn);
        videoFrame = (RelativeLayout) popupView.findViewById(R.id.video_frame);
        fullscreenButton = (Button) popupView.findViewById(R.id.fullscreenplayer);

        subtitleView = (SubtitleView) popupView.findViewById(R.id.subs_box);
        subtitleText = (TextView) popupView.findViewById(R.id.SubtitleTextView);
        subtitleButton = (Button) popupView.findViewById(R.id.subtitle_btn);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(0);
        seekBar.setMax(100);
        appButton = (Button) popupView.findViewById(R.id.app);
        // The labels are filled before any source is loaded; the updater overwrites them once
        // playback starts.
        long totalDuration = videoView.getDuration();
        curPosText.setText("" + timeFormatter.formatDuration(videoView.getCurrentPosition()));
        maxPosText.setText("" + timeFormatter.formatDuration(totalDuration));


        hideControlsTask = new Runnable() {
            @Override
            public void run() {
                if (upLayout.isShown() && bottomLayout.isShown()) {
                    toggleControls();
                }
            }
        };


        // When popupState is 200, the choices saved by minimize are restored; otherwise they come
        // from settings and from the gallery's selected position.
        if (popupState==200) {
            currentIndex = savedIndex;
            subtitlesEnabled = savedSubtitlesEnabled;
            trackSelectionOn = savedTrackSelection;
        }
        else {
            audioMode=settingsStore.isBackgroundPlayingPopup();
            subtitlesEnabled=settingsStore.isSubtitle();
            currentIndex = VideoGridAdapter.selectedPosition;
            trackSelectionOn = settingsStore.isInternalSubtitle();
        }
        if (subtitlesEnabled) {
            subtitleView.setVisibility(View.VISIBLE);
        }
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering fullscreen opens the main activity, then dims and disables the buttons,
                // and a thread waits before resizing. restorePopup's else branch undoes the
                // dimming and stops that thread if Home is pressed first.
                if( isFullscreen)
                    restorePopup();
                else {
                    PopupHelper.launchMainActivity(instance);
                    Toast.makeText(getApplicationContext(), getString(R.string.LandScapeToPortrait), Toast.LENGTH_LONG).show();
                    fullscreenButton.setClickable(false);
                    appButton.setClickable(false);
                    minimizeButton.setClickable(false);
                    backwordButton.setClickable(false);
                    forwardButton.setClickable(false);
                    playButton.setClickable(false);
                    repeatButton.setClickable(false);
                    muteButton.setClickable(false);
                    crossButton.setClickable(false);
                    fullscreenButton.setAlpha(.5f);
                    appButton.setAlpha(.5f);
                    minimizeButton.setAlpha(.5f);
                    backwordButton.setAlpha(.5f);
                    forwardButton.setAlpha(.5f);
                    playButton.setAlpha(.5f);
                    repeatButton.setAlpha(.5f);
                    muteButton.setAlpha(.5f);
                    crossButton.setAlpha(.5f);
                    threadRunning = true;
                    // Wait until the app leaves the foreground, then switch the popup to full size
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (threadRunning) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The loop ends on the first 100 ms poll where isAppInBackground
                                // returns false. The window and view changes are posted to the
                                // main looper because views may only be changed on the thread that
                                // owns them.
                                if (!(PopupHelper.isAppInBackground(getApplicationContext()))) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            isFullscreen = true;
                                            popupController.enterFullscreen();
                                            videoFrame.setBackgroundResource(R.color.popup_background_transparent);

                                            // Uses the same sizing as the prepared listener's
                                            // fullscreen case, then turns the buttons back on at
                                            // full opacity.
                                            layoutParams.x = 0;
                                            layoutParams.y = 0;
                                            layoutParams.gravity = Gravity.CENTER;
                                            layoutParams.height = screenHeight;
                                            layoutParams.width = (int) (layoutParams.height * aspectRatio);

                                            if (layoutParams.width > screenWidth) {
                                                layoutParams.width = screenWidth;
                                                layoutParams.height = (int) (layoutParams.width / aspectRatio);
                                            }
                                            fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                                            windowManager.updateViewLayout(popupView, layoutParams);
                                            videoView.setDimensions(layoutParams.width, layoutParams.height);
                                            fullscreenButton.setClickable(true);
                                            appButton.setClickable(true);
                                            minimizeButton.setClickable(true);
                                            backwordButton.setClickable(true);
                                            forwardButton.setClickable(true);
                                            playButton.setClickable(true);
                                            repeatButton.setClickable(true);
                                            muteButton.setClickable(true);
                                            crossButton.setClickable(true);
                                            fullscreenButton.setAlpha(1.0f);
                                            appButton.setAlpha(1.0f);
                                            minimizeButton.setAlpha(1.0f);
                                            backwordButton.setAlpha(1.0f);
                                            forwardButton.setAlpha(1.0f);
                                            playButton.setAlpha(1.0f);
                                            repeatButton.setAlpha(1.0f);
                                            muteButton.setAlpha(1.0f);
                                            crossButton.setAlpha(1.0f);
                                        }
                                    });
                                    // Also cleared here, so that restorePopup finds the loop
                                    // already ending.
                                    threadRunning = false;
                                    break;
                                }
                            }
                        }
                    });
                    thread.start();
                }
            }
        });

        videoView.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                // A video reported as 1080 high is retried once at the same list index: the height
                // is cleared, so a second failure moves on. Any other failure moves on to the next
                // entry.
                if(videoHeight==1080)
                {
                    videoHeight = 0;
                    try {
                        currentUrl = VideoGridAdapter.videoList.get(currentIndex).path;
                        Uri uri = Uri.parse(currentUrl);
                        currentSource = currentUrl;
                        videoView.setVideoURI(uri);
                        seekBar.setProgress(0);
                        seekBar.setMax(100);
                        videoView.start();
                        scheduleProgressUpdate();
                    }catch (Exception e){}
                }

                else if (currentIndex < (VideoGridAdapter.videoList.size() - 1) ) {
                    try {
                        currentUrl = VideoGridAdapter.videoList.get(currentIndex+1).path;
                        currentIndex=currentIndex+1;
                        // This flag makes the back button step one extra position, until the
                        // next video is chosen.
                        errorFlag = 2;
                        Uri uri = Uri.parse(currentUrl);
                        currentSource = currentUrl;
                        videoView.setVideoURI(uri);
                        seekBar.setProgress(0);
                        seekBar.setMax(100);
                        videoView.start();
                        scheduleProgressUpdate();
                    }catch (Exception e){}
                }

                else {
                    // The last entry has no next one, so the source is cleared, the service stops
                    // and the window is removed.
                    currentSource = null;
                    stopSelf();
                    instance = null;
                    windowManager.removeView(popupView);
                }
                return true;
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the controls and detaches subtitles, then moves forward, skipping at most
                // one checked entry. With 5 entries: at index 1 with entry 2 checked it plays 3.
                // At index 3 with entry 4 checked, or at index 4, it wraps to 0 with the toast.
                bottomLayout.setVisibility(View.GONE);
                upLayout.setVisibility(View.GONE);
                if (subtitleView != null) {
                    subtitleView.setText("");
                    subtitleView.setVisibility(View.GONE);
                    subtitleView.setPlayer(null);
                }
                if (currentIndex < (VideoGridAdapter.videoList.size() - 1)) {
                    Log.e("GridViewAds", "flag==" + VideoGridAdapter.videoList.get(currentIndex + 1).isChecked() + "and position==" + currentIndex + "1");
                    if (!VideoGridAdapter.videoList.get(currentIndex + 1).isChecked()) {
                        playVideoAt(currentIndex + 1);
                    } else if (currentIndex < VideoGridAdapter.videoList.size() - 2) {
                        playVideoAt(currentIndex + 2);
                    } else {
                        Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_LONG).show();
                        playVideoAt(0);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_LONG).show();
                    playVideoAt(0);
                }
            }
        });
        backwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomLayout.setVisibility(View.GONE);
                upLayout.setVisibility(View.GONE);
                if (subtitleView != null) {
                    subtitleView.setText("");
                    subtitleView.setVisibility(View.GONE);
                    subtitleView.setPlayer(null);
                }
                // After an error skipped ahead, the index first steps back once, so the press
                // lands before the entry that failed. Example: entry 3 failed over to 4 and
                // errorFlag is 2, so the index returns to 3 and entry 2 plays if unchecked.
                if(errorFlag==2)
                    currentIndex=currentIndex-1;
                if (currentIndex > 0) {
                    try {
                        if (!VideoGridAdapter.videoList.get(currentIndex - 1).isChecked()) {
                            playVideoAt(currentIndex - 1);
                        }
                        else if (currentIndex > 1) {
                            playVideoAt(currentIndex - 2);
                        } else {
                            Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_LONG).show();
                            playVideoAt(VideoGridAdapter.videoList.size() - 1);
                        }
                    }catch (Exception e){}
                } else {
                    // At index 0 it wraps to the last entry, or to the one before it when the last
                    // is checked.
                    Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_LONG).show();
                    if (VideoGridAdapter.videoList.get(VideoGridAdapter.videoList.size() - 1).isChecked()) {
                        playVideoAt(VideoGridAdapter.videoList.size() - 2);
                    } else {
                        playVideoAt(VideoGridAdapter.videoList.size() - 1);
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
        subtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A service has no activity window, so the dialog is themed on the application
                // context and given TYPE_SYSTEM_ALERT so it can be shown.
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(getApplicationContext(), R.style.AlertDialogCustom));
                builderSingle.setTitle("Subtitle track");
                String[] items = new String[trackNames.size()];
                trackNames.toArray(items);
                // The checked row converts the player track index back into a list position: with
                // trackOffset 2 and track 3 selected, row 2 is checked. A choice converts forward
                // with trackOffset - 1 + which.
                builderSingle.setSingleChoiceItems(items, selectedTrackIndex - (trackOffset - 1), new DialogInterface.OnClickListener() {

                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int which) {
                        selectedTrackIndex = trackOffset - 1 + which;
                        // Row 0 only hides the text view; the player's selected track stays as it
                        // was.
                        if (which == 0)
                            subtitleText.setVisibility(View.GONE);
                        else {
                            subtitleText.setVisibility(View.VISIBLE);
                            currentPlayer.selectTrack(trackOffset - 1 + which);
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builderSingle.create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        videoView.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                // Mode 2 walks the list with the forward button's skipping rule but without its
                // toast, mode 1 replays the same entry, and mode 0 leaves the video ended with the
                // play icon showing.
                if (repeatMode == 2 ) {
                    if (currentIndex < (VideoGridAdapter.videoList.size() - 1)) {
                        Log.e("GridViewAds", "flag==" + VideoGridAdapter.videoList.get(currentIndex + 1).isChecked() + "and position==" + currentIndex + "1");
                        if (!VideoGridAdapter.videoList.get(currentIndex + 1).isChecked()) {
                            playVideoAt(currentIndex + 1);
                        } else if (currentIndex < VideoGridAdapter.videoList.size() - 2) {
                            playVideoAt(currentIndex + 2);
                        } else {
                            playVideoAt(0);
                        }
                    } else {
                        playVideoAt(0);
                    }
                } else if (repeatMode == 1) {
                    playVideoAt(currentIndex);
                }
                else
                {
                    playButton.setBackgroundResource(R.drawable.play_1);
                }
            }
        });

        appButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Before Android M the overlay permission is granted at install, so the gallery
                // opens directly. From M it needs Settings.canDrawOverlays; otherwise the
                // permission dialog is shown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    galleryIntent = new Intent(serv.this, GalleryActivityNew.class);
                    galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    galleryIntent.putExtra("flag", inputConfig.getFlag());
                    galleryIntent.putExtra("inputType", inputConfig.getInputType());
                    galleryIntent.putExtra("fullscreenmode", "popumode");
                    startActivity(galleryIntent);
                } else if (Settings.canDrawOverlays(serv.this))
                {
                    galleryIntent = new Intent(serv.this, GalleryActivityNew.class);
                    galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    galleryIntent.putExtra("flag", inputConfig.getFlag());
                    galleryIntent.putExtra("inputType", inputConfig.getInputType());
                    galleryIntent.putExtra("fullscreenmode", "popumode");
                    startActivity(galleryIntent);
                } else {
                    showPermissionDialog(serv.this, "Permission needed", getString(R.string.System_permission_dialog_message));
                }
            }
        });


        muteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Muting reloads the source at the current position and changes the volume in the
                // next prepare; restartingPlayback marks that prepare.
                serv.this.restartingPlayback = true;
                try {
                    int currentPosition = serv.this.videoView.getCurrentPosition();
                    Uri videoUri = Uri.parse(currentSource);
                    if (serv.this.subtitleView != null) {
                        serv.this.subtitleView.setPlayer(null);
                    }
                    videoView.setVideoURI(videoUri);
                    videoView.seekTo(currentPosition);
                    playButton.setBackgroundResource(R.drawable.pause_1);
                    videoView.start();
                } catch (Exception e) {
                }


                // Toggle mute once the restarted video is prepared, after the start listener has
                // sized the window and set up the subtitles
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Runs the start listener first, which sets full volume and the volume
                        // icon, then repeats the external subtitle setup. Mute is applied last, so
                        // the mute state wins.
                        preparedListener.onPrepared(mp);
                        if (subtitlesEnabled && currentSource != null) {
                            if (PopupHelper.fileExists(subtitleFileFor(currentSource))) {
                                subtitleView.setVisibility(View.VISIBLE);
                                subtitleView.setPlayer(mp);
                                try {
                                    subtitleView.setSubSource(subtitleFileFor(currentSource), "application/x-subrip");
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            } else {
                                subtitleView.setText("");
                                subtitleView.setVisibility(View.GONE);
                                subtitleView.setPlayer(mp);
                                try {
                                    subtitleView.setSubSource(null, "application/x-subrip");
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }
                        }
                        // The wrapper stays installed after the first press. Later prepares, such
                        // as the next video in the list, take the else branch and keep the current
                        // mute state without toggling it.
                        if (restartingPlayback) {
                            restartingPlayback = false;
                            if (muted) {
                                muteButton.setBackgroundResource(R.drawable.volume_icon);
                                mp.setVolume(100, 100);
                                muted = false;
                            } else {
                                mp.setVolume(0, 0);
                                muteButton.setBackgroundResource(R.drawable.mute_blue_60);
                                muted = true;
                            }
                        } else {
                            if (muted) {
                                mp.setVolume(0, 0);
                                muteButton.setBackgroundResource(R.drawable.mute_blue_60);
                            } else {
                                muteButton.setBackgroundResource(R.drawable.volume_icon);
                                mp.setVolume(100, 100);
                            }
                        }
                    }
                });
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The icon shows the action the next tap will take.
                if (videoView.isPlaying()) {
                    playButton.setBackgroundResource(R.drawable.play_1);
                    videoView.pause();
                } else {
                    playButton.setBackgroundResource(R.drawable.pause_1);
                    videoView.start();
                }
            }
        });
        // Found late, but the fullscreen listener above uses them only when clicked, and by then
        // they are set.
        minimizeButton = (Button) popupView.findViewById(R.id.minimize);
        crossButton = (Button) popupView.findViewById(R.id.cross);
        minimizeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    hideControlsHandler.removeCallbacks(hideControlsTask);
                    try {
                        // Disable fullscreen transparent mode if present
                        if (isFullscreen) {
                            popupController.exitFullscreen();
                        }

                        // Persist playback and selection state
                        savedPosition = videoView.getCurrentPosition();
                        popupState = 100;
                        savedIndex = currentIndex;
                        savedSubtitlesEnabled = subtitlesEnabled;
                        savedTrackSelection = trackSelectionOn;

                        // Detach the subtitle view from the player
                        if (subtitleView != null) {
                            subtitleView.setPlayer(null);
                        }

                        // In audio mode the service keeps running through startAudioOnly.
                        // Otherwise a notification remains for reopening the popup and the service
                        // stops. Exceptions here are swallowed, so a step that fails skips the
                        // rest.
                        if (audioMode) {
                            windowManager.removeView(popupView);
                            startAudioOnly();
                        } else {
                            Toast.makeText(getApplicationContext(), "You can reopen the Popup From Notifications", Toast.LENGTH_LONG).show();
                            showNotification(1);
                            windowManager.removeView(popupView);
                            instance = null;
                            serv.this.stopSelf();
                        }

                    } catch (Exception e) {
                    }
            }
        });
        crossButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    hideControlsHandler.removeCallbacks(hideControlsTask);
                    try { // Clean up popup and player resources before stopping
                        if (isFullscreen) {
                            popupController.exitFullscreen();
                        }
                        if (subtitleView != null) {
                            subtitleView.setPlayer(null);
                        }
                        // Resets the gallery's popup flags and lowers its popup count by one
                        // before the window is removed. currentSource is cleared so that nothing
                        // later resumes it.
                        GalleryActivityNew.firstPopupNext = true;
                        currentSource=null;
                        GalleryActivityNew.firstPopupStarted=2;
                        GalleryActivityNew.popupCount--;
                        windowManager.removeView(popupView);
                        instance = null;
                        serv.this.stopSelf();
                    } catch (Exception e) {
                    }
            }
        });
        // Gallery flags are set while the popup is shown; the cross button sets firstPopupNext
        // back to true.
        GalleryActivityNew.firstPopupNext=false;
        GalleryActivityNew.secondPopupNext=true;
        GalleryActivityNew.thirdPopupNext=false;
        // Touch listener for dragging the popup view around the screen
        popupView.setOnTouchListener(new View.OnTouchListener() {
            double downRawX, downRawY;
            double dX, dY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                 // Both detectors see each event first, so pinches and taps are recognised along
                 // with dragging. Returning false on the down event leaves clicks to the child
                 // views.
                 mScaleGestureDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    dX = layoutParams.x;
                    dY = layoutParams.y;
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    return false; // allow for onClick handling
                } else if (action == MotionEvent.ACTION_MOVE) {
                        // The window moves by the finger's travel since the down event: down at
                        // (300, 500) with the window at (0, 0), then a move to (350, 460), gives x
                        // 50 and y -40.
                        layoutParams.x = (int) (dX + (event.getRawX() - downRawX));
                        layoutParams.y = (int) (dY + (event.getRawY() - downRawY));
                        // Offsets are capped at half the screen in each direction. Fullscreen uses
                        // landscape bounds and the popup uses swapped ones, so with screenWidth
                        // 1920 and screenHeight 1080 the popup's x stays within ±540 and its y
                        // within ±960.
                        if(isFullscreen) {
                            if (layoutParams.y > (screenHeight / 2)) layoutParams.y = screenHeight / 2;
                            if (layoutParams.y < (-screenHeight / 2)) layoutParams.y = -screenHeight / 2;
                            if (layoutParams.x > (screenWidth / 2)) layoutParams.x = screenWidth / 2;
                            if (layoutParams.x < (-screenWidth / 2)) layoutParams.x = -screenWidth / 2;
                        }
                        else {
                            if (layoutParams.y > (screenWidth / 2)) layoutParams.y = screenWidth / 2;
                            if (layoutParams.y < (-screenWidth / 2)) layoutParams.y = -screenWidth / 2;
                            if (layoutParams.x > (screenHeight / 2)) layoutParams.x = screenHeight / 2;
                            if (layoutParams.x < (-screenHeight / 2)) layoutParams.x = -screenHeight / 2;
                        }
                        windowManager.updateViewLayout(popupView, layoutParams);
                        return false;
                }
                return false;
            }
        });
        try {
            // Without overlay permission, addView can throw BadTokenException; it is swallowed and
            // no window appears.
            windowManager.addView(popupView, layoutParams);
        } catch (WindowManager.BadTokenException e) {
        }
    }


    /**
     * getScaleFactor is relative to the previous event, so multiplying newWidth and newHeight on
     * each event builds up the whole pinch from the size taken in onScaleBegin.
     */
    private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        private int newHeight;
        private int newWidth;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            newWidth = (int) (newWidth * detector.getScaleFactor());
            newHeight = (int) (newHeight * detector.getScaleFactor());
            bottomLayout.setVisibility(View.GONE);
            upLayout.setVisibility(View.GONE);
            // A new size is applied only while the width stays above the minimum popup width for
            // the video's orientation and the height stays below screenWidth. For example, 600x338
            // at factor 1.1 becomes 660x371. Rejected sizes still update newWidth and newHeight,
            // so the tracked size keeps following the fingers.
            if (videoHeight > videoWidth) {
                if (newWidth > dpToPx(PopupHelper.popupHeight) && newHeight < screenWidth) {
                    layoutParams.width = newWidth;
                    layoutParams.height = newHeight;
                    videoView.setDimensions(layoutParams.width, layoutParams.height);
                    videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height));
                    videoFrame.requestLayout();
                    videoFrame.invalidate();
                    windowManager.updateViewLayout(popupView, layoutParams);
                }
            } else {
                if (newWidth > dpToPx(PopupHelper.popupWidth) && newHeight < screenWidth) {
                    layoutParams.width = newWidth;
                    layoutParams.height = newHeight;
                    videoView.setDimensions(layoutParams.width, layoutParams.height);
                    videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height));
                    videoFrame.requestLayout();
                    videoFrame.invalidate();
                    windowManager.updateViewLayout(popupView, layoutParams);
                }
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            bottomLayout.setVisibility(View.GONE);
            upLayout.setVisibility(View.GONE);
            // Starts from the video view's current size, so each pinch begins from what is on
            // screen.
            newWidth = videoView.getWidth();
            newHeight = videoView.getHeight();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }

    @SuppressLint("NewApi")
    public void restorePopup(){
        if (isFullscreen) {
            isFullscreen = false;
            popupController.exitFullscreen();
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
            if (videoHeight > videoWidth) {
                layoutParams.x = 0;
                layoutParams.y = 0;
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.width = dpToPx(PopupHelper.popupHeight);
                layoutParams.height = (int) (layoutParams.width / aspectRatio);
                videoView.setDimensions(layoutParams.width, layoutParams.height);
                // updateViewLayout throws IllegalArgumentException when the view is not attached
                // to the window manager, as after minimize; the exception is ignored.
                try {
                    windowManager.updateViewLayout(popupView, layoutParams);
                } catch (IllegalArgumentException e) {
                }
            } else {
                layoutParams.x = 0;
                layoutParams.y = 0;
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.width = dpToPx(PopupHelper.popupWidth);
                layoutParams.height = (int) (layoutParams.width / aspectRatio);
                videoView.setDimensions(layoutParams.width, layoutParams.height);
                try {
                    windowManager.updateViewLayout(popupView, layoutParams);
                } catch (IllegalArgumentException e) {
                }
            }
        }
        else {
            fullscreenButton.setClickable(true);
            appButton.setClickable(true);
            minimizeButton.setClickable(true);
            backwordButton.setClickable(true);
            forwardButton.setClickable(true);
            playButton.setClickable(true);
            repeatButton.setClickable(true);
            muteButton.setClickable(true);
            crossButton.setClickable(true);
            fullscreenButton.setAlpha(1.0f);
            appButton.setAlpha(1.0f);
            minimizeButton.setAlpha(1.0f);
            backwordButton.setAlpha(1.0f);
            forwardButton.setAlpha(1.0f);
            playButton.setAlpha(1.0f);
            repeatButton.setAlpha(1.0f);
            muteButton.setAlpha(1.0f);
            crossButton.setAlpha(1.0f);
            // Clearing threadRunning ends the wait loop at its next poll, with no resize.
            if(thread!=null && thread.isAlive())
                threadRunning = false;
        }

    }
    public void toggleControls() {
        // isShown is true only when the view and all its ancestors are visible and attached, so a
        // removed window reads as hidden and the bars are set visible.
        if (upLayout.isShown() && bottomLayout.isShown()) {
            upLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        } else {
            upLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            upLayout.invalidate();
            bottomLayout.invalidate();
        }
    }
    public void showPermissionDialog(final Context context, String title, CharSequence Message) {
        // Back and outside touches are disabled, so a button must be chosen. The positive button
        // is labelled Cancel and only closes the dialog; the negative one calls openSettings.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialogStyle));
        if (title != null) alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(Message);
        alertDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.setNegativeButton("Open Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openSettings();
            }
        });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    public void openSettings() {
    }
}
