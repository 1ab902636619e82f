/*
 * Fetches the user's profile and engagement data with two requests and delivers them to a
 * three-argument listener as engagements, in-feeds and profile. Credentials come either from
 * CommentsManager at construction or from the caller. The same request object carries them to both
 * endpoints. GetNotificationDataTask reuses the Response holder built here.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.google.gson.JsonObject;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

import java.util.ArrayList;

public class GetUserProfileTask extends RetryNetworkTask<Void, Void, GetUserProfileTask.Response> {

	protected final String networkName;
	protected final String serverKey;
	protected final String userName;

	private TaskListener3<ArrayList<UserEngagement>, ArrayList<InFeed>, UserProfile> listener;

	/**
	 * Picks the logged-in or silent credentials now. The listener stays null until setListener is
	 * called, and while it is null the result is dropped.
	 */
	public GetUserProfileTask(Context context) {
		super(context);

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
	
	/**
	 * Must be called before the task finishes, because onPostExecute reads this field only at that
	 * point.
	 */
	public void setListener(TaskListener3<ArrayList<UserEngagement>, ArrayList<InFeed>, UserProfile> listener) {
		this.listener = listener;
	}

	public GetUserProfileTask(Context context, String networkName, String serverKey, String userName,
		TaskListener3<ArrayList<UserEngagement>, ArrayList<InFeed>, UserProfile> listener) {
		super(context);
		this.networkName = networkName;
		this.serverKey = serverKey;
		this.userName = userName;
		this.listener = listener;
	}

	@Override
	protected Response doInBackground(Void... params) {
		return getResponse();
	}

	/**
	 * Returns null when the task is cancelled after the profile request, or when the profile or
	 * the engagement list fails to parse; inFeeds is not checked and can be null.
	 */
	protected Response getResponse() {

		UserProfileManager userProfileManager = UserProfileManager.getInstance(context);
		String url = UserProfileManager.URL_PERSONAL_PROFILE_SUBSYSTEM;
		JsonObject userProfileJsonObject = userProfileManager.getUserProfileJsonObject(networkName, serverKey, userName);
		String response = execute(url, userProfileJsonObject);
		UserProfile userProfile = userProfileManager.parseUserProfileResponse(response);

		if (isCancelled()) {
			return null;
		}

		// Runs only after the profile request was sent, so any change to the shared object reaches
		// only the engagement request.
		CommentsManager.addTZAndLocale(userProfileJsonObject);
		String engagementResponse = execute(UserProfileManager.URL_PERSONAL_ENG, userProfileJsonObject);
		ArrayList<UserEngagement> engagements = userProfileManager.parseUserEngagementResponse(engagementResponse);
		ArrayList<InFeed> inFeeds = userProfileManager.parseInFeedsResponse(engagementResponse);

		if (engagements != null && userProfile != null) {
			Response result = new Response();
			result.engagements = engagements;
			result.userProfile = userProfile;
			result.inFeeds = inFeeds;
			return result;
		} else {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Response result) {
		super.onPostExecute(result);
		if (listener != null) {
			if (result == null || isCancelled()) {
				listener.onError();
			} else {
				// inFeeds may be null here even though the fetch succeeded.
				listener.onSuccess(result.engagements, result.inFeeds, result.userProfile);
			}
		}
	}

	/**
	 * A plain holder filled by getResponse; engagements and userProfile are non-null in every
	 * instance that method returns.
	 */
	public static class Response {
		public ArrayList<UserEngagement> engagements;
		public ArrayList<InFeed> inFeeds;
		public UserProfile userProfile;
	}
}
