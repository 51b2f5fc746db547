/*
 * Shows a contact's profile as a scrolling stack of labeled sections, driven by EventBus events
 * that are delivered on the main thread. A Contact event clears the layout and rebuilds it: text
 * fields, phone numbers, emails, postal addresses, duties and related contacts, and then the
 * scroll container is faded in. An array of restricted call rules fills a separate section on its
 * own. The flag set while filling the view for a contact decides whether phone rows appear,
 * whether related contacts can be tapped, and whether RestrictedCallRules.fetch is started.
 * Overloaded getItem builders inflate one labeled block per section; the contact and address
 * blocks start collapsed and toggle with a fade and a rotating arrow.
 */
package com.galvevik.vera.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.RestrictedCallRules;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.views.ProfileStateImageView;
import com.galvevik.vera.utils.Animate;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileDetailFragment extends EventBusSubscriberFragment{

    /**
     * This is the parent passed to onCreateView. Every getItem inflation uses it with attachToRoot
     * false, so rows get this parent's layout params without being attached to it.
     */
    private ViewGroup mContainer;
    /**
     * Rewritten by fillView for each contact before any section is built. getItem(Contact[]) reads
     * it later, so relation rows use the value that matches the contact being shown.
     */
    private boolean allowOpenContactDetail = false;

    /**
     * Only delegates to the base class. No state is restored, so the screen stays empty until the
     * next Contact event arrives.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // May be null if the fragment has no container. In that case later inflations get no
        // parent layout params.
        mContainer = container;
        return inflater.inflate(R.layout.fragment_profile_detail, container, false);
    }

    /**
     * Runs on the main thread because fillView touches views directly. A null contact is logged
     * and ignored inside fillView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contact contact) {
        fillView(contact);
    }

    /**
     * Rebuilds the restricted call rules section independently of fillView, so rules and contact
     * data can arrive in either order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RestrictedCallRules.Rule[] rcrs) {
        // The event is dropped when it arrives while no view exists, for example after the view
        // has been destroyed.
        View root = getView();
        if (null == root) {
            Logger.d("View is null");
            return;
        }
        LinearLayout restrictedCallRules = (LinearLayout) root.findViewById(R.id.profile_restricted_call_rules);

        // Clears rows from the previous event so that repeated events replace the list instead of
        // stacking it.
        restrictedCallRules.removeAllViewsInLayout();

        // An empty array hides the whole section and returns before the invoice row is considered.
        // That row therefore never shows without at least one rule in the array.
        if (rcrs.length == 0) {
            restrictedCallRules.setVisibility(View.GONE);
            return;
        }

        List<String> rcrsStrings = new ArrayList<String>();

        // The invoice row comes first. It is added only when the enterprise flag allows it, and
        // the user's own flag chooses the active or the inactive label.
        UserProfile userProfile = UserProfile.getCurrent();
        if(userProfile != null && userProfile.user != null && userProfile.ent.allowPrivateBillOnRestrictedCallFromMobilePhone) {
            rcrsStrings.add(getLabel(userProfile.user.privateBillOnRestrictedCallFromMobilePhone ? R.string.fragment_profile_rcr_invoice_active : R.string.fragment_profile_rcr_invoice_inactive));
        }

        // Lists only activated rules that apply to SMS, voice calls or both; other rules produce
        // no text.
        for (RestrictedCallRules.Rule rcr : rcrs) {
            if (rcr.activated && (rcr.applyToSMS || rcr.applyToVoiceCall)) {
                // With rule label L, call label C and SMS label S: both flags give "L (C,S)".
                // Voice only builds "L (C," and then swaps the trailing comma for ")" to give "L
                // (C)". SMS only gives "L (S)".
                String rcrString = rcr.label + " (";

                if (rcr.applyToVoiceCall)
                    rcrString += getLabel(R.string.fragment_profile_rcr_call_label) + ",";

                if (rcr.applyToSMS)
                    rcrString += getLabel(R.string.fragment_profile_restricted_rcr_sms_label);

                // Close the parenthesis in place of a trailing separator
                if (rcrString.endsWith(","))
                    rcrString = rcrString.substring(0, rcrString.length() - 1) + ")";
                else
                    rcrString += ")";

                rcrsStrings.add(rcrString);
            }
        }

        // When no line qualifies, nothing is added and the section's visibility is left as it was.
        // The earlier removeAllViewsInLayout still leaves it with no rows.
        if (rcrsStrings.size() > 0) {
            Logger.d("RCR = " + rcrsStrings.toArray(new String[0]).length + " " + rcrsStrings.size());
            // All lines go into a single labeled block, one text row each. getItem(String[]) trims
            // every line and skips empty ones.
            restrictedCallRules.addView(getItem(rcrsStrings.toArray(new String[0]), getLabel(R.string.fragment_profile_rcr_label)));
            restrictedCallRules.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the scroll container and sets its alpha to 0, so the fade at the end of fillView
     * starts from transparent. Only the contents of the four lists are cleared; their visibility
     * stays as the previous contact left it.
     */
    private void resetView(View root) {
        root.findViewById(R.id.scroll_container).setVisibility(View.GONE);
        root.findViewById(R.id.scroll_container).setAlpha(0f);
        ((LinearLayout) root.findViewById(R.id.profile_list)).removeAllViews();
        ((LinearLayout) root.findViewById(R.id.profile_professional_postal_addresses_list)).removeAllViews();
        ((LinearLayout) root.findViewById(R.id.profile_duties_list)).removeAllViews();
        ((LinearLayout) root.findViewById(R.id.profile_relations_list)).removeAllViews();
    }

    /**
     * Builds every section for one contact. The order is reset, set the flag, optionally fetch the
     * rules, add rows, then fade in.
     */
    private void fillView(Contact contact) {

        // Null arrives before contact data is ready; it is logged and nothing changes.
        if (contact == null) {
            Logger.d("Contact not initialzed yet");
            return;
        }

        // With no view there is nothing to fill, so the event is dropped.
        View root = getView();
        if (null == root) {
            Logger.d("View is null");
            return;
        }

        // Reset must come first so that a second Contact event replaces the rows instead of
        // appending to them.
        resetView(root);

        // Set from UserProfile.isMyself for this contact's id. It gates the phone rows below and
        // the tap-to-open behaviour of related contacts.
        allowOpenContactDetail = UserProfile.isMyself(contact.contactId);

        LinearLayout profileList = root.findViewById(R.id.profile_list);
        LinearLayout professionalPostalAddresses = root.findViewById(R.id.profile_professional_postal_addresses_list);
        LinearLayout duties = root.findViewById(R.id.profile_duties_list);
        LinearLayout relations = root.findViewById(R.id.profile_relations_list);

        // Starts a rules fetch only when the flag is true and the profile update capability is
        // present. The resulting rules come back through the Rule[] handler, not through this
        // method.
        if(allowOpenContactDetail && new ApplicationCapabilities(root.getContext()).isProfileUpdateSupported()){
            RestrictedCallRules.fetch(root.getContext(), false);
        }

        // Without publicInfo no rows are added and no fade runs, so the container stays hidden
        // after the reset.
        if (contact.publicInfo != null ) {

            Contact.PublicInfo publicInfo = contact.publicInfo;

            // Each text field becomes a single-row block only when it is non-empty.
            if (!TextUtils.isEmpty(publicInfo.nickName))
                profileList.addView(getItem(publicInfo.nickName, getLabel(R.string.fragment_profile_nickName)));

            if (!TextUtils.isEmpty(publicInfo.department))
                profileList.addView(getItem(publicInfo.department, getLabel(R.string.fragment_profile_department)));

            if (!TextUtils.isEmpty(publicInfo.title))
                profileList.addView(getItem(publicInfo.title, getLabel(R.string.fragment_profile_job_title)));

            if (!TextUtils.isEmpty(publicInfo.additionalExplanations))
                profileList.addView(getItem(publicInfo.additionalExplanations, getLabel(R.string.fragment_profile_additionalExplanations)));

            // Every phone-related row requires the flag as well as data. Emails below do not.
            if (!TextUtils.isEmpty(publicInfo.addressNumber) && allowOpenContactDetail)
                profileList.addView(getItem(publicInfo.addressNumber, getLabel(R.string.fragment_profile_phone_label)));

            if (isValid(publicInfo.homeNumbers) && allowOpenContactDetail)
                profileList.addView(getItem(publicInfo.homeNumbers, getLabel(R.string.fragment_profile_external_number_one_label)));

            if (isValid(publicInfo.mobileNumbers) && allowOpenContactDetail)
                profileList.addView(getItem(publicInfo.mobileNumbers, getLabel(R.string.fragment_profile_external_number_two_label)));

            // Only one of these three branches adds a row. When PSTN and PLMN are both non-empty
            // they are merged into one "my numbers" block; otherwise whichever of the two is
            // non-empty is used alone.
            if (isValid(publicInfo.pstnNumbers) && isValid(publicInfo.plmnNumbers)  && allowOpenContactDetail) {
                profileList.addView(getItem(Strings.stringArrayConcat(publicInfo.pstnNumbers, publicInfo.plmnNumbers), getLabel(R.string.fragment_profile_my_numbers_label)));
            }
            else if (isValid(publicInfo.pstnNumbers) && allowOpenContactDetail) {
                profileList.addView(getItem(publicInfo.pstnNumbers, getLabel(R.string.fragment_profile_my_numbers_label)));
            }
            else if (isValid(publicInfo.plmnNumbers) && allowOpenContactDetail) {
                profileList.addView(getItem(publicInfo.plmnNumbers, getLabel(R.string.fragment_profile_my_numbers_label)));
            }

            if (isValid(publicInfo.emails))
                profileList.addView(getItem(publicInfo.emails, getLabel(R.string.fragment_profile_email_label)));

            // The list becomes visible whenever the array is non-null, even if it is empty. A
            // block is added only for a non-empty array, and getItem then filters the individual
            // entries.
            if (publicInfo.professionalPostalAddresses != null) {
                professionalPostalAddresses.setVisibility(View.VISIBLE);
                Contact.ProfessionalPostalAddresses[] professionalPostalAddressesArr = publicInfo.professionalPostalAddresses;
                if (isValid(professionalPostalAddressesArr))
                    professionalPostalAddresses.addView(getItem(professionalPostalAddressesArr, getLabel(R.string.fragment_profile_addresses_title)));
            }
            // Same rule as the addresses: a non-null array shows the list, and a non-empty one
            // adds the block.
            if (publicInfo.duties != null) {
                duties.setVisibility(View.VISIBLE);
                String[] dutiesArr = publicInfo.duties;
                if (isValid(dutiesArr))
                    duties.addView(getItem(dutiesArr, getLabel(R.string.fragment_profile_duties)));
            }
            // Each of the six relation arrays becomes its own collapsible block, in this fixed
            // order, and only when it is non-empty.
            if (publicInfo.relations != null) {
                relations.setVisibility(View.VISIBLE);
                Contact.Relations relationsObject = publicInfo.relations;
                if(isValid(relationsObject.assistantOf))
                    relations.addView(getItem(relationsObject.assistantOf, getLabel(R.string.fragment_profile_relation_assistant_of)));

                if(isValid(relationsObject.assistants))
                    relations.addView(getItem(relationsObject.assistants, getLabel(R.string.fragment_profile_relation_assistants)));

                if(isValid(relationsObject.substituteOf))
                    relations.addView(getItem(relationsObject.substituteOf, getLabel(R.string.fragment_profile_relation_substitute_of)));

                if(isValid(relationsObject.substitutes))
                    relations.addView(getItem(relationsObject.substitutes, getLabel(R.string.fragment_profile_relation_substitutes)));

                if(isValid(relationsObject.superiorOf))
                    relations.addView(getItem(relationsObject.superiorOf, getLabel(R.string.fragment_profile_relation_superior_of)));

                if(isValid(relationsObject.superiors))
                    relations.addView(getItem(relationsObject.superiors, getLabel(R.string.fragment_profile_relation_superiors)));
            }
            // Animate.fadeIn is handed the container that resetView left GONE at alpha 0, after
            // every row has been added.
            Animate.fadeIn(root.findViewById(R.id.scroll_container));
        }
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public ProfileDetailFragment() {
    }

    /**
     * The isValid overloads check only for a non-null, non-empty array. Elements are not checked,
     * so an array holding only empty strings still passes and yields a labeled block with no rows.
     */
    private boolean isValid(String[] arrayToValidate) {
        return arrayToValidate != null && arrayToValidate.length > 0;
    }

    private boolean isValid(Contact[] arrayToValidate) {
        return arrayToValidate != null && arrayToValidate.length > 0;
    }

    private boolean isValid(Contact.ProfessionalPostalAddresses[] arrayToValidate) {
        return arrayToValidate != null && arrayToValidate.length > 0;
    }

    /**
     * Builds a block with one text row. A null label hides both the label and the expand arrow.
     * The text is set as given, without trimming; callers check emptiness before calling.
     */
    private View getItem(String arrayElement, String arrayLabel) {
        View item = LayoutInflater.from(getActivity()).inflate(R.layout.item_profile_details, mContainer, false);
        ImageView expandArrow = item.findViewById(R.id.expand_icon);
        TextView label = item.findViewById(R.id.label);

        if (arrayLabel != null) {
            label.setText(arrayLabel);
            label.setVisibility(View.VISIBLE);
        } else {
            label.setVisibility(View.GONE);
            expandArrow.setVisibility(View.GONE);
        }

        LinearLayout messagesListParent = item.findViewById(R.id.messages_list);

        // The row is inflated against mContainer for its layout params and then added to the
        // block's own list.
        View item_profile_single = LayoutInflater.from(getActivity()).inflate(R.layout.item_profile_text, mContainer, false);
        TextView arrayElementTextView = item_profile_single.findViewById(R.id.messages);
        arrayElementTextView.setText(arrayElement);
        messagesListParent.addView(item_profile_single);

        return item;
    }

    /**
     * Same block as the single-string version, but with one row per array element.
     */
    private View getItem(String[] arrayElements, String arrayLabel) {
        View item = LayoutInflater.from(getActivity()).inflate(R.layout.item_profile_details, mContainer, false);
        ImageView expandArrow = item.findViewById(R.id.expand_icon);
        TextView label = item.findViewById(R.id.label);

        if (arrayLabel != null) {
            label.setText(arrayLabel);
            label.setVisibility(View.VISIBLE);
        } else {
            label.setVisibility(View.GONE);
            expandArrow.setVisibility(View.GONE);
        }

        LinearLayout messagesListParent = item.findViewById(R.id.messages_list);

        // Empty or null elements are skipped and the rest are trimmed. An array of blanks
        // therefore gives a label with nothing under it.
        for (String arrayElement : arrayElements) {
            if (!TextUtils.isEmpty(arrayElement)) {
                View item_profile_single = LayoutInflater.from(getActivity()).inflate(R.layout.item_profile_text, mContainer, false);
                TextView arrayElementTextView = item_profile_single.findViewById(R.id.messages);
                arrayElementTextView.setText(arrayElement.trim());
                messagesListParent.addView(item_profile_single);
            }
        }

        return item;
    }

    /**
     * Builds a collapsible block with one contact row per element. Collapsing and expanding are
     * driven by taps on the label area.
     */
    private View getItem(Contact[] contacts, String arrayLabel) {
        View item = LayoutInflater.from(getActivity()).inflate(R.layout.item_profile_details, mContainer, false);
        final ImageView expandArrow = item.findViewById(R.id.expand_icon);
        TextView label = item.findViewById(R.id.label);
        final LinearLayout messagesListParent = item.findViewById(R.id.messages_list);
        final LinearLayout labelLayout = item.findViewById(R.id.label_expand);

        // A one-element array lets the anonymous listener change it. It works as a lock: it is
        // false while an animation runs so that taps are ignored, and the rotation end listener
        // sets it back to true.
        final boolean[] expand = {true};

        if (arrayLabel != null) {
            label.setText(arrayLabel);
            label.setVisibility(View.VISIBLE);
            expandArrow.setVisibility(View.VISIBLE);
            // The tag records which arrow drawable id is current. It is flipped after every
            // completed rotation.
            expandArrow.setTag(R.drawable.down_arrow);
        } else {
            label.setVisibility(View.GONE);
            expandArrow.setVisibility(View.GONE);
        }

        // The block starts collapsed, GONE at alpha 0, so the first tap takes the branch that
        // shows and fades in.
        messagesListParent.setVisibility(View.GONE);
        messagesListParent.setAlpha(0f);

        labelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (expand[0] ) {
                    expand[0] = false;

                    // When open, the list fades out and becomes GONE only when the animation ends.
                    // When closed, it is made VISIBLE first so the fade in can be seen.
                    if(messagesListParent.getVisibility() == View.VISIBLE) {
                        messagesListParent.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                messagesListParent.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        messagesListParent.setVisibility(View.VISIBLE);
                        // The no-op listener replaces the one from any earlier fade out on the
                        // same ViewPropertyAnimator. Without it, the old listener could set the
                        // list back to GONE after it expands.
                        messagesListParent.animate().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        });
                    }

                    // Sends a focus request up the parent chain, which a scrolling ancestor can
                    // use to bring the list into view.
                    messagesListParent.getParent().requestChildFocus(messagesListParent, messagesListParent);
                    // The rotation is relative to the current angle, so each toggle adds 180
                    // degrees: 0, then 180, then 360, and so on. The tag flip and the unlock
                    // happen only when the rotation ends.
                    expandArrow.animate().rotation(expandArrow.getRotation() + 180f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            expand[0] = true;
                            expandArrow.setTag(((Integer) expandArrow.getTag()) == R.drawable.down_arrow ? R.drawable.up_arrow : R.drawable.down_arrow);
                        }
                    });
                }
            }
        });

        // For each Contact in the array contacts
        for (Contact contactArrayElement : contacts) {
            // Each related contact reuses the contact list row layout, with its divider line
            // hidden.
            View item_profile_contact = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_contact_list_item, mContainer, false);
            item_profile_contact.findViewById(R.id.profile_line).setVisibility(View.GONE);
            // A row opens contact details only when the flag is true and the contact has
            // publicInfo. The contact's restUri is passed under "CONTACT_URI", and the row's input
            // is blocked briefly after navigating.
            if (allowOpenContactDetail && contactArrayElement.publicInfo != null) {
                item_profile_contact.setOnClickListener(view -> {
                    Logger.d("restUri : " + contactArrayElement.restUri);
                    Bundle data = new Bundle();
                    data.putString("CONTACT_URI", contactArrayElement.restUri);
                    NavigateTo.contactDetailsActivity(view.getContext(), data);
                    Ui.blockButtonInputTemporarily(view);
                });
            }

            // Basic
            TextView nameText = item_profile_contact.findViewById(R.id.name);
            TextView presenceStateText = item_profile_contact.findViewById(R.id.status_header);
            TextView nextPresenceStateText = item_profile_contact.findViewById(R.id.next_status);
            ImageView contactProfile = item_profile_contact.findViewById(R.id.profile_image);
            ProfileStateImageView presenceStateImageView = item_profile_contact.findViewById(R.id.profile_color);

            // Extra additional state
            TextView customStatusText = item_profile_contact.findViewById(R.id.custom_status);
            ImageView isHiddenImage = item_profile_contact.findViewById(R.id.secret_icon);

            // Call button
            ImageButton callButton = item_profile_contact.findViewById(R.id.call_button);
            TextView callButtonTelephonicStateText = item_profile_contact.findViewById(R.id.call_button_telephonic_state_text);

            // The call button and its state text are always hidden in this list; INVISIBLE still
            // keeps their space in the row.
            callButton.setVisibility(View.INVISIBLE);
            callButtonTelephonicStateText.setVisibility(View.INVISIBLE);

            // Fill item name
            nameText.setText(contactArrayElement.displayName);

            Context context = item_profile_contact.getContext();

            // Contact has public info available
            if (contactArrayElement.publicInfo != null) {
                // One presence state drives the text colour, the indicator and the label. For
                // AVAILABLE the label is hidden but keeps its space.
                Strings.PresenceState state = Strings.getPresenceState(contactArrayElement.publicInfo.presenceState);
                presenceStateText.setTextColor(PresenceStateToColorConverter.getColorResource(context, state));
                presenceStateImageView.setState(state);
                String presenceStateString = Strings.getPresenceStateLabel(context, contactArrayElement.publicInfo.presenceState);

                if(state.equals(Strings.PresenceState.AVAILABLE)) {
                    presenceStateText.setVisibility(View.INVISIBLE);
                } else {
                    presenceStateText.setVisibility(View.VISIBLE);
                    presenceStateText.setText(presenceStateString);
                }

                // Uses the contact's photo URL when present and the placeholder otherwise.
                if (contactArrayElement.publicInfo.urlPhoto != null) {
                    Ui.setImageView(context, contactProfile, contactArrayElement.publicInfo.urlPhoto);
                } else {
                    contactProfile.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_placeholder));
                }

                // The hidden marker is shown only when isHidden is true. Otherwise it keeps the
                // freshly inflated layout's own visibility.
                if (contactArrayElement.publicInfo.isHidden)
                    isHiddenImage.setVisibility(View.VISIBLE);

                // The next-state text is shown unless it equals the no-events label. That label
                // comes from getLabel, which returns empty text when the view is gone.
                String nextPresenceStateTimeString = Strings.getNextPresenceStateTimeString(context, contactArrayElement.nextCalendarPresenceState, contactArrayElement.timeNextCalendarPresenceState);

                if (!nextPresenceStateTimeString.equals(getLabel(R.string.text_nextPresenceState_NO_EVENTS))) {
                    nextPresenceStateText.setText(nextPresenceStateTimeString);
                    nextPresenceStateText.setVisibility(View.VISIBLE);
                } else {
                    nextPresenceStateText.setVisibility(View.INVISIBLE);
                }

                String customPresenceState = contactArrayElement.publicInfo.customPresenceState;

                // The custom status shows only when it is non-null and non-empty.
                if (customPresenceState != null && customPresenceState.length() > 0) {
                    customStatusText.setText(customPresenceState);
                    customStatusText.setVisibility(View.VISIBLE);
                } else {
                    customStatusText.setVisibility(View.INVISIBLE);
                }
            }
            // Contact doesn't have public info available
            else {
                // Without publicInfo, every state view is hidden and the placeholder image is
                // shown. The click listener above was not set, so the row cannot be tapped.
                presenceStateText.setVisibility(View.INVISIBLE);
                nextPresenceStateText.setVisibility(View.INVISIBLE);
                customStatusText.setVisibility(View.INVISIBLE);
                isHiddenImage.setVisibility(View.INVISIBLE);
                contactProfile.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_placeholder));
            }

            messagesListParent.addView(item_profile_contact);
        }

        return item;
    }

    /**
     * Builds a collapsible block of formatted addresses. The label is always shown here, and the
     * toggle behaves exactly like the one in the contact block.
     */
    private View getItem(Contact.ProfessionalPostalAddresses[] professionalPostalAddresses, String arrayLabel) {
        View item = LayoutInflater.from(getActivity()).inflate(R.layout.item_profile_details, mContainer, false);
        final ImageView expandArrow = item.findViewById(R.id.expand_icon);
        TextView label = item.findViewById(R.id.label);
        final LinearLayout messagesListParent = item.findViewById(R.id.messages_list);
        final LinearLayout labelLayout = item.findViewById(R.id.label_expand);

        // Same one-element lock as in the contact block: false while the arrow rotates, set back
        // to true when the rotation ends.
        final boolean[] expand = {true};

        label.setText(arrayLabel);
        label.setVisibility(View.VISIBLE);
        expandArrow.setVisibility(View.VISIBLE);
        expandArrow.setTag(R.drawable.down_arrow);

        // The block starts collapsed and transparent, so the first tap expands it.
        messagesListParent.setVisibility(View.GONE);
        messagesListParent.setAlpha(0f);

        labelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (expand[0] ) {
                    expand[0] = false;

                    if(messagesListParent.getVisibility() == View.VISIBLE) {
                        messagesListParent.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                messagesListParent.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        messagesListParent.setVisibility(View.VISIBLE);
                        // Replaces any lingering fade-out listener so the list is not hidden again
                        // once it has expanded.
                        messagesListParent.animate().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        });
                    }

                    messagesListParent.getParent().requestChildFocus(messagesListParent, messagesListParent);
                    // The rotation adds 180 degrees to the current angle; the tag flip and the
                    // unlock wait for it to end.
                    expandArrow.animate().rotation(expandArrow.getRotation() + 180f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            expand[0] = true;
                            expandArrow.setTag(((Integer) expandArrow.getTag()) == R.drawable.down_arrow ? R.drawable.up_arrow : R.drawable.down_arrow);
                        }
                    });
                }
            }
        });

        // For each ProfessionalPostalAddresses in the array ProfessionalPostalAddresses
        for (Contact.ProfessionalPostalAddresses professionalPostalAddressesArrayElement : professionalPostalAddresses) {
            // The null check must come before the switch, which would throw on a null string.
            // Entries of the "defaultNoSubPostalAddress" type are left out entirely.
            if (professionalPostalAddressesArrayElement.type == null || professionalPostalAddressesArrayElement.type.equals("defaultNoSubPostalAddress")) {
                continue;
            }

            StringBuilder addressStringBuilder = new StringBuilder();

            View item_profile_address = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_address_list_item, mContainer, false);
            TextView nameText = item_profile_address.findViewById(R.id.full_address);

            // The three known types map to localized headings. Any other type is shown exactly as
            // received.
            switch (professionalPostalAddressesArrayElement.type) {
                case "billing":
                    addressStringBuilder.append(getText(R.string.fragment_profile_billing_address));
                    break;
                case "postal":
                    addressStringBuilder.append(getText(R.string.fragment_profile_postal_address));
                    break;
                case "visiting":
                    addressStringBuilder.append(getText(R.string.fragment_profile_visiting_address));
                    break;
                default:
                    addressStringBuilder.append(professionalPostalAddressesArrayElement.type);
                    break;
            }

            // A name adds " :" and then starts a new line. Each later non-null field goes on its
            // own line using the system line separator. For example, type postal with name N and
            // city C gives "<postal heading> :", then "N", then "C". Without a name, the first
            // field follows the heading on a new line with no colon.
            if (professionalPostalAddressesArrayElement.name != null) {
                addressStringBuilder.append(" :");
                addressStringBuilder.append(System.getProperty("line.separator"));
                addressStringBuilder.append(professionalPostalAddressesArrayElement.name);
            }
            if (professionalPostalAddressesArrayElement.address1 != null) {
                addressStringBuilder.append(System.getProperty("line.separator"));
                addressStringBuilder.append(professionalPostalAddressesArrayElement.address1);
            }
            if (professionalPostalAddressesArrayElement.district != null) {
                addressStringBuilder.append(System.getProperty("line.separator"));
                addressStringBuilder.append(professionalPostalAddressesArrayElement.district);
            }
            if (professionalPostalAddressesArrayElement.zip != null) {
                addressStringBuilder.append(System.getProperty("line.separator"));
                addressStringBuilder.append(professionalPostalAddressesArrayElement.zip);
            }
            if (professionalPostalAddressesArrayElement.city != null) {
                addressStringBuilder.append(System.getProperty("line.separator"));
                addressStringBuilder.append(professionalPostalAddressesArrayElement.city);
            }
            if (professionalPostalAddressesArrayElement.country != null) {
                addressStringBuilder.append(System.getProperty("line.separator"));
                addressStringBuilder.append(professionalPostalAddressesArrayElement.country);
            }

            // The builder is passed directly to setText as a CharSequence.
            nameText.setText(addressStringBuilder);

            messagesListParent.addView(item_profile_address);
        }

        return item;
    }

    /**
     * Resolves a string through the current view's context. It returns empty text when no view
     * exists, so any label built after the view is destroyed comes out blank.
     */
    private String getLabel(int resId) {
        String labelString;
        View view = getView();
        if (view == null) {
            return "";
        }
        Context c = view.getContext();
        labelString = c.getString(resId);
        return labelString;
    }
}
