package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.OpenNumber;
import com.galvevik.vera.core.models.groupcalls.GroupCalls;
import com.galvevik.vera.core.models.groupcalls.GroupCallsDetail;
import com.galvevik.vera.core.models.groupcalls.GroupCallsLogs;
import com.galvevik.vera.ui.adapters.GroupCallLogsDetailAdapter;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One group call thread, found by the "index" extra in the last fetched group call history: the
 * group, the remote party, every call of the thread, the processed switch and a button to call the
 * remote party back as the group.
 */
public class GroupCallLogsDetailActivity extends BaseActivity {

    public static final String INDEX = "index";
    private final static String ANONYMOUS = "anonymous";

    private GroupCallsDetail detail;
    private SwitchCompat processedSwitch;

    private final CompoundButton.OnCheckedChangeListener processedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Input stays off until the server answers (EventThreadProcessedStatus).
            processedSwitch.setEnabled(false);
            detail.setThreadProcessed(isChecked);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.in();
        setContentView(R.layout.activity_group_call_logs_detail);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.group_call_logs_detail_title);

        Bundle bundle = getIntent().getExtras();
        int index = (bundle != null) ? bundle.getInt(INDEX, -1) : -1;
        // The thread id is not needed: the index alone finds the thread in the cached history.
        detail = (index < 0) ? null : GroupCallsLogs.getDetailCallsHistory(index, null);
        if (detail == null) {
            Logger.w("No group call thread at index " + index);
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            finish();
            return;
        }

        setupHeader();
        setupOccurrences();
    }

    private void setupHeader() {
        boolean isAnonymousCall = ANONYMOUS.equalsIgnoreCase(detail.remoteNumberE164) || ANONYMOUS.equalsIgnoreCase(detail.remoteNumber);
        boolean isInProgress = detail.getThreadStatus() == GroupCalls.THREAD_STATUS_INPROGRESS;

        ImageView remotePhoto = findViewById(R.id.remote_photo);
        if (TextUtils.isEmpty(detail.remoteUrlPhoto)) {
            remotePhoto.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.profile_placeholder));
        } else {
            Ui.setImageView(this, remotePhoto, detail.remoteUrlPhoto);
        }

        // Same display rules as the history rows.
        String remoteDisplayName;
        if (isAnonymousCall) {
            remoteDisplayName = getString(R.string.anonymous);
        } else if ("EXTERNAL_NUMBER".equals(detail.remoteType)) {
            remoteDisplayName = (TextUtils.isEmpty(detail.remoteLabel) || Patterns.PHONE.matcher(detail.remoteLabel).matches()) ? "" : detail.remoteLabel + " ";
            remoteDisplayName += detail.remoteNumberE164;
        } else {
            remoteDisplayName = (TextUtils.isEmpty(detail.remoteLabel) ? "" : detail.remoteLabel + " ") +
                    (TextUtils.isEmpty(detail.remoteNumber) ? "" : detail.remoteNumber);
        }
        ((TextView) findViewById(R.id.remote_displayName)).setText(remoteDisplayName);

        String groupDisplayName = (TextUtils.isEmpty(detail.groupLabel) ? "" : detail.groupLabel + " ") +
                (TextUtils.isEmpty(detail.groupAddressNumber) ? "" : detail.groupAddressNumber);
        ((TextView) findViewById(R.id.group_displayname)).setText(groupDisplayName);

        ((TextView) findViewById(R.id.count)).setText(String.format(getString(R.string.group_call_logs_numbers), String.valueOf(detail.nbCalls)));

        TextView state = findViewById(R.id.group_status);
        state.setVisibility(isInProgress ? View.VISIBLE : View.GONE);

        // No call back to an anonymous caller or while a call of the thread is going on.
        findViewById(R.id.group_call_button).setVisibility((isAnonymousCall || isInProgress) ? View.INVISIBLE : View.VISIBLE);

        // The processed state is unknown while a call is going on.
        processedSwitch = findViewById(R.id.thread_processed_switch);
        findViewById(R.id.thread_processed_layout).setVisibility(isInProgress ? View.GONE : View.VISIBLE);
        setProcessedSwitch(detail.getThreadStatus() == GroupCalls.THREAD_STATUS_PROCEED);
    }

    private void setupOccurrences() {
        // The occurrences are sized from the call count, so slots the server did not fill are null.
        List<GroupCalls.Occurence> occurrences = new ArrayList<>();
        for (GroupCalls.Occurence occurrence : detail.ocurrences) {
            if (occurrence != null) {
                occurrences.add(occurrence);
            }
        }

        RecyclerView recyclerView = findViewById(R.id.group_call_logs_detail_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new GroupCallLogsDetailAdapter(occurrences));
    }

    /**
     * Sets the switch without sending the change to the server.
     */
    private void setProcessedSwitch(boolean isProcessed) {
        processedSwitch.setOnCheckedChangeListener(null);
        processedSwitch.setChecked(isProcessed);
        processedSwitch.setOnCheckedChangeListener(processedListener);
    }

    // ----------- Events

    /**
     * The call button: calls the remote party back from the group's number.
     */
    public void onGroupCallClicked(View view) {
        OpenNumber.fetchCallAsGroup(this, detail);
        Ui.blockButtonInputTemporarily(view);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupCallsDetail.EventThreadProcessedStatus status) {
        processedSwitch.setEnabled(true);
        if (!status.isSuccess) {
            // The thread keeps its previous state: put the switch back.
            setProcessedSwitch(detail.getThreadStatus() == GroupCalls.THREAD_STATUS_PROCEED);
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
        }
    }
}
