/*
 * Shows the community section as a pager of list pages, one per mailbox name fetched from the
 * soapbox manager, with a tab bar placed into the activity's app bar and the activity's shared
 * floating action button used to compose. onCreateView either restores the mailbox list and fetch
 * time from saved state or fetches them, and initPager then builds the adapter, tabs and button.
 * Data older than ten minutes is fetched again when the fragment is shown, and a language-change
 * event always triggers a new fetch. Visibility state from setUserVisibleHint and onHiddenChanged
 * drives whether the tab bar and button are shown.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.elnovik.LoginActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;

import io.reactivex.observers.DisposableSingleObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CommunityFragment extends BaseFragment {

    /**
     * Last value passed to setUserVisibleHint; gates the tab bar, the button and forwarding of the
     * hint to the current page.
     */
    private boolean isVisible;

    private CommunityPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProgressBar progressBar;

    private FloatingActionButton fab;

    private List<String> mailboxes;
    /**
     * Wall-clock millis of the last successful fetch, restored from saved state; hasDataExpired
     * compares against it.
     */
    private long fetchTime;

    private SoapboxManager soapboxManager;
    private MainActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so setUserVisibleHint can call hidePerspectives; stays null until attach, which the
        // visibility check guards against.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_community_main, container, false);

        soapboxManager = managersProvider.getSoapboxManager();

        viewPager = v.findViewById(R.id.view_pager);
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });
        // The tab bar is inflated into the activity's app bar rather than this fragment's layout,
        // so it outlives this view and must be removed in onDestroyView.
        AppBarLayout appBarLayout = getActivity().findViewById(R.id.appbar);
        View tabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, appBarLayout, false);
        tabLayout = (TabLayout) tabView;


        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary));
        tabLayout.setTabTextColors(ContextCompat.getColor(getActivity(), R.color.white_alpha), ContextCompat.getColor(getActivity(),R.color.white));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#FFFFFF"));

        // Add tab layout to appbar
        appBarLayout.addView(tabLayout, 1);

        progressBar = v.findViewById(R.id.progress_bar);

        // The button belongs to the activity and is shared; it starts hidden and only appears once
        // initPager or setUserVisibleHint finds an adapter and a visible fragment.
        fab = getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SoapboxManager.isAllowedToCompose()) {
                    showSoapboxOptionsFragment();
                } else {
                    // A user who is signed in anonymously without a linked social account gets a
                    // different login flow than everyone else.
                    boolean isAnonymousUserWithoutEmail = CommentsManager.isLoggedInAnonymously() && !CommentsManager.isAnonymousLinkedToSocial();
                    // Login action type: 1 = anonymous user, 2 = non-anonymous user
                    if(isAnonymousUserWithoutEmail){
                        startSignInActivity(1, true);
                    } else{
                        startSignInActivity(2, true);
                    }
                }

            }
        });

        // Restoring both values lets a recreated fragment skip the network fetch when the saved
        // data is still under ten minutes old.
        if(savedInstanceState != null) {
            mailboxes = savedInstanceState.getStringArrayList("mailbox");
            fetchTime = savedInstanceState.getLong("fetchTime",0);
        }

        if(hasDataExpired()) {
            fetchDataAsync();
        } else {
            initPager();
        }

        // Reapplies the stored hint now that the pager, tabs and button exist, since a hint
        // delivered before onCreateView could not touch views that were still null.
        setUserVisibleHint(isVisible);
        return v;
    }

    private void fetchDataAsync() {
        progressBar.setVisibility(View.VISIBLE);
        // doFinally hides the spinner after either success or error, so both paths end with it
        // gone.
        disposables.add(soapboxManager.getMailBoxes()
                .doFinally(() -> progressBar.setVisibility(View.GONE))
                .subscribeWith(new DisposableSingleObserver<List<String>>() {
            @Override
            public void onSuccess(List<String> list) {
                fetchTime =  System.currentTimeMillis();
                mailboxes = list;
                CommunityFragment.this.initPager();
            }
            @Override
            public void onError(Throwable e) {
                // The indefinite snackbar stays until the user acts; Retry calls this method
                // again, which shows the spinner and starts a fresh request.
                Snackbar.make(viewPager, R.string.error_try_again_later, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, view -> fetchDataAsync()).show();
            }
        }));
    }

    private void showSnackbar(int messageID) {
        Snackbar snackbar = Snackbar.make(viewPager, messageID, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    public void initPager() {
        // Guards the async success path, which can arrive after the fragment has been detached.
        if (!isAdded()) {
            return;
        }

        handleTabLayoutVisibility();
        if (viewPager != null) {
            pagerAdapter = new CommunityPagerAdapter(getChildFragmentManager(), mailboxes);
            showFAB();
            // The tabs are bound before the adapter is set; the TabLayout then follows the adapter
            // change and builds one tab per getPageTitle.
            tabLayout.setupWithViewPager(viewPager);
            viewPager.setAdapter(pagerAdapter);
            // In right-to-left layouts the adapter reverses positions, so selecting the last pager
            // item shows the first mailbox; with three mailboxes, item 2 maps to index 0.
            if (CommonUtilities.isRTL()) {
                viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
                TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getAdapter().getCount() - 1);
                if (tab != null) {
                    tab.select();
                }
            }
        }
    }

    public void handleTabLayoutVisibility() {
        if (tabLayout == null) {
            return;
        }
        if (isVisible) {
            // A single mailbox (or the placeholder page the adapter adds for an empty list) needs
            // no tabs, so the bar shows only for two or more.
            if (mailboxes != null && mailboxes.size() > 1) {
                tabLayout.setVisibility(View.VISIBLE);
            } else  {
                tabLayout.setVisibility(View.GONE);
            }
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Unbinding on hide and rebinding on show keeps the shared tab bar from reflecting this
        // pager while another section is on screen.
        if(!hidden) {
            handleTabLayoutVisibility();
            tabLayout.setupWithViewPager(viewPager);
            if(hasDataExpired()) {
                refresh();
            }
        } else {
            tabLayout.setupWithViewPager(null);
            tabLayout.setVisibility(View.GONE);
            UserProfileManager.getInstance(getContext()).markEngagementsAsSeen();

        }

    }

    private void refresh() {
        fetchDataAsync();
    }

    /**
     * Expired means more than 600,000 ms (ten minutes) since fetchTime, as reported by
     * millisSince.
     */
    private boolean hasDataExpired() {
        return DateTimeUtil.millisSince(fetchTime) > TimeUnit.MINUTES.toMillis(10);
    }

    public void hideFAB() {
        if (fab != null) {
            fab.hide();
        }
    }

    public void showFAB() {
        if (fab != null && isVisible) {
            fab.show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisible && viewPager != null && isAdded()) {
            // Looks up the current page through the adapter's record of created pages. Only
            // a CommunityListFragment found there receives the hint.
            Fragment fragment = pagerAdapter != null ? pagerAdapter.getFragment(viewPager.getCurrentItem()) : null;
            if(fragment instanceof CommunityListFragment) {
                fragment.setUserVisibleHint(this.isVisible);
            }
        }

        if (fab != null) {
            // Without an adapter there is no mailbox to compose into, so the button stays hidden
            // until the pager exists.
            if (isVisible && pagerAdapter != null) {
                fab.show();
            } else {
                fab.hide();
            }
        }
        handleTabLayoutVisibility();

        if(isVisible && mainActivity != null) {
            mainActivity.hidePerspectives();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
        }
        // Removing the tab bar from the activity's app bar prevents a second bar from being added
        // the next time onCreateView runs.
        if (tabLayout != null && tabLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) tabLayout.getParent()).removeView(tabLayout);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch time is saved together with the list so expiry is judged against when these
        // mailboxes were actually loaded.
        outState.putStringArrayList("mailbox", (ArrayList<String>) mailboxes);
        outState.putLong("fetchTime", fetchTime);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 7 = soapbox log-in, 6 = capture community entry
        if (requestCode == Constants.LOGIN_ACTIVITY_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                showSoapboxOptionsFragment();
            }
        } else if (requestCode == Constants.COMPOSE_SOAPBOX_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The compose result is copied into a new Intent and given an action so local
                // receivers can react to the new entry with its extras.
                Intent broadcastIntent = new Intent(data);
                broadcastIntent.setAction("event_new_community_entry");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
            } else {
                if (data != null && data.getBooleanExtra("savedDraft", false)) {
                    Snackbar.make(viewPager, R.string.last_draft_saved, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).setAction(R.string.delete, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Delete clears the stored draft by writing an empty string under the
                            // draft key.
                            SharedPreference.writeString("sp_draft", "");
                        }
                    }).show();

                }
            }
        }
    }

    public void showSoapboxOptionsFragment() {
        // With no pager yet the dialog gets an empty channel name.
        String currentChannel = "";
        if (pagerAdapter != null && viewPager != null) {
            currentChannel = pagerAdapter.getMailBoxByPosition(viewPager.getCurrentItem());
        }
        SelectSoapboxActionFragment dialog = SelectSoapboxActionFragment.newInstance(currentChannel);
        // The dialog fragment is added over the activity's content view and put on the back stack,
        // so Back removes it.
        getActivity().getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .add(android.R.id.content, dialog).commit();
    }

    /**
     * Supplies one CommunityListFragment per mailbox and keeps weak references to the pages that
     * currently exist, so the fragment can reach the visible page without keeping destroyed pages
     * alive.
     */
    private class CommunityPagerAdapter extends FragmentStatePagerAdapter {

        private List<String> adapterMailboxes;
        private SparseArray<WeakReference<Fragment>> fragments;

        public CommunityPagerAdapter(FragmentManager fm, List<String> list) {
            super(fm);
            this.adapterMailboxes = list;
            // A null or empty list is turned into a single empty-named mailbox, so getCount is at
            // least one and the pager always has a page.
            if (this.adapterMailboxes == null) {
                this.adapterMailboxes = new ArrayList<>();
            }

            if (this.adapterMailboxes.isEmpty()) {
                this.adapterMailboxes.add("");
            }

            fragments = new SparseArray<>();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Recorded under the pager position so getFragment can return the live page; the weak
            // reference lets the page be collected after the state adapter releases it.
            fragments.put(position, new WeakReference<>(fragment));
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropping the entry when the pager destroys a page means getFragment returns null for
            // positions not currently created.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            if(CommonUtilities.isRTL()) {
                // Mirrors positions for right-to-left layouts; with four mailboxes, pager position
                // 0 maps to index 3.
                position = getCount() - 1 - position;
            }
            return CommunityListFragment.getInstance(adapterMailboxes.get(position));
        }

        @Override
        public int getCount() {
            return adapterMailboxes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(CommonUtilities.isRTL()) {
                position = getCount() - 1 - position;
            }
            return adapterMailboxes.get(position);
        }

        Fragment getFragment(int position) {

            WeakReference<Fragment> weakReference = fragments.get(position);
            return (weakReference != null) ? weakReference.get(): null;
        }

        public String getMailBoxByPosition(int position){
            if(CommonUtilities.isRTL()) {
                position = getCount() - 1 - position;
            }
            // After the right-to-left mapping an out-of-range position yields an empty name
            // instead of an exception.
            return position < adapterMailboxes.size() ? adapterMailboxes.get(position) : "";
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as changed makes the pager rebuild all pages whenever the
            // adapter signals a data change.
            return POSITION_NONE;
        }
    } //END CommunityPagerAdapter

    public void startSignInActivity(int actionType, boolean isResult) {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("login_activity_action_type", actionType);
        // With a result requested, a successful login returns to onActivityResult and opens the
        // compose options.
        if(isResult) {
            startActivityForResult(intent, Constants.LOGIN_ACTIVITY_REQ_CODE);
        } else {
            startActivity(intent);
        }
    }

    public CommunityListFragment getCurrentVisibleFragment() {
        if(viewPager == null || pagerAdapter == null) {
            return null;
        }
        // Returns null when the pager or adapter is missing, the current page has not been
        // created, or its weak reference has been cleared.
        return (CommunityListFragment) pagerAdapter.getFragment(viewPager.getCurrentItem());
    }

    @Override
    protected void addEventActions(IntentFilter intentFilter) {
        super.addEventActions(intentFilter);
        // Registers for language changes in addition to the base class's actions; handleEvent
        // refetches on that event regardless of expiry.
        intentFilter.addAction("event_language_changed");
    }

    @Override
    protected void handleEvent(String action, Intent data) {
        if("event_language_changed".equals(action)) {
            refresh();
        }
    }
}
