/*
 * Shows and edits the user's voicemail settings: whether callers may leave a message, SMS and
 * email notification, and which greeting is active, plus a dialog to play, record, upload and
 * activate each greeting type. onStart asks VoicemailSettings for fresh values, and each
 * VoicemailSettings event received on the main thread redraws the screen and is kept in the
 * settings field. Tapping a message type stores its view id and builds the player dialog, whose
 * buttons are wired by the inner RecordingView and read that id to pick the type. Playback goes
 * through MediaPlayerWrapper, whose progress events drive the dialog's seek bar. The
 * cannotChangeNotification flag is shared between the email radio listener and the redraw so that
 * programmatic checks are not sent back as changes.
 */
package com.galvevik.vera.ui.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.MediaPlayerWrapper;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.UserRestrictions;
import com.galvevik.vera.core.models.voicemail.VoicemailSettings;
import com.galvevik.vera.ui.views.VoicemailsRecorderView;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FileUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handle voicemail settings
 *
 */

public class SettingsVoicemailActivity extends BaseActivity {

	/**
	 * The file just recorded in the open dialog. Null means playback downloads the stored audio
	 * for the selected type instead; it is reset each time a dialog is built and when the dialog
	 * is closed during a recording.
	 */
	private Recording currentRecording;
	/**
	 * Created fresh for each recording in startRecording, then stopped, released and set to null
	 * by stopRecordHandler.
	 */
	private MediaRecorder mRecorder;
	/**
	 * Shared by the record and play handlers, so playback is refused while recording and recording
	 * is refused while playing.
	 */
	private boolean isRecording = false;
	private boolean isPlaying = false;
	/**
	 * Created in onCreate or onResume and subscribed in onResume, then unsubscribed and nulled in
	 * onStop; the playback paths check it for null before use.
	 */
	private MediaPlayerWrapper mPlayer;
	/**
	 * Appended to the external storage root path to form the directory that holds the temporary
	 * recordings.
	 */
	private static final String RECORDS_FOLDER = "/VoicemailRecord";
	/**
	 * The only player dialog that can be open at a time. The player event handlers return early
	 * while it is null.
	 */
	private Dialog playerDialog = null;
	/**
	 * While true, the SMS switch and the email radio group ignore input. The redraw sets it around
	 * its own radio checks, and an email change sets it until the next settings or failure event
	 * clears it.
	 */
	private boolean cannotChangeNotification = false;
	/**
	 * 1000 * 60 * 60 * 2 = 7,200,000 ms, added to the current time when the temporary greeting is
	 * not the active one.
	 */
	private static final long DEFAULT_TEMPORARY_DURANTION = 1000 * 60 * 60 * 2; // two hours

	/**
	 * Bound to the latest dialog; replaced on every type tap and cleared in onStop.
	 */
	private RecordingView recordingView;
	/**
	 * Latest settings received from the bus. It is null until the first event and again after
	 * onStop, and showPlayerDialog refuses to open the dialog without it.
	 */
	private VoicemailSettings settings;
	/**
	 * View id of the last tapped message type row; every type switch in RecordingView reads it. It
	 * stays -1 until the first tap, and -1 matches no case.
	 */
	private int selectedMessageTypeToActive = -1; // the selected message type to activate

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Fetch restrictions
        UserRestrictions.fetch(this,false);

		setContentView(R.layout.activity_voicemail_settings);

		Ui.setupToolBar(this, R.id.toolbar_subpage);
		Ui.setToolbarTitle(this, R.string.settings_voicemail_activity_title);

		// Created before any dialog exists, because showPlayerDialog and the date and time pickers
		// all read and write this one calendar.
		dateCalendar = Calendar.getInstance();

		mPlayer = new MediaPlayerWrapper();

