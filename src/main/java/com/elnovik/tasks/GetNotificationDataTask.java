/*
 * Runs on a background thread to load the current user's profile and engagement data, then the
 * notification clusters, and hands both to a caller-supplied Mapper whose output becomes the task
 * result. The profile data comes from two requests that share one request object built from
 * credentials fixed at construction. The notifications come from a single locale-specific URL and
 * are parsed with Gson. A failed or empty notification fetch still leaves an empty list, so the
 * mapper runs on every run that is not cancelled, and the listener hears onError only when the
 * mapper returns null.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.elnovik.R;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.InFeed;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * Task that fetches the user profile together with the user's notification clusters and maps both into a single
 * result.
 */
public class GetNotificationDataTask<T> extends RetryNetworkTask<Void, Void, T> {
	protected final String networkName;
	protected final String serverKey;
	protected final String userName;

	private TaskListener<T> listener;
	private Mapper<T> mapper;

	public GetNotificationDataTask(Context context, TaskListener<T> listener, Mapper<T> mapper) {
		super(context);

		this.mapper = mapper;
		this.listener = listener;

		// Credentials are chosen once, here: the logged-in account if CommentsManager reports a
		// login, otherwise the silent account. A login change after construction does not affect
		// this task.
		if (CommentsManager.isLoggedIn()) {
			this.networkName = CommentsManager.getNetworkName();
			this.serverKey = CommentsManager.getServerKey();
			this.userName = CommentsManager.getUserName();
		} else {
			this.networkName = CommentsManager.getSilentNetworkName();
			this.serverKey = CommentsManager.getSilentServerKey();
			this.userName = CommentsManager.getSilentUserName();
		}
	}

	@Override
	protected T doInBackground(Void... params) {
		// A cancelled task stops here; AsyncTask then calls onCancelled, not onPostExecute, so its
		// listener is not told (NotificationsFragment cancels a fetch it is replacing).
		if (isCancelled()) {
			return null;
		}

		// This is null when the profile or engagement parsing fails, or when the task is cancelled
		// between the two requests; it is passed to the mapper as is.
		GetUserProfileTask.Response userProfileResponse = getUserProfileResponse();

		// Checked again so that a cancel arriving during the two profile requests skips the
		// notification request.
		if (isCancelled()) {
			return null;
		}

		List<Clusters> notificationList = new ArrayList<>();

		// This copy is used only to report the URL path when parsing fails.
		final String notificationsURL = LocaleManager.getInstance().getNotificationsURL(0, 10);
		try {
			final String jsonData = execute(LocaleManager.getInstance().getNotificationsURL(0, 10));

			// A null or empty body leaves notificationList as the empty list created above, not
			// null.
			if (!TextUtils.isEmpty(jsonData)) {
				Gson gson = new Gson();
				LatestNewsResultModel latestNews = gson.fromJson(jsonData, LatestNewsResultModel.class);

				List<Clusters> clusters = latestNews.getClusters();
				// The GetClustersTask helpers post-process the clusters under the notifications
				// label, then filter the resulting list in place.
				notificationList = GetClustersTask.getUpdatedClusterList(clusters, context,
					context.getString(R.string.notifications));

				GetClustersTask.filterBlockedSources(notificationList, context);
			}
		} catch (JsonSyntaxException e) {
			HashMap<String, String> eventParams = new HashMap<>();
			eventParams.put("URLPath", HttpUrl.parse(notificationsURL).encodedPath());
			eventParams.put("ErrorMessage", e.getMessage());
			FlurryAgent.logEvent("Server response parsing error", eventParams);
		}

		// Runs on the background thread; a null return here is what becomes listener.onError.
		return mapper.map(userProfileResponse, notificationList);
	}

	@Override
	protected void onPostExecute(T result) {
		if (listener != null) {
			// A cancelled task never reaches here, so only a null result is reported as an
			// error.
			if (result == null || isCancelled()) {
				listener.onError();
			} else {
				listener.onSuccess(result);
			}
		}
	}

	/**
	 * Returns a result only when both the profile and the engagement list parsed; inFeeds is not
	 * checked and may be null.
	 */
	protected GetUserProfileTask.Response getUserProfileResponse() {

		UserProfileManager userProfileManager = UserProfileManager.getInstance(context);
		String url = UserProfileManager.URL_PERSONAL_PROFILE_SUBSYSTEM;
		JsonObject userProfileJsonObject =
			userProfileManager.getUserProfileJsonObject(networkName, serverKey, userName);
		String response = execute(url, userProfileJsonObject);
		UserProfile userProfile = userProfileManager.parseUserProfileResponse(response);

		// Checked between the two requests so that a cancelled task skips the engagement call.
		if (isCancelled()) {
			return null;
		}

		// Runs only after the profile request was sent, so whatever this does to the shared
		// request object reaches only the engagement request.
		CommentsManager.addTZAndLocale(userProfileJsonObject);
		String engagementResponse = execute(UserProfileManager.URL_PERSONAL_ENG, userProfileJsonObject);
		ArrayList<UserEngagement> engagements = userProfileManager.parseUserEngagementResponse(engagementResponse);
		// Both lists are parsed from the one engagement response.
		ArrayList<InFeed> inFeeds = userProfileManager.parseInFeedsResponse(engagementResponse);

		if (engagements != null && userProfile != null) {
			GetUserProfileTask.Response result = new GetUserProfileTask.Response();
			result.engagements = engagements;
			result.userProfile = userProfile;
			result.inFeeds = inFeeds;
			return result;
		} else {
			return null;
		}
	}

	/**
	 * A profile Response with an extra cluster list, able to hold both halves of this task's data
	 * in one object.
	 */
	public static class NotificationsResponse extends GetUserProfileTask.Response {
		public List<Clusters> clusters;
	}

	/**
	 * Combines the two fetched parts into the task result. It is called once per run on the
	 * background thread, with a possibly null profile response and a list that is empty when the
	 * fetch failed.
	 */
	public interface Mapper<T> {
		T map(GetUserProfileTask.Response userProfileResponse, List<Clusters> notificationList);
	}
}
