/*
 * Shows one chat thread: it reads a thread id, SMS number, title and SMS-only flag from the
 * launching intent, gives the id to the embedded ChatFragment, and wires up the IM text field and
 * send button. A sticky ChatMessages event, delivered on the main thread, then decides which input
 * bar is visible, replaces recipientID with the thread id it carries, and rebuilds the title and
 * avatar from the thread's remotes. IM sends go through ChatMessages.sendIM with the current
 * recipientID, and the SMS bar hands the stored number to SMSSender. Real-time updates for the
 * thread are stopped in onStop.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ChatMessages;
import com.galvevik.vera.core.models.TextMessage;
import com.galvevik.vera.ui.fragments.ChatFragment;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.SMSSender;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IstraChatDetailActivity extends BaseActivity {
    /**
     * Used only to build the character-count label next to the IM field.
     */
    private static final int MAX_MESSAGE_LENGTH = 900;
    /**
     * Id given to ChatFragment and to sendIM. It starts as the intent's "id" extra and is
     * overwritten by the thread id of each successful ChatMessages event. It stays null when there
     * are no extras, and sendIm then does nothing.
     */
    String recipientID;
    /**
     * Number from the intent's "number" extra. The SMS bar only appears when this is non-empty and
     * the device can send SMS.
     */
    String smsNumber;

    /**
     * Treats a thread as SMS unless it has exactly one remote whose contact id starts with
     * "IUser-". A single remote "IUser-42" gives false. Two remotes, an empty array, or one remote
     * with a null id all give true.
     */
    public static boolean isSmsMessage(TextMessage.Remote[] remotes) {
        return !(remotes.length == 1 && remotes[0].remoteContactID != null && remotes[0].remoteContactID.startsWith("IUser-"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_istra_chat_detail);
        Ui.setupToolBar(this, R.id.toolbar_subpage);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            recipientID = bundle.getString("id");
            smsNumber = bundle.getString("number");

            // The bar chosen here is hidden again at the end of onCreate, so it only matters until
            // then.
            setSMSThreadUi(bundle.getBoolean("smsOnly", false));

            String title = bundle.getString("title");
            if (title != null && title.length() > 0)
                ((TextView) findViewById(R.id.label)).setText(title);

            // Expects the layout to hold a ChatFragment under this id; without one, the cast or
            // the init call would fail.
            ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.chatFragment);
            chatFragment.init(recipientID);
        }

        EditText editText = (EditText) findViewById(R.id.im_edit_text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s.length() is the length of the whole current text, not of the change, so the
                // counter shows the full message length.
                setCharacterCountLabel(s.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        findViewById(R.id.sendIM_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendIm();
            }
        });

        // Hides both input bars whatever smsOnly chose above. No input is visible until a
        // ChatMessages event or a failed fetch picks one.
        findViewById(R.id.im_input_layout).setVisibility(View.GONE);
        findViewById(R.id.sms_input_layout).setVisibility(View.GONE);

        // Shows the label for an empty field before any typing.
        setCharacterCountLabel(0);
    }


    /**
     * Trims the text and sends only when it is non-empty and a recipient is known. The field is
     * cleared only after a send, so whitespace-only input stays in place.
     */
    private void sendIm() {
        EditText inputText = (EditText) findViewById(R.id.im_edit_text);
        if (recipientID != null) {
            String body = inputText.getText().toString().trim();
            if (body.length() > 0) {
                ChatMessages.sendIM(getApplicationContext(), body, recipientID);
                inputText.setText("");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.in();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.in();
        // Stops live updates for this thread once the activity is no longer visible.
        ChatMessages.stopThreadRealtime(this);
    }

    /**
     * Loads the image from picUri when it is non-empty. Otherwise it falls back to the group icon
     * or the single-contact placeholder.
     */
    private void setProfilePic(String picUri, boolean isGroup) {
        ImageView imageView = ((ImageView) findViewById(R.id.profilePic));
        if (picUri != null && picUri.length() > 0) {
            Ui.setImageView(this, imageView, picUri);
        } else {
            if (isGroup)
                imageView.setImageDrawable(getDrawable(R.drawable.group_icon));
            else
                imageView.setImageDrawable(getDrawable(R.drawable.profile_placeholder));
        }
    }

    /**
     * Shows exactly one of the two input bars: the SMS bar when activate is true, the IM bar
     * otherwise.
     */
    private void setSMSThreadUi(boolean activate) {
        View sms = findViewById(R.id.sms_input_layout);
        View im = findViewById(R.id.im_input_layout);
        if (activate) {
            sms.setVisibility(View.VISIBLE);
            im.setVisibility(View.GONE);
        } else {
            sms.setVisibility(View.GONE);
            im.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Because the subscription is sticky, the last ChatMessages posted before this activity
     * subscribed is still delivered when it subscribes.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatMessages messages) {
        if (!messages.failedFetch) {
            View smsinput = findViewById(R.id.sms_input_layout);
            View iminput = findViewById(R.id.im_input_layout);
            boolean isSMS = isSmsMessage(messages.remotes);

            // An SMS thread gets the SMS bar only with a non-empty number and SMS capability.
            // Otherwise both bars stay hidden and no reply input is offered.
            if (isSMS) {
                if (smsNumber != null && smsNumber.length() > 0 && SMSSender.smsPossible(this)) {
                    setSMSThreadUi(true);
                } else {
                    smsinput.setVisibility(View.GONE);
                    iminput.setVisibility(View.GONE);
                }
            } else {
                setSMSThreadUi(false);
            }

            // Later IM sends go to the fetched thread's id rather than the intent's id.
            recipientID = messages.threadID;
            TextMessage.Remote[] remotes = messages.remotes;
            String sTitle = "";
            String sAnd = getResources().getString(R.string.comma_separation);
            // Uses each remote's label, or its SMS number when the label is empty, and skips
            // remotes that have neither. Labels "Ann" and "Bo" give "Ann" + separator + "Bo".
            for (int i = 0; i < remotes.length; i++) {
                TextMessage.Remote remote = remotes[i];
                String text = null;
                if (remote.remoteLabel != null && remote.remoteLabel.length() > 0) {
                    text = remote.remoteLabel;
                } else if (remote.smsNumber != null && remote.smsNumber.length() > 0) {
                    text = remote.smsNumber;
                }
                if (text != null) {
                    if (sTitle.length() > 0)
                        sTitle = sTitle.concat(sAnd);
                    sTitle = sTitle.concat(text);
                }
            }
            // More than one remote shows the group icon, exactly one shows that remote's photo,
            // and none shows the single placeholder.
            if (remotes.length > 1)
                setProfilePic("", true);
            else if (remotes.length == 1)
                setProfilePic(remotes[0].remoteUrlPhoto, false);
            else
                setProfilePic("", false);
            ((TextView) findViewById(R.id.label)).setText(sTitle);
        } else {
            // On a failed fetch, the IM bar is shown and focused with the keyboard open. The
            // sticky event is removed so later subscribers do not receive it again.
            EditText editText = findViewById(R.id.im_edit_text);
            editText.requestFocus();
            Ui.showSoftKeyboard(this);
            findViewById(R.id.im_input_layout).setVisibility(View.VISIBLE);
            EventBus.getDefault().removeStickyEvent(messages);
        }
    }

    private void setCharacterCountLabel(int count) {
        View characterCountLabel = findViewById(R.id.message_character_count);
        // The count label may be absent from the layout, so it is checked before the cast.
        if (characterCountLabel != null && characterCountLabel instanceof TextView) {
            ((TextView) characterCountLabel).setText(Strings.getCustomMessageCharacterCountLabel(this, count, MAX_MESSAGE_LENGTH));
        }
    }

    /**
     * The public signature with a View parameter fits an android:onClick handler. It passes the
     * stored number, which may be null, to SMSSender.
     */
    public void onSMSClicked(View view) {
        SMSSender.sendSMS(this, smsNumber);
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden after super has started the back navigation.
        super.onBackPressed();
        EditText editText = findViewById(R.id.im_edit_text);
        Ui.hideSoftKeyboard(editText);
    }
}
