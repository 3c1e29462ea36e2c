/*
 * Single callback with no arguments or result, run when work is done.
 */
package com.zenrario.videojoiner.callback;

public interface Listener {
    void onDone();
}
