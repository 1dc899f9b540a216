/*
 * Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2), which no registry here serves: only
 * the members the highlights player calls. It decodes and draws nothing.
 */
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;

/**
 * A plain stand-in for the media engine: prepare() reads the HLS playlist (following a master
 * playlist to its first variant) and reports BUFFERING, then READY with the playlist's duration
 * (the sum of its #EXTINF), or onPlayerError when it can't be read. A new source starts at 0 (a
 * fresh player at the seek made before it). The position runs on the clock while playWhenReady;
 * at the end the state becomes ENDED. Listeners are told on the main thread.
 */
public class SimpleExoPlayer {

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        void onRenderedFirstFrame();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private final Runnable endTask = new Runnable() {
        @Override
        public void run() {
            if (state == Player.STATE_READY && getCurrentPosition() >= durationMs) {
                positionMs = durationMs;
                setState(Player.STATE_ENDED);
            } else {
                scheduleEnd();
            }
        }
    };

    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long clockStartMs;
    private int preparation;

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /**
     * The listener is dropped here, so no video size or first-frame event ever comes; ExoPlayer
     * keeps it and reports both.
     */
    public void addVideoListener(VideoListener listener) {
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = getCurrentPosition();
            clockStartMs = SystemClock.elapsedRealtime();
            this.playWhenReady = playWhenReady;
            scheduleEnd();
            notifyState();
        }
    }

    /**
     * windowIndex is ignored here; ExoPlayer seeks within the window it names.
     */
    public void seekTo(int windowIndex, long positionMs) {
        seekTo(positionMs);
    }

    public void seekTo(long positionMs) {
        this.positionMs = durationMs != C.TIME_UNSET ? Math.min(Math.max(0, positionMs), durationMs) : Math.max(0, positionMs);
        clockStartMs = SystemClock.elapsedRealtime();
        if (state == Player.STATE_ENDED && this.positionMs < durationMs) {
            setState(Player.STATE_READY);
        }
        scheduleEnd();
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPositionDiscontinuity();
        }
    }

    public void prepare(MediaSource mediaSource) {
        final Uri uri = ((HlsMediaSource) mediaSource).getUri();
        final int current = ++preparation;
        // a new source starts at 0; a fresh player keeps the seek made before its first prepare
        boolean fresh = state == Player.STATE_IDLE;
        durationMs = C.TIME_UNSET;
        setState(Player.STATE_BUFFERING);
        if (!fresh) {
            positionMs = 0;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                long duration;
                Exception failure = null;
                try {
                    duration = playlistDurationMs(uri.toString());
                } catch (IOException | RuntimeException e) {
                    duration = C.TIME_UNSET;
                    failure = e;
                }
                final long result = duration;
                final Exception error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current != preparation) {
                            return;
                        }
                        if (error != null) {
                            setState(Player.STATE_IDLE);
                            for (Player.EventListener listener : new ArrayList<>(listeners)) {
                                listener.onPlayerError(new ExoPlaybackException(error));
                            }
                        } else {
                            durationMs = result;
                            positionMs = Math.min(positionMs, durationMs);
                            clockStartMs = SystemClock.elapsedRealtime();
                            setState(Player.STATE_READY);
                            scheduleEnd();
                        }
                    }
                });
            }
        }).start();
    }

    public void release() {
        preparation++;
        mainHandler.removeCallbacks(endTask);
        positionMs = getCurrentPosition();
        state = Player.STATE_IDLE;
        listeners.clear();
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (state == Player.STATE_READY && playWhenReady) {
            position += SystemClock.elapsedRealtime() - clockStartMs;
        }
        return durationMs != C.TIME_UNSET ? Math.min(position, durationMs) : position;
    }

    public long getContentPosition() {
        return getCurrentPosition();
    }

    private void setState(int state) {
        if (this.state != state) {
            positionMs = getCurrentPosition();
            clockStartMs = SystemClock.elapsedRealtime();
            this.state = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void scheduleEnd() {
        mainHandler.removeCallbacks(endTask);
        if (state == Player.STATE_READY && playWhenReady) {
            mainHandler.postDelayed(endTask, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    /** Sum of the segment durations of the media playlist at url. */
    private static long playlistDurationMs(String url) throws IOException {
        String playlist = read(url);
        if (!playlist.startsWith("#EXTM3U")) {
            throw new IOException("not an HLS playlist: " + url);
        }
        double seconds = 0;
        boolean variantNext = false;
        for (String line : playlist.split("\r?\n")) {
            line = line.trim();
            if (variantNext && line.length() > 0 && !line.startsWith("#")) {
                return playlistDurationMs(new URL(new URL(url), line).toString());
            }
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variantNext = true;
            } else if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                seconds += Double.parseDouble(comma >= 0 ? value.substring(0, comma) : value);
            }
        }
        return Math.round(seconds * 1000);
    }

    private static String read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) >= 0; ) {
                bytes.write(buf, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
