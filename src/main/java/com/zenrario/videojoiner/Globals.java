package com.zenrario.videojoiner;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import com.zenrario.videojoiner.callback.Listener;

import java.io.File;

/**
 * The application. Holds the doctor photo that ThemeSelectActivity loads, so the frame screens
 * can read it without decoding it again.
 */
public class Globals extends Application {

    private Bitmap profileBitmap;
    private Listener listener;

    public Bitmap getProfileBitmap() {
        return profileBitmap;
    }

    public void setProfileBitmap(Bitmap profileBitmap) {
        this.profileBitmap = profileBitmap;
    }

    /**
     * Called once a removed file's entry is dropped from the media store; null clears it.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Scans the path of a file that was deleted, so the media store drops its entry and
     * galleries stop showing it.
     */
    public void removeFile(File file) {
        MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null,
                (path, uri) -> {
                    Listener current = listener;
                    if (current != null) {
                        current.onDone();
                    }
                });
    }
}
