/*
 * Fetches a user's profile and that user's posts on a worker thread, then hands both to a listener
 * on the UI thread. The network name, server key and user name come from the constructor
 * arguments, or from CommentsManager's logged-in or silent session. getResponse posts the profile
 * request and parses the profile. It then reuses the same request body to fetch the soapbox
 * entries and caches each one before wrapping both in a Response. Any failure, missing half or
 * cancellation yields null, which onPostExecute reports through onError.
 */
package com.elnovik.tasks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonObject;
import com.elnovik.data.DataManager;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

import java.util.List;

public class UserProfileAndPostsTask extends RetryNetworkTask<Void,Void,UserProfileAndPostsTask.Response> {

    /**
     * Result pair for the listener; both fields are set together, only when both fetches succeed.
     */
    public static class Response {
        public UserProfile userProfile;
        public List<SoapboxEntry> posts;
    }

    protected final String networkName;
    protected final String serverKey;
    protected final String userName;
    private TaskListener<Response> listener;

    @WorkerThread
    public UserProfileAndPostsTask(@NonNull Context context) {
        super(context);
        // A real session takes priority over the silent one, and all three fields always come from
        // the same session kind.
        if (CommentsManager.isLoggedIn()) {
            this.networkName           = CommentsManager.getNetworkName();
            this.serverKey             = CommentsManager.getServerKey();
            this.userName              = CommentsManager.getUserName();
        } else {
            this.networkName           = CommentsManager.getSilentNetworkName();
            this.serverKey             = CommentsManager.getSilentServerKey();
            this.userName              = CommentsManager.getSilentUserName();
        }
    }

    /**
     * Needed with the context-only constructor, which leaves the listener null; with no listener
     * the result is simply dropped.
     */
    public void setListener(TaskListener<Response> listener) {
        this.listener = listener;
    }

    @WorkerThread
    public UserProfileAndPostsTask(@NonNull Context context, String networkName, String serverKey,
                                   String userName, TaskListener<Response> listener) {
        super(context);
        this.networkName           = networkName;
        this.serverKey             = serverKey;
        this.userName              = userName;
        this.listener              = listener;
    }

    @WorkerThread
    @Override
    protected Response doInBackground(Void... voids) {
        return getResponse();
    }


    @WorkerThread
    protected Response getResponse() {
        try {
            UserProfileManager userProfileManager = UserProfileManager.getInstance(context);
            String url = UserProfileManager.URL_PERSONAL_PROFILE_SUBSYSTEM;
            JsonObject body = userProfileManager.getUserProfileJsonObject(networkName, serverKey, userName);
            String responseBody = execute(url, body);
            UserProfile userProfile = userProfileManager.parseUserProfileResponse(responseBody);
            // Checked between the two network calls so a cancelled task skips the posts fetch; the
            // null then reaches onPostExecute as an error.
            if (isCancelled()) {
                return null;
            }
            // The request body built for the profile is passed unchanged to the soapbox query, and
            // blockingGet waits on this worker thread.
            List<SoapboxEntry> result = ElnoVikApplication.getApp(context).getAppComponent()
                    .provideManagersProvider()
                    .getSoapboxManager().getUserGeneratedContentForUser(body).blockingGet();
            // A profile without posts, or posts without a profile, yields null rather than a
            // partial Response.
            if (result != null && userProfile != null) {
                // Store soapbox data locally
                for (SoapboxEntry soapboxEntry : result) {
                    // Posts are stored locally before returning, so they stay cached even if the
                    // task is cancelled afterwards and the listener gets onError.
                    SoapboxViewModel viewModel = SoapboxViewModel.create(soapboxEntry);
                    DataManager.getInstance().storeSoapboxViewModel(viewModel);
                }
                Response response = new Response();
                response.userProfile = userProfile;
                response.posts = result;
                return response;
            } else return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    @UiThread
    protected void onPostExecute(Response result) {
        if (listener != null) {
            // Cancellation is checked again because it can happen after getResponse has returned a
            // full Response.
            if (result != null && !isCancelled()) {
                listener.onSuccess(result);
            } else {
                listener.onError();
            }
        }
    }

}
