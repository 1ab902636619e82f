/*
 * Shows either the favorite or the blocked topics as a list, chosen by an integer type passed in
 * through newInstance and stored in the fragment arguments. The list is read from the shared
 * TopicDBAdapter on view creation, on every resume and whenever the fragment becomes visible to
 * the user, and it swaps between the RecyclerView and an empty-state view. When a row reports a
 * state change, the fragment writes the new type and followed flag back to the database.
 */
package com.elnovik.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Topic;
import com.elnovik.viewadapters.PopularTopicsAdapter;
import com.elnovik.viewadapters.TopicsAdapter;

import java.util.List;

public class TopicsListFragment extends Fragment implements PopularTopicsAdapter.OnTopicStateChangeListener {

    private static final String TAG = TopicsListFragment.class.getCanonicalName();

    private int type;
    private View emptyView;
    private RecyclerView recyclerView;
    private TopicDBAdapter topicDbAdapter;

    public TopicsListFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the type in the argument bundle so it survives fragment recreation; onCreateView
     * reads it back under the same key.
     */
    public static TopicsListFragment newInstance(int type) {
        TopicsListFragment fragment = new TopicsListFragment();
        Bundle args = new Bundle();
        args.putInt("toipcs_type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A missing argument falls back to 0, which this class treats as the favorites list for
        // both the empty text and the followed flag.
        type = getArguments().getInt("toipcs_type", 0);
        topicDbAdapter = TopicDBAdapter.getInstance(getActivity());
        View root = inflater.inflate(R.layout.fragment_topics_list, container, false);
        emptyView = root.findViewById(R.id.empty_view);
        TextView mEmptyText = emptyView.findViewById(R.id.text_empty_title);
        mEmptyText.setText(type == 0 ? R.string.empty_state_my_topics_list_favorite
                : R.string.empty_state_my_topics_list_blocked);
        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads the list once the view exists; onResume runs the same load again, so rereading
        // picks up changes made while the fragment was off screen.
        fillFromDatabase(type);
    }

    @Override
    public void onResume() {
        super.onResume();
        fillFromDatabase(type);
    }

    /**
     * The type parameter is passed to getTopicsByType unchanged; a null or empty result hides the
     * list and shows the empty view, otherwise a fresh TopicsAdapter is built with this fragment
     * as its state-change listener.
     */
    private void fillFromDatabase(int type) {
        List<Topic> topicList = topicDbAdapter.getTopicsByType(type);
        if (null == topicList || topicList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(new TopicsAdapter(getContext(), topicList, this));
        }
    }

    @Override
    public void onTopicStateChanged(Topic topic, int type) {
        topic.setTopicType(type);
        if (topic.getTopicType() != 0) {
            topic.setFollowed(false);
        } else {
            topic.setFollowed(true);
        }
        topicDbAdapter.updateTopic(topic);
        // Uses the adapter's current count rather than rereading the database, so the empty view
        // appears only once the adapter itself holds no rows.
        if (recyclerView.getAdapter().getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // This hint can arrive before onCreateView has run, when the views are still null, so
            // the reload is skipped until they exist.
            if (recyclerView != null) {
                fillFromDatabase(type);
            }
        }
    }
}
