/*
 * Plays a video from its URL in a full-screen VideoView. startActivity packs the type, title, URL
 * and extra into the intent, and onCreate reads the title and URL back from it.
 */
package com.calvabex.exoplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.calvabex.activity.MFFragmentActivity;

/**
 * Plays a video from its URL.
 */
public class VideoPlayerActivity extends MFFragmentActivity {

    /** type says where the video comes from (3 = push); extra is handed on as it is. */
    public static void startActivity(Activity activity, int type, String title, String url, String extra) {
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putExtra("VideoType", type);
        intent.putExtra("VideoTitle", title);
        intent.putExtra("VideoUrl", url);
        intent.putExtra("VideoExtra", extra);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("VideoTitle"));
        // Built in code rather than inflated from a layout; it is the whole content view.
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        String url = getIntent().getStringExtra("VideoUrl");
        // Without a URL the screen stays empty and nothing plays.
        if (url != null) {
            // Calling start right after setting the URI works, because VideoView starts playback
            // once the stream is prepared.
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
        }
    }
}
