/*
 * Base for profile tabs: it holds the shared profile and engagement data and calls
 * onUserProfileDataReady whenever that data arrives. Data comes either from the local
 * "EVENT_UP_DATA" broadcast, listened for between onCreate and onDestroy, or from saved instance
 * state when the view is restored. Subclasses override the hook to render, and their views exist
 * by then because restoration runs after view creation.
 */
package com.elnovik.grow.userprofile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;

public class BaseUserProfileFragment extends Fragment {

    /**
     * Package-private so subclasses here can read them directly; null until data arrives.
     */
    UserProfile userProfile;
    ArrayList<UserEngagement> userEngagements;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // To listen at EVENT_UP_DATA broadcast
        IntentFilter filter = new IntentFilter("EVENT_UP_DATA");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Data is restored from saved state without waiting for a new broadcast; either value may
        // be null if it was never saved. A view rebuilt with no saved state shows the data still
        // held.
        if (savedInstanceState != null) {
            userProfile = savedInstanceState.getParcelable("bundle_up");
            userEngagements = savedInstanceState.getParcelableArrayList("bundle_engagements");
            onUserProfileDataReady();
        } else if (userProfile != null) {
            onUserProfileDataReady();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Rendering hook, empty by default. It runs on the main thread, from the local broadcast
     * receiver or from view-state restore.
     */
    void onUserProfileDataReady() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are written, so a missing key restores as null.
        if (userProfile != null) {
            outState.putParcelable("bundle_up", userProfile);
        }
        if (userEngagements != null) {
            outState.putParcelableArrayList("bundle_engagements", userEngagements);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("EVENT_UP_DATA")) {
                // Broadcasts that arrive while detached are only logged, because subclasses use
                // views and resources in the hook.
                if (isAdded() && !CommonUtilities.isActivityDestroyed(getActivity())) {
                    // Each broadcast replaces both values as a whole; the extras are assumed to be
                    // present.
                    userProfile = intent.getExtras().getParcelable("bundle_up");
                    userEngagements = intent.getExtras().getParcelableArrayList("bundle_engagements");
                    onUserProfileDataReady();
                } else {
                    LogUtils.LOGW("WARNING", "BroadcastReceiver while fragment detached");
                }
            }
        }
    };

}
