/*
 * Screenless activity that starts AppopenService only when AppopenService.playbackMode is 9000. It
 * moves the value to 10000 first so repeat launches do nothing, then finishes.
 */
package com.talvoria.pop_service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartServiceAppopenservice extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppopenService.playbackMode == 9000) {
			AppopenService.playbackMode = 10000;
			Intent i = new Intent(this, AppopenService.class);

			startService(i);
		}
		finish();
	}

}
