/*
 * Shows the call logs of one summary tab. Each instance reads its tab position from the arguments
 * and reacts only to SummaryTabs events whose position matches it. On a matching event it switches
 * between the list and an empty-text view, then replaces the adapter with one built from the
 * event's list. The layout manager's state is saved before the swap and restored after it, so the
 * list keeps its scroll position.
 */
package com.galvevik.vera.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.ui.activities.GroupCallLogsActivity;
import com.galvevik.vera.ui.adapters.GroupCallLogsAdapter;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment representing a list of Items.
 */
public class GroupCallLogsFragment extends EventBusSubscriberFragment {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_LOGS = 1;

    GroupCallLogsAdapter adapter;
    int position;
    RecyclerView recyclerView;
    TextView emptyText;
    Parcelable recyclerViewState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.in();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Position defaults to 1 both when there is no argument bundle and when the bundle
            // lacks the key, so such instances all answer to the tab at position 1.
            position = bundle.getInt("position", 1);
        } else {
            position = 1;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_group_call_log_list, container, false);
        Context context = view.getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView = view.findViewById(R.id.group_call_logs_list);
        recyclerView.setLayoutManager(layoutManager);

        emptyText = (TextView) view.findViewById(R.id.group_call_logs_empty);
        return view;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupCallLogsActivity.SummaryTabs message) {
        // Every tab fragment receives the same sticky SummaryTabs events, so this check is what
        // restricts each fragment to its own tab's list.
        if (message.position == position) {
            // An empty list hides the RecyclerView and shows the empty text; a list of 3 entries
            // does the opposite.
            recyclerView.setVisibility(message.list.size() == 0 ? View.GONE : View.VISIBLE);
            emptyText.setVisibility(message.list.size() == 0 ? View.VISIBLE : View.GONE);
            // State has to be captured before setAdapter, because setting a new adapter resets the
            // scroll offset; restoreState then puts the list back where the user left it.
            saveState();
            adapter = new GroupCallLogsAdapter(message.list, message.showIcon);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            restoreState();
        }
    }

    /**
     * The null checks let this run before onCreateView has set up the RecyclerView; in that case
     * the previously saved state is kept.
     */
    private void saveState() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    private void restoreState() {
        if (recyclerViewState != null && recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }

}
