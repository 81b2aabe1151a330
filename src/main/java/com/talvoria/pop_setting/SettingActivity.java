/*
 * Settings screen built from a ListView whose rows are checkboxes, each row toggling one value in
 * SettingsStore. It shows three rows, or five when SettingsStore reports that the device showed an
 * internal subtitle track and the API level is at least JELLY_BEAN_MR1. On creation it also closes
 * the subtitle probe activity if it is still open and deletes a "vedpop" folder on external
 * storage. On leaving it shows a Facebook interstitial if one is loaded, otherwise a StartApp ad.
 */
package com.talvoria.pop_setting;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;
import com.talvoria.pop_main.R;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.File;

import unnamed.AdIds;
import unnamed.AdController;

/**
 * Settings screen with toggles backed by SettingsStore, plus Facebook native and
 * interstitial ads.
 */
public class SettingActivity extends androidx.appcompat.app.AppCompatActivity {
	/**
	 * Created on every onCreate and reloaded after each dismissal, so a later back press can find
	 * a loaded ad.
	 */
	InterstitialAd interstitialAd;
	/**
	 * Static so that OptionsAdapter and the click listener read the same store. It is assigned in
	 * onCreate before setupList builds the adapter, which reads it in getCount.
	 */
	public static SettingsStore settings;
	ListView listView;
	String[] optionTitles;
	/**
	 * Second text line of each row; it must stay the same length as optionTitles, since both are
	 * indexed by row position.
	 */
	String[] optionModes;
	private Button backButton;
	OptionsAdapter adapter = null;
	private NativeAdScrollView nativeAdScrollView;
	private NativeAdsManager nativeAdsManager;
	@Override
	public void onBackPressed() {
		// super runs first, so the activity is already finishing when the ad or the slide
		// transition is applied.
		super.onBackPressed();
		if (interstitialAd != null && interstitialAd.isAdLoaded()) {
			interstitialAd.show();
		} else {
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			StartAppAd.showAd(getApplicationContext());
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The flag and requestWindowFeature both come before setContentView, because a window
		// feature cannot be requested after the content is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		settings = SettingsStore.getInstance(this);

		setContentView(R.layout.settings);
		

		
		// Both arrays are indexed by list position, matching the toggles in the item listener.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			optionTitles = new String[] { "Enable Multiple Video Popups ",
					"Enable Audio in BackGround ",
					"Enable Audio Only Player in Notification " };
			optionModes = new String[] { "(For Video Popup Mode only)",
					"(For Full Screen Mode only)",
					"(For Video Popup Mode only)" };
		} else {
			optionTitles = new String[] { "Enable Multiple Video Popups ",
					"Enable Audio in BackGround ",
					"Enable Audio Only Player in Notification ",
					"Enable Subtitles from a .srt File ",
					"Enable Internal Subtitle Tracks " };
			optionModes = new String[] { "(For Video Popup Mode only)",
					"(For Full Screen Mode only)",
					"(For Video Popup Mode only)",
					"(For Full Screen and Popup Modes)",
					"(For Full Screen and Popup Modes)" };
		}
		 
		// The probe activity sets this static when it starts and opens this screen. Finishing and
		// clearing it here removes the probe from the back stack and drops the reference.
		if (textVideoSubtitileActivity.instance != null)
		{
		
			textVideoSubtitileActivity.instance.finish();
			textVideoSubtitileActivity.instance = null;
			
		}

