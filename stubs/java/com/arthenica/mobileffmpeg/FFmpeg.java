/*
 * Stand-in for mobile-ffmpeg's FFmpeg (com.arthenica.mobileffmpeg), which is not served here.
 * Instead of the library's bundled FFmpeg it runs the machine's ffmpeg program (Debian's
 * /usr/bin/ffmpeg, found on PATH; the system property "ffmpeg.path" names another one) with exactly
 * the given arguments, in a background thread. Its log lines and progress reports go to the
 * callbacks set on Config, and its real exit code to the ExecuteCallback, all on the main thread.
 */
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {

    /** The system property that names the ffmpeg program to run instead of the one on PATH. */
    private static final String BINARY_PROPERTY = "ffmpeg.path";

    /** Exit code reported when the ffmpeg program cannot be started at all. */
    private static final int RETURN_CODE_NOT_STARTED = 1;

    private static final AtomicLong executionIds = new AtomicLong(3000);

    private FFmpeg() {
    }

    /**
     * Starts ffmpeg with the given arguments and returns at once with the id of this run; the
     * callback gets that id and ffmpeg's exit code on the main thread when it has ended.
     */
    public static long executeAsync(final String[] arguments, final ExecuteCallback executeCallback) {
        final long executionId = executionIds.incrementAndGet();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final int returnCode = execute(arguments, mainHandler);
                if (executeCallback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            executeCallback.apply(executionId, returnCode);
                        }
                    });
                }
            }
        }, "ffmpeg-" + executionId);
        thread.setDaemon(true);
        thread.start();
        return executionId;
    }

    private static int execute(String[] arguments, Handler mainHandler) {
        List<String> command = new ArrayList<>();
        command.add(findBinary());
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command);
        // No terminal: ffmpeg reads end-of-file where it would ask a question (it then answers no).
        builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        builder.redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null")));
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            log(mainHandler, "Cannot run " + command.get(0) + ": " + e.getMessage());
            return RETURN_CODE_NOT_STARTED;
        }
        try {
            readLog(process, mainHandler);
        } catch (IOException e) {
            log(mainHandler, "Reading the ffmpeg log failed: " + e.getMessage());
        }
        while (true) {
            try {
                return process.waitFor();
            } catch (InterruptedException e) {
                // The run goes on until ffmpeg itself ends.
            }
        }
    }

    /** ffmpeg ends its progress lines with '\r' and the others with '\n': both end a line here. */
    private static void readLog(Process process, Handler mainHandler) throws IOException {
        Reader reader = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8));
        try {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n' || c == '\r') {
                    if (line.length() > 0) {
                        report(line.toString(), mainHandler);
                        line.setLength(0);
                    }
                } else {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                report(line.toString(), mainHandler);
            }
        } finally {
            reader.close();
        }
    }

    private static void report(String line, Handler mainHandler) {
        log(mainHandler, line);
        final StatisticsCallback statisticsCallback = Config.getStatisticsCallback();
        if (statisticsCallback != null) {
            final Statistics statistics = Statistics.parse(line);
            if (statistics != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        statisticsCallback.apply(statistics);
                    }
                });
            }
        }
    }

    private static void log(Handler mainHandler, String text) {
        final LogCallback logCallback = Config.getLogCallback();
        if (logCallback != null) {
            final LogMessage message = new LogMessage(text);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    logCallback.apply(message);
                }
            });
        }
    }

    /** The "ffmpeg.path" property when set, else the first ffmpeg on PATH, else /usr/bin/ffmpeg. */
    private static String findBinary() {
        String configured = System.getProperty(BINARY_PROPERTY);
        if (configured != null && !configured.isEmpty()) {
            return configured;
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (dir.isEmpty()) {
                    continue;
                }
                File candidate = new File(dir, "ffmpeg");
                if (candidate.isFile() && candidate.canExecute()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        return "/usr/bin/ffmpeg";
    }
}
