/*
 * Turns the system's close-system-dialogs broadcast into listener calls. A "homekey" reason means
 * a Home press, and "recentapps" counts as a long press. startWatch registers the receiver on the
 * given context, and stopWatch must follow on that same context.
 */
package com.talvoria.pop_main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the system's close-system-dialogs broadcast and tells the listener when Home or the
 * recent-apps key is pressed.
 */
public class HomeKeyWatcher {
    private final Context context;
    private HomePressedListener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            // Other dialog closes may carry no reason, and broadcasts received before a listener
            // is set are dropped.
            if (listener == null || reason == null) {
                return;
            }
            if (reason.equals("homekey")) {
                listener.onHomePressed();
            } else if (reason.equals("recentapps")) {
                listener.onHomeLongPressed();
            }
        }
    };

    public HomeKeyWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(HomePressedListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void stopWatch() {
        // Only call this after startWatch; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        context.unregisterReceiver(receiver);
    }
}
