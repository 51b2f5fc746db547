/*
 * Shows the members of a chat room, lets the user filter them by name, and opens an invite
 * fragment to add members or to start a direct chat. onCreate either goes straight to the invite
 * fragment for a direct chat, or looks up the room by id and asks it for its members. The member
 * list arrives later as an EventBus event handled on the main thread, which rebuilds the adapter.
 * The search field rebuilds the adapter from currentMembersList on every edit. The list's scroll
 * state is kept in recyclerViewState and reapplied after each new member list.
 */
package com.galvevik.vera.ui.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.mtrx.MemberHeader;
import com.galvevik.vera.core.models.mtrx.MtrxRoom;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.ui.adapters.MtrxMembersRecyclerViewAdapter;
import com.galvevik.vera.ui.fragments.MtrxInviteMemberFragment;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.MtrxPopupMemberActions;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxRoomMembersActivity extends BaseActivity {

    /**
     * Intent extra key for the room id; the same key is put into the bundle handed to the invite
     * fragment.
     */
    public static final String ROOM_ID = "ROOM_ID";
    public static final String BUNDLE_EXTERNAL_MEMBER = "EXTERNAL_MEMBER";
    public static final String TAG_FRAGMENT_INVITE_MEMBER = "TAG_FRAGMENT_INVITE_MEMBER";
    public static final String BUNDLE_DIRECT_CHAT = "DIRECT_CHAT";
    private RecyclerView recyclerView;
    private MtrxMembersRecyclerViewAdapter adapter;

    private MtrxPopupMemberActions mtrxPopupMemberActions = null;
    private MtrxRoom room;
    private String roomId;
    List<MemberHeader> currentMembersList = new ArrayList<>();
    Parcelable recyclerViewState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_room_members);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mtrx_room_messages_members_title);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A direct chat returns before setupRecycleView and setupSearch, so room stays null
            // and the onResume and back-press refreshes are skipped.
            if (extras.getBoolean(BUNDLE_DIRECT_CHAT, false)) {
                Ui.setToolbarTitle(this, R.string.mtrx_create_direct_chat_title);
                showMtrxInviteMemberFragment(extras, false);
                return;
            }

            roomId = extras.getString(ROOM_ID);
            // MtrxRoom.getRoom is only called with a non-null id; an unknown id also leaves room
            // null.
            room = (roomId == null) ? null : MtrxRoom.getRoom(roomId);
            if (room == null) {
                Logger.w("Bundle not exist! roomId not defined.");
                // The activity finishes first, and the error popup is shown with the application
                // context instead of this finishing activity.
                this.finish();
                ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "",
                        ErrorManager.ErrorLevel.ERROR);
                return;
            } else {
                // The members are not returned here; they arrive through
                // onMessageEvent(MtrxRoom.MembersList).
                room.getMembers(true);
            }
        }

        setupRecycleView();
        setupSearch();
    }

    /**
     * Matches are case-insensitive substrings: with members "Anna", "Dan" and "Bob", the text "AN"
     * keeps "Anna" and "Dan". A new adapter is built on every call.
     */
    private void filterAdapterMembers(String text) {
        List<MemberHeader> result = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            for (MemberHeader member : currentMembersList) {
                if (member.name.toLowerCase().contains(text.toLowerCase())) {
                    result.add(member);
                }
            }
        }
        // Displays the filtered members
        adapter = new MtrxMembersRecyclerViewAdapter(
                result.size() > 0 ? result : (TextUtils.isEmpty(text)) ? currentMembersList : new ArrayList<>(0));
        // Kicking is offered only when the room is known and the current user has power in it.
        adapter.setKickAllowed(room != null && room.isMyselfHasPowerUser);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The no-result message is shown only for nonempty text with no match, and it quotes that
        // text.
        findViewById(R.id.no_result).setVisibility(
                !TextUtils.isEmpty(text) && result.size() == 0 ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(text) && result.size() == 0) {
            ((TextView) findViewById(R.id.no_result)).setText(getString(R.string.mtrx_room_members_search_empty,
                    text));
        }
    }


    @Override
    public void onBackPressed() {
        // With an empty back stack the activity closes normally. The direct-chat fragment is never
        // put on the back stack, so back closes the activity from there.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            // Popping the invite fragment also restores the list layout and title by hand, because
            // showMtrxInviteMemberFragment swapped their visibility.
            getSupportFragmentManager().popBackStack();
            findViewById(R.id.container).setVisibility(View.GONE);
            findViewById(R.id.layout_room_members).setVisibility(View.VISIBLE);
            Ui.setToolbarTitle(this, R.string.mtrx_room_messages_members_title);

            // Asks for the members again; the refreshed list comes back through onMessageEvent.
            if (room != null) {room.getMembers(true);}
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground requests a fresh member list when a room is known.
        if (room != null) {room.getMembers(true);}
    }

    @Override
    public void onStop() {
        super.onStop();
        // The popup is torn down on stop; getMtrxPopupMemberActions builds a new one on its next
        // call.
        if (mtrxPopupMemberActions != null) {
            mtrxPopupMemberActions.destroy();
            mtrxPopupMemberActions = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recyclerViewState != null) {recyclerViewState = null;}

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // restoreState reads the recyclerViewState field, not the bundle, so it only has something
        // to apply if this instance saved state earlier.
        if (savedInstanceState != null) {
            restoreState();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState();
    }

    /**
     * Saves the layout manager's scroll state only in the field; nothing is written into outState.
     */
    private void saveState() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    private void restoreState() {
        // Needs both a saved state and a layout manager; before setupRecycleView or any save, it
        // does nothing.
        if (recyclerViewState != null && recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }

    /**
     * Every non-null event reruns setupAddMembers. The displayed list is replaced only when the
     * event is nonempty and the room is known, so an empty list keeps the previous members on
     * screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoom.MembersList currentMembersList) {
        Logger.d("RCV membersList ");
        if (currentMembersList == null) {
            Logger.w("No members within this room. Unexpected");
            return;
        }

        setupAddMembers();

        if (currentMembersList.size() > 0 && room != null) {
            this.currentMembersList = currentMembersList;
            // The new adapter shows the full list even if search text is present; the filter is
            // only reapplied on the next edit.
            adapter = new MtrxMembersRecyclerViewAdapter(currentMembersList);

            adapter.setKickAllowed(room.isMyselfHasPowerUser);

            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Reapplies the scroll position last saved, so the refresh does not jump back to the
            // top.
            restoreState();
        }
    }

    /**
     * The power-level change is sent only if the user confirms with OK; cancel just closes the
     * dialog.
     */
    public void confirmUpdateUserPowerLevels(MemberHeader member, int level) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.mtrx_confirm_set_member_admin_dialog);
        builder.setPositiveButton(R.string.ok,
                (dialog, which) -> {
                    member.updateMemberPowerLevels(member.id, level);
                    dialog.dismiss();
                });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.create();
        builder.show();
    }

    /**
     * Creates the popup helper lazily and reuses it until onStop destroys it and clears the field.
     */
    public MtrxPopupMemberActions getMtrxPopupMemberActions() {
        if (mtrxPopupMemberActions == null) {
            mtrxPopupMemberActions = new MtrxPopupMemberActions();
        }
        return mtrxPopupMemberActions;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.NewRoomCreated room) {
        Logger.d("RCV NewRoomCreated");
        PopupLoadInProgress.hide();
        if (room.hasError) {
            Logger.d("room cannot be created.");
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "",
                    ErrorManager.ErrorLevel.ERROR);
            return;
        }
        NavigateTo.roomMessagesActivity(this, room.roomId);
    }

    private void setupRecycleView() {
        recyclerView = findViewById(R.id.members_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The state is saved on every scroll-state change, so a later restoreState returns to
        // where the user last scrolled.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                saveState();
            }
        });

        // Touching the list drops focus and the keyboard from the search field. Returning false
        // lets the RecyclerView still handle the touch.
        recyclerView.setOnTouchListener((v, event) -> {
            findViewById(R.id.search_field).clearFocus();
            Ui.hideSoftKeyboard(findViewById(R.id.search_field));
            return false;
        });

    }

    private void setupAddMembers() {
        // The add rows appear only for a user with power in a room that is not an announcement
        // room. The external row also needs a non-null profile, services and Matrix settings, with
        // external contact search allowed.
        if (room.isMyselfHasPowerUser && !room.isAnnouncement) {
            findViewById(R.id.room_members_container).setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putString(ROOM_ID, room.roomId);
                findViewById(R.id.search_field).clearFocus();
                Ui.hideSoftKeyboard(findViewById(R.id.search_field));
                Ui.setToolbarTitle(this, R.string.mtrx_room_members_add_member);
                // Passes true so that back pops this fragment and returns to the member list.
                showMtrxInviteMemberFragment(bundle, true);
            });
            findViewById(R.id.room_members_container).setVisibility(View.VISIBLE);
            UserProfile profile = UserProfile.getCurrent();
            if (profile != null && profile.externalServices != null && profile.externalServices.Matrix != null) {
                if (profile.externalServices.Matrix.isSearchExternalContactAllowed) {
                    findViewById(R.id.room_external_members_container).setOnClickListener(view -> {
                        Bundle bundle = new Bundle();
                        bundle.putString(ROOM_ID, room.roomId);
                        // Same fragment and room id as the internal invite, plus the
                        // external-member flag set to true.
                        bundle.putBoolean(BUNDLE_EXTERNAL_MEMBER, true);
                        findViewById(R.id.search_field).clearFocus();
                        Ui.hideSoftKeyboard(findViewById(R.id.search_field));
                        Ui.setToolbarTitle(this, R.string.mtrx_room_members_add_external_member);
                        showMtrxInviteMemberFragment(bundle, true);
                    });
                    findViewById(R.id.room_external_members_container).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.room_external_members_container).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.room_external_members_container).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.room_members_container).setVisibility(View.GONE);
            findViewById(R.id.room_external_members_container).setVisibility(View.GONE);
        }
    }

    private void setupSearch() {
        // Clearing the text also fires the TextWatcher; the explicit call filters with empty text,
        // which restores the full list.
        findViewById(R.id.edit_text_x).setOnClickListener(view -> {
            ((EditText) findViewById(R.id.search_field)).setText("");
            findViewById(R.id.search_field).clearFocus();
            Ui.hideSoftKeyboard(findViewById(R.id.search_field));
            filterAdapterMembers("");
        });

        // The clear button is visible only while the search field has focus.
        findViewById(R.id.search_field).setOnFocusChangeListener(
                (view, hasFocus) -> findViewById(R.id.edit_text_x).setVisibility(
                        hasFocus ? View.VISIBLE : View.GONE
                ));

        ((EditText) findViewById(R.id.search_field)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                filterAdapterMembers(text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        ((EditText) findViewById(R.id.search_field)).setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes the search action; any other IME action is left to the
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                filterAdapterMembers(((EditText) findViewById(R.id.search_field)).getText().toString());
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * Hides the member list and shows the fragment container, then replaces whatever fragment the
     * container holds with a new invite fragment tagged TAG_FRAGMENT_INVITE_MEMBER.
     */
    private void showMtrxInviteMemberFragment(Bundle extras, boolean isAddingToBackStack) {
        findViewById(R.id.layout_room_members).setVisibility(View.GONE);
        findViewById(R.id.container).setVisibility(View.VISIBLE);

        Fragment fragment = new MtrxInviteMemberFragment();
        fragment.setArguments(extras);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.container, fragment, TAG_FRAGMENT_INVITE_MEMBER);
            // Only back-stacked transactions are undone by onBackPressed; without this flag, back
            // closes the activity.
            if (isAddingToBackStack) {
                ft.addToBackStack(null);
            }
            ft.commit();
        }
    }

}
