/*
 * Shows a call-forwarding summary tile from each sticky UserProfile event. If permanent forwarding
 * rules exist, the tile turns red with white text and tint and shows the first rule's source and
 * destination. Otherwise it uses theme colours, hides the source and shows how many rules are
 * active out of the total.
 */
package com.galvevik.vera.ui.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.ForwardingRuleConverter;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallForwardingFragment extends EventBusSubscriberFragment {
    /**
     * Root layout whose background switches between the red and the normal style.
     */
    ConstraintLayout layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_call_forwarding, container, false);
        layout = view.findViewById(R.id.call_forwarding_fragment);
        return view;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile) {
        // Events that arrive before the view exists are ignored.
        if(getView() == null ) return;
        UserProfile.Forwarding[] rules = userProfile.getPermanentForwardingRules();

        // Active means at least one permanent rule; a null and an empty array both count as
        // inactive.
        boolean isForwardingActive = rules!=null && rules.length>0;

        Logger.d("isForwardingActive ? " + isForwardingActive);
        layout.setBackgroundResource(isForwardingActive ? R.drawable.layout_background_red_style : R.drawable.layout_background_style);

        ImageView nextIcon = getView().findViewById(R.id.next);
        TextView labelActive = getView().findViewById(R.id.label_active_callForwadingFragment);

        TextView sourceLabel = getView().findViewById(R.id.source);

        TextView destinationLabel = getView().findViewById(R.id.destination);

        Drawable background = nextIcon.getBackground();
        Context context = getView().getContext();
        // The tint goes on the arrow's background drawable: white on the red tile, the theme icon
        // tint otherwise.
        background.setColorFilter(isForwardingActive ? ContextCompat.getColor(context, R.color.white) : Ui.getThemeAttrColor(context, R.attr.themeIconTint), PorterDuff.Mode.SRC_ATOP);
        labelActive.setTextColor(isForwardingActive ?  ContextCompat.getColor(getView().getContext(), R.color.white) :  Ui.getThemeAttrColor(getView().getContext(), R.attr.themeTextColor)) ;
        sourceLabel.setTextColor(isForwardingActive ? ContextCompat.getColor(getView().getContext(), R.color.white) :  Ui.getThemeAttrColor(getView().getContext(), R.attr.themeTextColor));
        destinationLabel.setTextColor(isForwardingActive ? ContextCompat.getColor(getView().getContext(), R.color.white) :  Ui.getThemeAttrColor(getView().getContext(), R.attr.themeTextColor));

        // The inactive path hides the source and fills the text with the counts, e.g. 2 active of
        // 5 total passes 2 and 5 to the format string.
        if(!isForwardingActive) {
            UserProfile.ForwardingsSummary summary = userProfile.getForwardingSummary();
            Logger.d("ForwardingsSummary " +  summary.amoutActiveRules + "/" + summary.amountTotalRules);
            sourceLabel.setVisibility(View.GONE);
            destinationLabel.setText(getString(R.string.main_forwarding_rules_active, summary.amoutActiveRules, summary.amountTotalRules));

            return;
        }

        UserProfile.Forwarding rule = rules[0]; // only the first permanent rule is shown
        // A null first entry returns after the colours are already switched, leaving the texts
        // from the previous event.
        if(rule == null) return;


        // Made visible again because an earlier inactive event may have hidden it.
        sourceLabel.setVisibility(View.VISIBLE);
        sourceLabel.setText(ForwardingRuleConverter.getForwardingSourceLabel(getContext(), rule.specificCaller));
        destinationLabel.setText(ForwardingRuleConverter.getForwardingDestinationLabel(getContext(),  rule.destination));

    }
}
