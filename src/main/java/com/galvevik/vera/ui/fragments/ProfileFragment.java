/*
 * Shows a contact's profile (name, presence, photo and custom status message) whenever a Contact
 * event reaches the main thread, and lets the user edit the custom status inline on their own
 * profile. fillProfile fills the views and hands the status text to initCustomPresence, which
 * wires the edit button, character counter and send key. The button toggles between display and
 * edit modes, tracked in isEditCustomMessage. updateCustomPresenceMessage closes the editor and,
 * if the text changed, sends it through UserProfile and shows a loader. The next fillProfile hides
 * that loader again.
 */
package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.views.ProfileStateImageView;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends EventBusSubscriberFragment {
    /**
     * Limit shown in the counter label only; it goes to the label formatter, and this code does
     * not cut off longer input.
     */
    private static final int MAX_MESSAGE_LENGTH = 140;

    /**
     * True while the inline editor is open; the edit button flips it, and both initCustomPresence
     * and the send key set it back to false.
     */
    private boolean isEditCustomMessage = false;

    /**
     * Kept so the previous watcher can be removed first, because initCustomPresence runs on every
     * Contact event and would otherwise stack watchers on the same EditText.
     */
    private TextWatcher customStatusWatcher;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    /**
     * MAIN mode delivers on the UI thread, so fillProfile can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contact contact) {
        fillProfile(contact);
    }


    /**
     * A null status shows the placeholder label text; for someone else's profile the edit button
     * is hidden, and so is the label when it only holds the placeholder.
     */
    private void initCustomPresence(View view, boolean isUserProfile, String customPresenceState) {

        TextView customPresenceStateLabel = view.findViewById(R.id.custom_status);

        customPresenceStateLabel.setText(customPresenceState == null ? getResources().getString(R.string.label_add_additional_text) : customPresenceState);
        customPresenceStateLabel.setVisibility(View.VISIBLE);

        Button editCustomMessage = view.findViewById(R.id.button_edit_custom_status);

        if (!isUserProfile) {

            editCustomMessage.setVisibility(View.GONE);

            // Compares the shown text with the placeholder rather than testing the status for
            // null, so a status equal to the placeholder text is hidden as well.
            if (customPresenceStateLabel.getText().equals(getResources().getString(R.string.label_add_additional_text))) {
                customPresenceStateLabel.setVisibility(View.GONE);
            }

            return;
        }

        editCustomMessage.setVisibility(View.VISIBLE);

        RelativeLayout layoutCustomMessageEditText = view.findViewById(R.id.layout_custom_status);
        layoutCustomMessageEditText.setBackground(getResources().getDrawable(R.drawable.edit_text_background_style, view.getContext().getTheme()));

        EditText editCustomStatus = view.findViewById(R.id.edit_custom_status);
        final TextView characterCount = view.findViewById(R.id.message_character_count);

        LinearLayout layoutEditCustomStatus = view.findViewById(R.id.layout_edit_custom_status);
        // Each refill returns to display mode, matching isEditCustomMessage being reset below.
        layoutEditCustomStatus.setVisibility(View.GONE);

        editCustomMessage.setBackground(getResources().getDrawable(R.drawable.mtrx_edit_room_button, view.getContext().getTheme()));
        isEditCustomMessage = false;

        if (customStatusWatcher != null) {
            editCustomStatus.removeTextChangedListener(customStatusWatcher);
        }
        customStatusWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Counts the EditText's whole current length rather than using the callback's
                // start and count, e.g. 12 characters gives the label for 12 of 140.
                characterCount.setText(Strings.getCustomMessageCharacterCountLabel(App.getAppContext(), editCustomStatus.getText().length(), MAX_MESSAGE_LENGTH));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        editCustomStatus.addTextChangedListener(customStatusWatcher);


        // The send key commits just like a second press of the button; returning false leaves the
        // action unconsumed for default IME handling.
        editCustomStatus.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                updateCustomPresenceMessage();
                isEditCustomMessage = false;
            }
            return false;
        });

        // The first press opens the editor and switches the button to the send style, the second
        // press commits; the flag flips after either branch.
        editCustomMessage.setOnClickListener(v -> {


            if (!isEditCustomMessage) {

                v.setBackground(getResources().getDrawable(R.drawable.mtrx_send_button_style
                        , v.getContext().getTheme()));

                customPresenceStateLabel.setVisibility(View.GONE);
                layoutEditCustomStatus.setVisibility(View.VISIBLE);

                editCustomStatus.setHorizontallyScrolling(false);
                editCustomStatus.setVerticalScrollBarEnabled(false);
                // Starts as one line and grows to at most five as text wraps, since horizontal
                // scrolling is turned off.
                editCustomStatus.setLines(1);
                editCustomStatus.setMaxLines(5);



                // Prefills with the status last passed to initCustomPresence, not the label text;
                // the cursor goes to the end, or to 0 when it is empty.
                editCustomStatus.setText(customPresenceState);
                int position = TextUtils.isEmpty(customPresenceState) ? 0 : editCustomStatus.getText().length();
                editCustomStatus.setSelection(position);

                Ui.setFocusAndShowKeyboard(editCustomStatus);

            } else {

                updateCustomPresenceMessage();
            }
            isEditCustomMessage = !isEditCustomMessage;
        });
    }


    /**
     * Always closes the editor and restores display mode, and sends the text only when it is
     * non-empty or changed and a current profile exists.
     */
    private void updateCustomPresenceMessage() {

        View profileView = getView();

        if (profileView == null) {
            return;
        }

        Button editCustomMessage = profileView.findViewById(R.id.button_edit_custom_status);
        EditText editCustomStatus = profileView.findViewById(R.id.edit_custom_status);
        TextView customPresenceState = profileView.findViewById(R.id.custom_status);
        LinearLayout layoutEditCustomStatus = profileView.findViewById(R.id.layout_edit_custom_status);

        editCustomMessage.setBackground(getResources().getDrawable(R.drawable.mtrx_edit_room_button, profileView.getContext().getTheme()));

        layoutEditCustomStatus.setVisibility(View.GONE);
        customPresenceState.setVisibility(View.VISIBLE);

        Ui.hideSoftKeyboard(editCustomStatus);

        String customPresenceStateText = editCustomStatus.getText().toString();
        // Folds a multi-line entry into one line, e.g. "a\nb" becomes "a b", before it is compared
        // and sent.
        customPresenceStateText = customPresenceStateText.replace('\n', ' ');
        String customMessageLabel = getResources().getString(R.string.label_add_additional_text);

        // Empty input while the placeholder is shown means there was no status and none was typed,
        // so nothing is sent.
        if (TextUtils.isEmpty(customPresenceStateText)
                && customPresenceState.getText().toString().equals(customMessageLabel)) {
            return;
        }

        // Unchanged text, judged against the label as displayed, is not sent again.
        if (customPresenceStateText.contentEquals(customPresenceState.getText())) {
            return;
        }

        UserProfile currentProfile = UserProfile.getCurrent();
        if (currentProfile == null) {
            return;
        }

        FirebaseHandler.logAnalytics(App.getAppContext(), "cli_changes");

        // Label and button stay hidden behind the loader until the next fillProfile hides the
        // loader.
        customPresenceState.setVisibility(View.GONE);
        editCustomMessage.setVisibility(View.INVISIBLE);
        View loader = profileView.findViewById(R.id.dot_loader);
        loader.setVisibility(View.VISIBLE);

        currentProfile.updateCustomStatus(App.getAppContext(), customPresenceStateText);

    }

    /**
     * A null contact or a fragment without a view leaves the screen as it was and only logs.
     */
    private void fillProfile(Contact contact) {

        if (contact == null) {
            Logger.d("Contact not initialzed yet");
            return;
        }

        View view = getView();
        if (view == null) {
            Logger.d("View is null");
            return;
        }

        // Decides whether status editing and the avatar update and reset buttons are shown.
        boolean isProfile = UserProfile.isMyself(contact.contactId);
        TextView textViewName = view.findViewById(R.id.name);
        TextView textViewAvailability = view.findViewById(R.id.availability);
        ImageView imageViewProfilePic = view.findViewById(R.id.profile_image);

        View loader = view.findViewById(R.id.dot_loader);
        loader.setVisibility(View.GONE);

        View profileLine = view.findViewById(R.id.profile_line);
        profileLine.setVisibility(View.VISIBLE);

        ProfileStateImageView profileColor = view.findViewById(R.id.profile_color);

        if (contact.publicInfo != null) {

            final Contact.PublicInfo publicInfo = contact.publicInfo;

            final String presenceStateText = Strings.getPresenceStateLabel(view.getContext(), publicInfo.presenceState);
            final Strings.PresenceState presenceState = Strings.getPresenceState(publicInfo.presenceState);

            int statusColor = PresenceStateToColorConverter.getColorResource(view.getContext(), presenceState);

            // Available is shown by hiding the label; any other state shows its text in the
            // state's color.
            if (Strings.getPresenceState(publicInfo.presenceState).equals(Strings.PresenceState.AVAILABLE)) {
                textViewAvailability.setVisibility(View.GONE);
            } else {
                textViewAvailability.setText(presenceStateText);
                textViewAvailability.setTextColor(statusColor);
                textViewAvailability.setVisibility(View.VISIBLE);
            }

            textViewName.setText(contact.displayName);

            initCustomPresence(view, isProfile, publicInfo.customPresenceState);
            profileColor.setState(presenceState);
            // A null or empty photo URL falls back to the placeholder image.
            if (publicInfo.urlPhoto == null || TextUtils.isEmpty(publicInfo.urlPhoto)) {
                imageViewProfilePic.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.profile_placeholder));
            } else {
                Ui.setImageView(view.getContext(), imageViewProfilePic, publicInfo.urlPhoto);
            }

            View avatarUpdate = view.findViewById(R.id.avatar_update_button_container);
            View avatarReset = view.findViewById(R.id.avatar_reset_button_container);
            avatarUpdate.setVisibility(isProfile ? View.VISIBLE : View.GONE);
            avatarReset.setVisibility(isProfile ? View.VISIBLE : View.GONE);

        } else {
            // Without public info, only the photo and name are set; availability, custom status,
            // color and avatar buttons keep whatever they showed before.
            imageViewProfilePic.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.profile_placeholder));
            textViewName.setText(contact.displayName);
        }

    }

}
