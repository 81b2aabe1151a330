package com.talvoria.testing;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * The host's part of startService: runs the service an intent names.
 */
public class Host {
    public static Service runService(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }
}