		backButton = (Button) findViewById(R.id.btn);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// finish is called before onBackPressed, so the back-press ad logic still runs on
				// a click of this button.
				SettingActivity.this.finish();
				SettingActivity.this.onBackPressed();
			}
		});
		// Only the "vedpop" folder is removed; the probe stores its sample under ".vedpop", which
		// is a different path.
		File dir = new File(Environment.getExternalStorageDirectory()
				+ "/vedpop");
		if (dir != null && dir.exists())
			deleteRecursive(dir);
		setupList();

		
		// The interstitial is created whether or not AdController allows ads; only the native ads
		// depend on that check.
		interstitialAd = new InterstitialAd(this, AdIds.interstitialId);

		// Create the native ads manager.
			
		if (!(AdController.canShowAds(this))) {

		} else {
			// The manager asks for a single native ad. When it loads, a scroll view of height type
			// HEIGHT_300 is added to hscrollContainer; on error nothing is shown.
			nativeAdsManager = new NativeAdsManager(this, AdIds.nativeId, 1);
			nativeAdsManager.setListener(new NativeAdsManager.Listener() {
				@Override
				public void onAdsLoaded() {
					nativeAdScrollView = new NativeAdScrollView(
							SettingActivity.this,
							nativeAdsManager,
							NativeAdView.Type.HEIGHT_300);

					LinearLayout nativeAdContainer = (LinearLayout) findViewById(R.id.hscrollContainer);
					nativeAdContainer.addView(nativeAdScrollView);
				}

				@Override
				public void onAdError(AdError adError) {
				}
			});
			nativeAdsManager.loadAds(NativeAdBase.MediaCacheFlag.ALL);
		}

		// Any exception while wiring or loading the interstitial is swallowed, which leaves
		// interstitialAd unloaded. onBackPressed then falls back to the StartApp ad.
		try {
			// Set an ad listener
			interstitialAd.setAdListener(new InterstitialAdListener() {
				@Override
				public void onAdLoaded(Ad ad) {
				}

				@Override
				public void onError(Ad ad, AdError adError) {
					// Ad error callback
				}

				@Override
				public void onInterstitialDismissed(Ad ad) {
					// Ad dismissed callback
						overridePendingTransition(R.anim.slide_in_right,
								R.anim.slide_out_left);

						// Loading again after dismissal keeps an interstitial ready for the next
						// back press.
						interstitialAd.loadAd();
					
					
				}

				@Override
				public void onInterstitialDisplayed(Ad ad) {
					// Ad displayed callback
				}

				@Override
				public void onAdClicked(Ad ad) {
					// Ad clicked callback
				}

				@Override
				public void onLoggingImpression(Ad ad) {
					// Ad impression logged callback
				}

			});
			
			
			interstitialAd.loadAd();

		} catch (Exception e) {
		}

	}

	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();

	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		
	}
	
	
	private void setupList() 
	{

		// The constructor ignores its arguments; the adapter reads optionTitles, optionModes and
		// settings directly from the activity.
		this.adapter = new OptionsAdapter(this, R.layout.state_info, optionTitles);
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Positions map to settings: 0 is multiple popups, 1 is background audio, 2 is
				// popup audio in the notification, 3 is .srt subtitles and 4 is internal subtitle
				// tracks. Each tap flips the stored value.
				if (position == 0) {
					if (settings.isMultipleView()) {
						settings.setMultipleView(false);
					} else {
						settings.setMultipleView(true);
					}
				} else if (position == 1) {
					if (settings.isBackgroundPlaying()) {
						settings.setBackgroundPlaying(false);
					} else {
						settings.setBackgroundPlaying(true);
					}
				} else if (position == 2) {
					if (settings.isBackgroundPlayingPopup()) {
						settings.setBackgroundPlayingPopup(false);
					} else {
						settings.setBackgroundPlayingPopup(true);
					}
				} else if (position == 3) {
					settings.setSubtitle(!settings.isSubtitle());
				} else if (position == 4) {
					settings.setInternalSubtitle(!settings.isInternalSubtitle());
				}

				// A fresh adapter is set after every toggle, so each visible checkbox is rebound
				// from the store. This also re-evaluates the row count.
				adapter = new OptionsAdapter(SettingActivity.this,
						R.layout.state_info, optionTitles);
				listView.setAdapter(adapter);
			}

		});

	}

	/**
	 * Row count and checkbox states come from SettingsStore on each call, so the list always shows
	 * the stored values, not any cached copy.
	 */
	private class OptionsAdapter extends BaseAdapter 
	{
		/**
		 * An adapter-wide field rather than a local, so each getView call overwrites it with the
		 * holder of the row being bound.
		 */
		ViewHolder holder = null;

		public OptionsAdapter(Context context, int resource, String[] items)
		{
		}

		@Override
		public int getCount()
		{
			int n;
			// For example, with the flag set on an API 17 device the count is 5; with the flag
			// unset, or below API 17, it is 3.
			if (settings.isShowInternalSubtitleInDevice() == true) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					n = 5;
				} else {
					n = 3;
				}
			} else {
				n = 3;
			}
			return n;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unused")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Inflation errors are swallowed. A recycled row brings its own holder in its tag, and
			// its text and checkbox state are refreshed on every call.
			if (convertView == null) 
			{
				try 
				{
					LayoutInflater inflater = (LayoutInflater) SettingActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.state_info, null);
					holder = new ViewHolder();

					holder.checkBox = (CheckBox) convertView
							.findViewById(R.id.checkBox1);
					holder.title = (TextView) convertView
							.findViewById(R.id.code);

					holder.mode = (TextView) convertView.findViewById(R.id.mode);
					convertView.setTag(holder);
				} catch (Exception e) 
				{
				}
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText(optionTitles[position]);
			holder.mode.setText(optionModes[position]);

			// The row position is stored on the checkbox as its tag. The click listener on the
			// list uses the position it is given, not this tag.
			holder.checkBox.setTag(position);

			if (position == 0) 
			{
				if (settings.isMultipleView()) 
				{
					holder.checkBox.setChecked(true);
				} 
				else 
				{
					holder.checkBox.setChecked(false);
				}
			} 
			else if (position == 1) 
			{
				if (settings.isBackgroundPlaying()) 
				{
					holder.checkBox.setChecked(true);
				} 
				else 
				{
					holder.checkBox.setChecked(false);
				}
			} 
			else if (position == 2) 
			{
				if (settings.isBackgroundPlayingPopup()) 
				{
					holder.checkBox.setChecked(true);
				} 
				else 
				{
					holder.checkBox.setChecked(false);
				}
			}
			else if (position == 3) 
			{
				holder.checkBox.setChecked(settings.isSubtitle());
			}
			else if (position == 4) 
			{
				holder.checkBox.setChecked(settings.isInternalSubtitle());
			}

			return convertView;

		}

		private class ViewHolder {
			TextView title;
			TextView mode;
			CheckBox checkBox;
		}

	}

	/**
	 * Depth-first: the children of a directory are deleted before the directory itself, since
	 * File.delete removes only empty directories. A plain file is deleted directly.
	 */
	void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}
}
