/*
 * Stand-in for mobile-ffmpeg's ExecuteCallback (com.arthenica.mobileffmpeg), which is not served
 * here. Written from the app's callers: called once, on the main thread, when an FFmpeg.executeAsync
 * run has ended.
 */
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {

    /**
     * @param executionId the id that FFmpeg.executeAsync returned for the run
     * @param returnCode  ffmpeg's exit code: Config.RETURN_CODE_SUCCESS (0) on success,
     *                    Config.RETURN_CODE_CANCEL (255) when cancelled, anything else on failure
     */
    void apply(long executionId, int returnCode);
}
