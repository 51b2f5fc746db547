/*
 * Hosts three ContactsFragment pages (favorites, VIP, all) in a ViewPager linked to a TabLayout,
 * plus a search field. Selecting a tab clears the page being left and calls fetch, which asks
 * Contacts for that tab's list. Results come back through updateContactList, which drops any
 * response whose typeRequest does not match the current tab and routes the rest to a refresh in
 * place, a full update or the empty message. Search text is debounced by an 800 ms Timer before
 * ContactsActivity.searchQuery is called, and the keyboard search action sends the query at once.
 * EventBus registration in onStart and onStop is conditional, and onStop also stops realtime
 * updates.
 */
package com.galvevik.vera.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.utils.AnnotationUtils;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;
import com.google.android.material.tabs.TabLayout;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * This fragment contains a Tabview with a ViewPager
 */
public class ContactsPagerFragment extends Fragment {

    /**
     * Tab positions. They must match the order in which the tabs are added and the cases in
     * PageAdapter.getItem.
     */
    public static final int POS_FAVORITES = 0;
    public static final int POS_VIP = 1;
    public static final int POS_ALL = 2;

    private PageAdapter pageAdapter;
    public ViewPager viewPager;
    private final long SEARCH_QUERY_TIMER = 800; // 800 milliseconds
    /**
     * Debounce timer shared by the text watcher, the clear button and the keyboard search action.
     * It is always cancelled before being replaced.
     */
    private Timer timer = null;
    Button edit_text_x;
    EditText mFilterText;
    Button informationButton;

    /**
     * Last raw text typed in the search field. getQuery returns it lowercased.
     */
    private String savedQueryText = "";

