/*
 * Stand-in for mobile-ffmpeg's LogCallback (com.arthenica.mobileffmpeg), which is not served here.
 * Set with Config.enableLogCallback; receives each line that ffmpeg writes to its log, on the main thread.
 */
package com.arthenica.mobileffmpeg;

public interface LogCallback {

    void apply(LogMessage message);
}
