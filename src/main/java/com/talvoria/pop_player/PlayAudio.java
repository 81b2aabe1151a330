/*
 * Other classes reach the service's state through public static fields, since onBind returns null.
 * An intent with the start action or a "DO" extra builds a MediaPlayer on MainActivity's video
 * path, seeks to the VideoView's position, starts playback and goes foreground. The notification
 * tap comes back as ACTION_OPEN_VIDEO.
 */
package com.talvoria.pop_player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.talvoria.pop_main.R;

import java.io.File;
import java.io.IOException;

/**
 * Plays MainActivity's video as audio only, from where the player was, under an ongoing
 * notification. Its tap sets flagOpenVideo to 40 and brings MainActivity back, which takes over in
 * onStart; 100 once the audio has ended makes MainActivity clean up instead.
 */
public class PlayAudio extends Service {
    public static final String ACTION_START_FOREGROUND = "com.talvoria.customnotification.action.startforeground";
    static final String ACTION_OPEN_VIDEO = "com.talvoria.customnotification.action.openvideo";
    public static int flagOpenVideo;
    public static int currentSongIndex;
    public static MediaPlayer player;
    public static String videoPath;
    public static Notifier notifier;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's PendingIntent targets this service with this action, so a tap arrives
        // here.
        if (intent != null && ACTION_OPEN_VIDEO.equals(intent.getAction())) {
            flagOpenVideo = 40;
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } else if (intent != null && (ACTION_START_FOREGROUND.equals(intent.getAction()) || intent.hasExtra("DO"))) {
            // Defaults to 0 when the intent carries no index.
            currentSongIndex = intent.getIntExtra("currentSongIndex", 0);
            // Reassigning MainActivity.videoPath later does not change this field, which the
            // player and the notification title both read.
            videoPath = MainActivity.videoPath;
            player = new MediaPlayer();
            try {
                player.setDataSource(videoPath);
                // prepare() is synchronous and must finish before seekTo and start. If it fails,
                // the service stops, and START_NOT_STICKY keeps it from restarting.
                player.prepare();
            } catch (IOException e) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // MainActivity.videoView must be set, because the audio resumes at the video's current
            // position.
            player.seekTo(MainActivity.videoView.getCurrentPosition());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Only raises the flag; the player is not released here.
                    flagOpenVideo = 100;
                }
            });
            player.start();
            // Built after videoPath is set, because its text is that file's name.
            notifier = new Notifier(this);
            startForeground(Notifier.ID, notifier.notification);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class Notifier {
        /**
         * Serves as both the notification id and the request code of its PendingIntent.
         */
        static final int ID = 7;
        public Notification notification;
        private final NotificationManager manager;

        Notifier(Context context) {
            Intent open = new Intent(context, PlayAudio.class).setAction(ACTION_OPEN_VIDEO);
            notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle("Video Popup Player")
                    .setContentText(new File(videoPath).getName())
                    .setContentIntent(PendingIntent.getService(context, ID, open, 0))
                    .setOngoing(true)
                    .build();
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        public void cancel() {
            manager.cancel(ID);
        }
    }
}
