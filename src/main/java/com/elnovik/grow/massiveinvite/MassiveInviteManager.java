/*
 * Runs an invite-friends challenge: it builds and sends invitations, reports sent invitation ids
 * and invite-driven installs to the content host, and holds the challenge Config and the user's
 * Status parsed from server JSON. One instance, created with the application context, keeps config
 * and status in memory. The parse methods fill them and the query methods (isChallengeGoing,
 * hasTimeExpired, hasWonChallenge, hasUserStartedChallenge) read them, so each of those returns
 * false until a parse has run. fetchConfigAndStatus starts a background task and, on success,
 * sends the local broadcast "massive_invite_active". A failed install report is saved in shared
 * preferences and resent when the instance is next created.
 */
package com.elnovik.grow.massiveinvite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.social.CommentsManager;
import com.elnovik.tasks.EmptyTaskListener;
import com.elnovik.tasks.GetMassiveInviteStatusTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.SharedPreference;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

import static com.elnovik.utilities.LogUtils.LOGI;

public class MassiveInviteManager {

    /**
     * Request code that sendInvite passes to startActivityForResult; the result that comes back
     * with this code is what handleActivityResult processes.
     */
    public static final int REQUEST_INVITE = 2020;

    private static MassiveInviteManager instance;

    private final Context context;
    private Config config;
    private Status status;
    public static final String TAG = MassiveInviteManager.class.getCanonicalName();
    private final HTTPSConnection client;

