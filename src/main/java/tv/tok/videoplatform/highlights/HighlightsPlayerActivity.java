/*
 * Plays HLS video streams picked from a downloaded configuration, under overlay boxes for choosing
 * an entry and animated controls that hide on a timer. On first start it reads the
 * "configurationUrl" intent extra and loads a VideoInfo. It then shows the cover image and opens
 * the highlights box, and picking an entry fades the cover back in and hands the entry's URL to
 * startPlayback. One ExoPlayer is created lazily and released in onPause or onStop depending on
 * SDK level, saving window and position so the next startPlayback can seek back there. Player
 * state callbacks drive the buffering view, the cover fade-out and the controls, while the open
 * box, the playing and ended flags and the controller lock decide whether the auto-hide timer is
 * armed.
 */
package tv.tok.videoplatform.highlights;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import tv.tok.TokTv;
import tv.tok.videoplatform.highlights.boxes.BoxOverlay;
import tv.tok.videoplatform.highlights.boxes.HighlightsBox;
import tv.tok.videoplatform.highlights.boxes.PlayersBox;
import tv.tok.videoplatform.highlights.boxes.PlaysBox;
import tv.tok.videoplatform.highlights.c.ColorCompat;
import tv.tok.videoplatform.highlights.data.VideoInfo;
import tv.tok.videoplatform.highlights.view.PlayerController;

/**
 * Owns the player, the box overlays and the control animations, and forwards its lifecycle, back,
 * result and configuration events to TokTv.
 */
public class HighlightsPlayerActivity extends AppCompatActivity {

    /**
     * scheduleAutoHide multiplies this by 1000, so the hide task runs 5 × 1000 = 5000 ms after it
     * is posted.
     */
    private final static int AUTO_HIDE_SECS = 5;

    private View contentView;
    private ImageView introImage;
    private LinearLayout controlsTop;
    private View controlsBottom;

    private TextView highlightsOption;
    private TextView playsOption;
    private TextView playersOption;

    private View bufferingView;
    private FrameLayout boxContainer;

    private SimpleExoPlayerView playerView;
    private PlayerController playerController;

