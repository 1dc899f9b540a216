/*
 * Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2), which no registry here serves: only
 * the members the highlights player calls. It decodes and draws nothing.
 */
package com.google.android.exoplayer2;

/** The stream could not be played (here: its playlist could not be read). */
public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
