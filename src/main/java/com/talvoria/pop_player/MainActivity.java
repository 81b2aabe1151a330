/*
 * Plays one local video full screen with a seek bar, skip, repeat, subtitle and orientation
 * controls, swipe gestures for volume and brightness, and tap-to-toggle controls that hide after
 * 20 s. onCreate binds the views, registers every listener and loads the path picked in the
 * gallery. onStart either takes over the player of the PlayAudio service or reloads the current
 * video at the position onPause kept. State is shared through static fields:
 * PlayAudio.flagOpenVideo for the background-audio hand-off, and the GalleryActivityNew popup
 * counters and flags read by launchPopup and onPause. Phone call states pause playback and later
 * resume it.
 */
package com.talvoria.pop_player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoria.pop_inputgallary.gallery.GalleryActivityNew;
import com.talvoria.pop_inputgallary.gallery.VideoGridAdapter;
import com.talvoria.pop_main.R;
import com.talvoria.pop_main.SubtitleView;
import com.talvoria.pop_service.Defaultserv;
import com.talvoria.pop_service.TimeFormatter;
import com.talvoria.pop_service.serv;
import com.talvoria.pop_service.serv2;
import com.talvoria.pop_service.serv3;
import com.talvoria.pop_setting.SettingsStore;

import java.io.File;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {


	/**
	 * Set to 5 when the forward, backward or rotate button is pressed, and to 2 by a forward skip
	 * that stays inside the video.
	 */
	int touchState;
	/**
	 * Set to 3 by a rewind that lands at or above zero.
	 */
	int seekState;

	RelativeLayout rootView;
	LinearLayout playerControls;


	/**
	 * Static, so code outside any instance of this activity can reach the current player view.
	 */
	static public VodView videoView;
	SubtitleView subtitleView;

	int screenWidth;
	int screenHeight;
	/**
	 * Filled in onPrepared from the prepared player; launchPopup checks videoHeight against 1080
	 * before starting a second popup.
	 */
	public static int videoWidth;
	public static int videoHeight;

	private GestureDetector gestureDetector;

	private ScaleGestureDetector scaleDetector;

	/**
	 * Playback position in ms captured in onPause; onStart reloads at it, and onResume seeks to it
	 * after a call.
	 */
	int savedPosition;


	/**
	 * The player last seen by onInfo; the subtitle dialog selects tracks on this instance.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Static and assigned in onCreate, so onPrepared reaches it as MainActivity.settings.
	 */
	public static SettingsStore settings;

	private boolean playlistEnabled = false;

	public boolean subtitlesEnabled = false;
	/**
	 * videoPath starts as GalleryActivityNew.lastPath and is replaced by playIndex, the error
	 * handler and the PlayAudio hand-off in onStart.
	 */
	public static String videoPath, currentUrl;

	/**
	 * Index into VideoGridAdapter.videoList; it is sent to PlayAudio as "currentSongIndex".
	 */
	private int currentIndex = 0;
	private View volumeBrightnessOverlay;
	private ImageView overlayBackground;
	private ImageView overlayPercent;
	private AudioManager audioManager;
	/**
	 * Top of the STREAM_MUSIC range; adjustVolume scales swipe fractions and the overlay bar by
	 * it.
	 */
	private int maxVolume;
	private SeekBar seekBar;
	private TimeFormatter timeFormatter;
	TextView curPosText, maxPosText;

	Button repeatBtn, playBtn, fullscreenBtn, forwardBtn, backwardBtn, popupBtn, subtitleBtn;

	TextView subtitleText, subtitleTextView;
	private GestureDetector scrollDetector;
	/**
	 * Skip step in ms for the backward button; forwardMs below is the step for the forward button.
	 */
	private int rewindMs = 5000;
	private int forwardMs = 5000;
	LinearLayout actionBar;
	private Button closeBtn;
	/**
	 * selectedTrack holds a player track index, with 0 meaning none; the subtitle dialog maps it
	 * to a list position by subtracting nonSubtitleTrackCount - 1.
	 */
	int nonSubtitleTrackCount = 0, selectedTrack = 0;
	/**
	 * Copied from settings.isInternalSubtitle() in onCreate; gates onInfo's menu rebuild and the
	 * timed-text listener.
	 */
	boolean hasSubtitleTracks = false;

	int seekOffset = 10000;
	private ViewGroup.LayoutParams layoutParams;

	/**
	 * Refreshes the seek bar and both time labels, then reposts itself, so one post keeps it
	 * ticking every 100 ms until onDestroy removes it.
	 */
	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			seekBar.setMax(videoView.getDuration());
			seekBar.setProgress(videoView.getCurrentPosition());
			long curPos = videoView.getCurrentPosition();
			maxPosText.setText("" + timeFormatter.formatDuration(videoView.getDuration()));
			curPosText.setText("" + timeFormatter.formatDuration(curPos));


			uiHandler.postDelayed(this, 100);

		}
	};

	/**
	 * Both handlers bind to the looper of the thread that constructs the activity; uiHandler
	 * drives progress updates and hideHandler the control auto-hide.
	 */
	private Handler uiHandler = new Handler(), hideHandler = new Handler();
	private long lastTouchTime;

	/**
	 * -1 means no brightness swipe is in progress; adjustBrightness reads the window value on the
	 * first move and hideOverlay resets it.
	 */
	private float brightness = -1.0f;
	/**
	 * -1 means no volume swipe is in progress; adjustVolume captures the stream volume on the
	 * first move and hideOverlay resets it.
	 */
	private int baseVolume = -1;
	/**
	 * 0 = no call pause, 1 = paused by a ringing or off-hook call, 2 = resumed after that call.
	 */
	int pausedByCall = 0;
	private PhoneStateListener phoneStateListener;

	/**
	 * While false, launchPopup switches the popup button to its blue image.
	 */
	private boolean popupHighlighted = false;
	private int restoredPosition = 0;
	/**
	 * Extra condition in the scale listener's second branch.
	 */
	boolean resizeAllowed = false;
	/**
	 * Toggled by the fullscreen button to pick the next requested orientation.
	 */
	boolean isLandscape = false;


	/**
	 * Request code for the overlay-permission screen, matched in onActivityResult.
	 */
	private int overlayRequestCode = 101;
	/**
	 * Shows the blue rotation image while pressed and restores it on release; returning false lets
	 * the button's click listener still run.
	 */
	private void applyRotateTouchEffect(View btn) {

		btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.screen_rotation_blue);
						touchState = 5;
						v.invalidate();
						break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(R.drawable.screen_rotation);
						v.invalidate();
						break;
				}
				return false;
			}
		});

	}
	/**
	 * Same press effect for the forward button, again returning false so the click still seeks.
	 */
	private void applyForwardTouchEffect(View btn) {

		btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.tab_frwd_blue);
						touchState = 5;
						v.invalidate();
						break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(R.drawable.tab_frd);
						v.invalidate();
						break;
				}
				return false;
			}
		});

	}
	/**
	 * Same press effect for the backward button.
	 */
	private void applyBackwardTouchEffect(View btn) {

		btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.tab_bck_blue);

						touchState = 5;
						v.invalidate();
						break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(R.drawable.tab_bckd);
						v.invalidate();
						break;
				}
				return false;
			}
		});

	}
	/**
	 * While pressed, shows the blue image of the current repeat mode, and on release its white
	 * image. The click fires after this ACTION_UP, so cycleRepeatMode and updateRepeatIcon then
	 * replace it with the next mode's image.
	 */
	public void buttonEffectRepeat(View btn) {
		btn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:

						if (repeatMode == 0) {
							repeatBtn.setBackgroundResource(R.drawable.pause_one_blue);
						} else if (repeatMode == 1) {
							repeatBtn.setBackgroundResource(R.drawable.reapeat_one_blue);
						} else if (repeatMode == 2) {
							repeatBtn.setBackgroundResource(R.drawable.reapeat_list_blue);
						}

						break;

					case MotionEvent.ACTION_UP:

						if (repeatMode == 0) {
							repeatBtn.setBackgroundResource(R.drawable.pause_one_white);
						} else if (repeatMode == 1) {
							repeatBtn.setBackgroundResource(R.drawable.reapeat_one_white);
						} else if (repeatMode == 2) {
							repeatBtn.setBackgroundResource(R.drawable.reapeat_list_white);
						}

						break;
				}
				return false;
			}
		});
	}

	/**
	 * Static, so the mode lasts across new instances of this activity; launchPopup passes it to
	 * popup services as "repeatCounter".
	 */
	static int repeatMode = 0;//1 for loop one;2 for loop all;0 for pause
	/**
	 * Handles only the overlay-permission result: on API 23+ a toast warns if drawing over other
	 * apps is still not allowed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == overlayRequestCode) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!Settings.canDrawOverlays(this)) {
					Toast.makeText(this, "Popup mode cannot be used without this Permission", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	Runnable hideControlsRunnable;

	/**
	 * Cancels any pending auto-hide, then either asks about background audio or detaches the
	 * subtitle view and closes with a slide. Any exception is swallowed, so back never crashes the
	 * player.
	 */
	@Override
	public void onBackPressed() {

		try
		{
			hideHandler.removeCallbacks(hideControlsRunnable);

		}
		catch(Exception e)
		{

		}

		try
		{
			if(settings.isBackgroundPlaying())
			{

				showBackgroundPlayDialog();

			}
			else
			{
				if (subtitleView != null) {

					subtitleView.setPlayer(null);

				}

				super.onBackPressed();
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			}
		}
		catch(Exception e)
		{

		}

	}
	public static boolean playInBackground;
	/**
	 * "Yes Play" sends the task to the back and starts PlayAudio with the current list index; "No"
	 * finishes the activity. playInBackground records which choice was made.
	 */
	public void showBackgroundPlayDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this,R.style.MyAlertDialogStyle));

		builder.setMessage("Do you want to Play Audio in Background");

		builder.setNegativeButton("Yes Play", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				try
				{

					if (subtitleView != null) {

						subtitleView.setPlayer(null);

					}

					// Keeps the activity alive behind other tasks instead of finishing it, so
					// onStart can later take the video back from the service.
					moveTaskToBack(true);

					Intent i = new Intent(MainActivity.this, PlayAudio.class);

					i.putExtra("currentSongIndex", currentIndex);


					// Below Jelly Bean the service is told to start through the "DO" extra; from
					// Jelly Bean on, through the intent action.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						i.putExtra("DO", "Started");
					}

					else
					{
						i.setAction("com.talvoria.customnotification.action.startforeground");
					}
					startService(i);

					playInBackground=true;
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
				catch(Exception e)
				{

				}
			}
		});
		builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				try
				{
					if (subtitleView != null) {

						subtitleView.setPlayer(null);

					}
					playInBackground=false;

					finish();

					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

				}
				catch(Exception e)
				{

				}
			}

		});
		builder.create().show();
	}
	/**
	 * Hides the action bar in landscape and shows it in portrait; other orientation values leave
	 * it unchanged.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		final int newOrientation = newConfig.orientation;

		try
		{
			if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {

				actionBar.setVisibility(View.GONE);

				actionBar.invalidate();

			} else if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {

				actionBar.setVisibility(View.VISIBLE);
				actionBar.invalidate();
			}
		}
		catch(Exception e)
		{

		}


	}
	@Override
	@SuppressLint("NewApi")
	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		// Runs only when internal subtitles are enabled and the callback comes from a player other
		// than the one stored last.
		if (hasSubtitleTracks && mediaPlayer != mp) {

			mediaPlayer = mp;
			// Builds the subtitle menu on the first info event of each player, so later events
			// keep the user's track choice. Entry 0 is always "Disable". Each
			// timed-text track goes at its track index minus (audio and video tracks seen so far -
			// 1).
			MediaPlayer.TrackInfo[] trackInfo = mp.getTrackInfo();
			// Example: tracks [video, audio, text, text] give counts 1 then 2 before the first
			// text track, so the list becomes [Disable, Track 1, Track 2] and player track 2 is
			// selected.
			if(!subtitleTrackNames.isEmpty()) {

				subtitleTrackNames.clear();
			}

			selectedTrack = 0;

			subtitleTrackNames.add(0, "Disable");

			nonSubtitleTrackCount = 0;

			boolean selectSubtitleTrack = true;

			for (int i = 0; i < trackInfo.length; i++) {

				if(trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
					nonSubtitleTrackCount++;
				}

				if(trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {

					// ArrayList.add(index, …) throws IndexOutOfBoundsException when the index
					// exceeds the list size, so this placement relies on audio and video tracks
					// coming before the text tracks.
					subtitleTrackNames.add(i - (nonSubtitleTrackCount - 1), "Track " + (i - (nonSubtitleTrackCount - 1)) + " - [" + trackInfo[i].getLanguage() + "]");

					// the first subtitle track found is selected automatically
					if(selectSubtitleTrack) {

						mp.selectTrack(i);
						selectedTrack = i;
						selectSubtitleTrack = false;
					}
				}

				if(trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
					nonSubtitleTrackCount++;
				}

			}

			// selectedTrack is still 0 when no text track was auto-selected, and then all subtitle
			// widgets are hidden.
			if (selectedTrack != 0) {
				subtitleTextView.setVisibility(View.VISIBLE);
				subtitleBtn.setVisibility(View.VISIBLE);
				subtitleText.setVisibility(View.VISIBLE);

			} else {
				subtitleTextView.setVisibility(View.GONE);
				subtitleBtn.setVisibility(View.GONE);
				subtitleText.setVisibility(View.GONE);
			}
		}

		return true;
	}

	/**
	 * Seeks only for user drags; progressUpdater's setProgress calls arrive with fromUser false,
	 * so they never seek.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			seekBar.setMax(videoView.getDuration());
			videoView.seekTo(seekBar.getProgress());

		}

	}
	/**
	 * Reads the "Position" saved by onSaveInstanceState, then seeks and resumes; any failure is
	 * swallowed.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		try {

			restoredPosition = savedInstanceState.getInt("Position");
			videoView.seekTo(restoredPosition);
			videoView.start();

		} catch (Exception e) {
		}

	}

	/**
	 * Saves the current position in ms. Flag value 40 is the same value onStart treats as a
	 * hand-off from PlayAudio; here it starts playback and moves the flag to 50.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putInt("Position", videoView.getCurrentPosition());

		if(PlayAudio.flagOpenVideo==40)
		{
			videoView.start();
			PlayAudio.flagOpenVideo = 50;
		}




	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {



		// Both branches add 10000 to seekOffset, so the setting does not change the result.
		if (settings.isLogEnabled())
		{

			seekOffset = seekOffset + 10000;
		}
		else
		{

			seekOffset = seekOffset + 10000;
		}

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {


	}



	/**
	 * The first tick runs after 100 ms; progressUpdater then reposts itself.
	 */
	public void scheduleProgressUpdate() {
		uiHandler.postDelayed(progressUpdater, 100);
	}


	/**
	 * Cycles 0 → 1 → 2 → 0; any other value is left unchanged.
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
	/**
	 * Shows the white image that matches repeatMode.
	 */
	private void updateRepeatIcon() {
		if (repeatMode == 0) {
			repeatBtn.setBackgroundResource(R.drawable.pause_one_white);
		} else if (repeatMode == 1) {
			repeatBtn.setBackgroundResource(R.drawable.reapeat_one_white);
		} else if (repeatMode == 2) {
			repeatBtn.setBackgroundResource(R.drawable.reapeat_list_white);
		}
	}

	/**
	 * Items of the subtitle dialog: position 0 is "Disable", and onInfo rebuilds the rest per
	 * player.
	 */
	ArrayList<String> subtitleTrackNames = new ArrayList<String>();

	/**
	 * Binds the views, installs the touch effects, call handling, button, player and gesture
	 * listeners, then loads the gallery's chosen video. Settings must be read before the subtitle
	 * flags are copied from them.
	 */
	@SuppressLint({"NewApi", "WrongViewCast", "WrongConstant"})
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vplayer_activity);

		new PopupController(this);

		settings = SettingsStore.getInstance(this);

		// This is the same params object the scale listener later edits.
		layoutParams = findViewById(R.id.root_view).getLayoutParams();
		playerControls = (LinearLayout) findViewById(R.id.player);
		rootView = (RelativeLayout) findViewById(R.id.root_view);


		videoView = (VodView) findViewById(R.id.vodView1);
		actionBar = (LinearLayout) findViewById(R.id.actiobar);
		playBtn = (Button) findViewById(R.id.play_btn);
		closeBtn = (Button) findViewById(R.id.btn);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		seekBar = (SeekBar) findViewById(R.id.mplayer_seekbar);
		fullscreenBtn = (Button) findViewById(R.id.fullscreenbtn);
		forwardBtn = (Button) findViewById(R.id.forword_btn);
		backwardBtn = (Button) findViewById(R.id.backword_btn);

		popupBtn = (Button) findViewById(R.id.popup_btn);
		curPosText = (TextView) findViewById(R.id.mplayer_curpos);
		maxPosText = (TextView) findViewById(R.id.mplayer_maxpos);
		timeFormatter = new TimeFormatter();
		seekBar.setOnSeekBarChangeListener(this);
		playerControls = (LinearLayout) findViewById(R.id.player);
		Button settingsButton = (Button) findViewById(R.id.setting);
		volumeBrightnessOverlay = this.findViewById(R.id.operation_volume_brightness);// VOLUME CONTROLS
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		overlayBackground = (ImageView) this.findViewById(R.id.operation_bg);
		overlayPercent = (ImageView) this.findViewById(R.id.operation_percent);
		scrollDetector = new GestureDetector(this, new ScrollGestureListener());
		repeatBtn = (Button) findViewById(R.id.suffle_btn);
		subtitleView=(SubtitleView) findViewById(R.id.subs_box);

		subtitleBtn= (Button) findViewById(R.id.subtitle_btn);

		subtitleTextView= (TextView) findViewById(R.id.SubtitleTextView);

		subtitleText= (TextView) findViewById(R.id.subtitle_text);

		applyForwardTouchEffect(forwardBtn);
		applyBackwardTouchEffect(backwardBtn);
		applyRotateTouchEffect(fullscreenBtn);
		buttonEffectRepeat(repeatBtn);



		// Fills the time labels before any video is set; progressUpdater keeps them current once
		// it runs.
		long curPos = videoView.getCurrentPosition();
		maxPosText.setText("" + timeFormatter.formatDuration(videoView.getDuration()));
		curPosText.setText("" + timeFormatter.formatDuration(curPos));

		// Posted with a 20 s delay by onStart and by every single tap; removed by onBackPressed
		// and onDestroy.
		hideControlsRunnable = new Runnable() {
			@Override
			public void run() {
				playerControls.setVisibility(View.GONE);
			}
		};

		// Display size in pixels, used as the bounds in the scale listener.
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		videoView.getWidth();
		videoView.getHeight();

		// Settings are read once here; onPrepared and onPause use these copies.
		subtitlesEnabled = settings.isSubtitle();
		hasSubtitleTracks = settings.isInternalSubtitle();

		if (subtitlesEnabled) {

			subtitleView.setVisibility(View.VISIBLE);
		}

		try{

			phoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					if (state == TelephonyManager.CALL_STATE_RINGING) {
						//Incoming call: pause playback
						if (videoView != null) {
							if (videoView.isPlaying()) {
								// Only a pause caused by this listener is marked 1, so the idle
								// branch never restarts a video the user paused.
								pausedByCall = 1;
								videoView.pause();
								playBtn.setBackgroundResource(R.drawable.tab_play);
							}
						}

					}
					else if(state == TelephonyManager.CALL_STATE_IDLE)
					{
						//Not in call: resume playback
						if (pausedByCall == 1) {
							// Moving to 2 makes the resume happen once; a later idle state does
							// nothing.
							pausedByCall = 2;
							videoView.start();
							playBtn.setBackgroundResource(R.drawable.tab_pos_blue);
						}

					}
					else if(state == TelephonyManager.CALL_STATE_OFFHOOK)
					{
						//A call is dialing, active or on hold
						if (videoView != null) {
							if (videoView.isPlaying()) {
								pausedByCall = 1;
								videoView.pause();
							}
						}

					}
					super.onCallStateChanged(state, incomingNumber);
				}
			};
			// The listener is removed in onDestroy with LISTEN_NONE; if registration throws, the
			// catch lets the player run without call handling.
			TelephonyManager mgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
			if(mgr != null) {
				mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}catch(Exception e){

		}


		// Opens a single-choice list of subtitleTrackNames with the current track checked. Picking
		// item k selects player track (nonSubtitleTrackCount - 1) + k; with a count of 2, item 2
		// selects track 3. Item 0 only hides the text view, and the player keeps its selected
		// track.
		subtitleBtn.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));
				builder.setTitle("Subtitle track");
				String[] tracks = new String[subtitleTrackNames.size()];
				subtitleTrackNames.toArray(tracks);

				builder.setSingleChoiceItems(tracks, (selectedTrack - (nonSubtitleTrackCount - 1)),
						new DialogInterface.OnClickListener() {
							@SuppressLint("NewApi")
							@Override
							public void onClick(DialogInterface dialog, int item) {

								// For item 0 this stores nonSubtitleTrackCount - 1, which maps
								// back to position 0 the next time the dialog opens.
								selectedTrack = (nonSubtitleTrackCount - 1) + item;

								if (item == 0) {

									subtitleTextView.setVisibility(View.GONE);

								} else {

									subtitleTextView.setVisibility(View.VISIBLE);
									mediaPlayer.selectTrack((nonSubtitleTrackCount - 1) + item);

								}

								dialog.dismiss();

							}
						});

				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				alert.show();

			}
		});

		forwardBtn.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {


				// Example: at 58000 ms in a 60000 ms video, 58000 + 5000 passes the end, so the
				// else branch seeks to 60000.
				int pos = videoView.getCurrentPosition();


				if ((pos + forwardMs) <= videoView.getDuration()) {


					touchState = 2;
					//IF THERE IS SOME TIME LEFT TO THE END OF VIDEO
					videoView.seekTo(pos + forwardMs);


				} else {

					videoView.seekTo(videoView.getDuration());
				}

			}
		});
		backwardBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: at 3000 ms a 5000 ms rewind would be negative, so it seeks to 0.
				int pos = videoView.getCurrentPosition();

				if ((pos - rewindMs) >= 0) {
					videoView.seekTo(pos - rewindMs);

					seekState = 3;
				} else {
					videoView.seekTo(0);
				}

			}
		});
		playBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each press posts the progress loop before toggling play and pause.
				scheduleProgressUpdate();

				if (videoView.isPlaying()) {
					playBtn.setBackgroundResource(R.drawable.tab_play);

					videoView.pause();

				} else {
					try {

						playBtn.setBackgroundResource(R.drawable.tab_pos_blue);
						videoView.start();

					} catch (Exception e) {
					}
				}

			}
		});
		// Flips isLandscape and requests the matching fixed orientation.
		fullscreenBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isLandscape) {

					fullscreenBtn.setBackgroundResource(R.drawable.screen_rotation);
					isLandscape = false;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				} else {

					fullscreenBtn.setBackgroundResource(R.drawable.screen_rotation);
					isLandscape = true;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		});

		try {
			// If lastPath is null, the contains call below throws and the catch leaves no video
			// loaded.
			videoPath = GalleryActivityNew.lastPath;

			currentIndex = VideoGridAdapter.selectedPosition;

			settings.isLogEnabled();

			// finish() does not return, so the rest of this block still runs and sets the URI.
			if (videoPath.contains(".mpeg")) {
				Toast.makeText(getApplicationContext(), "Unsupported Video Format. Pl. Select another Video", Toast.LENGTH_LONG).show();
				finish();

			}
			if (settings.isLogEnabled()) {

				Uri uri = Uri.parse(videoPath);
				new File(videoPath);

				videoView.setVideoURI(uri);
				seekBar.setProgress(0);
				// progressUpdater resets the maximum from the duration on every tick once playback
				// runs.
				seekBar.setMax(videoView.getDuration());

			} else {
				Uri uri = Uri.parse(videoPath);

				new File(videoPath);

				videoView.setVideoURI(uri);
				seekBar.setProgress(0);
				seekBar.setMax(videoView.getDuration());

			}
		} catch (Exception e) {

		}




		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			videoView.setOnInfoListener(MainActivity.this);
		}
		// Once the player is prepared, attaches the timed-text listener for internal subtitles
		// (API 16+), points the SubtitleView at a .srt beside the video, and records the video
		// size.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {


				if (hasSubtitleTracks && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mp.setOnTimedTextListener(new TimedTextListener());
				}

				if (subtitlesEnabled && videoPath != null) {
					subtitleView.setPlayer(mp);

					try {
						// Example: "movies/clip.mp4" loads "movies/clip.srt"; any failure,
						// including a path with no dot, is caught and printed.
						subtitleView.setSubSource(toSubtitlePath(videoPath), "application/x-subrip");
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}


				videoWidth = mp.getVideoWidth();

				if(MainActivity.settings.isLogEnabled()){
					videoHeight = mp.getVideoHeight();

				}else{
					videoHeight = mp.getVideoHeight();
				}

				MainActivity.settings.isLogEnabled();


			}

			// Shows each timed-text cue, and clears the label when a cue carries no text.
			class TimedTextListener implements MediaPlayer.OnTimedTextListener {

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
			}

		});


		// Below API 23 no overlay permission is needed; from API 23 on, a missing permission leads
		// to the settings dialog instead of a popup.
		popupBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					launchPopup();

				} else {

					if (Settings.canDrawOverlays(MainActivity.this)) {
						launchPopup();
					} else {
						//Without the draw over permission, ask the user to grant it
						//in the settings screen.
						showPermissionDialog(MainActivity.this,
								"Permission needed",
								getString(R.string.System_permission_dialog_message)
						);
					}
				}
			}
		});

		repeatBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cycleRepeatMode();
				updateRepeatIcon();
			}
		});

		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				Toast.makeText(getApplicationContext(), "Unsupported Video Format. Pl. Select another Video", Toast.LENGTH_LONG).show();

				if (playlistEnabled) {
					try {
						// An index past the end of the list throws, and the catch leaves playback
						// stopped.
						currentIndex = currentIndex + 1;

						currentUrl = VideoGridAdapter.videoList.get(currentIndex).path;
						videoPath = currentUrl;
						Uri uri = Uri.parse(currentUrl);
						if (settings.isLogEnabled()) {


							videoView.setVideoURI(uri);
							seekBar.setProgress(0);
							seekBar.setMax(videoView.getDuration());

						} else {


							videoView.setVideoURI(uri);
							seekBar.setProgress(0);
							seekBar.setMax(videoView.getDuration());

						}
						if (settings.isLogEnabled()) {
							videoView.start();

							scheduleProgressUpdate();

						} else {
							videoView.start();
							scheduleProgressUpdate();

						}
					} catch (Exception e) {

					}
				} else {
					finish();
				}

				return true;
			}
		});


		// Mode 2 plays the next item unless it is checked, in which case it plays the one after,
		// wrapping to 0. Example: size 5, index 2 with item 3 checked plays 4; index 3 with item 4
		// checked plays 0; index 4 plays 0. Mode 1 replays the current item; mode 0 only shows the
		// play image.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				if (repeatMode == 2) {
					if (currentIndex < VideoGridAdapter.videoList.size() - 1) {
						Log.e("GridViewAds", "flag==" + VideoGridAdapter.videoList.get(currentIndex + 1).isChecked() + "and position==" + currentIndex + "1");
						if (!VideoGridAdapter.videoList.get(currentIndex + 1).isChecked()) {
							playIndex(currentIndex + 1);
							return;
						} else {

							if (currentIndex < VideoGridAdapter.videoList.size() - 2) {
								playIndex(currentIndex + 2);
								return;
							} else {
								playIndex(0);
								return;
							}
						}
					}
					playIndex(0);
				} else if (repeatMode == 1) {
					playIndex(currentIndex);
				} else {
					playBtn.setBackgroundResource(R.drawable.new_ply);
				}
			}
		});

		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureListener());

		gestureDetector = new GestureDetector(this, new TapGestureListener());

		// Every event goes to all three detectors. ACTION_UP hides the volume/brightness overlay
		// and resets its baselines, and returning true keeps the rest of each gesture coming to
		// this listener.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				scaleDetector.onTouchEvent(event);
				scrollDetector.onTouchEvent(event);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lastTouchTime = System.currentTimeMillis();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					long currentTime = System.currentTimeMillis();
					long timeDiff = currentTime - lastTouchTime;

					hideOverlay();
				}
				return true;
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Drops a pending auto-hide and the progress updates, and stops listening for calls, so
		// none of them runs after destroy.
		hideHandler.removeCallbacks(hideControlsRunnable);
		uiHandler.removeCallbacks(progressUpdater);
		TelephonyManager mgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		if(mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		super.onDestroy();
	}

	/**
	 * Swaps the text after the last dot for ".srt". A path with no dot makes substring(0, -1)
	 * throw, which the onPrepared caller catches.
	 */
	protected String toSubtitlePath(String video) {

		int dot = video.lastIndexOf(".");
		return video.substring(0, dot) + ".srt";
	}

	/**
	 * isShown also needs every ancestor to be visible, so hidden parents make this branch show the
	 * controls.
	 */
	public void toggleControls() {

		if (playerControls.isShown()) {
			playerControls.setVisibility(View.GONE);

		} else {
			playerControls.setVisibility(View.VISIBLE);
			playerControls.invalidate();
		}
	}

	/**
	 * Starting points in the right fifth of the screen adjust volume and in the left fifth
	 * brightness; the middle is ignored. The fraction is (start Y - current Y) / height: with
	 * height 1920, a drag from 1500 to 1020 gives +0.25.
	 */
	private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			float mOldX = e1.getX(), mOldY = e1.getY();
			int y = (int) e2.getRawY();
			Display disp = getWindowManager().getDefaultDisplay();
			int windowWidth = disp.getWidth();
			int windowHeight = disp.getHeight();

			if (mOldX > windowWidth * 4.0 / 5)// RIGHT SIDE CONTROLLED VOLUME
				adjustVolume((mOldY - y) / windowHeight);
			else if (mOldX < windowWidth / 5.0)// LEFT SIDE CONTROLLED BRIGHTNESS
				adjustBrightness((mOldY - y) / windowHeight);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	/**
	 * The baseline is captured on the first move of a swipe, so each call sets an absolute level
	 * relative to it. Example: max 15, base 6, percent 0.25 gives change 3 and volume 9, and the
	 * bar is full width × 9 / 15.
	 */
	@SuppressLint("WrongViewCast")
	private void adjustVolume(float percent) {
		if (baseVolume == -1) {
			baseVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (baseVolume < 0) {
				baseVolume = 0;
			}
			overlayBackground.setImageResource(R.drawable.video_volumn_bg);
			volumeBrightnessOverlay.setVisibility(View.VISIBLE);
		}
		int change = (int) (percent * maxVolume);
		int newVolume = baseVolume + change;
		if (newVolume > maxVolume) {
			newVolume = maxVolume;
		} else if (newVolume < 0) {
			newVolume = 0;
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
		ViewGroup.LayoutParams lp = overlayPercent.getLayoutParams();
		lp.width = findViewById(R.id.operation_full).getLayoutParams().width
				* newVolume / maxVolume;
		overlayPercent.setLayoutParams(lp);
	}

	/**
	 * A window value of -1 (no override, follow the system) or any other value of 0 or below
	 * starts the swipe at 0.5. The result is clamped to 0.01..1, so 0.5 + 0.25 gives 0.75 and the
	 * bar is 75% of full width.
	 */
	@SuppressLint("WrongViewCast")
	private void adjustBrightness(float percent) {
		if (brightness < 0) {
			brightness = getWindow().getAttributes().screenBrightness;
			if (brightness <= 0.00f) {
				brightness = 0.50f;
			}
			if (brightness < 0.01f) {
				brightness = 0.01f;
			}
			overlayBackground.setImageResource(R.drawable.video_brightness_bg);
			volumeBrightnessOverlay.setVisibility(View.VISIBLE);
		}
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.screenBrightness = brightness + percent;
		if (attrs.screenBrightness > 1.0f) {
			attrs.screenBrightness = 1.0f;
		} else if (attrs.screenBrightness < 0.01f) {
			attrs.screenBrightness = 0.01f;
		}
		getWindow().setAttributes(attrs);
		ViewGroup.LayoutParams lp = overlayPercent.getLayoutParams();
		lp.width = (int) (findViewById(R.id.operation_full).getLayoutParams().width * attrs.screenBrightness);
		overlayPercent.setLayoutParams(lp);
	}

	/**
	 * Resetting both sentinels makes the next swipe read fresh baselines.
	 */
	private void hideOverlay() {
		baseVolume = -1;
		brightness = -1;
		volumeBrightnessOverlay.setVisibility(View.GONE);
	}

	/**
	 * Multiplies the stored size by each scale factor and writes it into the root layout params
	 * when it is wider than the screen but shorter than it.
	 */
	@SuppressLint("NewApi")
	private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

		private int scaledWidth;
		private int scaledHeight;

		@Override
		public boolean onScale(final ScaleGestureDetector detector) {

			scaledWidth = (int) (scaledWidth * detector.getScaleFactor());
			scaledHeight = (int) (scaledHeight * detector.getScaleFactor());

			if (scaledWidth > screenWidth && scaledHeight < screenHeight) {

				layoutParams.width = scaledWidth;
				layoutParams.height = scaledHeight;

			}

			else if (resizeAllowed && scaledWidth > screenWidth && scaledHeight < screenHeight) {

				layoutParams.width = scaledWidth;
				layoutParams.height = scaledHeight;
			}

			return true;

		}

		@Override
		public boolean onScaleBegin(final ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(final ScaleGestureDetector detector) {
		}

	}

	/**
	 * A confirmed single tap, one not part of a double tap, restarts the 20 s hide timer and
	 * toggles the controls.
	 */
	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent motionEvent) {
			hideHandler.removeCallbacks(hideControlsRunnable);
			hideHandler.postDelayed(hideControlsRunnable, 20000);
			toggleControls();

			return true;
		}

	}





	/**
	 * Detaches subtitles, keeps the position, finishes if any popup flag is set, and pauses a
	 * playing video.
	 */
	@Override
	protected void onPause() {

		if (subtitlesEnabled) {
			if (subtitleView != null) {
				subtitleView.setPlayer(null);
			}
		}

		super.onPause();

		// The position is kept on every pause: onStart reloads the video at it, and after a
		// call-driven pause onResume seeks back to it.
		savedPosition = videoView.getCurrentPosition();
		if (GalleryActivityNew.defaultPopupStarted == 100) {

			finish();

		} else if (GalleryActivityNew.firstPopupStarted == 200) {

			finish();

		} else if (GalleryActivityNew.secondPopupStarted == 300) {

			finish();

		} else if (GalleryActivityNew.thirdPopupStarted == 400) {

			finish();

		} else {

			// When no popup flag is set, both settings are read and the activity stays open.
			settings.isLockScreen();
			settings.isLogEnabled();
		}

		// Pausing here stops playback while the activity is hidden; the button shows the play
		// image.
		if (videoView.isPlaying()) {

			videoView.pause();
			playBtn.setBackgroundResource(R.drawable.tab_play);
		}
	}

	/**
	 * After a call-driven pause, seeks back to the position onPause kept and resumes.
	 */
	@Override
	protected void onResume() {
		if (pausedByCall == 1) {
			pausedByCall = 2;
			videoView.seekTo(savedPosition);
			videoView.start();
			playBtn.setBackgroundResource(R.drawable.tab_pos_blue);
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Restarts the 20 s auto-hide, then either takes the video back from PlayAudio (flag 40) or
	 * reloads the current video. updateRepeatIcon runs on both paths.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		try {

			// The controls hide automatically 20 s after the activity becomes visible.
			hideHandler.postDelayed(hideControlsRunnable, 20000);

		} catch (Exception e) {
		}

		Log.e("on pop_appopen", "on pop_appopen PlayAudio.flag_open_video=" + PlayAudio.flagOpenVideo);
		if (PlayAudio.flagOpenVideo == 40) {
			try {
				PlayAudio.flagOpenVideo = 50;
				currentIndex = PlayAudio.currentSongIndex;
				// The position must be read before the service player is released below, since a
				// released player cannot be queried.
				int pos = PlayAudio.player.getCurrentPosition();
				videoPath = PlayAudio.videoPath;
				videoView.setVideoPath(Uri.parse(videoPath).toString());
				videoView.seekTo(pos);
				videoView.start();
				playBtn.setBackgroundResource(R.drawable.tab_pos_blue);
				scheduleProgressUpdate();
				PlayAudio.player.pause();
				PlayAudio.player.stop();
				PlayAudio.player.release();
				stopService(new Intent(MainActivity.this, PlayAudio.class));
			} catch (final Exception e) {
			}

		}


		else {

			Log.e("MainActivity"," mVodView.start() else else");
			try {
				// Flag 100 stops and releases any service player and cancels its notification
				// before the current video loads again at the position onPause kept.
				if (PlayAudio.flagOpenVideo == 100) {
					if (PlayAudio.player != null) {
						if (PlayAudio.player.isPlaying()) {

							PlayAudio.player.pause();
						}
						PlayAudio.player.stop();
						PlayAudio.player.release();
						if (PlayAudio.notifier != null) {
							if (PlayAudio.notifier.notification != null) {
								PlayAudio.notifier.cancel();
							}
						}
					}
					stopService(new Intent(MainActivity.this, PlayAudio.class));
				}
				// Every start that is not a hand-off leaves the flag at 50.
				PlayAudio.flagOpenVideo = 50;
				videoView.setVideoURI(Uri.parse(videoPath));
				// On the first start savedPosition is still 0, so the video begins at its start.
				videoView.seekTo(savedPosition);
				videoView.start();
				playBtn.setBackgroundResource(R.drawable.tab_pos_blue);
				scheduleProgressUpdate();
			} catch (final Exception e) {

			}

		}
		updateRepeatIcon();
	}

	static public boolean playbackFlag;

	/**
	 * "Cancel" sits on the positive button and "Open Settings" on the negative one, which leads to
	 * requestOverlayPermission.
	 */
	public void showPermissionDialog(Activity activity, String title, CharSequence msg){

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.MyAlertDialogStyle));

		if (title != null) {
			builder.setTitle(title);

		}

		builder.setMessage(msg);

		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();

			}

		});
		builder.setNegativeButton("Open Settings", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

				requestOverlayPermission();

			}


		});

		builder.show();
	}
	/**
	 * Opens the system overlay screen for this package; the result comes back to onActivityResult
	 * under request code 101.
	 */
	public void requestOverlayPermission() {



		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (!Settings.canDrawOverlays(this)) {

				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));

				this.startActivityForResult(intent, overlayRequestCode);

			}
		}
	}

	/**
	 * Starts one popup service for the current video, passing "mode" and repeatMode as
	 * "repeatCounter". With multiple views on, up to three services are used in turn, and each
	 * refuses a path already playing in another popup. Without them, Defaultserv is used.
	 */
	void launchPopup() {



		if (!popupHighlighted) {

			popupBtn.setBackgroundResource(R.drawable.popup_tab_blue);

		}

		if (settings.isMultipleView()) {

			// GalleryActivityNew.popupCount caps popups at 3. The Defaultserv branch checks the cap
			// but does not increment the counter.
			if (GalleryActivityNew.popupCount == 3) {

				Toast.makeText(getApplicationContext(), "Maximum Of 3 Popups Allowed", Toast.LENGTH_LONG).show();

			} else if (GalleryActivityNew.firstPopupNext) {

				// When serv already plays this path, nothing starts and no message is shown.
				if (!videoPath.equals(serv.currentSource)) {

					GalleryActivityNew.popupCount++;
					// onPause finishes the activity when it sees defaultPopupStarted 100,
					// firstPopupStarted 200, secondPopupStarted 300 or thirdPopupStarted 400.
					GalleryActivityNew.firstPopupStarted = 200;
					Intent i = new Intent(MainActivity.this, serv.class);
					i.putExtra("mode", "fullscreen");
					i.putExtra("repeatCounter", repeatMode);

					startService(i);
					Toast.makeText(getApplicationContext(), "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_LONG).show();

				}

			} else if (GalleryActivityNew.secondPopupNext) {

				// A video height of exactly 1080 blocks the second popup.
				if (MainActivity.videoHeight == 1080) {

					Toast.makeText(getApplicationContext(), "Only one Popup allowed ", Toast.LENGTH_SHORT).show();

				} else if (!videoPath.equals(serv.currentSource) && !videoPath.equals(serv2.currentPath)) {

					GalleryActivityNew.popupCount++;
					GalleryActivityNew.secondPopupStarted = 300;


					Intent i = new Intent(MainActivity.this, serv2.class);
					i.putExtra("mode", "fullscreen");
					i.putExtra("repeatCounter", repeatMode);

					startService(i);
					Toast.makeText(getApplicationContext(), "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_LONG).show();

				} else {

					Toast.makeText(getApplicationContext(), "Video already Playing in Popup", Toast.LENGTH_LONG).show();

				}

			} else if (GalleryActivityNew.thirdPopupNext) {

				if (!videoPath.equals(serv3.currentVideoUrl) && !videoPath.equals(serv2.currentPath) && !videoPath.equals(serv.currentSource)) {

					GalleryActivityNew.popupCount++;
					GalleryActivityNew.thirdPopupStarted = 400;
					Intent i = new Intent(MainActivity.this, serv3.class);
					i.putExtra("mode", "fullscreen");
					i.putExtra("repeatCounter", repeatMode);

					startService(i);
					Toast.makeText(getApplicationContext(), "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_LONG).show();

				} else {

					Toast.makeText(getApplicationContext(), "Video already Playing in Popup", Toast.LENGTH_LONG).show();

				}

			}

		} else {

			if (GalleryActivityNew.popupCount == 3) {

				Toast.makeText(getApplicationContext(), "Maximum limit over", Toast.LENGTH_LONG).show();

			} else if (videoPath.equals(Defaultserv.videoPath)) {

				Toast.makeText(getApplicationContext(), "Video already Playing in Popup", Toast.LENGTH_SHORT).show();

			} else {

				GalleryActivityNew.defaultPopupStarted = 100;
				Intent i = new Intent(MainActivity.this, Defaultserv.class);
				i.putExtra("mode", "fullscreen");
				i.putExtra("repeatCounter", repeatMode);

				startService(i);
				Toast.makeText(getApplicationContext(), "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_LONG).show();
			}

		}

		// Runs on every branch, including the refusals, so the activity closes after each popup
		// attempt.
		finish();

	}

	/**
	 * Loads the list item at index, resets the seek bar, starts playback and the progress loop. An
	 * index outside videoList throws IndexOutOfBoundsException; the completion listener only
	 * passes in-range indexes.
	 */
	private void playIndex(int index) {

		currentUrl = VideoGridAdapter.videoList.get(index).path;
		final Uri uri = Uri.parse(currentUrl);
		videoPath = currentUrl;
		currentIndex = index;
		videoView.setVideoURI(uri);
		seekBar.setProgress(0);
		seekBar.setMax(videoView.getDuration());
		videoView.start();
		scheduleProgressUpdate();

		playBtn.setBackgroundResource(R.drawable.tab_pos_blue);

	}



	/**
	 * Completion is handled by the listener set on videoView in onCreate; this interface method
	 * does nothing.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {

	}

}
