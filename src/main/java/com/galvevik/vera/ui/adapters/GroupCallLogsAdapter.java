/*
 * Lists group call log summaries in a RecyclerView with two row kinds: date headers and call
 * entries. Each SummaryUI's type selects both the layout in onCreateViewHolder and the branch in
 * onBindViewHolder, so type 0 pairs with the header holder and type 1 with the call holder. A call
 * row shows the caller, the group, the call count, the duration, a failed or direction status, an
 * optional thread-state icon and the handling agent. Tapping the row opens the detail screen by
 * index, and the call button starts a call through OpenNumber. showIcon is fixed at construction
 * and controls whether the thread-state icon can appear.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.OpenNumber;
import com.galvevik.vera.ui.activities.GroupCallLogsActivity;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.Utils;

import java.util.ArrayList;
import java.util.List;

public class GroupCallLogsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A private copy of the caller's list, so later changes to that list do not reach the adapter;
     * a null argument becomes an empty list.
     */
    private List<GroupCallLogsActivity.SummaryUI> summaryList;
    private boolean showIcon;
    /**
     * Compared case-insensitively against both remote numbers. equalsIgnoreCase returns false for
     * null, so a missing number is not treated as anonymous.
     */
    private final static String ANONYMOUS = "anonymous";

    public GroupCallLogsAdapter(List<GroupCallLogsActivity.SummaryUI> summaryList, boolean showIcon){
        this.summaryList = (summaryList==null) ? new ArrayList<>(0) : new ArrayList<>(summaryList);
        this.showIcon = showIcon;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Type 0 inflates a header row; 1 and any other value inflate a call row, matching
        // getItemViewType.
        switch (viewType){
            case 0: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.group_call_logs_item_header, parent, false);
                viewHolder = new GroupCallLogsHeaderViewHolder(view);
                break;
            }
            case 1:{
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.group_call_logs_item, parent, false);
                viewHolder = new GroupCallLogsViewHolder(view);
                break;
            }
            default:{
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.group_call_logs_item, parent, false);
                viewHolder = new GroupCallLogsViewHolder(view);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int threadState;
        boolean isAnonymousCall;
        final GroupCallLogsActivity.SummaryUI item = summaryList.get(position);
        // Only types 0 and 1 bind data. A row of any other type gets a call holder from
        // onCreateViewHolder but its views are left unchanged.
        switch (item.type){
            case 0:
                // Header rows show only the formatted date of the summary's timestamp.
                String dateEvent = Utils.formatEventDate(Long.valueOf(item.summary.timestamp));
                GroupCallLogsHeaderViewHolder groupCallLogsHeaderViewHolder = (GroupCallLogsHeaderViewHolder)holder;
                groupCallLogsHeaderViewHolder.dateTime.setText(dateEvent);
                break;
            case 1:
                final GroupCallLogsViewHolder groupCallLogsViewHolder = ((GroupCallLogsViewHolder)holder);
                final Context context = groupCallLogsViewHolder.threadState.getContext();
                final Resources resources = context.getResources();

                groupCallLogsViewHolder.time.setText(Utils.formatTimeEvent(Long.valueOf(item.summary.timestamp)));
                // anonymous if either remoteNumber or remoteNumberE164 is anonymous
                isAnonymousCall =
                    ANONYMOUS.equalsIgnoreCase(item.summary.remoteNumberE164) ||
                    ANONYMOUS.equalsIgnoreCase(item.summary.remoteNumber);

                if(isAnonymousCall){
                    groupCallLogsViewHolder.remoteDisplayName.setText(context.getResources().getString(R.string.anonymous));
                }else{
                    String displayName;
                    // For external numbers the label is dropped when it is empty or is itself a
                    // phone number per Patterns.PHONE, and the E.164 number is always appended.
                    // Example: label "Sales" with E.164 number N gives "Sales N"; a label that
                    // matches a phone pattern gives just N. Other remote types join the label and
                    // remoteNumber with a space, leaving out whichever is empty.
                    if ("EXTERNAL_NUMBER".equals(item.summary.remoteType)) {
                        displayName = (TextUtils.isEmpty(item.summary.remoteLabel) || Patterns.PHONE.matcher(item.summary.remoteLabel).matches()) ? "" : item.summary.remoteLabel + " ";
                        displayName += item.summary.remoteNumberE164;
                    } else {
                        displayName = (TextUtils.isEmpty(item.summary.remoteLabel) ? "" : item.summary.remoteLabel + " ") +
                                (TextUtils.isEmpty(item.summary.remoteNumber) ? "" : item.summary.remoteNumber);
                    }
                    groupCallLogsViewHolder.remoteDisplayName.setText(displayName);
                }
                // The group name is joined the same way from the group label and group number,
                // each left out when empty.
                String groupDisplayName = (TextUtils.isEmpty(item.summary.groupLabel) ? "" : item.summary.groupLabel + " ") +
                        (TextUtils.isEmpty(item.summary.groupAddressNumber) ? "" : item.summary.groupAddressNumber);
                groupCallLogsViewHolder.groupName.setText(groupDisplayName);
                groupCallLogsViewHolder.count.setVisibility(View.VISIBLE);
                String numbers = String.format(context.getResources().getString(R.string.group_call_logs_numbers),String.valueOf(item.summary.nbCalls));
                groupCallLogsViewHolder.count.setText(numbers);

                // The click passes item.index rather than the adapter position, which also counts
                // header rows.
                groupCallLogsViewHolder.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("index", item.index);
                        NavigateTo.groupCallLogsDetailActivity(context, bundle);
                    }
                });

                // Negative durations are clamped to 0 before formatting, and the duration view is
                // hidden unless the talk time is positive.
                String groupCallDuration = Date.getDuration(context,item.summary.talkDurationSecond > 0 ? item.summary.talkDurationSecond : 0);
                groupCallLogsViewHolder.groupDuration.setText(groupCallDuration);
                groupCallLogsViewHolder.groupDuration.setVisibility( (item.summary.talkDurationSecond > 0) ? View.VISIBLE : View.GONE);
                // A call counts as failed when it is missed, rejected, or incoming with less than
                // one second of talk. Failed rows turn the status and caller name red, and the
                // rejected text takes precedence over missed. Other rows use the theme text color
                // and say incoming or outgoing.
                if(item.summary.isMissed || item.summary.isRejected || (item.summary.talkDurationSecond < 1 &&  item.summary.isIncoming)){
                    groupCallLogsViewHolder.groupStatus.setTextColor(resources.getColor(R.color.red));
                    groupCallLogsViewHolder.groupStatus.setText(context.getString(item.summary.isRejected ? R.string.rejected_call : R.string.missed_call));
                    groupCallLogsViewHolder.remoteDisplayName.setTextColor(resources.getColor(R.color.red));
                }else{
                    groupCallLogsViewHolder.groupStatus.setTextColor(Ui.getThemeAttrColor(context,R.attr.themeTextColor));
                    groupCallLogsViewHolder.groupStatus.setText(context.getString(item.summary.isIncoming ? R.string.incoming_call : R.string.outgoing_call));
                    groupCallLogsViewHolder.remoteDisplayName.setTextColor(Ui.getThemeAttrColor(context,R.attr.themeTextColor));
                }
                // The icon view is fully reset before the thread-state switch: any Glide load is
                // cancelled and the drawable and color filter are removed. Without this, a
                // recycled row would keep the previous row's icon.
                Glide.with(context).clear(groupCallLogsViewHolder.threadState);
                groupCallLogsViewHolder.threadState.setImageDrawable(null);
                groupCallLogsViewHolder.threadState.clearColorFilter();
                groupCallLogsViewHolder.threadState.setVisibility(showIcon ? View.VISIBLE : View.GONE);
                threadState = item.summary.getThreadStatus();
                // 2 shows a red important icon, 1 a green check, and 3 a yellow call icon that
                // also overrides the status text and color set above. Other values show no
                // icon.
                switch (threadState){
                    case 2:
                        groupCallLogsViewHolder.threadState.setVisibility(showIcon ? View.VISIBLE : View.GONE);
                        groupCallLogsViewHolder.threadState.setImageDrawable(resources.getDrawable(R.drawable.ic_important, context.getTheme()));
                        groupCallLogsViewHolder.threadState.setColorFilter(resources.getColor(R.color.red), PorterDuff.Mode.SRC_IN);
                        break;
                    case 1:
                        groupCallLogsViewHolder.threadState.setImageDrawable(resources.getDrawable(R.drawable.ic_check, context.getTheme()));
                        groupCallLogsViewHolder.threadState.setColorFilter(resources.getColor(R.color.green), PorterDuff.Mode.SRC_IN);
                        break;
                    // In-progress replaces the status text and color set by the failed or normal
                    // branch, because it runs after that branch.
                    case 3:
                        groupCallLogsViewHolder.groupStatus.setTextColor(resources.getColor(R.color.yellow));
                        groupCallLogsViewHolder.groupStatus.setText(context.getString(R.string.group_call_logs_threadstate_in_progress));
                        groupCallLogsViewHolder.threadState.setVisibility(showIcon ? View.VISIBLE : View.GONE);
                        groupCallLogsViewHolder.threadState.setImageDrawable(resources.getDrawable(R.drawable.call_icon_modal, context.getTheme()));
                        groupCallLogsViewHolder.threadState.setColorFilter(resources.getColor(R.color.yellow), PorterDuff.Mode.SRC_IN);
                        break;
                }
                // Anonymous and in-progress calls get no call button. INVISIBLE keeps its space,
                // so the row layout does not shift.
                if(isAnonymousCall || (item.summary.getThreadStatus() == 3)) {
                    groupCallLogsViewHolder.groupCallButton.setVisibility(View.INVISIBLE);
                }else{
                    groupCallLogsViewHolder.groupCallButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Requests a call for the whole summary, then passes the tapped button
                            // to blockButtonInputTemporarily.
                            OpenNumber.fetchCallAsGroup(v.getContext(),item.summary);
                            Ui.blockButtonInputTemporarily(v);
                        }
                    });
                    groupCallLogsViewHolder.groupCallButton.setVisibility(View.VISIBLE);
                }
                // agent
                String agentInformation =
                        (item.summary.agentLabel == null? "" : item.summary.agentLabel) +
                                (item.summary.agentAddressNumber == null ? "": " " + item.summary.agentAddressNumber);


                // The agent text joins the label and number with a space, leaving out either part
                // only when it is null; empty strings are not skipped. Trimming makes
                // whitespace-only text count as empty, so the agent line is hidden. Example: a
                // null label with number 200 gives " 200", which trims to non-empty and is shown
                // inside the processed-by-agent format string.
                if(!TextUtils.isEmpty(agentInformation.trim())){
                    String agentCallProcessedDescription =  String.format(context.getString(R.string.group_call_logs_call_processed_by_agent), agentInformation);
                    groupCallLogsViewHolder.agentDisplayName.setText(agentCallProcessedDescription);
                    groupCallLogsViewHolder.agentDisplayName.setVisibility(View.VISIBLE);
                }else{
                    groupCallLogsViewHolder.agentDisplayName.setVisibility(View.GONE);
                }
                break;

        }

    }

    @Override
    public int getItemViewType(int position) {
        // The summary's own type is the view type, so onCreateViewHolder and onBindViewHolder
        // agree for every position.
        return summaryList.get(position).type;
    }

    @Override
    public int getItemCount() {
        return summaryList.size();
    }

    /**
     * Call-row views, each looked up once per inflated layout in the constructor.
     */
    private class GroupCallLogsViewHolder extends RecyclerView.ViewHolder{
        View item;
        ImageView threadState;
        TextView remoteDisplayName;
        TextView groupName;
        TextView groupStatus;
        TextView groupDuration;
        TextView time;
        ImageView groupCallButton;
        TextView count;
        TextView agentDisplayName;

        GroupCallLogsViewHolder(View view) {
            super(view);
            item = view.findViewById(R.id.item);
            threadState = view.findViewById(R.id.thread_state);
            remoteDisplayName = view.findViewById(R.id.remote_displayName);
            groupName = view.findViewById(R.id.group_displayname);
            groupDuration = view.findViewById(R.id.call_duration);
            time = view.findViewById(R.id.time);
            groupStatus = view.findViewById(R.id.group_status);
            groupCallButton = view.findViewById(R.id.group_call_button);
            count = view.findViewById(R.id.count);
            agentDisplayName = view.findViewById(R.id.agent_display_name);

        }
    }
    /**
     * Header-row views; the adapter writes only dateTime.
     */
    private class GroupCallLogsHeaderViewHolder extends RecyclerView.ViewHolder{
        TextView dateTime;
        LinearLayout headerDateTimeMessageSeparator;
        GroupCallLogsHeaderViewHolder(View view) {
            super(view);
            dateTime = view.findViewById(R.id.header_date_time);
            headerDateTimeMessageSeparator=view.findViewById(R.id.header_date_time_message_separator);
        }
    }


}
