/*
 * Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2), which no registry here serves: only
 * the members the highlights player calls. It decodes and draws nothing.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public class AdaptiveTrackSelection {
    public static final class Factory implements TrackSelection.Factory {
        /**
         * bandwidthMeter is ignored; ExoPlayer adapts tracks to its estimate.
         */
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
