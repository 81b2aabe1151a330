/*
 * Screenless activity that starts serv only when serv.popupState is 100. It moves the value to 200
 * first so repeat launches do nothing, then finishes.
 */
package com.talvoria.pop_service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartService extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (serv.popupState == 100) {
			serv.popupState = 200;
			Intent i = new Intent(this, serv.class);

			startService(i);
		}
		finish();
	}
}
