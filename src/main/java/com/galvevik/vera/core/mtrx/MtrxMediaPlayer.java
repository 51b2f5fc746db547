package com.galvevik.vera.core.mtrx;

import android.media.MediaPlayer;

import com.galvevik.vera.utils.Logger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays the audio messages of a room, one at a time. Its state reaches the room screen on the
 * EventBus: MediaData once a file is ready (its duration), ChangingEvent every 20 ms while it
 * plays (the row id, position and duration, for the seek bar), ResetMedia when it ends or stops.
 * Modelled on MediaPlayerWrapper.
 */
public class MtrxMediaPlayer {

    private MediaObserver observer = null;
    private long mCurrentId = -1;
    /**
     * One player reused for every file; it is reset before a new source is loaded and released by
     * destroy.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private boolean prepared = false;

    public static class ChangingEvent {

        private final long id;
        private final int position;
        private final int duration;

        public ChangingEvent(long id, int position, int duration) {
            this.id = id;
            this.position = position;
            this.duration = duration;
        }

        /**
         * The row id given to play (a message timestamp).
         */
        public long getId() {
            return id;
        }

        public int getPosition() {
            return position;
        }

        /**
         * In milliseconds.
         */
        public int getDuration() {
            return duration;
        }
    }

    public static class MediaData {

        private final int duration;

        public MediaData(int duration) {
            this.duration = duration;
        }

        /**
         * In milliseconds.
         */
        public int getDuration() {
            return duration;
        }
    }

    public static class ResetMedia {
    }

    /**
     * Polls every 20 ms and posts the playback position. Stops only when stop() is called.
     */
    private class MediaObserver implements Runnable {
        private final AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            while (!stop.get()) {
                try {
                    MediaPlayer player = mMediaPlayer;
                    if (player != null && player.isPlaying()) {
                        // The event is only posted when someone subscribes to ChangingEvent.
                        if (EventBus.getDefault().hasSubscriberForEvent(ChangingEvent.class)) {
                            EventBus.getDefault().post(new ChangingEvent(mCurrentId, player.getCurrentPosition(), player.getDuration()));
                        }
                    }
                    Thread.sleep(20);
                } catch (InterruptedException ex) {
                    return;
                } catch (Exception ex) {
                    Logger.e("Exception on media observer. " + ex);
                }
            }
        }
    }

    /**
     * Plays the file from its start; rowId identifies the message row in the events.
     */
    public void play(String filePath, long rowId) {
        if (mMediaPlayer == null) {
            Logger.w("Media player destroyed. Cannot play " + filePath);
            return;
        }
        stopObserver();
        try {
            mMediaPlayer.reset();
            prepared = false;
            mMediaPlayer.setDataSource(filePath);
            // Synchronous prepare; it blocks the calling thread until the file is ready.
            mMediaPlayer.prepare();
            prepared = true;
            mCurrentId = rowId;
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopObserver();
                    EventBus.getDefault().post(new ResetMedia());
                }
            });
            EventBus.getDefault().post(new MediaData(mMediaPlayer.getDuration()));
            mMediaPlayer.start();
            observer = new MediaObserver();
            new Thread(observer).start();
        } catch (IOException | RuntimeException e) {
            Logger.e("Cannot play audio " + filePath, e);
            prepared = false;
            EventBus.getDefault().post(new ResetMedia());
        }
    }

    /**
     * Stops playback; the next play loads its file again.
     */
    public void stop() {
        stopObserver();
        if (mMediaPlayer != null && prepared) {
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                Logger.w("Stop in a wrong state " + e.getMessage());
            }
            prepared = false;
        }
        EventBus.getDefault().post(new ResetMedia());
    }

    /**
     * Ignored while no file is loaded.
     */
    public void seekTo(int milliSeconds) {
        if (mMediaPlayer != null && prepared) {
            mMediaPlayer.seekTo(milliSeconds);
        }
    }

    public boolean isPlaying() {
        try {
            return mMediaPlayer != null && prepared && mMediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Releases the player; the instance cannot play any more.
     */
    public void destroy() {
        stopObserver();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        prepared = false;
    }

    private void stopObserver() {
        if (observer != null) {
            observer.stop();
            observer = null;
        }
    }
}