    /**
     * Built once when the class loads, from whatever locale is current then; each "http" in the
     * content host is replaced with "https", and the two endpoint URLs below add an api path with
     * the locale's subsystem. Until updateURLs runs after a locale change, requests keep going to
     * the host captured here.
     */
    private static String URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
    public static String URL_INVITE_FRIENDS = URL_BASE_HTTPS + String.format("api/%1$s/invite_friends.json", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
    public static String URL_INSTALLED_FROM_INVITE = URL_BASE_HTTPS + String.format("api/%1$s/installed_from_invite.json", LocaleManager.getInstance().getCurrentLocale().getSubsystem());

    /**
     * Lazy singleton: only the first caller's context is used, and it is reduced to the
     * application context so no Activity is held.
     */
    public static MassiveInviteManager getInstance(Context context) {
        if (instance == null) {
            instance = new MassiveInviteManager(context);
        }
        return instance;
    }

    private MassiveInviteManager(Context context) {
        this.context = context.getApplicationContext();
        client = new HTTPSConnection(context);
        // Retries an install report that failed earlier, using the invitation id saved under
        // "post_app_installed".
        rePostFailedAppInstallRequest();

    }

    /**
     * When "success" is true, deserializes "inviteChallengeConfig" into the cached config, stores
     * the "adsFree" flag (default false) in preferences and broadcasts it. Returns null for empty
     * input, success false, no config object, or any exception, such as a missing "success" key.
     * An exception thrown after deserialization still leaves the new config cached.
     */
    public  Config parseMassiveInviteResponse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JsonParser parser = new JsonParser();
            JsonObject root = parser.parse(json).getAsJsonObject();
            final boolean success = root.get("success").getAsBoolean();
            if (success) {
                if (!root.has("inviteChallengeConfig")) {
                    return null;
                }
                JsonObject object = root.getAsJsonObject("inviteChallengeConfig");
                Type type = new TypeToken<Config>() {
                }.getType();
                Gson gson = new Gson();
                config = gson.fromJson(object, type);
                boolean isAdsFree = false;
                if (root.has("adsFree")) {
                    isAdsFree = root.get("adsFree").getAsBoolean();
                }

                //Reset impressions and engagements when new invite is fetched
                MassiveInvitePromoter promoter = new MassiveInvitePromoter();
                long lastKnownJoinDate = SharedPreference.readLong("mi_last_jd", 0);
                // Counters are reset only when a join deadline was stored before (non-zero) and
                // differs from the new one. Example: stored 1000 with a new allowedToJoinBy of
                // 2000 resets; stored 0 resets nothing.
                if (lastKnownJoinDate > 0 && lastKnownJoinDate != config.allowedToJoinBy) {
                    LOGI(TAG, "New invite, resetting promoter flags");
                    SharedPreference.writeLong(promoter.impKey(), 0);
                    SharedPreference.writeBoolean(promoter.engKey(), false);
                    SharedPreference.writeBoolean("mi_seen_over", false);
                }

                //Dispatch adsFree info
                SharedPreference.writeBoolean("ads_free", isAdsFree);
                dispatchAdsFreeFetchedEvent(isAdsFree);
                LOGI(TAG, "Fetched config " + config + " ,isAdsFree = " + isAdsFree);
                return config;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A local broadcast, so only receivers inside this app get the value under the "adsFree"
     * extra.
     */
    private void dispatchAdsFreeFetchedEvent(boolean isAdsFree) {
        Intent intent = new Intent("EVENT_ADS_FREE_FETCHED");
        intent.putExtra("adsFree", isAdsFree);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * True while wall-clock time is before allowedToJoinBy, read as epoch milliseconds; false when
     * no config is loaded.
     */
    public boolean isChallengeGoing() {
        if (config == null) return false;
        return System.currentTimeMillis() < config.allowedToJoinBy;
    }

    public boolean hasWonChallenge() {
        return status != null && status.achievedWinState;
    }

    /**
     * Expired means all of these hold: the user joined (entryDate > 0), has at least one pending
     * invite or install, and entryDate plus daysGivenToComplete days is now or past. Example:
     * entry T with 7 days gives a deadline of T + 604,800,000 ms. A missing status or config
     * counts as not expired.
     */
    public boolean hasTimeExpired() {
        if (status == null || config == null) {
            return false;
        }
        if (status.entryDate > 0 && hasUserStartedChallenge()
                && (status.entryDate
                + TimeUnit.MILLISECONDS.convert(
                config.daysGivenToComplete, TimeUnit.DAYS)
                <= System.currentTimeMillis())) {
            return true;
        }
        return false;
    }


    private void dispatchChallengeActiveEvent() {
        Intent intent = new Intent("massive_invite_active");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Filled by Gson from the "inviteChallengeConfig" object, so field names must match the JSON
     * keys.
     */
    public static class Config {
        public long allowedToJoinBy;
        public int requiredInstalls;
        public int daysGivenToComplete;
        public String customMessage;

        @Override
        public String toString() {
            return "Config{" +
                    "allowedToJoinBy=" + allowedToJoinBy +
                    ", requiredInstalls=" + requiredInstalls +
                    ", daysGivenToComplete=" + daysGivenToComplete +
                    ", customMessage='" + customMessage + '\'' +
                    '}';
        }
    }

    /**
     * Deserialized from the invite-friends response body. numPendingInvites is also raised locally
     * after invites are sent.
     */
    public static class Status {
        public int numInstallsObtained;
        public int numPendingInvites;
        public long entryDate;
        public boolean achievedWinState;

        @Override
        public String toString() {
            return "Status{" +
                    "numInstallsObtained=" + numInstallsObtained +
                    ", numPendingInvites=" + numPendingInvites +
                    ", entryDate=" + entryDate +
                    ", achievedWinState=" + achievedWinState +
                    '}';
        }
    }


    /**
     * The deep link carries this device's id as "deviceId", so checkAppInvite on the receiving
     * device can spot an invite it sent itself.
     */
    public void sendInvite(Activity activity) {
        SourceLocale sourceLocale = LocaleManager.getInstance().getCurrentLocale();
        HttpUrl httpUrl = new HttpUrl.Builder()
                .scheme("https")
                .host("www.invite-host.example")
                .addPathSegment("invite")
                .addPathSegment(sourceLocale.getSubsystem())
                .addQueryParameter("deviceId", CommonUtilities.getAndroidUniqueID(context))
                .build();


        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                .setMessage(context.getResources().getString(R.string.invitation_message, getString(R.string.app_name)))
                .setDeepLink(Uri.parse(httpUrl.toString()))
                .setCustomImage(CommonUtilities.ResourceToUri(context, R.drawable.logo))
                .setCallToActionText(getString(R.string.install))
                .build();
        activity.startActivityForResult(intent, REQUEST_INVITE);
    }
    /**
     * Acts only on RESULT_OK with ids: they are reported to the server, logged to analytics and
     * added to the cached pending count, so hasUserStartedChallenge can turn true before the next
     * status fetch. Example: 3 ids with numPendingInvites 2 gives 5.
     */
    public void handleActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
            if (ids != null) {
                for (String id : ids) {
                    LOGI(TAG, "onActivityResult: sent invitation " + id);
                }
                postFriendsInvited(ids);
                AnalyticsManager.log("Invite sent",
                        EventParameter.from("Number of friends", ids.length));
                if (status != null) {
                    status.numPendingInvites+=ids.length;
                }
            }
        }
    }

    /**
     * Sends the base request JSON plus an "addInviteIds" array; a failure is only logged and the
     * ids are not kept for a retry.
     */
    private void postFriendsInvited(String[] ids) {
        JsonObject jsonObject = CommentsManager.getBaseJsonObject();

        jsonObject.add("addInviteIds", new Gson().toJsonTree(ids));
        client.postDataAsync(URL_INVITE_FRIENDS, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGI(TAG, "Error posting invite");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LOGI(TAG, "Posted invite with " + jsonObject.toString());
                response.close();
            }
        });
    }

    private String getString(int id) {
        return context.getString(id);
    }


