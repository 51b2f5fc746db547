/*
 * Shows text messages in a RecyclerView that loads windows of 50 entries as the user scrolls. The
 * scroll listener asks TextMessages for each range and records the window around the visible
 * items. The subscriber below merges fetched items into the adapter at their offset. Each Log
 * event refetches that recorded window.
 */
package com.galvevik.vera.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.TextMessage;
import com.galvevik.vera.core.models.TextMessages;
import com.galvevik.vera.ui.adapters.TextMessageRecyclerViewAdapter;
import com.galvevik.vera.ui.adapters.UpdatingRangeRecyclerViewScrollListener;
import com.galvevik.vera.utils.ErrorManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TextMessagesFragment extends EventBusSubscriberFragment {

    /**
     * Size of each loaded window and of the saved range.
     */
    static final int LOG_RESULT_NR_OF_VALUES = 50;

    /**
     * Saved window as start and end positions, first 0 to 50, updated before every range load.
     */
    int mSavedRangeStart = 0;
    int mSavedRangeEnd = LOG_RESULT_NR_OF_VALUES;
    TextMessageRecyclerViewAdapter mAdapter;
    LinearLayoutManager mLayoutManager;
    boolean isDeprecated = false;

    public static TextMessagesFragment newInstance() {
        return new TextMessagesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Centers the saved range on the middle of the currently visible items
    private void setSavedRange() {
        int firstVisible = this.mLayoutManager.findFirstVisibleItemPosition();
        int lastVisible = this.mLayoutManager.findLastVisibleItemPosition();
        int visibleSize = lastVisible - firstVisible;
        int firstVisibleRange = firstVisible + visibleSize / 2;
        // E.g. visible 100 to 110 gives center 105, start 80, end 130; visible 10 to 20 gives
        // center 15, start -10 clamped to 0, end 50.
        this.mSavedRangeStart = firstVisibleRange - LOG_RESULT_NR_OF_VALUES / 2;
        this.mSavedRangeStart = Math.max(this.mSavedRangeStart, 0);
        this.mSavedRangeEnd = this.mSavedRangeStart + LOG_RESULT_NR_OF_VALUES;
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        final View view = inflater.inflate(R.layout.fragment_textmessage_list, container, false);
        Context context = view.getContext();
        // The cast relies on the inflated layout's root being the RecyclerView itself.
        RecyclerView recyclerView = (RecyclerView) view;
        this.mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(this.mLayoutManager);

        final int PRE_LOAD_OFFSET = 16;

        UpdatingRangeRecyclerViewScrollListener scrollListener = (new UpdatingRangeRecyclerViewScrollListener(mLayoutManager, LOG_RESULT_NR_OF_VALUES, 0, PRE_LOAD_OFFSET, 0, false) {

            @Override
            public void onLoadRange(Range range) {
                // Recorded before fetching, so a later Log refetch targets the area being viewed
                // rather than the requested range.
                setSavedRange();
                // Requests count end minus start at offset start, e.g. a range of 50 to 100 asks
                // for 50 items from 50.
                TextMessages.fetchHistory(getContext(), range.endIndex - range.startIndex, range.startIndex);
            }
        });
        mAdapter = new TextMessageRecyclerViewAdapter(scrollListener, new TextMessage());

        recyclerView.setAdapter(this.mAdapter);
        // The same listener object is given to the adapter and registered here for scroll
        // callbacks.
        recyclerView.addOnScrollListener(scrollListener);

        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageRecieved(TextMessages messages) {
        // A failed fetch shows a warning popup and leaves the adapter's content as it was.
        if (!messages.failedFetch) {
            mAdapter.addContentToRange(new ArrayList<>(Arrays.asList(messages.items)), messages.count, messages.offset);
        } else {

            ErrorManager.showPopup(getActivity(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);

        }
    }


    /**
     * Being sticky, this also receives the most recently posted Log when the fragment registers,
     * so the saved window is refetched then as well as on each new Log.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Log log) {
        TextMessages.fetchHistory(getContext(), this.mSavedRangeEnd - this.mSavedRangeStart, this.mSavedRangeStart);
    }
}
