/*
 * Plays one video URL from the intent in a VideoView built in code, with a MediaController for the
 * play, pause and seek controls.
 */
package tv.tok.juventuschina.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays an article's video (extra "video_url").
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        video.setMediaController(new MediaController(this));
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("video_url")));
        setContentView(video);
        // VideoView holds this start until it has prepared the video.
        video.start();
    }
}
