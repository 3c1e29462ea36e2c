/*
 * Single callback with no arguments or result, run to trigger an action.
 */
package com.zenrario.videojoiner.callback;

public interface ActionCallback {
    void onAction();
}