    public ContactsPagerFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts_pager, container, false);
        timer = new Timer();
        edit_text_x = view.findViewById(R.id.edit_text_x);
        mFilterText = view.findViewById(R.id.search_field);
        informationButton = view.findViewById(R.id.information_button);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.contact_filter_favorite_text));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.contact_filter_vip_text));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.contact_filter_all_text));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = view.findViewById(R.id.pager);
        pageAdapter = new PageAdapter(getFragmentManager());
        viewPager.setAdapter(pageAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // With three pages, a limit of 3 keeps every page attached, so switching tabs never
        // destroys a ContactsFragment or removes it from registeredFragments.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(POS_FAVORITES);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Runs after setCurrentItem so fetch reads the newly selected position.
                fetch();
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
                // getItem returns the cached instance for that tab, so this clears the page being
                // left and it loads fresh data when the user returns.
                ContactsFragment contactsFragment =
                        (ContactsFragment) pageAdapter.getItem(tab.getPosition());
                contactsFragment.clearAdapter();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        initUi();
        initInformationButtonListener();

        return view;
    }

    private void initUi() {

        edit_text_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires afterTextChanged, which schedules a search. The
                // cancelTimer call that follows cancels it, so clearing the field does not search.
                // This order must be kept.
                mFilterText.setText("");
                mFilterText.clearFocus();
                cancelTimer();
                Ui.hideSoftKeyboard(mFilterText);
            }
        });

        mFilterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each keystroke cancels the previous timer. For example, typing "ann" quickly
                // produces one search, 800 ms after the last "n".
                cancelTimer();
                timer = new Timer();
                savedQueryText = editable.toString();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread. The activity may already be gone by then,
                        // hence the null check.
                        ContactsActivity activity = getMyActivity();
                        if (activity != null) {
                            activity.searchQuery(getQuery());
                        }
                    }
                }, SEARCH_QUERY_TIMER);
            }
        });

        mFilterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                switch (i) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        ContactsActivity activity = getMyActivity();
                        if (activity != null) {
                            // Searches at once only when text has been typed. The action is
                            // consumed either way.
                            if (!TextUtils.isEmpty(savedQueryText)) {
                                cancelTimer();
                                activity.searchQuery(getQuery());
                            }
                        }
                        return true;
                    default:

                        break;
                }
                return false; // pass on to other listeners.
            }
        });

        mFilterText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                ContactsActivity activity = getMyActivity();
                if (activity == null) {
                    return;
                }
                // Gaining focus expands the search and runs the current query immediately. Losing
                // focus collapses it and hides the clear button.
                if (b) {
                    edit_text_x.setVisibility(View.VISIBLE);
                    activity.searchActionExpand();
                    activity.searchQuery(getQuery());
                } else {
                    edit_text_x.setVisibility(View.GONE);
                    activity.searchActionCollapse();
                }
            }
        });
    }

    private ContactsActivity getMyActivity() {
        return (ContactsActivity) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is conditional because EventBus throws when a class has no subscriber
        // methods. onStop uses the same check so register and unregister stay paired.
        if (AnnotationUtils.isAnnotationPresent(this, Subscribe.class)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the tab fetch while the search field has focus, so returning to the screen does
        // not reset an active search.
        if (!mFilterText.hasFocus()) {
            fetch();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelTimer();
        if (getActivity() != null) {
            // Stops the realtime updates that ContactsFragment turns on for visible ranges.
            Contacts.stopRealtime(getActivity());
        }

        if (AnnotationUtils.isAnnotationPresent(this, Subscribe.class)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public String getQuery() {
        Logger.in(savedQueryText);
        // Lowercases with the default locale, matching the case handling in
        // ContactsFragment.setSearchText.
        return savedQueryText.toLowerCase(Locale.getDefault());
    }

    public void getSearchFocus() {
        mFilterText.requestFocus();
    }

    public void initInformationButtonListener() {
        // The dialog text is built once, when the listener is set up.
        final String message = getResources().getString(R.string.contact_filter_favorite_text)
                + "\n\n"
                + getResources().getString(R.string.information_contact_favorites)
                + "\n\n"
                + getResources().getString(R.string.contact_filter_vip_text)
                + "\n\n"
                + getResources().getString(R.string.information_contact_vip);

        informationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create().show();
                FirebaseHandler.logAnalytics(getActivity(), "information_contacts");
            }
        });
    }

    /**
     * Favorites and VIP are always cleared and fetched again. The all tab does a full fetch only
     * when its list is empty, otherwise it re-requests without clearing, which keeps the scroll
     * position.
     */
    public void fetch() {
        int currentPage = viewPager.getCurrentItem();
        ContactsFragment contactsFragment =
                (ContactsFragment) pageAdapter.getRegisteredFragment(currentPage);
        switch (currentPage) {
            case POS_FAVORITES: {
                contactsFragment.clearAdapter();
                FirebaseHandler.logAnalytics(getContext(), "contacts_list_favorites_view");
                Contacts.fetchFavorites(getContext());
                break;
            }
            case POS_VIP: {
                contactsFragment.clearAdapter();
                FirebaseHandler.logAnalytics(getContext(), "contacts_list_vip_view");
                Contacts.fetchVip(getContext());
                break;
            }
            case POS_ALL: {
                if (!contactsFragment.hasItem()) {
                    contactsFragment.clearAdapter();
                    FirebaseHandler.logAnalytics(getContext(), "contacts_list_all_view");
                    Contacts.fetchAll(getContext());
                } else {
                    refreshCurrentFragment();
                }
                break;
            }
        }
    }

    public void setLastRealTimeActive(Contacts.EventRealtimeActive event) {
        ContactsFragment currentFragment = getCurrentFragment();
        if (currentFragment == null) {
            Logger.w("Unexpected fragment null !");
            return;
        }
        currentFragment.setLastRealTimeActive(event);
    }

    /**
     * Re-requests the current tab's list without clearing its adapter.
     */
    public void refreshCurrentFragment() {
        if (getCurrentFragment() == null) {
            Logger.w("Unexpected fragment null !");
            return;
        }
        int currentPage = viewPager.getCurrentItem();
        switch (currentPage) {
            case POS_FAVORITES: {
                Contacts.fetchFavorites(getContext());
                break;
            }
            case POS_VIP: {
                Contacts.fetchVip(getContext());
                break;
            }
            case POS_ALL: {
                Contacts.fetchAll(getContext());
                break;
            }
        }
    }

    public void updateContactList(Contacts contacts) {

        int currentPage = viewPager.getCurrentItem();
        ContactsFragment currentFragment = getCurrentFragment();
        if (currentFragment == null) {
            Logger.w("Unexpected fragment is null !");
            return;
        }

        // Only accept contacts whose request type matches the current tab
        boolean valid = false;
        int resEmptyId = -1;
        switch (currentPage) {
            case POS_FAVORITES: {
                valid = contacts.typeRequest == 1;
                resEmptyId = R.string.favorites_empty;
                break;
            }
            case POS_VIP: {
                valid = contacts.typeRequest == 2;
                resEmptyId = R.string.vip_empty;
                break;
            }
            case POS_ALL: {
                // resEmptyId stays -1 here, so an empty all-contacts result keeps the fragment's
                // current message text.
                valid = contacts.typeRequest == 0;
                break;
            }
        }

        if (valid) {
            if (contacts.count == 0) {
                currentFragment.showEmptyListMessage(contacts.count, resEmptyId);
            } else {
                // A refresh replaces the matching rows in place and keeps the scroll position.
                // Anything else goes through the normal replace-or-append update.
                if (contacts.isRefresh) {
                    currentFragment.refreshContacts(contacts);
                } else {
                    currentFragment.updateContactList(contacts);
                }
            }
        }
    }

    public ContactsFragment getCurrentFragment() {
        return (ContactsFragment) pageAdapter.getRegisteredFragment(viewPager.getCurrentItem());
    }

    /**
     * PageAdapter has three different fragments to load, one for each tab.
     */
    public class PageAdapter extends FragmentStatePagerAdapter {

        /**
         * Fixed at three, one page per tab.
         */
        private int numOfTabs = 3;

        SparseArray<Fragment> registeredFragments =
                new SparseArray<Fragment>();

        /**
         * One cached instance per tab, so getItem returns the same fragment every time it is
         * asked. registeredFragments tracks which of them are currently attached.
         */
        private ContactsFragment favoriteFragment = null;
        private ContactsFragment vipFragment = null;
        private ContactsFragment allFragment = null;

        PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case POS_FAVORITES: {
                    if (favoriteFragment == null) {
                        favoriteFragment = new ContactsFragment();
                    }
                    registeredFragments.put(position, favoriteFragment);
                    return favoriteFragment;
                }
                case POS_VIP: {
                    if (vipFragment == null) {
                        vipFragment = new ContactsFragment();
                    }
                    registeredFragments.put(position, vipFragment);
                    return vipFragment;
                }
                case POS_ALL: {
                    if (allFragment == null) {
                        allFragment = new ContactsFragment();
                    }
                    registeredFragments.put(position, allFragment);
                    return allFragment;
                }
                default:
                    break;
            }
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Keeps registeredFragments limited to attached pages. getRegisteredFragment falls
            // back to getItem for the others.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Parcelable saveState() { return null; }

        /**
         * The fallback to getItem also puts the fragment back into registeredFragments, so it can
         * never return null for positions 0 to 2.
         */
        private Fragment getRegisteredFragment(int position) {
            Fragment fragment = registeredFragments.get(position);
            if (fragment == null) {
                fragment = getItem(position);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return numOfTabs;
        }
    }
}
