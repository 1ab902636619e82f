/*
 * Shows the user's favourite topics (type 0 rows from TopicDBAdapter) as swipeable pages with a
 * scrollable tab strip, or an empty state when there are none. The fragment inserts its TabLayout
 * into the host activity's app bar and removes it again when the view is destroyed. initPager is
 * the single refresh path: it reloads the list from the database and either builds the private
 * adapter or swaps the adapter's list. It runs from onCreateView and whenever the local
 * "event_topics_changed" broadcast arrives. The adapter prefixes an "all topics" entry when there
 * are at least two topics, and mirrors page indexes in right-to-left mode.
 */
package com.elnovik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.elnovik.MainActivity;
import com.elnovik.ManageTopicsActivity;
import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Topic;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.views.PerspectivesView;

import java.util.List;

public class MyTopicsFragment extends Fragment {


    /**
     * Set in onAttach by casting the context, so the host must be a MainActivity or attaching
     * throws ClassCastException.
     */
    private MainActivity activity;
    /**
     * The adapter keeps this same list object, and its initTopics may insert the "all topics"
     * entry at index 0, so indexes here match adapter positions after mirroring.
     */
    private List<Topic> favTopics;
    private ViewPager viewPager;
    private View emptyView;
    private TabLayout tabLayout;
    private TextView emptyViewTitle;
    private TextView emptySubtitle;
    /**
     * Found in the activity's layout rather than this fragment's; each page is created with its
     * currently selected perspective.
     */
    private PerspectivesView perspectives;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registered in onCreate and unregistered in onDestroy, so topic changes are received for
        // the fragment's whole life, across view recreation.
        IntentFilter filter = new IntentFilter("event_topics_changed");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageReceiver, filter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_topics, container, false);
        favTopics = TopicDBAdapter.getInstance(getActivity()).getTopicsByType(0);
        perspectives = getActivity().findViewById(R.id.perspectives);
        emptyView = view.findViewById(R.id.empty_view);
        emptyViewTitle = view.findViewById(R.id.text_empty_title);
        emptySubtitle = view.findViewById(R.id.text_empty_subtitle);
        viewPager = view.findViewById(R.id.view_pager);
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page index is mirrored in right-to-left mode as the adapter does, then maps into
                // favTopics, which the adapter also holds and may have prefixed with the "all
                // topics" entry, so the first topic page logs that entry when more than one topic
                // exists.
                int position = CommonUtilities.isRTL() ? favTopics.size() - i - 1 : i;
                AnalyticsManager.log("User opened tab My Topics", EventParameter.from("Topic", favTopics.get(position).getTopicName()));
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        AppBarLayout appBar = activity.findViewById(R.id.appbar);
        // The tab strip goes into the activity's app bar at child index 1, not into this
        // fragment's layout, which is why onDestroyView must detach it.
        tabLayout = (TabLayout) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, appBar, false);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary));
        tabLayout.setTabTextColors(ContextCompat.getColor(getActivity(), R.color.white_alpha), ContextCompat.getColor(getActivity(), R.color.white));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#FFFFFF"));
        appBar.addView(tabLayout, 1);

        initPager();
        return view;
    }

    /**
     * Rereads the favourites each time. With none, it shows the empty state. Otherwise it shows
     * the pager, creates the adapter on the first call, or hands the fresh list to the existing
     * adapter on later calls.
     */
    public void initPager() {
        favTopics = TopicDBAdapter.getInstance(getActivity()).getTopicsByType(0);
        if (favTopics == null || favTopics.isEmpty()) {
            showEmptyView();
        } else {
            hideEmptyView();

            // Perspectives and tabs are shared activity chrome, so they are only shown while this
            // fragment is not hidden.
            if (!this.isHidden()) {
                activity.showPerspectives();
                tabLayout.setVisibility(View.VISIBLE);
            }
            if (viewPager != null) {
                MyTopicsAdapter adapter = (MyTopicsAdapter) viewPager.getAdapter();
                if (adapter == null) {
                    adapter = new MyTopicsAdapter(getChildFragmentManager(), favTopics);
                    tabLayout.setupWithViewPager(viewPager);
                    viewPager.setAdapter(adapter);
                    // In right-to-left mode, page 0 is the mirrored last list entry, so selecting
                    // the last page shows the first list entry. For example, three topics give
                    // four pages, and page 3 maps to index 0, the "all topics" entry.
                    if (CommonUtilities.isRTL()) {
                        viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
                        TabLayout.Tab lastTab = tabLayout.getTabAt(viewPager.getAdapter().getCount() - 1);
                        if (lastTab != null) {
                            lastTab.select();
                        }
                    }
                } else {
                    // setTopics runs initTopics on the new list; notifyDataSetChanged then
                    // rebuilds every page because getItemPosition returns POSITION_NONE.
                    adapter.setTopics(favTopics);
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Tabs are attached only while visible with topics; otherwise they are detached from the
        // pager and hidden, so they do not appear in the shared app bar under another fragment.
        if (!hidden && !favTopics.isEmpty()) {
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
            tabLayout.setupWithViewPager(null);
        }

        if (!hidden) {
            if (favTopics.isEmpty()) activity.hidePerspectives();
            else activity.showPerspectives();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_my_topics, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_add_topic) {
            Intent i = new Intent(getActivity(), ManageTopicsActivity.class);
            // Started through the activity, so the result for MANAGE_TOPICS_REQ_CODE is delivered
            // to the activity, not to this fragment.
            getActivity().startActivityForResult(i, Constants.MANAGE_TOPICS_REQ_CODE);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the pager and tabs and puts the empty-state image above the title with 32 units of
     * padding from getSizeInDp. Title, subtitle and perspectives visibility depend on whether the
     * topic list is empty.
     */
    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_mytopics_empty_state);
        emptyViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        emptyViewTitle.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 32));
        if (!favTopics.isEmpty()) {
            emptySubtitle.setText("");
            emptyViewTitle.setText(R.string.no_results_my_topics);
            if (!this.isHidden()) {
                activity.showPerspectives();
            }
        } else {
            emptyViewTitle.setText(getString(R.string.empty_state_my_topics_title));
            emptySubtitle.setText(getString(R.string.empty_state_my_topics_subtitle));
            if (!this.isHidden()) activity.hidePerspectives();
        }
    }

    private void hideEmptyView() {
        viewPager.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Any matching local broadcast reruns initPager, which rereads the database.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("event_topics_changed")) {
                initPager();
            }
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && viewPager != null && isAdded()) {
            MyTopicsAdapter adapter = (MyTopicsAdapter) viewPager.getAdapter();
            Fragment currentFragment = adapter != null ? adapter.primaryItem : null;
            if (currentFragment instanceof SummaryViewFragment) {
                currentFragment.setUserVisibleHint(isVisibleToUser);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
        }
        if (tabLayout != null && tabLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) tabLayout.getParent()).removeView(tabLayout);
        }
    }

    /**
     * The pager adapter state-saves its page fragments and resolves each page to a topic name,
     * mirrored in right-to-left mode.
     */
    private class MyTopicsAdapter extends FragmentStatePagerAdapter {
        private List<Topic> topics;
        private Fragment primaryItem;

        public MyTopicsAdapter(FragmentManager fm, List<Topic> topics) {
            super(fm);
            this.topics = topics;
            initTopics();
        }

        public void setTopics(List<Topic> topics) {
            this.topics = topics;
            initTopics();
        }

        /**
         * Changes the given list in place. One topic gives one page with no prefix; three topics
         * become four entries with "all topics" first.
         */
        private void initTopics() {
            Topic topic = new Topic();
            topic.setTopicName(getString(R.string.all_topics));
            if (topics.size() > 1) {
                topics.add(0, topic);
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Mirroring example with count 4: position 0 reads index 3, and position 3 reads index
            // 0.
            int mPosition = CommonUtilities.isRTL() ? getCount() - position - 1 : position;
            String topicName = topics.get(mPosition).getTopicName();
            return SummaryViewFragment.getInstance(perspectives.getSelectedPerspective(), topicName);
        }

        @Override
        public int getCount() {

            return (topics == null || topics.isEmpty()) ? 0 : topics.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int mPosition = CommonUtilities.isRTL() ? getCount() - position - 1 : position;
            return topics.get(mPosition).getTopicName();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Records the fragment the pager is showing, for setUserVisibleHint.
            primaryItem = (Fragment) object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every page as gone, so any data change recreates all page fragments.
            return POSITION_NONE;
        }
    }
}
