/*
 * Hosts the popular, starred and blocked topic lists in tabs, with a topic search in the toolbar.
 * The lists write their changes straight to the database; on finish the activity compares the
 * topics with those it started with and, if they differ, broadcasts "event_topics_changed",
 * re-registers push topics and returns RESULT_OK to the caller (MyTopicsFragment, request code 5).
 */
package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.fragments.PopularTopicsListFragment;
import com.elnovik.fragments.TopicsListFragment;
import com.elnovik.model.Topic;
import com.elnovik.tasks.GetPopularTopicTask;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.viewadapters.PopularTopicsAdapter;

import java.util.List;

public class ManageTopicsActivity extends AppCompatActivity
        implements PopularTopicsAdapter.OnTopicStateChangeListener {

    private static final String TAG = ManageTopicsActivity.class.getCanonicalName();

    private TopicDBAdapter topicDBAdapter;
    private List<Topic> initialTopics;
    private List<String> initialBlocked;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private RecyclerView searchResults;
    private GetPopularTopicTask searchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_topics);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        topicDBAdapter = TopicDBAdapter.getInstance(this);
        initialTopics = topicDBAdapter.getAllTopics();
        initialBlocked = topicDBAdapter.getBlockedTopicName();

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new TopicsPagerAdapter(getSupportFragmentManager()));
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        searchResults = findViewById(R.id.search_results);
        searchResults.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_topics, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_topics).getActionView();
        searchView.setQueryHint(getString(R.string.search_topics));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchTopics(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchTopics(newText);
                return true;
            }
        });
        return true;
    }

    /**
     * Each keystroke replaces the running search; an empty query brings the tabs back.
     */
    private void searchTopics(String query) {
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        if (TextUtils.isEmpty(query.trim())) {
            showSearchResults(false);
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Snackbar.make(viewPager, R.string.connection_error, Snackbar.LENGTH_LONG).show();
            return;
        }
        searchTask = new GetPopularTopicTask(this, true, new TaskListener<List<Topic>>() {
            @Override
            public void onSuccess(List<Topic> topics) {
                if (isFinishing()) {
                    return;
                }
                searchResults.setAdapter(new PopularTopicsAdapter(ManageTopicsActivity.this, topics, ManageTopicsActivity.this));
                showSearchResults(true);
            }

            @Override
            public void onError() {
                LogUtils.LOGI(TAG, "search topics onError");
            }
        });
        searchTask.execute(query.trim());
    }

    private void showSearchResults(boolean show) {
        searchResults.setVisibility(show ? View.VISIBLE : View.GONE);
        viewPager.setVisibility(show ? View.GONE : View.VISIBLE);
        tabLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onTopicStateChanged(Topic topic, int newState) {
        topic.setTopicType(newState);
        topic.setFollowed(newState == 0);
        topicDBAdapter.updateOrCreate(topic.getTopicName(), topic.isFollowed(), topic.getTopicType());
    }

    @Override
    public void finish() {
        if (!TopicDBAdapter.sameTopicLists(initialTopics, topicDBAdapter.getAllTopics())) {
            Intent intent = new Intent(Constants.EVENT_TOPICS_CHANGED);
            // Only a newly blocked topic counts as a block, so the lists filter it out instead of
            // reloading.
            intent.putExtra(Constants.EVENT_BLOCK_TOPIC,
                    !initialBlocked.containsAll(topicDBAdapter.getBlockedTopicName()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            new RegisterNotificationIdTaskV7(this).execute();
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The tabs refresh through setUserVisibleHint, so the pager keeps the behaviour that calls it.
     */
    private class TopicsPagerAdapter extends FragmentPagerAdapter {

        TopicsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new PopularTopicsListFragment();
            }
            // Type 0 lists starred topics, type 1 blocked ones.
            return TopicsListFragment.newInstance(position == 1 ? 0 : 1);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int[] titles = {R.string.topics_tab_popular, R.string.topics_tab_favorites, R.string.topics_tab_blocked};
            return getString(titles[position]);
        }
    }
}
