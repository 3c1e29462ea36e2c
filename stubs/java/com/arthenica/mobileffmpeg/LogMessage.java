/*
 * Stand-in for mobile-ffmpeg's LogMessage (com.arthenica.mobileffmpeg), which is not served here.
 * One line of ffmpeg's log output (without its line ending).
 */
package com.arthenica.mobileffmpeg;

public class LogMessage {

    private final String text;

    LogMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
