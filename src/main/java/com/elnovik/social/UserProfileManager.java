/*
 * Fetches and parses a user's profile, badges and engagement feed, names and draws badges, and
 * tracks who the logged-in user follows. The single instance keeps the application context, an
 * HTTPS client, a cache of per-engagement seen/clicked flags loaded from the local database, a
 * badge naming config parsed from an asset, and a set of followed user names. Building the
 * instance purges old database rows, loads the cache, parses the config, may start a one-time data
 * migration, and, when logged in, seeds the followed set in the background. Profile and engagement
 * requests answer through TaskListener callbacks on the HTTP client's thread, while follow
 * requests return RxJava streams subscribed on the io scheduler that update the followed set on
 * success.
 */
package com.elnovik.social;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.connection.NetworkService;
import com.elnovik.database.EngagementsDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.follow.GetFollowingFollowersResponse;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.model.InFeed;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.views.BadgeDrawable;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UserProfileManager {
	public static final String TAG = UserProfileManager.class.getCanonicalName();
	/**
	 * Created lazily by the first getInstance call and reused afterwards, so the Context passed to
	 * any later call is ignored.
	 */
	private static UserProfileManager mInstance;
	private final Context mCon;
	/**
	 * These URLs are built from the locale that is current when the class loads; after a locale
	 * change, updateURLs must be called or requests keep going to the old host and subsystem.
	 */
	public static String URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
	public static String URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
	public static String URL_PERSONAL_ENG = URL_BASE_HTTPS + "api/" + LocaleManager.getInstance().getCurrentLocale().getSubsystem() + "/get_personal_engagements_feed.json";
	public static String URL_PERSONAL_PROFILE = URL_BASE_HTTPS + "api/get_personal_profile.json";
	public static String URL_PERSONAL_PROFILE_SUBSYSTEM = URL_BASE_HTTPS + "api/" + LocaleManager.getInstance().getCurrentLocale().getSubsystem() + "/get_personal_profile.json";
	public static String URL_UPDATE_PERSONAL_PROFILE = URL_BASE_HTTPS + "api/update_personal_profile.json";
	/**
	 * Format template: %1$s is the target subsystem and %2$s the source subsystem, filled by
	 * migrateUserDataFromSubsystem.
	 */
	public static String URL_MIGRATE_USER_DATA_FROM_SUBSYS = URL_BASE_HTTPS + "api/%1$s/migrate_user_data_from_subsystem/%2$s.json";
	/**
	 * Filled on the first isSupported call and reused after that.
	 */
	private static ArrayList<String> supportedLanguages;
	private HTTPSConnection mClient;
	/**
	 * In-memory copy of the database rows holding seen and clicked flags; lookups use contains and
	 * indexOf, so they depend on EngagementMetadata's equality to match a new metadata object
	 * against a cached one.
	 */
	private List<EngagementMetadata> metadataList;
	/**
	 * Holds the list from the latest successful parseUserEngagementResponse, which is the batch
	 * markEngagementsAsSeen marks.
	 */
	private List<UserEngagement> lastEngagementQueried;
	/**
	 * Parsed from the asset at CONFIG_PATH in the constructor; readers check it through
	 * hasValidConfig or getConfigNames before use.
	 */
	private Config config;
	/**
	 * User names followed by the logged-in user, keyed by userName alone. It is changed from
	 * io-scheduler callbacks, so every access synchronizes on the set itself.
	 */
	private final HashSet<String> followedUsers;

	public static UserProfileManager getInstance(Context con) {
		if (null == mInstance) {
			mInstance = new UserProfileManager(con);
		}
		return mInstance;
	}

	/**
	 * The steps run in order: purge, load the cache, parse the config, then the migration and
	 * following fetch, which both depend on the login state.
	 */
	private UserProfileManager(Context con) {
		mCon = con.getApplicationContext();
		mClient = new HTTPSConnection(mCon);
		// Old rows are cleared before getAll so the purged entries never enter metadataList.
		EngagementsDBAdapter.getInstance(mCon).clearOldEntries();
		metadataList = EngagementsDBAdapter.getInstance(mCon).getAll();
		lastEngagementQueried = new ArrayList<>();
		followedUsers = new HashSet<>();

		long startTime = System.currentTimeMillis();

		String jsonStr = CommonUtilities.loadFromAsset(mCon, CONFIG_PATH);
		// Gson needs a Type token here; if the asset content is empty, config stays null, and the
		// badge naming methods fall back to string resources.
		final Type type = new TypeToken<Config>() {
		}.getType();
		config = new Gson().fromJson(jsonStr, type);

		LogUtils.LOGI(TAG, "Config took " + DateTimeUtil.millisSince(startTime));

		// Runs only for the listed packages and only until a migration succeeds once for the
		// current user name (see shouldMigrateUserData).
		maybeDoUserDataMigration();

		// The followed-user set is seeded only for a logged-in user; otherwise isFollowingUser
		// returns false until followUser succeeds.
		if (CommentsManager.isLoggedIn()) {
			FirebaseCrashlytics.getInstance().setUserId(CommentsManager.getCurrentDisplayName());

			LoginIdentity loginIdentity = new LoginIdentity();
			loginIdentity.serverKey = CommentsManager.getServerKey();
			loginIdentity.networkName = CommentsManager.getNetworkName();
			loginIdentity.userName = CommentsManager.getUserName();
			loginIdentity.displayName = CommentsManager.getCurrentDisplayName();
			updateFollowing(loginIdentity);
		}
	}

	/**
	 * Does nothing and calls no listener when the tagline is empty or no user is logged in;
	 * otherwise the base login JSON gets a "tagline" property and is posted, and the listener
	 * hears back on the HTTP client's callback thread.
	 */
	public void updateUserTagline(final String tagline, final TaskListener<String> listener) {
		if (!TextUtils.isEmpty(tagline) && CommentsManager.isLoggedIn()) {
			JsonObject baseJson = CommentsManager.getBaseJsonObject();
			baseJson.addProperty("tagline", tagline);

			mClient.postDataAsync(URL_UPDATE_PERSONAL_PROFILE, baseJson.toString(), new Callback() {

				@Override
				public void onFailure(Call call, IOException e) {
					// listener may be null here, as in the success path.
					if (listener != null) {
						listener.onError();
					}
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// Only the status code is needed, and it stays readable after the body is
					// closed, so closing first releases the connection on both branches.
					response.close();
					if (response.isSuccessful()) {
						LogUtils.LOGI(TAG, "Tagline updated to " + tagline);
						if (listener != null) {
							listener.onSuccess(tagline);
						}
					} else if (listener != null) {
						listener.onError();
					}
				}
			});
		}
	}

	/**
	 * Posts the network, user and optional server key to the subsystem profile URL. Unlike
	 * updateUserTagline, this method requires a non-null listener, because both callbacks call it
	 * without a check.
	 */
	public void getUserProfile(String networkName, String serverKey, String userName, final TaskListener<UserProfile> listener) {

		JsonObject json = getUserProfileJsonObject(networkName, serverKey, userName);

		mClient.postDataAsync(URL_PERSONAL_PROFILE_SUBSYSTEM, json.toString(), new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				listener.onError();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				if (response != null && response.isSuccessful()) {
					// Reading the body as a string consumes and closes it, so this branch needs no
					// explicit close.
					String serializedResponse = response.body().string();
					final UserProfile userProfile = parseUserProfileResponse(serializedResponse);
					if (userProfile == null) {
						listener.onError();
						return;
					}

					if (userProfile.badges != null) {
						fillMissingBadges(userProfile);
					}
					listener.onSuccess(userProfile);

				} else {
					if (response != null) {
						response.close();
					}
					listener.onError();
				}
			}
		});
	}

	/**
	 * Returns null for empty input, a response whose "success" is false, or malformed JSON.
	 * Otherwise it maps "details" to a UserProfile and normalizes the badges in a fixed order:
	 * gaming fixes remove duplicate reader badges first, fillMissingBadges then adds one
	 * placeholder per missing type, and sorting comes last so placeholders are ordered too.
	 */
	public UserProfile parseUserProfileResponse(String response) {
		if (TextUtils.isEmpty(response)) {
			return null;
		}

		try {
			JsonObject rootObj = new JsonParser().parse(response).getAsJsonObject();

			if (rootObj.get("success").getAsBoolean()) {
				JsonObject actionsObj = rootObj.getAsJsonObject("details");
				UserProfile profile = new Gson().fromJson(actionsObj, UserProfile.class);
				fixGamingBadges(profile);
				// fillMissingBadges adds to this list, so it must exist even when the server sent
				// no badges.
				if (profile.badges == null) {
					profile.badges = new ArrayList<>();
				}
				fillMissingBadges(profile);
				sortBadgesByLevel(profile);

				return profile;
			} else {
				return null;
			}
		} catch (JsonSyntaxException e) {
			return null;
		}

	}

	/**
	 * Sorts in place by descending weight, because the comparator subtracts the first badge's
	 * weight from the second's. For example, weights 1, 3, 2 become 3, 2, 1. A null profile or
	 * null badge list is left alone.
	 */
	public static void sortBadgesByLevel(UserProfile profile) {
		if (profile != null && profile.badges != null) {
			Collections.sort(profile.badges, new Comparator<Badge>() {
				@Override
				public int compare(Badge badge, Badge t1) {
					// Reverse sort
					return t1.getWeight() - badge.getWeight();
				}
			});
		}
	}

	/**
	 * Builds the request body shared by the profile and engagement calls. serverKey is added only
	 * when it is non-empty, so an empty key sends just networkName and userName.
	 */
	public JsonObject getUserProfileJsonObject(String networkName, String serverKey, String userName) {
		JsonObject json = new JsonObject();
		json.addProperty("networkName", networkName);
		json.addProperty("userName", userName);
		if (!TextUtils.isEmpty(serverKey)) {
			json.addProperty("serverKey", serverKey);
		}
		return json;
	}

	/**
	 * Adds timezone and locale to the body before posting to the engagements URL for the current
	 * subsystem. If parsing fails or the server reports no success, the listener gets
	 * onSuccess(null) rather than onError; only an exception while reading or parsing reaches
	 * onError.
	 */
	public void getUserEngagements(String networkName, String serverKey, String userName, final TaskListener<ArrayList<UserEngagement>> listener) {
		JsonObject json = getUserProfileJsonObject(networkName, serverKey, userName);
		CommentsManager.addTZAndLocale(json);

		mClient.postDataAsync(URL_PERSONAL_ENG, json.toString(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				listener.onError();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				if (response != null && response.isSuccessful()) {
					try {
						String serializedResponse = response.body().string();
						ArrayList<UserEngagement> actions = parseUserEngagementResponse(serializedResponse);
						listener.onSuccess(actions);

					} catch (Exception e) {
						listener.onError();
					}
				} else {
					if (response != null) {
						response.close();
					}
					listener.onError();
				}
			}

		});

	}

	/**
	 * Reports how many engagements count as new notifications. A null listener makes this return
	 * at once, and a logged-out user gets 0 without any network call.
	 */
	public void getNotificationsCount(final TaskListener<Integer> listener) {
		if (listener == null) {
			LogUtils.LOGW(TAG, "listener is null,skipping getNotificationsCount() ");
			return;
		}

		if (!CommentsManager.isLoggedIn()) {
			listener.onSuccess(0);
			return;
		}

		getUserEngagements(CommentsManager.getNetworkName(),
				CommentsManager.getServerKey(),
				CommentsManager.getUserName(),
				new TaskListener<ArrayList<UserEngagement>>() {
					@Override
					public void onSuccess(ArrayList<UserEngagement> userEngagements) {

						// If getUserEngagements delivered null, the loop throws here, and the
						// catch turns that into onError.
						try {

							int notifCount = 0;

							// Counts engagements that pass shouldIncreaseNotificationCount. For
							// example, three engagements where one is seen and one is fifteen days
							// old give a count of 1.
							for (UserEngagement eng : userEngagements) {
								if (shouldIncreaseNotificationCount(eng)) {
									notifCount += 1;

								}

							}

							LogUtils.LOGI(TAG, String.format("getNotificationsCount - %d", notifCount));

							listener.onSuccess(notifCount);
						} catch (Exception e) {
							listener.onError();
						}
					}

					@Override
					public void onError() {
						listener.onError();
					}
				});
	}

	/**
	 * Returns null for empty input, "success" false, or malformed JSON. On success it reverses the
	 * server's order of "engagements" and keeps that same list in lastEngagementQueried, so a
	 * later markEngagementsAsSeen marks exactly this batch.
	 */
	public ArrayList<UserEngagement> parseUserEngagementResponse(final String response) {
		if (TextUtils.isEmpty(response)) {
			return null;
		}

		final ArrayList<UserEngagement> actions;
		final Type type;

		try {
			final JsonObject rootObj = new JsonParser().parse(response).getAsJsonObject();

			if (rootObj.get("success").getAsBoolean()) {
				final JsonArray actionsObj = rootObj.getAsJsonArray("engagements");
				type = new TypeToken<ArrayList<UserEngagement>>() {
				}.getType();
				actions = new Gson().fromJson(actionsObj, type);
				Collections.reverse(actions);
				lastEngagementQueried = actions;
				return actions;
			}
		} catch (JsonSyntaxException ignored) {
		}
		return null;
	}

	/**
	 * Parses the same envelope as the engagement parser, reading the "infeeds" array, but keeps
	 * the server order and caches nothing.
	 */
	public ArrayList<InFeed> parseInFeedsResponse(final String response) {
		if (TextUtils.isEmpty(response)) {
			return null;
		}

		final ArrayList<InFeed> infeeds;
		final Type type;

		try {
			final JsonObject rootObj = new JsonParser().parse(response).getAsJsonObject();

			if (rootObj.get("success").getAsBoolean()) {
				final JsonArray infeedsObj = rootObj.getAsJsonArray("infeeds");
				type = new TypeToken<ArrayList<InFeed>>() {
				}.getType();
				infeeds = new Gson().fromJson(infeedsObj, type);
				return infeeds;
			}
		} catch (JsonSyntaxException ignored) {
		}
		return null;
	}

	/**
	 * Counts an engagement only if all three hold: it is high priority, no cached metadata marks
	 * it seen, and it is at most 14 days old.
	 */
	public boolean shouldIncreaseNotificationCount(UserEngagement engagement) {

		return isHighPriority(engagement) && !isEngagementSeen(engagement) && !isOlderThanTwoWeeks(engagement);

	}

	private boolean isOlderThanTwoWeeks(UserEngagement engagement) {
		// 14 days is 1,209,600,000 ms; getTime is passed to millisSince, so it must be in the form
		// that helper expects.
		return DateTimeUtil.millisSince(engagement.getTime()) > TimeUnit.DAYS.toMillis(14);
	}

	/**
	 * When an equal entry is already cached, the cached instance is flagged and persisted instead
	 * of the argument, so the seen flag it already carries is kept in the database row. An unknown
	 * engagement is appended to the cache and inserted.
	 */
	private void markEngagementAsClicked(EngagementMetadata engagement) {
		engagement.setClicked(true);
		if (!metadataList.contains(engagement)) {
			metadataList.add(engagement);
		} else {
			int idx = metadataList.indexOf(engagement);
			engagement = metadataList.get(idx);
			engagement.setClicked(true);
		}
		EngagementsDBAdapter.getInstance(mCon).updateOrInsert(engagement);
	}

	/**
	 * An engagement with no cached metadata counts as unseen, so it can still raise the
	 * notification count.
	 */
	private boolean isEngagementSeen(final UserEngagement engagement) {
		EngagementMetadata metadata = new EngagementMetadata(engagement);
		final int idx = metadataList.indexOf(metadata);
		if (idx < 0) {
			return false;
		} else {
			metadata = metadataList.get(idx);
			return metadata.isSeen();
		}
	}

	/**
	 * Same lookup as isEngagementSeen, but reads the clicked flag; uncached engagements are
	 * reported as not clicked.
	 */
	public boolean isEngagementClicked(final UserEngagement engagement) {
		EngagementMetadata metadata = new EngagementMetadata(engagement);
		final int idx = metadataList.indexOf(metadata);
		if (idx < 0) {
			return false;
		} else {
			metadata = metadataList.get(idx);
			return metadata.isClicked();
		}
	}

	public void markEngagementAsClicked(final UserEngagement engagement) {
		markEngagementAsClicked(new EngagementMetadata(engagement));
	}

	private void markEngagementAsSeen(final UserEngagement engagement) {
		markEngagementAsSeen(new EngagementMetadata(engagement));
	}

	/**
	 * Mirrors markEngagementAsClicked: reuses a cached equal entry so its clicked flag survives,
	 * or appends the new one, then writes it through updateOrInsert.
	 */
	public void markEngagementAsSeen(EngagementMetadata engagement) {
		engagement.setSeen(true);
		if (!metadataList.contains(engagement)) {
			metadataList.add(engagement);
		} else {
			int idx = metadataList.indexOf(engagement);
			engagement = metadataList.get(idx);
			engagement.setSeen(true);
		}
		EngagementsDBAdapter.getInstance(mCon).updateOrInsert(engagement);
	}

	/**
	 * Logs every row read fresh from the database, not from metadataList, so it shows what is
	 * persisted.
	 */
	private void dump() {
		LogUtils.LOGI(TAG, "-- new dump -- \n");
		for (EngagementMetadata metadata : EngagementsDBAdapter.getInstance(mCon).getAll()) {
			LogUtils.LOGI(TAG, metadata.toString());
		}
		LogUtils.LOGI(TAG, "-- end of dump -- \n");
	}

	/**
	 * Every type other than "TAGGED-AN-ITEM" is high priority. A tagging engagement counts only
	 * when upvotesAfterMe is at least 1, so one with 0 later upvotes never raises the count.
	 */
	public static boolean isHighPriority(final UserEngagement engagement) {
		return !engagement.getEngagementType().equals("TAGGED-AN-ITEM") || engagement.getDetails().upvotesAfterMe >= 1;
	}

	/**
	 * Marks each engagement from the latest parsed batch, writing one database update per
	 * engagement.
	 */
	public void markEngagementsAsSeen() {
		if (lastEngagementQueried == null)
			return;

		for (UserEngagement engagement : lastEngagementQueried) {
			markEngagementAsSeen(engagement);
		}

	}

	/**
	 * Keeps only badges of the given type. Badges of the current subsystem are inserted at index
	 * 0, so among themselves they end up reversed, while the other badges keep their input order.
	 * For example, [A other, B this, C this] gives [C, B, A].
	 */
	public static List<Badge> groupBadgesByType(final String badgeType, final List<Badge> badges) {
		List<Badge> badgesByType = new ArrayList<>();
		for (Badge badge : badges) {
			if (badge.badgeType.equals(badgeType)) {
				if (badge.badgeType.equals(Badge.TYPE_READER) && !UserProfileManager.canAddBadge(badge)) {
					continue;
				}
				// badges of this app come first
				if (isBadgeOfThisApp(badge)) {
					badgesByType.add(0, badge);
				} else {
					badgesByType.add(badge);
				}
			}
		}
		return badgesByType;
	}

	/**
	 * True when the badge's subsystem equals the current locale's subsystem; a null badge
	 * subsystem never matches.
	 */
	public static boolean isBadgeOfThisApp(Badge badge) {
		return LocaleManager.getInstance().getCurrentLocale().getSubsystem().equals(badge.getSubsystem());
	}

	/**
	 * Accepts only the commenter, reader and editor types.
	 */
	private static boolean canAddBadge(final Badge badge) {
		return Badge.TYPE_COMMENTER.equals(badge.badgeType) ||
				Badge.TYPE_READER.equals(badge.badgeType) ||
				Badge.TYPE_EDITOR.equals(badge.badgeType);
	}

	/**
	 * With a valid config, returns the mapped topic name, which is null when the subsystem is not
	 * a key. The app name is returned only when the config is invalid or the lookup throws.
	 */
	public String getTopicName(String subsystem) {
		try {
			if (hasValidConfig()) {
				return getConfigNames().badgesTopicName.get(subsystem);
			}
		} catch (Throwable e) {
			LogUtils.LOGI(TAG, String.format("Could not find topic name for %s using default topic", subsystem));
		}

		return mCon.getString(R.string.app_name);
	}

	/**
	 * An unknown subsystem passes null to Color.parseColor, and a malformed string also throws;
	 * both are caught and fall back to the primary color resource.
	 */
	public int getColorOfSystem(String subsystem) {
		if (hasValidConfig()) {
			try {
				return Color.parseColor(config.appPrimaryColors.get(subsystem));
			} catch (Exception e) {
				LogUtils.LOGI(TAG, String.format("Could not find topic name for %s using default topic", subsystem));
			}
		}
		return ContextCompat.getColor(mCon, R.color.primary);
	}

	/**
	 * Builds a display name from the config for the current language, falling back to the
	 * "default" names, and to fixed string resources when the config gives nothing.
	 */
	public String getBadgeName(Badge badge) {
		String name = "";

		if (hasValidConfig()) {
			String subsystem;

			// Reader and superfan names follow the badge's own subsystem, with "root" when it has
			// none. The other types always use the current locale's subsystem.
			if (Badge.TYPE_READER.equals(badge.badgeType) ||
					Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
				subsystem = badge.subsystem;
				if (TextUtils.isEmpty(subsystem)) {
					subsystem = "root";
				}
			} else {
				subsystem = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
			}

			// An empty or missing topic is replaced by the "top" string, so names that combine
			// topic and label still have a first word.
			String topicName = getBadgeTopicName(subsystem);

			if (TextUtils.isEmpty(topicName)) {
				topicName = mCon.getString(R.string.top);
			}

			// An empty BadgeNames has only null fields, so each type below falls through to the
			// default names.
			BadgeNames badgeNames = getBadgeNames(subsystem);
			if (badgeNames == null) {
				badgeNames = new BadgeNames();
			}

			BadgeNames defaultNamesBadges = getBadgeNames("default");

			// A language-specific reader label always follows the topic. The default label swaps
			// the order on right-to-left layouts: topic T and label L give "T L", or "L T" for
			// RTL.
			if (Badge.TYPE_READER.equals(badge.badgeType)) {
				if (!TextUtils.isEmpty(badgeNames.reader)) {
					name = String.format("%s %s", topicName, badgeNames.reader);
				} else if (defaultNamesBadges != null &&
						!TextUtils.isEmpty(defaultNamesBadges.reader)) {
					if (CommonUtilities.isRTL()) {
						name = String.format("%s %s", defaultNamesBadges.reader, topicName);
					} else {
						name = String.format("%s %s", topicName, defaultNamesBadges.reader);
					}
				}
			}

			// Commenter and editor names are the bare label, with no topic.
			if (Badge.TYPE_COMMENTER.equals(badge.badgeType)) {
				if (!TextUtils.isEmpty(badgeNames.commenter)) {
					name = String.format("%s", badgeNames.commenter);
				} else if (defaultNamesBadges != null &&
						!TextUtils.isEmpty(defaultNamesBadges.commenter)) {
					name = String.format("%s", defaultNamesBadges.commenter);
				}
			}

			if (Badge.TYPE_EDITOR.equals(badge.badgeType)) {
				if (!TextUtils.isEmpty(badgeNames.editor)) {
					name = String.format("%s", badgeNames.editor);
				} else if (defaultNamesBadges != null &&
						!TextUtils.isEmpty(defaultNamesBadges.editor)) {
					name = String.format("%s", defaultNamesBadges.editor);
				}
			}

			// A language-specific superfan label stands alone, while the default label is combined
			// with the topic using the same RTL ordering as the reader.
			if (Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
				if (!TextUtils.isEmpty(badgeNames.superfan)) {
					name = String.format("%s", badgeNames.superfan);
				} else if (defaultNamesBadges != null &&
						!TextUtils.isEmpty(defaultNamesBadges.superfan)) {
					if (CommonUtilities.isRTL()) {
						name = String.format("%s %s", defaultNamesBadges.superfan, topicName);
					} else {
						name = String.format("%s %s", topicName, defaultNamesBadges.superfan);
					}
				}
			}
		}

		// Reached when the config is invalid or gave an empty name. Any type that is not
		// commenter, editor or reader gets the superfan string.
		if (TextUtils.isEmpty(name)) {
			if (badge.badgeType.equals(Badge.TYPE_COMMENTER)) {
				name = mCon.getString(R.string.badge_commenter);
			} else if (badge.badgeType.equals(Badge.TYPE_EDITOR)) {
				name = mCon.getString(R.string.badge_editor);
			} else if (badge.badgeType.equals(Badge.TYPE_READER)) {
				name = mCon.getString(R.string.badge_reader);
			} else {
				name = mCon.getString(R.string.badge_superfan);
			}
		}

		return name;

	}

	/**
	 * Returns null when the config has no names for the current language or default, or when the
	 * subsystem is not a key.
	 */
	public BadgeNames getBadgeNames(String subsystem) {
		BadgeNames badgeNames = null;

		final Config.Names currentLanguageConfigNames = getConfigNames();

		if (currentLanguageConfigNames != null) {
			badgeNames = currentLanguageConfigNames.badgesNames.get(subsystem);
		}

		return badgeNames;
	}

	/**
	 * Returns "" when no config names exist, and null when the subsystem is missing from the map.
	 * Callers check with TextUtils.isEmpty, which covers both.
	 */
	public String getBadgeTopicName(String subsystem) {
		String topicName = "";

		final Config.Names currentLanguageConfigNames = getConfigNames();

		if (currentLanguageConfigNames != null) {
			topicName = currentLanguageConfigNames.badgesTopicName.get(subsystem);
		}

		return topicName;
	}

	/**
	 * Picks the names entry for the current language; with no such entry, the "default" entry is
	 * returned. If the language entry has a missing or empty map, the default map is assigned into
	 * the language entry itself, so the config object is changed permanently and later calls skip
	 * the merge.
	 */
	private Config.Names getConfigNames() {
		if (config != null && config.names != null) {
			final Config.Names defaultNames = config.names.get("default");
			final Config.Names langNames = config.names.get(getCurrentLanguage());

			if (langNames == null) {
				return defaultNames;
			} else if (langNames.badgesNames == null || langNames.badgesNames.isEmpty()) {
				langNames.badgesNames = defaultNames.badgesNames;
			}

			if (langNames.badgesTopicName == null || langNames.badgesTopicName.isEmpty()) {
				langNames.badgesTopicName = defaultNames.badgesTopicName;
			}

			return langNames;
		} else {
			return null;
		}
	}

	/**
	 * A locale with an empty language uses the "default" key in the config names.
	 */
	private String getCurrentLanguage() {
		final String lang = LocaleManager.getInstance().getCurrentLocale().getLang();
		return TextUtils.isEmpty(lang) ? "default" : lang;
	}

	/**
	 * Only the bronze, silver and gold constants map to a name; any other level, including none,
	 * gives "".
	 */
	public String getBadgeLevel(final int level) {
		String levelName = "";
		if (level == Badge.LEVEL_BRONZE) {
			levelName = mCon.getString(R.string.bronze);
		} else if (level == Badge.LEVEL_SILVER) {
			levelName = mCon.getString(R.string.silver);
		} else if (level == Badge.LEVEL_GOLD) {
			levelName = mCon.getString(R.string.gold);
		}

		return levelName;
	}

	/**
	 * Any type other than commenter or editor, including superfan, gets the reading action.
	 */
	public static String getBadgeAction(Context con, String badgeType) {
		if (badgeType.equals(Badge.TYPE_COMMENTER)) {
			return con.getString(R.string.up_vote);
		} else if (badgeType.equals(Badge.TYPE_EDITOR)) {
			return con.getString(R.string.tagging);
		} else {
			return con.getString(R.string.reading);
		}
	}

	/**
	 * Superfan badges have no level suffix. Every other type appends a space and the level name,
	 * so a badge with no level gives "Name " with a trailing space.
	 */
	public String getBadgeNameAndLevel(Badge badge) {
		final String badgeName = getBadgeName(badge);

		if (Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
			return badgeName;
		} else {
			return badgeName.concat(" ").concat(getBadgeLevel(badge.ownedLevel));
		}
	}

	/**
	 * For each of the four types absent from profile.badges, appends a new Badge carrying only its
	 * type. Reader and superfan placeholders get the current subsystem so naming and icon lookups
	 * have one. profile.badges must be non-null, and a type that is already present is never
	 * duplicated.
	 */
	public void fillMissingBadges(UserProfile profile) {
		final String[] badgesTypes = {Badge.TYPE_COMMENTER, Badge.TYPE_EDITOR, Badge.TYPE_READER, Badge.TYPE_SUPERFAN};
		Badge badge;

		for (String badgeType : badgesTypes) {
			boolean found = false;
			for (Badge b : profile.badges) {
				if (badgeType.equals(b.badgeType)) {
					found = true;
					break;
				}
			}
			if (!found) {
				badge = new Badge();
				badge.badgeType = badgeType;
				if (badgeType.equals(Badge.TYPE_READER) || badgeType.equals(Badge.TYPE_SUPERFAN)) {
					badge.subsystem = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
				}
				profile.badges.add(badge);
			}
		}
	}

	/**
	 * Goes through the singleton to name the badge, then picks a string. Dusty badges get a text
	 * with the points for the next level and the action verb, chosen by level, except superfan,
	 * which uses the name. Non-dusty badges get a per-type, per-level "win" text. Combinations not
	 * listed, such as a dusty badge with no level, return "".
	 */
	public static String getBadgeDescription(Context con, Badge badge) {
		final String badgeName = getInstance(con).getBadgeName(badge);

		if (badge.dusty) {
			final int pointsLeft = badge.totalPointsForNextLevel;
			final String action = getBadgeAction(con, badge.badgeType);

			if (Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
				return con.getString(R.string.badge_superfan_dusty_desc, badgeName);

			} else if (badge.ownedLevel == Badge.LEVEL_BRONZE) { // Bronze
				return con.getString(R.string.badge_bronze_dusty_desc, pointsLeft, action);
			} else if (badge.ownedLevel == Badge.LEVEL_SILVER) {// Silver
				return con.getString(R.string.badge_silver_dusty_desc, pointsLeft, action);
			} else if (badge.ownedLevel == Badge.LEVEL_GOLD) {// Gold
				return con.getString(R.string.badge_gold_dusty_desc, pointsLeft, action);
			}

		} else {

			if (badge.badgeType.equals(Badge.TYPE_COMMENTER)) {
				if (badge.ownedLevel == Badge.LEVEL_NONE) {
					return con.getString(R.string.badge_win_commenter_none);
				} else if (badge.ownedLevel == Badge.LEVEL_BRONZE) {
					return con.getString(R.string.badge_win_commenter_bronze);
				} else if (badge.ownedLevel == Badge.LEVEL_SILVER) {
					return con.getString(R.string.badge_win_commenter_silver);
				} else if (badge.ownedLevel == Badge.LEVEL_GOLD) {
					return con.getString(R.string.badge_win_commenter_gold);
				}
			} else if (badge.badgeType.equals(Badge.TYPE_EDITOR)) {
				if (badge.ownedLevel == Badge.LEVEL_NONE) {
					return con.getString(R.string.badge_win_tagger_none);
				} else if (badge.ownedLevel == Badge.LEVEL_BRONZE) {
					return con.getString(R.string.badge_win_tagger_bronze);
				} else if (badge.ownedLevel == Badge.LEVEL_SILVER) {
					return con.getString(R.string.badge_win_tagger_silver);
				} else if (badge.ownedLevel == Badge.LEVEL_GOLD) {
					return con.getString(R.string.badge_win_tagger_gold);
				}
			} else if (badge.badgeType.equals(Badge.TYPE_READER)) {
				if (badge.ownedLevel == Badge.LEVEL_NONE) {
					return con.getString(R.string.badge_win_reader_none);
				} else if (badge.ownedLevel == Badge.LEVEL_BRONZE) {
					return con.getString(R.string.badge_win_reader_bronze);
				} else if (badge.ownedLevel == Badge.LEVEL_SILVER) {
					return con.getString(R.string.badge_win_reader_silver);
				} else if (badge.ownedLevel == Badge.LEVEL_GOLD) {
					// Only the gold reader text is formatted with the app name.
					return con.getString(R.string.badge_win_reader_gold, con.getString(R.string.app_name));
				}
			} else if (badge.badgeType.equals(Badge.TYPE_SUPERFAN)) {
				if (badge.ownedLevel == Badge.LEVEL_NONE) {
					return con.getString(R.string.badge_win_superfan_none, badgeName);
				} else {
					return con.getString(R.string.badge_win_superfan, badgeName);
				}
			}

		}

		return "";
	}

	/**
	 * Calls getConfigNames up to three times; the first call may already merge default maps into
	 * the language entry.
	 */
	public boolean hasValidConfig() {
		return config != null && getConfigNames() != null &&
				getConfigNames().badgesNames != null &&
				getConfigNames().badgesTopicName != null;
	}

	/**
	 * Picks the icon shown next to a comment, in priority order. A superfan badge that is owned,
	 * has a superfan drawable and has an ic_comment_<subsystem>_superfan drawable wins. Next comes
	 * the first owned commenter badge, then an owned reader badge. A reader badge uses its
	 * dedicated drawable when one exists, or else a generic scholar drawable layered with the app
	 * icon. Returns null when no badge qualifies, or when a reader badge's subsystem has no app
	 * icon.
	 */
	public Drawable getCommentBadgeDrawable(final List<Badge> badges) {
		Drawable commentBadgeDrawable = null;
		int commentBadgeResId = 0;
		Badge commentBadge = null;
		// Superfan badge takes priority
		for (Badge badge : badges) {
			if (Badge.TYPE_SUPERFAN.equals(badge.badgeType) && badge.ownedLevel > Badge.LEVEL_NONE && canShowSuperfanBadge(badge.getSubsystem())) {
				final String resName = String.format("ic_comment_%1$s_superfan", badge.getSubsystem());
				// getIdentifier returns 0 when no drawable has that name, so the loop goes on to
				// the next badge.
				commentBadgeResId = mCon.getResources().getIdentifier(resName, "drawable", mCon.getPackageName());
				if (commentBadgeResId != 0) {
					//this badge is priority
					return mCon.getResources().getDrawable(commentBadgeResId);
				}
			}
		}

		for (Badge badge : badges) {
			if (Badge.TYPE_COMMENTER.equals(badge.badgeType) && badge.ownedLevel > Badge.LEVEL_NONE) {
				commentBadge = badge;
				if (badge.ownedLevel == Badge.LEVEL_BRONZE) {
					commentBadgeResId = R.drawable.ic_comment_debater_bronze;
				}
				if (badge.ownedLevel == Badge.LEVEL_SILVER) {
					commentBadgeResId = R.drawable.ic_comment_debater_silver;
				}
				if (badge.ownedLevel == Badge.LEVEL_GOLD) {
					commentBadgeResId = R.drawable.ic_comment_debater_gold;
				}
				break;
			}
		}

		// if we haven't found a comment badge then search a scholar one
		if (commentBadge == null)
			for (Badge readerBadge : badges) {
				if (Badge.TYPE_READER.equals(readerBadge.badgeType) && readerBadge.ownedLevel > Badge.LEVEL_NONE) {
					commentBadge = readerBadge;

					final int dedicatedResId = BadgeDrawable.getDedicatedCommentScholarResourceId(mCon, readerBadge);

					if (dedicatedResId != 0) {
						commentBadgeResId = dedicatedResId;
						return mCon.getResources().getDrawable(commentBadgeResId);
					}

					if (readerBadge.ownedLevel == Badge.LEVEL_BRONZE) {
						commentBadgeResId = R.drawable.ic_comment_scholar_bronze;
					}
					if (readerBadge.ownedLevel == Badge.LEVEL_SILVER) {
						commentBadgeResId = R.drawable.ic_comment_scholar_silver;
					}
					if (readerBadge.ownedLevel == Badge.LEVEL_GOLD) {
						commentBadgeResId = R.drawable.ic_comment_scholar_gold;
					}
				}
			}

		if (commentBadge != null) {
			if (Badge.TYPE_COMMENTER.equals(commentBadge.badgeType)) {
				commentBadgeDrawable = mCon.getResources().getDrawable(commentBadgeResId);
			} else if (Badge.TYPE_READER.equals(commentBadge.badgeType)) {
				final Drawable readerBadgeDrawable = mCon.getResources().getDrawable(commentBadgeResId);
				final int appIconResourceId = getAppIconResourceId(commentBadge.getSubsystem());

				if (appIconResourceId != 0) {
					final Drawable appIconDrawable = mCon.getResources().getDrawable(appIconResourceId);
					final Drawable[] layers = new Drawable[2];
					layers[0] = readerBadgeDrawable;
					layers[1] = appIconDrawable;
					// Layer 1, the app icon, is inset on every side by the offset from
					// getSizeInDp(mCon, 2), so it sits inside the reader badge in layer 0.
					final LayerDrawable layerDrawable = new LayerDrawable(layers);
					final int offsetInPixels = CommonUtilities.getSizeInDp(mCon, 2);
					layerDrawable.setLayerInset(1, offsetInPixels, offsetInPixels, offsetInPixels, offsetInPixels);
					commentBadgeDrawable = layerDrawable;
				}
			}
		}
		return commentBadgeDrawable;
	}

	/**
	 * Builds the resource name as the lower-cased subsystem with spaces turned into underscores,
	 * plus "_small_ic", with "49ers" rewritten to "fortyniners". For example, "My Team" gives
	 * my_team_small_ic, and null gives root_small_ic. Returns 0 when no such drawable exists.
	 */
	public int getAppIconResourceId(final String subsystem) {
		final int appIconResourceId;
		final String subsystemLocal = subsystem == null ? "root" : subsystem;
		final String name = subsystemLocal.toLowerCase().replaceAll(" ", "_").concat("_small_ic");
		final String resName = name.contains("49ers") ? name.replace("49ers", "fortyniners") : name;
		appIconResourceId = mCon.getResources().getIdentifier(resName, "drawable", mCon.getPackageName());
		return appIconResourceId;
	}

	public int getSuperfanDrawableResourceId(Badge superfan) {
		// This writes "root" into the badge itself, so the caller's badge keeps that subsystem
		// afterwards.
		if (superfan.subsystem == null) {
			superfan.subsystem = "root";
		}
		// Unlike getAppIconResourceId, the name is not lower-cased, so the subsystem's case must
		// match the drawable name.
		String resName = superfan.subsystem.replaceAll(" ", "_").concat("_superfan_badge");
		resName = resName.contains("49ers") ? resName.replace("49ers", "fortyniners") : resName;

		// An owned badge uses its subsystem's drawable, which can be 0 if none exists; an unowned
		// badge always uses the general superfan drawable.
		if (superfan.ownedLevel > Badge.LEVEL_NONE) {
			return mCon.getResources().getIdentifier(resName, "drawable", mCon.getPackageName());
		} else {
			return mCon.getResources().getIdentifier("general_superfan_badge", "drawable", mCon.getPackageName());
		}
	}

	/**
	 * Returns false for a null or empty list; badgeType itself must be non-null.
	 */
	public static boolean hasBadgeOfType(List<Badge> badgeList, String badgeType) {
		if (badgeList != null && !badgeList.isEmpty()) {
			for (Badge badge : badgeList) {
				if (badgeType.equals(badge.badgeType)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns false when profiles are disabled app-wide. Languages are checked only for
	 * multi-language locales: when foreign device locales are supported, the device language must
	 * be listed, and the app language always must be. For example, a device language of "pt" with
	 * foreign locales supported gives false.
	 */
	public static boolean isSupported() {
		if (ElnoVikApplication.isUserProfileDisabled()) {
			return false;
		}

		if (supportedLanguages == null) {
			supportedLanguages = new ArrayList<>();
			supportedLanguages.add("en");
			supportedLanguages.add("ru");
			supportedLanguages.add("fr");
			supportedLanguages.add("it");
			supportedLanguages.add("es");
			supportedLanguages.add("de");
		}

		final LocaleManager localeManager = LocaleManager.getInstance();

		if (localeManager.isMultiLanguage()) {
			final Locale deviceLocale = Locale.getDefault();

			if (localeManager.isDeviceForeignLocaleSupported()) {
				if (!supportedLanguages.contains(deviceLocale.getLanguage())) {
					return false; // user not supporting the foreign deviceLocale
				}
			}

			final String currentAppLanguage = localeManager.getCurrentLocale().getLang();

			if (!supportedLanguages.contains(currentAppLanguage)) {
				// AppLanguage not supporting
				return false;
			}
		}

		return true;
	}

	/**
	 * Rebuilds every URL from the current locale, in the same way as the static initializers.
	 */
	public static void updateURLs() {
		URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
		URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");;
		URL_PERSONAL_ENG = URL_BASE_HTTPS + "api/" + LocaleManager.getInstance().getCurrentLocale().getSubsystem() + "/get_personal_engagements_feed.json";
		URL_PERSONAL_PROFILE = URL_BASE_HTTPS + "api/get_personal_profile.json";
		URL_PERSONAL_PROFILE_SUBSYSTEM = URL_BASE_HTTPS + "api/" + LocaleManager.getInstance().getCurrentLocale().getSubsystem() + "/get_personal_profile.json";
		URL_UPDATE_PERSONAL_PROFILE = URL_BASE_HTTPS + "api/update_personal_profile.json";
		URL_MIGRATE_USER_DATA_FROM_SUBSYS = URL_BASE_HTTPS + "api/%1$s/migrate_user_data_from_subsystem/%2$s.json";
	}

	public ArrayList<Badge> getAllBadges(boolean ignoreCanMigrateValue) {
		ArrayList<Badge> badges = new ArrayList<>();
		String readerType = Badge.TYPE_READER;
		String superfanType = Badge.TYPE_SUPERFAN;
		String commenterType = Badge.TYPE_COMMENTER;
		String editorType = Badge.TYPE_EDITOR;

		return badges;
	}

	/**
	 * Uses the same naming as getSuperfanDrawableResourceId, but subsystem must be non-null here,
	 * and the result only says whether the drawable exists.
	 */
	public boolean canShowSuperfanBadge(String subsystem) {
		final String name = subsystem.replaceAll(" ", "_").concat("_superfan_badge");
		final String resName = name.contains("49ers") ? name.replace("49ers", "fortyniners") : name;
		final int resId = mCon.getResources().getIdentifier(resName, "drawable", mCon.getPackageName());
		return resId != 0;
	}

	public List<UserEngagement> getAllEngagements() {
		List<UserEngagement> engagementList = new ArrayList<>();

		return engagementList;
	}

	/**
	 * Posts the login JSON to the migration URL. For example, to "gaming" from "root" formats
	 * .../api/gaming/migrate_user_data_from_subsystem/root.json. A JSON without "userName" throws
	 * before the request and is only logged. Only a successful response sets the per-user
	 * preference flag, so a failed migration is tried again the next time the singleton is built.
	 */
	private void migrateUserDataFromSubsystem(String fromSubsystem, String toSubsystem, JsonObject json) {
		try {
			if (TextUtils.isEmpty(fromSubsystem) ||
					TextUtils.isEmpty(fromSubsystem) ||
					json == null) {
				LogUtils.LOGI(TAG, "migrateUserDataFromSubsystem called with invalid args");
				return;
			}

			final String userName = json.get("userName").getAsString();

			final String url = String.format(URL_MIGRATE_USER_DATA_FROM_SUBSYS, toSubsystem, fromSubsystem);

			mClient.postDataAsync(url, json.toString(), new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					LogUtils.LOGI(TAG, "Error migrating user data from subsystem");
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					response.close();
					if (response.isSuccessful()) {
						LogUtils.LOGI(TAG, "User data migrated subsystem successfully");
						SharedPreference.writeBoolean(getMigrationPreferencesKey(userName), true);
					}
				}
			});
		} catch (Exception e) {
			LogUtils.LOGI(TAG, "Error migrating user data from subsystem");
		}
	}

	/**
	 * Migration is needed only for the listed packages, with a logged-in user who has a non-empty
	 * user name, and only when that user's flag has not been set yet.
	 */
	private boolean shouldMigrateUserData() {

		if (!isGamingSystemPackage(mCon.getPackageName())) {
			return false;
		}

		if (!CommentsManager.isLoggedIn()) {
			return false;
		}

		final String userName = CommentsManager.getUserName();
		if (TextUtils.isEmpty(userName)) {
			return false;
		}

		return !SharedPreference.readBoolean(getMigrationPreferencesKey(userName), false);
	}

	/**
	 * Matches exactly three package names; any other package skips migration and the gaming badge
	 * fix.
	 */
	public boolean isGamingSystemPackage(String packageName) {
		return "com.briox.riversip.android.gaming.root".equals(packageName) ||
				"com.briox.riversip.android.gaming.xbox".equals(packageName) ||
				"com.briox.riversip.android.gaming.playstation".equals(packageName);
	}

	/**
	 * One flag per user name, so a different account on the same device migrates separately.
	 */
	private String getMigrationPreferencesKey(final String userName) {
		return "subsys_migrate_".concat(userName);
	}

	private void maybeDoUserDataMigration() {

		if (shouldMigrateUserData()) { //Migrate userdata from Root to Gaming
			migrateUserDataFromSubsystem("root", "gaming", CommentsManager.getBaseJsonObject());
		}

	}

	/**
	 * For the listed packages only: when the profile has both a root and a gaming reader badge,
	 * every root reader badge is removed. The removal goes through the iterator, because removing
	 * from the list during a for-each loop would throw ConcurrentModificationException.
	 */
	private void fixGamingBadges(UserProfile profile) {
		if (!isGamingSystemPackage(mCon.getPackageName())) {
			return;
		}

		if (profile != null && profile.badges != null) {
			boolean hasGamingReader = false;
			boolean hasRootReader = false;

			for (Badge badge : profile.badges) {
				if (Badge.TYPE_READER.equals(badge.badgeType)) {
					if ("root".equals(badge.getSubsystem())) {
						hasRootReader = true;
					}
					if ("gaming".equals(badge.getSubsystem())) {
						hasGamingReader = true;
					}
				}
			}

			// drop the root reader badge when a gaming reader badge exists
			if (hasGamingReader && hasRootReader) {
				Iterator<Badge> iterator = profile.badges.iterator();
				while (iterator.hasNext()) {
					Badge badge = iterator.next();
					if (Badge.TYPE_READER.equals(badge.badgeType) && "root".equals(badge.getSubsystem())) {
						iterator.remove();
					}
				}
			}
		}
	}

	/**
	 * Filled by Gson from the config JSON, where keys match these field names; a missing key
	 * leaves its field null.
	 */
	private static class BadgeNames {
		String reader;
		String commenter;
		String editor;
		String superfan;
	}

	/**
	 * Mirrors the asset JSON: appPrimaryColors maps a subsystem to a color string, and names maps
	 * a language code or "default" to its Names.
	 */
	public static class Config {
		HashMap<String, String> appPrimaryColors;
		HashMap<String, Names> names;

		/**
		 * Both maps are keyed by subsystem; getConfigNames may replace a missing or empty map with
		 * the default entry's map.
		 */
		public static class Names {
			public HashMap<String, String> badgesTopicName;
			public HashMap<String, BadgeNames> badgesNames;
		}
	}

	private static final String CONFIG_PATH = "up_config.json";

	/**
	 * Get the users that I'm following.
	 * GetFollowing returns a list of LoginIdentities users that I am following.
	 *
	 * @param loginIdentity identity (user) to query about
	 * @return A list of users I follow
	 */
	public Observable<List<LoginIdentity>> getFollowing(LoginIdentity loginIdentity) {
		// Emits only the "following" list of each response; the user name is encoded before the
		// request. The work is subscribed on the io scheduler, so callers choose their own
		// observer thread. This does not change followedUsers.
		NetworkService networkService = ElnoVikApplication.getApp(mCon).getAppComponent().provideNetworkService();

		return networkService.getFollowing(loginIdentity.networkName, CommonUtilities.encodeParam(loginIdentity.userName))
				.subscribeOn(Schedulers.io())
				.map(resp -> resp.following);
	}

	/**
	 * Get the users that follow me.
	 * GetFollowers returns a list of LoginIdentities users that follow me.
	 *
	 * @param loginIdentity identity (user) to query about
	 * @return A list of users who follow me
	 */
	public Observable<List<LoginIdentity>> getFollowers(LoginIdentity loginIdentity) {
		// Same pattern as getFollowing, emitting the "followers" list; the local followed set is
		// not touched.
		NetworkService networkService = ElnoVikApplication.getApp(mCon).getAppComponent().provideNetworkService();

		return networkService.getFollowers(loginIdentity.networkName, CommonUtilities.encodeParam(loginIdentity.userName))
				.subscribeOn(Schedulers.io())
				.map(resp -> resp.followers);
	}

	/**
	 * Tell the service I am following someone else.
	 * Here both id's (from, to) are both LoginIdentity
	 *
	 * @param followee LoginIdentity of the user being followed.
	 */
	public Single<ResponseBody> followUser(LoginIdentity followee) {
		// The body is {"from": base login JSON of the current user, "to": the followee's network,
		// user and display name}. followedUsers gets the followee's userName only when the call
		// succeeds.
		NetworkService networkService = ElnoVikApplication.getApp(mCon).getAppComponent().provideNetworkService();

		JsonObject bodyRoot = new JsonObject();
		JsonObject from = CommentsManager.getBaseJsonObject();
		JsonObject to = new JsonObject();
		to.addProperty("networkName", followee.networkName);
		to.addProperty("userName", followee.userName);
		to.addProperty("displayName", followee.displayName);

		bodyRoot.add("from", from);
		bodyRoot.add("to", to);

		return networkService.followUser(bodyRoot)
				.subscribeOn(Schedulers.io())
				.doOnSuccess(resp -> {
					synchronized (followedUsers) {
						followedUsers.add(followee.userName);
					}
				});
	}

	/**
	 * Tell the service I am NOT following someone else.
	 * Here both id's (from, to) are both LoginIdentity
	 *
	 * @param followee LoginIdentity of the user previously followed.
	 */
	public Single<ResponseBody> unfollowUser(LoginIdentity followee) {
		// Builds the same body as followUser; on success, the followee's userName is removed from
		// the local set.
		NetworkService networkService = ElnoVikApplication.getApp(mCon).getAppComponent().provideNetworkService();

		JsonObject bodyRoot = new JsonObject();
		JsonObject from = CommentsManager.getBaseJsonObject();
		JsonObject to = new JsonObject();
		to.addProperty("networkName", followee.networkName);
		to.addProperty("userName", followee.userName);
		to.addProperty("displayName", followee.displayName);

		bodyRoot.add("from", from);
		bodyRoot.add("to", to);

		return networkService.unfollowUser(bodyRoot)
				.subscribeOn(Schedulers.io())
				.doOnSuccess(resp -> {
					synchronized (followedUsers) {
						followedUsers.remove(followee.userName);
					}
				});
	}

	/**
	 * Check whether I am following a specific user.
	 *
	 * @param followee LoginIdentity of the user to be checked if being followed.
	 * @return true if I am following this user, false if not.
	 */
	public boolean isFollowingUser(LoginIdentity followee) {
		synchronized (followedUsers) {
			return followedUsers.contains(followee.userName);
		}
	}

	public void updateFollowing(LoginIdentity loginIdentity) {
		NetworkService networkService = ElnoVikApplication.getApp(mCon).getAppComponent().provideNetworkService();

		// retry(2) resubscribes up to two more times, so the request is tried at most three times.
		// Names are only added, never removed, so the set accumulates for as long as the instance
		// lives.
		networkService.getFollowing(loginIdentity.networkName, CommonUtilities.encodeParam(loginIdentity.userName))
				.subscribeOn(Schedulers.io())
				.retry(2)
				.subscribe(new DisposableObserver<GetFollowingFollowersResponse>() {
					@Override
					public void onNext(GetFollowingFollowersResponse followingFollowersResponse) {
						if (followingFollowersResponse.following != null) {
							synchronized (followedUsers) {
								for (LoginIdentity li : followingFollowersResponse.following) {
									followedUsers.add(li.userName);
								}
							}
						}
					}

					@Override
					public void onError(Throwable e) {
						LogUtils.LOGW(TAG, "Error fetching followed users");
					}

					@Override
					public void onComplete() {
					}
				});
	}
}
