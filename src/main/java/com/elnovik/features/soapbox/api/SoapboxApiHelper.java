/*
 * Builds request descriptors for soapbox server calls. Each helper holds an entry type code and
 * the matching lowercase type name, and optionally a JSON body, a vote action and a topic. Static
 * factories set these for voting, creating, editing, reporting, deleting or just naming a type;
 * the edit factories call the create builders, so edit and create bodies are identical. Type names
 * come from one mapping: 0, 2 and 4 are poll, question and answer, and every other code falls back
 * to post.
 */
package com.elnovik.features.soapbox.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.elnovik.extras.ElnoVikApplication;

import java.util.ArrayList;

public class SoapboxApiHelper
{
	/**
	 * Request body; it stays null for factories that only set the type and name.
	 */
	private JsonObject jsonObject;
	private int type;
	private String namedType;
	private String action;
	private String topic;
	
	private SoapboxApiHelper(int type)
	{
		this.type = type;
	}
	
	public JsonObject getJsonObject()
	{
		return jsonObject;
	}
	
	public String getNamedType()
	{
		return namedType;
	}
	
	public String getAction()
	{
		return action;
	}
	
	// returns null if topic is not supported
	public String getTopic()
	{
		// Returns null when the application-wide topic flag is off, even if a topic was set.
		return ElnoVikApplication.supportTopics ? topic : null;
	}
	
	/**
	 * Voting sets no JSON body; the action is either up_vote or down_vote, and the topic is stored
	 * as given.
	 */
	public static SoapboxApiHelper vote(int type, boolean upVote, String topic)
	{
		SoapboxApiHelper helper = new SoapboxApiHelper(type);
		helper.topic = topic;
		helper.namedType = SoapboxApiHelper.namedTypeOf(type);
		helper.action = upVote ? ACTION_UP_VOTE : ACTION_DOWN_VOTE;
		return helper;
	}
	
	/**
	 * Options go into a JSON array in list order. For example, options yes and no give
	 * poll.options ["yes","no"] next to title and expirationDate, with the author placed beside
	 * the poll object.
	 */
	public static SoapboxApiHelper createPoll(JsonObject author, String title, ArrayList<String> options, long expirationDate)
	{
		SoapboxApiHelper apiHelper = SoapboxApiHelper.createWithoutAction(0);
		apiHelper.jsonObject = new JsonObject();
		JsonObject poll = new JsonObject();
		JsonArray optionsArray = new JsonArray();
		for (String option : options)
		{
			optionsArray.add(option);
		}
		poll.addProperty("title", title);
		poll.addProperty("expirationDate", expirationDate);
		poll.add("options", optionsArray);
		apiHelper.jsonObject.add("poll", poll);
		apiHelper.jsonObject.add("author", author);
		return apiHelper;
	}
	
	public static SoapboxApiHelper createPost(JsonObject author, String title, String body)
	{
		SoapboxApiHelper apiHelper = SoapboxApiHelper.createWithoutAction(1);
		apiHelper.jsonObject = new JsonObject();
		JsonObject post = new JsonObject();
		post.addProperty("title", title);
		post.addProperty("body", body);
		apiHelper.jsonObject.add("post", post);
		apiHelper.jsonObject.add("author", author);
		return apiHelper;
	}
	
	public static SoapboxApiHelper createQuestion(JsonObject author, String title, String body)
	{
		SoapboxApiHelper apiHelper = SoapboxApiHelper.createWithoutAction(2);
		apiHelper.jsonObject = new JsonObject();
		apiHelper.jsonObject.add("author", author);
		JsonObject questionData = new JsonObject();
		questionData.addProperty("title", title);
		questionData.addProperty("body", body);
		apiHelper.jsonObject.add("question", questionData);
		return apiHelper;
	}
	
	/**
	 * Unlike posts and questions, the answer text and the author sit at the top level, not inside
	 * a nested object.
	 */
	public static SoapboxApiHelper createQuestionAnswer(JsonObject author, String answer)
	{
		SoapboxApiHelper apiHelper = SoapboxApiHelper.createWithoutAction(4);
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("answer", answer);
		jsonObject.add("author", author);
		apiHelper.jsonObject = jsonObject;
		return apiHelper;
	}
	
	/**
	 * Report and delete carry only the type and name, with no body or action.
	 */
	public static SoapboxApiHelper report(int type)
	{
		return SoapboxApiHelper.createWithoutAction(type);
	}
	
	public static SoapboxApiHelper delete(int type)
	{
		return SoapboxApiHelper.createWithoutAction(type);
	}
	
	public static SoapboxApiHelper editQuestion(JsonObject author, String title, String body)
	{
		return SoapboxApiHelper.createQuestion(author, title, body);
	}
	
	public static SoapboxApiHelper editPost(JsonObject author, String title, String body)
	{
		return SoapboxApiHelper.createPost(author, title, body);
	}
	
	public static SoapboxApiHelper editAnswer(JsonObject author, String answer)
	{
		return SoapboxApiHelper.createQuestionAnswer(author, answer);
	}
	
	/**
	 * The Get APIs use this to turn a type code into the name used for comment requests; for
	 * example, create(1) gives post.
	 */
	public static SoapboxApiHelper create(int type)
	{
		return SoapboxApiHelper.createWithoutAction(type);
	}
	
	public static SoapboxApiHelper createWithoutAction(int type)
	{
		SoapboxApiHelper apiHelper = new SoapboxApiHelper(type);
		apiHelper.namedType = namedTypeOf(type);
		return apiHelper;
	}
	
	private static String namedTypeOf(int type)
	{
		switch (type)
		{
			case 0:
				return NAMED_TYPE_POLL;
			
			case 2:
				return NAMED_TYPE_QUESTION;
			
			case 4:
				return NAMED_TYPE_ANSWER;
			
			// Any code other than 0, 2 or 4, such as 1 or 6, maps to post.
			default:
				return NAMED_TYPE_POST;
		}
	}
	
	private static final String ACTION_UP_VOTE = "up_vote";
	private static final String ACTION_DOWN_VOTE = "down_vote";
	
	public static final String NAMED_TYPE_POST = "post";
	public static final String NAMED_TYPE_QUESTION = "question";
	public static final String NAMED_TYPE_POLL = "poll";
	public static final String NAMED_TYPE_ANSWER = "answer";
}
