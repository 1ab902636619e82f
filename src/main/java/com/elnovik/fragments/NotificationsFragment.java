/*
 * Lists the user's notifications: one row per engagement on their profile, followed by one row per
 * cluster. GetNotificationDataTask loads the data in the background. Its mapper folds the profile
 * response and the clusters into a NotificationsResponse, which DataManager keeps as a cache. On
 * view creation the cached data is reused unless it is empty or older than five seconds by
 * fetchTime. When the fragment is shown again with expired data it fetches afresh. fetchTime and
 * the hidden flag survive recreation through the saved-instance Bundle.
 */
package com.elnovik.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.UserEngagement;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.GetNotificationDataTask;
import com.elnovik.tasks.GetNotificationDataTask.NotificationsResponse;
import com.elnovik.tasks.GetUserProfileTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.viewadapters.NotificationsAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.NotificationRecyclerViewModel;
import com.elnovik.viewadapters.v2.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends Fragment
        implements TaskListener<GetNotificationDataTask.NotificationsResponse> {

    private RecyclerView recyclerView;
    private View emptyView;
    private TextView emptyViewTitle;
    /**
     * Remembers the last visibility hint, so onCreateView can reapply it once the view exists.
     */
    private boolean isVisible;
    private MainActivity mainActivity;
    /**
     * Time of the last successful fetch in milliseconds; zero until a fetch succeeds or a saved
     * value is restored.
     */
    private long fetchTime;
    private GetNotificationDataTask<NotificationsResponse> getNotificationData;
    private GetNotificationDataTask.Mapper<NotificationsResponse> mapper;
    private List<NotificationRecyclerViewModel<?, RecyclerView.ViewHolder>> models;
    private ProgressBar progressBar;
    private NotificationsAdapter notificationsAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the hidden state saved in onSaveInstanceState by hiding this fragment again.
        if (savedInstanceState != null && savedInstanceState.getBoolean("hidden", false)) {
            getFragmentManager()
                    .beginTransaction()
                    .hide(this)
                    .commit();
        }

        models = new ArrayList<>();
        mapper = new GetNotificationDataTask.Mapper<NotificationsResponse>() {
            @Override
            public NotificationsResponse map(GetUserProfileTask.Response response, List<Clusters> clusters) {
                NotificationsResponse notificationsResponse = new NotificationsResponse();
                // A null profile response still yields a response carrying only clusters, with
                // engagement and profile fields left unset.
                if(response != null) {
                    notificationsResponse.engagements = response.engagements;
                    notificationsResponse.userProfile = response.userProfile;
                    notificationsResponse.inFeeds = response.inFeeds;
                }
                notificationsResponse.clusters = clusters;
                return notificationsResponse;
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        if(savedInstanceState != null){
            fetchTime = savedInstanceState.getLong("fetchTime");
        }
        progressBar = view.findViewById(R.id.progress_bar_fragment);
        emptyView = view.findViewById(R.id.empty_view);
        emptyViewTitle = view.findViewById(R.id.text_empty_title);
        emptyViewTitle.setText(getString(R.string.empty_state_notifications));
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        notificationsAdapter = new NotificationsAdapter(getActivity());
        recyclerView.setAdapter(notificationsAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL,
                CommonUtilities.getSizeInDp(getActivity(), 76), false));

        // Builds rows from the cached response first; transform returns an empty list for a null
        // cache, which triggers a fetch.
        models = transform(restoreData());
        if(models == null || models.isEmpty()  || hasDataExpired()){
            fetchDataAsync();
        } else {
            notificationsAdapter.setData(models);
        }
        // Reapplies a visibility hint that may have arrived before the view existed.
        setUserVisibleHint(isVisible);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment refetches only when the data is older than five seconds; hiding it
        // marks engagements as seen.
        if (!hidden && hasDataExpired()) {
            fetchDataAsync();
        }
        if (hidden) {
            UserProfileManager.getInstance(getContext()).markEngagementsAsSeen();
        }
    }


    private boolean hasDataExpired() {
        // Expired once more than 5000 ms have passed since fetchTime, as measured by
        // DateTimeUtil.millisSince.
        return DateTimeUtil.millisSince(fetchTime) > 5000L;
    }

    private NotificationsResponse restoreData() {
        return DataManager.getInstance().getNotificationData();
    }

    private void storeData(NotificationsResponse data) {
        DataManager.getInstance().storeNotificationData(data);
    }

    private void fetchDataAsync() {
        // Cancels a running fetch so only the newest task's results are expected, then shows only
        // the progress bar until a result arrives.
        if (getNotificationData != null && getNotificationData.getStatus() == AsyncTask.Status.RUNNING) {
            getNotificationData.cancel(true);
        }
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        getNotificationData = new GetNotificationDataTask<>(getContext(), this,mapper);
        getNotificationData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSuccess(NotificationsResponse result) {
        // Caches the response, rebuilds rows and stamps fetchTime, so the next five seconds reuse
        // this data; an empty result shows the empty state.
        storeData(result);
        models = transform(result);
        fetchTime = System.currentTimeMillis();
        if (models == null || models.isEmpty()) {
            showEmptyView();
        } else {
            notificationsAdapter.setData(models);
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Engagement rows need both the engagement list and the profile; cluster rows are added after
     * them with no profile.
     */
    private  List<NotificationRecyclerViewModel<?, RecyclerView.ViewHolder>> transform(NotificationsResponse data) {
        List<NotificationRecyclerViewModel<?, RecyclerView.ViewHolder>> models = new ArrayList<>();

        if (data != null) {
            if (data.userProfile != null && data.engagements != null) {
                for (UserEngagement engagement : data.engagements) {
                    models.add(NotificationRecyclerViewModel.createModel(getContext(), engagement, data.userProfile));
                }
            }

            for (Clusters cluster : data.clusters) {
                models.add(NotificationRecyclerViewModel.createModel(getContext(), cluster, null));
            }
        }
        return models;
    }

    /**
     * Shows the empty view alone, with the notifications image above the title and 32 units of
     * padding from getSizeInDp.
     */
    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_notifications_empty_state);
        emptyViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        emptyViewTitle.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 32));
    }

    @Override
    public void onError() {
        // Only the progress bar is hidden; the list and empty view keep the visibility
        // fetchDataAsync gave them.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws all rows each time the fragment resumes.
        notificationsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hidden", isHidden());
        // Saved so a recreated fragment can judge whether its data has expired without refetching
        // at once.
        outState.putLong("fetchTime", fetchTime);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(getNotificationData != null ){
            // Cancels the last task started, if any, whether or not it is still running.
            getNotificationData.cancel(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        // While this page is visible, the activity's perspectives control is hidden.
        if (isVisibleToUser ) {
            if (mainActivity != null)
                mainActivity.hidePerspectives();
        }
    }
}
