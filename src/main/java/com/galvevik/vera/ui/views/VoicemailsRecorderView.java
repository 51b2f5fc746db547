/*
 * Compound view for recording, playing back and uploading a voicemail. It inflates its layout and
 * exposes the child views as public fields so callers can attach listeners and read state. Three
 * methods switch the layout between playing, stopped and recording by toggling the wrapper
 * layouts' visibility and resetting the seek bar. init runs in every constructor before any of
 * these methods can use the fields.
 */
package com.galvevik.vera.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvevik.vera.R;

public class VoicemailsRecorderView extends ConstraintLayout {

    public Button activate_button, upload_button,
            record_button, stop_record_button, use_calendar_button;

    public CheckBox play_button;

    public SeekBar seek_bar;

    public TextView current_time, max_duration;

    public ConstraintLayout layout_seek_bar, layout_activate_button,layout_upload_button,
            layout_play_button, layout_record_button, layout_stop_record_button, layout_until;

    public VoicemailsRecorderView(Context context) {
        super(context);
        init();
    }

    public VoicemailsRecorderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VoicemailsRecorderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflates into this view itself, so every findViewById below searches the inflated
        // children.
        inflate(getContext(), R.layout.voicemail_recorder_view, this);

        layout_until = findViewById(R.id.layout_until);

        use_calendar_button = findViewById(R.id.use_calendar_button);

        play_button = findViewById(R.id.play_button);

        layout_play_button = findViewById(R.id.layout_play_button);

        layout_stop_record_button = findViewById(R.id.layout_stop_record_button);

        layout_record_button = findViewById(R.id.layout_record_button);

        layout_upload_button = findViewById(R.id.layout_upload_button);

        layout_activate_button = findViewById(R.id.layout_activate_button);

        layout_seek_bar = findViewById(R.id.layout_seek_bar);

        stop_record_button = findViewById(R.id.stop_record_button);
        record_button = findViewById(R.id.record_button);
        upload_button = findViewById(R.id.upload_button);
        activate_button = findViewById(R.id.activate_button);

        current_time = findViewById(R.id.current_time);

        max_duration = findViewById(R.id.max_duration);

        seek_bar = findViewById(R.id.seek_bar);
    }

    /**
     * Reads the play button's checked state to decide whether playback is showing, so the caller
     * sets that state before calling. When playing, the seek bar is shown and the upload, activate
     * and record areas are hidden.
     */
    public void setUiPlay(int duration, boolean shouldUpload) {
        boolean isPlaying = play_button.isChecked();
        layout_seek_bar.setVisibility(isPlaying ? VISIBLE : GONE);

        seek_bar.setProgress(0);
        // Labels use a fixed 00: prefix and two-digit count, e.g. duration 45 gives 00:45; the
        // seek bar max is the same number, so progress and label share units.
        current_time.setText(String.format("00:%02d", 0));

        seek_bar.setMax(duration);
        max_duration.setText(String.format("00:%02d", duration));

        // Upload shows only when not playing and shouldUpload is true.
        this.layout_upload_button.setVisibility(isPlaying ? GONE : shouldUpload ? VISIBLE : GONE);

        // Reads the upload visibility set just above, so the two lines must stay in this order;
        // activate shows only when not playing and upload is hidden.
        this.layout_activate_button.setVisibility(
                !isPlaying && this.layout_upload_button.getVisibility() != VISIBLE
                        ? VISIBLE : GONE);

        this.layout_record_button.setVisibility(isPlaying ? GONE : VISIBLE);
    }

    public void seekBarRequestFocus() {
        // Tells the direct parent that the seek bar layout holds the focused view.
        this.layout_seek_bar.getParent().requestChildFocus(layout_seek_bar, layout_seek_bar);
    }

    /**
     * Returns to the stopped state whatever the checkbox showed, and restores record. Activate
     * shows only when no upload is needed and the voicemail is not already active.
     */
    public void setUiStopPlaying(boolean shouldUpload, boolean isActive) {
        play_button.setChecked(false);
        layout_seek_bar.setVisibility(GONE);

        seekBarRequestFocus();

        this.layout_upload_button.setVisibility(shouldUpload ? VISIBLE : GONE);

        this.layout_activate_button.setVisibility(!shouldUpload && !isActive ? VISIBLE : GONE);

        this.layout_record_button.setVisibility(VISIBLE);
    }

    /**
     * Leaves only the stop button and a zeroed seek bar visible, with the max set to the recording
     * limit.
     */
    public void setUiRecord(int duration) {
        // Hide all other buttons
        layout_play_button.setVisibility(GONE);
        layout_record_button.setVisibility(GONE);
        layout_upload_button.setVisibility(GONE);

        layout_stop_record_button.setVisibility(VISIBLE);
        layout_activate_button.setVisibility(GONE);

        layout_seek_bar.setVisibility(VISIBLE);

        seekBarRequestFocus();

        seek_bar.setProgress(0);
        current_time.setText(String.format("00:%02d", 0));

        seek_bar.setMax(duration);
        max_duration.setText(String.format("00:%02d", duration));
    }

    public int getSeekBarProgress() {
        return this.seek_bar.getProgress();
    }
}
