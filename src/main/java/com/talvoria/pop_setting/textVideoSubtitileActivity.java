/*
 * Probes whether the device's MediaPlayer reports a timed-text track. It plays a bundled MKV
 * sample, records the result in SettingsStore and then opens the settings screen. onCreate copies
 * the sample from raw resources to external storage, publishes itself in the static instance so
 * SettingActivity can finish it, and starts playback in VodView. The first info event from the
 * player reads the track list, stores the flags and starts SettingActivity once. A tap on the main
 * layout closes the screen.
 */
package com.talvoria.pop_setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import com.talvoria.pop_main.R;
import com.talvoria.pop_player.VodView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class textVideoSubtitileActivity extends Activity implements
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, View.OnClickListener
{
	VodView videoView;

	String videoPath;
	SettingsStore settings;
	/**
	 * Set in onCreate and cleared by SettingActivity after it finishes this activity, which is how
	 * the settings screen closes the probe left beneath it.
	 */
	public static textVideoSubtitileActivity instance = null;
	LinearLayout mainLayout;
	/**
	 * Ensures only one SettingActivity start, although the player can send several info events.
	 * The copy-failure path clears it too, so the settings screen is not opened a second time.
	 */
	boolean firstLaunch;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.vactivity_textvideosubtitles);
		settings = SettingsStore.getInstance(this);
		firstLaunch = true;

		// The copy must finish before the path is handed to the view. On a copy failure the
		// settings screen has already been started, but playback is still attempted.
		extractTempVideo();
		// Must name the same folder and file that extractTempVideo writes.
		videoPath = Environment.getExternalStorageDirectory() + "/.vedpop/"
				+ "tempvideo1.mkv";
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		videoView = (VodView) findViewById(R.id.videoview);

		videoView.setVideoPath(videoPath);

		videoView.setOnPreparedListener(this);
		videoView.setOnInfoListener(this);
		mainLayout.setOnClickListener(this);

			videoView.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		// Starts as an empty array, so if getTrackInfo throws IllegalStateException the loop is
		// skipped and the result counts as no subtitle.
		MediaPlayer.TrackInfo[] info = new MediaPlayer.TrackInfo[0];
		try {

			info = mp.getTrackInfo();
		} catch (IllegalStateException ex) {
		}

		// Ends as the position of the last timed-text track, or 0 if none is found. For example,
		// tracks video, audio, timed text give 2, which turns the internal-subtitle rows on.
		int subtitleIndex = 0;
		for (int i = 0; i < info.length; i++) {
			if (info[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN) {

			}

			if (info[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {

			}

			if (info[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {

			}

			if (info[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
				subtitleIndex = i;
			}

			if (info[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {

			}
			if (info[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {

			}

		}
		Intent i = new Intent(this, SettingActivity.class);

		// In both branches the check flag is cleared; only the show flag depends on the probe.
		if (subtitleIndex == 0) {
			settings.setShowInternalSubtitleInDevice(false);
			settings.setCheckInternalSubtitle(false);
		} else {
			settings.setShowInternalSubtitleInDevice(true);
			settings.setCheckInternalSubtitle(false);
		}
		if (firstLaunch) {
			startActivity(i);
			firstLaunch = false;

		}
		// Returning true reports the info event as handled to MediaPlayer.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

	}

	private void extractTempVideo() {
		// Holds a single resource. The target file name below is fixed, so adding entries would
		// write them all to the same name.
		int[] raw = { R.raw.tempvideo1 };
		for (int i = 0; i < raw.length; i++) {
			try {
				String dirPath = Environment.getExternalStorageDirectory()
						+ "/.vedpop";
				File dir = new File(dirPath);
				// Goes on only if the folder was created or already exists. The copy is skipped
				// when the file is already present; it is written to a ".part" file first and
				// renamed only once complete, so a copy that stopped partway is made again.
				if (!dir.mkdirs() && !dir.isDirectory()) {
				} else {
					File videoFile = new File(dirPath + "/" + "tempvideo1.mkv");
					if (!videoFile.exists()) {
						File part = new File(videoFile.getPath() + ".part");
						copyRawResource(raw[i], part.getPath());
						part.renameTo(videoFile);
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
				// Without the sample the probe cannot run, so the settings open with the stored
				// result.
				firstLaunch = false;
				startActivity(new Intent(this, SettingActivity.class));
			}
		}
	}

	/**
	 * Streams the resource into the file in 1 KB chunks until read returns no more bytes. Both
	 * streams are closed in finally, whether or not the copy finished.
	 */
	private void copyRawResource(int resourceId, String outputLocation)
			throws IOException {
		FileOutputStream out = new FileOutputStream(outputLocation);
		InputStream in = getResources().openRawResource(resourceId);
		final int BUFFER_SIZE = 1024;
		final byte[] buffer = new byte[BUFFER_SIZE];
		int len;
		try {
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Only a tap on the main layout closes the probe; any other view id is ignored.
		case R.id.mainLayout: {
			finish();
		}
		break;
		}
	}

}
