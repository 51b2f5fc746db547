/*
 * Sends a caller ID change for the number selected in the embedded fragment, passing the request
 * through a RequestBlockBuffer. A click queues the update call. A sticky CallerId event and
 * onPause both call unBlock on the buffer. The user id sent with the update comes from the sticky
 * UserProfile event.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.galvevik.vera.R;
import com.galvevik.vera.core.RequestBlockBuffer;
import com.galvevik.vera.core.models.CallerId;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.fragments.CallerIdManagementFragment;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallerIdManagementActivity extends BaseActivity {

    RequestBlockBuffer requestBlockBuffer;
    /**
     * Stays null until a UserProfile event arrives, and is passed as it stands to the update.
     */
    private String userId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caller_id);
        Toolbar toolbar = findViewById(R.id.toolbar_subpage);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Ui.setToolbarTitle(this, R.string.toolbar_title_set_CLI);

        requestBlockBuffer = new RequestBlockBuffer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground releases the buffer, as a CallerId event does below.
        requestBlockBuffer.unBlock();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile) {
        this.userId = userProfile.userId;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallerId callerId) {
        requestBlockBuffer.unBlock();
    }

    public void onCallerIdClicked(View view) {
        final CallerIdManagementFragment fragment = (CallerIdManagementFragment) getSupportFragmentManager().findFragmentById(R.id.caller_id_management_fragment);
        // The URI is read at click time, so the queued call uses this selection even if it runs
        // later.
        final String restUri = fragment.getSelectedCallerIdUri();
        requestBlockBuffer.queueRequest(new RequestBlockBuffer.Call() {
            @Override
            public void call() {
                // The update is skipped if the fragment no longer has a view by the time the
                // queued call runs.
                if (fragment.getView() != null) {
                    FirebaseHandler.logAnalytics(CallerIdManagementActivity.this, "cli_changes");

                    CallerId.updateCallerIDNumber(getBaseContext(), restUri, userId);

                    Logger.out();
                }
            }
        });
    }
}
