/*
 * Shows and edits the attendant availability settings. On start it shows a loader, registers on
 * the EventBus and asks AttendantAvailability and Contact to fetch. The first
 * AttendantAvailability event is cloned into mAttendantAvailability and drives the format methods
 * that fill the call-category, language, after-message and switch sections, and then the loader is
 * hidden. Each user click changes a field of mAttendantAvailability and sends it through
 * AttendantAvailability.update, and some clicks reformat their section at once. The Contact event
 * fills the substitute label, and onStop unregisters and clears the cached copy so the next
 * onStart reloads from scratch.
 */
package com.galvevik.vera.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.AttendantAvailability;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.activities.PresenceStateActivity;
import com.galvevik.vera.ui.views.DotLoader;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AvailabilityAttendantFragment extends Fragment {

    /**
     * Length in milliseconds of the arrow rotation in showHideBody, as
     * ViewPropertyAnimator.setDuration takes milliseconds.
     */
    private static final long duration = 300;

    private DotLoader dotLoader;
    private LinearLayout layoutCall;

    private CheckBox checkBoxBusiness;
    private CheckBox checkBoxAllCalls;
    private TextView callsTitleText;
    private LinearLayout layoutAdditionalTextAllCalls;
    private LinearLayout layoutAdditionalTextBusinessCalls;

    private LinearLayout layoutLanguage;
    private TextView textInformationMessage;
    private TextView labelCurrentLanguage;
    private CheckBox checkBoxAdditionalLanguage;
    /**
     * Language code offered as the additional option; when the user's own language equals it,
     * formatPlayMessage hides the whole language section.
     */
    private static final String ADDITIONAL_LANG = "en";

    private TextView labelAfter;
    private LinearLayout layoutCallEnds;
    private LinearLayout layoutMenuRedirect;
    private TextView labelSubstitute;
    private CheckBox checkBoxCallEndAfter;
    private CheckBox checkBoxOpenIvrPropertiesMenu;
    private CheckBox checkBoxRedirectSubstitute;
    private CheckBox checkBoxRedirectVoicemail;
    private CheckBox checkBoxRedirectMobile;
    private CheckBox checkBoxRedirectSwitchboard;

    private SwitchCompat switchAttendant;
    private TextView switchAttendant_explanation;


    /**
     * Set in onStart from the current profile's isConvergent or isCamel flags; while false, the
     * call-category and language sections stay hidden.
     */
    private boolean isConvergentMode;

    /**
     * Local working copy of the fetched settings: null until the first AttendantAvailability event
     * after onStart, and reset to null in onStop. Click handlers mutate it and pass it, mostly as
     * clone(), to AttendantAvailability.update.
     */
    private AttendantAvailability mAttendantAvailability;

    public AvailabilityAttendantFragment() {
        mAttendantAvailability = null;
        isConvergentMode = false;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.in();

        View view = inflater.inflate(R.layout.fragment_availability_attendant, container, false);

        // The cast requires the host activity to be a PresenceStateActivity; any other host throws
        // ClassCastException here.
        Ui.setupToolBar((PresenceStateActivity) getActivity(), R.id.toolbar_subpage);
        Ui.setToolbarTitle((PresenceStateActivity) getActivity(), R.string.availability_attendant_title);


        dotLoader = view.findViewById(R.id.dot_loader);
        layoutCall = view.findViewById(R.id.layout_call);

        layoutCallEnds = view.findViewById(R.id.away_header_after);

        layoutAdditionalTextAllCalls = view.findViewById(R.id.layout_information_apply);
        layoutAdditionalTextBusinessCalls = view.findViewById(R.id.layout_warning_apply);
        callsTitleText = view.findViewById(R.id.calls_title);
        checkBoxBusiness = view.findViewById(R.id.checkbox_business_apply);
        checkBoxAllCalls = view.findViewById(R.id.checkbox_all_calls_apply);


        // Checking the business box means business calls only, so its checked state passes
        // straight through as filterBusinessCallsOnly.
        checkBoxBusiness.setOnClickListener(new View.OnClickListener() {
            public void onClick(View cbView) {
                // Is the view now checked?
                CheckBox checkBox = (CheckBox) cbView;
                boolean checked = checkBox.isChecked();
                updateFilterOnCallCategory(checked);
            }
        });
        // The all-calls box is the opposite choice, so its state is inverted below;
        // updateFilterOnCallCategory re-checks both boxes, keeping exactly one of them checked.
        checkBoxAllCalls.setOnClickListener(new View.OnClickListener() {
            public void onClick(View cbView) {
                // Is the view now checked?
                CheckBox checkBox = (CheckBox) cbView;
                boolean checked = checkBox.isChecked();
                updateFilterOnCallCategory(!checked);
            }
        });

        setupOpenBoxes(view);



        layoutLanguage = view.findViewById(R.id.layout_language);
        textInformationMessage = view.findViewById(R.id.text_information_message);
        labelCurrentLanguage = view.findViewById(R.id.label_current_language);
        checkBoxAdditionalLanguage = view.findViewById(R.id.select_default_language);

        labelAfter = view.findViewById(R.id.label_after);
        layoutMenuRedirect = view.findViewById(R.id.layout_menu_redirect);
        checkBoxCallEndAfter = view.findViewById(R.id.ivrProperties_checkbox_call_ends);
        checkBoxCallEndAfter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // Choosing that the call ends after the message sets ExitAfterReason to true, which
               // also clears all four redirect options.
               setIvrPropertiesCallEnds(true);
            }
        });

        checkBoxOpenIvrPropertiesMenu = view.findViewById(R.id.ivrProperties_checkbox_open_menu);
        checkBoxOpenIvrPropertiesMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Choosing the menu sets ExitAfterReason to false; the redirect options keep
                // whatever values they had.
                setIvrPropertiesCallEnds(false);
            }
        });



        labelSubstitute = view.findViewById(R.id.label_substitute);
        checkBoxRedirectSubstitute = view.findViewById(R.id.ivr_menu_checkbox_substitute);
        checkBoxRedirectVoicemail = view.findViewById(R.id.ivr_menu_checkbox_voicemail);
        checkBoxRedirectMobile = view.findViewById(R.id.ivr_menu_checkbox_mobile);
        checkBoxRedirectSwitchboard = view.findViewById(R.id.ivr_menu_checkbox_receptionist);

        // All four redirect boxes share one listener, which tells them apart by view id in
        // updateMenuIvrProperties.
        checkBoxRedirectSubstitute.setOnClickListener(propertyListener);
        checkBoxRedirectVoicemail.setOnClickListener(propertyListener);
        checkBoxRedirectMobile.setOnClickListener(propertyListener);
        checkBoxRedirectSwitchboard.setOnClickListener(propertyListener);

        // The switch starts hidden and disabled; only formatSwitchAttendant, run on the first
        // settings event, shows and enables it.
        setupSwitchAttendant(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.in();

        // The loader stays up until onMessageEvent(AttendantAvailability) calls
        // displayLoading(false).
        displayLoading(true);

        // Clearing the copy makes the next AttendantAvailability event the one that fills the
        // screen, since onMessageEvent ignores events while a copy is held.
        mAttendantAvailability = null;

        // Registering before the fetch calls lets the events they post reach the subscriber
        // methods below.
        EventBus.getDefault().register(AvailabilityAttendantFragment.this);

        AttendantAvailability.fetch(getActivity(), true);
        // With no current profile, the contact is not fetched and isConvergentMode keeps its
        // previous value, false for a new fragment.
        if(UserProfile.getCurrent()!=null) {
            Contact.fetch(getActivity(), UserProfile.getCurrent().restUriContact, false);

            // formatRoutageCalls and formatPlayMessage read this flag when the settings event is
            // handled.
            isConvergentMode = UserProfile.getCurrent().isConvergent || UserProfile.getCurrent().isCamel;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering stops delivery to a stopped fragment, and clearing the copy forces onStart
        // to reload.
        EventBus.getDefault().unregister(AvailabilityAttendantFragment.this);
        mAttendantAvailability = null;
    }

    private void displayLoading(boolean show) {

        View rootView = getView();
        // Returns quietly when called before the view exists or after it is gone.
        if (rootView == null) return;

        // The loader and the main scroll content are shown exclusively: one visible, the other
        // gone.
        rootView.findViewById(R.id.dot_loader).setVisibility(show ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.scroll_away_main).setVisibility(show ? View.GONE : View.VISIBLE);


    }

    /// TOP ///

    private void setupSwitchAttendant(View rootView) {

        switchAttendant = (SwitchCompat) rootView.findViewById(R.id.switchAttendant);
        switchAttendant_explanation = (TextView) rootView.findViewById(R.id.switchAttendant_explanation);

        switchAttendant.setEnabled(false); // disabled until we received availability attendant callback
        switchAttendant.setVisibility(View.GONE);
        switchAttendant_explanation.setVisibility(View.GONE);
        switchAttendant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards a click made before settings are loaded or after onStop cleared them: it
                // shows a warning popup and sends nothing.
                if (mAttendantAvailability == null) {
                    Logger.w("Availability attendant is null. This is not expected");
                    ErrorManager.showPopup(v.getContext().getApplicationContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
                    return;
                }

                // The switch's new checked state becomes serviceFwd.activated, and the whole
                // settings object is sent via update using the application context.
                mAttendantAvailability.serviceFwd.activated = ((SwitchCompat) v).isChecked();
                AttendantAvailability.update(App.getAppContext(), mAttendantAvailability.clone());
            }
        });
    }

    /// BODY ///

    private void setupOpenBoxes(View rootView) {


        // if a view is not found, findViewById return null
        final LinearLayout layoutBodyApply = rootView.findViewById(R.id.away_body_apply);
        final LinearLayout layoutBodyMessage = rootView.findViewById(R.id.away_body_message);
        final LinearLayout layoutBodyAfter = rootView.findViewById(R.id.away_body_after);

        final ImageView imageArrowApply = rootView.findViewById(R.id.arrow_apply);
        final ImageView imageArrowMessage = rootView.findViewById(R.id.arrow_message);
        final ImageView imageArrowAfter = rootView.findViewById(R.id.arrow_after);

        // Each header toggles its own body and arrow; the after header is the same view that is
        // held as layoutCallEnds.
        rootView.findViewById(R.id.away_header_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideBody(layoutBodyApply, imageArrowApply);
            }
        });
        rootView.findViewById(R.id.away_header_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideBody(layoutBodyMessage, imageArrowMessage);
            }
        });
        rootView.findViewById(R.id.away_header_after).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideBody(layoutBodyAfter, imageArrowAfter);
            }
        });
    }


    private void showHideBody(LinearLayout body, ImageView arrow) {
        // A body that findViewById did not find makes the header click do nothing.
        if (body == null) {
            return;
        }
        // Rotation is relative to the current angle, so each click adds 180 degrees: 0 to 180 on
        // the first click, 180 to 360 on the next, which looks the same as 0.
        arrow.animate().rotation(arrow.getRotation() + 180).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });

        // Toggles only between VISIBLE and GONE, so an INVISIBLE body counts as hidden and becomes
        // VISIBLE.
        int visibility = body.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        body.setVisibility(visibility);
    }

    private void formatRoutageCalls(boolean isBusinessCallsOnly) {


        // Users outside convergent mode never see the call-category section.
        if(!isConvergentMode){
            layoutCall.setVisibility(View.GONE);
            return;
        }
        // For all calls, the all-calls box is checked and layoutAdditionalTextBusinessCalls is
        // shown; for business only it is the reverse, with layoutAdditionalTextAllCalls shown.
        if(!isBusinessCallsOnly) {
            checkBoxAllCalls.setChecked(true);
            checkBoxBusiness.setChecked(false);
            callsTitleText.setText(R.string.availibility_attendant_title_allcalls);

            layoutAdditionalTextAllCalls.setVisibility(View.GONE);
            layoutAdditionalTextBusinessCalls.setVisibility(View.VISIBLE);
        } else {
            checkBoxAllCalls.setChecked(false);
            checkBoxBusiness.setChecked(true);

            callsTitleText.setText(R.string.availibility_attendant_title_buisinesscalls);
            layoutAdditionalTextAllCalls.setVisibility(View.VISIBLE);
            layoutAdditionalTextBusinessCalls.setVisibility(View.GONE);

        }
        // The section is made visible only after the boxes and texts have been set.
        layoutCall.setVisibility(View.VISIBLE);
    }

    private void formatPlayMessage(boolean useEnglishLanguage) {

        UserProfile userProfile = UserProfile.getCurrent();
        // Without a profile or user, the language section is hidden and nothing else is set.
        if (userProfile == null || userProfile.user == null) {
            Logger.w("UserProfile not ready. This is unexpected");
            layoutLanguage.setVisibility(View.GONE);
            return;
        }

        // A non-empty specificLanguage wins; otherwise language is used, or an empty string if
        // that is null. Example: specificLanguage empty and language "fr" gives "fr".
        String currentLanguage = TextUtils.isEmpty(userProfile.user.specificLanguage)
                ? (userProfile.user.language != null ?  userProfile.user.language : "")
                : userProfile.user.specificLanguage;

        // Hidden for users outside convergent mode and when the current language already equals
        // ADDITIONAL_LANG.
        if(!isConvergentMode || ADDITIONAL_LANG.equals(currentLanguage) ) {
            layoutLanguage.setVisibility(View.GONE);
            return;
        }

        layoutLanguage.setVisibility(View.VISIBLE);
        // The format string receives the upper-cased code, e.g. "FR" for "fr", while the label
        // shows the code as stored.
        textInformationMessage.setText(String.format(getResources().getString(R.string.availability_attendant_message_text), currentLanguage.toUpperCase()));
        labelCurrentLanguage.setText(currentLanguage);
        checkBoxAdditionalLanguage.setChecked(useEnglishLanguage);

        // Each call replaces the previous listener; clicks write UseEnglishLanguage through
        // updatePlayMessageEnglish.
        checkBoxAdditionalLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                updatePlayMessageEnglish(checkBox.isChecked());
            }
        });
    }


    private void formatMenuIVR(AttendantAvailability.IvrProperties ivrProperties) {


        Logger.in("exitAfterReason " + ivrProperties.ExitAfterReason);


        // The four redirect checkboxes mirror their flags directly.
        checkBoxRedirectSubstitute.setChecked(ivrProperties.ActivateSubstitute);
        checkBoxRedirectVoicemail.setChecked(ivrProperties.ActivateVM);
        checkBoxRedirectMobile.setChecked(ivrProperties.ActivateMobile);
        checkBoxRedirectSwitchboard.setChecked(ivrProperties.ActivateReceptionist);

        // call ends
        checkBoxCallEndAfter.setChecked(ivrProperties.ExitAfterReason);
        // The two end options are the two states of ExitAfterReason, so exactly one of them is
        // checked.
        checkBoxOpenIvrPropertiesMenu.setChecked(!ivrProperties.ExitAfterReason);

        // The redirect menu is visible only when the call does not end after the message.
        layoutMenuRedirect.setVisibility(ivrProperties.ExitAfterReason ? View.GONE : View.VISIBLE);


      // The title follows the call-end box just set, so it always matches ExitAfterReason.
      labelAfter.setText(checkBoxCallEndAfter.isChecked() ? R.string.availability_attendant_aftermessage_ends_title : R.string.availability_attendant_aftermessages_menu_title);
      layoutCallEnds.setVisibility(View.VISIBLE);

    }

    private void formatSwitchAttendant(boolean activated) {
        switchAttendant.setChecked(activated);
        // Enabling here, after onMessageEvent has already stored mAttendantAvailability, is what
        // lets clicks reach the switch listener.
        switchAttendant.setEnabled(true);
        switchAttendant.setVisibility(View.VISIBLE);
        switchAttendant_explanation.setVisibility(View.VISIBLE);

    }

    /// UPDATE ///



    private void setIvrPropertiesCallEnds(boolean ivrProperties) {
        Logger.d("Set ExitAfterReason " + ivrProperties);

        // Precondition: mAttendantAvailability is loaded, as it is dereferenced without a check.
        mAttendantAvailability.ivrProperties.ExitAfterReason = ivrProperties;
        Logger.d("Set ExitAfterReason 1 " + mAttendantAvailability.ivrProperties.ExitAfterReason);
        // Ending the call after the message turns off all four redirects, so a later switch back
        // to the menu starts with none selected.
        if(ivrProperties) {
            mAttendantAvailability.ivrProperties.ActivateMobile = false;
            mAttendantAvailability.ivrProperties.ActivateReceptionist = false;
            mAttendantAvailability.ivrProperties.ActivateSubstitute = false;
            mAttendantAvailability.ivrProperties.ActivateVM = false;
        }
        AttendantAvailability.update(getActivity(), mAttendantAvailability.clone());
        Logger.d("Set ExitAfterReason 2 " + mAttendantAvailability.ivrProperties.ExitAfterReason);

       // Reformats from the local copy at once, because onMessageEvent ignores further events
       // while a copy is held.
       formatMenuIVR(mAttendantAvailability.ivrProperties);
    }

    private void updateFilterOnCallCategory(boolean filterBusinessCallsOnly) {
        // The boxes and texts are reformatted first, even when no settings are loaded; only the
        // save needs the copy.
        formatRoutageCalls(filterBusinessCallsOnly);

        if(mAttendantAvailability!=null) {
            mAttendantAvailability.serviceFwd.filterBusinessCallsOnly = filterBusinessCallsOnly;
            AttendantAvailability.update(getActivity(), mAttendantAvailability.clone());
        }


        Logger.d("Set fwd type business call ?  " + filterBusinessCallsOnly);

    }


    private void updatePlayMessageEnglish(boolean isEnglish) {
        // Precondition: settings are loaded. This path sends the local object itself rather than a
        // clone.
        mAttendantAvailability.ivrProperties.UseEnglishLanguage = isEnglish;
        AttendantAvailability.update(getActivity(), mAttendantAvailability);

    }

    /**
     * Reads the clicked box's id and new checked state and hands both to updateMenuIvrProperties.
     */
    public View.OnClickListener propertyListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            boolean checked = ((CheckBox) v).isChecked();
            updateMenuIvrProperties(id, checked);
        }
    };

    private void updateMenuIvrProperties(int id,  boolean checked) {
        // Maps each redirect checkbox id to its flag; an unknown id only logs a warning, and the
        // unchanged settings are still sent below.
        switch (id) {
            case R.id.ivr_menu_checkbox_mobile:
                mAttendantAvailability.ivrProperties.ActivateMobile = checked;
                break;
            case R.id.ivr_menu_checkbox_receptionist:
                mAttendantAvailability.ivrProperties.ActivateReceptionist = checked;
                break;
            case R.id.ivr_menu_checkbox_substitute:
                mAttendantAvailability.ivrProperties.ActivateSubstitute = checked;
                break;
            case R.id.ivr_menu_checkbox_voicemail:
                mAttendantAvailability.ivrProperties.ActivateVM = checked;
                break;
            default:
                Logger.w("Property menu ivr not handled. This is unexpected. ");
                break;
        }

        AttendantAvailability.update(getActivity(), mAttendantAvailability.clone());

    }

    /// EVENT ///

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AttendantAvailability availabilityAttendant) {
        // Only the first event after onStart fills the screen; later ones are ignored while a copy
        // is held, so the screen keeps the user's local edits.
        if (mAttendantAvailability == null ){
            mAttendantAvailability = availabilityAttendant.clone();
            // Format mode attendant always readable even if disabled
            formatRoutageCalls(availabilityAttendant.serviceFwd.filterBusinessCallsOnly);
            formatPlayMessage(availabilityAttendant.ivrProperties.UseEnglishLanguage);
            formatMenuIVR(availabilityAttendant.ivrProperties);
            formatSwitchAttendant(availabilityAttendant.serviceFwd.activated);

            // The loader is hidden only after every section has been formatted.
            displayLoading(false);

        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contact substituteContact) {
        // Any missing level or an empty substitutes array disables the substitute redirect box and
        // shows the no-substitute text.
        if(substituteContact == null
                || substituteContact.publicInfo == null
                || substituteContact.publicInfo.relations == null
                || substituteContact.publicInfo.relations.substitutes == null
                || substituteContact.publicInfo.relations.substitutes.length == 0) {

            checkBoxRedirectSubstitute.setEnabled(false);
            labelSubstitute.setText(R.string.availability_attendant_no_substitute_text);

            return;
        }
        // Only the first substitute's name is shown, and the box's enabled state is not touched on
        // this path.
        labelSubstitute.setText(substituteContact.publicInfo.relations.substitutes[0].displayName);
    }

}