    /**
     * Deserializes the whole body as Status, with no success wrapper, and replaces the cached
     * status. If Gson throws, the previous status stays and null is returned.
     */
    public Status parseInviteFriendsResponse(String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        try {
            Type type = new TypeToken<Status>() {
            }.getType();
            Gson gson = new Gson();
            status = gson.fromJson(string, type);
            LOGI(TAG, "Fetched status " + status);
            return status;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void checkAppInvite(Activity activity, GoogleApiClient client) {
        // Check for App Invite invitations without launching the deep link automatically.
        final boolean autoLaunchDeepLink = false;
        AppInvite.AppInviteApi.getInvitation(client, null, autoLaunchDeepLink)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(AppInviteInvitationResult result) {
                                LOGI(TAG, "getInvitation:onResult:" + result.getStatus());
                                if (result.getStatus().isSuccess()) {
                                    // Extract information from the intent
                                    Intent intent = result.getInvitationIntent();
                                    String deepLink = AppInviteReferral.getDeepLink(intent);
                                    String invitationId = AppInviteReferral.getInvitationId(intent);
                                    boolean fromPlayStore = AppInviteReferral.isOpenedFromPlayStore(intent);

                                    boolean selfInvite = false;
                                    // A deep link that does not parse as an HTTP URL leaves
                                    // selfInvite false, so it still counts as an invite from
                                    // someone else.
                                    if (HttpUrl.parse(deepLink) != null) {
                                        String inviteDeviceId = HttpUrl.parse(deepLink).queryParameter("deviceId");
                                        if (CommonUtilities.getAndroidUniqueID(context).equals(inviteDeviceId)) {
                                            selfInvite = true;
                                        }
                                    }
                                    LOGI(TAG, " Deep link =" + deepLink);
                                    LOGI(TAG, " invitationId =" + invitationId);
                                    LOGI(TAG, " fromPlayStore =" + fromPlayStore);
                                    LOGI(TAG, " selfInvite =" + selfInvite);

                                    // The install is reported only when the app was opened through
                                    // the Play Store install flow and the invite did not come from
                                    // this same device.
                                    if (fromPlayStore && !selfInvite) {
                                        AnalyticsManager.log("User installed from invite");
                                        postAppInstalled(invitationId);
                                    }
                                }
                            }
                        });
    }

    /**
     * On a network failure or a non-2xx response, the invitation id is stored under
     * "post_app_installed" so the constructor can resend it. A success overwrites it with an empty
     * string, which stops the retry. Only the latest failed id is kept.
     */
    private void postAppInstalled(final String invitationId) {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("inviteId", invitationId);
        jsonObject.addProperty("deviceId", CommonUtilities.getAndroidUniqueID(context));

        client.postDataAsync(URL_INSTALLED_FROM_INVITE, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGI(TAG, "Error posting invite");
                SharedPreference.writeString("post_app_installed", invitationId);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    LOGI(TAG, "Posted appInstalled with " + jsonObject.toString());
                    SharedPreference.writeString("post_app_installed", "");
                } else {
                    LOGI(TAG, "Error posting invite " + response.code());
                    SharedPreference.writeString("post_app_installed", invitationId);
                }
                response.close();
            }
        });
    }

    public Status getStatus() {
        return status;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Runs the status task on the thread-pool executor and returns it to the caller. The listener
     * may be null.
     */
    public GetMassiveInviteStatusTask fetchConfigAndStatus(final EmptyTaskListener listener) {
        GetMassiveInviteStatusTask task=new GetMassiveInviteStatusTask(context, new EmptyTaskListener() {
            @Override
            public void onSuccess() {
                LOGI(TAG, "GetMassiveInviteStatusTask");
                // Broadcasts when joining is still open or the user's window has not expired.
                // Since hasTimeExpired is false when status or config is missing, the event is
                // also sent in those cases.
                if (isChallengeGoing() || !hasTimeExpired()) {
                    LOGI(TAG, "Challenge is going or user challenge in progress,dispatching event!");
                    dispatchChallengeActiveEvent();
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    public void fetchConfigAndStatus() {
        fetchConfigAndStatus(null);
    }

    /**
     * Started means at least one pending invite or obtained install; 0 and 0 means not started.
     */
    public boolean hasUserStartedChallenge() {
        return status != null && status.numPendingInvites + status.numInstallsObtained > 0;
    }

    private void rePostFailedAppInstallRequest() {
        String invitationId = SharedPreference.readString("post_app_installed", "");
        if (!TextUtils.isEmpty(invitationId)) {
            postAppInstalled(invitationId);
        }
    }

    /**
     * Outside multi-language mode every locale passes. In that mode, with the foreign feed enabled
     * any language but "ru" fails, and any language other than English fails.
     */
    public static boolean isSupported() {
        LocaleManager localeManager = LocaleManager.getInstance();
        if (localeManager.isMultiLanguage()) {
            String current = localeManager.getCurrentLocale().getLang();

            if (localeManager.isDeviceForeignLocaleSupported()) { //foreign feed enabled
                if (!current.equals("ru")) return false;
            }

            if (!localeManager.getCurrentLocale().getLang().equals(Locale.ENGLISH.getLanguage())) {
                return false;
            }


        }


        return true;
    }

    /**
     * Recomputes the three static URLs from the current locale, replacing the values captured at
     * class load.
     */
    public static void updateURLs() {
        URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
        URL_INVITE_FRIENDS = URL_BASE_HTTPS + String.format("api/%1$s/invite_friends.json", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
        URL_INSTALLED_FROM_INVITE = URL_BASE_HTTPS + String.format("api/%1$s/installed_from_invite.json", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
    }
}
