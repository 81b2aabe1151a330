/*
 * Runs a floating video player as a started service, drawn over other apps through WindowManager,
 * with playback controls, repeat modes, subtitles, mute, a pinch-resizable and draggable window
 * and a fullscreen mode. onCreate builds and attaches the window through initViews, then registers
 * a home-key watcher and a call-state listener and goes foreground. onStartCommand picks the video
 * from the gallery or the main activity, or resumes after a minimize when playbackState is 400.
 * Minimize either hands the sound to a separate audio MediaPlayer at the saved position or stops
 * the service behind a notification. Static saved fields carry the position, index and subtitle
 * flags into the next start, and a 100 ms loop keeps the seek bar and time labels current.
 */
package com.talvoria.pop_service;

import android.annotation.SuppressLint;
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

public class serv2 extends Service implements MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Path of the item now playing. It is static, so notifications and subtitle lookup read it,
	 * and it outlives this instance. It is set to null on close and when the last list item fails.
	 */
	public static String currentPath;
	/**
	 * True while playback volume is zero. Only the mute reload path flips it. Reopening from
	 * background audio sets it back to false.
	 */
	public boolean muted;
	Button fullscreenButton, subtitleButton,  muteButton, appButton, repeatButton, playButton, backwardButton,
			forwardButton, minimizeButton, crossButton;
	TextView curPosText, maxPosText;
	VodView videoView;
	/**
	 * Taken from the last prepared player. onError compares videoHeight with 1080, and the
	 * orientation checks compare the two values.
	 */
	int videoHeight, videoWidth;
	/**
	 * Width divided by height of the last prepared video. Every window size is derived from it.
	 */
	float videoAspect;
	/**
	 * 0 means no repeat, 1 repeats one item and 2 repeats the list. It is static so it survives a
	 * new instance, and in non-popup mode it is taken from the intent.
	 */
	static int repeatCounter;
	RelativeLayout videoFrame,upLayout;
	private View rootView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	SubtitleView subtitleView;
	TextView subtitleText;
	/**
	 * Index of the active timed text track in the player's track info. After a scan, 0 is treated
	 * as no timed text found.
	 */
	int selectedTrack = 0;
	/**
	 * timedTextEnabled comes from settings.isInternalSubtitle and drives the in-file track list.
	 * subtitlesEnabled comes from settings.isSubtitle and drives the side-car .srt file.
	 */
	boolean timedTextEnabled = false, subtitlesEnabled = false;
	LinearLayout bottomLayout;
	/**
	 * Separate player that carries the sound after a minimize with background audio. It is created
	 * anew in startAudioPlayback and released in onDestroy.
	 */
	MediaPlayer audioPlayer;
	Notification notification;
	SeekBar progressBar;
	/**
	 * Hides the controls when it runs. Taps and onStartCommand post it 20 seconds ahead.
	 */
	Runnable hideRunnable;
	private Handler hideHandler = new Handler();
	TimeFormatter timeFormatter;
	/**
	 * Set only by the mute button, so ReloadPreparedListener can tell a mute toggle from an
	 * ordinary prepare.
	 */
	boolean reloading = false;
	public static SettingsStore settings;
	/**
	 * Measured once in onCreate. Their roles are swapped in portrait, so screenWidth holds the
	 * display's landscape width either way.
	 */
	int screenWidth, screenHeight;
	private Intent galleryIntent;
	/**
	 * Static handle to the running instance. It is cleared wherever the service stops itself.
	 */
	public static Context context;


	/**
	 * onStartCommand turns 400 into 3 once it has reopened, so later starts take the fresh-start
	 * path.
	 */
	public static int playbackState; // 300: minimized to background, 400: reopening after minimize

	/**
	 * Boxed, and set true when the audio player fails to start. The next reopen consumes it.
	 */
	static Boolean audioUnsupported = false;
	InputSettings inputSettings;
	HomeKeyWatcher homeWatcher;
	PhoneStateListener phoneStateListener;
	boolean pausedByCall = false;
	/**
	 * Position in milliseconds handed between the video and audio players across a minimize.
	 */
	public static int savedPosition = 0;

	/**
	 * savedIndex and the two saved flags below are written on minimize. initViews reads them back
	 * when playbackState is 400.
	 */
	static int savedIndex = 0;
	static boolean savedTimedText = false;
	static boolean savedSubtitlesEnabled = false;
	/**
	 * From settings.isBackgroundPlayingPopup. It decides whether minimize keeps the sound going. A
	 * new instance reopening with state 400 leaves it false.
	 */
	boolean backgroundAudio = false;
	/**
	 * Number of audio and video tracks counted in the last track scan. It is used to map dialog
	 * rows to track indices.
	 */
	int trackOffset = 0;

	/**
	 * Resizes the window during a pinch. Each event multiplies the running size by the scale
	 * factor and truncates to int. The new size is applied only while the width stays above the
	 * minimum and the height stays below screenWidth. The running values keep changing even when a
	 * step is refused, so the gesture can pass back over the limit.
	 */
	private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
		private int scaledWidth;
		private int scaledHeight;
		final serv2 service;

		private ScaleListener(serv2 service)
		{
			this.service = service;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Example: a 480 by 270 view and a factor of 1.1 give 528 by 297. The int cast drops
			// the fractions at every event.
			this.scaledHeight = (int) (this.scaledHeight * detector.getScaleFactor());
			this.scaledWidth = (int) (this.scaledWidth*detector.getScaleFactor());

			service.bottomLayout.setVisibility(View.GONE);
			service.upLayout.setVisibility(View.GONE);

			if(service.videoHeight > service.videoWidth) {
				// Portrait video uses popupHeight as its minimum width, and landscape video uses
				// popupWidth. The popup's own default sizes are the floor.
				if (this.scaledHeight > service.dpToPx(PopupHelper.popupHeight) &&  this.scaledWidth < service.screenWidth) {
					service.layoutParams.width = this.scaledHeight;
					service.layoutParams.height = this.scaledWidth;
					service.videoView.setDimensions(service.layoutParams.width, service.layoutParams.height);
					service.videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(service.layoutParams.width, service.layoutParams.height));
					service.videoFrame.requestLayout();
					service.videoFrame.invalidate();

					// The view, its frame and the window all get the same size, so the video fills
					// the resized window.
					service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
				}
			}
			else {
				if (this.scaledHeight > service.dpToPx(PopupHelper.popupWidth) && this.scaledWidth < service.screenWidth) {
					service.layoutParams.width = this.scaledHeight;
					service.layoutParams.height = this.scaledWidth;
					service.videoView.setDimensions(service.layoutParams.width, service.layoutParams.height);
					service.videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(service.layoutParams.width, service.layoutParams.height));
					service.videoFrame.requestLayout();
					service.videoFrame.invalidate();

					service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
				}
			}

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			service.videoFrame.setBackgroundResource(R.color.popup_background_transparent);
			service.bottomLayout.setVisibility(View.GONE);
			service.upLayout.setVisibility(View.GONE);
			// scaledHeight starts from the view's width and scaledWidth from its height. onScale
			// writes them back crossed, so width stays width.
			this.scaledHeight = service.videoView.getWidth();
			this.scaledWidth = service.videoView.getHeight();

			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

		}
	}

	/**
	 * A confirmed single tap toggles the controls and restarts the 20 second auto-hide. Double
	 * taps fall through to the default handling.
	 */
	private class TapListener extends GestureDetector.SimpleOnGestureListener
	{
		final serv2 outer;

		private TapListener(serv2 outer)
		{
			this.outer = outer;
		}

		@Override public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}

		@Override public boolean onSingleTapConfirmed(MotionEvent e) {
			// The pending hide is removed first, so only one delayed hide is ever counted from the
			// latest tap.
			outer.hideHandler.removeCallbacks(outer.hideRunnable);
			outer.hideHandler.postDelayed(outer.hideRunnable, 20000);
			outer.toggleControls();
			return true;
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
		timeFormatter = new TimeFormatter();
		context = this;
		settings = SettingsStore.getInstance(this);
		inputSettings = InputSettings.getInstance(this);
		WindowManager wm                = (WindowManager) getSystemService(WINDOW_SERVICE);
		// In portrait the display width and height are swapped into the fields, so screenWidth
		// always gets the landscape width.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.screenWidth = wm.getDefaultDisplay().getWidth();
			this.screenHeight = wm.getDefaultDisplay().getHeight();
		} else {
			this.screenHeight = wm.getDefaultDisplay().getWidth();
			this.screenWidth = wm.getDefaultDisplay().getHeight();
		}

		popupController = new PopupController(this);
		// TYPE_PHONE puts the window over other apps. Because it is not focusable, keys go to the
		// app beneath. The no-limits flag lets the window be dragged partly off screen.
		layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		// With centred gravity, x and y are offsets from the screen centre. The drag clamps and
		// the fullscreen reset to 0,0 rely on this.
		this.layoutParams.gravity = Gravity.CENTER;
		windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// initViews adds the window and needs windowManager and layoutParams, so it must run after
		// both are set.
		initViews();
		initHomeWatcher();
		gestureDetector = new GestureDetector(this, new TapListener(this));

		// On O and above, createPopupChannel goes foreground with id 2. Below O, the title-only
		// notification built here is posted under id 500.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
			builder.setSmallIcon(R.drawable.notification);
			builder.setContentTitle("Video Popup pop_player");
			Notification notification = builder.build();
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				createPopupChannel();
			}
			else
			{
				startForeground(500, notification);
			}
		}



		// Ringing and off-hook pause whichever player is active: audioPlayer while minimized
		// (300), otherwise the video. Idle resumes the same player only if the call paused it.
		phoneStateListener = new PhoneStateListener(){
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				if(state==TelephonyManager.CALL_STATE_RINGING){


					if (playbackState == 300) {
						// audioUnsupported set to true means background audio failed to start, so
						// audioPlayer is not used.
						if ((audioUnsupported != null) && !audioUnsupported) {
							if ((audioPlayer != null) && audioPlayer.isPlaying()) {
								audioPlayer.pause();
								pausedByCall = true;
							}
						}
					} else {
						if ((videoView != null) && videoView.isPlaying()) {
							videoView.pause();
							pausedByCall = true;
							playButton.setBackgroundResource(R.drawable.play_1);
						}
					}




					//Incoming call: pause playback
				}else if(state==TelephonyManager.CALL_STATE_IDLE && pausedByCall){
					pausedByCall = false;

					if (playbackState != 300) {
						videoView.start();
						playButton.setBackgroundResource(R.drawable.pause_1);
					} else {
						if ((audioUnsupported != null) && !audioUnsupported) {
							if (audioPlayer != null) {
								audioPlayer.start();
							}
						}
					}


					//Not in call: resume playback
				}else if(state==TelephonyManager.CALL_STATE_OFFHOOK){

					if (playbackState == 300) {
						if ((audioUnsupported != null) && !audioUnsupported) {
							if ((audioPlayer != null) && audioPlayer.isPlaying()) {
								audioPlayer.pause();
								pausedByCall = true;
							}
						}
					} else {
						if ((videoView != null) && videoView.isPlaying()) {
							playButton.setBackgroundResource(R.drawable.play_1);
							videoView.pause();
							pausedByCall = true;
						}
					}

					//A call is dialing, active or on hold
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};
		// Registered for call-state changes here, and unregistered in onDestroy.
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}


	}

	@Override
	public void onDestroy() {
		// Stops the home-key watcher started in initHomeWatcher.
		if (this.homeWatcher != null) {
			this.homeWatcher.stopWatch();
		}
		// Also stops the call listener and the progress updates and releases the audio player,
		// which would otherwise outlive the service.
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		// Cancels the self-reposting progress chain, which would otherwise keep touching views
		// after the service is gone.
		progressHandler.removeCallbacks(progressRunnable);
		if(audioPlayer != null) {
			audioPlayer.release();
		}
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) 
	{
		// The track list is built only when timedTextEnabled is set, which comes from
		// settings.isInternalSubtitle(). It is built on a player's first info event only, so later
		// events keep the user's pick, and the first timed text track is selected automatically.
		if(timedTextEnabled && trackPlayer != mp)
		{
			trackPlayer=mp;
			MediaPlayer.TrackInfo[] trackInfo = mp.getTrackInfo();
			if(!trackLabels.isEmpty())
			{
				trackLabels.clear();
			}
			boolean firstSub=true;
			selectedTrack = 0;
			trackLabels.add(0, "Disable");
			trackOffset = 0;
			// audio and video tracks are counted so that timed text entries line up with the dialog positions
			for(int i=0;i<trackInfo.length;i++)
			{
				if(trackInfo[i].getTrackType() ==  MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
				{
					trackOffset++;
				}

				if(trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
				{
					// The label position is i minus (offset minus 1). Example with video, audio,
					// text, text: i=2 goes to row 1 ("Track 1") and is selected, and i=3 goes to
					// row 2.
					trackLabels.add(i - (trackOffset -1) , "Track "+ (i - (trackOffset -1)) + " - ["+trackInfo[i].getLanguage()+"]");
					if(firstSub){
						mp.selectTrack(i);
						selectedTrack = i;
						firstSub=false;
					}			
				}

				if(trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO)
				{
					trackOffset++;
				}

			}

			// With no timed text track found, the subtitle button and text are hidden, so the
			// dialog cannot be opened.
			if(selectedTrack != 0)
			{
				subtitleText.setVisibility(View.VISIBLE);
				subtitleButton.setVisibility(View.VISIBLE);
			}
			else{
				subtitleText.setVisibility(View.GONE);	
				subtitleButton.setVisibility(View.GONE);

			}
		}
		return true;

	}

	Thread launchThread;
	int errorState = 1;
	MediaPlayer.OnPreparedListener preparedListener;

	private Handler progressHandler = new Handler();
	volatile Boolean threadRunning = true;
	String mode = "";

	/**
	 * Clears any leftover subtitle state, then takes one of two paths. With playbackState 400 it
	 * resumes at savedPosition. Otherwise it loads a path from the gallery (mode "popup") or the
	 * main activity and starts. Each step is wrapped in a try that swallows errors. It always
	 * installs the info and prepared listeners, and START_NOT_STICKY keeps the system from
	 * restarting the service on its own.
	 */
	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (subtitleView != null) {
			subtitleView.setText("");
			subtitleView.setVisibility(View.GONE);
			subtitleView.setPlayer(null);
		}

		// A null mode throws inside the later try blocks, and the catch swallows it, so no video
		// is loaded.
		mode = intent.getStringExtra("mode");

		try
		{
			// hideRunnable was created in initViews during onCreate, which runs before the first
			// start command.
			hideHandler.postDelayed(hideRunnable, 20000);
		}
		catch(Exception e)
		{

		}

			try 
			{
				if (playbackState == 400)
				{
					// backgroundAudio is true only in the same instance that handed off to audio.
					// That instance removed its window on minimize, so the window is added again
					// here. A new instance has already added its window in initViews.
					if (backgroundAudio)
					{

						try
						{
							windowManager.addView(rootView, layoutParams);
						}
						catch (WindowManager.BadTokenException e)
						{
							context = null;
							stopSelf();
						}
						// The audio position is read before stopping the player, so the video
						// resumes where the sound left off.
						savedPosition = audioPlayer.getCurrentPosition();
						audioPlayer.stop();
						audioPlayer.release();

						if(muted==true)
						{
							muteButton.setBackgroundResource(R.drawable.volume_icon);
							muted=false;
						}
						if (isFullscreen)
						{
							restoreFromFullscreen();
						}
					}
					// savedPosition comes from the audio player after a handoff, or from the
					// minimize handler otherwise.
					videoView.setVideoURI(Uri.parse(currentPath));
					videoView.seekTo(savedPosition);
					playButton.setBackgroundResource(R.drawable.pause_1);
					videoView.start();
					scheduleProgressUpdate();
				}
				else
				{

					if (mode.equals("popup"))
					{
						currentPath = GalleryActivityNew.lastPath;
						videoView.setVideoURI(Uri.parse(currentPath));
					}
					else
					{
						currentPath=MainActivity.videoPath;
						repeatCounter=intent.getIntExtra("repeatCounter", 0);
						videoView.setVideoURI(Uri.parse(currentPath));

					}
				}
			} catch (Exception e) {

			}
			
			try 
			{
				if (playbackState == 400)
				{
					// A failed background audio start sets audioUnsupported. It is consumed here,
					// and the background option is re-read from settings.
					if ((audioUnsupported != null) && audioUnsupported)
					{
						backgroundAudio = settings.isBackgroundPlayingPopup();
						audioUnsupported = false;
					}
					// 3 leaves the reopen state, so a later start command loads a new video
					// instead of resuming.
					playbackState = 3;
				}
				else
				{
					if (mode.equals("popup")) 
					{
						videoView.start();
						progressBar.setProgress(0);
						progressBar.setMax(100);
						scheduleProgressUpdate();  
					}
					else
					{
						// Continues from the main activity's player position, so playback carries
						// on where the full-screen player left it.
						videoView.seekTo(MainActivity.videoView.getCurrentPosition());
						videoView.start();
						progressBar.setProgress(0);
						progressBar.setMax(100);
						scheduleProgressUpdate();  
				
					}
				}
			} catch (Exception e) {
				
			}
			
			// The info listener builds the in-file track list, so timed text tracks are only
			// offered from this API level up.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				videoView.setOnInfoListener(this);
			}
			// This listener runs on every prepare. After the mute button swaps in
			// ReloadPreparedListener, that one runs this first and then applies the mute state.
			videoView.setOnPreparedListener(preparedListener = new MediaPlayer.OnPreparedListener() 
			{
				@Override
				public void onPrepared(final MediaPlayer mp1)
				{
					if(timedTextEnabled)
					{

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							setupTimedText(mp1);
						}
					}
					if(subtitlesEnabled)
					{
						if (currentPath != null) 
						{
							// The side-car file has the video's name with an .srt extension. When
							// it is missing, the view is cleared but still tied to the player with
							// no source.
							if (PopupHelper.fileExists(subtitlePathFor(currentPath))) 
							{
								subtitleView.setVisibility(View.VISIBLE);
								subtitleView.setPlayer(mp1);

								try {
									subtitleView.setSubSource(subtitlePathFor(currentPath), "application/x-subrip");
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
							else
							{
								subtitleView.setText("");
								subtitleView.setVisibility(View.GONE);
								subtitleView.setPlayer(mp1);

								try {
									subtitleView.setSubSource(null, "application/x-subrip");
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
						}
					}

					videoHeight=mp1.getVideoHeight();
					videoWidth=mp1.getVideoWidth();
					// Example: 1920 by 1080 gives an aspect of 1.777. In fullscreen with a 2340 by
					// 1080 screen, the height is 1080 and the width 1920, which fits. A portrait
					// 1080 by 1920 video at the same height gets width 607.
					videoAspect = ((float) videoWidth) / videoHeight;
					if(isFullscreen)
					{
						layoutParams.x=0;
						layoutParams.y=0;
						layoutParams.gravity=Gravity.CENTER;
						layoutParams.height=screenHeight;
						layoutParams.width=(int)(layoutParams.height*videoAspect);
						// When the height-based width overflows, the width is pinned to the screen
						// and the height is recomputed from the aspect.
						if(layoutParams.width > screenWidth)
						{
							layoutParams.width=screenWidth;
							layoutParams.height=(int)(layoutParams.width / videoAspect);
						}
						videoView.setDimensions(layoutParams.width, layoutParams.height);
						fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
						windowManager.updateViewLayout(rootView, layoutParams);

					}  else {
						// For a portrait video, the popup's width is popupHeight in px and the
						// height follows the aspect. For example, 600 px at 0.5625 gives 1066.
						if(videoHeight>videoWidth)
						{
							layoutParams.width = dpToPx(PopupHelper.popupHeight);
							layoutParams.height = (int)(layoutParams.width / videoAspect);
							videoView.setDimensions(layoutParams.width, layoutParams.height);
							windowManager.updateViewLayout(rootView, layoutParams);
						}
						else
						{
							layoutParams.width = dpToPx(PopupHelper.popupWidth);
							layoutParams.height = (int)(layoutParams.width / videoAspect);
							videoView.setDimensions(layoutParams.width, layoutParams.height);
							windowManager.updateViewLayout(rootView, layoutParams);
						}
					}
					// Every prepare resets to full volume and the speaker icon. Until the mute
					// button installs ReloadPreparedListener, muted is still false, so this
					// matches it.
					muteButton.setBackgroundResource(R.drawable.volume_icon);
					mp1.setVolume(100, 100);
					bottomLayout.setVisibility(View.VISIBLE);
					upLayout.setVisibility(View.VISIBLE);

					
				}
			});
			updateRepeatIcon();
		return START_NOT_STICKY;
	}
	
	/**
	 * A home press shrinks a fullscreen popup, unless it is minimized to audio. When not
	 * fullscreen, restoreFromFullscreen re-enables the buttons and ends any pending fullscreen
	 * poll.
	 */
	private void initHomeWatcher() {
		this.homeWatcher = new HomeKeyWatcher(this);
		this.homeWatcher.setOnHomePressedListener(new HomePressedListener() {
			public void onHomePressed() {
				if (playbackState != 300) {
					restoreFromFullscreen();
				}
			}

			public void onHomeLongPressed() {
			}
		});
		this.homeWatcher.startWatch();
	}

	/**
	 * Moves the background audio to list item i, reusing the player through reset. Exceptions from
	 * loading are only printed, so isPlaying after start decides success. On failure it marks
	 * audio as unsupported, leaves a notification and stops the service.
	 */
	private void playAudioAt(int i)
	{
		this.currentVideoPath = VideoGridAdapter.videoList.get(i).path;
		this.currentIndex = i;
		currentPath = this.currentVideoPath;
		try {
			audioPlayer.reset();
			audioPlayer.setDataSource(currentPath);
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
		if(audioPlayer.isPlaying())
		{
			try
			{
				if(muted==true)
				{
					audioPlayer.setVolume(0, 0);
				}
			}
			catch(Exception e)
			{}
			// The argument becomes the foreground notification id.
			buildVideoNotification(22);
		}
		else
		{
			audioUnsupported = true;
			buildAudioNotification(1);
			Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
			context = null;
			stopSelf();
		}
	}

	/**
	 * Loads list item i into the video view and starts it. errorState is set back to 1, so the
	 * back button steps normally again.
	 */
	private void playVideoAt(int i)
	{
		this.currentVideoPath = VideoGridAdapter.videoList.get(i).path;
		this.currentIndex = i;
		this.errorState = 1;
		Uri selectedUri = Uri.parse(this.currentVideoPath);
		currentPath = this.currentVideoPath;
		this.videoView.setVideoURI(selectedUri);
		this.progressBar.setProgress(0);
		this.progressBar.setMax(100);
		this.videoView.start();
		scheduleProgressUpdate();
		this.playButton.setBackgroundResource(R.drawable.pause_1);
	}



	/**
	 * Cycles 0 to 1 to 2 and back to 0. Values outside that range are left as they are.
	 */
	private void cycleRepeatMode() {
		if(repeatCounter == 0)
		{
			repeatCounter = 1;
		}
		else
		{
			if(repeatCounter==1)
			{
				repeatCounter = 2;
			}
			else
			{
				if(repeatCounter == 2)
				{
					repeatCounter = 0;
				}
			}

		}

		Log.e("DefaultServ", "repeatCounter=="+repeatCounter);
	}

	/**
	 * Shows the icon for the current repeat mode. A value outside 0 to 2 keeps whatever icon was
	 * set before.
	 */
	private void updateRepeatIcon() {
		if(repeatCounter==0)
		{
			repeatButton.setBackgroundResource(R.drawable.popup_pause_one);
		}
		else
		{
			if(repeatCounter == 1)
			{
				repeatButton.setBackgroundResource(R.drawable.popup_reapeat_one);
			}
			else
			{
				if(repeatCounter==2)
				{
					repeatButton.setBackgroundResource(R.drawable.popup_reapeat_list);
				}
			}
		}

	}


	/**
	 * Both channel builders use the package name as the channel id. A foreground id replaces any
	 * earlier foreground notification with that id.
	 */
	private void startBackgroundChannel(int notificationId){

		String NOTIFICATION_CHANNEL_ID = getPackageName();
		String channelName = "Video Popup Player";
		// IMPORTANCE_NONE keeps the channel silent. Both builders create the same channel id, so
		// the second call only updates it.
		NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
		chan.setLightColor(Color.BLUE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(chan);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
		Notification notification;
		notificationBuilder.setOngoing(true);
		notificationBuilder.setSmallIcon(R.mipmap.icon128);
		notificationBuilder.setContentTitle("App is running in background");
		// Shows the playing file's name, so currentPath must be set before this runs.
		notificationBuilder.setContentText(new File(currentPath).getName());
		notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
		notificationBuilder.setContentInfo("Notification!");
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 5, new Intent(this, StartService2.class), 0));
		notificationBuilder.setOngoing(true);
		notificationBuilder.setAutoCancel(false);
		// This second setSmallIcon replaces the mipmap set earlier.
		notificationBuilder.setSmallIcon(R.drawable.notification);
		notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
		notification = notificationBuilder.build();


		startForeground(notificationId, notification);


	}

	/**
	 * Goes foreground under id 2 from onCreate. It has no file name because onStartCommand has not
	 * yet chosen the path.
	 */
	private void createPopupChannel() {

		String NOTIFICATION_CHANNEL_ID = getPackageName();
		String channelName = "Pop Up Video Player";
		NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
		chan.setLightColor(Color.BLUE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(chan);

		Notification notification;
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setSmallIcon(R.mipmap.icon128);
		notificationBuilder.setContentTitle("App is running in background");
		notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
		notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
		notification = notificationBuilder.build();

		startForeground(2, notification);
	}
	
	/**
	 * isShown also requires the view to be attached with visible ancestors. If only one bar is
	 * showing, both are made visible.
	 */
	public void toggleControls() {
		if (upLayout.isShown() && bottomLayout.isShown()) 
		{
			upLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
		} 
		else 
		{
			upLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			upLayout.invalidate();
			bottomLayout.invalidate();

		}
	}


	/**
	 * progressRunnable reposts itself every 100 ms, so each call starts a chain that runs until
	 * removeCallbacks. Only the seek bar handlers and onDestroy remove it.
	 */
	public void scheduleProgressUpdate() {
		progressHandler.postDelayed(progressRunnable, 100);
	}

	/**
	 * Reads duration and position from the video view and fills the labels and the seek bar. It
	 * then reposts itself, so it keeps running until removed.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run()
		{
			long duration = videoView.getDuration();
			long currPos = videoView.getCurrentPosition();
			
			maxPosText.setText(""+timeFormatter.formatDuration(duration));
			curPosText.setText(""+timeFormatter.formatDuration(currPos));
			progressBar.setProgress(timeFormatter.percentOf(currPos, duration));
			
			progressHandler.postDelayed(this, 100);
		}
	};

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
		// Pauses the progress updates while the user drags, so the loop does not move the thumb
		// under the finger.
		progressHandler.removeCallbacks(progressRunnable);
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		progressHandler.removeCallbacks(progressRunnable);

		// scaleValue turns the bar's progress back into milliseconds of the current duration, and
		// the progress updates resume afterwards.
		videoView.seekTo(timeFormatter.scaleValue(seekBar.getProgress(),videoView.getDuration()));
		scheduleProgressUpdate(); 
	}

	@Override
	public IBinder onBind(Intent i) { return null; }

	/**
	 * currentVideoPath and currentIndex point into VideoGridAdapter.videoList. The list
	 * navigation, error handling and minimize all read and advance currentIndex.
	 */
	private String currentVideoPath = "";
	private int currentIndex = 0;

	/**
	 * Used by buildAudioNotification as both the PendingIntent request code and the notify id.
	 */
	protected int notificationId = 6;

	/**
	 * The parameter is not a position but the foreground notification id; on O and above,
	 * startBackgroundChannel posts its own under it.
	 */
	protected Notification buildVideoNotification(int id)
	{
		Intent intent = new Intent(this, StartService2.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
		Notification notification;
		notificationBuilder.setContentTitle("Video Popup Player");
		notificationBuilder.setContentText(new File(currentPath).getName());
		notificationBuilder.setContentInfo("Notification!");
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 5,intent, 0));
		notificationBuilder.setOngoing(true);
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setSmallIcon(R.drawable.notification);
		notification = notificationBuilder.build();
		this.notification = notification;
		super.onCreate();

		// Below O, the notification built here is the foreground one. On O and above, the channel
		// version replaces it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startBackgroundChannel(id);
		} else {
			startForeground(id, notification);
		}
		return notification;
	}
	
	/**
	 * Posts an ongoing notification with notify rather than startForeground. It is not tied to the
	 * service, so it remains after stopSelf, and the minimize toast points the user to it to
	 * reopen the popup.
	 */
	@SuppressLint("WrongConstant")
	protected Notification buildAudioNotification(int id)
	{
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setContentTitle("Video Popup Player");
		notificationBuilder.setContentText(new File(currentPath).getName());
		notificationBuilder.setContentInfo("Notification!");
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setContentIntent(PendingIntent.getActivity(this, notificationId, new Intent(this, StartService2.class), PendingIntent.FLAG_UPDATE_CURRENT));
		notificationBuilder.setOngoing(true);
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setSmallIcon(R.drawable.notification);
		notification = notificationBuilder.build();
		// The ongoing and auto-cancel flags are added on top of what the builder set.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL; 
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, notification);
		return notification;
	}

	/**
	 * Example: "/sd/movie.mp4" becomes "/sd/movie.srt". A path with no dot makes lastIndexOf
	 * return -1, and substring then throws.
	 */
	protected String subtitlePathFor(String videoPath)
	{
		return videoPath.substring(0, videoPath.lastIndexOf(".")) + ".srt";
	}

	@SuppressLint("NewApi")
	protected void setupTimedText(MediaPlayer mp1) {

		// Each timed text event replaces the label. An event with null text clears it, and a null
		// event leaves it as it is.
		mp1.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
			@Override
			public void onTimedText(MediaPlayer m, TimedText t) {
				if (t != null) {
					if (t.getText() != null) {
						subtitleText.setText(t.getText());
					} else {
						subtitleText.setText("");
					}

				}
			}
		});
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating. Example: 101 dp at density
	 * 2.625 is 265.125, plus 0.5 is 265.625, which truncates to 265.
	 */
	public int dpToPx(int dp)
	{
		float density = getResources().getDisplayMetrics().density;
		return (int)(dp * density + 0.5f);
	}
	
	/**
	 * Creates a new audio player at savedPosition for background sound after a minimize. Load
	 * errors are only printed, so isPlaying decides success. A video that was paused keeps the
	 * audio paused, and completion follows the same repeat rules as the video. On failure it flags
	 * audio as unsupported, leaves a notification and stops the service.
	 */
	protected void startAudioPlayback() 
	{
		audioPlayer = new MediaPlayer();
		try {
			audioPlayer.setDataSource(currentPath);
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
		if(audioPlayer.isPlaying())
		{
			try
			{
				if(muted==true)
				{
					audioPlayer.setVolume(0, 0);
				}
				// Keeps a paused video paused after the handoff: the player is started and then
				// paused at once.
				if (!videoView.isPlaying()) {
					audioPlayer.pause();
				}

			}
			catch(Exception e)
			{}
			
			buildVideoNotification(22);
			Toast.makeText(getApplicationContext(), "You can reopen the " +
					"Popup From Notifications", Toast.LENGTH_LONG).show();
			
			audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer audioPlayer) {
					// Repeat list skips one checked neighbour and wraps to 0. Example with 5
					// items: at index 2 with item 3 checked it plays 4, and at index 3 with item 4
					// checked it plays 0. With repeat off, playback just ends.
					if(repeatCounter==2)//repeat list
					{
						if(currentIndex < VideoGridAdapter.videoList.size()-1)
						{
							Log.e("GridViewAds", "flag=="+VideoGridAdapter.videoList.get(currentIndex+1).isChecked()+"and position=="+currentIndex+"1");
							if(!VideoGridAdapter.videoList.get(currentIndex+1).isChecked())
							{
								playAudioAt(currentIndex+1);
							}
							else
							{
								if(currentIndex < VideoGridAdapter.videoList.size()-2)
								{
									playAudioAt(currentIndex+2);	
								}
								else
								{
									playAudioAt(0);
								}
							}
						}
						else
						{
							playAudioAt(0);
						}


					}
					else if(repeatCounter==1)//repeat 1
					{
						playAudioAt(currentIndex);
					}
				}});
		}
		else
		{
			audioUnsupported = true;
			buildAudioNotification(1);
			Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
			context = null;
			stopSelf();
		}


                   
	}

	PopupController popupController;
	boolean isFullscreen = false;

	/**
	 * Inflates the popup layout, finds its views, restores or loads the flags and wires every
	 * control. It then adds the window last, so all listeners are in place before it appears.
	 * onCreate calls it before any video is set.
	 */
	public void initViews() {
		
		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		this.rootView = inflater.inflate(R.layout.vpop_xml, null);

		scaleDetector = new ScaleGestureDetector(this, new ScaleListener(this));

		videoView = this.rootView.findViewById(R.id.videoView);
		progressBar = this.rootView.findViewById(R.id.mplayer_seekbar);
		curPosText = this.rootView.findViewById(R.id.mplayer_curpos);
		maxPosText = this.rootView.findViewById(R.id.mplayer_maxpos);
		repeatButton =  this.rootView.findViewById(R.id.suffle_btn);
		muteButton = this.rootView.findViewById(R.id.popup_btn);
		playButton =  this.rootView.findViewById(R.id.play_btn);
		bottomLayout =  this.rootView.findViewById(R.id.bottom_layout);
		upLayout =  this.rootView.findViewById(R.id.up_layout);
		forwardButton =  this.rootView.findViewById(R.id.forword_btn);
		backwardButton =  this.rootView.findViewById(R.id.backword_btn);
		videoFrame =  this.rootView.findViewById(R.id.video_frame);
		subtitleView = this.rootView.findViewById(R.id.subs_box);
		subtitleText = this.rootView.findViewById(R.id.SubtitleTextView);
		subtitleButton =  this.rootView.findViewById(R.id.subtitle_btn);
		fullscreenButton =  this.rootView.findViewById(R.id.fullscreenplayer);
		progressBar.setOnSeekBarChangeListener(serv2.this); 
        progressBar.setProgress(0);  
        progressBar.setMax(100);
		
		appButton=this.rootView.findViewById(R.id.app);
		
		long dur=videoView.getDuration();
		curPosText.setText(""+timeFormatter.formatDuration(videoView.getCurrentPosition()));
		maxPosText.setText(""+timeFormatter.formatDuration(dur));
		
		windowManager.getDefaultDisplay().getWidth();
		windowManager.getDefaultDisplay().getHeight();

		hideRunnable = new Runnable() {
			public void run() {
				if (upLayout.isShown() && bottomLayout.isShown()) {
					toggleControls();
				}		
			}
		};

		// A reopen restores the flags saved on minimize. A fresh start reads them from settings
		// and takes the index from the gallery selection.
		if (playbackState == 400) {
			currentIndex = savedIndex;
			subtitlesEnabled = savedSubtitlesEnabled;
			timedTextEnabled = savedTimedText;
		} else {
			backgroundAudio = settings.isBackgroundPlayingPopup();
			subtitlesEnabled = settings.isSubtitle();
			currentIndex = VideoGridAdapter.selectedPosition;
			timedTextEnabled = settings.isInternalSubtitle();
		}

		if (subtitlesEnabled) {
			subtitleView.setVisibility(View.VISIBLE);
		}

		// When already fullscreen this only shrinks back. Otherwise it launches the main activity,
		// greys out the controls and polls every 100 ms until the app leaves the foreground, then
		// expands the popup. restoreFromFullscreen stops the poll by clearing threadRunning.
		fullscreenButton.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				if (serv2.this.isFullscreen)
				{
					serv2.this.restoreFromFullscreen();
					return;
				}

				PopupHelper.launchMainActivity(context);
				Toast.makeText(getApplicationContext(), getString(R.string.LandScapeToPortrait),
                        Toast.LENGTH_LONG).show();

				// Every control is greyed and disabled while waiting, so nothing else changes the
				// window before the expand runs or restoreFromFullscreen re-enables them.
				fullscreenButton.setClickable(false);
				appButton.setClickable(false);
				minimizeButton.setClickable(false);
				backwardButton.setClickable(false);
				forwardButton.setClickable(false);
				playButton.setClickable(false);
				repeatButton.setClickable(false);
				muteButton.setClickable(false);
				crossButton.setClickable(false);
				fullscreenButton.setAlpha((float) 0.5);
				appButton.setAlpha((float) 0.5);
				minimizeButton.setAlpha((float) 0.5);
				backwardButton.setAlpha((float) 0.5);
				forwardButton.setAlpha((float) 0.5);
				playButton.setAlpha((float) 0.5);
				repeatButton.setAlpha((float) 0.5);
				muteButton.setAlpha((float) 0.5);
				crossButton.setAlpha((float) 0.5);

                // Set true before the thread starts, so an earlier stop does not end the new poll
                // at once.
                threadRunning = true;
				// waits until the app leaves the foreground, then expands the popup to full screen
				launchThread = new Thread(new Runnable() {
					@Override
					public void run() {
						while (threadRunning) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// The thread exits after the first time this check is false. Window
							// and view changes are posted to the main looper because they must run
							// on the UI thread.
							if (!PopupHelper.isAppInBackground(getApplicationContext())) {
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new Runnable() {
									public void run() {
										serv2.this.isFullscreen = true;
										serv2.this.popupController.enterFullscreen();
										videoFrame.setBackgroundResource(R.color.popup_background_transparent);
										layoutParams.x = 0;
										layoutParams.y = 0;
										layoutParams.gravity = Gravity.CENTER;
										layoutParams.height = screenHeight;
										// Same sizing rule as the prepared listener: fill the
										// screen height, and fall back to the screen width when
										// that overflows.
										layoutParams.width = (int)(layoutParams.height * videoAspect);
										if(layoutParams.width > screenWidth)
										{
											layoutParams.width=screenWidth;
											layoutParams.height = (int)(layoutParams.width / videoAspect);
										}
										fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
										windowManager.updateViewLayout(rootView, layoutParams);
										videoView.setDimensions(layoutParams.width, layoutParams.height);

										fullscreenButton.setClickable(true);
										appButton.setClickable(true);
										minimizeButton.setClickable(true);
										backwardButton.setClickable(true);
										forwardButton.setClickable(true);
										playButton.setClickable(true);
										repeatButton.setClickable(true);
										muteButton.setClickable(true);
										crossButton.setClickable(true);
										fullscreenButton.setAlpha((float) 1);
										appButton.setAlpha((float) 1);
										minimizeButton.setAlpha((float) 1);
										backwardButton.setAlpha((float) 1);
										forwardButton.setAlpha((float) 1);
										playButton.setAlpha((float) 1);
										repeatButton.setAlpha((float) 1);
										muteButton.setAlpha((float) 1);
										crossButton.setAlpha((float) 1);
										
									}
								});
								threadRunning = false;
								break;
							}
						}

					}
				});
				launchThread.start();
			}
		});


		appButton.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				
				// Below M, overlay rights need no runtime check. From M on, the gallery opens only
				// if canDrawOverlays, and otherwise the permission dialog is shown.
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
				{
					galleryIntent=new Intent(getApplicationContext(), GalleryActivityNew.class);
					galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The gallery gets its flag and input type from InputSettings, plus a fixed
					// fullscreen mode value.
					galleryIntent.putExtra("flag", inputSettings.getFlag());
					galleryIntent.putExtra("inputType", inputSettings.getInputType());
					galleryIntent.putExtra("fullscreenmode", "popumode");
					startActivity(galleryIntent);
					
				}
				else
				{
					if (Settings.canDrawOverlays(getApplicationContext())) 
					{
						galleryIntent=new Intent(getApplicationContext(), GalleryActivityNew.class);
						galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						galleryIntent.putExtra("flag", inputSettings.getFlag());
						galleryIntent.putExtra("inputType", inputSettings.getInputType());
						galleryIntent.putExtra("fullscreenmode", "popumode");
						startActivity(galleryIntent);
					} 
					else 
					{
						showPermissionDialog(getApplicationContext(), "Permission needed", getString(R.string.System_permission_dialog_message));
					}
				} 
				
			}
		});


		
		// A 1080-high video retries the same item once. Anything else advances to the next item, or
		// at the end of the list clears the path, stops the service and removes the window.
		// Moving on sets errorState 2, which makes the next back press step one further, until
		// another item plays.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() 
		{
						
			public boolean onError(MediaPlayer mp, int what, int extra) {

				if (videoHeight == 1080)
				{
					// The height is of the last prepared video; cleared, so a second error moves on.
					videoHeight = 0;
					try
					{
						currentVideoPath = VideoGridAdapter.videoList.get(currentIndex).path;
						currentVideoPath = VideoGridAdapter.videoList.get(currentIndex).path;
						Uri selectedUri = Uri.parse(currentVideoPath);
						currentPath = currentVideoPath;
						videoView.setVideoURI(selectedUri);
						progressBar.setProgress(0);
						progressBar.setMax(100);

						videoView.start();
						scheduleProgressUpdate();
					}
					catch(Exception e){}
				}
				else
				{ 
					// Example with 5 items: a failure at index 2 moves to index 3 with errorState
					// 2. A failure at index 4 has nothing after it, so the popup closes.
					if(currentIndex < VideoGridAdapter.videoList.size()-1)
					{
						try
						{
							currentVideoPath = VideoGridAdapter.videoList.get(currentIndex + 1).path;
							currentVideoPath = VideoGridAdapter.videoList.get(currentIndex + 1).path;
							currentIndex = currentIndex + 1;
							errorState = 2;
							Uri selectedUri = Uri.parse(currentVideoPath);
							currentPath = currentVideoPath;
							videoView.setVideoURI(selectedUri);
							progressBar.setProgress(0);
							progressBar.setMax(100);
							videoView.start();
							scheduleProgressUpdate();
						}
						catch(Exception e)
						{}
					}
					else
					{
						currentPath = null;
						stopSelf();
						context = null;
						windowManager.removeView(rootView);
					}
				}
				
				return true;
			}
		});

		// Hides the controls and detaches the subtitles before switching, so the old cue does not
		// stay on screen. Skips one checked neighbour. Example with 5 items: at index 2 with item
		// 3 checked it plays 4, and at the last index it wraps to 0 with a toast.
		forwardButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v) 
			{
				bottomLayout.setVisibility(View.GONE);
				upLayout.setVisibility(View.GONE);

				if (subtitleView != null)
				{
					subtitleView.setText("");
					subtitleView.setVisibility(View.GONE);
					subtitleView.setPlayer(null);
				}
								
				if(currentIndex < VideoGridAdapter.videoList.size()-1)
				{
					Log.e("GridViewAds", "flag=="+VideoGridAdapter.videoList.get(currentIndex+1).isChecked()+"and position=="+currentIndex+"1");
					if(!VideoGridAdapter.videoList.get(currentIndex+1).isChecked())
					{
						playVideoAt(currentIndex+1);								
					}
					else
					{
						if(currentIndex < VideoGridAdapter.videoList.size()-2)
						{
							playVideoAt(currentIndex+2);
						}
						else
						{
							Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_SHORT).show();
							playVideoAt(0);
						}
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_SHORT).show();
					playVideoAt(0);
				}
			}
		});

		backwardButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				bottomLayout.setVisibility(View.GONE);
				upLayout.setVisibility(View.GONE);
				if (subtitleView != null) {
					subtitleView.setText("");
					subtitleView.setVisibility(View.GONE);
					subtitleView.setPlayer(null);
				}

				// Example: an error moved the index from 2 to 3. This steps back to 2 first, so
				// the press then plays 1. playVideoAt sets errorState back to 1.
				if(errorState== 2){

					currentIndex=currentIndex-1;
				}
				if(currentIndex>0)
				{

					// A checked previous item is skipped. At index 0, or index 1 with item 0
					// checked, playback wraps to the end of the list.
					if(!VideoGridAdapter.videoList.get(currentIndex-1).isChecked())
					{
						playVideoAt(currentIndex-1);	
					}
					else
					{
						if(currentIndex>1)
						{
							playVideoAt(currentIndex-2);

						}
						else
						{
							Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_SHORT).show();
							playVideoAt(VideoGridAdapter.videoList.size()-1);

						}
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_SHORT).show();
					// On wrap, a checked last item moves the choice to the one before it.
					if(VideoGridAdapter.videoList.get(VideoGridAdapter.videoList.size()-1).isChecked())
					{
						playVideoAt(VideoGridAdapter.videoList.size()-2);
					}
					else
					{
						playVideoAt(VideoGridAdapter.videoList.size()-1);
					}
				}
			}
		});

		repeatButton.setOnClickListener(new RepeatClickListener(this));

		subtitleButton.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{

				showSubtitleDialog();
				
			}
		});




		// Repeat list advances with the same skip-and-wrap rule as the forward button, and repeat
		// one replays the item. With repeat off, only the play icon is restored.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			
			public void onCompletion(MediaPlayer mp) 
			{

				
				if(repeatCounter==2)//repeat list
				{
					if(currentIndex < VideoGridAdapter.videoList.size()-1)
					{
						Log.e("GridViewAds", "flag=="+VideoGridAdapter.videoList.get(currentIndex+1).isChecked()+"and position=="+currentIndex+"1");
						if(!VideoGridAdapter.videoList.get(currentIndex+1).isChecked())
						{
							playVideoAt(currentIndex+1);
						}
						else
						{
							if(currentIndex < VideoGridAdapter.videoList.size()-2)
							{
								playVideoAt(currentIndex+2);	
							}
							else
							{
								playVideoAt(0);
								
							}
						}
					}
					else
					{
						playVideoAt(0);
					}


				}

				else if(repeatCounter==1)//repeat 1
				{
					playVideoAt(currentIndex);
				}
				else 
				{
					playButton.setBackgroundResource(R.drawable.play_1);
				}
			}
		});

		muteButton.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View v) 
			{
				// Muting reloads the source at the same position, and the new player's prepare
				// callback applies the volume change.
				reloading=true;
				try
				{
					int currentPosition = videoView.getCurrentPosition();
					Uri uri = Uri.parse(currentPath);
					if (subtitleView != null) {
						subtitleView.setPlayer(null);
					}
					videoView.setVideoURI(uri);
					videoView.seekTo(currentPosition);
					playButton.setBackgroundResource(R.drawable.pause_1);
					videoView.start();
				}
				catch(Exception e){}
				// This replaces preparedListener on the view and stays installed, so later videos
				// also get the mute state applied again.
				videoView.setOnPreparedListener(new ReloadPreparedListener());

			}

			class ReloadPreparedListener implements MediaPlayer.OnPreparedListener 
			{
				public void onPrepared(final MediaPlayer mp1) 
				{
					// The base listener runs first and resets to full volume. The code below then
					// toggles mute or applies it again.
					preparedListener.onPrepared(mp1);
					if (subtitlesEnabled)
					{
						if (currentPath != null)
						{
							if (PopupHelper.fileExists(subtitlePathFor(currentPath))) {
								subtitleView.setVisibility(View.VISIBLE);
								subtitleView.setPlayer(mp1);

								try {
									subtitleView.setSubSource(subtitlePathFor(currentPath), "application/x-subrip");
								} catch (Throwable e) {
									e.printStackTrace();
								}

							}
							else
							{
								subtitleView.setText("");
								subtitleView.setVisibility(View.GONE);
								subtitleView.setPlayer(mp1);

								try {
									subtitleView.setSubSource(null, "application/x-subrip");
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
								
						}
					}
					// On a mute press the state is flipped. On any other prepare the existing
					// state is applied again.
					if(reloading==true)
					{
						reloading=false;
						if(muted==true)
						{

							muteButton.setBackgroundResource(R.drawable.volume_icon);
							mp1.setVolume(100, 100);
							muted=false;
						}
						else {
							mp1.setVolume(0,0);
							muteButton.setBackgroundResource(R.drawable.mute_blue_60);
							muted=true;

						}
					}
					else
					{
						if(muted==true)
						{
							mp1.setVolume(0,0);
							muteButton.setBackgroundResource(R.drawable.mute_blue_60);
						}
						else
						{
							muteButton.setBackgroundResource(R.drawable.volume_icon);
							mp1.setVolume(100, 100);
						}

					}
				}
				

			}
				
			
		});


		playButton.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				// Toggles between pause and play based on the view's own state, and swaps the icon
				// to match.
				if(videoView.isPlaying())
				{
					playButton.setBackgroundResource(R.drawable.play_1);
					videoView.pause();
				}

				else
				{
					playButton.setBackgroundResource(R.drawable.pause_1);
					videoView.start();
				}

			}
		});	
		
		
		// These two are looked up after the fullscreen handler that uses them. That handler reads
		// them only when clicked, after this has run.
		minimizeButton = (Button) rootView.findViewById(R.id.minimize);
		crossButton = (Button) rootView.findViewById(R.id.cross);
		// Saves the position, index and subtitle flags to the statics and sets playbackState to
		// 300. With background audio, it removes the window and keeps the service running for the
		// audio player. Otherwise it leaves a notification, removes the window and stops. Errors
		// are swallowed.
		minimizeButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				// Cancels the pending auto-hide, so it does not run against a removed window.
				hideHandler.removeCallbacks(hideRunnable);
				
				try
				{

					if (isFullscreen)
					{
						popupController.exitFullscreen();
					}
                    savedPosition = videoView.getCurrentPosition();
					playbackState = 300;
					savedIndex = currentIndex;
					savedSubtitlesEnabled = subtitlesEnabled;
					savedTimedText = timedTextEnabled;

					if (subtitleView != null)
					{
						subtitleView.setPlayer(null);
					}

					if (backgroundAudio)
					{
						windowManager.removeView(rootView);
						startAudioPlayback();
						return;
					}
					Toast.makeText(getApplicationContext(), "You can reopen the " +
							"Popup From Notifications", Toast.LENGTH_LONG).show();
					buildAudioNotification(1);
					windowManager.removeView(rootView);
					context = null;
					stopSelf();
				}
				catch(Exception e){}
			}
		});
				
		// Closes the popup for good. It clears the path, updates the gallery's static popup
		// fields, removes the window and stops the service.
		crossButton.setOnClickListener(new View.OnClickListener()
		{	
			
			public void onClick(View v) 
			{
				hideHandler.removeCallbacks(hideRunnable);
				try
				{
					if (isFullscreen) {
						popupController.exitFullscreen();
					}

					if (subtitleView != null) {
						subtitleView.setPlayer(null);
					}
					GalleryActivityNew.secondPopupNext=true;
					currentPath = null;
					GalleryActivityNew.secondPopupStarted=4;
					GalleryActivityNew.popupCount--;
					windowManager.removeView(rootView);
					context = null;
					stopSelf();
				}
				catch(Exception e){}
			} 
		});
		
		GalleryActivityNew.firstPopupNext=false;
		GalleryActivityNew.secondPopupNext=false;
		GalleryActivityNew.thirdPopupNext=true;
		this.rootView.setOnTouchListener(new View.OnTouchListener()
		{
			// This is the same object as layoutParams, so drag offsets and size changes made
			// elsewhere share one state.
			WindowManager.LayoutParams params = layoutParams;
			double downXValue, downYValue,
					originalXValue, originalYValue,
					movedX, movedY;


			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				// Both detectors see every event before the drag handling, so pinch and tap work
				// alongside dragging.
				scaleDetector.onTouchEvent(motionEvent);
				gestureDetector.onTouchEvent(motionEvent);

				switch (motionEvent.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						originalXValue = this.params.x;
						originalYValue = this.params.y;
						downXValue = motionEvent.getRawX();
						downYValue = motionEvent.getRawY();		
						break;
					case MotionEvent.ACTION_UP:
						break;
					case MotionEvent.ACTION_MOVE:
						// The window moves by the finger's raw travel since the down event.
						// Example: down at 500,800 with x,y at 0,0, then a move to 650,700 gives
						// x=150 and y=-100.
						movedX = this.originalXValue + ( motionEvent.getRawX() - this.downXValue);
						movedY = this.originalYValue + ( motionEvent.getRawY() - this.downYValue);

						this.params.x = (int)movedX;
						this.params.y = (int)movedY;

						// Offsets are clamped to half a screen either side of centre. Fullscreen
						// bounds y by screenHeight and x by screenWidth, and the popup bounds them
						// the other way round.
						if (isFullscreen)
						{
							if (this.params.y > (screenHeight / 2)) {
								this.params.y = screenHeight / 2;
							}
							if (this.params.y < (-screenHeight / 2)) {
								this.params.y = -screenHeight / 2;
							}
							if (this.params.x > (screenWidth / 2)) {
								this.params.x = screenWidth / 2;
							}
							if (this.params.x < (-screenWidth / 2)) {
								this.params.x = -screenWidth / 2;
							}
						}
						else
						{
							if (this.params.y > (screenWidth / 2)) {
								this.params.y = screenWidth / 2;
							}
							if (this.params.y < (-screenWidth / 2)) {
								this.params.y = -screenWidth / 2;
							}
							if (this.params.x > (screenHeight / 2)) {
								this.params.x = screenHeight / 2;
							}
							if (this.params.x < (-screenHeight / 2)) {
								this.params.x = -screenHeight / 2;
							}
						}

						windowManager.updateViewLayout(rootView, this.params);
						break;
					default:
						break;
				}
				return false;
			}
		});
		try
		{

			windowManager.addView(rootView, layoutParams);
		}
		catch(Exception e)
		{
			// Without its window the popup cannot be seen or closed, so the service stops.
			context = null;
			stopSelf();
		}

    }

	/**
	 * Rows of the subtitle dialog. Row 0 is always "Disable", and onInfo rebuilds the rest for
	 * each new player.
	 */
	ArrayList<String> trackLabels = new ArrayList<String>();

	@SuppressLint("InlinedApi")
	protected void showSubtitleDialog() 
	{


		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogCustom));
		builder.setTitle("Subtitle track");
		String[] trackLabelsArray = new String[trackLabels.size()];
		trackLabels.toArray(trackLabelsArray);
		// The checked row is selectedTrack - (trackOffset - 1), the reverse of the label
		// position used in onInfo. trackOffset is the total after the whole scan, so the two
		// only agree when every audio and video track comes before the timed text tracks. For
		// example, with [video, audio, text], offset 2 and track 2 map to row 1.
		builder.setSingleChoiceItems(trackLabelsArray, selectedTrack - (trackOffset - 1), new DialogInterface.OnClickListener()
		{
			
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int item) 
			{     
				// Example: with offset 2, row 2 selects track 3. Row 0 only hides the text and
				// leaves the player's current track selected.
				selectedTrack = trackOffset - 1 + item;
				if(item==0)
				{
					subtitleText.setVisibility(View.GONE);
				}
				else
				{
					subtitleText.setVisibility(View.VISIBLE);
					trackPlayer.selectTrack(trackOffset - 1 + item);
				}
				dialog.dismiss();   
			}
		});
		AlertDialog alert = builder.create();
		// A service has no activity window, so the dialog is raised as a system alert window.
		alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alert.setCanceledOnTouchOutside(true);
		alert.show();
		
	}

	/**
	 * The player whose tracks were last scanned. onInfo compares against it to scan each player
	 * only once, and the dialog selects tracks on it.
	 */
	MediaPlayer trackPlayer;

	/**
	 * Two roles. When fullscreen, it shrinks back to popup size at the centre. Otherwise it
	 * cancels a pending fullscreen launch by re-enabling the controls and stopping the poll.
	 */
	@SuppressLint("NewApi")
	public void restoreFromFullscreen() {
		if (this.isFullscreen) {
			this.isFullscreen = false;
			this.popupController.exitFullscreen();
			videoFrame.setBackgroundResource(R.color.popup_background_transparent);
			fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);

			if (videoHeight > videoWidth)
			{
				this.layoutParams.x = 0;
				this.layoutParams.y = 0;
				this.layoutParams.gravity = Gravity.CENTER;
				this.layoutParams.width = dpToPx(PopupHelper.popupHeight);
				this.layoutParams.height = (int) (this.layoutParams.width / videoAspect);
				videoView.setDimensions(this.layoutParams.width, this.layoutParams.height);

				try {
					// updateViewLayout throws IllegalArgumentException when the view is not
					// attached, for example after a minimize removed it. That case is ignored
					// here.
					windowManager.updateViewLayout(rootView, layoutParams);
				} catch (IllegalArgumentException e) {
				}
			} else {
				this.layoutParams.x = 0;
				this.layoutParams.y = 0;
				this.layoutParams.gravity = Gravity.CENTER;
				this.layoutParams.width = dpToPx(PopupHelper.popupWidth);
				this.layoutParams.height = (int) (this.layoutParams.width / videoAspect);
				videoView.setDimensions(this.layoutParams.width, this.layoutParams.height);

				try {
					windowManager.updateViewLayout(rootView, layoutParams);
				} catch (IllegalArgumentException e) {
				}


			}

		}else {

			fullscreenButton.setClickable(true);
			appButton.setClickable(true);
			minimizeButton.setClickable(true);
			backwardButton.setClickable(true);
			forwardButton.setClickable(true);
			playButton.setClickable(true);
			repeatButton.setClickable(true);
			muteButton.setClickable(true);
			crossButton.setClickable(true);
			fullscreenButton.setAlpha((float) 1);
			appButton.setAlpha((float) 1);
			minimizeButton.setAlpha((float) 1);
			backwardButton.setAlpha((float) 1);
			forwardButton.setAlpha((float) 1);
			playButton.setAlpha((float) 1);
			repeatButton.setAlpha((float) 1);
			muteButton.setAlpha((float) 1);
			crossButton.setAlpha((float) 1);
			// Clearing threadRunning ends the poll loop at its next check, so the popup is not
			// expanded later.
			if ( launchThread != null && launchThread.isAlive()) {
				threadRunning = false;
			}
		}
	}

	
	public void showPermissionDialog(Context context, String title, CharSequence message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialogStyle));	

			if(title != null)
			builder.setTitle(title);

		builder.setMessage(message);
		// The positive button is labelled Cancel and only closes the dialog. The negative one
		// calls openSettings.
		builder.setPositiveButton("Cancel",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		builder.setNegativeButton("Open Settings",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				openSettings();
			}
		});
		builder.setCancelable(false);
		// A service has no activity window, so the dialog takes the popup window's own type.
		AlertDialog dialog = builder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
		dialog.show();

	}
	
    public void openSettings()
    {
    }

	/**
	 * Each press advances the repeat mode and then refreshes the icon, in that order, so the icon
	 * shows the new mode.
	 */
	class RepeatClickListener implements View.OnClickListener
	{
		final serv2 outer;

		RepeatClickListener(serv2 outer)
		{
			this.outer = outer;
		}

		@Override
        public void onClick(View v) {
            outer.cycleRepeatMode();
            outer.updateRepeatIcon();
        }
    }
}
