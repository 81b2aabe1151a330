/*
 * Screenless activity that starts Defaultserv only when Defaultserv.playMode is 1000. It switches
 * the value to 2000 before starting, so a launch while it is 2000 starts nothing. It then finishes
 * at once.
 */
package com.talvoria.pop_service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class StartDefaultService extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("StartServiceDefault", "StartServiceDefault");

		if (Defaultserv.playMode == 1000) {
			Defaultserv.playMode = 2000;
			Log.e("StartServiceDefault", "StartService Defaultstart_service6=="
					+ Defaultserv.playMode);

			Intent i = new Intent(this, Defaultserv.class);
			startService(i);

		}
		finish();
	}

}
