/*
 * Shows the call history as a paged list and lets the user select entries and delete them.
 * onCreate wires the views, and reset() installs a fresh adapter and scroll listener. The listener
 * fetches further pages of 50 once scrolling passes the end of the saved window, and onStart
 * refetches that window. CallLogs events arrive on the main thread and are merged into the adapter
 * at their offset. Deleting goes through a confirmation dialog, and a successful DeleteStatus
 * event resets the list and reloads the first page.
 */
package com.galvevik.vera.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.CallLog;
import com.galvevik.vera.core.models.CallLogs;
import com.galvevik.vera.ui.adapters.CallLogsRecyclerViewAdapter;
import com.galvevik.vera.ui.adapters.UpdatingRangeRecyclerViewScrollListener;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallLogsActivity extends BaseActivity {

    /**
     * Page size for every fetch, initial end of the saved window, and the size limit under which a
     * full selection clears the whole history.
     */
    static final int LOG_RESULT_NR_OF_VALUES = 50;

    LinearLayoutManager mLayoutManager;

    RecyclerView mRecyclerView;
    CallLogsRecyclerViewAdapter mAdapter;

    //Keep track of the range for efficiency
    int mSavedRangeStart = 0;
    /**
     * The window is shared by the scroll listener, onStart and the delete handler; the listener
     * fetches only when a requested range ends past mSavedRangeEnd.
     */
    int mSavedRangeEnd = LOG_RESULT_NR_OF_VALUES;

    CheckBox selectAllItems;
    TextView selectAllItemsLabel;

    Button buttonDeleteCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_logs);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.history_callhistory_title);


        mRecyclerView = (RecyclerView) findViewById(R.id.calllogs_recyclerview);
        selectAllItems = (CheckBox) findViewById(R.id.select_all_items);
        selectAllItemsLabel = (TextView) findViewById(R.id.select_all_items_label);
        buttonDeleteCall = (Button) findViewById(R.id.button_delete_call);
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        reset();
    }

    private void reset() {
        mSavedRangeEnd = LOG_RESULT_NR_OF_VALUES;
        mSavedRangeStart = 0;
        // Each reset puts the saved window back to the first page and builds a new adapter and
        // listener, so previously loaded items and selections are dropped.
        UpdatingRangeRecyclerViewScrollListener scrollListener = new UpdatingRangeRecyclerViewScrollListener(mLayoutManager, LOG_RESULT_NR_OF_VALUES, 0, 10, 0, false) {
            @Override
            public void onLoadRange(final Range newRange) {
                // Example: saved window 0–50 and a new range 40–60 gives start 40 and end 90, and
                // 50 items are fetched from offset 40; a later range ending at 80 fetches nothing.
                if (mSavedRangeEnd < newRange.endIndex) {
                    mSavedRangeStart = newRange.startIndex;
                    mSavedRangeEnd = mSavedRangeStart + LOG_RESULT_NR_OF_VALUES;
                    CallLogs.fetch(CallLogsActivity.this, LOG_RESULT_NR_OF_VALUES, newRange.startIndex);
                }

            }
        };

        mAdapter = new CallLogsRecyclerViewAdapter(scrollListener, new CallLog(), true);
        mRecyclerView.setAdapter(mAdapter);
        // Old listeners are removed before the new one is added, so repeated reset() calls after
        // deletions leave exactly one listener issuing fetches.
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(scrollListener);

        selectAllItems.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Selecting all takes the ids of the items currently loaded in the adapter; the
                // set collapses any duplicate ids.
                if (isChecked) {
                    selectAllItemsLabel.setText(R.string.unselect_all);
                    List<CallLog> callLogs = mAdapter.getItems();
                    Logger.d("Select all isChecked ? "+isChecked+" size call logs "+callLogs.size());
                    Set<String> callLogsToDelete = new HashSet<>();
                    for (CallLog cal : callLogs) {
                        callLogsToDelete.add(cal.callHistoryId);
                    }
                    mAdapter.setCallLogsToDeleteList(callLogsToDelete);
                }else {
                    // Unchecking replaces the selection with a new empty set.
                    mAdapter.setCallLogsToDeleteList(new HashSet<String>());
                    selectAllItemsLabel.setText(R.string.select_all);
                }
            }
        });

        buttonDeleteCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected the button does nothing and no dialog appears.
                if (mAdapter.getCallLogsToDeleteList().size() > 0) {
                    confirmDeleteCall();
                }

            }
        });

        selectAllItemsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //changeClick handles selecting callLogsToDelete
                selectAllItems.setChecked(!selectAllItems.isChecked());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Asks for the saved window from offset mSavedRangeStart in a single request, so
        // returning to the screen reloads the saved window.
        CallLogs.fetch(this, mSavedRangeEnd - mSavedRangeStart, mSavedRangeStart);
    }

    private void confirmDeleteCall() {
        // The dialog cannot be cancelled by tapping outside, so only the positive button can start
        // a deletion.
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar).setMessage(getString(R.string.history_call_delete_confirmation)).setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCAllLogs();
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Delete callLogsToDelete
     * clears the whole history when every item is loaded and selected, otherwise deletes the selected items
     */
    private void deleteCAllLogs() {
        List<CallLog> calls = mAdapter.getItems();
        Set<String> callLogsToDelete = mAdapter.getCallLogsToDeleteList();
        // CallLogs.clear is used only when the loaded items are fewer than one page, so the whole
        // history is loaded and selected; otherwise the selected items are deleted by id.
        if (calls.size() == callLogsToDelete.size() && calls.size() < LOG_RESULT_NR_OF_VALUES) {
            Logger.d("Will delete all calss "+calls.size()+" /"+callLogsToDelete.size() +" isAllSelected ? "+selectAllItems.isChecked());
            // Example: 12 loaded and 12 selected clears everything, while 50 loaded and 50
            // selected deletes by id. The button stays hidden until a DeleteStatus event shows it
            // again.
            buttonDeleteCall.setVisibility(View.INVISIBLE);
            CallLogs.clear(this);
        } else if (callLogsToDelete.size() > 0) {
            buttonDeleteCall.setVisibility(View.INVISIBLE);
            CallLogs.delete(CallLogsActivity.this, callLogsToDelete.toArray(new String[0]));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallLogs callLogs) {

        // A failed fetch leaves the list unchanged.
        if (!callLogs.failedFetch) {
            // finish() does not return early, so the empty result still reaches the adapter below.
            if(callLogs.items.length == 0) {
                CallLogsActivity.this.finish();
            }
            ArrayList<CallLog> callLogsList = new ArrayList<CallLog>(Arrays.asList(callLogs.items));
            // The adapter places the page at the offset the fetch reported, using the total count
            // from the same event.
            mAdapter.addContentToRange(callLogsList, callLogs.count, callLogs.offset);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallLogs.DeleteStatus status) {
        // The button comes back on every status, whether or not the deletion succeeded.
        buttonDeleteCall.setVisibility(View.VISIBLE);
        if (status.success) {
            Logger.d("RCV delete status OK");
            // reset() has set mSavedRangeStart to 0, so this reloads the first page.
            reset();
            CallLogs.fetch(CallLogsActivity.this, LOG_RESULT_NR_OF_VALUES, mSavedRangeStart);
        }
    }
}
