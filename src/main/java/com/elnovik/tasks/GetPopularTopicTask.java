/*
 * Loads a list of topic names from the current locale's static content host, either the fixed
 * sections list or autocomplete matches for a search string, and turns each name into a Topic
 * enriched from the local topic database. The constructor flag fixes the mode; in search mode the
 * first execute parameter is the query. Parsing and enrichment are public static helpers, and the
 * popular list is cached raw in shared preferences when it parses. The listener gets the list, or
 * onError for an empty body or a parse failure, unless the task was cancelled.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.Topic;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UrlEncoder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GetPopularTopicTask extends RetryNetworkTask<String, String, List<Topic>> {

	private final TaskListener<List<Topic>> listener;

	private final TopicDBAdapter topicsDBAdapter;

	/**
	 * Set in onCancelled; doInBackground checks it along with isCancelled() to skip the network
	 * call when cancelled before it starts.
	 */
	private boolean isTaskCanceled = false;

	private boolean isSearchTask;

	private String searchString;

	public GetPopularTopicTask(Context context, TaskListener<List<Topic>> listener) {
		this(context, false, listener);
	}

	/**
	 * A search task must be executed with the query as its first parameter; the two-argument
	 * constructor always builds a non-search task.
	 */
	public GetPopularTopicTask(Context context, boolean isSearchTask , TaskListener<List<Topic>> listener) {
		super(context);
		this.isSearchTask = isSearchTask;
		this.context = context;
		this.listener = listener;
		topicsDBAdapter = TopicDBAdapter.getInstance(this.context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected List<Topic> doInBackground(String... params) {

		if (isTaskCanceled || isCancelled()){
			return null;
		}

		SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();

		String url = locale.getStaticContentHost() + locale.configDir() + "/sections.json";

		if (isSearchTask){
			// Stored so that parseSearchResult can report it in the analytics event.
			searchString = params[0];
			// The encoded query becomes the last path segment before the .json suffix.
			url = locale.getStaticContentHost()+ "api4/" + locale.getSubsystem() + "/autocomplete/" + UrlEncoder.encode(params[0]) + ".json";
		}

		String jsonData = execute(url);

		// A null or empty body ends the task with null, which onPostExecute reports as an error.
		if (TextUtils.isEmpty(jsonData)){
			return null;
		}

		if (isSearchTask){
			return parseSearchResult(jsonData, topicsDBAdapter);
		}else {
			return parseTopicsResult(jsonData, topicsDBAdapter);
		}

	}

	@Override
	protected void onPostExecute(List<Topic> result) {
		if (listener != null && !isCancelled()) {
			if (result != null) {
                listener.onSuccess(result);
            } else {
				listener.onError();
			}
		}
	}

	public static List<Topic> parseTopicsResult(String jsonData, TopicDBAdapter topicsDBAdapter) {
		List<Topic> topicList = new ArrayList<>();
		try {
			Type type = new TypeToken<String[]>() {
			}.getType();
			String[] topics = new Gson().fromJson(jsonData, type);
			initTopics(topicsDBAdapter, topics, topicList);
			// Only a body that parses is cached under this key; a malformed body removes any
			// earlier cached copy.
			SharedPreference.writeString("popular_topics_result", jsonData);
			return topicList;
		} catch (JsonSyntaxException e){
			SharedPreference.removeKey("popular_topics_result");
		}
		return null;
	}

	/**
	 * Appends one Topic per name, in input order, without removing duplicates. A known topic
	 * copies its type, followed state and locale from the database; an unknown one gets type -1,
	 * the current locale's language and Topic's default followed value.
	 */
	public static void initTopics(TopicDBAdapter topicsDBAdapter, String[] topics, List<Topic> topicList) {
		Topic topic;
		for (String topicName : topics) {
			topic = new Topic();
			topic.setTopicName(topicName);
			Topic existingTopic = topicsDBAdapter.getTopicsByName(topicName);
			if (existingTopic != null){
				topic.setTopicType(existingTopic.getTopicType());
				topic.setFollowed(existingTopic.isFollowed());
				topic.setLocale(existingTopic.getLocale());
			} else {
				topic.setTopicType(-1);
				topic.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());
			}

			topicList.add(topic);
		}
	}

	private List<Topic> parseSearchResult(String jsonData, TopicDBAdapter topicsDBAdapter) {
		List<Topic> topicList = null;
		if (!TextUtils.isEmpty(jsonData)) {
			try {
				topicList = new ArrayList<>();
				Type type = new TypeToken<String[]>() {
				}.getType();
				Gson gson = new Gson();
				String[] topics = gson.fromJson(jsonData, type);
				AnalyticsManager.log("User searched for topics",
					EventParameter.from("Number of search results", topics.length),
					EventParameter.from("Search string", searchString));
				initTopics(topicsDBAdapter, topics, topicList);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		return topicList;
	}

	@Override
	protected void onCancelled() {
		isTaskCanceled = true;
		super.onCancelled();
	}
}
