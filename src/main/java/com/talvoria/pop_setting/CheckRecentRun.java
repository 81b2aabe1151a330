/*
 * Alarm-driven service that counts changes of weekday and posts a "we miss you" notification once
 * seven are counted. Each start runs the check in onCreate, re-arms its own alarm for the next
 * afternoon and stops itself. The counter and last weekday live in SettingsStore, so they persist
 * between runs. While SettingsStore reports the feature disabled the counters stay untouched, but
 * the alarm is still rescheduled.
 */
package com.talvoria.pop_setting;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.talvoria.pop_inputgallary.gallery.GalleryActivityNew;
import com.talvoria.pop_main.R;

import java.util.Calendar;

import unnamed.InputSettings;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CheckRecentRun extends Service
{

	@SuppressLint({ "NewApi", "WrongConstant" })
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showNotification()
	{
		NotificationManager notification=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent=new Intent(this,GalleryActivityNew.class);
		InputSettings inputConfig = InputSettings.getInstance(this);
		// The gallery screen opened from the notification gets the flag and inputType values
		// currently held by InputSettings.
		intent.putExtra("flag", inputConfig.getFlag());
		intent.putExtra("inputType", inputConfig.getInputType());
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
		// request code, so a tap always carries the latest values.
		PendingIntent pIntent=PendingIntent.getActivity(this, 131314, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder=new Notification.Builder(CheckRecentRun.this);
		builder.setAutoCancel(true)
		.setContentIntent(pIntent)
		.setContentTitle("We Miss You!")
		.setContentText("Start doing Real MultiTasking! Tap to Enjoy Video Popup Player!")
		.setDefaults(-1)
		.setSmallIcon(R.mipmap.icon128)
		.setTicker("Start doing Real MultiTasking! Tap to Enjoy Video Popup Player!")
		.setWhen(System.currentTimeMillis());
		notification.notify(131315, builder.getNotification());
	}

	public void scheduleAlarm() 
	{
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent pushIntent = new Intent(this, CheckRecentRun.class);
		PendingIntent pendingIntent = PendingIntent.getService(this,131313,pushIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Cancelling the matching pending intent first means only one alarm for this service stays
		// armed.
		alarmManager.cancel(pendingIntent);
		Calendar firingCal = Calendar.getInstance();
		// Aims for 4:00 PM using HOUR plus AM_PM, then moves the date one day forward.
		firingCal.set(Calendar.HOUR, 4); 
		firingCal.set(Calendar.MINUTE, 0);
		firingCal.set(Calendar.SECOND, 0); 
		firingCal.set(Calendar.AM_PM, Calendar.PM);

		// For example, a run at 09:30 on a Tuesday arms the alarm for Wednesday at 16:00:00.
		// Milliseconds are not reset and keep the current value.
		firingCal.add(Calendar.DAY_OF_MONTH, 1);

		alarmManager.set(AlarmManager.RTC_WAKEUP,firingCal.getTimeInMillis(), pendingIntent);
	}
	@Override
	public void onCreate() 
	{
		super.onCreate();
		SettingsStore setting = SettingsStore.getInstance(this);
		if (setting.isEnabled()) 
		{
			int dayCount = setting.getDayCount();
			// The check comes before the increment. The seventh counted day change raises the
			// count to 7, and the notification appears on the next run after that; it then
			// restarts from 0.
			if (dayCount >= 7) 
			{
				showNotification();
				setting.setDayCount(0);
			} 
			else 
			{
				int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
				// SettingsStore defaults the stored weekday to one less than today, so the very
				// first run always counts as a day change.
				if (currentDay != setting.getWeekDay()) 
				{
					setting.setDayCount(dayCount + 1);
					setting.setWeekDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
				}
			}

		}

		scheduleAlarm();
		stopSelf();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{	
		return START_STICKY;
	}

	
	
}
