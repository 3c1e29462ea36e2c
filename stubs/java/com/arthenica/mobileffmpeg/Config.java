/*
 * Stand-in for mobile-ffmpeg's Config (com.arthenica.mobileffmpeg), which is not served here.
 * Holds the library-wide log and statistics callbacks that FFmpeg.executeAsync reports to, and the
 * return codes the callers compare with.
 */
package com.arthenica.mobileffmpeg;

public class Config {

    public static final int RETURN_CODE_SUCCESS = 0;

    public static final int RETURN_CODE_CANCEL = 255;

    private static volatile LogCallback logCallback;

    private static volatile StatisticsCallback statisticsCallback;

    /** Sets (or with null removes) the callback that receives every log line of later and running commands. */
    public static void enableLogCallback(LogCallback newLogCallback) {
        logCallback = newLogCallback;
    }

    /** Sets (or with null removes) the callback that receives the progress reports of later and running commands. */
    public static void enableStatisticsCallback(StatisticsCallback newStatisticsCallback) {
        statisticsCallback = newStatisticsCallback;
    }

    static LogCallback getLogCallback() {
        return logCallback;
    }

    static StatisticsCallback getStatisticsCallback() {
        return statisticsCallback;
    }
}
