/*
 * Shows one contacts list in a RecyclerView, filled by updateContactList, refreshContacts and
 * addLocalContacts, which are called from outside the fragment. When scrolling comes to rest, the
 * scroll listener asks Contacts for the next page if the view is near the end of what has loaded.
 * After an 800 ms delay it also turns on realtime updates for a window that starts 10 items above
 * the first visible row. The shared realTimeTimer is cancelled on every scroll state change, on
 * resume and on stop, so only a window where scrolling has settled gets applied. The scroll
 * position is saved on pause, on stop and on clearAdapter, and is restored once on resume.
 */
package com.galvevik.vera.ui.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.device.LocalContactsFinderService;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.ui.adapters.ContactRecyclerViewAdapter;
import com.galvevik.vera.ui.adapters.UpdatingRangeRecyclerViewScrollListener;
import com.galvevik.vera.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This fragment simply displays the contacts list
 */
public class ContactsFragment extends EventBusSubscriberFragment {
    private RecyclerView mRecyclerView;
    private ContactRecyclerViewAdapter mAdapter;
    private Contacts mContacts;
    private TextView mEmptyListText;
    LinearLayoutManager mLayoutManager;
    TextView searchInformationText;
    private Timer realTimeTimer;
    /**
     * Start index of the last range for which realtime was turned on. It begins at -1, so the
     * first idle scroll always schedules a range. It is written from the Timer thread.
     */
    private int startIndex = -1;
    private Contacts.EventRealtimeActive lastRealtimeActive = null;
    /**
     * Delay in milliseconds between scrolling coming to rest and realtime being turned on for the
     * visible range.
     */
    private final long REALTIME_TIMER = 800;
    /**
     * Layout manager state saved by savePosition and consumed once by restoreListPosition.
     */
    private Parcelable recyclerViewState;

