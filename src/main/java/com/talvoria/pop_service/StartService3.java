/*
 * Screenless activity that starts serv3 only when serv3.playbackState is 500. It moves the value
 * to 600 first so repeat launches do nothing. It logs each creation and each start, then finishes.
 */
package com.talvoria.pop_service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class StartService3 extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("StartService3", "StartService3");
		if (serv3.playbackState == 500) {
			Log.e("StartService3", "StartService3 flag");
			serv3.playbackState = 600;
			Intent i = new Intent(this, serv3.class);

			startService(i);
		}
		finish();
	}
}
