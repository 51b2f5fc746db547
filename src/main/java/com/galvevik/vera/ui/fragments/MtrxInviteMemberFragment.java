/*
 * Lets the user pick contacts to invite into a chat room or to start a direct chat, using a
 * delayed contact search, and invites external members looked up by email address. onCreate reads
 * the fragment arguments and the current profile to choose a mode: plain direct chat,
 * external-member invite, or room invite. onCreateView builds the list. It then either shows a
 * menu choosing between a normal and an external direct chat, or calls initAddMembers and
 * initSearch directly. Typed text schedules a search on a Timer, and contact results and external
 * lookups arrive as EventBus events handled on the main thread while the fragment is registered
 * between onStart and onStop. toInviteList keeps the selected contacts across successive searches
 * until inviteSelectedMembers sends the invitations or opens room creation.
 */
package com.galvevik.vera.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.mtrx.MtrxRoom;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.core.models.mtrx.SearchExternalMember;
import com.galvevik.vera.ui.adapters.MtrxInviteMembersRecyclerViewAdapter;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The adapter is handed this fragment, and the public methods below expose the selection state,
 * direct-chat creation and invite-button hiding to it.
 */
public class MtrxInviteMemberFragment extends Fragment {

    /** *
     *******************************************************************************************
     * PUBLIC CONSTANTS
     *******************************************************************************************
     */

    /** String containing ID of the room */
    public static final String ROOM_ID = "ROOM_ID";

    /** *
     *******************************************************************************************
     * PRIVATE PROPERTIES
     *******************************************************************************************
     */

    /** value of current Address Book entry list */
    private List<Contact> contactList;
    /** adapter managing UI and user interactions */
    private MtrxInviteMembersRecyclerViewAdapter adapter;
    /** value of RecyclerView container, containing the list of contact */
    private RecyclerView recyclerView;
    /** Room where to invite selected members */
    private MtrxRoom room;
    /** room Id of the room member list */
    private String roomId = null;
    /** Flag telling if adding a direct chat (== RoomId is NULL) */
    private boolean createDirectChat = false;
    /** Flag telling if Create dirrect chat with external member */
    private boolean createExternalMemberDirectChat = false;
    /** search field */
    private EditText searchText;
    /** flag telling if event is for Invite External Member or to search it */
    private boolean inviteExternalMember = false;
    /** List of Contact selected for invitation */
    private List<Contact> toInviteList = new ArrayList<Contact>();
    /**
     * Taken from the current profile's Matrix settings in onCreate. It is false when the profile,
     * its externalServices or its Matrix entry is missing. Together with createDirectChat it
     * decides whether onCreateView shows the two-button menu.
     */
    private boolean isSearchExternalContactAllowed = false;
    /** delay before launching request after text change in field */
    private final long SEARCH_QUERY_TIMER = 800;
    /** Local Timer for waiting user to digit a query */
    private Timer timer = null;
    /** pending search task scheduled on the above Timer */
    private TimerTask searchTask = null;

    /** *
     *******************************************************************************************
     *
     *
     *  INIT
     *
     *
     *******************************************************************************************
     */

