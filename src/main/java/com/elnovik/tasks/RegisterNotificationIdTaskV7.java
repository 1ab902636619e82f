/*
 * Sends this device's push token and filter choices to the current locale's server and records the
 * answer in the preferences. doInBackground runs a fixed sequence: it checks that a login exists,
 * takes the stored token or asks FCM for one, builds one JSON body from CommentsManager's base
 * object, the database topic and source lists and stored settings, and POSTs it through
 * HTTPSConnection. Only a successful answer that carries a deviceHash updates the stored token,
 * app version and hashes. Every other outcome after the request is built resets dev_hash to -1.
 * The task's result is always the empty string.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.Topic;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.concurrent.TimeUnit;

import okhttp3.Response;

/**
 * Registers this device's push token with the server of the current locale, together with the
 * identity, the followed and blocked topics and the blocked sources the pushes are chosen by.
 * Counterpart of DeleteRegistrationTaskV7: it stores the token ("gcm_reg_id"), the app version
 * ("registered_app_ver") and the device hash the server answers with ("dev_hash", and as a string
 * "noti_dev_hash" for the reply notifications). A failed registration stores -1 as "dev_hash",
 * which makes CommonUtilities.shouldRegisterForGCM ask for a new one.
 */
public class RegisterNotificationIdTaskV7 extends AsyncTask<String, String, String> {

    private static final String TAG = "GCM RegTask";

    private final Context context;
    private final HTTPSConnection client;

    public RegisterNotificationIdTaskV7(Context ctx) {
        context = ctx.getApplicationContext();
        client = new HTTPSConnection(ctx);
    }

    @Override
    protected String doInBackground(String... params) {
        // With neither a normal nor a silent login there is nothing to register, so the task ends
        // here and leaves every stored key as it was.
        if (!CommentsManager.isLoggedIn() && !CommentsManager.isLoggedInSilently()) {
            LogUtils.LOGI(TAG, "No identity yet, registration wont be executed");
            return "";
        }
        // The token FCM handed to onNewToken, else FCM is asked.
        String token = SharedPreference.readString("gcm_reg_id", "");
        // An empty stored token means FCM is asked directly, waiting at most 30 seconds. A timeout
        // or failure ends the task without writing dev_hash.
        if (token.isEmpty()) {
            try {
                token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 30, TimeUnit.SECONDS);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Could not get a push token " + e.getMessage());
                return "";
            }
        }

        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        // The path is appended to the content host, e.g. subsystem "sk" gives
        // "api7/sk/register_android_device_token.do".
        String url = locale.getContentHost() + String.format("api7/%s/register_android_device_token.do", locale.getSubsystem());

        JsonObject json = CommentsManager.getBaseJsonObject();
        CommentsManager.addTZAndLocale(json);
        json.addProperty("deviceToken", token);
        // The previously stored hash is sent back, or -1 when none was ever stored or the last
        // attempt failed.
        json.addProperty("deviceHash", SharedPreference.readLong("dev_hash", -1L));
        json.addProperty("appVersion", CommonUtilities.getAppVersion(context));
        // Reply notifications count as on unless the user turned them off.
        json.addProperty("replyNotifications", SharedPreference.readBoolean("comments_reply_not", true));
        JsonArray topics = new JsonArray();
        for (Topic topic : TopicDBAdapter.getInstance(context).getFollowedTopics()) {
            topics.add(topic.getTopicName());
        }
        json.add("topics", topics);
        JsonArray blockedTopics = new JsonArray();
        for (String name : TopicDBAdapter.getInstance(context).getBlockedTopicName()) {
            blockedTopics.add(name);
        }
        json.add("blockedTopics", blockedTopics);
        JsonArray blockedSources = new JsonArray();
        // Every name getAllSourcesNames returns is sent as a blocked source.
        for (String name : SourceDBAdapter.getInstance(context).getAllSourcesNames()) {
            blockedSources.add(name);
        }
        json.add("blockedSources", blockedSources);

        // The try-with-resources closes the response on every path, including the early return
        // below.
        try (Response response = client.post(url, json.toString())) {
            // A non-2xx answer counts as a failure and marks the registration for a retry.
            if (!response.isSuccessful()) {
                LogUtils.LOGI(TAG, "Registration answered " + response.code());
                SharedPreference.writeLong("dev_hash", -1L);
                return "";
            }
            // A reply without deviceHash, or one that is not a JSON object, throws here and is
            // handled by the catch below.
            JsonObject root = new JsonParser().parse(response.body().string()).getAsJsonObject();
            long hash = root.get("deviceHash").getAsLong();
            // The token and version are stored only after the hash has been read, so a partial
            // success leaves no half-updated state.
            SharedPreference.writeString("gcm_reg_id", token);
            SharedPreference.writeInteger("registered_app_ver", CommonUtilities.getAppVersion(context));
            SharedPreference.writeLong("dev_hash", hash);
            SharedPreference.writeString("noti_dev_hash", String.valueOf(hash));
            LogUtils.LOGI(TAG, "Registered successfully");
        } catch (Exception e) {
            // Network errors and parse errors alike land here and store -1.
            LogUtils.LOGE(TAG, "Registration failed " + e.getMessage());
            SharedPreference.writeLong("dev_hash", -1L);
        }
        return "";
    }
}
