/*
 * Shows the call history as a paged list. onCreateView builds the RecyclerView and a scroll
 * listener that requests further pages of 50 entries. onStart shows the loader and requests the
 * page at the saved start. Results come back as sticky CallLogs events on the main thread; the
 * handler hides the loader and adds the items to the adapter at their offset. mSavedRangeStart and
 * mSavedRangeEnd are shared by the listener, onStart and the refresh handler, and record the
 * window last requested.
 */
package com.galvevik.vera.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.CallLog;
import com.galvevik.vera.core.models.CallLogs;
import com.galvevik.vera.ui.activities.HistoryActivity;
import com.galvevik.vera.ui.adapters.CallLogsRecyclerViewAdapter;
import com.galvevik.vera.ui.adapters.UpdatingRangeRecyclerViewScrollListener;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallLogsFragment extends EventBusSubscriberFragment
{
    /**
     * Page size: each fetch asks for this many entries, and it is also the range size given to the
     * scroll listener.
     */
    static final int LOG_RESULT_NR_OF_VALUES = 50;

    RecyclerView mRecyclerView;
    CallLogsRecyclerViewAdapter mAdapter;
    LinearLayoutManager mLayoutManager;

    /**
     * Stays -1 only until initializeRecycler resets the window to 0 and 50, which happens before
     * onStart can fetch.
     */
    int mSavedRangeStart = -1;
    int mSavedRangeEnd = LOG_RESULT_NR_OF_VALUES;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.in();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calllog_list, container, false);
        Context context = v.getContext();
        mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView = v.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(mLayoutManager);
        initializeRecycler();
        return v;
    }

    private void initializeRecycler()
    {
        // Reset on every onCreateView, because a recreated view starts with an empty adapter; a
        // larger end left from an earlier view would make onLoadRange skip fetches.
        mSavedRangeEnd = LOG_RESULT_NR_OF_VALUES;
        mSavedRangeStart = 0;
        // The same listener is handed to the adapter and also registered as the RecyclerView's
        // scroll listener.
        UpdatingRangeRecyclerViewScrollListener listener = new UpdatingRangeRecyclerViewScrollListener(mLayoutManager,
                LOG_RESULT_NR_OF_VALUES,
                0,
                10,
                0,
                false)
        {
            @Override
            public void onLoadRange(Range newRange)
            {
                // Only fetch when the requested range goes beyond what was already loaded
                if(mSavedRangeEnd < newRange.endIndex)
                {
                    // Example: with the saved end at 50, a request for 50..100 passes the check,
                    // so start becomes 50, end becomes 100, and 50 entries are fetched from offset
                    // 50; a later request ending at or below 100 fetches nothing.
                    mSavedRangeStart = newRange.startIndex;
                    mSavedRangeEnd = mSavedRangeStart + LOG_RESULT_NR_OF_VALUES;
                    CallLogs.fetch(getContext(), LOG_RESULT_NR_OF_VALUES, newRange.startIndex);
                }
            }
        };

        mAdapter = new CallLogsRecyclerViewAdapter(listener, new CallLog(), false);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(listener);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.in();
        View view = getView();
        if (view == null) {
            Logger.d("View is null!");
            return;
        }
        // The list stays hidden behind the loader until a non-empty CallLogs event arrives.
        mRecyclerView.setVisibility(View.GONE);

        view.findViewById(R.id.call_logs_dot_loader).setVisibility(View.VISIBLE);
        // The first fetch happens only when the host HistoryActivity's mInitPage is 0; otherwise
        // the loader stays up until a CallLogs event or a CallLogRefresh arrives.
        if(getActivity() != null && ((HistoryActivity)getActivity()).mInitPage == 0) {
            CallLogs.fetch(getContext(), LOG_RESULT_NR_OF_VALUES, mSavedRangeStart);
        }
    }

    // Called on the UI thread when CallLogs are posted
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallLogs logs)
    {
        final View view = getView();
        if (view == null) {
            Logger.d("View is null!");
            return;
        }
        // The loader is hidden on every path that has a view, including failure and empty results.
        view.findViewById(R.id.call_logs_dot_loader).setVisibility(View.GONE);

        if(logs.failedFetch)
        {
            // On failure the list stays hidden and the empty-list view is left as it was.
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        view.findViewById(R.id.call_logs_empty_list).setVisibility((logs.count == 0) ? View.VISIBLE : View.GONE);
        if(logs.count == 0)
        {
            return;
        }

        mRecyclerView.setVisibility(View.VISIBLE);
        // logs.count is passed as the total and logs.offset places the new items within that
        // total.
        mAdapter.addContentToRange(new ArrayList<>(Arrays.asList(logs.items)), logs.count, logs.offset);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(HistoryActivity.CallLogRefresh refresh)
    {
        // Re-fetches the page at the saved start without showing the loader again.
        CallLogs.fetch(getContext(), LOG_RESULT_NR_OF_VALUES, mSavedRangeStart);
    }
}
