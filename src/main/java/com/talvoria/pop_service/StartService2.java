/*
 * Screenless activity that starts serv2 only when serv2.playbackState is 300. It moves the value
 * to 400 first so repeat launches do nothing, then finishes.
 */
package com.talvoria.pop_service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartService2 extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (serv2.playbackState == 300) {
			serv2.playbackState = 400;
			Intent i = new Intent(this, serv2.class);

			startService(i);
		}
		finish();
	}
}
