package com.galvevik.vera.ui.activities;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.groupcalls.GroupCalls;
import com.galvevik.vera.core.models.groupcalls.GroupCallsLogs;
import com.galvevik.vera.ui.adapters.GroupCallLogsPagerAdapter;
import com.galvevik.vera.ui.fragments.GroupCallLogsFragment;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.notifications.NotificationsDispatcher;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Group (hunt-group) call history: the open threads, not processed yet or with a call going on
 * (tab 0), and all of them (tab 1). Each fetched summary list is split into one list per tab, with
 * a date header before each new day, and handed to the tab fragments as sticky SummaryTabs events.
 */
public class GroupCallLogsActivity extends BaseActivity {

    public static final int TAB_NOT_PROCESSED = 0;
    public static final int TAB_ALL = 1;
    /**
     * SummaryUI.type values, as GroupCallLogsFragment and GroupCallLogsAdapter read them.
     */
    private static final int TYPE_HEADER = GroupCallLogsFragment.TYPE_HEADER;
    private static final int TYPE_CALL = GroupCallLogsFragment.TYPE_LOGS;

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.in();
        setContentView(R.layout.activity_group_call_logs);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.group_call_logs_activity_title);

        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.group_call_logs_tab_not_processed));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.label_all_calls));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new GroupCallLogsPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                logTabView(position);
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        logTabView(viewPager.getCurrentItem());
        // Sent once the pager has made both tab fragments (at its first layout): EventBus keeps
        // only the last sticky SummaryTabs, so a tab made after the answer would miss its list.
        viewPager.post(() -> GroupCallsLogs.fetchSummary(this, true));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The rows belong to this screen; the next one shows its own fetch, not these.
        if (isFinishing()) {
            EventBus.getDefault().removeStickyEvent(SummaryTabs.class);
        }
    }

    private void logTabView(int position) {
        FirebaseHandler.logAnalytics(this, position == TAB_NOT_PROCESSED ? "groups_calls_cases_open_view" : "groups_calls_all_view");
    }

    // ----------- Events

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupCalls.Summary[] summaries) {
        List<SummaryUI> notProcessed = new ArrayList<>();
        List<SummaryUI> all = new ArrayList<>();

        // index is the position in the fetched array; the detail screen finds the thread by it.
        for (int i = 0; i < summaries.length; i++) {
            GroupCalls.Summary summary = summaries[i];
            if (summary == null || !isTimestamp(summary.timestamp)) {
                Logger.w("Group call summary without a valid timestamp, skipped. Index " + i);
                continue;
            }
            addWithHeader(all, summary, i);
            // Open cases: not processed, or with a call still going on (no processed state yet).
            short status = summary.getThreadStatus();
            if (status == GroupCalls.THREAD_STATUS_NONPROCEED || status == GroupCalls.THREAD_STATUS_INPROGRESS) {
                addWithHeader(notProcessed, summary, i);
            }
        }

        // The open cases need no state icon; the status text still tells an ongoing call.
        EventBus.getDefault().postSticky(summaryTabs(TAB_NOT_PROCESSED, notProcessed, false));
        EventBus.getDefault().postSticky(summaryTabs(TAB_ALL, all, true));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupCalls.EventFailed e) {
        ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
    }

    /**
     * The unprocessed or ongoing group call counts changed: fetch the history again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NotificationsDispatcher.EventGroupCallsHistoryChanged e) {
        GroupCallsLogs.fetchSummary(this, true);
    }

    // ----------- Methods

    /**
     * Adds a date header row first when the summary starts a new day in this list.
     */
    private static void addWithHeader(List<SummaryUI> list, GroupCalls.Summary summary, int index) {
        SummaryUI last = list.isEmpty() ? null : list.get(list.size() - 1);
        if (last == null || !Date.isSameDay(last.summary.timestamp, summary.timestamp)) {
            list.add(summaryUI(TYPE_HEADER, index, summary));
        }
        list.add(summaryUI(TYPE_CALL, index, summary));
    }

    private static SummaryUI summaryUI(int type, int index, GroupCalls.Summary summary) {
        SummaryUI row = new SummaryUI();
        row.type = type;
        row.index = index;
        row.summary = summary;
        return row;
    }

    private static SummaryTabs summaryTabs(int position, List<SummaryUI> list, boolean showIcon) {
        SummaryTabs tabs = new SummaryTabs();
        tabs.position = position;
        tabs.list = list;
        tabs.showIcon = showIcon;
        return tabs;
    }

    /**
     * The rows read the timestamp as epoch milliseconds.
     */
    private static boolean isTimestamp(String timestamp) {
        try {
            Long.valueOf(timestamp);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ----------- Types

    /**
     * One row of a tab: a date header (type 0, showing the day of its summary) or a group call
     * thread (type 1).
     */
    public static class SummaryUI {
        public int type;
        /**
         * Position of the summary in the fetched list (GroupCallsLogs.getDetailCallsHistory).
         */
        public int index;
        public GroupCalls.Summary summary;
    }

    /**
     * The rows of one tab, posted sticky; each GroupCallLogsFragment keeps the one for its
     * position. showIcon shows the thread state icon of the rows.
     */
    public static class SummaryTabs {
        public int position;
        public List<SummaryUI> list;
        public boolean showIcon;
    }
}
