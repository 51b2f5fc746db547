/*
 * Shows the current user's ACD operator status as a coloured panel and handles taps on it. Whether
 * ACD groups are supported is read once in onCreateView and decides what a tap does. Sticky
 * UserProfile events, handled on the main thread, first end any pending update, then hide the
 * panel when there is no user, no view or the user is not an ACD agent; otherwise they attach the
 * click listener and render the status. Without group support, a tap shows a loader, blocks
 * further taps and asks the current profile to switch login status. The next UserProfile event
 * then clears the loader.
 */
package com.galvevik.vera.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AcdGroupFragment extends EventBusSubscriberFragment {

    /**
     * Set to false while a status switch is pending; every UserProfile event sets it back to true
     * through setUpdateOngoing(false).
     */
    private boolean clickAllowed = true ;
    /**
     * Read from ApplicationCapabilities each time the view is created; it selects the click
     * behaviour and whether a paused status is shown.
     */
    private boolean isACDGroupSupported = false ;

    private ConstraintLayout acdGroupLayout;
    private TextView acdStatusTextView ;
    private RelativeLayout dot_loader ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_acd_group, container, false);
        Context context =  layout.getContext().getApplicationContext() ;
        ApplicationCapabilities capabilities = new ApplicationCapabilities(context) ;

        this.isACDGroupSupported = capabilities.isACDGroupSupported() ;
        acdGroupLayout = (ConstraintLayout) layout.findViewById(R.id.container_acdgroup);
        acdStatusTextView = (TextView) layout.findViewById(R.id.ACD_operatorStatus_TextView);
        dot_loader = (RelativeLayout) layout.findViewById(R.id.dot_loader);

        return layout;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile user) {
        // Any incoming profile ends a pending switch, so the loader is hidden and taps are allowed
        // again even if the panel is then hidden.
        setUpdateOngoing(false);
        if (user == null) {
            acdGroupLayout.setVisibility(View.GONE);
            return;
        }
        if (getView() == null) {
            acdGroupLayout.setVisibility(View.GONE);
            return;
        }
        // do not display part if user is not in acd
        if (!user.isACDAgent()){
            acdGroupLayout.setVisibility(View.GONE);
            return;
        }
        initAcdClickListener();
        initAcdView(user);
    }

    private void initAcdView(UserProfile user){
        // The user counts as available unless the status is LOGOUT or UNREACHABLE; because equals
        // is called on the literal, a null status also counts as available.
        boolean isAvailable = !"LOGOUT".equals(user.extension.operatorStatus) && !"UNREACHABLE".equals(user.extension.operatorStatus) ;

        // For example, with support and operatorPaused true the result is PAUSE with a blue
        // border; without support the paused flag is ignored and an available user shows IDLE with
        // a green border; UNREACHABLE always shows LOGOUT with a red border.
        if (this.isACDGroupSupported && isAvailable){
            setStatus(user.extension.operatorPaused ? "PAUSE" : "IDLE");
        }else{
            setStatus(isAvailable ? "IDLE" : "LOGOUT");
        }
    }

    private void setUpdateOngoing(boolean updateInProgress){
        if(updateInProgress){
            clickAllowed = false ;
            acdStatusTextView.setVisibility(View.GONE);
            dot_loader.setVisibility(View.VISIBLE);
        }else{
            clickAllowed = true ;
            acdStatusTextView.setVisibility(View.VISIBLE);
            dot_loader.setVisibility(View.GONE);
        }
    }

    private void setStatus(String operatorStatus){
        if (operatorStatus == null){
            Logger.w("Unexpected. no operator status. ");
            acdGroupLayout.setVisibility(View.GONE);
            return;
        }

        switch (operatorStatus){
            case "IDLE":
                acdStatusTextView.setText(R.string.acd_operator_status_login);
                acdGroupLayout.setBackgroundResource(R.drawable.layout_background_green_border_style);
                break ;
            case "PAUSE":
                acdStatusTextView.setText(R.string.acd_operator_status_pause);
                acdGroupLayout.setBackgroundResource(R.drawable.layout_background_blue_border_style);
                break ;
            case "LOGOUT":
                acdStatusTextView.setText(R.string.acd_operator_status_logout);
                acdGroupLayout.setBackgroundResource(R.drawable.layout_background_red_border_style);
                break ;
            // An unknown status leaves the previous text and background in place, yet the panel is
            // still made visible below.
            default:
                Logger.w("Status not handled"  + operatorStatus);
                break ;
        }
        acdGroupLayout.setVisibility(View.VISIBLE);
    }

    private void initAcdClickListener() {
        // The listener is attached again on each qualifying event, so the panel is shown and
        // clickable before the status is rendered.
        acdGroupLayout.setVisibility(View.VISIBLE);
        acdGroupLayout.setOnClickListener(null);
        acdGroupLayout.setOnClickListener(view -> {

            // with ACD group support, let the subscribers handle the click
            if (this.isACDGroupSupported){
                // Posts this fragment instance itself as the event; the loader and clickAllowed
                // stay unchanged on this path.
                EventBus.getDefault().post(this);
                return ;
            }

            // otherwise switch the operator login status directly
            if (!clickAllowed) {
                return;
            }

            // The loader is shown before the profile lookup, so if no profile is found it stays
            // visible and taps stay blocked until the next UserProfile event arrives.
            setUpdateOngoing(true);

            UserProfile userProfile = UserProfile.getCurrent();
            if (userProfile == null) {
                Logger.w("User profile not found. Unexpected.");
                return;
            }

            userProfile.switchOperatorStatusLogin(getContext(), false);
        });
    }
}
