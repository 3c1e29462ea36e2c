/*
 * Stand-in for mobile-ffmpeg's Statistics (com.arthenica.mobileffmpeg), which is not served here.
 * One progress report of a running ffmpeg, read from its "frame= ... time=hh:mm:ss.xx ..." line.
 */
package com.arthenica.mobileffmpeg;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Statistics {

    private static final Pattern FRAME = Pattern.compile("frame=\\s*(\\d+)");
    private static final Pattern TIME = Pattern.compile("time=\\s*(-?)(\\d+):(\\d{2}):(\\d{2})(?:\\.(\\d+))?");

    private final int videoFrameNumber;
    private final int time;

    Statistics(int videoFrameNumber, int time) {
        this.videoFrameNumber = videoFrameNumber;
        this.time = time;
    }

    /** The number of video frames written so far (0 when the output has no video). */
    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }

    /** The position reached in the output, in milliseconds. */
    public int getTime() {
        return time;
    }

    /**
     * Reads a progress line of ffmpeg's log; returns null for any other line, or when the line
     * gives no time yet ("time=N/A").
     */
    static Statistics parse(String line) {
        if (line == null || !line.contains("time=") || !(line.contains("frame=") || line.contains("size="))) {
            return null;
        }
        Matcher timeMatcher = TIME.matcher(line);
        if (!timeMatcher.find()) {
            return null;
        }
        long millis = Long.parseLong(timeMatcher.group(2)) * 3600000L
                + Long.parseLong(timeMatcher.group(3)) * 60000L
                + Long.parseLong(timeMatcher.group(4)) * 1000L;
        String fraction = timeMatcher.group(5);
        if (fraction != null) {
            // "01.2" is 200 ms, "01.20" too, "01.205" is 205 ms.
            String ms = (fraction + "00").substring(0, 3);
            millis += Integer.parseInt(ms);
        }
        if ("-".equals(timeMatcher.group(1))) {
            millis = -millis;
        }
        int frame = 0;
        Matcher frameMatcher = FRAME.matcher(line);
        if (frameMatcher.find()) {
            frame = Integer.parseInt(frameMatcher.group(1));
        }
        return new Statistics(frame, (int) millis);
    }
}
