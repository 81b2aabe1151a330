/*
 * Fakes a player's track list and records which track index the code under test selects, so tests
 * can check that choice.
 */
package com.talvoria.testing;

import android.media.MediaFormat;
import android.media.MediaPlayer;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** A player whose file holds a video, an audio and an English timed-text track. */
public class TrackPlayer extends MediaPlayer {
    /**
     * Stays -1 until selectTrack is called, so a test can tell no selection from index 0.
     */
    public int selected = -1;

    @Override
    public TrackInfo[] getTrackInfo() {
        MediaFormat english = new MediaFormat();
        english.setString(MediaFormat.KEY_LANGUAGE, "en");
        // Index 2 is the only track with a language set, English on the timed-text track.
        return new TrackInfo[]{track(1, new MediaFormat()), track(2, new MediaFormat()), track(3, english)};
    }

    private static TrackInfo track(int type, MediaFormat format) {
        // TrackInfo has no public constructor, so it is built through reflection.
        return ReflectionHelpers.callConstructor(TrackInfo.class,
                ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
    }

    @Override
    public void selectTrack(int index) {
        selected = index;
    }
}
