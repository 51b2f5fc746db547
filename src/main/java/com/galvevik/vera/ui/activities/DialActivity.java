/*
 * Runs the dial pad: keypad buttons edit the text of dial_field, and each text change updates the
 * call button's opacity and binds its click listener again. setCallButtonClickListener captures
 * the dialed text when it binds, so the listener only knows the field as of its last rebind; the
 * sticky CallState subscription also rebinds it with the latest ongoing calls. The listener has
 * three modes: a pick flow from the extras acting on one call, ongoing calls whose first entry
 * supports action 406 (group call control or the call dialog), or a plain outgoing call.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.ui.data.CallContactShower;
import com.galvevik.vera.ui.views.AppBottomView;
import com.galvevik.vera.ui.views.CallDialog;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DialActivity extends BaseActivity {

    /**
     * Same rule as in ContactsActivity: kept only when the pick flag is true, and cleared once its
     * call ends.
     */
    public Bundle pickableBundle = null;
    /**
     * Call list from the last non-null CallState event; null until one arrives.
     */
    private List<Call> mCallsOngoing = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dial);

        // Listeners are set before the extras are read; the title and bottom view change only in a
        // pick flow.
        initializeDialField();
        initializeKeypad();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pickableBundle = extras;
            if (!pickableBundle.getBoolean(ContactsActivity.PICKABLE_CONTACT_TAG, false))
                pickableBundle = null;

            if (pickableBundle != null) {
                // if this screen is here to pick a user/contact - middle of several flows
                updateTitle();

                AppBottomView mAppBottomView = findViewById(R.id.keypad_bottom_view);
                mAppBottomView.setPickableBundle(pickableBundle);
            }
        }
    }

    private void updateTitle() {
        TextView titleView = findViewById(R.id.dial_title);
        String title;

        String dialType = pickableBundle.getString(ContactsActivity.PICKABLE_ACTION_TAG, "");
        // A String switch compares with equals, so the default empty value falls to the keypad
        // explanation title, while a new call shows the display extra instead of a resource.
        switch (dialType) {
            case ContactsActivity.PICKABLE_ACTION_ADD_PARTY:
                title = getResources().getString(R.string.dialpad_title_addParty);
                break;
            case ContactsActivity.PICKABLE_ACTION_REDIRECT:
                title = getResources().getString(R.string.dialpad_title_redirect);
                break;
            case ContactsActivity.PICKABLE_ACTION_NEW_CALL:
                title = pickableBundle.getString(ContactsActivity.PICKABLE_DISPLAY_TAG);
                break;
            default:
                title = getResources().getString(R.string.explanation_icon_keypad);
                break;
        }
        titleView.setText(title);
    }

    private void initializeDialField() {
        TextView dialField = findViewById(R.id.dial_field);

        dialField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The call button is at half opacity while the field is empty and at full opacity
                // once any character is present.
                findViewById(R.id.item_call).setAlpha(s.length() > 0 ? 1 : 0.5f);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rebinding after every change refreshes the value the click listener captured.
                setCallButtonClickListener();
            }
        });
    }

    private void initializeKeypad() {
        findViewById(R.id.item_1).setOnClickListener((item) -> addText("1"));
        findViewById(R.id.item_2).setOnClickListener((item) -> addText("2"));
        findViewById(R.id.item_3).setOnClickListener((item) -> addText("3"));
        findViewById(R.id.item_4).setOnClickListener((item) -> addText("4"));
        findViewById(R.id.item_5).setOnClickListener((item) -> addText("5"));
        findViewById(R.id.item_6).setOnClickListener((item) -> addText("6"));
        findViewById(R.id.item_7).setOnClickListener((item) -> addText("7"));
        findViewById(R.id.item_8).setOnClickListener((item) -> addText("8"));
        findViewById(R.id.item_9).setOnClickListener((item) -> addText("9"));
        findViewById(R.id.item_star).setOnClickListener((item) -> addText("*"));
        findViewById(R.id.item_0).setOnClickListener((item) -> addText("0"));
        findViewById(R.id.item_sharp).setOnClickListener((item) -> addText("#"));

        // Long presses add the secondary characters; returning true consumes the event so the
        // short-click character is not added as well.
        findViewById(R.id.item_star).setOnLongClickListener((item) -> {
            addText(",");
            return true;
        });
        findViewById(R.id.item_0).setOnLongClickListener((item) -> {
            addText("+");
            return true;
        });
        findViewById(R.id.item_sharp).setOnLongClickListener((item) -> {
            addText(";");
            return true;
        });

        findViewById(R.id.item_delete).setOnClickListener((item) -> removeText());
        // A long press on delete clears the whole field.
        findViewById(R.id.item_delete).setOnLongClickListener((item) -> {
            clearText();
            return true;
        });
    }

    private void addText(String char_pressed) {
        String current_text = ((TextView) findViewById(R.id.dial_field)).getText().toString();
        // Appends at the end whatever the cursor position; setText fires the TextWatcher, which
        // rebinds the call button.
        String new_text = current_text + char_pressed;
        ((TextView) findViewById(R.id.dial_field)).setText(new_text);
    }

    private void removeText() {
        String current_text = ((TextView) findViewById(R.id.dial_field)).getText().toString();
        // The guard keeps substring from getting an end index of -1 on an empty field; e.g. "123"
        // becomes "12".
        if (current_text.length() == 0) return;
        String new_text = current_text.substring(0, current_text.length() - 1);
        ((TextView) findViewById(R.id.dial_field)).setText(new_text);
    }

    private void clearText() {
        ((TextView) findViewById(R.id.dial_field)).setText("");
    }

    /**
     * Sticky, so the most recently posted CallState is delivered as soon as this subscriber
     * registers, not only on later changes.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState callState) {
        // clear pickableBundle in case the call has ended.
        if (pickableBundle != null) {
            String callID = pickableBundle.getString(ContactsActivity.PICKABLE_CALLID_TAG);
            // The call is looked up through CallState.initialize() rather than through the event
            // argument.
            Call call = CallState.initialize().getCall(callID);

            if (call == null) {
                // the call has ended, clear dial screen
                pickableBundle = null;
                ((TextView) findViewById(R.id.dial_field)).setText("");
                ((TextView) findViewById(R.id.dial_title)).setText(getResources().getString(R.string.explanation_icon_keypad));
            }
        }

        // Checked after the pick-flow part, which does not use the event; a null event leaves
        // mCallsOngoing and the listener as they were.
        if(callState == null) return;

        this.mCallsOngoing = callState.getCalls();
        setCallButtonClickListener();
    }

    private void setCallButtonClickListener() {
        TextView dialField = findViewById(R.id.dial_field);
        // Snapshot captured by the lambdas below; later typing does not change it until this
        // method runs again.
        String value = dialField != null && dialField.getText() != null ? dialField.getText().toString() : "";
        View mView = findViewById(R.id.dial_container);

        if (pickableBundle != null) {
            // we are part of a flow, what kind of action we want to redirect to ?
            String callID = pickableBundle.getString(ContactsActivity.PICKABLE_CALLID_TAG, null);
            CallState mCallState = CallState.initialize();
            Call call = mCallState.getCall(callID);

            // Returns without binding, so any listener set earlier stays on the button.
            if (call == null) {
                // Should never append... The activity would not exist if the call was ended.
                Logger.w("Unexpected. No call to handle. ");
                return;
            }
            String actionType = pickableBundle.getString(ContactsActivity.PICKABLE_ACTION_TAG, "");
            if (ContactsActivity.PICKABLE_ACTION_REDIRECT.equals(actionType)) {
                // For a redirect the opacity is recomputed here as well.
                findViewById(R.id.item_call).setAlpha(dialField != null && dialField.getText().toString().length() > 0 ? 1 : 0.5f);
            }
            findViewById(R.id.item_call).setOnClickListener((e) -> {
                FirebaseHandler.logAnalytics(e.getContext(), "dial_view_click_call");
                if (call == null) {
                    Logger.w("Unexpected. No call to handle. ");
                    return;
                }
                if (value.isEmpty()) {
                    return;
                }

                // Dialing the number of the flow's own call opens the group call control screen
                // instead of acting on it.
                if (value.equals(call.displayedNumber)) {
                    NavigateTo.groupCallControlActivity(DialActivity.this);
                    Ui.blockButtonInputTemporarily(e);
                    return;
                }

                String action = pickableBundle.getString(ContactsActivity.PICKABLE_ACTION_TAG, "");
                // An action other than the three known values does nothing on click.
                switch (action) {
                    case ContactsActivity.PICKABLE_ACTION_NEW_CALL:
                        CallsUtils.makeCall(mView, value, null, false);
                        break;
                    case ContactsActivity.PICKABLE_ACTION_REDIRECT:
                        CallsUtils.makeRedirect(mView, call, value);
                        break;
                    case ContactsActivity.PICKABLE_ACTION_ADD_PARTY:
                        CallsUtils.makeAddParty(mView, call, value);
                        break;
                }
            });
        } else if (this.mCallsOngoing != null && this.mCallsOngoing.size() > 0 && mCallsOngoing.get(0).isCallSupportAction(406)) {
            // A number already part of the ongoing calls opens the group call control screen,
            // any other number shows the call dialog.
            boolean taken = false;
            // taken becomes true if any ongoing call shows exactly the dialed text; null calls and
            // null numbers are skipped.
            for (Call call : this.mCallsOngoing) {
                if (call!=null && call.displayedNumber != null && call.displayedNumber.equals(value)) {
                    taken = true;
                }
            }
            if (taken) {
                findViewById(R.id.item_call).setOnClickListener((e) -> {
                    NavigateTo.groupCallControlActivity(DialActivity.this);
                    Ui.blockButtonInputTemporarily(e);
                });
            } else {
                findViewById(R.id.item_call).setOnClickListener((e) -> {
                    if (value.isEmpty()) return;
                    // CallsUtils chooses the call to act on and which options are allowed; the
                    // message is posted on the bus and shown by this activity's own subscriber
                    // below.
                    CallsUtils.CallDisplay tmp = CallsUtils.getCallToHandle(DialActivity.this.mCallsOngoing);
                    EventBus.getDefault().post(new CallContactShower.ShowCallDialogMessage(value,
                            tmp.callToHandle, false, tmp.hasNewCallAllowed, tmp.hasRedirectAllowed));
                    Ui.blockButtonInputTemporarily(e);
                });
            }
        } else {
            // With no pick flow and no qualifying ongoing call, a non-empty value places a plain
            // call.
            findViewById(R.id.item_call).setOnClickListener((e) -> {
                if (value.isEmpty()) return;
                CallsUtils.makeCall(e, value, null, false);
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final CallContactShower.ShowCallDialogMessage event) {
        // Shows the call dialog for any ShowCallDialogMessage, including the one posted by
        // setCallButtonClickListener.
        CallDialog.showCallDialog(this, event);
    }


}
