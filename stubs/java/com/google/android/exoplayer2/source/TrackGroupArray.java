/*
 * Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2), which no registry here serves: only
 * the members the highlights player calls. It decodes and draws nothing.
 */
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
