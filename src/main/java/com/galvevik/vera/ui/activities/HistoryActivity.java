package com.galvevik.vera.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.galvevik.vera.R;
import com.galvevik.vera.ui.adapters.HistoryPagerAdapter;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;

/**
 * History screen (calls tab of the bottom bar): the call logs (tab 0) and the voicemails (tab 1).
 * The "initPage" extra picks the tab shown first; the missed-call and voicemail notifications set
 * it, and a new intent to a running screen reads it again.
 */
public class HistoryActivity extends BaseActivity {

    public static final String INIT_PAGE = "initPage";
    public static final int PAGE_CALLS = 0;
    public static final int PAGE_VOICEMAILS = 1;
    private static final int NUMBER_OF_TABS = 2;

    /**
     * The page asked for by the intent. CallLogsFragment fetches on start only when it is the call
     * page; otherwise the call logs are fetched once their tab is shown (CallLogRefresh).
     */
    public int mInitPage = PAGE_CALLS;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.in();
        setContentView(R.layout.activity_history);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        // Top-level screen, so the toolbar back arrow is hidden.
        Ui.setupToolBarBackArrowVisible(this, false);
        Ui.setToolbarTitle(this, R.string.history_activity_title);

        mInitPage = readInitPage(getIntent());

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.history_tab_calls));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.history_tab_voicemails));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new HistoryPagerAdapter(getSupportFragmentManager(), NUMBER_OF_TABS));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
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

        viewPager.setCurrentItem(mInitPage);
        setEditVisibility(mInitPage);
        // Added after the initial page is set, so only later page changes reach it.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setEditVisibility(position);
                logPageView(position);
                // CallLogsFragment did not fetch at its start when another page came first, so the
                // call logs are asked for now that their tab shows.
                if (position == PAGE_CALLS && mInitPage != PAGE_CALLS) {
                    EventBus.getDefault().post(new CallLogRefresh());
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mInitPage = readInitPage(intent);
        Logger.d("New intent, page " + mInitPage);
        viewPager.setCurrentItem(mInitPage);
        // CallLogsFragment fetches only when it starts, so a running one is asked to fetch the new
        // calls. A stopped one is not listening, and fetches at its start anyway.
        if (mInitPage == PAGE_CALLS) {
            EventBus.getDefault().post(new CallLogRefresh());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, so returning from another screen counts as a new view.
        logPageView(viewPager.getCurrentItem());
    }

    /**
     * The edit button in the toolbar: the call logs selection screen (select all, delete).
     */
    public void onEditCallLogsClicked(View view) {
        NavigateTo.callLogsActivity(this);
    }

    private int readInitPage(Intent intent) {
        int page = intent != null ? intent.getIntExtra(INIT_PAGE, PAGE_CALLS) : PAGE_CALLS;
        // Only the two tabs exist; anything else opens the call logs.
        return (page == PAGE_VOICEMAILS) ? PAGE_VOICEMAILS : PAGE_CALLS;
    }

    /**
     * Deleting is offered for the call logs only.
     */
    private void setEditVisibility(int position) {
        findViewById(R.id.history_edit_button).setVisibility(position == PAGE_CALLS ? View.VISIBLE : View.GONE);
    }

    private void logPageView(int position) {
        FirebaseHandler.logAnalytics(this, position == PAGE_CALLS ? "call_history_view" : "voicemail_history_view");
    }

    /**
     * Posted when the call logs tab shows without having been the initial page; CallLogsFragment
     * then fetches its saved range.
     */
    public static class CallLogRefresh {
    }
}