    public ContactsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears any realtime event left over from an earlier instance of this fragment.
        lastRealtimeActive = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_list, container, false);
        final ContactsActivity activity = (ContactsActivity) getActivity();

        // Set the adapter
         mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        final Context context = mRecyclerView.getContext();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The list ends up using mLayoutManager, set below, and the scroll listener reads visible
        // positions from it. The listener and the RecyclerView must therefore share this one
        // instance.
        mLayoutManager = new LinearLayoutManager(view.getContext());

        UpdatingRangeRecyclerViewScrollListener scrollListener = new UpdatingRangeRecyclerViewScrollListener(mLayoutManager, 50, 0, 10, 10, false) {
            // Left empty, so paging and realtime ranges are driven only by onScrollStateChanged
            // below.
            @Override
            public void onLoadRange(Range range) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change of scroll state, including the start of a new drag, cancels a
                // realtime range that is still pending.
                cancelTimer();
                int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The realtime window starts 10 rows above the first visible row. For example,
                    // first visible 25 gives 15, and first visible 4 gives -6, which is clamped to
                    // 0.
                    int startRange = firstVisibleItemPosition - 10;
                    int total = 0;
                    if (startRange <= 0) {
                        startRange = 0;
                    }
                    // total is the "offset" query parameter of the next-page link, and stays 0
                    // when there is no link or no parameter. parseInt throws if the value is not a
                    // number.
                    if (mContacts != null && mContacts.next != null && Uri.parse(mContacts.next).getQueryParameter("offset")!= null) {
                        total = Integer.parseInt(Uri.parse(mContacts.next).getQueryParameter("offset"));
                    }
                    if (Contacts.hasNext(mContacts)) {
                        // Looks 10 rows ahead. For example, first visible 45 with offset 50 gives
                        // 55 >= 50, so the next page is requested before the user reaches the end.
                        firstVisibleItemPosition += 10;
                        if (firstVisibleItemPosition >= total) {
                            Contacts.getNext(context, mContacts);
                        }
                    }
                    // Skips a range whose start equals the last applied one. startIndex only
                    // changes when the timer fires, so a range cancelled by further scrolling is
                    // scheduled again at the next rest.
                    if (startIndex != startRange) {
                        realTimeTimer = new Timer();
                        int finalStartRange = startRange;
                        realTimeTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's background thread, not on the main thread.
                                Contacts.setRealtimeOnRange(context, mContacts, finalStartRange);
                                startIndex = finalStartRange;
                            }
                        }, REALTIME_TIMER);
                    }
                }
            }
        };
        mAdapter = new ContactRecyclerViewAdapter(scrollListener);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(scrollListener);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.getItemAnimator().setChangeDuration(0);
        mRecyclerView.setItemViewCacheSize(20);
        // Any touch on the list hides the soft keyboard. Both paths return false, so the touch is
        // not consumed and scrolling still works.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (activity != null) {

                    InputMethodManager im = (InputMethodManager) activity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (im != null) {
                        im.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                } else {
                    return false;
                }
                return false;
            }
        });

        mEmptyListText = (TextView) view.findViewById(R.id.empty_list_text);
        searchInformationText = (TextView) view.findViewById(R.id.text_contact_filter_information);

        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Returns false only when the contacts permission is missing and no rationale should be shown,
     * in which case it requests the permission. If a rationale is due, it still returns true. It
     * also lazily creates the activity's local contacts finder so the search can use it.
     */
    private boolean checkForPermissions() {
        if (!Permission.checkContactsPermission(getActivity())) {
            if (!Permission.shouldShowRequestContactsPermissionRationale(getActivity())) {
                Permission.requestContactsPermissions(getActivity());
                return false;
            }
        }

        ContactsActivity activity = (ContactsActivity) getActivity();
        if (activity != null) {
            if (activity.mLocalContactsFinder == null) {
                activity.mLocalContactsFinder = new LocalContactsFinderService();
            }
        }
        return true;
    }

    public Contacts.EventRealtimeActive getLastRealtimeActive() {
        return lastRealtimeActive;
    }

    public void setLastRealTimeActive(Contacts.EventRealtimeActive lastRealtimeActive) {
        this.lastRealtimeActive = lastRealtimeActive;
    }

    public void showNoResultMessage() {
        mRecyclerView.setVisibility(View.GONE);
        searchInformationText.setVisibility(View.VISIBLE);
    }

    /**
     * Empty text returns early and leaves the adapter's current filter in place. The adapter gets
     * the lowercased text, while the local search gets the text as typed.
     */
    public void setSearchText(String text) {

        String lowerText = text.toLowerCase(Locale.getDefault());
        if (lowerText.length() == 0) {
            return;
        }

        mAdapter.setSearchText(lowerText);
        searchLocalContacts(text);
    }

    public void searchLocalContacts(String text) {

        if (!checkForPermissions()) {
            return;
        }

        ContactsActivity activity = (ContactsActivity) getActivity();
        if (activity != null) {
            if (activity.mLocalContactsFinder != null) {
                activity.mLocalContactsFinder.fetchSearchLocalContacts(text);
            }
        }
    }

    /**
     * An empty result changes nothing, so the no-result message stays visible.
     */
    public void addLocalContacts(ArrayList<Contact> contacts) {
        if (contacts.size() > 0) {
            searchInformationText.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mAdapter.addLocalContacts(contacts);
        }
    }

    public Contacts getCurrentContacts() {
        return mContacts;
    }

    /**
     * Dropping mContacts stops the scroll listener from paging. The position is saved before the
     * adapter is emptied so a later resume can restore it.
     */
    public void clearAdapter() {
        mContacts = null;
        if (mAdapter != null) {
            savePosition();
            mAdapter.clear();
        }
    }

    public boolean hasItem() {
        if (mAdapter == null) {
            Logger.w("Unexpected. adapter is null ");
            return false;
        }
        return mAdapter.getItemCount() > 0;
    }

    public void updateContactList(Contacts contacts) {
        mContacts = contacts;
        mEmptyListText.setVisibility(View.GONE);
        searchInformationText.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        // An initial request empties the adapter first, which makes hasItem false so setContacts
        // replaces the list. Later pages are appended with addContacts.
        if (contacts.isInitialRequest) {
            mAdapter.clear();
        }
        if (!hasItem()) {
            mAdapter.setContacts(contacts);
        } else {
            mAdapter.addContacts(contacts);
        }
    }

    // Refresh only few values. call it when you want to refresh some realtime info but you want to
    // keep scrolling position
    public void refreshContacts(Contacts contacts) {
        if (contacts == null || contacts.items == null || contacts.items.length == 0) {
            return;
        }

        String testItem = null;
        if (contacts.items[0] != null) {
            testItem = contacts.items[0].contactId;
        }
        if (testItem == null) {
            return;
        }

        mEmptyListText.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        List<Contact> contactValues = mAdapter.getmValues();
        int startingItem = -1;
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            if (contactValues.get(i).contactId.equals(testItem)) {
                startingItem = i;
                break;
            }
        }
        // If the first id is not found, nothing is replaced, but the adapter is still notified
        // below.
        if (startingItem != -1) {
            for (int i = 0; i < contacts.items.length; i++) {
                int changeIndex = i + startingItem;
                if (changeIndex < contactValues.size()) {
                    contactValues.set(changeIndex, contacts.items[i]);
                    mAdapter.notifyItemChanged(changeIndex);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        mAdapter.setmValues(contactValues);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * An id of -1 keeps the current empty-list text. A count of 0 shows that text in place of the
     * list.
     */
    public void showEmptyListMessage(int count, int id) {
        if (id != -1) {
            mEmptyListText.setText(id);
        }
        mRecyclerView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        mEmptyListText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sticky, so on registration the latest CallState is delivered on the main thread. It
     * refreshes the activity's pickable bundle and marks ongoing calls in the adapter.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState state) {

        if (getActivity() != null) {
            ((ContactsActivity) getActivity()).checkPickableBundle(R.string.title_fragment_contacts);
        }

        mAdapter.setCallOngoing(state.getCalls());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A range still pending from before the pause is dropped before the saved position is
        // restored.
        cancelTimer();
        restoreListPosition();
    }

    @Override
    public void onPause() {
        super.onPause();
        savePosition();
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelTimer();
        savePosition();
    }

    private void cancelTimer() {
        if (realTimeTimer != null) {
            realTimeTimer.cancel();
            realTimeTimer = null;
        }
    }

    public void savePosition() {
        // save RecyclerView state
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
            recyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    private void restoreListPosition() {
        // Restore state
        if (recyclerViewState != null && mRecyclerView.getLayoutManager() != null) {
            mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
            // restore it only once
            recyclerViewState = null;
        }
    }
}
