/*
 * Lets the operator see and change ACD status: log in to all groups, log out of all, or pause and
 * unpause. Status changes reach the screen only as sticky EventBus events. A UserProfile event
 * sets the pause flag, a Groups event fills the list and the group counts, and each one redraws
 * the header through displayHeader. Each button handler first locks interaction through
 * setEnabled(false) and asks UserProfile to switch status. The lock lasts until the next event
 * reaches displayHeader, or until the reason dialog is closed.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ACDPauseReasons;
import com.galvevik.vera.core.models.Groups;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.adapters.AcdGroupRecyclerViewAdapter;
import com.galvevik.vera.ui.fragments.AcdGroupReasonFragment;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AcdAgentActivity extends BaseActivity {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private AcdGroupRecyclerViewAdapter mAdapter;
    private AggregationHeader aggregationHeader = null;
    private TextView textViewOperatorStatus;
    /**
     * False while a status switch is pending. It blocks the three button handlers and the touch
     * listener on the list.
     */
    private boolean canClick = true;
    private static final String FRAGMENT_DIALOG_REASON = "fragment_dialog_reason";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The results are not used here. The list and header are filled later by the Groups and
        // UserProfile event handlers.
        ACDPauseReasons.fetch(this,true);
        Groups.fetch(this, true);

        setContentView(R.layout.activity_acd_agent);

        Ui.setupToolBar(AcdAgentActivity.this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(AcdAgentActivity.this, R.string.acd_groups_activity_toolbar_title);

        mRecyclerView = (RecyclerView) findViewById(R.id.acd_groups_list);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Starts with an empty array, so the list shows zero rows until the first Groups event
        // arrives.
        mAdapter = new AcdGroupRecyclerViewAdapter(this, new Groups.GroupSummary[0]);
        mRecyclerView.setAdapter(mAdapter);

        textViewOperatorStatus = findViewById(R.id.acd_groups_operatorStatus_TextView);
        // Stays hidden until displayHeader runs for the first time.
        textViewOperatorStatus.setVisibility(View.INVISIBLE);


        // Swallow touches on the list while a status change is pending
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return !canClick;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Groups.destroyRealtime(this);
    }

    public void onLogInAllClicked(View v) {
        if (!canClick)
            return;

        setEnabled(false);

        Logger.d("ACD Groups onLogInAllClicked");

        final UserProfile userProfile = UserProfile.getCurrent();

        if (userProfile == null) {
            Logger.w("UserProfile is null. Unexpected");
            return;
        }

        // Passes true when at least one group is inactive. For example, 2 of 5 active gives true,
        // while 5 of 5 gives false.
        userProfile.switchOperatorStatusLogin(this, (aggregationHeader.activeGroups < aggregationHeader.totalGroups));
    }

    public void onPauseClicked(View v) {
        if (!canClick)
            return;

        setEnabled(false);

        Logger.d("ACD Groups onPauseClicked");
        final UserProfile userProfile = UserProfile.getCurrent();
        final ACDPauseReasons  reasons = ACDPauseReasons.getCurrent();

        if (userProfile == null) {
            Logger.w("UserProfile is null. Unexpected");
            return;
        }

        // When already paused, the button unpauses with no reason. Otherwise the number of pause
        // reasons decides the path: none pauses without a reason, and exactly one pauses with that
        // reason's id. More than one opens a dialog that cannot be cancelled, and the lock stays
        // on until that dialog calls setPause or closeReasonDialog.
        if (aggregationHeader.isLogged && aggregationHeader.onPause) {
            userProfile.switchOperatorStatusPause(this, false, null);
        } else {
            Logger.d("Pause reasons length "+ reasons.items.length);
            if (reasons.items.length == 0) {
                userProfile.switchOperatorStatusPause(this, true, null);

            } else if (reasons.items.length == 1) {
                userProfile.switchOperatorStatusPause(this, true, reasons.items[0].acdPauseReasonID);
            } else {
                FragmentManager fm = getSupportFragmentManager();
                AcdGroupReasonFragment groupReasonFragment = new AcdGroupReasonFragment();
                groupReasonFragment.setCancelable(false);
                groupReasonFragment.show(fm, FRAGMENT_DIALOG_REASON);
            }

        }

    }

    public void onLogOutAllClicked(View v) {
        if (!canClick)
            return;

        setEnabled(false);

        Logger.d("ACD Groups Activate onLogOutAllClicked");

        final UserProfile userProfile = UserProfile.getCurrent();

        if (userProfile == null) {
            Logger.w("UserProfile is null. Unexpected");
            return;
        }

        userProfile.switchOperatorStatusLogin(this, false);
    }

    /**
     * Only the pause flag comes from this event, since the logged state is derived from groups.
     * Either event may arrive first, so both handlers create the header on demand.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessage(UserProfile userProfile) {
        if (aggregationHeader == null) {
            aggregationHeader = new AggregationHeader();
        }

        aggregationHeader.onPause = userProfile.extension.operatorPaused;
        displayHeader();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Groups groups) {
            mAdapter.setContent(groups.results);

            if (aggregationHeader == null) {
                aggregationHeader = new AggregationHeader();
            }

            // Counts as logged in as soon as at least one group is active.
            aggregationHeader.isLogged = groups.countGroupsActive > 0;
            aggregationHeader.activeGroups = groups.countGroupsActive;
            aggregationHeader.totalGroups = groups.results.length;

            displayHeader();
    }

    /**
     * The state is derived in order. Logged in and paused means PAUSE, logged in and not paused
     * means IDLE, and not logged in means LOGOUT whatever the pause flag says. Calling
     * setEnabled(true) here releases the lock set by the button handlers, because each completed
     * switch ends in a new event.
     */
    private void displayHeader() {
        TextView pauseText = (TextView)findViewById(R.id.acd_groups_text_pause);

        textViewOperatorStatus.setVisibility(View.VISIBLE);
        setEnabled(true);
        String status;

        if (aggregationHeader.isLogged) {
            if (aggregationHeader.onPause) {
                status = "PAUSE";
            } else {
                status = "IDLE";
            }
        } else {
            status = "LOGOUT";
        }

        switch (status) {
            case "IDLE":
                textViewOperatorStatus.setText(String.format(getString(R.string.acd_groups_header_operator_status_active), aggregationHeader.activeGroups, aggregationHeader.totalGroups));
                textViewOperatorStatus.setTextColor(ContextCompat.getColor(this, R.color.green));
                findViewById(R.id.acd_groups_button_pause).setBackground(getResources().getDrawable(R.drawable.acd_group_pause_button_style, getTheme()));
                pauseText.setText(R.string.acd_groups_paused_button_text);

                // In IDLE, log-in-all is enabled only while some group is inactive. With 3 of 5
                // active it is enabled; with 5 of 5 it is disabled.
                setEnabledAcdGroupButton(aggregationHeader.activeGroups < aggregationHeader.totalGroups, true, true);
                break;

            case "LOGOUT":
                textViewOperatorStatus.setText(getString(R.string.acd_groups_header_operator_status_inactive));
                textViewOperatorStatus.setTextColor(ContextCompat.getColor(this, R.color.red));
                findViewById(R.id.acd_groups_button_pause).setBackground(getResources().getDrawable(R.drawable.acd_group_pause_button_style, getTheme()));
                pauseText.setText(R.string.acd_groups_paused_button_text);

                // After logout only log-in-all is usable. Pause is disabled because pausing
                // requires being logged in.
                setEnabledAcdGroupButton(true, false, false);
                break;

            case "PAUSE":
                textViewOperatorStatus.setText(getString(R.string.acd_groups_header_operator_status_pause));
                textViewOperatorStatus.setTextColor(ContextCompat.getColor(this, R.color.blue));
                // While paused the same button becomes the unpause button, with its own background
                // and label. Log-in-all is disabled.
                findViewById(R.id.acd_groups_button_pause).setBackground(getResources().getDrawable(R.drawable.acd_group_unpause_button_style, getTheme()));
                pauseText.setText(R.string.acd_groups_unpaused_button_text);
                setEnabledAcdGroupButton(false, true, true);
                break;

            default:
                Logger.w("Unexpected ACD agent state discard" + status);
                break;
        }

    }

    /**
     * Sets the enabled state of the three buttons and colors their labels from theme attributes.
     * An enabled label gets themeTextColor and a disabled one gets themeDisabledIconTint.
     */
    private void setEnabledAcdGroupButton(boolean enabledLogInButton, boolean enabledLogOutButton, boolean enabledPauseButton) {
        TextView logInAllText = (TextView)findViewById(R.id.acd_groups_text_login_all);
        TextView pauseText = (TextView)findViewById(R.id.acd_groups_text_pause);
        TextView logOutText = (TextView)findViewById(R.id.acd_groups_text_logout_all);

        findViewById(R.id.acd_groups_button_login_all).setEnabled(enabledLogInButton);
        findViewById(R.id.acd_groups_button_logout_all).setEnabled(enabledLogOutButton);
        findViewById(R.id.acd_groups_button_pause).setEnabled(enabledPauseButton);

        int enabledColor = Ui.getThemeAttrColor(this, R.attr.themeTextColor);
        int disabledColor = Ui.getThemeAttrColor(this, R.attr.themeDisabledIconTint);

        logInAllText.setTextColor(enabledLogInButton ? enabledColor : disabledColor);
        logOutText.setTextColor(enabledLogOutButton ? enabledColor : disabledColor);
        pauseText.setTextColor(enabledPauseButton  ? enabledColor : disabledColor);
    }

    /**
     * Only view holders bound right now are returned by findViewHolderForAdapterPosition. Rows off
     * screen give null and are skipped, which is why the touch listener on the list also checks
     * canClick. Any exception here is logged, not thrown.
     */
    public void setEnabled(boolean b) {
        canClick = b;
        try {
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(i);

                if (vh != null) {
                    SwitchCompat sw = vh.itemView.findViewById(R.id.switchAcd);
                    sw.setEnabled(b);
                }
            }
        } catch (Exception e) {
            Logger.w("Error : "+e.getLocalizedMessage());
        }
    }

    /**
     * Holds the state the header shows, merged from two event sources. isLogged and the counts
     * come from Groups; onPause comes from UserProfile.
     */
    private class AggregationHeader {
        boolean isLogged = false;
        boolean onPause = false;
        int activeGroups = 0;
        int totalGroups = 0;
    }

    /**
     * Applies the reason chosen in the dialog. The dialog is removed first, and the lock stays on
     * until the resulting event redraws the header.
     */
    public void setPause(final String idPause) {
        dismissReasonDialog();

        final UserProfile userProfile = UserProfile.getCurrent();
        if (userProfile == null) {
            Logger.w("UserProfile is null. Unexpected");
            return;
        }

        userProfile.switchOperatorStatusPause(this, true, idPause);
    }

    /**
     * Cancelling the reason dialog changes no status, so the lock is released here directly.
     */
    public void closeReasonDialog(View view) {
        setEnabled(true);
        dismissReasonDialog();
    }

    /**
     * Looks the dialog up by its tag and does nothing when it is not showing.
     */
    private void dismissReasonDialog() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(FRAGMENT_DIALOG_REASON);
        if (frag != null) {
            ((DialogFragment) frag).dismiss();
        }
    }

}