    /** *
     *******************************************************************************************
     * @Overrides
     *******************************************************************************************
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no arguments, every mode flag keeps its default false and room stays null, so the
        // screen runs as a plain room invite with no room.
        Logger.in();
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Each link of the chain profile, externalServices, Matrix is null-checked, and a
            // missing link leaves external search disabled.
            UserProfile profile = UserProfile.getCurrent();
            UserProfile.Matrix infoMatrix = null;
            if (profile != null) {
                if (profile.externalServices != null) {
                    infoMatrix = profile.externalServices.Matrix;
                }
            }
            if (infoMatrix == null) {
                isSearchExternalContactAllowed = false;
            } else {
                isSearchExternalContactAllowed = infoMatrix.isSearchExternalContactAllowed;
            }
            // Direct chat mode returns early with room and roomId nulled, so the EXTERNAL_MEMBER
            // and ROOM_ID arguments are never read and inviteExternalMember stays false.
            createDirectChat = args.getBoolean("DIRECT_CHAT", false);
            if (createDirectChat) {
                room = null;
                roomId = null;
                return;
            }
            inviteExternalMember = args.getBoolean("EXTERNAL_MEMBER", false);
            roomId = args.getString(ROOM_ID);
            // room stays null when no id is passed. A null room makes every Matrix-allowed contact
            // eligible in onMessageEvent and makes inviteSelectedMembers send nothing.
            if (roomId != null) {
                room = MtrxRooms.getRoom(roomId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mtrx_invite_member, container, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        // Set the adapter
        recyclerView = (RecyclerView) view.findViewById(R.id.members_list);
        recyclerView.setLayoutManager(layoutManager);
        contactList = new ArrayList<>();
        // The adapter starts on the empty contactList. onMessageEvent and clearRecycleView later
        // replace it with a new adapter over the same list object.
        adapter = new MtrxInviteMembersRecyclerViewAdapter(contactList, roomId, MtrxInviteMemberFragment.this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);

        // Touching the list hides the keyboard. Returning false leaves the touch unconsumed, so
        // the RecyclerView still scrolls and receives taps.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Ui.hideSoftKeyboard(v);
                return false;
            }
        });
        // The menu hides the search area until a choice is made. Each button sets exactly one of
        // createDirectChat and createExternalMemberDirectChat before initAddMembers and initSearch
        // run, because both methods read these flags.
        if ((createDirectChat) && (isSearchExternalContactAllowed)) {
            // Show 2 menu:
            //  * external member contact
            //  * clasic contact
            view.findViewById(R.id.direct_chat_menu_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.search_container).setVisibility(View.GONE);
            view.findViewById(R.id.direct_chat_button).setOnClickListener(v -> {
                createDirectChat = true;
                createExternalMemberDirectChat = false;
                // Only display the "Search container"
                view.findViewById(R.id.direct_chat_menu_container).setVisibility(View.GONE);
                view.findViewById(R.id.search_container).setVisibility(View.VISIBLE);

                initAddMembers(view);
                initSearch(view);
            });

            // Create Direct chat with an external member

            view.findViewById(R.id.direct_chat_external_member_button).setOnClickListener(v -> {
                // Clearing createDirectChat sends initAddMembers into its external-member branch
                // and makes afterTextChanged skip the contact search.
                createDirectChat = false;
                createExternalMemberDirectChat = true;
                // Only display the "Search container"
                view.findViewById(R.id.direct_chat_menu_container).setVisibility(View.GONE);
                view.findViewById(R.id.search_container).setVisibility(View.VISIBLE);

                initAddMembers(view);
                initSearch(view);
            });

        } else {
            // Init screen without menu chat, directly search field
            initAddMembers(view);
            initSearch(view);
        }
        return view;
    }

    /**
     * Search feature initialization
     *
     * @param view the parent view
     */
    private void initSearch(View view) {
        // Run after initAddMembers, which has already set searchText to the same field.
        final ImageView buttonClearSearchText = (ImageView) view.findViewById(R.id.button_clear_search_members);
        searchText = (EditText) view.findViewById(R.id.search_members);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change cancels the pending search first, so only the last text typed
                // within SEARCH_QUERY_TIMER is fetched. For example, typing "a" then "b" 300 ms
                // apart cancels the "a" task, and "ab" is searched 800 ms after the second key.
                String query = searchText.getText().toString().toLowerCase(Locale.getDefault());
                stopSearchContact();
                // In the external modes typing never searches. The lookup runs only from the
                // keyboard search action or the invite button wired in initAddMembers. Any pending
                // task has still been cancelled above.
                if ((inviteExternalMember) || (createExternalMemberDirectChat)) {
                    return;
                }
                if (query.length() > 0) {
                    buttonClearSearchText.setVisibility(View.VISIBLE);
                    startSearchContact(query);
                } else {
                    // An empty field hides the clear button and shows only the currently selected
                    // contacts again.
                    buttonClearSearchText.setVisibility(View.INVISIBLE);
                    // Clear RecycleView or restore the "not reactive" adapter
                    clearRecycleView();
                }
            }
        });

        // CLEAR
        buttonClearSearchText.setOnClickListener(view121 -> {
            // Setting empty text fires afterTextChanged with an empty query, which cancels any
            // pending search and runs clearRecycleView.
            searchText.setText("");
        });

        // MULTI SELECTION INVITE
        View selectedInviteButton = view.findViewById(R.id.invite_selected_member_button);
        // The click hands over the view's context, which inviteAndCreateRoom needs to build its
        // dialog when the room is a direct chat.
        selectedInviteButton.setOnClickListener((v) -> {
            inviteSelectedMembers(v.getContext());
        });
    }

    /**
     * Modification of the UI to make easier the invitation of user (Invite).
     *
     * @param view the parent View
     */
    private void initAddMembers(View view) {
        // Assigned here because this method runs before initSearch, and the delayed focus request
        // below uses the field.
        searchText = (EditText) view.findViewById(R.id.search_members);
        View selectedInviteButton = view.findViewById(R.id.invite_selected_member_button);
        selectedInviteButton.setVisibility(View.GONE);
        // Focus and the keyboard are requested 300 ms later through a Handler on the looper of the
        // thread running onCreateView.
        new Handler().postDelayed(() -> {
                searchText.requestFocus();
                Ui.showSoftKeyboard(getActivity());
            }, 300);

        // Plain direct chat only changes the explanation and the hint. The multi-invite button
        // stays hidden and the external invite button is left untouched.
        if (createDirectChat) {
            ((TextView) view.findViewById(R.id.no_result)).setText(R.string.mtrx_room_members_search_chat_explanation);
            view.findViewById(R.id.no_result).setVisibility(View.VISIBLE);
            searchText.setHint(R.string.mtrx_room_members_search_direct_chat_hint);
            return;
        }

        // The explanation takes the room name as its argument only when inviting an external
        // member; the external direct chat text gets an empty string. The field switches to email
        // input, and both the keyboard search action and the button call searchExternalMember.
        if ((inviteExternalMember) || (createExternalMemberDirectChat)) {
            ((TextView) view.findViewById(R.id.no_result)).setText(view.getContext().getString(
                    (inviteExternalMember) ?  R.string.mtrx_room_members_search_external_member_explanation :
                            R.string.mtrx_room_members_search_chat_external_member_explanation,
                    (inviteExternalMember) ? room.name : ""));
            view.findViewById(R.id.no_result).setVisibility(View.VISIBLE);
            searchText.setHint(R.string.mtrx_room_members_search_external_member_hint);
            searchText.setInputType(EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            searchText.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchExternalMember();
                    return true; // consume.
                }
                return false; // pass on to other listeners.
            });
            // manage external Invite Member
            View inviteExternalMember = view.findViewById(R.id.invite_external_member_button);
            inviteExternalMember.setVisibility(View.VISIBLE);
            inviteExternalMember.setOnClickListener(view1 -> {
                searchExternalMember();
            });
            return;
        } else if (room != null) {
            ((TextView) view.findViewById(R.id.no_result)).setText(view.getContext().getString(R.string.mtrx_room_members_search_invite_explanation, room.name));
            // The list stays hidden until the first search result; onMessageEvent sets it back to
            // VISIBLE.
            view.findViewById(R.id.no_result).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /** *
     *******************************************************************************************
     * LIFE CYCLE RELATED METHODS
     *******************************************************************************************
     */

    @Override
    public void onResume() {
        Logger.in();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when a subscriber that is already registered registers again, so the
        // check protects a repeated onStart.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling the Timer stops any queued search while the fragment is stopped. Because
        // timer is nulled, startSearchContact builds a new Timer on the next keystroke.
        destroyTimer();
        EventBus.getDefault().unregister(this);
        View view = getView();
        if (view != null) {
            Ui.hideSoftKeyboard(getView());
        }
    }

    /** *
     *******************************************************************************************
     * Events related methods
     *******************************************************************************************
     */

    /**
     * Contact search result
     *
     * @param event contacts found by the search
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contacts event) {
        // A failed fetch or null items falls back to showing only the selections. An empty items
        // array changes nothing, so the previous list stays on screen.
        if (event != null) {
            if ((event.failedFetch) || (event.items == null)) {
                clearRecycleView();
                return;
            }
            if (event.items.length > 0) {
                contactList.clear();
                for (Contact contact : event.items) {
                    boolean eligibility = false;
                    // The user's own contact and contacts not allowed on Matrix are dropped. With
                    // no room, every remaining contact qualifies. An encrypted room needs
                    // secure-allowed contacts who are not yet members. Other rooms need a non-null
                    // userType and no existing membership.
                    if ((contact.isMatrixAllowed()) && (!UserProfile.isMyself(contact.contactId))) {
                        Contact.Matrix contactMatrixMetaData = contact.externalServices.Matrix;
                        if (room == null) {
                            eligibility = true;
                        } else if (room.isEncrytped) {
                            // secure room: only secure-allowed contacts not already in the room
                            eligibility = contact.isMatrixSecureAllowed()
                                    && !room.isInMemberList(contactMatrixMetaData.userID);
                        } else {
                            // only typed users not already in the room
                            eligibility = (contactMatrixMetaData.userType != null)
                                    && !room.isInMemberList(contactMatrixMetaData.userID);
                        }
                        // Selected contacts are skipped here and appended after the loop, so each
                        // appears once, after the new hits. For example, with A selected and
                        // eligible results A, B and C, the list becomes B, C, A.
                        if ((eligibility) && (!containsContact(toInviteList, contact))) {
                            contactList.add(contact);
                        }
                    }
                }
                if (toInviteList.size() > 0) {
                    // Add Contact list to invite list...
                    if (contactList.size() == 0) {
                        // Same result as the loop below when the list is empty, without the
                        // per-contact scans.
                        contactList.addAll(toInviteList);
                    } else {
                        for (Contact contact: toInviteList) {
                            if (!containsContact(contactList, contact)) {
                                contactList.add(contact);
                            }
                        }
                    }
                }
                // A fresh adapter receives the current lowercased query through setSearchText, and
                // the list is made visible in case initAddMembers had hidden it.
                adapter = new MtrxInviteMembersRecyclerViewAdapter(contactList, roomId, this);
                String query = searchText.getText().toString().toLowerCase(Locale.getDefault());
                adapter.setSearchText(query);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
                View view = getView();
                if (view != null) {
                    // no_result shows only for an empty list. The invite button shows whenever the
                    // list has entries, even if none is selected; inviteSelectedMembers then does
                    // nothing.
                    view.findViewById(R.id.no_result).setVisibility((contactList.size() > 0) ? View.GONE : View.VISIBLE);
                    view.findViewById(R.id.invite_selected_member_button).setVisibility((contactList.size() == 0) ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Resets the list to the selected contacts only, so selections survive an empty query or a
     * failed search.
     */
    private void clearRecycleView() {
        contactList.clear();
        if (toInviteList.size() > 0) {
            contactList.addAll(toInviteList);
        }
        adapter = new MtrxInviteMembersRecyclerViewAdapter(contactList, roomId, this);
        recyclerView.setAdapter(adapter);
        // if not reactive we restore all result
        recyclerView.post(() -> {
                adapter.notifyDataSetChanged();
            });
        View view = getView();
        if (view != null) {
            // no_result and the invite button are driven by the selection count here, not by the
            // list size.
            view.findViewById(R.id.no_result).setVisibility((toInviteList.size() == 0) ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.invite_selected_member_button).setVisibility((toInviteList.size() == 0) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * @param context application context
     */
    private void inviteSelectedMembers(Context context) {
        // Only contacts with a Matrix userID enter matrixList and the displayed names. Other
        // selected contacts are dropped without notice, but they are still cleared from the
        // selection.
        if (toInviteList.size() == 0) {
            // do not allow invalid case.
            return;
        }
        List<String> matrixList = new ArrayList<>();
        StringBuilder displayInlistedMembers = new StringBuilder();
        for(Contact contact: toInviteList) {
            Contact.Matrix metaData = null;
            if (contact.externalServices != null) {
                metaData = contact.externalServices.Matrix;
            }
            if ((metaData != null) && (metaData.userID != null)) {
                matrixList.add(metaData.userID);
                displayInlistedMembers.append("\n ").append(contact.displayName);
            }
        }
        // Success reset List
        View view = getView();
        if (view != null) {
            ((TextView) view.findViewById(R.id.search_members)).setText("");
            view.findViewById(R.id.search_members).clearFocus();
        }
        toInviteList.clear();
        clearRecycleView();
        // Launch invitation...
        if (room != null) {
            // A direct chat is not extended in place: a new room is proposed instead. Current
            // members are appended after the selected ids, minus any already there, so no id
            // appears twice. For example, current members [me, X] and selected [Y, X] give [Y, X,
            // me].
            if (room.isDirectChat) {
                List<String> currentMembers = room.getMembersIds();
                List<String> creationMembers = new ArrayList<>(currentMembers);
                creationMembers.removeAll(matrixList);
                matrixList.addAll(creationMembers);
                // The default name, the room name plus "_" plus the current time in milliseconds,
                // only pre-fills the dialog and can be edited.
                String roomName = room.name + "_" + System.currentTimeMillis();
                inviteAndCreateRoom(context, roomName, matrixList, room.isEncrytped);
            } else {
                // The popup lists each invited name on its own line after a newline and a space.
                room.invite(matrixList);
                FirebaseHandler.logAnalytics(App.getAppContext(), "mtrx_send_invitation");
                ErrorManager.showPopup(App.getAppContext(), App.getAppContext().getString(R.string.mtrx_invitation_sent_dialog, displayInlistedMembers), "", ErrorManager.ErrorLevel.INFO);
            }
        }
    }

    /**
     * Removal uses List.remove and so depends on Contact's equals. Adding checks contactId through
     * containsContact, so the same contact is never added twice.
     */
    public void updateListInvite(Contact contact, boolean isInvited) {
        if (!isInvited) {
            toInviteList.remove(contact);
        } else {
            if (!containsContact(toInviteList, contact)) {
                toInviteList.add(contact);
            }
        }
    }

    /** check if List contains a Contact */
    private boolean containsContact(List<Contact> list, Contact searchContact) {
        // Matches on contactId alone. Each listed contact must therefore have a non-null
        // contactId, since equals is called on it.
        for (Contact contact : list) {
            if (contact.contactId.equals(searchContact.contactId)) {
                return true;
            }
        }
        return false;
    }

    /** check if Contact is in the invitation list */
    public boolean isContactInvited(Contact searchContact) {
        // Lets a caller check selection by contactId rather than by object identity.
        return containsContact(toInviteList, searchContact);
    }


    /**
     * @param context application context
     * @param roomName Default room name to Create room
     * @param matrixList Matrix user IDs of the members
     * @param isEncrypted whether the room to create is encrypted
     */
    public void inviteAndCreateRoom(Context context, String roomName, List<String> matrixList, boolean isEncrypted) {
        // The dialog cannot be dismissed by tapping outside or pressing back. Cancel closes it and
        // navigates back through the activity.
        LayoutInflater li = LayoutInflater.from(context);
        View createRoomDialog = li.inflate(R.layout.mtrx_modal_create_room, null);
        final EditText newRoomInput = (EditText) createRoomDialog.findViewById(R.id.room_name);

        AlertDialog.Builder roomCreationBuilder = new AlertDialog.Builder(context);
        roomCreationBuilder.setView(createRoomDialog);
        roomCreationBuilder.setCancelable(false);
        roomCreationBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Only a non-empty name creates the room. The progress popup is shown before the
            // MtrxRooms.createRoom call.
            if (!TextUtils.isEmpty(newRoomInput.getText().toString())) {
                dialog.dismiss();
                PopupLoadInProgress.show(getActivity());
                MtrxRooms.createRoom(context, newRoomInput.getText().toString(), "", matrixList, isEncrypted);
            } else {
                ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_creation_room_name_invalid, "", ErrorManager.ErrorLevel.INFO);
            }
        });
        roomCreationBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        final AlertDialog roomCreationAlert = roomCreationBuilder.create();
        roomCreationAlert.show();

        // getButton returns the button only after show(), which is why the watcher is attached
        // after the dialog appears.
        final Button createRoomButton = roomCreationAlert.getButton(AlertDialog.BUTTON_POSITIVE);
        newRoomInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means a name of only spaces hides and disables OK, while the click
                // handler itself checks only for an empty string.
                if (s.toString().trim().length() > 0) {
                    createRoomButton.setEnabled(true);
                    createRoomButton.setVisibility(View.VISIBLE);
                } else {
                    // disable button if text widget is empty
                    createRoomButton.setVisibility(View.GONE);
                    createRoomButton.setEnabled(false);
                }
            }
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }
            @Override
            public void afterTextChanged(final Editable s) { }
        });
        // Setting the default name after the watcher is attached fires it. This shows OK only
        // when the name is non-blank, whatever the field held at inflation.
        newRoomInput.setText(roomName);
    }

    /**
     * True only in plain direct chat mode; it is cleared when the external direct chat button is
     * chosen from the menu.
     */
    public boolean isCreateDirectChat() {
        return createDirectChat;
    }

    /**
     * Order to hide Multi Invite button
     */
    public void hideMultiInviteButton() {
        // Does nothing once the fragment's view is gone.
        View view = getView();
        if (view == null) {
            return;
        }
        view.findViewById(R.id.invite_selected_member_button).setVisibility(View.GONE);
    }

    /**
     *
     * @param contact data of contact to use to create Direct chat room
     */
    public void createDirectChatRoom(Contact contact) {
        // A contact without Matrix metadata or a userID is ignored, and no progress popup is shown
        // for it.
        Contact.Matrix metaData = null;
        if (contact.externalServices != null) {
            metaData = contact.externalServices.Matrix;
        }
        if ((metaData != null) && (metaData.userID != null)) {
            PopupLoadInProgress.show(getActivity());
            MtrxRooms.createOneToOneRoom(metaData.userID);
        }
    }

    private void searchExternalMember() {

        // Exits before touching the field when the view is gone.
        View view = getView();
        if (view == null) {
            return;
        }
        Ui.hideSoftKeyboard(view);
        searchText = (EditText) view.findViewById(R.id.search_members);
        // The address is lowercased before the format check and the lookup. An empty field returns
        // without any message.
        String emailExternalMember = searchText.getText().toString().toLowerCase(Locale.getDefault());

        if (TextUtils.isEmpty(emailExternalMember)) {
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(emailExternalMember).matches()) {
            // Check email format
            ErrorManager.showPopup(view.getContext(), R.string.mtrx_invitation_external_member_bad_email_format, "", ErrorManager.ErrorLevel.INFO);
            return;
        }
        // The progress popup stays up until the ResultExternalMember handler below hides it.
        PopupLoadInProgress.show(getActivity());
        Logger.d("Search " + emailExternalMember);
        SearchExternalMember.fetchSearch(App.getAppContext(), emailExternalMember);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SearchExternalMember.ResultExternalMember event) {
        /*
         * typeResult
         *   1: OK
         *   2: no result
         *   3: generic error
         *   4: too many results
         */
        PopupLoadInProgress.hide();
        int result = event.typeResult;
        String error = "";
        View view = getView();
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        switch (result) {
            case 1:
                Logger.w("OK READY TO INVITE");
                // An external direct chat opens a one-to-one room with the found Matrix id and
                // shows no confirmation here.
                if (createExternalMemberDirectChat) {
                    MtrxRooms.createOneToOneRoom(event.matrixID);
                } else if (room.isDirectChat) {
                    // The proposed name joins the first word of the room name and of the member
                    // name. For example, "Alice Smith" and "Bob Jones" give "Alice-Bob". An index
                    // of -1 (no space) or 0 (leading space) keeps the whole string, so " Bob"
                    // stays " Bob".
                    int idxRoom = room.name.indexOf(" ");
                    idxRoom = (idxRoom <= 0) ? room.name.length() : idxRoom;
                    int idxMember = event.displayName.indexOf(" ");
                    idxMember = (idxMember <= 0) ? event.displayName.length() : idxMember;
                    String roomName = room.name.substring(0, idxRoom) + "-" + event.displayName.substring(0, idxMember);
                    List<String> currentMembers = room.getMembersIds();
                    // The new id is appended to the list returned by getMembersIds before it is
                    // offered to the room-creation dialog.
                    currentMembers.add(event.matrixID);
                    inviteAndCreateRoom(this.getActivity(), roomName, currentMembers, room.isEncrytped);
                } else {
                    // For a group room the single id is invited at once. The popup uses the
                    // display name, or the typed address when the name is empty.
                    List<String> newMember = new ArrayList<>();
                    newMember.add(event.matrixID);
                    room.invite(newMember);
                    String displayName = "";
                    if (!TextUtils.isEmpty(event.displayName)) {
                        displayName = event.displayName;
                    } else if (searchText != null) {
                        displayName = searchText.getText().toString().toLowerCase(Locale.getDefault());
                    }
                    ErrorManager.showPopup(context,
                            context.getString(R.string.mtrx_invitation_sent_dialog, displayName),
                            "", ErrorManager.ErrorLevel.INFO);
                    if (searchText != null) {
                        searchText.setText("");
                        searchText.clearFocus();
                    }
                }
                break;
            // No match only informs the user. The typed address stays in the field for correction.
            case 2:
                ErrorManager.showPopup(context,
                        R.string.mtrx_invitation_external_member_not_found_dialog,
                        "", ErrorManager.ErrorLevel.INFO);
                break;
            case 4:
                // Too much result -> Force user to enter the email manually...
                error = "Too much result. Please precise your research.";
                ErrorManager.showPopup(context,
                        error,
                        "", ErrorManager.ErrorLevel.INFO);
                break;
            case 3:
                error = "Generic error";
                ErrorManager.showPopup(context,
                        error,
                        "", ErrorManager.ErrorLevel.INFO);
                break;
            default:
                break;
        }
    }

    /**
     * Schedules a contact search after the typing delay.
     *
     * @param query query to use for fetch
     */
    private void startSearchContact(String query) {
        // The context is taken here on the main thread, because the task later runs on the Timer's
        // own background thread, where getActivity could no longer be relied on.
        Context context = getActivity().getBaseContext();
        if (timer == null) {
            // One Timer is created lazily and reused for every query until destroyTimer releases
            // it.
            timer = new Timer("MtrxInviteMemberTimer");
        }
        // The task is kept in searchTask so the next keystroke can cancel it before it runs.
        // onMessageEvent(Contacts) is the handler for contact results on the main thread.
        searchTask = new TimerTask() {
            public void run(){
                Contacts.fetchSearchNoRealtime(context, query);
            }
        };
        timer.schedule(searchTask, SEARCH_QUERY_TIMER);
    }

    /**
     * Cancel the pending search task, if any.
     */
    private void stopSearchContact() {
        // Cancelling only stops a task that has not started yet; a fetch already running goes on.
        if (searchTask == null) {
            return;
        }
        searchTask.cancel();
        searchTask = null;
    }

    /**
     * Cancel and release the search timer.
     */
    private void destroyTimer() {
        // A cancelled Timer can never schedule again, so nulling it lets startSearchContact create
        // a new one.
        if (timer == null) {
            return;
        }
        timer.cancel();
        timer = null;
    }

}
