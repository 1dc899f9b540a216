/*
 * Builds its play button and label in code. A click anywhere on the view toggles play and stop,
 * decided by whether a MediaPlayer exists. play creates the player and prepares it asynchronously,
 * and playback starts once it is prepared. stop releases the player and resets the icon; it runs
 * on completion, on a failed start, and before each new sound or clear.
 */
package tv.tok.ui.chat;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.tok.AppConfig;
import tv.tok.R;

/**
 * A sound in the chat: a play button and its name. Tapping plays the sound from its path or URL,
 * tapping again stops it.
 */
public class ChatSoundView extends LinearLayout {
    private final ImageView button;
    private final TextView label;
    private String source;
    /**
     * Non-null exactly while a sound is loading or playing; the click handler reads it as the
     * playing state.
     */
    private MediaPlayer player;

    public ChatSoundView(Context context) {
        this(context, null);
    }

    public ChatSoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        button = new ImageView(context);
        button.setImageResource(R.drawable.toktv_vp_ic_play);
        addView(button, new LayoutParams(dp(40), dp(40)));
        label = new TextView(context);
        label.setPadding(dp(8), 0, 0, 0);
        addView(label);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    stop();
                } else {
                    play();
                }
            }
        });
    }

    private int dp(int value) {
        // Converts density-independent pixels: 40 at density 2.0 gives 80 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** The sound's path or URL, and the name shown. */
    public void setSound(String source, String name) {
        // Releases any player of the previous sound before the source changes.
        stop();
        this.source = source;
        label.setText(name);
    }

    public void clear() {
        stop();
        source = null;
        label.setText(null);
    }

    private void play() {
        // Without a source a click does nothing and the icon stays on play.
        if (source == null) {
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(source);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                }
            });
            // Returns at once and onPrepared starts playback later; the button already shows
            // pause, so another click can stop it meanwhile.
            player.prepareAsync();
            button.setImageResource(R.drawable.toktv_vp_ic_pause);
        } catch (Exception e) {
            Log.w(AppConfig.LOG_TAG, "unable to play " + source, e);
            // Releases the half set-up player and restores the play icon.
            stop();
        }
    }

    private void stop() {
        if (player != null) {
            // Frees the player; the next play makes a new one.
            player.release();
            player = null;
        }
        button.setImageResource(R.drawable.toktv_vp_ic_play);
    }
}
