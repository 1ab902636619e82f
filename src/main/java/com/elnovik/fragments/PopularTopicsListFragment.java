/*
 * Shows a list of popular topics, preferring a response cached in shared preferences and falling
 * back to a network fetch when the cache time has expired or nothing usable is stored. Both paths
 * end by installing a new PopularTopicsAdapter on the recycler view, with this fragment as the
 * listener for follow-state changes. Those changes are written to the topic database, and the list
 * is refilled each time the fragment becomes visible after its view exists.
 */
package com.elnovik.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Topic;
import com.elnovik.tasks.GetPopularTopicTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.PopularTopicsAdapter;

import java.util.List;

public class PopularTopicsListFragment extends Fragment
        implements PopularTopicsAdapter.OnTopicStateChangeListener{

    private static final String TAG = PopularTopicsListFragment.class.getCanonicalName();
    private RecyclerView recyclerView;
    private TopicDBAdapter topicDbAdapter;
    /**
     * At most one fetch is kept; a running one is cancelled before a new one is started.
     */
    private GetPopularTopicTask popularTopicTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        topicDbAdapter = TopicDBAdapter.getInstance(getActivity());
        View view = inflater.inflate(R.layout.fragment_topics_list, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        fillPopularTopics();
        return view;
    }

    private void fillPopularTopics(){
        // The key names the stored cache timestamp; once it has expired the cached result is
        // skipped and the network is tried.
        if(CacheUtil.isCacheExpired("popular_topic_cache_time")) {
            fetchTopics();
        }else{
            List<Topic> topics = getCachedTopics();
            // Null means the cache expired between the two checks, no response was stored, or
            // parsing returned null, so the network is tried instead.
            if(topics != null){
                recyclerView.setAdapter(new PopularTopicsAdapter(getContext(), topics, this));
            }else{
                fetchTopics();
            }
        }
    }


    private void fetchTopics(){
        // With no network only a snackbar is shown; any adapter already on the list stays in
        // place.
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_LONG).show();
        }else{
            if(popularTopicTask != null && popularTopicTask.getStatus().equals(AsyncTask.Status.RUNNING)){
                popularTopicTask.cancel(true);
                popularTopicTask = null;

            }
            popularTopicTask = new GetPopularTopicTask(getActivity(), false, new
                    TaskListener<List<Topic>>() {
                        @Override
                        public void onSuccess(List<Topic> topicList) {
                            // The task finishes asynchronously, so its result is dropped if the
                            // activity is gone or the fragment is no longer added, since the
                            // adapter needs a live context.
                            if (CommonUtilities.isActivityDestroyed(getActivity())
                                    || !isAdded()) {
                                return;
                            }
                            recyclerView.setAdapter(new PopularTopicsAdapter(getContext(), topicList, PopularTopicsListFragment.this));
                        }

                        @Override
                        public void onError() {
                            // Errors are only logged; the list keeps whatever it showed before.
                            LogUtils.LOGI(TAG, "popularTopicTask onError");
                        }
                    });
            popularTopicTask.execute();
        }
    }

    /**
     * Returns the parsed cached topics, or null when the cache time has expired or no response
     * string is stored; an empty string counts as missing.
     */
    public List<Topic> getCachedTopics(){
        if(!CacheUtil.isCacheExpired("popular_topic_cache_time")) {
            String response =  SharedPreference.readString("popular_topics_result", null);
            if(!TextUtils.isEmpty(response)) {
                List<Topic> topicList = GetPopularTopicTask.parseTopicsResult(response
                        , TopicDBAdapter.getInstance
                                (getActivity()));
                return topicList;
            }
        }
        return  null;
    }

    @Override
    public void onTopicStateChanged(Topic topic, int newState) {
        topic.setTopicType(newState);
        // State 0 counts as followed and any other value as not followed; the type and the
        // followed flag are then stored together under the topic name.
        topic.setFollowed(newState == 0);
        TopicDBAdapter.getInstance(getActivity()).updateOrCreate(topic.getTopicName(),
                topic.isFollowed(), topic.getTopicType());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView, so the recycler view is checked first; without
        // it fillPopularTopics would touch a null view.
        if(isVisibleToUser && recyclerView != null){
            //Calling only for refresh purpose
            fillPopularTopics();
        }
    }

}
