/*
 * Static helpers for the popup player. They cover a file-existence check, a test of whether this
 * app's package is in the foreground, a launcher-style start of FirstScreen, and shared default
 * popup dimensions. launchMainActivity relies on isAppInBackground, so any change to how
 * foreground is detected also changes when that screen is relaunched.
 */
package com.talvoria.pop_service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talvoria.pop_main.FirstScreen;

import java.io.File;
import java.util.List;

public class PopupHelper 
{
	/**
	 * Returns the result of File.exists for the path, so a directory at that path also counts as
	 * existing.
	 */
	public static boolean fileExists(String path) 
	{
			File file = new File(path);
			if (file.exists())
				return true;
		return false;
	}
	
	
	public static boolean isAppInBackground(Context context) 
	{
	    // Starts as true and is set to false only when a match is found, so no match means
	    // background.
	    boolean isInBackground = true;
	    
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Above KITKAT_WATCH it checks for any foreground-importance process whose package list
	    // holds this package. On older levels it compares the package of the top activity in the
	    // most recent task.
	    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) 
	    {
	        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
	        for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) 
	        {
	            if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) 
	            {
	                for(String activeProcess : processInfo.pkgList) 
	                {
	                    if(activeProcess.equals(context.getPackageName())) 
	                    {
	                        isInBackground = false;
	                    }
	                }
	            }
	        }
	    }
	    else 
	    {
	        List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
	        ComponentName componentInfo = taskInfo.get(0).topActivity;
	        if(componentInfo.getPackageName().equals(context.getPackageName()))
	        {
	            isInBackground = false;
	        }
	    }

	    return isInBackground;
	}
	
	
	/**
	 * Launches FirstScreen as a launcher entry only when isAppInBackground returns true. NEW_TASK
	 * is needed because the context may not be an Activity, and any failure is swallowed.
	 */
	public static void launchMainActivity(Context context) 
	{
		if(isAppInBackground(context.getApplicationContext()))
		{
			try 
			{
				Intent i = new Intent(context, FirstScreen.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				context.startActivity(i);
			}
			catch(Exception ex){}
		}

	}
	
	/**
	 * Shared mutable statics, 260 and 150, so a change made anywhere is seen by every later
	 * reader.
	 */
	public static int popupWidth=260,popupHeight=150;
	

}
