/*
 * Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2), which no registry here serves: only
 * the members the highlights player calls. It decodes and draws nothing.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/** Where the video would show: a black surface. */
public class SimpleExoPlayerView extends FrameLayout {
    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Unlike ExoPlayer's view, this one never shows the player's video or controls.
     */
    public void setPlayer(SimpleExoPlayer player) {
        // nothing to draw
    }
}
