/*
 * Shows one contact's details and lets the user call, message, email, import, sync and mark the
 * contact. Contact data always reaches the screen as a Contact event: onResume posts the Contact
 * from the intent extras, posts a placeholder for an external URI, or asks Contact.fetch to load
 * it. The Contact handler calls handleContactData, which stores mContactData and rebuilds every
 * section from it. The click handlers read that stored contact. Sticky UserProfile and CallState
 * events supply the enterprise voicemail number and the ongoing calls, which change the phone rows
 * and the toolbar.
 */
package com.galvevik.vera.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.LocalContactsFinderService;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.ui.adapters.PhoneArrayAdapter;
import com.galvevik.vera.ui.data.CallContactShower;
import com.galvevik.vera.ui.views.CallDialog;
import com.galvevik.vera.ui.views.ProfileStateImageView;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactDetailsActivity extends BaseActivity {

    /**
     * Intent extra key under which callers pass a Serializable Contact; onResume checks it before
     * the CONTACT_URI extra.
     */
    public static final String CONTACT_DATA = "contactsData";

    private Contact mContactData;
    private PhoneArrayAdapter mPhoneAdapter;
    // Set in onResume from the intent extras when the contact is picked for an ongoing call
    public Bundle pickableBundle = null;
    /**
     * Set from the sticky UserProfile event; the secure-call and voicemail handlers compare
     * ongoing call numbers against it.
     */
    private String mEnterpriseVM = "";
    /**
     * Holds at most one entry, because the key is always this activity's own hashCode(); the value
     * may be null if no contact had loaded before onPause.
     */
    private HashMap<Integer, Contact> contactMap = new HashMap<>();

    /**
     * Last CallState received, kept so setupPhoneAdapter can apply it when the adapter is built
     * after the event.
     */
    private CallState currentCallState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.in();

        setContentView(R.layout.activity_contact_details);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.title_fragment_contact_details);

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // restore the contact kept in onPause
        if (contactMap.size() > 0) {
            // The saved contact is shown first, and the intent extras below may then load and show
            // it again; handleContactData ignores a null value.
            handleContactData(contactMap.get(hashCode()));
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Pick mode is on only when PICKABLE_CONTACT is true; the whole bundle is kept because
            // the phone adapter and the CallState handler read other keys from it.
            pickableBundle = bundle.getBoolean("PICKABLE_CONTACT", false) ? bundle : null;

            if (pickableBundle != null) {
                Ui.setToolbarTitleAction(this, pickableBundle, getResources().getString(R.string.title_fragment_contact_details));
            }

            Contact contactsData = (Contact) bundle.getSerializable(CONTACT_DATA);
            if (contactsData != null) {
                EventBus.getDefault().post(contactsData);
            } else {
                String contactUri = bundle.getString("CONTACT_URI");
                if (contactUri != null) {
                    if (contactUri.startsWith("EXTERNAL_CONTACT")) {
                        // Expects a value after the first slash: "EXTERNAL_CONTACT/abc" splits
                        // into ["EXTERNAL_CONTACT", "abc"], and "abc" becomes the placeholder
                        // contact.
                        String[] uri = contactUri.split("/");
                        Contact contact = Contact.createFakeExternalContact(uri[1]);
                        EventBus.getDefault().post(contact);
                    } else {
                        // Any other URI is loaded asynchronously; the result arrives later through
                        // the Contact event handler.
                        Contact.fetch(this, contactUri, true);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // keep the current contact so it can be restored in onResume
        contactMap.put(hashCode(), mContactData);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called before the fields are cleared so it runs while this activity still holds its
        // contact.
        Contact.destroy(this);

        pickableBundle = null;
        mContactData = null;
        mPhoneAdapter = null;
        currentCallState = null;
        // Drops the saved contact as well, so a new instance never restores a stale entry.
        contactMap.clear();
    }

    private void initView() {
        // Controls that need contact data stay hidden and the loader spins until handleContactData
        // reverses these states. INVISIBLE keeps their space in the layout.
        findViewById(R.id.favorite_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.vip_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.line).setVisibility(View.INVISIBLE);
        findViewById(R.id.dot_loader).setVisibility(View.VISIBLE);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile user) {
        // Sticky, so the value already posted is delivered when this subscriber registers, before
        // any click can read it.
        mEnterpriseVM = user.ent.enterpriseVM;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallContactShower.ShowCallDialogMessage showCallDialogMessage) {
        CallDialog.showCallDialog(this, showCallDialogMessage);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallContactShower.HideCallDialogMessage hideCallDialogMessage) {
        CallDialog.hide();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contact.Error event) {
        // Only these two error types are handled here: the substitute spinner stops and the
        // checkbox is reset to the contact's stored substitute state, which undoes the optimistic
        // toggle made in onSubstituteClick.
        if (event.type == 10 || event.type == 15) {
            showLoadingSubstitute(false);
            ((CheckBox) findViewById(R.id.substitute_button)).setChecked(mContactData.isMySubstitute());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contact contact) {
        // Receives the contact posted in onResume and the result of Contact.fetch.
        handleContactData(contact);
    }

    private void handleContactData(Contact contact) {
        // A contact without an alias cannot be classified below, so it is ignored and the screen
        // keeps its previous content.
        if (contact == null || contact.alias == null)
            return;
        mContactData = contact;

        boolean importLocalSupported = new ApplicationCapabilities(this).isContactImportSupported();
        boolean isGroupAsFavoriteSupported = new ApplicationCapabilities(this).isGroupAsFavoriteSupported();
        // The alias string sets the kind of contact. Each check below is a whole-string match, so
        // an alias such as "IUser" counts as a user, and "GroupAddress" or "ACDGroupAddress"
        // counts as a group.
        boolean isLocalContact = "LocalContact".equals(mContactData.alias);
        boolean isUserContact = "IUser".equals(mContactData.alias);
        boolean isUserCorpContact = "UserContact".equals(mContactData.alias);
        boolean isUser = isUserContact || isUserCorpContact;
        boolean isGroup = "GroupAddress".equals(mContactData.alias) || "ACDGroupAddress".equals(mContactData.alias);
        boolean isShared = "shared".equals(mContactData.visibility);

        showProfilePictureLoading(false);
        findViewById(R.id.dot_loader).setVisibility(View.GONE);
        findViewById(R.id.line).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.name)).setText(mContactData.displayName);

        findViewById(R.id.secret_icon).setVisibility(mContactData.publicInfo != null && mContactData.publicInfo.isHidden ? View.VISIBLE : View.GONE);

        // Presence is shown only for contacts that have publicInfo and are neither corporate user
        // contacts nor device-local contacts.
        if (!isUserCorpContact && !isLocalContact && mContactData.publicInfo != null) {
            setupLayoutPresenceState();
        }

        ImageView profile_image = findViewById(R.id.profile_image);

        if (mContactData.publicInfo != null && mContactData.publicInfo.urlPhoto != null) {
            Ui.setImageView(this, profile_image, mContactData.publicInfo.urlPhoto);
        } else {
            profile_image.setImageDrawable(getResources().getDrawable(R.drawable.profile_placeholder, getTheme()));
        }

        // Also ends any substitute spinner left running by onSubstituteClick once refreshed
        // contact data arrives.
        showLoadingSubstitute(false);
        setupLayoutSubstitute();
        // The third argument is true only when the contact is a group and favourite groups are
        // supported.
        setupFavoriteAndVipLayout(isUser, isShared, isGroupAsFavoriteSupported && isGroup);

        // Local contacts get the import button. Contacts already imported from the device get the
        // sync button, and only when their data differs from the device copy. Other contacts get
        // neither.
        if (importLocalSupported) {
            if (isLocalContact) {
                setupLayoutImportContact(true);
            } else if (mContactData.isLocalContactImported()) {
                setupLayoutImportContact(false);
            }
        }

        setupButtonsView();
        setupPhoneAdapter();
    }

    ///////////////////////
    // MATRIX EVENT      //
    ///////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.NewRoomCreated event) {
        Logger.d("RCV NewRoomCreated");
        PopupLoadInProgress.hide();
        if (event.hasError) {
            Logger.d("room cannot be created.");
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.ERROR);
        } else {
            NavigateTo.roomMessagesActivity(this, event.roomId);
        }
    }

    private void setupLayoutPresenceState() {
        // The same raw presence value is turned into both a label and an enum. The enum picks the
        // colour and decides whether the label is shown.
        String presenceState = Strings.getPresenceStateLabel(this, mContactData.publicInfo.presenceState);

        TextView availability = findViewById(R.id.availability);
        // An available contact shows no availability text. Any other state shows its label in the
        // state's colour.
        if (Strings.getPresenceState(mContactData.publicInfo.presenceState).equals(Strings.PresenceState.AVAILABLE)) {
            availability.setVisibility(View.GONE);
        } else {
            availability.setText(presenceState);
            availability.setVisibility(View.VISIBLE);
        }

        ProfileStateImageView profileStateImageView = findViewById(R.id.profile_color);
        Strings.PresenceState state = Strings.getPresenceState(mContactData.publicInfo.presenceState);
        int colorRes = PresenceStateToColorConverter.getColorResource(this, state);
        availability.setTextColor(colorRes);
        profileStateImageView.setState(state);

        TextView customStatus = findViewById(R.id.custom_status);
        customStatus.setText(mContactData.publicInfo.customPresenceState);
        customStatus.setVisibility(View.VISIBLE);

        TextView nextPresenceStateTxt = findViewById(R.id.next_status);
        String nextStatus = Strings.getNextPresenceStateTimeString(this, mContactData.nextCalendarPresenceState, mContactData.timeNextCalendarPresenceState);
        // The next calendar status is hidden when the helper returns the exact no-events string,
        // so it relies on a string match against that resource.
        if (!nextStatus.equals(getString(R.string.text_nextPresenceState_NO_EVENTS))) {
            nextPresenceStateTxt.setText(nextStatus);
            nextPresenceStateTxt.setVisibility(View.VISIBLE);
        } else {
            nextPresenceStateTxt.setVisibility(View.GONE);
        }
    }

    private void setupLayoutSubstitute() {
        CheckBox substitute_button = findViewById(R.id.substitute_button);
        // The checkbox reflects the stored state even when the row is hidden.
        substitute_button.setChecked(mContactData.isMySubstitute());

        if (mContactData.canBeSubstitute()) {
            // The click goes to the whole row; onSubstituteClick looks up the checkbox inside the
            // clicked view.
            findViewById(R.id.substitute_layout).setOnClickListener(this::onSubstituteClick);
            findViewById(R.id.substitute_layout).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.substitute_layout).setVisibility(View.GONE);
    }

    private void setupFavoriteAndVipLayout(boolean isUser, boolean isUserShared, boolean isGroupWithGroupAsFavoriteSupported) {

        // favorite
        CheckBox favoriteBtn = findViewById(R.id.favorite_button);
        // A contact without privateInfo is shown as neither favourite nor VIP.
        favoriteBtn.setChecked(mContactData.privateInfo != null && mContactData.privateInfo.starred);

        // vip
        CheckBox vipBtn = findViewById(R.id.vip_button);
        vipBtn.setChecked(mContactData.privateInfo != null && mContactData.privateInfo.applyVipService);

        // layout
        if ((isUser && !isUserShared) || isGroupWithGroupAsFavoriteSupported) {
            findViewById(R.id.favorite_layout).setOnClickListener(this::onFavoriteClick);
            findViewById(R.id.favorite_layout).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.favorite_layout).setVisibility(View.INVISIBLE);

        if (isUser) {
            // The listener is set on the checkbox itself, so onVIPClicked receives the already
            // toggled CheckBox.
            findViewById(R.id.vip_button).setOnClickListener(view -> onVIPClicked(view));
            findViewById(R.id.vip_button).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.vip_button).setVisibility(View.INVISIBLE);
    }
    private void setupLayoutImportContact(boolean isLocalContact) {
        // Both rows are hidden first, so a later call for another contact never leaves a stale
        // button visible.
        findViewById(R.id.import_layout).setVisibility(View.GONE);
        findViewById(R.id.sync_layout).setVisibility(View.GONE);
        if (isLocalContact) {
            // The row hides itself and the profile picture shows a loader while the import runs.
            // The photo URL is passed only when publicInfo exists.
            findViewById(R.id.import_layout).setOnClickListener(view -> {
                findViewById(R.id.import_layout).setVisibility(View.GONE);
                showProfilePictureLoading(true);
                Contacts.importLocalContact(mContactData.privateInfo, mContactData.publicInfo != null ? mContactData.publicInfo.urlPhoto : null);
            });

            String importButtonText = String.format(getString(R.string.contact_detail_localcontact_import_text), getString(R.string.application_name));
            ((TextView) findViewById(R.id.explanation_import)).setText(importButtonText);
            findViewById(R.id.import_layout).setVisibility(View.VISIBLE);
        } else {
            // If the device no longer has a contact for this lookup key, no sync row is offered.
            Contact localContact = LocalContactsFinderService.getLocalContactByLookUpKey(mContactData.privateInfo.externalID);
            if (localContact == null)
                return;

            boolean isNewSyncInfoAvailable = false;
            // A field counts as changed only when the app copy has a value. Example: app lastName
            // "Smith" and device "Smyth" shows sync, while a null app lastName never triggers it.
            // Arrays are compared element by element.
            if ((mContactData.privateInfo.lastName != null && !mContactData.privateInfo.lastName.equals(localContact.privateInfo.lastName))
                    || (mContactData.privateInfo.firstName != null && !mContactData.privateInfo.firstName.equals(localContact.privateInfo.firstName))
                    || (mContactData.privateInfo.defaultNumber != null && !mContactData.privateInfo.defaultNumber.equals(localContact.privateInfo.defaultNumber))
                    || (mContactData.privateInfo.mobileNumbers != null && !Arrays.equals(mContactData.privateInfo.mobileNumbers, localContact.privateInfo.mobileNumbers))
                    || (mContactData.privateInfo.defaultEmail != null && !mContactData.privateInfo.defaultEmail.equals(localContact.privateInfo.defaultEmail))
                    || (mContactData.privateInfo.emails != null && !Arrays.equals(mContactData.privateInfo.emails, localContact.privateInfo.emails))) {
                isNewSyncInfoAvailable = true;
            }

            if (isNewSyncInfoAvailable) {
                findViewById(R.id.sync_layout).setOnClickListener(view -> {
                    // The device data replaces the app copy, but the favourite flag is taken from
                    // the app copy so syncing does not change it.
                    Contact.PrivateInfo syncPrivatedInfo = localContact.clonePrivateInfo();
                    syncPrivatedInfo.starred = mContactData.privateInfo.starred;
                    findViewById(R.id.sync_layout).setVisibility(View.GONE);
                    showProfilePictureLoading(true);
                    mContactData.synchronizeLocalContact(syncPrivatedInfo, LocalContactsFinderService.getLocalContactPhotoByLookUpKey(mContactData.privateInfo.externalID));
                });
                String syncButtonText = String.format(getString(R.string.contact_detail_localcontact_synchronize_text), getString(R.string.application_name));
                ((TextView) findViewById(R.id.explanation_sync)).setText(syncButtonText);
                findViewById(R.id.sync_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupButtonsView() {
        boolean hasEmail = mContactData.getDefaultEmail() != null;
        boolean isUser = "IUser".equals(mContactData.alias);
        boolean isSpeedDial = "SpeedDial".equals(mContactData.alias);
        // Stays false unless the call maker supports secure calls; only then is the contact's own
        // flag read.
        boolean isSoftphoneSecurePhoneNumberForEMergency = false;
        if (CallMaker.getInstance().canSecureCall()) {
            isSoftphoneSecurePhoneNumberForEMergency = mContactData.isSoftphoneSecureAllowed;
        }

        // Voicemail needs the contact's address number and is never offered for speed-dial
        // entries.
        boolean hasVoiceMail = mContactData.publicInfo != null && mContactData.publicInfo.addressNumber != null && !isSpeedDial;

        // Messaging is offered only when a user profile is loaded and the contact is not the
        // current user. The contact must also allow Matrix or be an IUser contact.
        boolean hasMatrixIm = UserProfile.getCurrent() != null
                && !UserProfile.isMyself(mContactData.contactId)
                && (mContactData.isMatrixAllowed() || isUser);

        View containerView = findViewById(R.id.layout_4_buttons);
        containerView.setVisibility(View.VISIBLE);

        containerView.findViewById(R.id.join_meeting_coligo).setVisibility(mContactData.isColigoAllowed ? View.VISIBLE : View.GONE);
        // Listeners are attached whatever the visibility, because a hidden view receives no
        // clicks.
        containerView.findViewById(R.id.join_meeting_coligo_button).setOnClickListener(this::onJoinColigoMeeting);

        containerView.findViewById(R.id.im_layout).setVisibility(hasMatrixIm ? View.VISIBLE : View.GONE);
        containerView.findViewById(R.id.im_layout).setOnClickListener(view -> onIMClicked());

        containerView.findViewById(R.id.email_layout).setVisibility(hasEmail ? View.VISIBLE : View.GONE);
        containerView.findViewById(R.id.email_layout).setOnClickListener(this::onEmailClicked);

        containerView.findViewById(R.id.voicemail_layout).setVisibility(hasVoiceMail ? View.VISIBLE : View.GONE);
        containerView.findViewById(R.id.voicemail_layout).setOnClickListener(this::onVoiceMailClicked);
    }

    private void setupPhoneAdapter() {
        // Rebuilt on each contact refresh; pickableBundle lets the rows act on the call being
        // picked for.
        mPhoneAdapter = new PhoneArrayAdapter(this, mContactData, mContactData.getPhoneNumbers(), pickableBundle);

        LinearLayout phoneList = findViewById(R.id.phone_list);
        // Rows are added to a plain LinearLayout by calling getView with no recycled view, so the
        // old rows must be removed first or each refresh would duplicate them.
        phoneList.removeAllViews();
        for (int i = 0, count = mPhoneAdapter.getCount(); i < count; i++)
            phoneList.addView(mPhoneAdapter.getView(i, null, null));

        // The sticky CallState can arrive before the adapter exists. The handler then only stores
        // it, and it is applied here once rows are built.
        if (currentCallState != null)
            setCurrentCallState(currentCallState);
    }

    private void showLoadingSubstitute(boolean show) {
        findViewById(R.id.substitute_button).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.substitute_loading).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showProfilePictureLoading(boolean show) {
        findViewById(R.id.profile_image).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.profile_image_dot_loader).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState callState) {
        currentCallState = callState;
        // Before the first contact arrives there is no adapter; setupPhoneAdapter applies the
        // stored state later.
        if (mPhoneAdapter != null)
            setCurrentCallState(callState);
        if (pickableBundle != null) {
            String callId = pickableBundle.getString("PICKABLE_CALLID");

            // In pick mode, if the call being picked for no longer exists, pick mode ends and the
            // toolbar returns to the dial title in upper case.
            CallState cs = CallState.initialize();
            if (cs.getCall(callId) == null) {
                pickableBundle = null;

                Ui.setToolbarTitleAction(this, getResources().getString(R.string.title_fragment_dial).toUpperCase(), true);
            }
        }
    }

    private void setCurrentCallState(CallState callState) {
        // Marks the rows whose numbers have calls in progress, then rebuilds the list the same way
        // setupPhoneAdapter does.
        mPhoneAdapter.setCallOngoing(callState.getCalls());

        LinearLayout phoneList = findViewById(R.id.phone_list);
        phoneList.removeAllViews();
        for (int i = 0, count = mPhoneAdapter.getCount(); i < count; i++)
            phoneList.addView(mPhoneAdapter.getView(i, null, null));
    }
    ///////////////////////
    // On click Events   //
    ///////////////////////

    private void onIMClicked() {
        UserProfile userProfile = UserProfile.getCurrent();
        // Without a profile the code cannot choose between Matrix and built-in messaging, so it
        // reports an error instead.
        if (userProfile == null) {
            Logger.w("UserProfile current is null. Unexpected Cannot determine if IM is Matrix or Istra one");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        //case: Matrix messaging
        if (userProfile.isMatrixSupported) {
            // With Matrix supported, a contact that does not allow Matrix gets no action at all;
            // the built-in path is not tried.
            if (mContactData.isMatrixAllowed()) {
                startMtrDirectChat(mContactData.externalServices.Matrix.userID);
            }
            return;
        }

        //case: built-in messaging
        NavigateTo.messagesActivity(this, mContactData.contactId, mContactData.getDefaultNumber(), false, mContactData.displayName);
    }

    private void startMtrDirectChat(String userId) {
        // The progress popup stays up until the NewRoomCreated handler hides it, which then opens
        // the room or shows an error.
        PopupLoadInProgress.show(this);
        MtrxRooms.createOneToOneRoom(userId);
    }

    public void onSecureCallClicked(View v) {
        if (mContactData == null) {
            // should appear only if mContactData set
            Logger.w("Cannot execute a secure call on this contact. Contact is null. The button should not be visible");
            return;
        }

        String numberToCall = null;
        // The softphone secure number is preferred; the contact's address number is the fallback.
        // With neither, only a warning is logged.
        if (mContactData.softphoneSecurePhoneNumber != null) {
            numberToCall = mContactData.softphoneSecurePhoneNumber;
        } else if (mContactData.publicInfo != null && mContactData.publicInfo.addressNumber != null) {
            numberToCall = mContactData.publicInfo.addressNumber;
        }

        if (numberToCall != null) {
            CallState callState = CallState.initialize();
            for (Call call : callState.getCalls()) {
                // A call already in progress to this contact's default number, to the enterprise
                // voicemail, or to this contact's id stops a new call. The call control screen
                // opens only if that call is secured; otherwise nothing happens.
                if (call.displayedNumber.equals(mContactData.getDefaultNumber())
                        || call.displayedNumber.equals(mEnterpriseVM)
                        || (call.getContact() != null && call.getContact().contactId.equals(mContactData.contactId))) {

                    if (call.isSecuredCall()) {
                        NavigateTo.groupCallControlActivity(this);
                    }

                    return;
                }
            }

            // Starts a new outgoing call with 511 and the secure flag true, then blocks the button
            // for a while so repeated taps do not start extra calls.
            CallLocal outgoingSecureCall = CallLocal.createOutgoingCall(numberToCall, 511, mContactData, true);
            CallMaker.getInstance().makeCall(outgoingSecureCall);
            Ui.blockButtonInputTemporarily(v);
        } else {
            Logger.w("Cannot execute a secure call on this contact. The button should not be visible ");
        }
    }

    public void onJoinColigoMeeting(View v) {
        if (mContactData == null) {
            Logger.w("Contact is null. Unexpected!");
            return;
        }

        // The Coligo URL is opened as a plain VIEW intent, so whatever app handles the URI scheme
        // handles the meeting.
        String coligoNumber = mContactData.externalServices.Coligo.coligoUrl;
        if (coligoNumber != null) {
            Uri uri = Uri.parse(coligoNumber);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            try {
                // startActivity throws when no app can handle the URI; this case is caught and
                // shown as a warning popup.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.w("No app can open the Coligo URL");
                ErrorManager.showPopup(this, R.string.coligo_activity_error_join_meeting, "", ErrorManager.ErrorLevel.WARNING);
            }
        }
    }

    public void onEmailClicked(View v) {
        if (mContactData == null) {
            Logger.w("mCurrent contact is null. This is unexpected");
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        // Analytics is logged on every tap, even if no mail app is found afterwards.
        FirebaseHandler.logAnalytics(this, "send_email");

        if (mContactData.getDefaultEmail() == null) {
            Logger.w("Cannot send an email to this contact. The button should not be visible ");
        }

        String mailId = mContactData.getDefaultEmail();
        String[] TO = new String[1];
        TO[0] = mailId;

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("*/*");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);

        // The intent is started only when an app can handle it; otherwise the tap does nothing
        // visible.
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }

        Ui.blockButtonInputTemporarily(v);
    }

    public void onVoiceMailClicked(View v) {
        if (mContactData != null && mContactData.publicInfo != null && mContactData.publicInfo.addressNumber != null) {

            CallState callState = CallState.initialize();
            for (Call call : callState.getCalls()) {
                // An ongoing call to the enterprise voicemail or to this contact opens the call
                // control screen instead of dialing again.
                if (call.displayedNumber.equals(mEnterpriseVM)
                        || (call.getContact() != null && call.getContact().contactId.equals(mContactData.contactId))) {

                    NavigateTo.groupCallControlActivity(this);
                    return;
                }
            }

            String numberToCall = mContactData.publicInfo.addressNumber;
            // Dials the contact's address number with 513 and the secure flag false.
            CallLocal outgoingVoiceMessageCall = CallLocal.createOutgoingCall(numberToCall, 513, mContactData, false);
            CallMaker.getInstance().makeCall(outgoingVoiceMessageCall);
            Ui.blockButtonInputTemporarily(v);
        } else {
            Logger.w("Cannot call contact. The button should not be visible ");
        }
    }

    public void onSubstituteClick(View v) {
        if (mContactData == null) {
            Logger.w("mCurrent contact is null. This is unexpected");
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        // The spinner stays until handleContactData runs again or a Contact.Error event of the
        // handled types arrives.
        showLoadingSubstitute(true);

        CheckBox substitute_button = v.findViewById(R.id.substitute_button);
        // The checkbox is toggled here because the click lands on its parent row. The new state
        // decides whether the contact is added or removed.
        substitute_button.setChecked(!substitute_button.isChecked());
        if (substitute_button.isChecked()) {
            mContactData.addToMySubstitutes();
        } else {
            mContactData.removeFromMySubstitutes();
        }
    }

    public void onFavoriteClick(View v) {
        if (mContactData == null) {
            Logger.w("mCurrent contact is null. This is unexpected");
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        CheckBox favorite_button = v.findViewById(R.id.favorite_button);
        // Toggled optimistically before the request. The body is {"privateInfo":{"starred":true}}
        // or false, sent as a PUT to the contact's rest URI.
        favorite_button.setChecked(!favorite_button.isChecked());
        JSONObject params = new JSONObject();
        try {
            params.put("privateInfo", new JSONObject().put("starred", favorite_button.isChecked()));
        } catch (JSONException e) {
            Logger.e(e.getMessage());
        }

        RestClient.getInstance().executePut(this, "/restletrouter/" + mContactData.restUri, null, params.toString(), new RestCallback() {
            @Override
            public void onError(Exception exception) {
                Logger.d(exception.getMessage());
                // On failure the toggle is undone on the UI thread. Success needs no change
                // because the checkbox already shows the new state.
                Ui.runOnUiThread(ContactDetailsActivity.this.getBaseContext(), () -> favorite_button.setChecked(!favorite_button.isChecked()));
            }

            @Override
            public void onSuccess(Reader reader) {
            }
        });
    }

    private void onVIPClicked(View v) {
        if (mContactData == null) {
            Logger.w("mCurrent contact is null. This is unexpected");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        // A CheckBox toggles itself before its click listener runs, so isChecked() is already the
        // requested VIP state and is sent as is.
        CheckBox clickedView = (CheckBox) v;
        JSONObject params = new JSONObject();
        try {
            params.put("privateInfo", new JSONObject().put("applyVipService", clickedView.isChecked()));
        } catch (JSONException e) {
            Logger.e(e.getMessage());
        }

        RestClient.getInstance().executePut(App.getAppContext(), "/restletrouter/" + mContactData.restUri, null, params.toString(), new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                Logger.d("set vip");
            }

            @Override
            public void onError(Exception exception) {
                Logger.d(exception.getMessage());
                // On failure the checkbox is flipped back on the UI thread; nothing else on the
                // screen changes.
                Ui.runOnUiThread(App.getAppContext(), () -> clickedView.setChecked(!clickedView.isChecked()));
            }
        });
    }
}
