/*
 * Starts Defaultserv and finishes at once, so opening this screen only triggers that service.
 */
package com.talvoria.pop_floating;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talvoria.pop_service.Defaultserv;

public class stopservice extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, Defaultserv.class));
        finish();
    }
}
