/*
 * Hosts the contacts screen: a tabbed pager fragment for browsing and a search fragment that is
 * swapped in while search is expanded, both found again by tag through the fragment manager.
 * Contact results arrive as EventBus events on the main thread. They go to the search fragment
 * when it exists and otherwise to the pager. When opened with the pick-contact flag set in its
 * extras, the screen keeps those extras in pickableBundle and forwards them to the bottom bar, the
 * toolbar title, the dial screen and the contact details screen, dropping them once the referenced
 * call is gone. previousQuery removes duplicate searches and lets onResume replay the last one.
 */
package com.galvevik.vera.ui.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.LocalContactsFinderService;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.core.models.mtrx.MtrxRooms;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.galvevik.vera.ui.data.CallContactShower;
import com.galvevik.vera.ui.data.ContactShower;
import com.galvevik.vera.ui.fragments.ContactsFragment;
import com.galvevik.vera.ui.fragments.ContactsPagerFragment;
import com.galvevik.vera.ui.views.AppBottomView;
import com.galvevik.vera.ui.views.CallDialog;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.LifeCycleFactory;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactsActivity extends BaseActivity {
    /**
     * Tag under which showPagerFragment adds the pager and getContactsPagerFragment looks it up
     * again; both must use the same value.
     */
    private static String LIST_FRAGMENT_TAG = "list";
    /**
     * Tag used by searchActionExpand to add the search fragment and by getSearchContactsFragment
     * to find it.
     */
    private static String SEARCH_CONTACTS_FRAGMENT_TAG = "search";

    /**
     * Created only when READ_CONTACTS is already granted in onCreate, so it stays null otherwise
     * and any user must check for null.
     */
    public LocalContactsFinderService mLocalContactsFinder;

    /**
     * Extra keys and action values are shared with DialActivity, which reads the same keys;
     * PICKABLE_CONTACT_TAG holds the boolean that marks a pick flow and PICKABLE_CALLID_TAG the ID
     * of the call the flow acts on.
     */
    public static final String PICKABLE_ACTION_TAG = "PICKABLE_ACTION";
    public static final String PICKABLE_ACTION_NEW_CALL = "new_call";
    public static final String PICKABLE_ACTION_REDIRECT = "redirect";
    public static final String PICKABLE_ACTION_ADD_PARTY = "addParty";
    public static final String PICKABLE_CONTACT_TAG = "PICKABLE_CONTACT";
    public static final String PICKABLE_DISPLAY_TAG = "PICKABLE_DATA";
    public static final String PICKABLE_CALLID_TAG = "PICKABLE_CALLID";
    public static final String CONTACT_URI_TAG = "CONTACT_URI";

    /**
     * Non-null only during a pick flow; checkPickableBundle and onDestroy set it back to null, and
     * setTitle picks its branch from it.
     */
    public Bundle pickableBundle = null;
    /**
     * Last query sent to the search; searchQuery skips a fetch when the new query equals it, and
     * searchActionExpand resets it so any first non-empty query fetches.
     */
    private String previousQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setupToolBarBackArrowVisible(this, false);

        if (ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            mLocalContactsFinder = new LocalContactsFinderService();
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If we come here from a CALL flow
            pickableBundle = extras;
            // Extras without the flag set to true are not treated as a pick flow, and the bottom
            // view then receives null.
            if (!pickableBundle.getBoolean(PICKABLE_CONTACT_TAG, false)) pickableBundle = null;

            AppBottomView mAppBottomView = findViewById(R.id.contact_bottom_view);
            mAppBottomView.setPickableBundle(pickableBundle);
        }

        // Must run after pickableBundle is settled, because showPagerFragment calls setTitle,
        // which reads it to choose between the plain title and the action title.
        showPagerFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes the user profile every time the screen becomes visible, not only on creation.
        UserProfile.fetch(this, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(previousQuery)) {
            // previousQuery is cleared before replaying, otherwise searchQuery would see the same
            // string and skip the fetch; e.g. "ann" is saved, previousQuery becomes "", and
            // searchQuery("ann") then fetches again.
            String query = previousQuery;
            previousQuery = "";
            searchQuery(query);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The pager is added with an asynchronous commit, so it can still be missing when the menu
        // is first built.
        if (getContactsPagerFragment() != null) {
            setTitle(R.string.title_fragment_contacts);
            // A non-empty query in the pager means search was in use, so focus goes back to the
            // search field.
            if (!TextUtils.isEmpty(getContactsPagerFragment().getQuery())) {
                getContactsPagerFragment().getSearchFocus();
            }
        }

        return true;
    }

    private ContactsPagerFragment getContactsPagerFragment() {
        return (ContactsPagerFragment) getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT_TAG);
    }

    public ContactsFragment getSearchContactsFragment() {
        return (ContactsFragment) getSupportFragmentManager().findFragmentByTag(SEARCH_CONTACTS_FRAGMENT_TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pickableBundle = null;
    }

    public void searchQuery(String query) {
        Logger.d("Ask for a search " + query + " / " + previousQuery);
        ContactsFragment listFragment = getSearchContactsFragment();
        // Without the search fragment the query is dropped and previousQuery is left unchanged.
        if (listFragment == null) {
            return;
        }
        // The comparison and update of previousQuery happen inside the posted runnable, so they
        // run on the UI thread together with the fragment calls.
        Ui.runOnUiThread(getBaseContext(), new Runnable() {
            @Override
            public void run() {
                // An empty query records "" as the previous query and shows the no-result message
                // instead of fetching; a non-empty query equal to previousQuery does nothing, so
                // repeating the same text does not fetch twice.
                if (TextUtils.isEmpty(query)) {
                    listFragment.clearAdapter();
                    // edge case, empty and not previous query empty, query can be empty and user rotate and query is empty.
                    previousQuery = query;
                    listFragment.showNoResultMessage();
                } else if (!previousQuery.equals(query)) {
                    listFragment.clearAdapter();
                    previousQuery = query;
                    // The list was cleared just before, so entries from the previous query are not
                    // mixed with the new fetch.
                    Contacts.fetchSearch(getBaseContext(), query);
                }
            }
        });
    }

    public void searchActionExpand() {
        // Skips the fragment transaction when the app is in the background or the activity is
        // going away, since commitNow is not allowed once state has been saved.
        if (LifeCycleFactory.isAppBackground() || this.isFinishing() || this.isDestroyed()) {
            return;
        }
        // Reset so the first query of this search session is fetched even if it matches the last
        // one.
        previousQuery = "";
        findViewById(R.id.tab_layout).setVisibility(View.GONE);
        findViewById(R.id.pager).setVisibility(View.GONE);
        findViewById(R.id.content_fragment_search).setVisibility(View.VISIBLE);
        if (getSearchContactsFragment() == null) {
            ContactsFragment fragment = new ContactsFragment();
            // commitNow rather than commit, so the fragment can be found by tag at once;
            // searchQuery returns early while getSearchContactsFragment is null.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_fragment_search, fragment, SEARCH_CONTACTS_FRAGMENT_TAG)
                    .commitNow();
        }
        Ui.showSoftKeyboard(this);
    }

    public void searchActionCollapse() {
        ContactsFragment listFragment = getSearchContactsFragment();
        // The fragment is removed only when resumed; otherwise it stays attached and only its
        // container is hidden below.
        if (listFragment != null && listFragment.isResumed()) {
            getSupportFragmentManager().beginTransaction().remove(listFragment).commit();
        }
        findViewById(R.id.content_fragment_search).setVisibility(View.GONE);
        findViewById(R.id.tab_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.pager).setVisibility(View.VISIBLE);
        View mView = findViewById(R.id.pager);
        if (mView != null) {
            Ui.hideSoftKeyboard(mView);
        }
        ContactsPagerFragment fragment = getContactsPagerFragment();
        if (fragment != null) {
            // Reloads the visible page after returning from search.
            fragment.refreshCurrentFragment();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Contacts event) {
        ContactsFragment listFragment = getSearchContactsFragment();
        // A failed fetch empties the search list and shows no-result there; the pager is left
        // untouched.
        if (event.failedFetch) {
            if (listFragment != null) {
                listFragment.clearAdapter();
                listFragment.showNoResultMessage();
            }
            Logger.d("Contacts fetch failed!");
        } else {
            // Check if this is a search request or a fetch request and if the fragments are not cleared yet.
            if (listFragment != null) {
                // With a search fragment present, a refresh that has entries updates the list in
                // place, and requests of type 3 fill the search list (no-result when count is 0).
                // Anything else goes to the pager; e.g. isRefresh with count 0 falls through to
                // the type check.
                if (event.isRefresh && event.count > 0) {
                    listFragment.refreshContacts(event);
                } else if (event.typeRequest == 3) {
                    if (event.count == 0) {
                        listFragment.showNoResultMessage();
                    } else listFragment.updateContactList(event);
                    // The search text is set again from the pager's query, or to empty when the
                    // pager cannot be found.
                    listFragment.setSearchText(getContactsPagerFragment() == null ? "" : getContactsPagerFragment().getQuery());
                } else {
                    sendContactsToPager(event);
                }
            } else {
                sendContactsToPager(event);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Contacts.EventRealtimeActive event) {
        ContactsFragment listFragment = getSearchContactsFragment();
        // Only one fragment gets the realtime-active state: the search fragment while it exists,
        // else the pager.
        if (listFragment != null) {
            listFragment.setLastRealTimeActive(event);
        } else {
            ContactsPagerFragment fragment = getContactsPagerFragment();
            if (fragment != null) {
                fragment.setLastRealTimeActive(event);
            }
        }
    }

    private void sendContactsToPager(Contacts event) {
        ContactsPagerFragment contactsFragment = getContactsPagerFragment();
        if (contactsFragment != null) {
            contactsFragment.updateContactList(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final LocalContactsFinderService.LocalContactsList localContacts) {
        Logger.d("RCV localContacts " + localContacts.size());
        ContactsFragment listFragment = getSearchContactsFragment();
        if (listFragment != null) {
            // The no-result message appears only when the local list is empty and the fragment
            // holds no items yet, so results already shown stay visible; local contacts are
            // ignored while search is closed.
            if (localContacts.size() == 0 && !listFragment.hasItem()) {
                listFragment.showNoResultMessage();
            } else {
                listFragment.addLocalContacts(localContacts);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final VeraFirebaseMessagingService.ContactsUpdatedMessage message) {
        ContactsFragment listFragment = null;
        // The list to refresh is the search fragment if present, otherwise the pager's current
        // page.
        if (getSearchContactsFragment() != null) {
            listFragment = getSearchContactsFragment();
        } else if (getContactsPagerFragment() != null) {
            listFragment = getContactsPagerFragment().getCurrentFragment();
        }
        if (listFragment != null) {
            Contacts contacts = listFragment.getCurrentContacts();
            if (contacts == null) {
                // never ever
                Logger.w("WT? contacts should never be null");
                return;
            }
            // Refresh is driven by the fragment's current contacts and its last realtime-active
            // state.
            Contacts.getRefresh(this, contacts, listFragment.getLastRealtimeActive());
        }
    }

    // Called when an item is clicked
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ContactShower.ShowDetailContactMessage event) {
        // Delivered on a background thread, and only builds extras and starts navigation. During a
        // pick flow the key is written into pickableBundle itself, so the flow's action and call
        // ID reach the details screen with the contact; a URI takes precedence over a contact
        // object.
        if (event.uriContact != null) {
            // if this screen is here to pick a user/contact - middle of several flows
            Bundle extras = pickableBundle != null ? pickableBundle : new Bundle();
            extras.putString(CONTACT_URI_TAG, event.uriContact);
            NavigateTo.contactDetailsActivity(this, extras);
        } else if (event.contact != null) {
            // Just navigate to the detail page
            Bundle extras = pickableBundle != null ? pickableBundle : new Bundle();
            // The contact object goes under a literal key, not one of the constants above.
            extras.putSerializable("contactsData", event.contact);
            NavigateTo.contactDetailsActivity(this, extras);
        } else {
            Logger.w("Show detail contact. no uri, no contact object. Unexpected");
        }
    }

    private void showPagerFragment() {
        // replace with commit runs asynchronously, so getContactsPagerFragment may return null
        // until the transaction executes; callers check for null.
        ContactsPagerFragment fragment = new ContactsPagerFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.contentFragment, fragment, LIST_FRAGMENT_TAG)
                .commit();
        setTitle(R.string.title_fragment_contacts);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ContactsFragment listFragment = getSearchContactsFragment();
        // Permission results are acted on only while the search fragment exists.
        if (listFragment == null) {
            Logger.i("No fragment defined. ignore request permissions.");
            return;
        }
        // Only this request code is handled; for each granted READ_CONTACTS entry the pager's
        // query is pushed into the search fragment again, reading permissions and grantResults at
        // the same index.
        if (requestCode == 5470) {
            for (int i = 0, len = permissions.length; i < len; i++) {
                if (Manifest.permission.READ_CONTACTS.equals(permissions[i])) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        listFragment.setSearchText(getContactsPagerFragment() == null ? "" : getContactsPagerFragment().getQuery());
                    }
                }
            }
        }
    }

    public void onDialClicked(View view) {
        // pickableBundle, null outside a pick flow, is passed on so the dial screen continues the
        // same flow.
        NavigateTo.dialActivity(this, pickableBundle);
    }

    /**
     * Takes the title to show if the flow has ended; does nothing when there is no flow or
     * CallState still knows the call.
     */
    public void checkPickableBundle(int titleActionRes) {
        // clear pickableBundle in case the call has ended.
        if (pickableBundle != null) {
            String callID = pickableBundle.getString(PICKABLE_CALLID_TAG);
            Call call = CallState.initialize().getCall(callID);
            if (call == null) {
                // the call has ended, clear bundle
                pickableBundle = null;
                // Then force title as the bundle is null.
                setTitle(titleActionRes);
            }
        }
    }

    @Override
    public void setTitle(int titleRes) {
        // Without a pick flow the plain label is shown and label_action is hidden when the layout
        // has it; with one, the title text goes to Ui.setToolbarTitleAction together with the
        // bundle.
        if (pickableBundle == null) {
            if (findViewById(R.id.label_action) != null) {
                findViewById(R.id.label_action).setVisibility(View.GONE);
            }
            findViewById(R.id.label).setVisibility(View.VISIBLE);
            Ui.setToolbarTitle(this, titleRes);
        } else {
            String title = getResources().getString(titleRes);
            Ui.setToolbarTitleAction(this, pickableBundle, title);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final CallContactShower.ShowCallDialogMessage event) {
        CallDialog.showCallDialog(this, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final CallContactShower.HideCallDialogMessage event) {
        CallDialog.hide();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MtrxRooms.NewRoomCreated event) {
        Logger.d("RCV NewRoomCreated");
        // The progress popup is hidden before either outcome is handled.
        PopupLoadInProgress.hide();
        if (event.hasError) {
            Logger.d("room cannot be created.");
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.ERROR);
        } else {
            NavigateTo.roomMessagesActivity(this, event.roomId);
        }
    }
}
