/*
 * Plays one video from the "url" extra in a VideoView with media controls, sizes the view to the
 * video's aspect ratio and keeps the playback position across stops and recreation. onStart reads
 * the video's width and height, fits the view to the screen and starts playback once the video is
 * prepared, seeking to the saved position. onStop records the position and stops playback.
 * mCurrentPosition carries that position between these callbacks and the saved instance bundle.
 */
package com.galvevik.vera.ui.activities;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.galvevik.vera.R;
import com.galvevik.vera.utils.Logger;

public class VideoViewerActivity extends BaseActivity {

    private String url;
    private static final String PLAYBACK_TIME = "play_time";
    private VideoView mVideoView;
    /**
     * Playback position in milliseconds; 0 means no saved position.
     */
    private int mCurrentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);
        Bundle b = getIntent().getExtras();
        // A missing or empty extra leaves url null.
        url = (b != null && !TextUtils.isEmpty(b.getString("url"))) ? b.getString("url") : null;

        mVideoView = (VideoView) findViewById(R.id.videoview);

        if (savedInstanceState != null) {
            // getInt returns 0 when the key is absent.
            mCurrentPosition = savedInstanceState.getInt(PLAYBACK_TIME);
        }

        MediaController controller = new MediaController(this);
        controller.setMediaPlayer(mVideoView);
        mVideoView.setMediaController(controller);
    }

    @Override
    public void onStart() {
        super.onStart();
        initializePlayer(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From API 24 an activity can stay visible while paused in multi-window mode, so there
        // playback keeps running until onStop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mVideoView != null) {
            mCurrentPosition = mVideoView.getCurrentPosition();
            mVideoView.stopPlayback();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From API 28 this runs after onStop, when playback has already stopped, so the position
        // recorded in onStop is saved; on earlier versions it runs before onStop and the live
        // position is read.
        outState.putInt(PLAYBACK_TIME, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? mCurrentPosition : mVideoView.getCurrentPosition());
    }

    private void setVideoViewAspectRatio(Context context, VideoView vidView, int videoWidth, int videoHeight) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // The width-to-height ratios are compared: a video wider than the screen fills the width,
        // otherwise it fills the height. Example: a 1920x1080 video (1.78) on a 1080x2340 screen
        // (0.46) gives 1080x607, and a 600x1600 video (0.375) on a 1080x1920 screen (0.5625) gives
        // 720x1920.
        float imageProportion = (float) videoWidth / (float) videoHeight;

        Point displaySize = new Point();
        display.getSize(displaySize);
        int screenWidth = displaySize.x;
        int screenHeight = displaySize.y;
        float screenProportion = (float) screenWidth / (float) screenHeight;

        final ViewGroup.LayoutParams lp = vidView.getLayoutParams();
        if (imageProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) (screenWidth / imageProportion);
        } else {
            lp.width = (int) (imageProportion * screenHeight);
            lp.height = screenHeight;
        }
        vidView.setLayoutParams(lp);
    }

    private void initializePlayer(String uri) {

        MediaMetadataRetriever retr = null;
        try {
            retr = new MediaMetadataRetriever();
            retr.setDataSource(this, Uri.parse(uri));
            // A missing dimension makes parseInt throw; the catch logs it and the view keeps its
            // layout size.
            int mVideoWidth = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int mVideoHeight = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            setVideoViewAspectRatio(this, mVideoView, mVideoWidth, mVideoHeight);
        } catch (Exception exception) {
            Logger.w("Unexpected error : " + exception.getMessage());
        } finally {
            // release() is available on MediaMetadataRetriever on every API level.
            if (retr != null) {
                try { retr.release(); } catch (Exception ignored) {}
            }
        }

        mVideoView.setVideoPath(uri);

        mVideoView.setOnPreparedListener(mp -> {
            // Resume at the saved position, or at 1 ms when none is saved.
            mVideoView.seekTo((mCurrentPosition > 0) ? mCurrentPosition : 1);
            mVideoView.start();
        });

        mVideoView.setOnCompletionListener(mp -> {
            // On completion the video rewinds to the start without playing again.
            mVideoView.seekTo(0);
        });
    }
}
