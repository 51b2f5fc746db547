/*
 * Backs a RecyclerView of contacts. It holds the rows in mValues and fills them from server pages,
 * from device contacts, or from a paged range of placeholders. It binds each row to one item
 * layout showing name, presence, photo and a call button. Each loading method replaces or extends
 * mValues, reports a count to the UpdatingRangeRecyclerViewScrollListener and refreshes the whole
 * list. ViewHolder.bind reads mValues, mCallsOngoing and searchText at bind time, so changes to
 * the query or to the calls show only after a refresh. Row and call button clicks post EventBus
 * messages or start calls, depending on whether the hosting ContactsActivity carries a pickable
 * bundle.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.ui.data.CallContactShower;
import com.galvevik.vera.ui.data.ContactShower;
import com.galvevik.vera.ui.views.ProfileStateImageView;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ContactRecyclerViewAdapter extends RecyclerView.Adapter<ContactRecyclerViewAdapter.ViewHolder> {

    /**
     * Calls in progress, copied by setCallOngoing. It stays null until a non-null list arrives,
     * and the null checks in bind and in the call button click treat null as no call in progress.
     */
    private List<Call> mCallsOngoing = null;
    /**
     * External ids of imported contacts, collected from server pages. addLocalContacts drops any
     * device contact whose externalID appears here, so the same person is not listed twice.
     */
    List<String> ids = new ArrayList<>();
    /**
     * Rows in display order. getItemCount, bind and getItemId all index into this list, and the
     * public getters hand out copies of it.
     */
    private List<Contact> mValues = new ArrayList<>();
    /**
     * Local contacts appended after the server range in paged mode. setContent empties it, and it
     * is the only method here that touches it, so the rebuild in addContentToRange appends none.
     */
    private List<Contact> mLocalContacts = new ArrayList<>();
    /**
     * Raw search query, split on single spaces when highlighting. It is read at bind time.
     */
    private String searchText;

    /**
     * Replaces all rows with one server page and rebuilds ids from that page. A null items array
     * leaves the list, ids and the listener untouched. Example: a page of 3 contacts with 1
     * imported gives 3 rows, 1 id and onLoadingDone(3).
     */
    public void setContacts(Contacts contacts) {
        if (contacts.items != null) {
            mValues = new ArrayList<>();
            mValues.addAll(Arrays.asList(contacts.items));
            // ids is cleared because the list it describes is being replaced.
            ids.clear();
            for (Contact contact : contacts.items) {
                if(contact.isLocalContactImported()){
                    ids.add(contact.privateInfo.externalID);
                }
            }
            mListener.onLoadingDone(contacts.items.length);

            notifyDataSetChanged();
        }
    }


    /**
     * Appends a further server page only while the list holds no more than contacts.count rows.
     * ids is extended, not cleared, and the listener receives the accumulated size. Example: 20
     * rows held with count 45 and a page of 20 gives 40 rows and onLoadingDone(40). Once 46 or
     * more rows are held, further pages are ignored.
     */
    public void addContacts(Contacts contacts) {
        if (mValues == null) {
            mValues = new ArrayList<>();

        }
        if (contacts.items != null && mValues.size() <= contacts.count) {
            mValues.addAll(Arrays.asList(contacts.items));
            for (Contact contact : contacts.items) {
                if(contact.isLocalContactImported()){
                    ids.add(contact.privateInfo.externalID);
                }
            }
            mListener.onLoadingDone(mValues.size());
            notifyDataSetChanged();
        }
    }


    /**
     * Appends device contacts. When rows already exist, it first skips any contact whose
     * externalID is in ids. It removes those entries from the caller's list through its iterator,
     * so the ArrayList passed in is changed too. onLoadingDone receives the total size even when
     * nothing was added.
     */
    public void addLocalContacts(ArrayList<Contact> contacts) {
        if (mValues == null) {
            mValues = new ArrayList<>();
        }
        // With no rows yet, the local contacts are taken as they are and no filtering against ids
        // happens.
        if (mValues.size()==0) {
            mValues.addAll(contacts);
        } else {

            Iterator<Contact> it = contacts.iterator();

            while (it.hasNext())

            {
                Contact contact = it.next();
                if(contact.privateInfo!=null&&contact.privateInfo.externalID!=null){
                    // This is a linear lookup, so the cost per local contact grows with the size
                    // of ids.
                    int index=ids.indexOf(contact.privateInfo.externalID);
                    if(index!=-1){
                        // Removal goes through the iterator so the loop stays valid while the list
                        // shrinks. A plain remove on the list would throw
                        // ConcurrentModificationException at the next step.
                        it.remove();
                    }
                }
            }
            mValues.addAll(contacts);



        }
        mListener.onLoadingDone(mValues.size());
        notifyDataSetChanged();
    }


    /**
     * Returns a new list holding the same Contact objects. Changing this list leaves the rows
     * alone, but changing one of its Contacts does not.
     */
    public List<Contact> getmValues() {
        return new ArrayList<>(mValues);
    }

    /**
     * Replaces the rows with a copy of contactList, with null becoming empty. It does not notify,
     * so the caller must trigger a refresh. ids is left as it was.
     */
    public void setmValues(List<Contact> contactList) {
        if (contactList == null) {
            mValues = new ArrayList<>(0);
        } else {
            mValues = new ArrayList<>(contactList);
        }
    }

    /**
     * Empties the rows, calls reset on the scroll listener and refreshes. ids and mLocalContacts
     * keep their content.
     */
    public void clear() {
        mValues.clear();
        mListener.reset();

        notifyDataSetChanged();
    }

    /**
     * Stores the query without triggering a refresh, so rows keep their old highlighting until
     * they are rebound.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * Clearing mLocalContacts before filling makes the expected size equal the total count, so
     * addContentToRange keeps the freshly built placeholders instead of rebuilding them.
     */
    public void setContent(Contacts contacts) {

        // Example: count 50 gives 50 slots holding the shared placeholder Contact, before the
        // first page is written into slots 0 onward.
        initContent(contacts.count);
        mLocalContacts.clear();
        addContentToRange(contacts, 0);
    }

    /**
     * Every slot refers to the same empty Contact instance, so a row that is not loaded yet binds
     * that object's fields. number 0 gives an empty list, and a negative number makes nCopies
     * throw IllegalArgumentException.
     */
    private void initContent(int number) {
        Contact contact = new Contact();
        mValues = new ArrayList<>(Collections.nCopies(number, contact));
    }

    /**
     * Writes the page into slots from to from + items.length - 1, so from + items.length must not
     * exceed contacts.count, or set() throws. If the size is not exactly the total count plus local
     * contacts, the list is first rebuilt as placeholders followed by the local contacts, which
     * drops every page filled before.
     */
    public void addContentToRange(Contacts contacts, int from) {
        // Example: after setContent with count 50, the 50-row list passes this check untouched. If
        // a later page reports count 60, the list is rebuilt as 60 placeholders and the pages
        // written so far are lost.
        int sizeLocal = contacts.count + mLocalContacts.size();
        if (mValues.size() != sizeLocal) {
            initContent(contacts.count);
            for (Contact contact : mLocalContacts) {
                mValues.add(contact);
            }
        }
        if (contacts.items != null) {
            // Example: from 20 with 10 items overwrites slots 20 to 29. All other slots keep
            // placeholders or earlier pages.
            for (int i = 0; i < contacts.items.length; i++) {
                mValues.set(from + i, contacts.items[i]);
            }
        }
        // Reports the length of this page, not the total row count that addContacts reports.
        mListener.onLoadingDone(contacts.items.length);

        notifyDataSetChanged();
    }


    private UpdatingRangeRecyclerViewScrollListener mListener;

    /**
     * The listener must be non-null, because every loading method and clear call it.
     */
    public ContactRecyclerViewAdapter(UpdatingRangeRecyclerViewScrollListener listener) {
        mListener = listener;
        // The stable ids are the positions themselves (see getItemId), so an id follows a slot,
        // not a contact.
        setHasStableIds(true);
    }

    /**
     * There is a single view type. Each holder inflates the same row layout without attaching it
     * to the parent, and RecyclerView attaches it.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_contact_list_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * A null list keeps the previous calls rather than clearing them. The refresh always runs, so
     * call buttons and secure call borders are evaluated again against the new calls.
     */
    public void setCallOngoing(List<Call> list) {
        if (list != null) {
            mCallsOngoing = new ArrayList<>(list);
        }
        notifyDataSetChanged();
    }

    // Return the drawable id of the call button used for this contact. If ID == -1, the drawable of
    // the contact's telephonic state is used instead.
    private int getCallButtonDrawable(Context context) {

        // The row's context must be a ContactsActivity, or the cast throws ClassCastException. A
        // non-null pickableBundle marks pick mode.
        Bundle bundle = ((ContactsActivity) context).pickableBundle;

        int drawableId = R.drawable.call_button_style;

        if (bundle != null) {
            // A missing action maps to the empty string and falls into default. It logs a warning
            // but keeps the standard call style.
            String action = bundle.getString("PICKABLE_ACTION", "");
            switch (action) {
                case "new_call":
                    break;

                case "redirect":
                case "addParty":
                    drawableId = R.drawable.pickable_action_button_style;
                    break;

                default:
                    Logger.w("Pickable action not handled. This is unexpected.");
            }
            // In pick mode the drawable never depends on the ongoing calls.
            return drawableId;
        }

        CallsUtils.CallDisplay callDisplay = CallsUtils.getCallToHandle(mCallsOngoing);
        // Outside pick mode, the standard style is used only when both a new call and a redirect
        // are allowed. Otherwise -1 tells bind to use the contact's telephonic-state drawable.
        if (callDisplay.hasNewCallAllowed && callDisplay.hasRedirectAllowed) {
            drawableId = R.drawable.call_button_style;
        } else {
            drawableId = -1;
        }
        return drawableId;
    }


    /**
     * The holder reads the row from mValues by position and fills every view itself.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        holder.bind(position);
    }


    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Same result as getmValues, with a guard for a null list.
     */
    public List<Contact> getContactList() {
        if (mValues == null) {
            return new ArrayList<>(0);
        } else {
            return new ArrayList<>(mValues);
        }
    }


    /**
     * Caches the row's views once at creation and rebinds them for each position. mItem is the
     * contact last bound, and both click listeners read it at click time, so a click acts on
     * whatever the reused holder currently shows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mName;
        final TextView mStatusHeader; // Status header
        final TextView mNextStatusText; // Next status (Usually empty, but could contain a status)
        final ImageView mImage;
        final ImageButton mCallButton;
        final TextView mCallButtonTelephonicStateText;
        final ProfileStateImageView mProfileColor;
        final TextView mCustomStatusText;
        final TextView company;
        final TextView title;
        final ImageView mSecretIcon;
        final ImageView mStarredIcon;
        final TextView matchingsResult;
        final ImageView secure_call_button;
        Contact mItem;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            mName = (TextView) view.findViewById(R.id.name);
            mStatusHeader = (TextView) view.findViewById(R.id.status_header);
            mNextStatusText = (TextView) view.findViewById(R.id.next_status);
            mImage = (ImageView) view.findViewById(R.id.profile_image);
            mCallButton = (ImageButton) view.findViewById(R.id.call_button);
            mProfileColor = (ProfileStateImageView) view.findViewById(R.id.profile_color);
            mCustomStatusText = (TextView) view.findViewById(R.id.custom_status);
            mCallButtonTelephonicStateText = (TextView) view.findViewById(R.id.call_button_telephonic_state_text);
            company = (TextView) view.findViewById(R.id.company);
            title = (TextView) view.findViewById(R.id.title);
            mSecretIcon = (ImageView) view.findViewById(R.id.secret_icon);
            mStarredIcon = (ImageView) view.findViewById(R.id.starred);
            matchingsResult = (TextView) view.findViewById(R.id.matchings_result);
            secure_call_button = (ImageView) view.findViewById(R.id.secure_call_button);
            // Captured once at creation. The call button listener uses it to read the secure call
            // preference.
            final Context context = mView.getContext();

            //Click on Item
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time rather than at creation, because the holder is reused for
                    // other positions.
                    Contact item = mItem;

                    Ui.hideSoftKeyboard(v);

                    Logger.d("Item clicked" + item.alias);
                    // A null alias opens nothing, but the button is still blocked below.
                    if (null != item.alias) {
                        // Local contacts are sent as the object itself. Every other contact is
                        // opened through its restUri.
                        if ("LocalContact".equals(item.alias)) {
                            EventBus.getDefault().post(new ContactShower.ShowDetailContactMessage(item));
                        } else {
                            EventBus.getDefault().post(new ContactShower.ShowDetailContactMessage(item.restUri));
                        }
                    }
                    // avoid user spam and multi-click
                    Ui.blockButtonInputTemporarily(v);
                }
            });


            // Click on (Fast) CallButton
            mCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // This is the same number bind used to decide whether the button is visible.
                    // Null means the button should have been hidden.
                    String callNumber = mItem.getDefaultNumber();

                    if (callNumber == null) {
                        Logger.w("No number to call. Button should not be visible");
                        return;
                    }

                    CallsUtils.CallDisplay callDisplay = CallsUtils.getCallToHandle(mCallsOngoing);

                    // Checking if user wants to make a secure call or not
                    final boolean useTotalCryptoCheckPreferred;
                    // A secure call is considered only when no call is in progress, which matches
                    // when bind shows the secure call border.
                    if ((mCallsOngoing == null) || (mCallsOngoing.size() == 0)) {
                        useTotalCryptoCheckPreferred = Settings.getContactSecureCallPreferred(context, mItem.getDefaultNumber());
                    } else {
                        // A call is ongoing => no secure call
                        useTotalCryptoCheckPreferred = false;
                    }

                    boolean needReattach = false;

                    // Same ContactsActivity cast as in getCallButtonDrawable. A non-null bundle
                    // means a number is being picked for an existing call.
                    Bundle pickableBundle = ((ContactsActivity) mView.getContext()).pickableBundle;
                    if (pickableBundle != null) {
                        // Here, we are in pickable mode
                        CallState state = CallState.initialize();
                        // The call id comes from the bundle. If no call matches, nothing happens
                        // and the button is not blocked.
                        Call call = state.getCall(pickableBundle.getString("PICKABLE_CALLID", null));

                        if (call == null) {
                            Logger.w("Unexpected. No call to handle. ");
                            return;
                        }

                        // If I decide to call the number of the current call, I can reattach instead.
                        if (callNumber.equals(call.displayedNumber)) {
                            NavigateTo.groupCallControlActivity(mView.getContext());
                            // avoid user spam and multi-click
                            Ui.blockButtonInputTemporarily(view);
                            return;
                        }

                        String action = pickableBundle.getString("PICKABLE_ACTION", "");
                        // A missing or unknown action does nothing. None of these branches block
                        // the button.
                        switch (action) {
                            case "new_call":
                                CallsUtils.makeCall(view, callNumber, mItem, useTotalCryptoCheckPreferred);
                                break;

                            case "redirect":
                                // Cold redirect
                                CallsUtils.makeRedirect(mView, call, callNumber);
                                break;

                            case "addParty":
                                // Warm redirect (add party)
                                CallsUtils.makeAddParty(mView, call, callNumber);
                                break;

                            default:
                                break;
                        }
                    } else {
                        // We are in classic view (not pickable)
                        // If CallNumber is owned by a call already, reattach
                        if ((callDisplay.callToHandle != null) && (callDisplay.callToHandle.displayedNumber != null) &&
                                (callDisplay.callToHandle.displayedNumber.equals(mItem.getDefaultNumber()))) {
                            needReattach = true;
                        }

                        if (needReattach) {
                            NavigateTo.groupCallControlActivity(mView.getContext());

                            // avoid user spam and multi-click
                            Ui.blockButtonInputTemporarily(view);
                        } else {
                            // With both new calls and redirects allowed, the dialog gets true,
                            // true. With only redirect it gets false, true. With only new calls
                            // allowed, the call starts at once with no dialog and no button block.
                            if (callDisplay.hasNewCallAllowed && callDisplay.hasRedirectAllowed) {
                                EventBus.getDefault().post(new CallContactShower.ShowCallDialogMessage(mItem, callDisplay.callToHandle, useTotalCryptoCheckPreferred, true, true));
                                // avoid user spam and multi-click
                                Ui.blockButtonInputTemporarily(view);
                            } else if (callDisplay.hasRedirectAllowed) {
                                EventBus.getDefault().post(new CallContactShower.ShowCallDialogMessage(mItem, callDisplay.callToHandle, useTotalCryptoCheckPreferred, false, true));
                                // avoid user spam and multi-click
                                Ui.blockButtonInputTemporarily(view);
                            } else if (callDisplay.hasNewCallAllowed) {
                                CallsUtils.makeCall(view, callNumber, mItem, useTotalCryptoCheckPreferred);
                            } else {
                                Logger.w("Unexpected. should never happen. " + callDisplay);
                            }
                        }
                    }
                }
            });
        }


        /**
         * Shows the next calendar presence line unless the formatted text equals the no-events
         * string. The check therefore depends on Strings returning exactly that resource text.
         */
        private void displayNextPresenceState(Context context, Contact item) {
            String nextPresenceState = Strings.getNextPresenceStateTimeString(context, item.nextCalendarPresenceState, item.timeNextCalendarPresenceState);
            if (!nextPresenceState.equals(context.getString(R.string.text_nextPresenceState_NO_EVENTS))) {
                mNextStatusText.setText(nextPresenceState);
                mNextStatusText.setVisibility(View.VISIBLE);
            } else {
                mNextStatusText.setVisibility(View.GONE);
            }
        }

        /**
         * Called only with a non-null publicInfo. This path sets title and hides company.
         */
        private void displayContactIUser(Context context, Contact item) {
            // VIEW USER CONTACT

            String customPresenceState = item.publicInfo.customPresenceState;
            // A null custom state and an empty one both hide the line.
            if ((customPresenceState != null) && (customPresenceState.length() > 0)) {
                mCustomStatusText.setText(customPresenceState);
                mCustomStatusText.setVisibility(View.VISIBLE);
            } else {
                mCustomStatusText.setVisibility(View.GONE);
            }

            // Set color for status text
            Strings.PresenceState presenceState = Strings.getPresenceState(item.publicInfo.presenceState);
            // The same presence state drives both the header text color and the profile color
            // view.
            int statusColor = PresenceStateToColorConverter.getColorResource(context, presenceState);
            mStatusHeader.setTextColor(statusColor);
            mProfileColor.setState(presenceState);
            String statusText = Strings.getPresenceStateLabel(context, item.publicInfo.presenceState);

            // Hide status displayed if AVAILABLE
            if (presenceState.equals(Strings.PresenceState.AVAILABLE)) {
                mStatusHeader.setVisibility(View.GONE);
            } else {
                mStatusHeader.setVisibility(View.VISIBLE);
                mStatusHeader.setText(statusText);
            }

            // Falls back to the themed placeholder when there is no photo URL. Setting an image on
            // both paths stops a recycled row from keeping another contact's photo.
            if (mItem.publicInfo.urlPhoto != null) {
                Ui.setImageView(context, mImage, item.publicInfo.urlPhoto);
            } else {
                mImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_placeholder, context.getTheme()));
            }

            mSecretIcon.setVisibility(mItem.publicInfo.isHidden ? View.VISIBLE : View.GONE);
            // Company is not shown for this kind of contact. Title comes from publicInfo instead.
            company.setVisibility(View.GONE);

            // Text is set only when a title exists. The visibility line below hides any stale text
            // otherwise.
            if ((mItem.publicInfo != null) && (mItem.publicInfo.title != null)) {
                title.setText(mItem.publicInfo.title);
            }
            title.setVisibility((mItem.publicInfo == null) || (mItem.publicInfo.title == null) ? View.GONE : View.VISIBLE);
        }

        /**
         * Used for every row that is not an IUser with publicInfo, local contacts included.
         * Presence parts are hidden, and company and title come from privateInfo.
         */
        private void displayContactUserContact(Context context, Contact item) {

            if ((mItem.publicInfo != null) && (mItem.publicInfo.urlPhoto != null)) {
                Ui.setImageView(context, mImage, item.publicInfo.urlPhoto);
            } else {
                mImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_placeholder, context.getTheme()));
            }

            // Hide status => No status shown
            mProfileColor.setIsNone();
            mStatusHeader.setVisibility(View.GONE);
            // Overrides the visibility that displayNextPresenceState set earlier in bind, so
            // contacts of this kind never show a next status.
            mNextStatusText.setVisibility(View.GONE);
            mCustomStatusText.setVisibility(View.GONE);
            mSecretIcon.setVisibility(View.GONE);

            if ((mItem.privateInfo != null) && (mItem.privateInfo.company != null)) {
                company.setText(mItem.privateInfo.company);
            }
            company.setVisibility((mItem.privateInfo != null) && (mItem.privateInfo.company != null) ? View.VISIBLE : View.GONE);

            if ((mItem.privateInfo != null) && (mItem.privateInfo.title != null)) {
                title.setText(mItem.privateInfo.title);
            }
            title.setVisibility((mItem.privateInfo != null) && (mItem.privateInfo.title != null) ? View.VISIBLE : View.GONE);
        }

        /**
         * Order matters here: the next presence line is set first and may then be hidden by the
         * contact-type branch. Each view gets a visibility on every path, so a recycled row
         * carries no leftovers from its previous contact.
         */
        void bind(int position) {
            mItem = mValues.get(position);

            final Context context = mCallButton.getContext();

            final String callNumber = mItem.getDefaultNumber();

            // Display next presence state
            displayNextPresenceState(context, mItem);

            // The preference is read without regard to calls. The border additionally requires
            // that no call is in progress.
            final boolean useTotalCryptoCheckPreferred = Settings.getContactSecureCallPreferred(context, callNumber);

            // Hide secure call border if call ongoing
            // Show it if this is contact preference AND no call is ongoing
            secure_call_button.setVisibility((useTotalCryptoCheckPreferred) &&
                    ((mCallsOngoing == null) || (mCallsOngoing.size() == 0)) ? View.VISIBLE : View.GONE);

            // Only IUser contacts with publicInfo get presence details. Everything else, including
            // an IUser without publicInfo, uses the contact layout.
            if (("IUser".equals(mItem.alias)) && (mItem.publicInfo != null)) {
                displayContactIUser(context, mItem);
            } else {
                displayContactUserContact(context, mItem);
            }

            // Favorites
            mStarredIcon.setVisibility((mItem.privateInfo != null) && (mItem.privateInfo.starred) ? View.VISIBLE : View.GONE);

            if (mItem.displayName != null) {
                // Highlighting applies only when the search returned matchings. A null displayName
                // shows empty text.
                mName.setText(mItem.matchings == null ? mItem.displayName : getMatchingNameText(context, searchText, mItem.displayName));
            } else {
                mName.setText("");
            }

            // Displaying the matchings sentence below the contact display name (if there is one)
            if (mItem.matchings != null) {
                matchingsResult.setText(getMatchingResultText(context, mItem.matchings, searchText));
                matchingsResult.setVisibility(View.VISIBLE);
            } else {
                matchingsResult.setVisibility(View.GONE);
            }

            // An empty or null number hides the button and its label but keeps their space in the
            // layout.
            if (TextUtils.isEmpty(callNumber)) {
                mCallButton.setVisibility(View.INVISIBLE);
                mCallButtonTelephonicStateText.setVisibility(View.INVISIBLE);
            } else {
                // Pick the call button drawable for the current call context
                int drawableId = getCallButtonDrawable(context);
                CallsUtils.TelephonicStateProperties stateProperties = CallsUtils.getLayoutTelephonicState(mItem.alias, mItem.publicInfo);

                // Applying new drawable to the button
                mCallButton.setImageDrawable(context.getResources().getDrawable(drawableId == -1 ? stateProperties.drawableId : drawableId, context.getTheme()));

                // A tint of -1 means no tint. Otherwise the tint is applied to the drawable just
                // set.
                if (stateProperties.colorTint != -1) {
                    mCallButton.getDrawable().setColorFilter(ContextCompat.getColor(context, stateProperties.colorTint), PorterDuff.Mode.SRC_ATOP);
                }
                mCallButtonTelephonicStateText.setText(stateProperties.stringId);

                mCallButton.setVisibility(View.VISIBLE);
                mCallButtonTelephonicStateText.setVisibility(View.VISIBLE);
            }

            // Posted on every bind, so each rebind asks any open call dialog to hide.
            EventBus.getDefault().post(new CallContactShower.HideCallDialogMessage());
        }
    }

    //get spannable for matching name
    private Spannable getMatchingNameText(Context context, String sText, String sStringToModify) {
        Spannable spanFile = new SpannableString(sStringToModify);
        int color_hl = ContextCompat.getColor(context, R.color.highlight_background);
        int color_fg = ContextCompat.getColor(context, R.color.highlight_foreground);
        // A null or empty query yields no patterns, and the plain name comes back wrapped in a
        // Spannable.
        String[] patterns = TextUtils.isEmpty(sText) ? new String[0] : sText.split(" ");
        for (String pattern : patterns) {
            int st = sStringToModify.toLowerCase().indexOf(pattern.toLowerCase());
            if (st > -1) {
                int len = pattern.length();
                BackgroundColorSpan bColor = new BackgroundColorSpan(color_hl);
                spanFile.setSpan(bColor, st, st + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan fColor = new ForegroundColorSpan(color_fg);
                spanFile.setSpan(fColor, st, st + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spanFile;
    }


    // Spannable contains the displayText
    // At first we create a list of all the matchings
    // Then, we iterate in this list to highlight some words depending on the search field
    // We do that to keep track of the origin of each word and display it in the correct color
    private Spannable getMatchingResultText(Context context, Contact.Matchings matchings, String searchText) {
        // With no query an empty text is returned even when matchings exist, so bind shows a blank
        // matchings line.
        if (TextUtils.isEmpty(searchText)) {
            return new SpannableString("");
        }

        int color_hl = ContextCompat.getColor(context, R.color.highlight_background);
        int color_fg = ContextCompat.getColor(context, R.color.highlight_foreground);

        String[] words = searchText.split(" ");
        // Offset of the current pair's start within the joined text.
        int globalIndex = 0;
        List<MatchingText> pairs = new ArrayList<>();

        //create all the pairs
        if (matchings.firstName != null)
            pairs.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_firstName), matchings.firstName));
        if (matchings.lastName != null)
            pairs.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_lastName), matchings.lastName));
        if (matchings.nickName != null)
            pairs.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_nickName), matchings.nickName));
        if (matchings.title != null)
            pairs.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_title), matchings.title));
        if (matchings.label != null)
            pairs.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_label), matchings.label));
        if (matchings.addressNumber != null)
            pairs.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_addressNumber), matchings.addressNumber));
        if (matchings.ivrName != null)
            pairs.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_ivrName), matchings.ivrName));
        if (matchings.location != null)
            pairs.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_location), matchings.location));
        if (matchings.company != null)
            pairs.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_company), matchings.company));
        if (matchings.department != null)
            pairs.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_department), matchings.department));
        if (matchings.emails != null)
            pairs.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_emails), matchings.emails));
        if (matchings.workNumbers != null)
            pairs.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_workNumbers), matchings.workNumbers));
        if (matchings.homeNumbers != null)
            pairs.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_homeNumbers), matchings.homeNumbers));
        if (matchings.mobileNumbers != null)
            pairs.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_mobileNumbers), matchings.mobileNumbers));
        if (matchings.websites != null)
            pairs.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_websites), matchings.websites));
        // Arrays become one comma-separated value. Empty arrays add no line at all.
        if ((matchings.tagNames != null) && (matchings.tagNames.length > 0)) {
            String label = formatMatchingLabel(context, R.string.search_matching_tagNames);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < matchings.tagNames.length; i++) {
                sb.append(matchings.tagNames[i]);
                if (i < matchings.tagNames.length - 1) {
                    sb.append(", ");
                }
            }
            String value = sb.toString();
            pairs.add(new MatchingText(label, value));
        }
        if ((matchings.duties != null) && (matchings.duties.length > 0)) {
            String label = formatMatchingLabel(context, R.string.search_matching_duties);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < matchings.duties.length; i++) {
                sb.append(matchings.duties[i]);
                if (i < matchings.duties.length - 1) {
                    sb.append(", ");
                }
            }
            String value = sb.toString();
            pairs.add(new MatchingText(label, value));
        }
        if ((matchings.pstnNumbers != null) && (matchings.pstnNumbers.length > 0)) {
            String label = formatMatchingLabel(context, R.string.search_matching_pstnNumbers);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < matchings.pstnNumbers.length; i++) {
                // Spaces are removed from the numbers
                sb.append(matchings.pstnNumbers[i].replace(" ", ""));
                if (i < matchings.pstnNumbers.length - 1) {
                    sb.append(", ");
                }
            }
            String value = sb.toString();
            pairs.add(new MatchingText(label, value));
        }
        if ((matchings.plmnNumbers != null) && (matchings.plmnNumbers.length > 0)) {
            String label = formatMatchingLabel(context, R.string.search_matching_plmnNumbers);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < matchings.plmnNumbers.length; i++) {
                // Spaces are removed from the numbers
                sb.append(matchings.plmnNumbers[i].replace(" ", ""));
                if (i < matchings.plmnNumbers.length - 1) {
                    sb.append(", ");
                }
            }
            String value = sb.toString();
            pairs.add(new MatchingText(label, value));
        }

        // Getting the total length of all the text and inserting it in the spannable
        StringBuilder displayText = new StringBuilder();
        for (MatchingText pair : pairs) {
            displayText.append(pair.getFullText());
        }
        // Example: a first pair "Company: Acme\n" of 14 characters, then "Title: Boss\n". A match
        // of "bo" in Boss lands at 14 + 7 + 0 = 21 in this text.
        Spannable spanValue = new SpannableString(displayText.toString());

        // We iterate on the String list and set the styles only on the second part (the actual value, not the tag of the text)
        for (MatchingText pair : pairs) {
            int indexToInsertInSpan = pair.getMatchingLabelLength();

            for (String word : words) {
                // Only the value is searched, so label text is never highlighted. Only the first
                // occurrence of each word within each pair is marked.
                int matchingIndex = pair.getMatchingText().toLowerCase().indexOf(word.toLowerCase());

                if (matchingIndex > -1) {
                    matchingIndex += globalIndex + indexToInsertInSpan;
                    int len = word.length();
                    BackgroundColorSpan bColor = new BackgroundColorSpan(color_hl);
                    spanValue.setSpan(bColor, matchingIndex, matchingIndex + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ForegroundColorSpan fColor = new ForegroundColorSpan(color_fg);
                    spanValue.setSpan(fColor, matchingIndex, matchingIndex + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // We add the whole text length to the index so our index point on the begining of the next pair
            globalIndex += pair.getFullText().length();
        }

        return spanValue;
    }

    // Format the given label with ": " on the end
    private String formatMatchingLabel(Context context, int stringId) {
        return context.getResources().getString(stringId) + ": ";
    }

    // Reusable structure for the matchings list
    public class MatchingText {

        String matchingLabel = null;
        String matchingText = null;

        MatchingText(String label, String text) {
            matchingLabel = label;
            matchingText = text;
        }

        // Getting the whole text (including the new line at the end)
        String getFullText() {
            return matchingLabel + matchingText + "\n";
        }

        /**
         * A null label counts as length 0, which keeps the value offset at the pair's start.
         */
        int getMatchingLabelLength() {
            return (matchingLabel == null ? 0 : matchingLabel.length());
        }

        String getMatchingText() {
            return matchingText;
        }
    }

    /**
     * Returning the position pairs with setHasStableIds(true). Because these ids follow slots, not
     * contacts, RecyclerView treats whatever sits at a position as the same item.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
