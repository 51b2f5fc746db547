/*
 * Lists public community rooms that the user has not yet joined and lets them search, refresh and
 * join. Results arrive as a CommunityRooms event, which rebuilds the adapter's list. The same
 * fetch is triggered on resume, on each search text change and on pull to refresh. Picking a room
 * produces a RoomSelected event, which opens a confirmation dialog; accepting it shows a progress
 * popup and requests an invitation. The EventInvitation reply hides the popup and opens the room
 * when it succeeded.
 */
package com.galvevik.vera.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.CommunityRooms;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.ui.adapters.MtrxSearchPublicRoomsRecyclerViewAdapter;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxSearchPublicRoomActivity extends BaseActivity {

    LinearLayoutManager mLinearLayoutManager;
    RecyclerView recyclerView;
    /**
     * Backing list handed to the adapter. Updates go through adapter.clearItem and addItem.
     */
    List<CommunityRooms.CommunityRoom> CommunityRoomList;
    MtrxSearchPublicRoomsRecyclerViewAdapter adapter;
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_search_public_room);
        Ui.setupToolBar(this, R.id.toolbar_subpage_mtrx);
        Ui.setToolbarTitle(this, R.string.mtrx_main_search_public_menu_item);

        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView = findViewById(R.id.rooms_list);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // Hide the soft keyboard when the list is touched
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
        CommunityRoomList = new ArrayList<>();
        adapter = new MtrxSearchPublicRoomsRecyclerViewAdapter(this, CommunityRoomList);
        recyclerView.setAdapter(adapter);
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The spinner shows until the first result event turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, so rooms joined elsewhere drop out of the list.
        CommunityRooms.fetch("");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommunityRooms communityRooms) {
        Logger.d("RCV Mtrx CommunityRooms");
        try {
            adapter.clearItem();
            // Rooms the user already belongs to are skipped. For example, five results with two
            // already joined leave three rows.
            for (CommunityRooms.CommunityRoom communityRoom : communityRooms.results) {
                if (!MtrxRooms.isMyselfMember(communityRoom.matrixRoomID)) {
                    adapter.addItem(communityRoom);
                }
            }
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Logger.w("Error : " + e.getLocalizedMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_mtrx_search_public_room, menu);

        MenuItem item = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) item.getActionView();
        searchView.setIconified(true);
        // Both submit and every text change start a fetch, so each keystroke sends a request.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return searchRoom(s);
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return searchRoom(s);
            }
        });

        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Sets the search text to the toolbar text color from the theme.
                EditText theTextArea = searchView.findViewById(R.id.search_src_text);
                theTextArea.setTextColor(Ui.getThemeAttrColor(searchView.getContext(), R.attr.themeToolbarTextColor));
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return true;
            }
        });

        // Pull to refresh repeats the current search query. This listener is only attached once
        // the options menu exists.
        mSwipeRefreshLayout.setOnRefreshListener(() -> CommunityRooms.fetch(searchView.getQuery().toString()));
        return true;
    }

    private boolean searchRoom(String searchQuery) {
        CommunityRooms.fetch(searchQuery);
        // Returning false lets the SearchView run its default handling as well.
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommunityRooms.EventInvitation eventInvitation) {
        // The progress popup is hidden whether or not the invitation succeeded. Only a successful
        // one opens the room.
        PopupLoadInProgress.hide();
        if (eventInvitation.isOK) {
            NavigateTo.roomMessagesActivity(this, eventInvitation.roomId);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.RoomSelected roomSelected) {
        Logger.d("RCV RoomSelected");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.mtrx_confirm_join_room_dialog, roomSelected.roomName));
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        PopupLoadInProgress.show(MtrxSearchPublicRoomActivity.this);
                        CommunityRooms.inviteMe(roomSelected.roomId);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create();
        builder.show();
    }
}