    /**
     * Static and bound to the main looper, so everything posted runs on the UI thread and one
     * handler is shared by every instance; onDestroy removes the pending hide task.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Hides both control groups and the social button together. Each caller of scheduleAutoHide
     * cancels first, so at most one run is pending.
     */
    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideTopControls();
            hideBottomControls();
            TokTv.setSocialButtonVisible(false);
        }
    };
    /**
     * The box on screen, or null. It is set only by the onShown callback registered in setMode and
     * cleared only by onHidden for that same box, so it follows what is actually shown, not what
     * was last requested.
     */
    private BoxOverlay currentMode;

    /**
     * Makes loadConfiguration run once per instance, although onStart runs again after every
     * return from the background.
     */
    private boolean started = false;
    /**
     * Makes the automatic opening of the highlights box happen once, even if showContent runs
     * again.
     */
    private boolean initialSelectionDone = false;

    /**
     * Each flag records the state the last show or hide call moved its view to; the show and hide
     * methods check it so repeated calls don't restart an animation. Initially the cover and top
     * controls count as shown and the bottom controls as hidden.
     */
    private boolean introVisible = true;
    private boolean bufferingVisible = false;
    private boolean topControlsVisible = true;
    private boolean bottomControlsVisible = false;

    /**
     * Copies of the values last passed to updateControlsState from the player state callback; they
     * gate toggling, auto-hide and the bottom controls.
     */
    private boolean playWhenReady = false;
    private boolean playbackEnded = false;
    /**
     * True between the controller's onPlay and onPause reports; while true no auto-hide is
     * scheduled.
     */
    private boolean controlsLocked = false;

    // Stream to be played
    private SimpleExoPlayer player;
    /**
     * Null until the user picks an entry with a URL; until then startPlayback does nothing, so
     * lifecycle calls are harmless.
     */
    private String streamUrl;
    /**
     * C.INDEX_UNSET means no saved position. Otherwise this and resumePosition are written by
     * saveResumePosition on release and on each position discontinuity.
     */
    private int resumeWindowIndex;
    private long resumePosition;

    // Downloaded configuration
    private VideoInfo configuration;

    /**
     * Views are looked up once here, except the option TextViews, which bindOptions looks up again
     * whenever onConfigurationChanged re-inflates the top bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.layout.toktv_vp_activity_highlightsplayer);

        contentView = findViewById(R2.id.content);
        introImage = (ImageView)findViewById(R2.id.intro);
        controlsTop = (LinearLayout)findViewById(R2.id.controls_top);
        controlsBottom = findViewById(R2.id.controls_bottom);

        bufferingView = findViewById(R2.id.buffering);
        playerView = (SimpleExoPlayerView)findViewById(R2.id.player);
        playerController = (PlayerController)findViewById(R2.id.controller);
        boxContainer = (FrameLayout)findViewById(R2.id.box_container);

        bindOptions();

        // Tap to show/hide the controls
        findViewById(R2.id.tap).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                toggleControls();
            }
        });

        // onPlay locks the controls and drops any pending hide. onPause unlocks them and re-arms
        // the 5000 ms hide only when playback is wanted and no box is open; the checks on
        // controlsLocked make a repeated report a no-op.
        playerController.setListener(new PlayerController.Listener() {

            @Override
            public void onPlay() {
                if(!controlsLocked) {
                    controlsLocked = true;
                    cancelAutoHide();
                }
            }

            @Override
            public void onPause() {
                if(controlsLocked) {
                    controlsLocked = false;
                    cancelAutoHide();
                    if(playWhenReady && currentMode == null) {
                        scheduleAutoHide();
                    }
                }
            }
        });

        // Without this the int default 0 differs from C.INDEX_UNSET, and startPlayback would take
        // 0/0 as a saved position and seek to it.
        resetResumePosition();

        // Set TokTv placement
        int margin = getResources().getDimensionPixelOffset(R2.dimen.toktv_vp_highlightsplayer_socialbutton_margin);
        TokTv.setSocialButtonMargins(margin, margin, margin, margin);
        TokTv.setSocialButtonPosition(TokTv.HorizontalPosition.RIGHT, TokTv.VerticalPosition.BOTTOM);

        TokTv.onActivityCreated(this, savedInstanceState);
    }

    /**
     * Looks up the three option views and wires their taps to the select methods. It must run
     * again after the top bar is re-inflated, or the fields would point at views no longer on
     * screen.
     */
    private void bindOptions() {
        highlightsOption = (TextView)findViewById(R2.id.option_highlights);
        highlightsOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectHighlights();
            }
        });

        playsOption = (TextView)findViewById(R2.id.option_plays);
        playsOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPlays();
            }
        });

        playersOption = (TextView)findViewById(R2.id.option_players);
        playersOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPlayers();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player is created here and released in onStop; at 23 and below onResume
        // and onPause do it, so each SDK gets one matching create/release pair.
        if (Util.SDK_INT > 23) {
            startPlayback();
        }
        // Only the first start loads the configuration; later starts reuse it.
        if(!started) {
            started = true;
            loadConfiguration();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
        // On newer SDKs onStart has already run; player is then still null only when no stream is
        // chosen, and this call does nothing.
        if ((Util.SDK_INT <= 23 || player == null)) {
            startPlayback();
        }
        // Placement is applied again on each resume, with the same margin on all four sides.
        int margin = getResources().getDimensionPixelOffset(R2.dimen.toktv_vp_highlightsplayer_socialbutton_margin);
        TokTv.setSocialButtonMargins(margin, margin, margin, margin);
        TokTv.setSocialButtonPosition(TokTv.HorizontalPosition.RIGHT, TokTv.VerticalPosition.BOTTOM);
        TokTv.onActivityResumed(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
        TokTv.onActivityPaused(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelAutoHide();
        TokTv.onActivityDestroyed(this);
    }

    @Override
    public void onBackPressed() {
        // TokTv gets the first chance to consume back; then an open box is closed; only with
        // neither does the activity finish.
        if(!TokTv.handleBackPressed(this)) {
            if (currentMode != null) {
                currentMode.hide();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TokTv.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * The top bar is rebuilt from its layout, so bindOptions must follow to attach listeners to
     * the new option views. With a box open, landscape refreshes its content and portrait resets
     * it, then the new options are restyled to match the box.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TokTv.onConfigurationChanged(this, newConfig);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        controlsTop.removeAllViews();
        inflater.inflate(R2.layout.toktv_vp_highlightsplayer_controls_top, controlsTop, true);
        bindOptions();

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(currentMode != null) {
                currentMode.refreshContent();
                updateOptionStyles();
            }
        }   else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(currentMode != null) {
                currentMode.resetContent();
                updateOptionStyles();
            }
        }
    }

    /**
     * A missing or empty extra ends the activity with a toast. The error dialog's retry button
     * calls this method again, so each retry starts a fresh load.
     */
    private void loadConfiguration() {

        String configurationUrl = getIntent().getStringExtra("configurationUrl");

        if(TextUtils.isEmpty(configurationUrl)) {
            Toast.makeText(this, R2.string.toktv_vp_generic_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        VideoInfo.load(configurationUrl, new VideoInfo.Callback() {
            @Override public void onLoaded(VideoInfo info) {
                configuration = info;

                // Runs after the cover either loads or fails, and right away when there is no
                // cover, so a broken image never blocks the content. It hides the loader and
                // schedules the first box once.
                Runnable showContent = new Runnable() {
                    @Override public void run() {
                        findViewById(R2.id.configuration_loader).setVisibility(View.GONE);
                        if(!initialSelectionDone) {
                            initialSelectionDone = true;
                            // Open the highlights box after a short delay
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    selectHighlights();
                                }
                            }, 500);
                        }
                    }
                };

                // Load cover
                if(!TextUtils.isEmpty(configuration.cover)) {
                    Glide.with(HighlightsPlayerActivity.this).load(configuration.cover)
                            .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            showContent.run();
                            // Returning false from either callback leaves Glide's normal handling
                            // in place; on success the drawable is set into introImage with a
                            // cross-fade.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            showContent.run();
                            return false;
                        }
                    }).transition(DrawableTransitionOptions.withCrossFade()).into(introImage);
                } else {
                    showContent.run();
                }
            }

            // The dialog can't be dismissed by back or outside taps; the user must choose retry,
            // which reloads, or cancel, which finishes the activity.
            @Override public void onError(Exception cause) {
                Log.e("Player", "error loading configuration", cause);
                final AlertDialog.Builder builder = new AlertDialog.Builder(HighlightsPlayerActivity.this);
                builder.setCancelable(false);
                builder.setTitle(R2.string.toktv_vp_highlightsplayer_configuration_error_title);
                builder.setMessage(R2.string.toktv_vp_highlightsplayer_configuration_error_message);
                builder.setPositiveButton(R2.string.toktv_vp_highlightsplayer_configuration_error_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loadConfiguration();
                    }
                });
                builder.setNegativeButton(R2.string.toktv_vp_highlightsplayer_configuration_error_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.show();
            }
        });
    }

    private void selectHighlights() {
        // Tapping the option of the box already shown does nothing. Otherwise the options are
        // styled at once and a new box built on the configuration's highlights replaces the
        // current one.
        if(!(currentMode instanceof HighlightsBox)) {
            setOptionSelected(highlightsOption);
            setOptionDimmed(playsOption);
            setOptionDimmed(playersOption);
            setMode(new HighlightsBox(boxContainer, configuration.highlights) {
                @Override protected void onHighlightSelected(VideoInfo.Highlight item) {
                    // Entries without a URL only show a toast; the current stream keeps playing.
                    if(item.url == null) {
                        showMessage(R2.string.toktv_vp_highlightsplayer_not_available);
                    }   else {
                        setStreamUrl(item.url);
                    }
                }
            });
        }
    }

    private void selectPlays() {
        if(!(currentMode instanceof PlaysBox)) {
            setOptionDimmed(highlightsOption);
            setOptionSelected(playsOption);
            setOptionDimmed(playersOption);
            setMode(new PlaysBox(boxContainer, configuration.plays) {
                @Override protected void onPlaySelected(VideoInfo.Play item) {
                    if(item.url == null) {
                        showMessage(R2.string.toktv_vp_highlightsplayer_not_available);
                    }   else {
                        setStreamUrl(item.url);
                    }
                }
            });
        }
    }

    private void selectPlayers() {
        // Option styles for this box are set when the box reports onShown, through
        // updateOptionStyles.
        if(!(currentMode instanceof PlayersBox)) {
            setMode(new PlayersBox(boxContainer, configuration.players) {
                @Override protected void onPlayerSelected(VideoInfo.Player item) {
                    if(item.url == null) {
                        showMessage(R2.string.toktv_vp_highlightsplayer_not_available);
                    }   else {
                        setStreamUrl(item.url);
                    }
                }
            });
        }
    }

    /**
     * The old box is told to hide before the new one is shown. If the old box reports onHidden
     * after the new one reports onShown, the equality check in onHidden leaves currentMode on the
     * new box.
     */
    private void setMode(BoxOverlay mode) {
        if(currentMode != null) {
            currentMode.hide();
        }
        mode.addListener(new BoxOverlay.Listener() {
            // While a box is up, the controls and social button are shown and no hide timer runs;
            // the check skips a repeated report from the same box.
            @Override public void onShown(BoxOverlay box) {
                if(currentMode != box) {
                    currentMode = box;
                    updateOptionStyles();
                    cancelAutoHide();
                    showTopControls();
                    showBottomControls();
                    TokTv.setSocialButtonVisible(true);
                }
            }
            // On close, the timer is re-armed only when playback is wanted, not ended and not
            // locked. A paused or finished video keeps its controls up.
            @Override public void onHidden(BoxOverlay box) {
                if(currentMode == box) {
                    currentMode = null;
                    updateOptionStyles();
                    if(playWhenReady && !playbackEnded && !controlsLocked) {
                        cancelAutoHide();
                        scheduleAutoHide();
                    }
                }
            }
        });
        mode.show();
    }

    /**
     * Enabled: normal colour at full opacity, used when no box is open.
     */
    private void setOptionEnabled(TextView option) {
        option.setTextColor(ColorCompat.getColor(this, R2.color.toktv_vp_highlightsplayer_option_text_fg));
        option.setAlpha(1.0f);
    }

    /**
     * Selected: the selected colour at full opacity.
     */
    private void setOptionSelected(TextView option) {
        option.setTextColor(ColorCompat.getColor(this, R2.color.toktv_vp_highlightsplayer_option_text_fg_selected));
        option.setAlpha(1.0f);
    }

    /**
     * Dimmed: normal colour at alpha 0.5.
     */
    private void setOptionDimmed(TextView option) {
        option.setTextColor(ColorCompat.getColor(this, R2.color.toktv_vp_highlightsplayer_option_text_fg));
        option.setAlpha(0.5f);
    }

    /**
     * Derives all three option styles from currentMode; with no box, all three are shown enabled.
     */
    private void updateOptionStyles() {
        if(currentMode instanceof HighlightsBox) {
            setOptionSelected(highlightsOption);
            setOptionDimmed(playsOption);
            setOptionDimmed(playersOption);
        }   else if(currentMode instanceof PlaysBox) {
            setOptionDimmed(highlightsOption);
            setOptionSelected(playsOption);
            setOptionDimmed(playersOption);
        }   else if(currentMode instanceof PlayersBox) {
            setOptionDimmed(highlightsOption);
            setOptionDimmed(playsOption);
            setOptionSelected(playersOption);
        }   else {
            setOptionEnabled(highlightsOption);
            setOptionEnabled(playsOption);
            setOptionEnabled(playersOption);
        }
    }

    /**
     * The URL is stored only after the cover has faded back in, so the cover is up before the new
     * stream is prepared. The STATE_READY callback fades it out again.
     */
    private void setStreamUrl(final String url) {
        fadeInIntro(new Runnable() {
            @Override public void run() {
                streamUrl = url;
                // The saved position belongs to the previous item: a new one starts at its
                // beginning.
                resetResumePosition();
                startPlayback();
            }
        });
    }

    /**
     * The player is built once and reused: each call builds a new HLS source from streamUrl and
     * prepares it, which replaces what was playing. The adaptive track selection uses the
     * bandwidth meter to choose among the stream's variants.
     */
    private void startPlayback() {
        if(streamUrl != null) {
            if (player == null) {
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
                TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
                player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
                player.addListener(new PlayerEventLogger());
                player.addVideoListener(new VideoSizeLogger());
                playerView.setPlayer(player);
                playerController.setPlayer(player);
            }

            DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "VideoDemo"));
            MediaSource mediaSource = new HlsMediaSource(Uri.parse(streamUrl),
                    mediaDataSourceFactory, new Handler(Looper.getMainLooper()), null);

            // Playback starts by itself as soon as the source is ready, so the state callback then
            // reports playWhenReady as true.
            player.setPlayWhenReady(true);
            // The seek is issued before prepare so the new source opens at the saved window and
            // position. The saved values stay set until resetResumePosition, which onCreate and a
            // newly chosen item's stream call.
            boolean haveResumePosition = resumeWindowIndex != C.INDEX_UNSET;
            if (haveResumePosition) {
                player.seekTo(resumeWindowIndex, resumePosition);
            }
            player.prepare(mediaSource);
        }
    }

    /**
     * The position is read before release, since the player can't be queried afterwards. Nulling
     * the field makes the next startPlayback build a new player.
     */
    private void releasePlayer() {
        if (player != null) {
            saveResumePosition();
            player.release();
            player = null;
        }
    }

    /**
     * Needs a live player; it is called only from releasePlayer and the discontinuity callback. A
     * negative content position is saved as 0, so a value of -1 becomes 0.
     */
    private void saveResumePosition() {
        resumeWindowIndex = player.getCurrentWindowIndex();
        resumePosition = Math.max(0, player.getContentPosition());
    }

    /**
     * INDEX_UNSET makes startPlayback skip the seek, so the next source starts from its beginning.
     */
    private void resetResumePosition() {
        resumeWindowIndex = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    /**
     * Acts only when a flag really changes, so repeated state callbacks with the same values don't
     * undo a tap that hid the controls. For example, going from false/false to true/false shows
     * the controls and, unless locked, schedules the hide 5000 ms later.
     */
    private void updateControlsState(boolean playWhenReady, boolean playbackEnded) {
        boolean changed = false;
        if(this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            changed = true;
        }
        if(this.playbackEnded != playbackEnded) {
            this.playbackEnded = playbackEnded;
            changed = true;
        }
        if(changed) {
            cancelAutoHide();
            showTopControls();
            showBottomControls();
            TokTv.setSocialButtonVisible(true);
            if(this.playWhenReady && !this.playbackEnded && !controlsLocked) {
                scheduleAutoHide();
            }
        }
    }

    private void toggleControls() {
        // Taps are ignored while paused, after the end or with a box open, so the controls stay
        // visible then. If either group is visible both are hidden; otherwise both are shown and
        // the timer is armed unless locked.
        if(playWhenReady && !playbackEnded && currentMode == null) {
            cancelAutoHide();
            if (topControlsVisible || bottomControlsVisible) {
                hideTopControls();
                hideBottomControls();
                TokTv.setSocialButtonVisible(false);
            } else {
                showTopControls();
                showBottomControls();
                if (!controlsLocked) {
                    scheduleAutoHide();
                }
                TokTv.setSocialButtonVisible(true);
            }
        }
    }

    private void cancelAutoHide() {
        mainHandler.removeCallbacks(hideControlsTask);
    }

    private void scheduleAutoHide() {
        mainHandler.postDelayed(hideControlsTask, AUTO_HIDE_SECS * 1000);
    }

    /**
     * Showing sets VISIBLE when the slide-in starts, while hiding sets INVISIBLE only when the
     * slide-out ends, so the bar stays drawn during the animation. INVISIBLE keeps its layout
     * space.
     */
    private void showTopControls() {
        if(!topControlsVisible) {
            topControlsVisible = true;
            Animation animation = AnimationUtils.loadAnimation(this, R2.anim.toktv_vp_highlightsplayer_controls_top_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    controlsTop.setVisibility(View.VISIBLE);
                }
                @Override public void onAnimationEnd(Animation animation) {
                }
                @Override public void onAnimationRepeat(Animation animation) {
                }
            });
            controlsTop.startAnimation(animation);
        }
    }

    private void hideTopControls() {
        if(topControlsVisible) {
            topControlsVisible = false;
            Animation animation = AnimationUtils.loadAnimation(this, R2.anim.toktv_vp_highlightsplayer_controls_top_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                }
                @Override public void onAnimationEnd(Animation animation) {
                    controlsTop.setVisibility(View.INVISIBLE);
                }
                @Override public void onAnimationRepeat(Animation animation) {
                }
            });
            controlsTop.startAnimation(animation);
        }
    }

    private void showBottomControls() {
        // Also requires playWhenReady, so before any playback only the top bar appears. A box
        // shown at startup leaves the bottom controls hidden.
        if(!bottomControlsVisible && playWhenReady) {
            bottomControlsVisible = true;
            Animation animation = AnimationUtils.loadAnimation(this, R2.anim.toktv_vp_highlightsplayer_controls_bottom_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    controlsBottom.setVisibility(View.VISIBLE);
                }
                @Override public void onAnimationEnd(Animation animation) {
                }
                @Override public void onAnimationRepeat(Animation animation) {
                }
            });
            controlsBottom.startAnimation(animation);
        }
    }

    private void hideBottomControls() {
        if(bottomControlsVisible) {
            bottomControlsVisible = false;
            Animation animation = AnimationUtils.loadAnimation(this, R2.anim.toktv_vp_highlightsplayer_controls_bottom_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                }
                @Override public void onAnimationEnd(Animation animation) {
                    controlsBottom.setVisibility(View.INVISIBLE);
                }
                @Override public void onAnimationRepeat(Animation animation) {
                }
            });
            controlsBottom.startAnimation(animation);
        }
    }

    /**
     * When the cover is already visible the callback runs at once on the caller's stack. Otherwise
     * the fade-in runs first and the callback is posted to the main handler at its end, so it runs
     * on a later loop turn. A null callback is allowed.
     */
    private void fadeInIntro(final Runnable onFinished) {
        if (!introVisible) {
            introVisible = true;
            Animation animation = AnimationUtils.loadAnimation(this, R2.anim.toktv_vp_highlightsplayer_intro_fadein);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    introImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if(onFinished != null) {
                        mainHandler.post(onFinished);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            introImage.startAnimation(animation);
        }   else {
            if(onFinished != null) {
                onFinished.run();
            }
        }
    }

    /**
     * Called on STATE_READY; the cover becomes GONE only after the fade-out ends.
     */
    private void fadeOutIntro() {
        if(introVisible) {
            introVisible = false;
            Animation animation = AnimationUtils.loadAnimation(this, R2.anim.toktv_vp_highlightsplayer_intro_fadeout);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                }
                @Override public void onAnimationEnd(Animation animation) {
                    introImage.setVisibility(View.GONE);
                }
                @Override public void onAnimationRepeat(Animation animation) {
                }
            });
            introImage.startAnimation(animation);
        }
    }

    /**
     * The flag skips a repeat setVisibility while buffering is reported again.
     */
    private void showBuffering() {
        if(!bufferingVisible) {
            bufferingVisible = true;
            bufferingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideBuffering() {
        if(bufferingVisible) {
            bufferingVisible = false;
            bufferingView.setVisibility(View.INVISIBLE);
        }
    }

    private void showMessage(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
    }

    /**
     * Logs each player event; only state changes, errors and position discontinuities change the
     * activity.
     */
    private class PlayerEventLogger implements Player.EventListener {

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            Log.d("Player", "onTimelineChanged: " + timeline + " " + manifest);
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.d("Player", "onTracksChanged: " + trackGroups + " " + trackSelections);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Log.d("Player", "onLoadingChanged: " + isLoading);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.d("Player", "onPlayerStateChanged: " + playWhenReady + " " + playbackState);
            boolean finished = false;
            // Buffering shows the spinner. Ready hides it and fades the cover out, ended hides it
            // and marks playback finished, and any other state hides it. Since finished is passed
            // as playbackEnded, every state but ENDED clears that flag.
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    showBuffering();
                    break;
                case Player.STATE_READY:
                    fadeOutIntro();
                    hideBuffering();
                    break;
                case Player.STATE_ENDED:
                    hideBuffering();
                    finished = true;
                    break;
                default:
                    hideBuffering();
                    break;
            }
            updateControlsState(playWhenReady, finished);
        }

        @Override
        public void onRepeatModeChanged(int newMode) {
            Log.d("Player", "onRepeatModeChanged: " + newMode);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The error is logged and shown as a toast; the player is neither released nor
            // re-prepared here.
            Log.e("Player", "onPlayerError", error);
            showMessage(R2.string.toktv_vp_generic_error);
        }

        @Override
        public void onPositionDiscontinuity() {
            Log.d("Player", "onPositionDiscontinuity");
            // Keeps the saved window and position current after seeks and window changes, not only
            // at release.
            saveResumePosition();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Log.d("Player", "onPlaybackParametersChanged: " + playbackParameters);
        }
    }

    /**
     * Only logs video size and first-frame events; nothing in the activity depends on them.
     */
    private class VideoSizeLogger implements SimpleExoPlayer.VideoListener {

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log.d("Player", "onVideoSizeChanged: " + width + "x" + height);
        }

        @Override
        public void onRenderedFirstFrame() {
            Log.d("Player", "onRenderedFirstFrame");
        }
    }
}
