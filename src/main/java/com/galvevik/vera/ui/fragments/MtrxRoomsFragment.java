/*
 * Shows the user's rooms and pending invitations in one sectioned list, filled by event-bus
 * replies to fetch requests. A fetch starts with MtrxRooms.fetchInvitations; the InvitationList
 * reply stores the invitations and asks for rooms, and the RoomsList reply flattens invitations,
 * favorites and other rooms into CompositeItem rows under section headers, ending with a footer.
 * The search field sends non-empty text to MtrxRooms.fetchSearch, and scrolling hides or shows the
 * search bar. The list's scroll position is saved on scroll-state changes and reapplied after
 * every rebuild. skipNextResumeFetch stops onResume from repeating a fetch that
 * onViewStateRestored has just started.
 */
package com.galvevik.vera.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.MtrxInvitation;
import com.galvevik.vera.core.models.mtrx.MtrxRoom;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.adapters.MtrxRoomsRecyclerViewAdapter;
import com.galvevik.vera.ui.views.MtrxRoomsDividerItemDecoration;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxRoomsFragment extends EventBusSubscriberFragment {

    private RecyclerView recyclerView;
    private MtrxRoomsRecyclerViewAdapter adapter;
    /**
     * The row list passed to every adapter built here; the RoomsList handler clears and refills
     * this same instance.
     */
    private List<CompositeItem> mtrxRoomList;
    /**
     * Invitations from the latest InvitationList event; the next RoomsList rebuild consumes and
     * clears them.
     */
    private List<MtrxInvitation> mtrxInvitationList;
    /**
     * Layout-manager state from the last scroll-state change or instance save; restoreState
     * reapplies it after each rebuild.
     */
    private Parcelable recyclerViewState;
    private TextView emptyRoomMessage;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Pixels scrolled since the search bar was last hidden or shown, or since the tracking was
     * reset; positive means downward.
     */
    private int scrollFilterDistance = 0;
    private boolean isFilterVisible = true;
    private static final float SCROLL_FILTER_OFFSET = 25f;
    /**
     * Set when onViewStateRestored has fetched so the onResume that follows does not fetch again;
     * onResume clears it.
     */
    private boolean skipNextResumeFetch = false;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mtrx_rooms, container, false);

        EditText searchText = view.findViewById(R.id.search_src_text);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh clears the search and refetches; the RoomsList handler stops the
        // spinner.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            removeFocus(view, true);
            fetchRooms();
        });

        // recycler view
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView = view.findViewById(R.id.rooms_list);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setOnTouchListener((v, event) -> {
            // Tapping the list while the search bar shows drops focus but keeps the query. With a
            // query present, marking the filter as hidden blocks the scroll listener from hiding
            // the bar on a downward scroll until an upward scroll of more than 25 pixels resets
            // the flag.
            if (view.findViewById(R.id.container_search_text).getVisibility() == View.VISIBLE) {
                removeFocus(view, false);
                if (!TextUtils.isEmpty(searchText.getText().toString())) {
                    scrollFilterDistance = 0;
                    isFilterVisible = false;
                }
            }
            // return false for allowing parent layer to get this event too
            return false;
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Saving on every scroll-state change means a later rebuild returns to the last
                // settled position.
                saveState();
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: scrolls of dy 10, 10 and 10 sum to 30, which exceeds 25, so the bar
                // hides and the sum resets; scrolling up by 30 then gives -30, below -25, so the
                // bar shows again. Only the text container is re-shown; the close button stays
                // hidden until the field gets focus.
                scrollFilterDistance += dy;
                if (isFilterVisible && scrollFilterDistance > SCROLL_FILTER_OFFSET) {
                    scrollFilterDistance = 0;
                    isFilterVisible = false;
                    view.findViewById(R.id.close_search).setVisibility(View.GONE);
                    view.findViewById(R.id.container_search_text).setVisibility(View.GONE);
                } else if (!isFilterVisible && scrollFilterDistance < -SCROLL_FILTER_OFFSET) {
                    scrollFilterDistance = 0;
                    isFilterVisible = true;
                    view.findViewById(R.id.container_search_text).setVisibility(View.VISIBLE);
                }
            }
        });

        // The adapter and divider are added only while attached to an activity.
        if (getActivity() != null) {
            mtrxRoomList = new ArrayList<>();
            adapter = new MtrxRoomsRecyclerViewAdapter(mtrxRoomList);
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new MtrxRoomsDividerItemDecoration(view.getContext()));
        }

        // Filter rooms
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                String filtered = editable.toString();
                // Empty text is ignored, so clearing the field, including the reset in
                // removeFocus, never starts a search.
                if (!TextUtils.isEmpty(filtered)) {
                    searchRoom(filtered);
                }
            }
        });
        searchText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                String filtered = searchText.getText().toString();
                if (!TextUtils.isEmpty(filtered)) {
                    searchRoom(filtered);
                }
                // The search action is consumed even when the field is empty.
                return true;
            }
            return false;
        });

        searchText.setOnFocusChangeListener((v, hasFocus) -> {
            // Any focus change resets scroll tracking and marks the bar visible. Gaining focus
            // shows the close button and posts FabAction codes 0 then 2; losing it posts code 1.
            scrollFilterDistance = 0;
            isFilterVisible = true;
            if(hasFocus) {
                view.findViewById(R.id.close_search).setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new MtrxMainActivity.FabAction(0));
                EventBus.getDefault().post(new MtrxMainActivity.FabAction(2));
            } else {
                EventBus.getDefault().post(new MtrxMainActivity.FabAction(1));
            }

        });
        view.findViewById(R.id.close_search).setOnClickListener (v -> {
            // Closing the search clears the query and reloads the whole list through the
            // invitation fetch.
            removeFocus(view, true);
            MtrxRooms.fetchInvitations();
        });

        emptyRoomMessage = view.findViewById(R.id.empty_room_list);

        return view;
    }

    /**
     * Remove focus on search view
     * @param view containing all relative view members
     * @param resetSearch empty search string
     */
    private void removeFocus (View view, boolean resetSearch) {
        EditText searchText = view.findViewById(R.id.search_src_text);
        if (resetSearch) {
            searchText.setText("");
            view.findViewById(R.id.close_search).setVisibility(View.GONE);
        }
        searchText.clearFocus();
        Ui.hideSoftKeyboard(searchText);
    }

    /**
     * Search and sync method for it
     */
    private void searchRoom(String filtering) {
        // A second emptiness check, so a direct caller also cannot send an empty query.
        if (!TextUtils.isEmpty(filtering)) {
            MtrxRooms.fetchSearch(filtering);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            removeFocus(view, true);
        }

        if (skipNextResumeFetch) {
            skipNextResumeFetch = false;
        } else {
            MtrxRooms.fetchInvitations();
        }
    }

    @Override public void onViewStateRestored(Bundle savedInstanceState) {
        // With saved state, only the scroll position is restored here and the list comes from
        // onResume's fetch. Without it, the fetch starts here and the resume fetch is skipped, so
        // creation makes one fetch.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            restoreState();
        } else {
            fetchRooms();
            skipNextResumeFetch = true;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState();
    }

    private void saveState() {
        // recyclerView is null until onCreateView has run.
        if (recyclerView != null
                && recyclerView.getLayoutManager() != null) {
            recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    private void restoreState() {
        // The same saved state can be reapplied many times; it changes only when saveState runs
        // again.
        if (recyclerViewState != null
                && recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }

    /**
     * Rooms are not requested directly: the InvitationList reply requests them, so invitations are
     * always stored before the room list arrives.
     */
    private void fetchRooms() {
        MtrxRooms.fetchInvitations();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MtrxRooms.RefreshRoomsList item) {
        fetchRooms();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MtrxRooms.InvitationList list) {
        Logger.d("RCV InvitationList");
        // A null event list becomes an empty list.
        mtrxInvitationList = list != null ? new ArrayList<>(list) : new ArrayList<>(0);
        MtrxRooms.fetch(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MtrxInvitation.MtrxInvitationEvent param) {
        Logger.d("RCV MtrxInvitationEvent");
        PopupLoadInProgress.hide();
        if (param.hasError) {
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
        } else if (param.isAboutAccept) {
            NavigateTo.roomMessagesActivity(App.getAppContext(), param.roomId);
        } else { // reject
            MtrxRooms.fetchInvitations();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MtrxRooms.RoomsList list) {
        Logger.d("RCV RoomsList");
        mtrxRoomList.clear();

        // next insertion index
        int cpt = 0;
        if (mtrxInvitationList != null && mtrxInvitationList.size() > 0) {
            mtrxRoomList.add(cpt, new CompositeItem(CompositeItem.TYPE_HEADER_INVITE, null, null) );
            cpt++;
            for (MtrxInvitation roomInv : mtrxInvitationList) {
                mtrxRoomList.add(cpt, new CompositeItem(CompositeItem.TYPE_INVITE, null, roomInv));
                cpt++;
            }
            // Clearing means a later RoomsList with no InvitationList before it shows no
            // invitation section.
            mtrxInvitationList.clear();
        }

        // Two passes put all favorites before other rooms, each in the event's order. A header is
        // added only when its section has at least one room.
        boolean header = false;
        for (MtrxRoom roomInv1 : list) {
            if (roomInv1.isFavorite){
                if (!header) {
                    header = true;
                    mtrxRoomList.add(cpt, new CompositeItem(CompositeItem.TYPE_HEADER_FAVORITE, null, null) );
                    cpt++;
                }
                mtrxRoomList.add(cpt, new CompositeItem(CompositeItem.TYPE_FAVORITE, roomInv1, null) );
                cpt++;
            }
        }
        header = false;
        for (MtrxRoom roomInv1 : list) {
            if (!roomInv1.isFavorite){
                if (!header) {
                    header = true;
                    mtrxRoomList.add(cpt, new CompositeItem(CompositeItem.TYPE_HEADER_ROOM, null, null) );
                    cpt++;
                }
                mtrxRoomList.add(cpt, new CompositeItem(CompositeItem.TYPE_ROOM, roomInv1, null) );
                cpt++;
            }
        }
        // Checked before the footer is added, so an empty list with only a footer still shows the
        // empty message.
        emptyRoomMessage.setVisibility(mtrxRoomList.size() > 0 ? View.GONE : View.VISIBLE);


        if (getActivity() != null) {
            // A new adapter is set on each rebuild, which resets the scroll position; restoreState
            // then moves it back to the saved one.
            mtrxRoomList.add(cpt, new CompositeItem(CompositeItem.TYPE_FOOTER, null, null) );
            adapter = new MtrxRoomsRecyclerViewAdapter(mtrxRoomList);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            restoreState();
        }
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * One list row. Favorite and room rows carry mtrxRoom, invite rows carry mtrxInvitation, and
     * header and footer rows carry neither.
     */
    public class CompositeItem {
        public int type;
        public MtrxRoom mtrxRoom;
        public MtrxInvitation mtrxInvitation;

        public static final int TYPE_INVITE = 0;
        public static final int TYPE_FAVORITE = 1;
        public static final int TYPE_ROOM = 2;
        public static final int TYPE_HEADER_INVITE = 3;
        public static final int TYPE_HEADER_FAVORITE = 4;
        public static final int TYPE_HEADER_ROOM = 5;
        public static final int TYPE_FOOTER= 6;

        CompositeItem(int type, MtrxRoom mtrxRoom, MtrxInvitation mtrxInvitation) {
            this.type = type;
            this.mtrxRoom = mtrxRoom;
            this.mtrxInvitation = mtrxInvitation;
        }
    }
}
