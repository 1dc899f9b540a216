/*
 * Shows play/pause, elapsed time, remaining time and a seek bar for an ExoPlayer supplied through
 * setPlayer, and reports user interaction to a Listener. While the view is attached to a window, a
 * runnable on the main-thread handler calls updateProgress every 250 ms. Each call redraws the
 * controls from the player's state and reposts itself, and detaching removes it. The seek bar
 * works in whole seconds, which are converted to milliseconds when seeking. The userSeeking flag
 * stops the polling from overwriting the bar and labels while the user drags.
 */
package tv.tok.videoplatform.highlights.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;

import tv.tok.videoplatform.highlights.R2;

public class PlayerController extends FrameLayout {

    /**
     * Wraps user interaction: onPlay when it starts and onPause when it ends, for taps and
     * seek-bar drags alike.
     */
    public interface Listener {
        void onPlay();

        void onPause();
    }

    /**
     * Static and bound to the main looper, so updates run on the UI thread; removeCallbacks with
     * this instance's runnable cancels only this controller's updates.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    private Listener listener;
    private ImageView playPauseButton;
    private TextView elapsedText;
    private TextView remainingText;
    private SeekBar seekBar;
    private SimpleExoPlayer player;

    /**
     * Tracks which icon is shown, so showPauseIcon and showPlayIcon reload the drawable only on a
     * change rather than on every tick.
     */
    private boolean playing = false;
    private boolean userSeeking = false;

    public PlayerController(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PlayerController(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayerController(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(@NonNull Context context) {
        // Inflates into this view itself, so the child lookups below find the layout's widgets.
        LayoutInflater.from(context).inflate(R2.layout.toktv_vp_highlightsplayer_playercontroller, this, true);

        playPauseButton = (ImageView) findViewById(R2.id.controller_play_pause);
        elapsedText = (TextView) findViewById(R2.id.controller_elapsed);
        remainingText = (TextView) findViewById(R2.id.controller_remaining);
        seekBar = (SeekBar) findViewById(R2.id.controller_seekbar);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPlay();
                    listener.onPause();
                }
            }
        });

        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlay();
                // Toggles from the player's own playWhenReady rather than the playing flag, and
                // swaps the icon at once instead of waiting for the next tick.
                if (player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                    showPlayIcon();
                } else {
                    player.setPlayWhenReady(true);
                    showPauseIcon();
                }
                listener.onPause();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags are handled; setProgress calls from updateProgress report fromUser
                // false and are ignored. Example: progress 30 of max 90 shows 0:30 and -1:00 and
                // seeks to 30000 ms.
                if (fromUser) {
                    int duration = seekBar.getMax();
                    elapsedText.setText(formatTime(progress));
                    remainingText.setText(formatTime(progress - duration));
                    player.seekTo(progress * 1000L);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userSeeking = true;
                if (listener != null) {
                    listener.onPlay();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userSeeking = false;
                if (listener != null) {
                    listener.onPause();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the polling loop; updateProgress reposts itself, so this one post keeps it
        // running until detach.
        handler.post(updateTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(updateTask);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    private void updateProgress() {
        // With no player the controls are blanked and the seek bar hidden, but polling continues,
        // so a player set later is picked up.
        if (player == null) {
            showPlayIcon();
            elapsedText.setText("");
            remainingText.setText("");
            seekBar.setVisibility(INVISIBLE);
            seekBar.setMax(0);
            seekBar.setProgress(0);
        } else {
            if (player.getPlayWhenReady()) {
                showPauseIcon();
            } else {
                showPlayIcon();
            }

            if (!userSeeking) {
                long position = player.getCurrentPosition();
                // A negative position is treated as unknown and blanks both labels.
                if (position >= 0) {
                    elapsedText.setText(formatTime((int) (position / 1000L)));
                    long duration = player.getDuration();
                    // C.TIME_UNSET means the duration is unknown, so the seek bar is hidden and
                    // zeroed because no max can be set.
                    if (duration == C.TIME_UNSET) {
                        remainingText.setText("");
                        seekBar.setVisibility(INVISIBLE);
                        seekBar.setMax(0);
                        seekBar.setProgress(0);
                    } else {
                        // Remaining time is negative and shown with a leading minus: position
                        // 65000 and duration 125000 give -60 seconds, displayed as -1:00.
                        remainingText.setText(formatTime((int) ((position - duration) / 1000L)));
                        seekBar.setVisibility(VISIBLE);
                        seekBar.setMax((int) (duration / 1000L));
                        seekBar.setProgress((int) (position / 1000L));
                    }
                } else {
                    elapsedText.setText("");
                    remainingText.setText("");
                }
            }
        }

        // Rescheduled on every pass, including the no-player branch, so the loop stops only when
        // onDetachedFromWindow removes the callback.
        handler.postDelayed(updateTask, 250);
    }

    private void showPauseIcon() {
        if (!playing) {
            playing = true;
            playPauseButton.setImageResource(R2.drawable.toktv_vp_ic_pause);
        }
    }

    private void showPlayIcon() {
        if (playing) {
            playing = false;
            playPauseButton.setImageResource(R2.drawable.toktv_vp_ic_play);
        }
    }

    /**
     * Formats whole seconds as m:ss, or h:mm:ss once an hour is reached; minutes are not padded
     * when there are no hours. Example: -3725 gives 1 hour, 2 minutes and 5 seconds, printed as
     * -1:02:05, and 65 prints as 1:05.
     */
    private String formatTime(int seconds) {
        int absSeconds = Math.abs(seconds);
        int hours = absSeconds / 3600;
        int mins = (absSeconds % 3600) / 60;
        int secs = absSeconds % 60;
        StringBuilder sb = new StringBuilder();
        if (seconds < 0) {
            sb.append('-');
        }
        if (hours > 0) {
            sb.append(hours).append(':');
            if (mins < 10) sb.append('0');
        }
        sb.append(mins).append(':');
        if (secs < 10) sb.append('0');
        sb.append(secs);
        return sb.toString();
    }

}
