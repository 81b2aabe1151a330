/*
 * setSubSource parses a SubRip file into two parallel lists: start and end times in milliseconds,
 * and cue text. setPlayer then starts a loop on the main looper. In that loop, run() reads the
 * player position, shows the matching cue, and reposts itself every 100 ms. The loop stops when
 * the player is cleared or its position can't be read.
 */
package com.talvoria.pop_main;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows SubRip subtitles in step with a MediaPlayer: the text is the cue at the player's current
 * position, and empty between cues.
 */
public class SubtitleView extends TextView implements Runnable {
    /**
     * Matches a timing line such as "00:01:02,500 --> 00:01:04,000", with a comma or a dot before
     * the milliseconds.
     */
    private static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds cueTexts' entries by index: element i gives start and end of text i.
     */
    private final List<int[]> cueTimes = new ArrayList<>();
    private final List<String> cueTexts = new ArrayList<>();
    private MediaPlayer player;

    public SubtitleView(Context context) {
        super(context);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads the SubRip file at path; a null path clears the cues.
     */
    public void setSubSource(String path, String mimeType) throws IOException {
        cueTimes.clear();
        cueTexts.clear();
        if (path == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            int[] times = null;
            StringBuilder text = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                Matcher m = TIMING.matcher(line);
                // Parsing works as a small state machine. A timing line opens a cue, a blank line
                // closes it, and text is kept only while a cue is open. The cue number line that
                // precedes each timing comes after a blank line, when times is null, so it is
                // skipped.
                if (m.find()) {
                    times = new int[]{toMs(m, 1), toMs(m, 5)};
                    text.setLength(0);
                } else if (line.trim().isEmpty()) {
                    addCue(times, text);
                    times = null;
                } else if (times != null) {
                    text.append(text.length() > 0 ? "\n" : "").append(line);
                }
            }
            // Saves the last cue when the file does not end with a blank line.
            addCue(times, text);
        }
    }

    /**
     * Follows mp's position from now on; null stops following.
     */
    public void setPlayer(MediaPlayer mp) {
        // Any pending run is removed first, so switching players never leaves two loops polling.
        handler.removeCallbacks(this);
        player = mp;
        if (mp != null) {
            handler.post(this);
        }
    }

    @Override
    public void run() {
        if (player == null) {
            return;
        }
        int position;
        try {
            position = player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return;
        }
        setText(cueAt(position));
        handler.postDelayed(this, 100);
    }

    private String cueAt(int positionMs) {
        for (int i = 0; i < cueTimes.size(); i++) {
            // The end time is exclusive, and among overlapping cues the first one in file order
            // wins.
            if (positionMs >= cueTimes.get(i)[0] && positionMs < cueTimes.get(i)[1]) {
                return cueTexts.get(i);
            }
        }
        return "";
    }

    private void addCue(int[] times, StringBuilder text) {
        if (times != null) {
            cueTimes.add(times);
            cueTexts.add(text.toString());
        }
    }

    private static int toMs(Matcher m, int group) {
        // For example, 00:01:02,500 gives ((0*60+1)*60+2)*1000+500 = 62500 ms.
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3));
    }
}
