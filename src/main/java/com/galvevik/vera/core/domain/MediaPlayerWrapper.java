/*
 * Plays audio Uris, such as voicemail files, through one MediaPlayer. Each playAudio call starts a
 * polling thread that posts a ChangingEvent with the position every 20 ms while playing. When the
 * audio ends, the completion listener stops that thread and posts CompleteAudioPlaying. Calling
 * subscribe is required before a posted PauseAudioPlaying is handled on the main thread.
 * unSubscribe unregisters, pauses and stops polling. Replaying the same Uri seeks and resumes
 * without preparing again, while a new Uri resets the player and prepares it synchronously.
 */
package com.galvevik.vera.core.domain;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.galvevik.vera.core.models.voicemail.VoicemailDetail;
import com.galvevik.vera.utils.Logger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Control the mediaplayer. Role = differentiate the play source, controling the state, releasing the UI.
 * Must be call back to configure the play / pause signal and the UI seek bar position cursor.
 * Be notified when the media play ends.
 */
public class MediaPlayerWrapper {

	/**
	 * The observer is replaced on every playAudio call, and the previous one is told to stop
	 * before the new thread starts.
	 */
	private MediaObserver observer = null;
	private Uri mCurrentPlayingFile = null;
	private String mCurrentId = null;
	private MediaPlayer mMediaPlayer = new MediaPlayer();

    public static class CompleteAudioPlaying {}

    public void subscribe() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void unSubscribe() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        if (observer != null) {
            observer.stop();
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

	private class MediaObserver implements Runnable {
		private AtomicBoolean stop = new AtomicBoolean(false);

		public void stop() {
			stop.set(true);
		}

		@Override
		public void run() {

			// The loop keeps waking every 20 ms even while paused, but it posts only while the
			// player is playing.
			while (!stop.get()) {
				try {
				    if (mMediaPlayer.isPlaying()) {
                        ChangingEvent changingEvent = new ChangingEvent(mMediaPlayer.getCurrentPosition(), mCurrentId);
                        // Posting is skipped when nothing listens for position events.
                        if (EventBus.getDefault().hasSubscriberForEvent(ChangingEvent.class)) {
                            EventBus.getDefault().post(changingEvent);
                        }
                    }
					Thread.sleep(20);
				} catch(Exception ex) {
					Logger.e("Exception on stop get. "+ex);
				}
			}
		}

	}

	public void resetCurrentPlayingFile() {
		mCurrentPlayingFile = null;
	}

	public void playAudio(Context ctx,Uri fileName, boolean deviceSpeaker, String id, int seekToMilliSeconds) {
		try {
			if (observer != null) {
				observer.stop();
			}
			observer = new MediaObserver();
			new Thread(observer).start();

			// If the Uri equals the last prepared file, playback resumes at the requested offset.
			// For example, a file paused at 5000 ms and replayed with 5000 continues from there.
			if (fileName.equals(mCurrentPlayingFile)) {
				mMediaPlayer.seekTo(seekToMilliSeconds);
				mMediaPlayer.start();
			}
			else {
				mMediaPlayer.reset();
				// The field is cleared before loading, so if setDataSource or prepare throws, the
				// next call for that Uri takes this full reset path again.
				mCurrentPlayingFile = null;
				mMediaPlayer.setDataSource(ctx, fileName);
				if(deviceSpeaker) {
                    // The stream type is set before prepare. Voicemail always passes true, so it
                    // plays on the voice call stream.
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }
				mMediaPlayer.prepare();
				mMediaPlayer.seekTo(seekToMilliSeconds);
				mMediaPlayer.start();
				mCurrentId = id;
				mCurrentPlayingFile = fileName;
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
					    // This reads the observer field when playback completes, so it stops
					    // whichever observer is current at that time.
					    observer.stop();
                        Logger.d("Play done ? "+!mediaPlayer.isPlaying());
						EventBus.getDefault().post(new CompleteAudioPlaying());
					}
				});
			}
		} catch(IOException ioException) {
			Logger.e("IO Mesage",ioException);
		}
	}

    public void playVoiceMail(VoicemailDetail.PlayMessage playMessage, boolean isEndCallAudio) {
        // A voicemail is played from its local file, using the message's id and seek offset.
        Uri fileName = Uri.fromFile(playMessage.file);
        playAudio(playMessage.context.get(), fileName, true, playMessage.id,playMessage.seekToMilliseconds);
    }

    public class ChangingEvent {

        private int position;
        private String id;

        public ChangingEvent(int position, String id) {
			this.position = position;
			this.id = id;
        }

        public int getPosition() {
            return position;
		}

		public String getId() {
			return id;
        }

    }

	public static class PauseAudioPlaying {
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(PauseAudioPlaying voiceStartPlay) {
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			// Polling stops here. A later playAudio call starts a new observer when playback
			// resumes.
			observer.stop();
		}
	}
}