		final SwitchCompat msgSwitch = findViewById(R.id.leave_message_switch);
		msgSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d("msg switch - no message allowed clicked" + msgSwitch.isChecked());
				// The switch shows "messages allowed", so the stored no-message flag is its
				// inverse: checked sends false.
				VoicemailSettings.setVoiceMailNoMessage(!msgSwitch.isChecked());
			}
		});

		final SwitchCompat smsSwitch = findViewById(R.id.notification_by_sms);

		// Hidden until a settings event finds that SMS notifications are allowed by the user
		// restrictions.
		smsSwitch.setVisibility(View.GONE);
		smsSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d("Notifcation SMS is checked ?"+smsSwitch.isChecked());
				// Clicks are ignored while a redraw or a pending email change holds the lock.
				if(cannotChangeNotification)
					return;
				// The explanatory SMS label is shown only while SMS notification is on.
				findViewById(R.id.label_message_sms_notification).setVisibility(smsSwitch.isChecked()? View.VISIBLE: View.GONE);
				VoicemailSettings.setSMSNotification(smsSwitch.isChecked());
			}
		});

		final RadioGroup radiogroupEmail = findViewById(R.id.radiogroup_message_notification_email);
		radiogroupEmail.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(cannotChangeNotification)
					return;

				// Not cleared here. The lock stays on until onMessageEvent for settings or for a
				// failure resets it, so only one email change is sent at a time.
				cannotChangeNotification = true;
				// Stays null if the checked id matches none of the five buttons, and that null is
				// passed on unchanged.
				String emailNotification = null;
				switch(checkedId)
				{
					case R.id.noEmail:
						emailNotification = "NoNotification";
						((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_noEmail);
						break;
					case R.id.email:
						emailNotification = "NotificationByEmail";
						((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_Email);
						break;
					case R.id.emailandAttachment:
						emailNotification = "NotificationByEmailWithVMAttached";
						((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_emailandAttachment);
						break;
					case R.id.emailandAttachmentRead:
						emailNotification = "NotificationByEmailWithVMAttachedMarkedAsRead";
						((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_emailandAttachmentMarkedRead);
						break;
					case R.id.emailandAttachmentNoStorage:
						emailNotification = "NotificationByEmailWithVMAttachedNotStored";
						((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_emailandAttachmentNoStorage);
						break;
					default:
						break;
				}

				VoicemailSettings.setEmailNotification(emailNotification);
			}
		} );
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning to the screen refreshes the values. The reply arrives
		// later as a VoicemailSettings event, not as a return value.
		VoicemailSettings.fetch(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registers the media player to the bus
		if(mPlayer == null)
			mPlayer = new MediaPlayerWrapper();
		// Pairs with unSubscribe in onStop. Because onStop nulls the player, the null check above
		// recreates it when the screen comes back.
		mPlayer.subscribe();
    }

	@Override
	public void onPause() {
		super.onPause();

		// The reference is cleared after dismissing, so the player event handlers stop touching
		// the closed dialog.
		if (playerDialog != null && playerDialog.isShowing()) {
			playerDialog.dismiss();
			playerDialog = null;
		}

		// Closes any load popup left open by an upload or a download that is still running.
		PopupLoadInProgress.hide();
    }

	@Override
	public void onStop() {
		super.onStop();

		if(mPlayer!=null) {
			mPlayer.unSubscribe();
			mPlayer = null;
		}
		if(recordingView!=null) {
		    // Stops an active recording, which releases the recorder and cancels the pending seek
		    // bar tick.
		    recordingView.stopRecordHandler();
		    recordingView = null;
        }

		// With settings cleared, a type tapped before the next fetch result shows the error popup
		// instead of the dialog.
		settings = null;
		playerDialog = null;
	}

    /**
     * expend the layout_type or layout_notification when user click on layout or expend imageView
     */
    public void onExpand(View view) {
        // The arrow and the section header toggle the same section, so each pair of ids shares one
        // case. Other ids do nothing.
        switch (view.getId()) {
            case R.id.expand_notification:
            case R.id.layout_notification:
                toggleLayout(R.id.layout_notification_expanded, R.id.expand_notification);
                break;
            case R.id.expand_type:
            case R.id.layout_type:
                toggleLayout(R.id.layout_type_expanded, R.id.expand_type);
                break;
        }
    }

    /**
     * Reads the visibility first, then flips it. The arrow's rotation accumulates (180, 360, 540
     * and so on), which flips it visually on each call.
     */
    private void toggleLayout(int expandedResourceId, int expandResourceId) {
        boolean open = findViewById(expandedResourceId).getVisibility() == View.VISIBLE;
        findViewById(expandResourceId).setRotation(findViewById(expandResourceId).getRotation() + 180);
        findViewById(expandedResourceId).setVisibility(open ? View.GONE : View.VISIBLE);
        // Asks the parent to give focus to the section, so that a scrolling parent can bring it
        // into view.
        findViewById(expandedResourceId).getParent().requestChildFocus(findViewById(expandedResourceId), findViewById(expandedResourceId));
    }

	/**
	 * Handle the click on 4 possible selection :
	 *  Audio name
	 *  Greeting
	 *  Phone number
	 *  Temporary Greeting
	 */
	public void onSelectType(View view) {

	    Ui.blockButtonInputTemporarily(view);

		// The tapped view's id decides which greeting type the dialog handles.
		showPlayerDialog(view);
	}

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(VoicemailSettings settings) {
		Logger.d("RCV settings");
		this.settings = settings;

		// All four active markers are hidden first, so only the one matching the current audio is
		// shown afterwards.
		findViewById(R.id.message_type_greetting_icon).setVisibility(View.INVISIBLE);
		findViewById(R.id.message_type_audioName_icon).setVisibility(View.INVISIBLE);
		findViewById(R.id.message_type_temporary_icon).setVisibility(View.INVISIBLE);
		findViewById(R.id.message_type_phonenumber_icon).setVisibility(View.INVISIBLE);

		// An unknown name leaves every marker hidden and the type label unchanged.
		switch (this.settings.audios.current.name) {
			case "Greeting":
				setMessageType(R.string.voicemail_settings_greetting_label);
				findViewById(R.id.message_type_greetting_icon).setVisibility(View.VISIBLE);
				break;
			case "AudioName":
				setMessageType(R.string.voicemail_settings_audioname_label);
				findViewById(R.id.message_type_audioName_icon).setVisibility(View.VISIBLE);
				break;
			case "TemporaryGreeting":
				setMessageType(R.string.voicemail_settings_temporary_label);
				findViewById(R.id.message_type_temporary_icon).setVisibility(View.VISIBLE);
				break;
			case "PhoneNumber":
				setMessageType(R.string.voicemail_settings_phonenumber_label);
				findViewById(R.id.message_type_phonenumber_icon).setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}

		UserProfile userProfile = UserProfile.getCurrent();
		// The temporary greeting row exists only for profiles with that feature switched on; with
		// no current profile it is hidden.
		findViewById(R.id.message_type_temporary).setVisibility(
				userProfile != null && userProfile.isTemporaryGreetingActivated ? View.VISIBLE : View.GONE);

		((SwitchCompat) findViewById(R.id.leave_message_switch)).setChecked(!settings.isVoiceMailNoMessage);

		// When SMS notifications are not allowed, both the switch and its label are hidden,
		// whatever the stored value.
		if(UserRestrictions.isVoicemailNotificationsBySMSAllowed())
		{
			findViewById(R.id.notification_by_sms).setVisibility(View.VISIBLE);
			((SwitchCompat)findViewById(R.id.notification_by_sms)).setChecked(settings.isSmsNotification);
			findViewById(R.id.label_message_sms_notification).setVisibility(settings.isSmsNotification ? View.VISIBLE: View.GONE);
		}
		else
		{
			findViewById(R.id.notification_by_sms).setVisibility(View.GONE);
			findViewById(R.id.label_message_sms_notification).setVisibility(View.GONE);
		}

		// Each email option is shown only if its exact key is in the allowed list. For example,
		// the list ["NoNotification", "NotificationByEmail"] shows two radio buttons and hides
		// three.
		final List<String> notifEmailAllowed = UserRestrictions.getVoicoicemailNotificationEmailAllowed();
		findViewById(R.id.noEmail).setVisibility(notifEmailAllowed.contains("NoNotification") ?  View.VISIBLE: View.GONE);
		findViewById(R.id.email).setVisibility(notifEmailAllowed.contains("NotificationByEmail") ?  View.VISIBLE: View.GONE);
		findViewById(R.id.emailandAttachment).setVisibility(notifEmailAllowed.contains("NotificationByEmailWithVMAttached")  ?  View.VISIBLE: View.GONE);
		findViewById(R.id.emailandAttachmentRead).setVisibility(notifEmailAllowed.contains("NotificationByEmailWithVMAttachedMarkedAsRead")  ?  View.VISIBLE: View.GONE);
		findViewById(R.id.emailandAttachmentNoStorage).setVisibility(notifEmailAllowed.contains("NotificationByEmailWithVMAttachedNotStored")  ?  View.VISIBLE: View.GONE);

		final RadioGroup radiogroupEmail = findViewById(R.id.radiogroup_message_notification_email);
		// Locked while the radio group is redrawn, so the listener sends nothing back.
		cannotChangeNotification = true;
		// An empty value leaves the radio group and its label as they were.
		if(!TextUtils.isEmpty(settings.emailNotification))
		{
			switch (settings.emailNotification) {
				case "NotificationByEmail":
					radiogroupEmail.check(R.id.email);
					((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_Email);
					break;
				case "NotificationByEmailWithVMAttached":
					radiogroupEmail.check(R.id.emailandAttachment);
					((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_emailandAttachment);
					break;
				case "NotificationByEmailWithVMAttachedMarkedAsRead":
					radiogroupEmail.check(R.id.emailandAttachmentRead);
					((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_emailandAttachmentMarkedRead);
					break;
				case "NotificationByEmailWithVMAttachedNotStored":
					radiogroupEmail.check(R.id.emailandAttachmentNoStorage);
					((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_emailandAttachmentNoStorage);
					break;
				case "NoNotification":
					radiogroupEmail.check(R.id.noEmail);
					((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_noEmail);
					break;
				default:
					break;
			}
		}
		else
		{
			Logger.w("Voicemail settings email notification is empty! This is unexpected");
		}


		// Unlocked only after all checks above, so a check() made here never reaches the server
		// through the listener.
		cannotChangeNotification = false;
	}

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(VoicemailSettings.EventFailed event) {
		Logger.i("RCV Event failed!");
		// Clearing the lock here lets the user retry an email change after the server refused it.
		cannotChangeNotification = false;

		// Codes 12 and 13 close the load popup and the player dialog. Of these two, only 13 also
		// has an error text below.
		if(event.reasonCode == 12 ||
				event.reasonCode == 13){
			PopupLoadInProgress.hide();

			if (playerDialog != null && playerDialog.isShowing()) {
				playerDialog.dismiss();
			}
		}

		// -1 marks codes with no text (5, 11, 12 and any other), for which no popup is shown.
		int txtError = -1;
		switch (event.reasonCode) {
			case 1:
				txtError = R.string.voicemail_settings_error_unknow;
				break;
			case 2:
				txtError =  R.string.voicemail_settings_error_set_notification_sms;
				break;
			case 3:
				txtError = R.string.voicemail_settings_error_set_notification_email;
				break;
			case 4:
				txtError = R.string.voicemail_settings_error_set_vm_no_message;
				break;
			case 6:
				txtError = R.string.voicemail_settings_error_activate_greeting;
				break;
			case 7:
                txtError = R.string.voicemail_settings_error_get_settings;
				break;
			case 8:
                txtError = R.string.voicemail_settings_error_download_audio_unknow;
				break;
            case 9:
                txtError = R.string.voicemail_settings_error_not_ready;
                break;
            case 10:
                txtError = R.string.voicemail_settings_error_download_audio_corrupted;
                break;
			case 13:
				txtError = R.string.voicemail_settings_error_upload_audio;
				break;
			default:
				break;
		}

		//show error on ui
        if(txtError != -1) {
            ErrorManager.showPopup(this, txtError, "", ErrorManager.ErrorLevel.INFO);
        }
    }

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MediaPlayerWrapper.ChangingEvent playEvent){
		// Progress can arrive after the dialog closed; it is then ignored.
		if(playerDialog==null)
		    return;

		((SeekBar) playerDialog.findViewById(R.id.seek_bar)).setMax(mPlayer.getDuration());
		((TextView) playerDialog.findViewById(R.id.max_duration)).setText(Date.getDurationOnlyNumbers(mPlayer.getDuration() / 1000));
		((SeekBar) playerDialog.findViewById(R.id.seek_bar)).setProgress(playEvent.getPosition());
		((TextView) playerDialog.findViewById(R.id.current_time)).setText(Date.getDurationOnlyNumbers(playEvent.getPosition() / 1000));

		// The max > 0 test stops a zero duration from ending playback at once. Once the position
		// reaches the duration, playback is stopped through the current recordingView.
		if (((SeekBar) playerDialog.findViewById(R.id.seek_bar)).getMax() > 0 && playEvent.getPosition() >= ((SeekBar) playerDialog.findViewById(R.id.seek_bar)).getMax()) {
			recordingView.stopPlaying();
		}
	}

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MediaPlayerWrapper.CompleteAudioPlaying event){
		// Called when playback completes and also when the close button posts this event, so both
		// reset the play controls.
		if(playerDialog==null)
		    return;
		recordingView.stopPlaying();
	}

	/**
	 * One local recording: its type name, the absolute file path kept in uri, and the bare file
	 * name.
	 */
	private class Recording {
		String uri;
		String fileName;
		String type;

		Recording(String type, String uri, String fileName) {
			this.uri = uri;
			this.fileName = fileName;
			this.type = type;
		}
	}

	/**
	 * Wires the buttons of one dialog's recorder view. It reads and writes the activity's flags,
	 * recorder, player and selected type.
	 */
	private class RecordingView {

	    /** The record duration in seconds */
	    final static int RECORD_DURATION = 30;
		/**
		 * The recorder widget inside the dialog that this object controls.
		 */
		VoicemailsRecorderView view;
		/**
		 * Timer for the recording seek bar; recordHandler and recordRunnable are both null when no
		 * tick is pending.
		 */
		Handler recordHandler;
        Runnable recordRunnable;

		RecordingView(final Context context, VoicemailsRecorderView view) {
			this.view = view;

			view.play_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					play(context);
				}
			});

			view.record_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.d("Record clicked !");
					Logger.in();

					// When a permission is missing, it is requested and the click ends, so the
					// user must tap again after granting it.
					if (!Permission.checkMicrophonePermission(context)) {
						Permission.requestMicrophonePermissions((Activity) context);
						return;
					}

					// Check storage
					if (!Permission.checkStoragePermission(context)) {
						Permission.requestStoragePermissions((Activity) context);
						return;
					}

					if(isPlaying)
					{
						ErrorManager.showPopup(context, R.string.voicemail_settings_error_playInProgress, "", ErrorManager.ErrorLevel.INFO);
						return;
					}

					if(isRecording)
					{
						ErrorManager.showPopup(context, R.string.voicemail_settings_error_recordInProgress, "", ErrorManager.ErrorLevel.INFO);
						return;
					}

					// The UI switches to record mode before recording starts. If startRecording
					// fails, isRecording stays false.
					view.setUiRecord(RECORD_DURATION);

					// Start record
					startRecording(context);
				}
			});

			view.stop_record_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isRecording = false;
					stopRecording();
				}
			});

            view.upload_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Upload works only on a file recorded in this dialog.
                    if(currentRecording == null){
                        Logger.w("Click on upload but no currentRecording. Unexpected");
                        return ;
                    }

                    String type = null;
                    String timestamp = null;
                    // The timestamp is sent only for the temporary greeting, as the end time in
                    // milliseconds written as a decimal string.
                    switch (getSelectedMessageTypeToActive()) {
                        case R.id.message_type_audioName:
                            type = "AudioName";
                            break;
                        case R.id.message_type_greetting:
                            type = "Greeting";
                            break;
                        case R.id.message_type_temporary:
                            type = "TemporaryGreeting";
                            //Set temporary timestamp
                            timestamp=""+dateCalendar.getTimeInMillis();
                            break;
                        case R.id.message_type_phonenumber:
                            type = "PhoneNumber";
                            break;
                        default:
                            break;
                    }

                    // The button is hidden before upload, so the same file cannot be sent twice
                    // while the request is running.
                    RecordingView.this.view.layout_upload_button.setVisibility(View.GONE);

                    // Closed by onPause or by a failure event with code 12 or 13.
                    PopupLoadInProgress.show(SettingsVoicemailActivity.this);
                    VoicemailSettings.uploaAudio(type, currentRecording.uri, timestamp);
                }
            });

            view.activate_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					// The markers and the label change at once, before any reply. The next
					// settings event redraws them from the server values.
					findViewById(R.id.message_type_greetting_icon).setVisibility(View.INVISIBLE);
					findViewById(R.id.message_type_audioName_icon).setVisibility(View.INVISIBLE);
					findViewById(R.id.message_type_temporary_icon).setVisibility(View.INVISIBLE);
					findViewById(R.id.message_type_phonenumber_icon).setVisibility(View.INVISIBLE);

					switch (getSelectedMessageTypeToActive()) {
                        case R.id.message_type_audioName:
                            VoicemailSettings.activateGreeting("AudioName", null);
							setMessageType(R.string.voicemail_settings_audioname_label);
							findViewById(R.id.message_type_audioName_icon).setVisibility(View.VISIBLE);
                            break;
                        case R.id.message_type_greetting:
                            VoicemailSettings.activateGreeting("Greeting", null);
							setMessageType(R.string.voicemail_settings_greetting_label);
							findViewById(R.id.message_type_greetting_icon).setVisibility(View.VISIBLE);
                            break;
                        case R.id.message_type_temporary:
                            // The temporary greeting is activated with the end time picked in
                            // dateCalendar, passed as decimal milliseconds.
                            VoicemailSettings.activateGreeting("TemporaryGreeting", ""+dateCalendar.getTimeInMillis());
							setMessageType(R.string.voicemail_settings_temporary_label);
							findViewById(R.id.message_type_temporary_icon).setVisibility(View.VISIBLE);
                            break;
						case R.id.message_type_phonenumber:
							VoicemailSettings.activateGreeting("PhoneNumber", null);
							setMessageType(R.string.voicemail_settings_phonenumber_label);
							findViewById(R.id.message_type_phonenumber_icon).setVisibility(View.VISIBLE);
							break;
                        default:
                            break;
					}

					// The dialog is closed after every activation; the reference itself is left
					// set.
					if(playerDialog != null) {
						playerDialog.dismiss();
					}
                }
            });

            view.use_calendar_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDate();
                }
            });
	    }

		void play(final Context context) {
		    // Playback is refused while recording. The toggle is unchecked again so the button
		    // does not look pressed.
		    if(isRecording)
            {
                view.play_button.setChecked(false);
		        ErrorManager.showPopup(context, R.string.voicemail_settings_error_recordInProgress, "", ErrorManager.ErrorLevel.INFO);
		        return;
            }

			// The second argument tells the view whether a local recording exists.
			view.setUiPlay(RECORD_DURATION, currentRecording != null);

			// The same button toggles: a second tap stops what the first started.
			if (isPlaying) {
                stopPlaying();
            }
			else {
                isPlaying = true;
                startPlaying(context);
                view.seekBarRequestFocus();
            }
		}

		void startPlaying(final Context context) {
			// With no local recording, the stored audio for the selected type is downloaded first
			// and played from the callback.
			if (currentRecording == null) {
				String type = null;
				switch (getSelectedMessageTypeToActive()) {
					case R.id.message_type_audioName:
						type = "AudioName";
						break;
					case R.id.message_type_greetting:
						type = "Greeting";
						break;
					case R.id.message_type_temporary:
						type = "TemporaryGreeting";
						break;
					case R.id.message_type_phonenumber:
						type = "PhoneNumber";
						break;
					default:
						break;
				}

				PopupLoadInProgress.show(SettingsVoicemailActivity.this);
				VoicemailSettings.downloadGreetingAudio(type, new FileUtils.FileDownloadedCallBack() {
					@Override
					public void onFileDownloaded(File downloadedFile) {
					    PopupLoadInProgress.hide();

						// A missing file resets the play flag and closes the dialog; no playback
						// starts.
						if(downloadedFile == null || !downloadedFile.exists())
                        {
                            ErrorManager.showPopup(context, R.string.voicemail_settings_error_playAudio, "", ErrorManager.ErrorLevel.INFO);
                            isPlaying = false;
                            if(playerDialog != null)
                            {
                                playerDialog.dismiss();
                            }
                            return;
                        }

						// The player may have been released by onStop while the download ran.
						if (mPlayer == null) {
							ErrorManager.showPopup(context, R.string.voicemail_settings_error_playAudio, "", ErrorManager.ErrorLevel.INFO);
							stopPlaying();
							return;
						}

						mPlayer.playAudio(context, Uri.fromFile(downloadedFile), false, "player", 0);
					}
				});
			}
			else
			{
				if (mPlayer == null) {
					ErrorManager.showPopup(context, R.string.voicemail_settings_error_playAudio, "", ErrorManager.ErrorLevel.INFO);
					stopPlaying();
					return;
				}
				// Plays the file recorded in this dialog straight from its path.
				mPlayer.playAudio(context, Uri.fromFile(new File(currentRecording.uri)), false, "player", 0);
			}
		}

		void stopPlaying() {
			// True when the selected type's active marker is visible, which means that type is the
			// active greeting. The view uses it to restore its controls after stopping.
			boolean havePlay = false;

			switch (getSelectedMessageTypeToActive()) {
				case R.id.message_type_audioName:
					havePlay = findViewById(R.id.message_type_audioName_icon).getVisibility() == View.VISIBLE;
					break;
				case R.id.message_type_greetting:
					havePlay = findViewById(R.id.message_type_greetting_icon).getVisibility() == View.VISIBLE;
					break;
				case R.id.message_type_temporary:
					havePlay = findViewById(R.id.message_type_temporary_icon).getVisibility() == View.VISIBLE;
					break;
				case R.id.message_type_phonenumber:
					havePlay = findViewById(R.id.message_type_phonenumber_icon).getVisibility() == View.VISIBLE;
					break;
				default:
					break;
			}

            isPlaying = false;
			view.setUiStopPlaying(currentRecording != null, havePlay);
			// Pauses through the bus rather than calling the player directly, then clears the
			// player's current file so the next play starts again.
			EventBus.getDefault().post(new MediaPlayerWrapper.PauseAudioPlaying());
			if (SettingsVoicemailActivity.this.mPlayer != null) {
				SettingsVoicemailActivity.this.mPlayer.resetCurrentPlayingFile();
			}
		}

		void startRecording(Context context) {
			Logger.in();

			// The directory is created on demand; mkdirs' result is not checked.
			File dir = Environment.getExternalStorageDirectory();
			File path = new File(dir.getAbsolutePath() + RECORDS_FOLDER);
			if (!path.exists()) {
				path.mkdirs();
			}

            String fileName = null;
            String type = null;
			// The path becomes <external storage>/VoicemailRecord/tmp_<type>.mp4; for example,
			// Greeting gives tmp_Greeting.mp4. Each new recording of a type reuses the same name.
			switch (getSelectedMessageTypeToActive()) {
                case R.id.message_type_audioName:
                    type = "AudioName";
                    fileName = "tmp_" + type + ".mp4";
                    break;
                case R.id.message_type_greetting:
                    type = "Greeting";
                    fileName = "tmp_" + type + ".mp4";
                    break;
                case R.id.message_type_temporary:
                    type = "TemporaryGreeting";
                    fileName = "tmp_" + type + ".mp4";
                    break;
                // The record button is hidden for this type in showPlayerDialog, so type and
                // fileName stay null on this branch.
                case R.id.message_type_phonenumber:
                    //Not used
                    break;
                default:
                    break;
            }

			String filePath = dir.getAbsolutePath() + RECORDS_FOLDER + "/" + fileName;
			currentRecording = new Recording(type, filePath, fileName);

			Logger.d("File record path " + filePath + " type" + currentRecording.type);

			// Records mono AAC audio in an MPEG-4 container at 8000 Hz from the microphone.
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setOutputFile(filePath);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setAudioChannels(1);
			mRecorder.setAudioSamplingRate(8000);

			// The flag is set only after start succeeds. On IOException the recorder is released
			// and nulled, and the flag stays false.
			try {
				mRecorder.prepare();
				mRecorder.start();
				isRecording = true;
				updateRecordSeekBar();
			} catch (IOException e) {
				mRecorder.release();
				mRecorder = null;
				ErrorManager.showPopup(context, R.string.voicemail_settings_error_recording, "",ErrorManager.ErrorLevel.INFO);
				Logger.w("Media recorder not ready, this is unexpected !");
			}
		}

        /**
         * Each tick runs 100 ms after the last and adds 1 to the progress, so 300 ticks make the
         * 30 second limit. The time label shows progress / 10 seconds; for example, 150 ticks show
         * 15. The chain ends at 301 ticks or when isRecording turns false, hiding the seek bar and
         * stopping the recording.
         */
        void updateRecordSeekBar() {
            // A new Handler and runnable are stored on every tick, so stopRecordHandler always
            // removes the latest pending one.
            recordHandler = new Handler();
            recordRunnable = new Runnable() {
                @Override
                public void run() {
                    int progress = view.getSeekBarProgress() + 1;

                    view.seek_bar.setMax(3 * 100);
                    view.max_duration.setText(Date.getDurationOnlyNumbers(RECORD_DURATION));
                    view.seek_bar.setProgress(progress);
                    view.current_time.setText(Date.getDurationOnlyNumbers(progress / 10));

                    if (progress <= 3 * 100 && isRecording) {
                        updateRecordSeekBar();
                    } else {
                        RecordingView.this.view.layout_seek_bar.setVisibility(View.GONE);
                        stopRecording();
                    }
                }
            };
            recordHandler.postDelayed(recordRunnable, 100);
        }

		/**
		 * Restores the controls after recording: upload, record and play are shown, and stop is
		 * hidden.
		 */
		void stopRecording() {
			Logger.in();

            stopRecordHandler();

			view.layout_upload_button.setVisibility(View.VISIBLE);
			view.layout_record_button.setVisibility(View.VISIBLE);
			view.layout_stop_record_button.setVisibility(View.GONE);
			view.layout_play_button.setVisibility(View.VISIBLE);

			// For the temporary type, the end-date row appears and its calendar button is enabled,
			// so a recorded file can get an end time before upload.
			if (getSelectedMessageTypeToActive() == R.id.message_type_temporary && playerDialog != null) {
				view.layout_until.setVisibility(View.VISIBLE);
				((View)playerDialog.findViewById(R.id.use_calendar_button)).setEnabled(true);

			}
		}

		/**
		 * Use the recordHandler to manage stop recording
		 */
		void stopRecordHandler() {
            // Cleared first, so a tick already queued ends its chain instead of scheduling
            // another.
            isRecording = false;
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example right after start. The error is only logged, and release below still runs.
            try {
                if (mRecorder != null) {
                    mRecorder.stop();
                }
            }
            catch(Exception ex)
            {
                Logger.e(ex.getLocalizedMessage());
            }
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }

            // Removing the pending runnable stops the seek bar chain when the recording ends
            // early.
            if(recordHandler != null && recordRunnable != null) {
                recordHandler.removeCallbacks(recordRunnable);
                recordRunnable = null;
                recordHandler = null;
            }
		}
	}

	/**
	 *  selectedMessageTypeToActive
	 */
	private int getSelectedMessageTypeToActive() {
		return selectedMessageTypeToActive;
	}

	private void setSelectedMessageTypeToActive(int selectedMessageTypeToActive) {
		this.selectedMessageTypeToActive = selectedMessageTypeToActive;
	}

	/**
	 * Sets the summary label on the main screen to the given string resource.
	 */
	private void setMessageType(int StringId) {
		((TextView)findViewById(R.id.label_message_type)).setText(StringId);
	}

	/**
	 * Builds a new dialog on each tap. It is not cancelable, so it closes only through the close
	 * button or code.
	 */
	private void showPlayerDialog(View view) {
		boolean canPlay = false;
		boolean canActivate = false;
		boolean canSetTemporary = false;

		playerDialog = new Dialog(this);
		playerDialog.setCancelable(false);
		Window window = playerDialog.getWindow();
		// The no-title feature must be requested before setContentView, which Window requires.
		if (window != null)
			playerDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		playerDialog.setContentView(R.layout.dialog_voicemail_player);

		// Replaces any previous RecordingView; only the newest dialog's buttons are wired to the
		// shared state.
		recordingView = new RecordingView(this, (VoicemailsRecorderView)playerDialog.findViewById(R.id.recorder_greeting));

		playerDialog.findViewById(R.id.close_voicemail_dialog).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop recording if user close the dialog
				if(isRecording)
				{
					currentRecording = null;
					recordingView.stopRecording();
				}

				// Posts the completion event so the play controls and the player are reset before
				// the dialog goes away.
				EventBus.getDefault().post(new MediaPlayerWrapper.CompleteAudioPlaying());

				// Dismiss dialog
				if(playerDialog != null)
					playerDialog.dismiss();
			}
		});


		// Reset between each type click
		playerDialog.findViewById(R.id.layout_until).setVisibility(View.GONE);
		playerDialog.findViewById(R.id.layout_upload_button).setVisibility(View.GONE);
		// A recording from an earlier dialog is never offered for play or upload in the new one.
		currentRecording = null;

		// Stored before the settings check, so the selected type changes even when the dialog is
		// not shown.
		setSelectedMessageTypeToActive(view.getId());

		// Without settings the dialog is built but never shown, and an error popup appears.
		if(settings == null || settings.audios == null)
		{
			ErrorManager.showPopup(getApplicationContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.ERROR);
			return;
		}

		switch (view.getId()) {
			case R.id.message_type_audioName:
				((TextView) playerDialog.findViewById(R.id.player_title)).setText(R.string.voicemail_settings_audioname_label);
				// Play needs stored audio files for the type; activate also needs the type not to
				// be the current one.
				canPlay = settings.audios.AudioName != null && settings.audios.AudioName.files != null;
				canActivate = settings.audios.AudioName != null &&
						settings.audios.AudioName.files != null && !"AudioName".equals(settings.audios.current.name);
				break;
			case R.id.message_type_greetting:
				((TextView) playerDialog.findViewById(R.id.player_title)).setText(R.string.voicemail_settings_greetting_label);
				canPlay = settings.audios.Greeting != null && settings.audios.Greeting.files != null;
				canActivate = settings.audios.Greeting != null &&
						settings.audios.Greeting.files != null && !"Greeting".equals(settings.audios.current.name);
				break;
			case R.id.message_type_temporary:
				((TextView) playerDialog.findViewById(R.id.player_title)).setText(R.string.voicemail_settings_temporary_label);
				canPlay = settings.audios.TemporaryGreeting != null && settings.audios.TemporaryGreeting.files != null;
				canActivate = settings.audios.TemporaryGreeting != null &&
						settings.audios.TemporaryGreeting.files != null && !"TemporaryGreeting".equals(settings.audios.current.name);
				// The end date can be changed only when the temporary greeting can be activated.
				canSetTemporary = canActivate;

				// Reset date picker
				if ("TemporaryGreeting".equals(settings.audios.current.name)) {
					// For the active temporary greeting, the stored end time string is parsed;
					// when it is null, the current time is used.
					long timestamp = settings.audios.current.endTimeInMillis != null ? Long.parseLong(settings.audios.current.endTimeInMillis) : System.currentTimeMillis();
					dateCalendar.setTimeInMillis(timestamp);
				} else {
					// For example, a tap at 10:00 preselects 12:00 the same day.
					dateCalendar.setTimeInMillis(System.currentTimeMillis() + DEFAULT_TEMPORARY_DURANTION); //default value
				}

				// Also records this value as the fallback that selectTime restores when the user
				// picks a past time.
				updateUntilText(dateCalendar.getTimeInMillis());
				break;

			case R.id.message_type_phonenumber:
				((TextView) playerDialog.findViewById(R.id.player_title)).setText(R.string.voicemail_settings_phonenumber_label);
				canPlay 	= false;
				// Phone number has no audio to play. When it is already current, the method
				// returns before show(), so the tap opens nothing.
				canActivate = !"PhoneNumber".equals(settings.audios.current.name);
				if(!canActivate)
					return;
				break;
			default:
				break;
		}

		// Only the temporary type shows the end-date row, and its button is enabled only when
		// activation is possible.
		playerDialog.findViewById(R.id.layout_until).setVisibility(view.getId() == R.id.message_type_temporary ? View.VISIBLE : View.GONE);
		playerDialog.findViewById(R.id.use_calendar_button).setEnabled(view.getId() == R.id.message_type_temporary && canSetTemporary);
		playerDialog.findViewById(R.id.layout_play_button).setVisibility(canPlay ? View.VISIBLE : View.GONE);
		// Recording is offered for every type except phone number.
		playerDialog.findViewById(R.id.layout_record_button).setVisibility(view.getId()!=R.id.message_type_phonenumber ? View.VISIBLE : View.GONE);
		playerDialog.findViewById(R.id.layout_activate_button).setVisibility(canActivate ? View.VISIBLE : View.GONE);

		playerDialog.show();
	}

	//======================================================================================================================
	// DATE PICKER
	//======================================================================================================================

	TimePickerDialog timePickerDialog;
	DatePickerDialog datePickerDialog;
	private Calendar dateCalendar;
	/**
	 * Last accepted end time, written by updateUntilText. selectTime puts it back into
	 * dateCalendar when a past time is picked.
	 */
	private long untilTimeInMillis;

	/**
	 * Picking the date opens the time picker, so a full end time is always chosen as date then
	 * time.
	 */
	private void selectDate() {
		datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
										  int month, int day) {
						// The date is written with the current hour and minute and zero seconds
						// before the time picker opens.
						setCalendarDate(year, month, day);
						selectTime();
					}
				},
				dateCalendar.get(Calendar.YEAR),
				dateCalendar.get(Calendar.MONTH),
				dateCalendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	private void selectTime() {
		// The picker opens at the calendar's hour and minute in 24-hour mode.
		timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, final int hourOfDay, int minute) {
				setCalendarTime(hourOfDay, minute, 0);

				// A rejected past time is undone in the calendar, and the label keeps showing the
				// previous end.
				if (dateCalendar.getTimeInMillis() < System.currentTimeMillis()) {
					dateCalendar.setTimeInMillis(untilTimeInMillis);
					ErrorManager.showPopup(getApplicationContext(),R.string.error_presence_endtime_invalid, "", ErrorManager.ErrorLevel.ERROR);
					return;
				}

				updateUntilText(dateCalendar.getTimeInMillis());
			}
		}, dateCalendar.get(Calendar.HOUR_OF_DAY), dateCalendar.get(Calendar.MINUTE), true);
		timePickerDialog.show();
	}

	private void setCalendarDate(int year, int month, int day) {
		// The month is 0-based, as both DatePicker and Calendar use it, so no conversion is
		// needed.
		dateCalendar.set(year, month, day, dateCalendar.get(Calendar.HOUR_OF_DAY), dateCalendar.get(Calendar.MINUTE), 0);
	}

	private void setCalendarTime(int hourOfDay, int minute, int seconds) {
		// Keeps the date already set and replaces the hour, minute and seconds.
		dateCalendar.set(dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, seconds);
	}

	private void updateUntilText(long timestamp) {
		// Stored before the dialog check, so the fallback end time is kept even with no dialog.
		untilTimeInMillis = timestamp;
		if(playerDialog ==null){
            return;
        }

		// Gets the locale's preferred order for year, month, day, hour and minute, so the label
		// matches the user's locale.
		String formatPresenceEndDate = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yy/MM/dd HH:mm");
		SimpleDateFormat sdf = new SimpleDateFormat(formatPresenceEndDate, Locale.getDefault());
		((Button) playerDialog.findViewById(R.id.use_calendar_button)).setText(getString(R.string.voicemail_settings_until_label, sdf.format(timestamp)));
		// The calendar button carries the formatted end time and is made visible every time it is
		// updated.
		playerDialog.findViewById(R.id.use_calendar_button).setVisibility(View.VISIBLE);
	}
}
