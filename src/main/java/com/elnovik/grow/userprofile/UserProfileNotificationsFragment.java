/*
 * Lists a user's profile notifications and, once the base profile fragment reports its data, shows
 * either the list or an empty view. The display name and the current-user flag are passed through
 * fragment arguments so they survive recreation. The adapter is redrawn on every resume.
 */
package com.elnovik.grow.userprofile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.viewadapters.NotificationsAdapter;
import com.elnovik.viewadapters.v2.DividerItemDecoration;

public class UserProfileNotificationsFragment extends BaseUserProfileFragment {


    private RecyclerView mRecyclerView;
    private NotificationsAdapter mUserProfileAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private View emptyView;
    private String displayName;
    private boolean isCurrentUser;

    public UserProfileNotificationsFragment() {
        // Required empty public constructor
    }


    /**
     * Can be called on any instance and returns a separate fragment whose arguments carry both
     * values. The instance it is called on is left unchanged.
     */
    public UserProfileNotificationsFragment newInstance(String displayName, boolean isCurrentUser) {
        UserProfileNotificationsFragment fragment = new UserProfileNotificationsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("displayName", displayName);
        arguments.putBoolean("isCurrentUser", isCurrentUser);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, displayName stays null and isCurrentUser stays false.
        if (getArguments() != null) {
            displayName = getArguments().getString("displayName");
            isCurrentUser = getArguments().getBoolean("isCurrentUser");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_user_porfile_notifications, container, false);
        emptyView = view.findViewById(R.id.empty_view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mUserProfileAdapter = new NotificationsAdapter(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mUserProfileAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1,
                CommonUtilities.getSizeInDp(getActivity(), 76), false));
        return view;
    }

    @Override
    void onUserProfileDataReady() {
        super.onUserProfileDataReady();
        if(userEngagements == null || userEngagements.isEmpty())
        {
            mRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

        }else
        {
            emptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row each time the fragment resumes, so the rows match the adapter's
        // current data.
        mUserProfileAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
