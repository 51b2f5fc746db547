/*
 * Shows forwarding rules in a RecyclerView, one expandable row per rule, and lets the user toggle,
 * delete or open a rule from its row. setValues swaps in the rules and redraws. onBindViewHolder
 * then uses the rule and ApplicationCapabilities to decide whether the rule counts as user-defined
 * and whether delete is offered, and builds the status line with getRuleDetail. Row actions work
 * on the bound ForwardingRule object itself: the switch flips its activated flag and calls enable,
 * delete asks for confirmation first, and the details button hands the rule to the creation
 * activity.
 */
package com.galvevik.vera.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.ForwardingRule;
import com.galvevik.vera.core.models.ForwardingRules;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.ForwardingRuleConverter;
import com.galvevik.vera.utils.NavigateTo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ForwardingRule}
 */
public class ForwardingRuleRecyclerViewAdapter extends RecyclerView.Adapter<ForwardingRuleRecyclerViewAdapter.ViewHolder> {

    /**
     * Starts empty, so getItemCount returns 0 until setValues is first called.
     */
    private List<ForwardingRule> mValues = new ArrayList<>();

    /**
     * Replaces the whole list with a fixed-size list view backed by forwardingRules.results, then
     * redraws every row; null entries of that array are bound as hidden rows.
     */
    public void setValues(ForwardingRules forwardingRules){
        this.mValues = Arrays.asList(forwardingRules.results);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_forwardingrule_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Strings, drawables and capabilities are all resolved through the context of the row's
        // own view.
        Context context = holder.name.getContext();
        holder.mItem = mValues.get(position);

        // A null rule hides the row and binds nothing else. VISIBLE is set again below because a
        // recycled holder may have been hidden by an earlier bind.
        if(holder.mItem==null){
            holder.mView.setVisibility(View.GONE);
            return;
        }
        holder.mView.setVisibility(View.VISIBLE);
        // Capabilities are read on every bind, so a change in them shows the next time a row is
        // bound.
        ApplicationCapabilities applicationCapabilities = new ApplicationCapabilities(context);
        boolean isForwardingCRUDSupported = applicationCapabilities.isForwardingCRUDSupported();

        boolean isServiceRule = holder.mItem != null && holder.mItem.forwardOnService;
        boolean isReadOnly= holder.mItem == null;
        // A rule is user-defined only when it may be updated, the app supports forwarding CRUD,
        // and it does not forward on a service; this flag also picks the personal or company
        // wording in the detail text.
        boolean isUserDefinedRule = !isReadOnly &&
                holder.mItem.isUpdateAllowed() &&
                isForwardingCRUDSupported &&
                !isServiceRule;
        // Delete is also offered for a rule that is not user-defined when its destination is a
        // service per the converter, as long as updates are allowed and CRUD is supported.
        // INVISIBLE keeps the button's space so rows stay aligned.
        boolean displayDeleteButton = isUserDefinedRule ||
                (
                        !isReadOnly &&
                        holder.mItem.isUpdateAllowed() &&
                        isForwardingCRUDSupported &&
                        ForwardingRuleConverter.isDestinationAsService(holder.mItem.destination));

        holder.forwardingDeleteContainer.setVisibility(displayDeleteButton ? View.VISIBLE : View.INVISIBLE);
        // The collapsed state, arrow rotation and selection are reset on every bind because
        // holders are reused; without this a recycled row could open with another rule's actions
        // expanded.
        holder.forwardingActionsContainer.setVisibility(View.GONE);
        holder.name.setText(holder.mItem.displayLabel);
        holder.detail.setText(getRuleDetail(context,holder.mItem,holder.mItem.activated,isUserDefinedRule));
        holder.detail.setVisibility(!TextUtils.isEmpty(getRuleDetail(context,holder.mItem,holder.mItem.activated,isUserDefinedRule))? View.VISIBLE : View.INVISIBLE);

        holder.mView.setSelected(false);
        holder.forwardingExpand.setRotation(0);

        // Each tap toggles the actions panel, turns the arrow a further 180 degrees and flips
        // selection, so two taps return the row to its reset state.
        holder.mView.setOnClickListener(v ->{
            holder.forwardingActionsContainer.setVisibility( holder.forwardingActionsContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            holder.forwardingExpand.setRotation(holder.forwardingExpand.getRotation() + 180);
            holder.mView.setSelected(!holder.mView.isSelected());
        });
        holder.forwardingDeleteContainer.setOnClickListener(v -> confirmDeleteForwardingRule(v.getContext(),holder.mItem));

        holder.forwardingDetailsContainer.setOnClickListener(v -> showRuleDetails(context, holder.mItem));

        holder.forwardingStateIcon.setImageDrawable(ContextCompat.getDrawable(context, holder.mItem.activated? R.drawable.ic_bullet_activate : R.drawable.ic_bullet_deactivate));
        holder.forwardingSwitch.setImageDrawable(ContextCompat.getDrawable(context, holder.mItem.activated? R.drawable.deactivate : R.drawable.activate));
        holder.forwardingActivateExplanation.setText(holder.mItem.activated ? R.string.forwarding_list_deactivate_button_explanation : R.string.forwarding_list_activate_button_explanation);
        // The flag is flipped on the shared rule object first, then the icons, explanation and
        // detail text are redrawn, and only then is enable called with the new value.
        // isUserDefinedRule is the value captured when the row was bound.
        holder.forwardingSwitchContainer.setOnClickListener(v -> {
            if(holder.mItem.isEnableAllowed()){
                holder.mItem.activated =! holder.mItem.activated;
                holder.forwardingStateIcon.setImageDrawable(ContextCompat.getDrawable(context, holder.mItem.activated ? R.drawable.ic_bullet_activate : R.drawable.ic_bullet_deactivate));
                holder.forwardingSwitch.setImageDrawable(ContextCompat.getDrawable(context, holder.mItem.activated ? R.drawable.deactivate : R.drawable.activate));
                holder.forwardingActivateExplanation.setText(holder.mItem.activated ? R.string.forwarding_list_deactivate_button_explanation : R.string.forwarding_list_activate_button_explanation);
                holder.detail.setText(getRuleDetail(context, holder.mItem, holder.mItem.activated,isUserDefinedRule));
                holder.detail.setVisibility(!TextUtils.isEmpty(getRuleDetail(context, holder.mItem, holder.mItem.activated,isUserDefinedRule))? View.VISIBLE : View.INVISIBLE);
                holder.mItem.enable(holder.mItem.activated);
            }else {
                // When enabling is not allowed the rule is left unchanged and a warning popup is
                // shown instead.
                ErrorManager.showPopup(v.getContext(),R.string.forwarding_activity_error_notallowedtoEnable,"", ErrorManager.ErrorLevel.WARNING);
            }
        });
    }


    /**
     * Builds a row's second line as an active or inactive label followed by a parenthesised rule
     * kind. Example: an active service rule that is not user-defined gives the active text plus "
     * (" service text ")"; an inactive user-defined rule gives the inactive text plus " ("
     * personal text ")". Service wording is used only for rules that are not user-defined, which
     * always holds for service rules bound by onBindViewHolder.
     */
    private String getRuleDetail(Context context,ForwardingRule forwardingRule, boolean isActuallyActivate, boolean isUserDefinedRule){
        String detail = "";
        String serviceRuleString = "";
        String type;
        // service rule
        if(forwardingRule.forwardOnService){
            serviceRuleString= " ("+context.getString(R.string.forwarding_list_service_rule_text) + ")";
        }

        // define type of rule
        if(isUserDefinedRule)
            type = context.getString(R.string.forwarding_list_personal_rule_text);
        else
            type = context.getString(R.string.forwarding_list_company_rule_text);

        type = " ("+type+")";
        String activateString = context.getString(isActuallyActivate ? R.string.forwarding_list_active_text : R.string.forwarding_list_not_active_text);

        if(!TextUtils.isEmpty(serviceRuleString) && ! isUserDefinedRule)
            detail = activateString+serviceRuleString;
        else
            detail = activateString+type;

        return detail;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holds the row views, looked up once per inflated layout, plus mItem, the rule last bound,
     * which the click listeners read when they fire.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView name;
        final TextView detail;
        final ImageView forwardingSwitch;
        final ConstraintLayout forwardingSwitchContainer;
        final TextView forwardingActivateExplanation;
        final ImageView forwardingStateIcon;
        final ImageView forwardingExpand;
        final ConstraintLayout forwardingActionsContainer;
        final ConstraintLayout forwardingDeleteContainer;
        final ConstraintLayout forwardingDetailsContainer;
        ForwardingRule mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            name = view.findViewById(R.id.name);
            detail = view.findViewById(R.id.detail);
            forwardingSwitch = view.findViewById(R.id.forwarding_switch);
            forwardingStateIcon = view.findViewById(R.id.forwarding_state_icon);
            forwardingExpand = view.findViewById(R.id.forwarding_expand);
            forwardingActionsContainer=view.findViewById(R.id.forwarding_actions_container);
            forwardingDeleteContainer=view.findViewById(R.id.forwarding_delete_container);
            forwardingDetailsContainer=view.findViewById(R.id.forwarding_details_container);
            forwardingSwitchContainer=view.findViewById(R.id.forwarding_switch_container);
            forwardingActivateExplanation = view.findViewById(R.id.forwarding_activate_explanation);
        }
    }

    /**
     * The rule's label fills the confirmation message. Only the positive button calls delete,
     * after dismissing the dialog; cancel just closes it.
     */
    private  void confirmDeleteForwardingRule(Context context, final ForwardingRule forwardingRule){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // set message of alert dialog
        dialogBuilder.setMessage(context.getString(R.string.forwarding_dialog_delete_text, forwardingRule.label));

        dialogBuilder.setPositiveButton(R.string.ok,
                (dialog, id) -> {
                    dialog.dismiss();
                    forwardingRule.delete();
                });

        dialogBuilder.setNegativeButton(R.string.cancel,
                (dialog, id) -> dialog.dismiss());

        dialogBuilder.show();
    }
    /**
     * The rule is passed as a Serializable under the "fwdObject" key.
     */
    private void showRuleDetails(Context context, ForwardingRule rule){
        // Opening forwarding rule creation activity modal
        Bundle bundleCreateFwdRule = new Bundle();
        bundleCreateFwdRule.putSerializable("fwdObject", rule);
        NavigateTo.forwardingRuleCreationActivity(context,bundleCreateFwdRule);
    }

}
