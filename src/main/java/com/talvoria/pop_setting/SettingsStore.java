/*
 * Singleton over the private SharedPreferences file "videosettings", holding the player's toggles
 * and the weekday counters used by the reminder service. Each setter writes through one shared
 * editor and commits at once, so the value is on disk when the call returns. Each getter supplies
 * its own default when a key was never written. Multiple view, both background-playing options and
 * lock screen default to true; the remaining booleans default to false, and the day count defaults
 * to 0.
 */
package com.talvoria.pop_setting;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public  class SettingsStore 
{
	private SharedPreferences prefs;
	/**
	 * One editor is reused for every write. Each setter commits only its own key, so no call
	 * leaves pending edits behind.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Created lazily by getInstance and reused afterwards, so every caller shares the same
	 * preferences and editor.
	 */
	private static SettingsStore settingsstoreInstance;
	private String multipleViewKey = "multipleview";
	private String enableKey = "enable";
	private String backgroundPlayingKey = "backgroundplaying";
	private String backgroundPlayingPopupKey = "backgroundplayingPopop";
	private String subtitleKey = "Subtitle";
	private String lockScreenKey = "pop_lockscreen";
	private String internalSubtitleKey = "InternalSubtitle";
	private String checkInternalSubtitleKey = "CheckInternalSubtitle";
	private String showInternalSubtitleInDeviceKey = "ShowInternalSubtitleInDevice";
	private String dayCountKey = "dayCount";
	private String weekDayKey = "weekDay";
	private String logFlagKey = "log_flag";
	private String prefsName = "videosettings";
	
	public SettingsStore(Context context) 
	{
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	
	/**
	 * Only the first context passed is used to open the preferences; later calls return the
	 * existing store and ignore their argument. Creation is not synchronized.
	 */
	public static  SettingsStore getInstance(Context context) 
	{
        if (settingsstoreInstance == null) 
        {
        	settingsstoreInstance = new SettingsStore(context);
        }
        return settingsstoreInstance;
    }
	
	public void setWeekDay(int day) 
	{
		// Stores a Calendar DAY_OF_WEEK value; CheckRecentRun compares it with today's value to
		// detect a new day.
		editor.putInt(weekDayKey, day).commit();
	}
	
	public void setMultipleView(boolean value) 
	{
		editor.putBoolean(multipleViewKey, value).commit();
	}
	
	public  boolean isLogEnabled() 
	{
		return prefs.getBoolean(logFlagKey, false);
	}
	
	public boolean isMultipleView()
	{
		// Defaults to true, so the multiple-popups row shows as checked until it is first toggled.
		return prefs.getBoolean(multipleViewKey, true);
	}
	
	public void setBackgroundPlayingPopup(boolean value)
	{
		editor.putBoolean(backgroundPlayingPopupKey, value).commit();
	}
	
	public void setSubtitle(boolean value)
	{
		editor.putBoolean(subtitleKey, value).commit();
	}
	
	public boolean isSubtitle()
	{
		return prefs.getBoolean(subtitleKey, false);
	}
	
	public  int getWeekDay()
	{
		// When nothing is stored, the default is today's DAY_OF_WEEK minus one, which never equals
		// today. On a Sunday, value 1, the default is 0, which matches no real day.
		return prefs.getInt(weekDayKey, Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
	}
	
	public boolean isBackgroundPlaying() 
	{
		return prefs.getBoolean(backgroundPlayingKey, true);
	}
	
	public boolean isBackgroundPlayingPopup() 
	{
		return prefs.getBoolean(backgroundPlayingPopupKey, true);
	}
	
	public boolean isLockScreen() 
	{
		return prefs.getBoolean(lockScreenKey, true);
	}
	
	public boolean isEnabled() 
	{
		return prefs.getBoolean(enableKey, false);
	}
	
	public void setInternalSubtitle(boolean value) 
	{
		editor.putBoolean(internalSubtitleKey, value).commit();
	}
	
	public boolean isInternalSubtitle() 
	{
		return prefs.getBoolean(internalSubtitleKey, false);
	}
	
	public void setShowInternalSubtitleInDevice(boolean value) 
	{
		// Written by the subtitle probe; SettingActivity reads it through
		// isShowInternalSubtitleInDevice to decide whether to show the two subtitle rows.
		editor.putBoolean(showInternalSubtitleInDeviceKey, value).commit();
	}
	
	public void setBackgroundPlaying(boolean value) 
	{
		editor.putBoolean(backgroundPlayingKey, value).commit();
	}
	
	public boolean isShowInternalSubtitleInDevice() 
	{
		return prefs.getBoolean(showInternalSubtitleInDeviceKey, false);
	}
	
	public void setLockScreen(boolean value) 
	{
		editor.putBoolean(lockScreenKey, value).commit();
	}
	
	public void setEnabled(boolean value) 
	{
		editor.putBoolean(enableKey, value).commit();
	}
		  
    public void setCheckInternalSubtitle(boolean value) 
    {
        editor.putBoolean(checkInternalSubtitleKey, value).commit();
    }
    
    public void setDayCount(int count) 
	{
		// Counts weekday changes for the reminder service, which resets it to 0 after showing its
		// notification.
		editor.putInt(dayCountKey, count).commit();
	}
	
	public  int getDayCount() {
		return prefs.getInt(dayCountKey, 0);
	}
		
		

}
