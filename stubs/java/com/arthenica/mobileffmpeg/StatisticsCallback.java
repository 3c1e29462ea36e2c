/*
 * Stand-in for mobile-ffmpeg's StatisticsCallback (com.arthenica.mobileffmpeg), which is not served
 * here. Set with Config.enableStatisticsCallback; receives each progress report of a running ffmpeg,
 * on the main thread.
 */
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {

    void apply(Statistics statistics);
}
