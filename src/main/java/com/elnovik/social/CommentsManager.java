/*
 * Keeps the app's commenting state in one process-wide instance: who is logged in, the loaded
 * cluster and soapbox comment models, per-comment vote and report metadata, latest-comment
 * summaries and the blocked-user list. The active identity lives in shared preferences under
 * comments_* keys for a real login and tags_* keys for the silent device-ID login, and static
 * getters read those keys so callers can check state without the instance. Post, reply, vote,
 * delete and report first pass assertLogin, then send JSON to URLs built by updateURLs, update the
 * local models and report back through listener callbacks posted to the main thread. An action
 * blocked by a missing login parks one retry runnable, which setLoginIdentity later runs through
 * executePendingRetries.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.collection.LongSparseArray;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.CommentDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.extras.TagsManager;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.BaseCommentsModel;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.SoapboxComments;
import com.elnovik.model.Tag;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.tasks.SilentLoginTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 Public side of comments

 Responsibilities:
 1) Logging in/out. Keeping login information
 2) Handling Comment objects
 3) Parsing server result for relevant information

 Internal workflow:
 User posts a comment ->
 CommentsManager posts to server ->
 Server returns -> we parse and convert response ->
 dispatchOnError or dispatchOnPosted with comment data

 */
public class CommentsManager {


    /**
     * Network names are sent as networkName and compared with the stored comments_nn value.
     * NETWORK_ANONYMOUS is the one every device-ID login uses, with the fixed token Anonymous and
     * the device's unique ID as secret.
     */
    public final static String NETWORK_FACEBOOK = "Facebook";
    public final static String NETWORK_GOOGLE = "Google";
    public final static String NETWORK_TWITTER = "Twitter";
    public final static String NETWORK_ANONYMOUS = "AndroidDevice";
    public static final String TAG = CommentsManager.class.getSimpleName();
    /**
     * Set lazily by getInstance and reused for the life of the process.
     */
    public static CommentsManager mInstance;
    /**
     * Listeners that receive callbacks. They are changed and iterated only inside runnables posted
     * to mHandler, and each access also locks the list itself.
     */
    private final List<CommentsListener> mListeners;
    /**
     * Bound to the main looper, so every dispatch, listener change and pending retry runs on the
     * main thread, whatever thread the HTTP callback came in on.
     */
    private final Handler mHandler;
    /**
     * Author network IDs the user has blocked, loaded from the blocked_commenting_users preference
     * and written back whenever a new author is added. The block methods treat a null list as
     * blocking being unavailable.
     */
    private final List<String> blockedUsers;
    private Context mCon;
    /**
     * Loaded comment models keyed by cluster ID. addClusterComments merges new data into an
     * existing entry in place, so references already handed out stay current.
     */
    private LongSparseArray<ClusterComments> clusterCommentsMap;
    /**
     * Soapbox comment models keyed by soapbox ID, filled by addSoapboxComments or created by the
     * first post to a soapbox that was not loaded.
     */
    private LongSparseArray<SoapboxComments> soapboxCommentsMap;
    /**
     * Vote and report state. The outer key is the comment model type (0 for clusters, 1 or 2 for
     * soapboxes) and the inner key the comment ID. It is read from the database once in the
     * constructor and then kept in step with the database writes.
     */
    private SparseArray<LongSparseArray<CommentMetadata>> metadatas;
    /**
     * Latest-comment summaries keyed by cluster ID, filled by fetchLatestComments and adjusted
     * locally as the user posts, replies, deletes or reports.
     */
    private LongSparseArray<LatestComment> mLatestComments;
    /**
     * Comments, with their replies, that the server confirmed as deleted. They stay here for the
     * life of the instance and are stripped from every later model load and by filterComments.
     */
    private List<Comment> mRemovedComments;
    /**
     * Static and volatile so the static getters and the HTTP callbacks see the same value. It is
     * set at class load from the stored comments_* keys and then changed by login, logout, migrate
     * and some failure paths.
     */
    private volatile static boolean mLoggedIn;
    /**
     * True after a successful device-ID login stored under tags_*. isLoggedInSilently reports it
     * only while there is no real login.
     */
    private volatile static boolean isLoggedInSilently;
    /**
     * Endpoint templates rebuilt by updateURLs from the current locale's content host. A %1$d slot
     * takes a comment ID.
     */
    private static String URL_BASE;
    private static String URL_BASE_HTTPS;
    public static String URL_LOGIN;
    private static String URL_POST_COMMENT;
    private static String URL_POST_REPLY;
    private static String URL_UPVOTE;
    private static String URL_DOWNVOTE;
    private static String URL_REPORT;
    private static String URL_GET_CLUSTER_COMMENT;
    private static String URL_DELETE;
    private static String URL_UNDO_DELETE;
    private static String URL_GET_LATEST_COMMENT;
    private static String URL_UPDATE_DISPLAY_NAME;
    private static String URL_LINK_IDENTITY;
    private static String URL_MIGRATE;
    private static String URL_DELETE_DEVICE_TOKEN;
    /**
     * Exact server error texts that dispatchOnError(String) maps to their own codes; any other
     * text becomes -1.
     */
    private static String SERVER_ERROR_BAD_LANGUAGE = "Comment body contains bad words";
    private static String SERVER_ERROR_DUPLICATE_DISPLAY_NAME = "Duplicate display name";
    private HTTPSConnection client;
    /**
     * At most one action waiting for login. A newer blocked action replaces an older one, so only
     * the last parked post, reply, vote or report is retried.
     */
    private Runnable retryRunnable;

    static {
        // Runs at class load, before any instance exists, so isLoggedIn and isLoggedInSilently are
        // right even for callers that never call getInstance. Each flag needs all three of its
        // stored keys to be non-empty.
        mLoggedIn = !TextUtils.isEmpty(getUserName()) && !TextUtils.isEmpty(getNetworkName()) && !TextUtils
                .isEmpty(getServerKey());
        isLoggedInSilently = !TextUtils.isEmpty(getSilentUserName()) && !TextUtils.isEmpty(
                getSilentNetworkName()) && !TextUtils.isEmpty(getSilentServerKey());
    }

    private CommentsManager(Context con) {
        // Only the application context is kept, so the long-lived instance never holds an
        // Activity.
        mCon = con.getApplicationContext();
        updateURLs();
        clusterCommentsMap = new LongSparseArray<>();
        soapboxCommentsMap = new LongSparseArray<>();
        mLatestComments = new LongSparseArray<>();
        mRemovedComments = new ArrayList<>();
        client = new HTTPSConnection(mCon);
        // getMetadata, vote, generateMetadatas and filterComments call metadatas.get(type) without
        // a null check, so every type they receive needs a map in what the database returns here.
        metadatas = CommentDBAdapter.getInstance(mCon).getAll();
        mListeners = new ArrayList<>();
        // Recomputed from the preferences as they stand at construction time, which may differ
        // from what the static block saw at class load.
        mLoggedIn = !TextUtils.isEmpty(getUserName()) && !TextUtils.isEmpty(getNetworkName()) && !TextUtils
                .isEmpty(getServerKey());
        mHandler = new Handler(Looper.getMainLooper());
        blockedUsers = SharedPreference.readStringList("blocked_commenting_users");
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards; Context
     * arguments of later calls are ignored.
     */
    public static CommentsManager getInstance(Context con) {
        if (mInstance == null) {
            mInstance = new CommentsManager(con);
        }
        return mInstance;
    }

    /**
     * Attempts to log in to the server
     *
     * @param networkName network
     * @param accessToken token gained by social networks
     * @param secretToken secret
     */
    public void login(String networkName, String accessToken, String secretToken) {
        // Always a real login, so the request carries auto_name=false.
        login(true, networkName, accessToken, secretToken);
    }

    /***
     * @param networkName     network
     * @param accessToken     token gained by social networks
     * @param secretToken     secret
     * @param isRealLogin     true when the user has chosen the identity. False if
     *                        we're doing temp login, to query sub identities
     */
    public void login(final boolean isRealLogin, final String networkName, final String accessToken,
                      final String secretToken) {
        // Body holds the network credentials plus the device's timezone and language.
        JsonObject obj = getLoginJsonObject(networkName, accessToken, secretToken);

        HttpUrl url = HttpUrl.parse(URL_LOGIN);
        // Only real logins add auto_name=false; the temporary login used to list sub-identities
        // leaves the URL as it is.
        if (isRealLogin) {
            url = url.newBuilder().addQueryParameter("auto_name", "false").build();
        }
        client.postDataAsync(url.toString(), obj.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure marks the user logged out and reports the generic code -1.
                mLoggedIn = false;
                dispatchOnError(-1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        String responseBody = response.body().string();
                        JsonParser parser = new JsonParser();
                        JsonObject root = parser.parse(responseBody).getAsJsonObject();
                        // Both userName and serverKey must be present. A missing field throws a
                        // RuntimeException, which the catch below turns into a logged-out state.
                        final String userName = root.get("userName")
                                .getAsString();
                        final String serverKey = root.get("serverKey").getAsString();
                        // Credentials are stored before the identity list is built, so
                        // getCurrentDisplayName below already reads the new network.
                        saveNetworkFieldsOnLogin(userName, serverKey, networkName, accessToken, secretToken, false);
                        mLoggedIn = true;
                        JsonArray identities = null;
                        if (root.has("linkedIdentities")) {
                            identities = root.get("linkedIdentities").getAsJsonArray();
                        }
                        ArrayList<LoginIdentity> identityList = new ArrayList<>();
                        if (identities != null) {
                            // linkedIdentities is optional. When it is absent the list holds only
                            // the root identity added next.
                            Type listType = new TypeToken<ArrayList<LoginIdentity>>() {
                            }.getType();
                            Gson gson = new Gson();
                            identityList = gson.fromJson(identities, listType);
                        }
                        // injecting root identity
                        LoginIdentity rootIdentity = new LoginIdentity();
                        // The root entry goes first and carries the login's own network and server
                        // key, so createLoginIdentities never filters it out.
                        rootIdentity.displayName = getCurrentDisplayName();
                        rootIdentity.userName = userName;
                        rootIdentity.serverKey = serverKey;
                        rootIdentity.networkName = networkName;
                        rootIdentity.rootIdentity = true;
                        identityList.add(0, rootIdentity);

                        // Make sure silent login is off
                        logoutSilentLogin();
                        // Listeners get the filtered identities with isSilent false.
                        // createLoginIdentities can make a blocking anonymous login request before
                        // this dispatch is queued.
                        dispatchOnLogin(false, isRealLogin, createLoginIdentities(identityList, networkName,
                                serverKey));
                        // Refreshes the user's tags now that a real identity is stored.
                        TagsManager.getInstance(mCon).getUserTags();

                    } else {
                        // A rejected login reports -1. A real login also logs out of the social
                        // network and reports code 11 through dispatchBadCredentials; a temporary
                        // login reports only -1.
                        dispatchOnError(-1);
                        if (isRealLogin) {
                            SocialNetwork social = SocialManager.getInstance().getSocialWithNetworkName(networkName);
                            if (social != null) {
                                social.logout(mCon);
                            }
                            dispatchBadCredentials();
                        }

                    }
                } catch (RuntimeException e) {
                    // Any parse failure marks the user logged out.
                    mLoggedIn = false;
                    e.printStackTrace();
                }

            }

            // Returns the list with an anonymous identity appended when needed, and with every
            // non-anonymous identity dropped unless it matches both the login's network and server
            // key. Example: a login to network G with key K whose server lists [root G/K, F/X,
            // anonymous A] returns [root G/K, anonymous A]; F/X goes because its network differs.
            private ArrayList<LoginIdentity> createLoginIdentities(ArrayList<LoginIdentity> identities, String
                    networkName, String serverKey) {
                if (identities == null) {
                    return null;
                }
                // getAnonymousIdentity blocks on a network request unless silent credentials are
                // stored. A null result only means no anonymous entry is added.
                if (shouldAddAnonymousIdentity(identities)) {
                    LoginIdentity anonymousIdentity = getAnonymousIdentity();
                    if (anonymousIdentity != null) {
                        identities.add(anonymousIdentity);
                    }
                }
                // An iterator is needed because entries are removed while the list is walked.
                // Anonymous identities are never removed here.
                Iterator<LoginIdentity> iterator = identities.iterator();
                while (iterator.hasNext()) {
                    LoginIdentity identity = iterator.next();
                    if (!identity.isAnonymous()) {
                        if (!networkName.equals(identity.networkName)) {
                            iterator.remove();
                        } else if (!serverKey.equals(identity.serverKey)) {
                            iterator.remove();
                        }
                    }
                }
                return identities;
            }

            // True when the list holds only the root entry, or when no entry is anonymous. A
            // one-entry list always gets an anonymous entry, even if that entry is itself
            // anonymous.
            private boolean shouldAddAnonymousIdentity(ArrayList<LoginIdentity> identities) {
                if (identities.size() == 1) {
                    return true;
                }
                boolean add = true;
                for (LoginIdentity identity : identities) {
                    if (identity.isAnonymous()) {
                        add = false;
                    }
                }
                return add;
            }

        });

    }

    /**
     * Login body used by login. migrate and linkAnonymousIdentity use getNetworkFields instead,
     * which leaves out timezone and locale.
     */
    public JsonObject getLoginJsonObject(String networkName, String accessToken, String accessSecret) {
        final JsonObject obj = new JsonObject();
        obj.addProperty("networkName", networkName);
        obj.addProperty("accessToken", accessToken);
        obj.addProperty("accessSecret", accessSecret);
        addTZAndLocale(obj);
        return obj;
    }

    /**
     * This call is synchronous. It reuses the silent-login credentials when they exist; otherwise
     * it logs in anonymously with the device ID and blocks until the server answers. It returns
     * null on an I/O failure or an error response.
     */
    private LoginIdentity getAnonymousIdentity() {
        final LoginIdentity identity = new LoginIdentity();
        if (isLoggedInSilently()) {
            identity.userName = getSilentUserName();
            identity.serverKey = getSilentServerKey();
            identity.networkName = getSilentNetworkName();
            return identity;
        }
        // A separate connection is used for this blocking post instead of the shared client.
        HTTPSConnection client = new HTTPSConnection(mCon);

        // The device's unique ID goes out as the secret with the fixed token Anonymous, the same
        // payload loginSilently and getAnonymousIdentityAsync send.
        String androidID = CommonUtilities.getAndroidUniqueID(mCon);
        JsonObject obj = new JsonObject();
        obj.addProperty("networkName", NETWORK_ANONYMOUS);
        obj.addProperty("accessToken", "Anonymous");
        obj.addProperty("accessSecret", androidID);
        try {
            // A response that is not successful gives no identity, as an I/O failure does.
            Response response = client.post(URL_LOGIN, obj.toString());
            if (!response.isSuccessful()) {
                return null;
            }
            String responseBody = response.body().string();
            JsonParser parser = new JsonParser();
            JsonObject root = parser.parse(responseBody).getAsJsonObject();
            // Only IOException is caught, so a body missing these fields throws a RuntimeException
            // out to the caller.
            final String userName = root.get("userName").getAsString();
            final String serverKey = root.get("serverKey").getAsString();
            identity.networkName = NETWORK_ANONYMOUS;
            identity.serverKey = serverKey;
            identity.userName = userName;
            return identity;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Callback form of getAnonymousIdentity. With silent credentials stored, onSuccess runs at
     * once on the caller's thread; otherwise it runs from the HTTP callback after a device-ID
     * login.
     */
    private void getAnonymousIdentityAsync(final TaskListener<LoginIdentity> taskListener) {
        final LoginIdentity res = new LoginIdentity();
        if (isLoggedInSilently()) {
            res.userName = getSilentUserName();
            res.serverKey = getSilentServerKey();
            res.networkName = getSilentNetworkName();
            taskListener.onSuccess(res);
            return;
        }
        String androidID = CommonUtilities.getAndroidUniqueID(mCon);
        JsonObject obj = new JsonObject();
        obj.addProperty("networkName", NETWORK_ANONYMOUS);
        obj.addProperty("accessToken", "Anonymous");
        obj.addProperty("accessSecret", androidID);
        client.postDataAsync(URL_LOGIN, obj.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Only the body read throws IOException here; a malformed body throws a
                    // RuntimeException that leaves this callback.
                    if (response.isSuccessful()) {
                        String responseBody = response.body().string();
                        JsonParser parser = new JsonParser();
                        JsonObject root = parser.parse(responseBody).getAsJsonObject();
                        final String userName = root.get("userName").getAsString();
                        final String serverKey = root.get("serverKey").getAsString();
                        res.networkName = NETWORK_ANONYMOUS;
                        res.serverKey = serverKey;
                        res.userName = userName;
                        taskListener.onSuccess(res);
                        return;
                    }
                    // A non-successful response reaches the listener as onError.
                    taskListener.onError();
                } catch (IOException e) {
                    e.printStackTrace();
                    taskListener.onError();
                }
            }
        });
    }

    /**
     * Maps a stored network name to its social integration. The anonymous network and unknown
     * names give null.
     */
    public SocialNetwork getSocialNetwork(String networkName) {
        if (NETWORK_FACEBOOK.equals(networkName)) {
            return SocialManager.getInstance().getFacebookSocial();
        } else if (NETWORK_TWITTER.equals(networkName)) {
            return SocialManager.getInstance().getTwitterSocial();
        } else if (NETWORK_GOOGLE.equals(networkName)) {
            return SocialManager.getInstance().getGoogleSocial();
        }
        return null;
    }

    /**
     * Silent login switches to the real user's login
     */
    private void logoutSilentLogin() {
        // Clears the silent flag and the tags_* identity, so getBaseJsonObject and
        // isLoggedInSilently stop using the device-ID account once a real or migrated identity is
        // active.
        isLoggedInSilently = false;
        SharedPreference.writeString("tags_nn", "");
        SharedPreference.writeString("tags_sk", "");
        SharedPreference.writeString("tags_un", "");

    }

    /**
     * Persists the active identity under comments_* keys, which the static getters and the next
     * app start read, and the user name under a per-network key used by isCurrentUser. It then
     * re-registers for notifications and updates analytics properties.
     */
    public void saveNetworkFieldsOnLogin(String userName, String serverKey, String networkName, String accessToken,
                                         String accessSecret, boolean silent) {
        SharedPreference.writeString("comments_nn", networkName);
        SharedPreference.writeString("comments_at", accessToken);
        SharedPreference.writeString("comments_as", accessSecret);
        SharedPreference.writeString("comments_un", userName);
        SharedPreference.writeString("comments_sk", serverKey);
        saveUserNameByNetwork(networkName, userName);
        String nickaname = SharedPreference.readString("comments_an", "");
        // An anonymous identity without a stored nickname takes its access token as nickname and
        // sends it to the server. setLoginIdentity passes the identity's display name as that
        // token, so the nickname becomes that display name.
        if (networkName.equals(NETWORK_ANONYMOUS) && TextUtils.isEmpty(nickaname)) {
            SharedPreference.writeString("comments_an", accessToken);
            changeDisplayName(accessToken);
        }
        new RegisterNotificationIdTaskV7(mCon).execute();
        // Analytics user ID is network:userName, for example AndroidDevice:u123 for an anonymous
        // account.
        AnalyticsManager.setUserProperty("Sign in info", networkName.concat(":").concat(userName));
        AnalyticsManager.setUserId(networkName.concat(":").concat(userName));
        String displayName = CommentsManager.getCurrentDisplayName();
        AnalyticsManager.setUserProperty("Display name", displayName);
        // A social login sets exactly one of the three network flags to true; an anonymous login
        // leaves all three as they were.
        if (networkName.equals(NETWORK_FACEBOOK)) {
            AnalyticsManager.setUserProperty("Signed in to FB ", true);
            AnalyticsManager.setUserProperty("Signed in to Google ", false);
            AnalyticsManager.setUserProperty("Signed in to Twitter ", false);
        } else if (networkName.equals(NETWORK_TWITTER)) {
            AnalyticsManager.setUserProperty("Signed in to FB ", false);
            AnalyticsManager.setUserProperty("Signed in to Google ", false);
            AnalyticsManager.setUserProperty("Signed in to Twitter ", true);
        } else if (networkName.equals(NETWORK_GOOGLE)) {
            AnalyticsManager.setUserProperty("Signed in to Google ", true);
            AnalyticsManager.setUserProperty("Signed in to FB ", false);
            AnalyticsManager.setUserProperty("Signed in to Twitter ", false);
        }
    }

    /**
     * Needs either an explicit identity or a logged-in user, and a non-empty name. The identity
     * that is sent is the one getAnonymousIdentityAsync provides, the silent credentials or a
     * fresh device-ID login, not this parameter, which only takes part in the first check.
     */
    public void changeDisplayName(final String name, LoginIdentity loginIdentity) {
        if (loginIdentity == null && !isLoggedIn()) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            return;
        }
        getAnonymousIdentityAsync(new TaskListener<LoginIdentity>() {

            @Override
            public void onSuccess(final LoginIdentity loginIdentity) {
                // A null identity from the listener is reported as -1.
                if (loginIdentity == null) {
                    LogUtils.LOGW(TAG, "Can not change display name, loginIdentity is NULL");
                    dispatchOnError(-1);
                    return;
                }
                JsonObject root = loginIdentity.toJsonObject();
                root.addProperty("displayName", name);
                // Sent with auto_name=false, as real logins are.
                HttpUrl url = HttpUrl.parse(URL_UPDATE_DISPLAY_NAME).newBuilder()
                        .addQueryParameter("auto_name", "false").build();
                client.postDataAsync(url.toString(), root.toString(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A transport failure here also marks the user logged out.
                        mLoggedIn = false;
                        dispatchOnError(-1);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            if (response.isSuccessful()) {
                                String json = response.body().string();
                                JsonParser parser = new JsonParser();
                                JsonObject rootObject = parser.parse(json).getAsJsonObject();
                                // The server can answer successfully with success false. The error
                                // text is then mapped, so a duplicate name reaches listeners as
                                // code 3 with the rejected name as argument.
                                if (rootObject.get("success").getAsBoolean()) {
                                    // The nickname is stored only after the server accepts it, so
                                    // getAnonymousNickname and getCurrentDisplayName keep the old
                                    // name when the change fails.
                                    SharedPreference.writeString("comments_an", name);
                                    dispatchOnDisplayNamedChanged(name);
                                } else {
                                    String error = rootObject.get("error").getAsString();
                                    dispatchOnError(error, name);
                                }
                                return;
                            } else {
                                // Error responses check for a ban header and then fall through to
                                // -1, so a banned user gets both code 5 and -1.
                                checkBan(response);
                            }
                        } catch (RuntimeException re) {
                            re.printStackTrace();
                        }
                        // Reached for error responses and parse failures; a successful response
                        // returns above.
                        dispatchOnError(-1);

                    }
                });
            }

            @Override
            public void onError() {
                LogUtils.LOGW(TAG, "Can not change display name");
            }
        });

    }

    /**
     * Changes display name with current identity
     */
    public void changeDisplayName(final String name) {
        changeDisplayName(name, null);
    }

    public void post(String comment, RelatedItems related) {
        post(CommentPostData.createForArticle(comment, related.clusters.clusterID, related.itemID));
    }

    public void post(String comment, SoapboxEntry entry) {
        post(CommentPostData.createForSoapbox(comment, entry));
    }

    public void post(final CommentPostData data) {

        // Without a login or accepted terms, assertLogin has already dispatched the error. The
        // post is parked as the single pending retry and resent by executePendingRetries once
        // setLoginIdentity runs.
        if (!assertLogin()) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LogUtils.LOGI(TAG, "Retrying post");
                    post(data);
                }
            };
            return;
        }

        final JsonObject obj = new JsonObject();
        // Identity fields come from the comments_* preferences, never from the silent login.
        obj.addProperty("networkName", getNetworkName());
        obj.addProperty("userName", getUserName());
        obj.addProperty("serverKey", getServerKey());
        obj.addProperty("body", data.comment);
        // forArticle carries data.id, which updateComments treats as the article ID for type 0 and
        // as the soapbox ID for other types.
        obj.addProperty("forArticle", data.id);
        // The type query parameter is added only when the post data gives a non-empty type string.
        final String url = getURLWithTypeParam(URL_POST_COMMENT, data.getStringType());
        AnalyticsManager.log("User posted a new comment", EventParameter.from("reply", false),
                EventParameter.from("Is Soapbox", data.type != 0));
        client.postDataAsync(url, obj.toString(), new Callback() {

            @Override
            public void onFailure(Call callx, IOException e) {
                LogUtils.LOGI(TAG, "Error posting " + e.getMessage());
                dispatchOnError(-1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Error responses go to checkBan, which dispatches code 5 only when a ban header
                // is present.
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    LogUtils.LOGI(TAG, "Posted successfully " + json);
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject rootObject = parser.parse(json).getAsJsonObject();
                        // success false carries an error text that dispatchOnError(String) maps; a
                        // bad-language rejection becomes code 6.
                        if (rootObject.get("success").getAsBoolean()) {
                            JsonObject commentObject = rootObject.getAsJsonObject("comment");
                            Gson gson = new Gson();
                            Comment comment = gson.fromJson(commentObject, Comment.class);
                            // Local models are updated before the dispatch, so listeners already
                            // see the new comment at the returned position.
                            int position = updateComments(comment, data);
                            dispatchOnPosted(comment, position, data.id);
                        } else {
                            String error = rootObject.get("error").getAsString();
                            dispatchOnError(error);
                        }
                    } catch (Exception e1) {
                        LogUtils.LOGI(TAG, "Error parsing comment " + e1.getMessage());

                    }
                } else {
                    checkBan(response);
                }
            }

            // Returns the comment's position in its model. For clusters, an unloaded model gives
            // position 0 and leaves the latest-comment count unchanged. For soapboxes, a missing
            // model is created and registered first, with data.type as entry point.
            private int updateComments(Comment comment, CommentPostData data) {
                int position;
                if (data.type == 0) {
                    ClusterComments clusterComments = getClusterComments(data.clusterId);
                    if (clusterComments != null) {
                        position = clusterComments.addUserComment(comment, data.id);
                        clusterComments.filter(CommentsManager.this, 0);
                        incLatestComment(comment);
                    } else {
                        position = 0;
                    }
                } else {
                    SoapboxComments soapboxObj = getSoapboxComments(data.id);
                    if (soapboxObj == null) {
                        soapboxObj = new SoapboxComments();
                        addSoapboxComments(soapboxObj, data.id, data.type);
                    }
                    position = soapboxObj.addUserComment(comment);
                    soapboxObj.filter(CommentsManager.this, data.type);
                }
                return position;
            }
        });
    }

    /**
     * Example: a post_comment.json URL with type t gives post_comment.json?type=t. A null or empty
     * type returns the URL unchanged.
     */
    public String getURLWithTypeParam(String url, String type) {
        if (!TextUtils.isEmpty(type)) {
            return HttpUrl.parse(url).newBuilder().addQueryParameter("type", type).toString();
        }
        return url;
    }

    public void reply(final CommentPostData data) {

        // Same login gate and single-retry parking as post.
        if (!assertLogin()) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LogUtils.LOGI(TAG, "Retrying reply");
                    reply(data);
                }
            };
            return;
        }

        final JsonObject obj = new JsonObject();
        obj.addProperty("networkName", getNetworkName());
        obj.addProperty("userName", getUserName());
        obj.addProperty("serverKey", getServerKey());
        obj.addProperty("body", data.comment);
        obj.addProperty("forArticle", data.id);
        // The parent comment's ID fills the %1$d slot, so parent 42 gives a path ending in
        // post_reply/42.json.
        String url = String.format(URL_POST_REPLY, data.parent.getId());
        url = getURLWithTypeParam(url, data.getStringType());
        AnalyticsManager.log("User posted a new comment",
                EventParameter.from("Is Soapbox", data.type != 0),
                EventParameter.from("reply", true));
        client.postDataAsync(url, obj.toString(), new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    LogUtils.LOGI(TAG, "Posted succesfully " + json);
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject rootObject = parser.parse(json).getAsJsonObject();
                        if (rootObject.get("success").getAsBoolean()) {
                            JsonObject commentObject = rootObject.getAsJsonObject("comment");
                            Gson gson = new Gson();
                            Comment comment = gson.fromJson(commentObject, Comment.class);
                            int position = updateComments(comment, data);

                            incLatestComment(comment);
                            dispatchOnReply(comment, position, data.id);
                        } else {
                            String error = rootObject.get("error").getAsString();
                            dispatchOnError(error);
                        }
                    } catch (Exception e) {
                        LogUtils.LOGI(TAG, "Error parsing comment " + e.getMessage());
                    }
                } else {
                    checkBan(response);
                }
            }

            // The cluster or soapbox model of the thread must already be loaded. A missing model
            // throws inside the caller's try block, and the reply is then only logged.
            private int updateComments(Comment comment, CommentPostData data) {
                int position;
                if (data.type == 0) {
                    ClusterComments clusterComments = getClusterComments(data.clusterId);
                    position = clusterComments.addUserReply(comment, data.parent, data.id);
                    clusterComments.filter(CommentsManager.this, 0);
                    incLatestComment(comment);
                } else {
                    SoapboxComments sbComments = getSoapboxComments(data.id);
                    position = sbComments.addUserReply(comment, data.parent);
                    sbComments.filter(CommentsManager.this,
                            data.type);
                }
                return position;
            }

            // Transport failures are only logged.
            @Override
            public void onFailure(Call callx, IOException e) {
                LogUtils.LOGI(TAG, "Error posting " + e.getMessage());

            }
        });
    }

    /**
     * Returns false without a login or when the comment was not written under the current stored
     * user name. Otherwise it removes the comment locally at once and returns true before the
     * server answers.
     */
    public boolean delete(final Comment comment, final CommentPostData data) {
        if (!assertLogin()) {
            return false;
        }
        if (!isCommentOwner(comment)) {
            return false;
        }

        // Remove comment locally
        if (data.type == 0) {
            ClusterComments clusterComments = getClusterComments(data.clusterId);
            if (clusterComments != null) {
                clusterComments.remove(comment);
                // After removal the cluster's count is set to the model's filtered size.
                updateLatestComment(comment.getClusterId(), clusterComments.getFilteredSize());
                LatestComment latestComment = mLatestComments.get(data.clusterId);
                // A summary that shows the deleted comment as its last comment is dropped
                // entirely, so the deleted text is not shown as latest.
                if (latestComment != null && latestComment.getLastComment() != null &&
                        latestComment.getLastComment().getId() == comment.getId()) {
                    mLatestComments.remove(comment.getClusterId());
                }
            }
        } else {
            SoapboxComments soapboxComments = getSoapboxComments(data.id);
            if (soapboxComments != null) {
                soapboxComments.remove(comment);
            }
        }
        JsonObject root = getBaseJsonObject();
        // The delete request carries the real identity, or the silent one when not logged in, as
        // getBaseJsonObject decides.
        final String url = getURLWithTypeParam(String.format(URL_DELETE, comment.getId()), data.getStringType());

        client.postDataAsync(url, root.toString(), new Callback() {

            @Override
            public void onFailure(Call callx, IOException e) {
                LogUtils.LOGI(TAG, "Error deleting " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    LogUtils.LOGI(TAG, "Deleted successfully " + json);
                    AnalyticsManager.log("User deleted own comment", EventParameter.from(
                            "Is Soapbox", data.type != 0));
                    // The comment and its replies are recorded as removed only after the server
                    // confirms, which makes later loads and filterComments drop them.
                    List<Comment> flatten = comment.flatten();
                    mRemovedComments.addAll(flatten);
                }
            }

        });
        return true;
    }

    /**
     * Fetches summaries for many clusters in one synchronous request. IDs are joined with slashes,
     * so [12, 34, 56] gives get_clusters_latest_comment/12/34/56.json, and one ID gives no slash.
     */
    public void fetchLatestComments(long[] clusterIDs) {
        TagsManager tagger = TagsManager.getInstance(mCon);
        List<RelatedItems> items = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < clusterIDs.length; i++) {
            long id = clusterIDs[i];
            builder.append(id);
            if (i < clusterIDs.length - 1) {
                builder.append("/");
            }
        }
        String url = String.format(URL_GET_LATEST_COMMENT, builder.toString());
        try {
            String json = client.getDataFromServer(url);
            // An empty body leaves the existing summaries untouched.
            if (!TextUtils.isEmpty(json) && !TextUtils.isEmpty(json)) {
                JsonParser parser = new JsonParser();
                JsonElement root = parser.parse(json);
                JsonArray clusters = root.getAsJsonObject().getAsJsonArray("clusters");
                Type listType = new TypeToken<List<LatestComment>>() {
                }.getType();
                Gson gson = new Gson();
                List<LatestComment> latestComments = gson.fromJson(clusters, listType);
                // Each summary replaces any earlier one for its cluster, including counts adjusted
                // locally by posts or deletes.
                for (LatestComment comment : latestComments) {
                    mLatestComments.put(comment.getClusterID(), comment);
                }

                // Tags from the same response are applied only when tags may be shown; the
                // summaries above are stored either way.
                if (!TagsManager.canShowTags()) {
                    return;
                }

                JsonArray itemsJson = root.getAsJsonObject().getAsJsonArray("items");
                // Any exception ends the loop silently through the outer catch; summaries stored
                // and tags set before it stay in place.
                for (JsonElement item : itemsJson) {
                    JsonArray tags = item.getAsJsonObject().get("tags").getAsJsonArray();
                    listType = new TypeToken<List<Tag>>() {
                    }.getType();
                    gson = new Gson();
                    List<Tag> tagList = gson.fromJson(tags, listType);
                    long itemId = item.getAsJsonObject().get("itemID").getAsLong();
                    long clusterId = item.getAsJsonObject().get("clusterID").getAsLong();
                    tagger.setTags(clusterId, itemId, tagList);
                }
            }
        } catch (Exception e) {

        }
    }

    public void vote(final Comment comment, final int type, final boolean upVote, final long itemId) {
        // Same single-retry parking as post when the login is missing.
        if (!assertLogin()) {
            retryRunnable = () -> {
                LogUtils.LOGI(TAG, "Retrying vote");
                vote(comment, type, upVote, itemId);
            };
            return;
        }

        // Comments written under any of the user's stored network identities cannot be voted on.
        if (isCommentOwnerOfAnyNetwork(comment)) {
            return;
        }

        // Repeating the current vote direction does nothing; only a first vote or a switch of
        // direction continues.
        CommentMetadata metadata = getMetadata(type, comment.getId());
        if (metadata != null) {
            if (metadata.isUpVoted() && upVote) {
                return;
            }
            if (metadata.isDownVoted() && !upVote) {
                return;
            }
        }
        // else continue with the rest of the voting procedure
        int status = upVote ? CommentMetadata.STATUS_UPVOTED : CommentMetadata.STATUS_DOWNVOTED;
        // A first vote stores the new status directly; a switch flips the existing entry in place.
        if (metadata == null) {
            metadata = new CommentMetadata(comment.getId(), type, status);
        } else {
            // Example: a comment at 5 up and 2 down that was upvoted is now downvoted. decUpvote
            // gives 4, the metadata flips to down, the request is queued, then incDownvote gives
            // 3. The server's counts later overwrite both through updateVoteResponse.
            if (metadata.isUpVoted()) {
                comment.decUpvote();
                metadata.dowvote();
            } else if (metadata.isDownVoted()) {
                comment.decDownvote();
                metadata.upvote();
            }
        }
        AnalyticsManager.log("User voted a comment",
                EventParameter.from("upVote", upVote),
                EventParameter.from("Is Soapbox", type != 0));
        // Needs a map for this type in metadatas, as getMetadata does.
        metadatas.get(type).put(comment.getId(), metadata);
        JsonObject baseObj = getBaseJsonObject();
        RequestBody body = RequestBody.create(HTTPSConnection.JSON, baseObj.toString());
        String url = String.format(upVote ? URL_UPVOTE : URL_DOWNVOTE, comment.getId());
        url = getURLWithTypeParam(url, CommentPostData.getStringType(type));
        client.postDataAsync(url, baseObj.toString(), new Callback() {
            @Override
            public void onFailure(Call callx, IOException e) {
                LogUtils.LOGI(TAG, "Error Upvote " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Server counts replace the locally adjusted ones before listeners are told.
                if (response.isSuccessful()) {
                    updateVoteResponse(response.body().string(), comment);
                    dispatchOnVote(comment, upVote, itemId);
                } else {
                    checkBan(response);
                }

            }
        });
        // Update database with new metadata
        CommentDBAdapter adapter = CommentDBAdapter.getInstance(mCon);
        // The database and the local counts change right after the request is queued, without
        // waiting for the server.
        adapter.updateOrInsert(metadata);
        // Updating local comment state
        if (upVote) {
            comment.incUpvote();
        } else {
            comment.incDownvote();
        }
    }

    /**
     * Unregisters reply notification
     */
    public void unregisterForReplyNotification() {
        // Both the push token and the device hash are needed; without either nothing is sent.
        String key = SharedPreference.readString("gcm_reg_id", "");
        String deviceHash = SharedPreference.readString("noti_dev_hash", "");

        if (TextUtils.isEmpty(deviceHash) || TextUtils.isEmpty(key)) {
            LogUtils.LOGE(TAG, "Could not register for reply notification");
            return;
        }
        JsonObject object = new JsonObject();
        object.addProperty("deviceHash", deviceHash);
        object.addProperty("deviceToken", key);
        client.postDataAsync(URL_DELETE_DEVICE_TOKEN, object.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.LOGI(TAG, "Error un-registering for reply " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Clearing the hash on success means a later call sends nothing until a new
                    // hash is stored.
                    SharedPreference.writeString("noti_dev_hash", "");
                }
                // The response is closed on every path because its body is never read.
                response.close();
            }
        });
    }

    /**
     * An existing summary gets its count raised and keeps its last comment unless it had none. A
     * cluster without a summary gets a new one with count 1 and this comment as last, keyed by the
     * comment's cluster ID.
     */
    private void incLatestComment(Comment comment) {
        LatestComment latestComment = mLatestComments.get(comment.getClusterId());
        if (latestComment != null) {
            latestComment.inc();
            if (latestComment.getLastComment() == null) {
                latestComment.setLastComment(comment);
            }
            LogUtils.LOGI(TAG, "Increased latest comment " + comment.getClusterId());
        } else {
            LogUtils.LOGW(TAG, "Could not increase latest comment  " + comment.getClusterId());
            latestComment = new LatestComment();
            latestComment.setLastComment(comment);
            latestComment.setMaxCommentsInCluster(1);
            latestComment.setRequestedItemID(comment.getArticleId());
            latestComment.setClusterID(comment.getClusterId());
            mLatestComments.put(comment.getClusterId(), latestComment);
        }
    }

    /**
     * Overwrites the cluster's count with an absolute size instead of adjusting it; does nothing
     * when the cluster has no summary.
     */
    private void updateLatestComment(long clusterId, int size) {
        LatestComment latestComment = mLatestComments.get(clusterId);
        if (latestComment != null) {
            latestComment.setMaxCommentsInCluster(size);
        }
    }

    /**
     * Lowers the count by amount when a summary exists; otherwise it only logs.
     */
    private void decLatestComment(long clusterId, int amount) {
        LatestComment latestComment = mLatestComments.get(clusterId);
        if (latestComment != null) {
            latestComment.dec(amount);
            LogUtils.LOGI(TAG, "Decreased latest comment " + clusterId);
        } else {
            LogUtils.LOGW(TAG, "Could not decrease latest comment  " + clusterId);
        }
    }

    /**
     * Dispatches code 2 when not logged in and code 4 when the terms are not accepted, both when
     * both fail, and returns true only if both pass. A silent login does not count as logged in
     * here.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean assertLogin() {
        if (!isLoggedIn()) {
            dispatchOnError(2);
        }
        if (!isTOSAccepted()) {
            dispatchOnError(4);
        }
        return isLoggedIn() && isTOSAccepted();
    }

    /**
     * Same checks without dispatching: returns the first failing code, 2 before 4, or 0 when both
     * pass.
     */
    public static int getLoginErrorCode() {
        if (!isLoggedIn()) {
            return 2;
        }
        if (!isTOSAccepted()) {
            return 4;
        }
        return 0;
    }

    /**
     * All three fields are read before success is tested, so a reply without upVotes or downVotes
     * is logged as a parse error even when success is false. The counts are applied only when
     * success is true.
     */
    private void updateVoteResponse(String json, Comment comment) {
        try {
            JsonParser parser = new JsonParser();
            JsonElement root = parser.parse(json);
            boolean success = root.getAsJsonObject().getAsJsonPrimitive("success").getAsBoolean();
            int upVotes = root.getAsJsonObject().getAsJsonPrimitive("upVotes").getAsInt();
            int downVotes = root.getAsJsonObject().getAsJsonPrimitive("downVotes").getAsInt();
            if (success) {
                comment.setUpVotes(upVotes);
                comment.setDownVotes(downVotes);
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Error parsing server vote response");
        }
    }

    /**
     * The static getters read shared preferences on every call and return an empty string, or 0,
     * when nothing is stored; the login checks treat empty as absent.
     */
    public static String getNetworkName() {
        return SharedPreference.readString("comments_nn", "");
    }

    /**
     * Written by logout and read by canLoginToNetwork.
     */
    public static String getLastNetworkName() {
        return SharedPreference.readString("last_network", "");
    }

    public static long getLastLogoutTime() {
        return SharedPreference.readLong("last_logout", 0L);
    }

    public static String getAccessToken() {
        return SharedPreference.readString("comments_at", "");
    }

    public static String getAccessSecret() {
        return SharedPreference.readString("comments_as", "");
    }

    /**
     * The active identity's server user name, compared with a comment's author network ID by
     * isCommentOwner.
     */
    public static String getUserName() {
        return SharedPreference.readString("comments_un", "");
    }

    /**
     * Per-network user names survive logout and network switches, which lets isCurrentUser
     * recognise comments from any identity used on this device.
     */
    public static String getUserNameFacebook() {
        return SharedPreference.readString("comments_un_fb", "");
    }

    public static String getUserNameTwitter() {
        return SharedPreference.readString("comments_un_tw", "");
    }

    public static String getUserNameGoogle() {
        return SharedPreference.readString("comments_un_go", "");
    }

    public static String getUserNameAnonymous() {
        return SharedPreference.readString("comments_un_anon", "");
    }

    public static String getServerKey() {
        return SharedPreference.readString("comments_sk", "");
    }

    /**
     * Set by saveNetworkFieldsOnLogin for a new anonymous identity and by a successful
     * changeDisplayName.
     */
    public static String getAnonymousNickname() {
        return SharedPreference.readString("comments_an", "");
    }

    /**
     * tags_* keys hold the silent device-ID identity written by loginSilently and cleared by
     * logoutSilentLogin.
     */
    public static String getSilentNetworkName() {
        return SharedPreference.readString("tags_nn", "");
    }

    public static String getSilentServerKey() {
        return SharedPreference.readString("tags_sk", "");
    }

    public static String getSilentUserName() {
        return SharedPreference.readString("tags_un", "");
    }

    /**
     * Social networks supply the name from their own integration, the anonymous network uses the
     * stored nickname, and an empty or unknown network name, as after logout, gives an empty
     * string.
     */
    public static String getCurrentDisplayName() {
        String network = getNetworkName();
        if (network.equals(NETWORK_FACEBOOK)) {
            return SocialManager.getInstance().getFacebookSocial().getUsername();
        } else if (network.equals(NETWORK_TWITTER)) {
            return SocialManager.getInstance().getTwitterSocial().getUsername();
        } else if (network.equals(NETWORK_GOOGLE)) {
            return SocialManager.getInstance().getGoogleSocial().getUsername();
        } else if (network.equals(NETWORK_ANONYMOUS)) {
            return getAnonymousNickname();
        }
        return "";
    }

    /**
     * Identity sent with delete, vote, report and migrate: the real identity while logged in,
     * otherwise the silent one, whose fields are empty strings if no silent login is stored.
     */
    public static JsonObject getBaseJsonObject() {
        if (mLoggedIn) {
            JsonObject obj = new JsonObject();
            obj.addProperty("networkName", getNetworkName());
            obj.addProperty("userName", getUserName());
            obj.addProperty("serverKey", getServerKey());
            return obj;
        } else {
            return getSilentBaseObject();
        }
    }

    public static JsonObject getSilentBaseObject() {
        JsonObject obj = new JsonObject();
        obj.addProperty("networkName", getSilentNetworkName());
        obj.addProperty("userName", getSilentUserName());
        obj.addProperty("serverKey", getSilentServerKey());
        return obj;
    }

    /**
     * Adds the default timezone ID and the language code, for example Europe/Paris and fr.
     */
    public static void addTZAndLocale(JsonObject object) {
        object.addProperty("timezone", TimeZone.getDefault().getID());
        object.addProperty("locale", Locale.getDefault().getLanguage());
    }

    /**
     * Ownership for delete compares only the current stored user name, so a comment written under
     * another network the user also used does not count.
     */
    public static boolean isCommentOwner(Comment comment) {
        return getUserName().equals(comment.getAuthorNetworkID());
    }

    /**
     * Broader check used for voting and the action sheet, matching any stored per-network user
     * name.
     */
    public static boolean isCommentOwnerOfAnyNetwork(Comment comment) {
        return isCurrentUser(comment.getAuthorNetworkID());
    }

    /**
     * A null or empty author ID never matches, so stored names that are empty cannot match
     * comments without an author.
     */
    public static boolean isCurrentUser(String authorNetworkId) {
        if (TextUtils.isEmpty(authorNetworkId)) {
            return false;
        }
        return authorNetworkId.equals(getUserNameFacebook())
                || authorNetworkId.equals(getUserNameTwitter())
                || authorNetworkId.equals(getUserNameGoogle())
                || authorNetworkId.equals(getUserNameAnonymous());
    }

    /**
     * Accepts 1 to 1023 characters for a non-zero article ID; a 1024-character text or article 0
     * is rejected. text must not be null.
     */
    public boolean isValidComment(String text, long articleId) {
        return articleId != 0 && !text.isEmpty() && text.length() < 1024;
    }

    /**
     * Null until fetched, or until a local post or reply creates a summary for the cluster.
     */
    public LatestComment getLatestComment(long clusterId) {
        return mLatestComments.get(clusterId);
    }

    public static boolean isTOSAccepted() {
        return SharedPreference.readBoolean("comments_tos", false);
    }

    public static boolean isLoggedIn() {
        return mLoggedIn;
    }

    /**
     * True only for a real login whose stored network is the anonymous one; a silent login does
     * not count.
     */
    public static boolean isLoggedInAnonymously() {
        String networkName = getNetworkName();
        return mLoggedIn && networkName.equals(NETWORK_ANONYMOUS);
    }


    /**
     * Returns false and parks a retry when the login is missing; otherwise returns true as soon as
     * the request is queued.
     */
    public boolean report(final Comment comment, final int type, final CommentPostData data) {
        if (!assertLogin()) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LogUtils.LOGI(TAG, "Retrying report");
                    report(comment, type, data);
                }
            };
            return false;
        }
        JsonObject root = CommentsManager.getBaseJsonObject();
        String url = URL_REPORT;
        // Comment 42 gives a path ending in report_abuse/42.json, plus a type parameter when the
        // type maps to a non-empty string.
        url = getURLWithTypeParam(String.format(url, comment.getId()), CommentPostData.getStringType(type));

        AnalyticsManager.log("User reported abuse a comment",
                EventParameter.from("Is Soapbox", type != 0));
        client.postDataAsync(url, root.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.LOGI(TAG, "Error reporting comment " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    LogUtils.LOGI(TAG, String.format("Reported comment %d", comment.getId()));
                    String json = response.body().string();
                    JsonParser parser = new JsonParser();
                    JsonElement element = parser.parse(json);
                    // A success-false reply is only logged; the local filtering below still runs
                    // for any successful HTTP response.
                    boolean success = element.getAsJsonObject().getAsJsonPrimitive("success").getAsBoolean();
                    if (!success) {
                        String error = element.getAsJsonObject().getAsJsonPrimitive("error").getAsString();
                        LogUtils.LOGE(TAG, error);
                    }
                    // Filtering the reported comment and all its children
                    BaseCommentsModel model = getBaseCommentModel(type, data.clusterId);
                    if (model != null) {
                        // remove returns how many comments left the model, replies included; a
                        // positive count marks the model as filtered for hasAnyFilteredComments.
                        int removed = model.remove(comment);
                        if (removed > 0) {
                            model.didFilter = model.didFilter || removed > 0;
                        }
                        if (type == 0) {
                            // Only cluster models feed latest-comment counts.
                            updateLatestComment(data.clusterId, model.getFilteredSize());
                        }
                    }
                    // Updating metadata and saving to database
                    List<CommentMetadata> metadata = generateMetadatas(comment, type, CommentMetadata.STATUS_REPORTED);
                    // Metadata for the comment and each of its replies is written to the database
                    // before listeners are told.
                    CommentDBAdapter.getInstance(mCon).updateOrInsertAll(metadata);
                    dispatchOnReport(comment, data.id);
                }
            }
        });
        return true;
    }

    /**
     * Returns one metadata entry per comment in the flattened thread. A comment without an entry
     * gets a new one with the given status, also put in the in-memory map so isCommentReported and
     * filterComments see it without a database read.
     */
    private List<CommentMetadata> generateMetadatas(Comment comment, int type, int status) {
        List<Comment> flatten = comment.flatten();
        List<CommentMetadata> metadatas = new ArrayList<>();
        for (Comment childComment : flatten) {
            CommentMetadata md = getMetadata(type, childComment.getId());
            if (md == null) {
                md = new CommentMetadata(childComment.getId(), type, status);
                this.metadatas.get(type)
                        .put(childComment.getId(), md);
            }
            metadatas.add(md);
        }
        return metadatas;
    }

    /**
     * String.valueOf turns a missing header into the text null, which fails the digits check, so
     * nothing is dispatched without the header. A digits-only value is parsed as a long and passed
     * as the argument of code 5.
     */
    private void checkBan(Response response) {
        String banEnd = String.valueOf(response.headers().get("X-Riversip-Banned-Until"));
        if (!TextUtils.isEmpty(banEnd) && TextUtils.isDigitsOnly(banEnd)) {
            long end = Long.valueOf(banEnd);
            dispatchOnError(5, end);
        }

    }

    /**
     * Updates the inner map of {@link SoapboxComments} with the given {@link SoapboxComments}
     * Handles filtering naturally. Every comment that hits in will be filtered
     *
     * @param other      new Soapbox model from the server/cache
     * @param soapboxID  soapbox id
     * @param entryPoint soapbox entry point
     */
    public void addSoapboxComments(SoapboxComments other, long soapboxID, int entryPoint) {
        // Comments the server already confirmed as deleted are stripped from the incoming model
        // before it is stored or merged; matching relies on Comment equality.
        if (other.getAllComments().removeAll(mRemovedComments)) {
            LogUtils.LOGI(TAG, " Modified after deletion !");
        }
        // The first model for an ID is stored as given; later ones are merged into the stored
        // instance, so holders of that instance see the update.
        SoapboxComments one = soapboxCommentsMap.get(soapboxID);
        if (one == null) {
            soapboxCommentsMap.put(soapboxID, other);
        } else {
            addCachedComments(other, one, entryPoint);
        }
    }

    /**
     * Updates the inner map of {@link ClusterComments} with the given {@link ClusterComments}
     * Handles filtering naturally. Every comment that hits in will be filtered
     *
     * @param other new ClusterComments model from the server/cache
     */
    public void addClusterComments(ClusterComments other) {
        // Same steps as addSoapboxComments, keyed by the model's own cluster ID and always
        // filtered with entry point 0.
        if (other.getAllComments().removeAll(mRemovedComments)) {
            LogUtils.LOGI(TAG, " Modified after deletion !");
        }
        ClusterComments one = clusterCommentsMap.get(other.getClusterID());
        if (one == null) {
            clusterCommentsMap.put(other.getClusterID(), other);
        } else {
            addCachedComments(other, one, 0);
        }
    }

    /**
     * Adds all comments to the cluster object.
     * Handles filtering /soapbox/ model
     *
     * @param other as fetched from the network,filtered or not
     * @param one   the current model, with user's comments, cached comments and filtered comments
     */
    private void addCachedComments(BaseCommentsModel other, BaseCommentsModel one, int entryPoint) {
        // The stored model's list is cleared first, its user comments are handed to the incoming
        // model, and the incoming full list is copied back in. Filtering runs last, over the
        // merged list.
        one.getAllComments().clear();
        other.addCachedUserComments(one.getUserComments());
        one.getAllComments().addAll(other.getAllComments());
        one.filter(this, entryPoint);
    }

    public ClusterComments getClusterComments(long clusterId) {
        return clusterCommentsMap.get(clusterId);
    }

    public SoapboxComments getSoapboxComments(long id) {
        return soapboxCommentsMap.get(id);
    }

    /**
     * Returns null when the cluster is not loaded.
     */
    public synchronized ClusterComments.ItemComments getItemComments(long clusterId, long articleId) {
        ClusterComments comments = clusterCommentsMap.get(clusterId);
        return comments != null ? comments.getItemComments(articleId) : null;
    }

    /**
     * Returns null for a comment without metadata; a type with no map throws.
     */
    public CommentMetadata getMetadata(int type, long id) {
        return metadatas.get(type).get(id);
    }

    /**
     * Picks the integration from the comment's own network flags; a comment matching none of them
     * gets null.
     */
    public SocialNetwork getSocialNetwork(Comment comment) {
        if (comment.isFacebook()) {
            return SocialManager.getInstance().getFacebookSocial();
        } else if (comment.isTwitter()) {
            return SocialManager.getInstance().getTwitterSocial();
        } else if (comment.isGoogle()) {
            return SocialManager.getInstance().getGoogleSocial();
        }
        return null;
    }

    /**
     * The add is posted to the main thread instead of done at once, so a dispatch already queued
     * runs before the new listener is in the list. A null listener is ignored.
     */
    public void addListener(final CommentsListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    synchronized (mListeners) {
                        mListeners.add(listener);
                    }
                }
            }
        });
    }

    /**
     * Removal is queued too, so a callback queued before it can still reach the listener.
     */
    public void removeListener(final CommentsListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    synchronized (mListeners) {
                        mListeners.remove(listener);
                    }
                }
            }
        });
    }

    /**
     * Strips platform line separators and compares case-insensitively. The bad-language text gives
     * code 6, the duplicate-name text gives code 3 with args passed on, anything else -1. For
     * example, Duplicate display name followed by a newline gives 3. A null or empty text
     * dispatches nothing.
     */
    private void dispatchOnError(String error, final Object... args) {
        if (!TextUtils.isEmpty(error)) {
            String normalizedServerError = error.replace(System.getProperty("line.separator"), "");
            if (normalizedServerError.equalsIgnoreCase(SERVER_ERROR_BAD_LANGUAGE)) {
                dispatchOnError(6);
            } else if (normalizedServerError.equalsIgnoreCase(SERVER_ERROR_DUPLICATE_DISPLAY_NAME)) {
                dispatchOnError(3, args);
            } else {
                dispatchOnError(-1);
            }
        }
    }

    /**
     * Logs, then queues the callback on the main thread; args reach onError unchanged.
     */
    private void dispatchOnError(final int error, final Object... args) {
        LogUtils.LOGI(TAG, String.format("Dispatching on error %d", error));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    // Index loop under the list's lock; null entries are skipped.
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onError(error, args);
                        }
                    }
                }
            }
        });
    }

    /**
     * Each dispatcher below follows the same pattern: arguments are captured as finals and
     * delivered on the main thread to each non-null listener in the order they were added.
     */
    private void dispatchOnPosted(final Comment comment, final int position, final long id) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onPosted(comment, position, id);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnReply(final Comment comment, final int position, final long id) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onReplied(comment, position, id);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnLogout() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onLogout();
                        }
                    }
                }
            }
        });
    }

    /**
     * isSilent is true only from loginSilently, which passes no identities; real and temporary
     * logins pass the filtered identity list.
     */
    private void dispatchOnLogin(final boolean isSilent, final boolean isRealLogin, final
    ArrayList<LoginIdentity> loginIdentities) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onLogin(isSilent, isRealLogin, loginIdentities);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnDisplayNamedChanged(final String name) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onDisplayNameChanged(name);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sent only after both migration requests succeed, with the network the data moved to.
     */
    private void dispatchOnMigrate(final SocialNetwork newSocialNetwork) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onMigrate(newSocialNetwork);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnVote(final Comment comment, final boolean upVote, final long id) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onVoted(comment, upVote, id);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnReport(final Comment comment, final long id) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onReported(comment, id);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sent only after the server answers success true for the link.
     */
    private void dispatchOnIdentityLinked(final String fromNetwork, final String
            toNetwork) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onIdentityLinked(fromNetwork, toNetwork);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sent by blockUser even when the author was already blocked.
     */
    private void dispatchOnUserBlocked(final String authorNetworkId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onUserBlocked(authorNetworkId);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sent at the end of setLoginIdentity, after pending retries are queued.
     */
    private void dispatchOnIdentityChosen(final LoginIdentity loginIdentity,
                                          final boolean usingSmartLock) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (int i = 0; i < mListeners.size(); i++) {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onLoginIdentityChosen(loginIdentity, usingSmartLock);
                        }
                    }
                }
            }
        });
    }

    /**
     * Saves the user name in the relevant SP key
     *
     * @param network  network name
     * @param userName user name
     */
    private void saveUserNameByNetwork(String network, String userName) {
        // An unknown network name writes nothing, so each per-network key keeps its previous
        // value.
        if (network.equals(NETWORK_FACEBOOK)) {
            SharedPreference.writeString("comments_un_fb", userName);
        }
        if (network.equals(NETWORK_TWITTER)) {
            SharedPreference.writeString("comments_un_tw", userName);
        }
        if (network.equals(NETWORK_GOOGLE)) {
            SharedPreference.writeString("comments_un_go", userName);
        }
        if (network.equals(NETWORK_ANONYMOUS)) {
            SharedPreference.writeString("comments_un_anon", userName);
        }
    }

    /**
     * Defaults to enabled when the preference was never written.
     */
    public static boolean isEnabled() {
        return SharedPreference.readBoolean("comments_ena", true);
    }

    public static void updateURLs() {
        URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
        URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale()
                .getContentHost()
                .replace("http", "https");
        URL_LOGIN = URL_BASE_HTTPS + "api2/login_for_comments.json";
        URL_POST_COMMENT = URL_BASE_HTTPS + "api/post_comment.json";
        URL_POST_REPLY = URL_BASE_HTTPS + "api/post_reply/%1$d.json";
        URL_UPVOTE = URL_BASE_HTTPS + "api/up_vote/%1$d.json";
        URL_DOWNVOTE = URL_BASE_HTTPS + "api/down_vote/%1$d.json";
        URL_REPORT = URL_BASE_HTTPS + "api/report_abuse/%1$d.json";
        URL_DELETE = URL_BASE_HTTPS + "api/delete_comment/%1$d.json";
        URL_UNDO_DELETE = URL_BASE_HTTPS + "api/undo_delete_comment/%1$d.json";
        URL_UPDATE_DISPLAY_NAME = URL_BASE_HTTPS + "api/update_display_name.json";
        URL_GET_CLUSTER_COMMENT = URL_BASE + "api3/get_cluster_comments/%1$d.json";
        // %1$s takes the slash-joined cluster list built by fetchLatestComments.
        URL_GET_LATEST_COMMENT = URL_BASE + "api3/get_clusters_latest_comment/%1$s.json";
        URL_LINK_IDENTITY = URL_BASE_HTTPS + "api/link_identity.json";
        URL_MIGRATE = URL_BASE_HTTPS + "api/migrate_user_data.json";
        URL_UNDO_DELETE = URL_BASE_HTTPS + "api/undo_delete_comment/%1$d.json";
        URL_GET_CLUSTER_COMMENT = URL_BASE + "api3/get_cluster_comments/%1$d.json";
        // The token deletion path also includes the locale's subsystem segment.
        URL_DELETE_DEVICE_TOKEN = URL_BASE_HTTPS + "api7/" + LocaleManager.getInstance()
                .getCurrentLocale()
                .getSubsystem() + "/delete_android_device_token.do";
    }

    public void logout() {
        // Does nothing unless a real login exists; a silent login is left as it is.
        if (!mLoggedIn) {
            return;
        }
        SmartLockHelper.disableAutoSignIn(mCon);
        String network;
        // For an anonymous identity linked from a social network, the stored credential to delete
        // belongs to that network, recorded by setLoginIdentity as linked_network_name.
        if (NETWORK_ANONYMOUS.equals(getNetworkName())) {
            network = SharedPreference.readString("linked_network_name", "");
        } else {
            network = getNetworkName();
        }
        if (!TextUtils.isEmpty(network)) {
            SocialNetwork social = SocialManager.getInstance().getSocialWithNetworkName(network);
            if (social != null) {
                LoginIdentity loginIdentity = new LoginIdentity();
                loginIdentity.userName = getUserName();
                loginIdentity.displayName = getCurrentDisplayName();
                loginIdentity.networkName = getNetworkName();
                Credential credential = social.getCredential(loginIdentity);
                SmartLockHelper.deleteCredential(mCon, credential);
            }
        }
        SocialManager.getInstance().logout(mCon, getNetworkName());
        // The time and network recorded here drive the 15-minute rule in canLoginToNetwork.
        SharedPreference.writeLong("last_logout", System.currentTimeMillis());
        SharedPreference.writeString("last_network", getNetworkName());
        mLoggedIn = false;
        // Reset login shared preference keys
        SharedPreference.writeString("comments_nn", "");
        SharedPreference.writeString("comments_at", "");
        SharedPreference.writeString("comments_as", "");
        // User name and server key stay stored, but the cleared network name is enough for the
        // static check to read logged-out at the next start; the anonymous-link state is reset as
        // well.
        SharedPreference.writeBoolean("anonymous_linked", false);
        SharedPreference.removeKey("linked_network_name");

        dispatchOnLogout();
    }

    /**
     * The last network used can always log in again; any other network only after more than 15
     * minutes since the last logout. A logout 10 minutes ago allows only the same network, after
     * 16 minutes any network passes, and with no logout recorded the time is 0, so every network
     * passes.
     */
    public boolean canLoginToNetwork(String network) {
        if (network.equals(getLastNetworkName())) {
            return true;
        }
        return DateTimeUtil.minsSince(getLastLogoutTime()) > 15.0;
    }

    /**
     * Replays the stored credentials, as a temporary login when isRealLogin is false; the silent
     * branch runs only when there is no real login.
     */
    public void reLogin(final boolean isRealLogin) {
        SharedPreference.writeBoolean("anonymous_linked", false);
        if (isLoggedIn()) {
            LogUtils.LOGI(TAG, "re login");
            login(isRealLogin, getNetworkName(), getAccessToken(), getAccessSecret());
        } else if (isLoggedInSilently()) {
            LogUtils.LOGI(TAG, "re login silently");
            loginSilently(null);
        }
    }

    public void login(final SocialNetwork social) {
        login(true, social);
    }

    public void login(final boolean isRealLogin, final SocialNetwork social) {
        String networkName = social.getNetworkName();
        String accessSecret = social.getAccessSecret();
        String accessToken = social.getAccessToken();
        login(isRealLogin, networkName, accessToken, accessSecret);
    }

    /**
     * Device-ID login whose identity goes to the tags_* keys instead of comments_*, so it never
     * counts as a real login.
     */
    public void loginSilently(final Callback callback) {
        LogUtils.LOGI(TAG, "Logging in silently");
        String androidID = CommonUtilities.getAndroidUniqueID(mCon);
        JsonObject obj = new JsonObject();
        obj.addProperty("networkName", NETWORK_ANONYMOUS);
        obj.addProperty("accessToken", "Anonymous");
        obj.addProperty("accessSecret", androidID);
        client.postDataAsync(URL_LOGIN, obj.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isLoggedInSilently = false;
                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        // The flag is set before parsing and reset if parsing throws.
                        isLoggedInSilently = true;
                        String responseBody = response.body().string();
                        JsonParser parser = new JsonParser();
                        JsonObject root = parser.parse(responseBody).getAsJsonObject();
                        final String userName = root.get("userName").getAsString();
                        final String serverKey = root.get("serverKey").getAsString();
                        SharedPreference.writeString("tags_nn", NETWORK_ANONYMOUS);
                        SharedPreference.writeString("tags_un", userName);
                        SharedPreference.writeString("tags_sk", serverKey);
                        new RegisterNotificationIdTaskV7(mCon).execute();
                        // The body has already been read above, so the caller's callback gets a
                        // response whose body cannot be read again.
                        if (callback != null) {
                            callback.onResponse(call, response);
                        }
                        AdsRemovalHelper.getInstance(mCon).checkAdRemovalStatus();
                        // Listeners get isSilent true and no identity list.
                        dispatchOnLogin(true, false, null);
                    } catch (Exception e) {
                        isLoggedInSilently = false;
                    }
                }
            }
        });
    }

    /**
     * A real login hides the silent one, so isLoggedIn and isLoggedInSilently are never both true.
     */
    public static boolean isLoggedInSilently() {
        return !isLoggedIn() && isLoggedInSilently;
    }

    /**
     * Moves the current account's data to a new social identity in two requests: a login to the
     * new network for its user name and server key, then a blocking post of from and to to the
     * migrate URL from inside the first callback. The social network must already be logged in.
     */
    public void migrate(final SocialNetwork newSocialNetwork) {
        final HTTPSConnection client = new HTTPSConnection(mCon);
        final String accessToken = newSocialNetwork.getAccessToken();
        final String secretToken = newSocialNetwork.getAccessSecret();
        LogUtils.LOGI(TAG, "Migrating to " + newSocialNetwork.getNetworkName());
        if (!newSocialNetwork.isLoggedIn()) {
            LogUtils.LOGI(TAG, "Migration requires to be logged in to the social network");
            return;
        }
        // Uses getNetworkFields, so no timezone or locale is sent.
        client.postDataAsync(URL_LOGIN, getNetworkFields(newSocialNetwork).toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.LOGI(TAG, "Could not perform migration");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    JsonParser parser = new JsonParser();
                    JsonObject root = parser.parse(responseBody).getAsJsonObject();

                    final String userName = root.get("userName").getAsString();
                    final String serverKey = root.get("serverKey").getAsString();
                    final String network = newSocialNetwork.getNetworkName();

                    JsonObject to = new JsonObject();
                    to.addProperty("userName", userName);
                    to.addProperty("networkName", network);
                    to.addProperty("serverKey", serverKey);

                    // from is the real identity when logged in, otherwise the silent device-ID
                    // identity.
                    JsonObject from = getBaseJsonObject();

                    JsonObject request = new JsonObject();
                    request.add("from", from);
                    request.add("to", to);
                    request.addProperty("migrateAchievements", true);
                    request.addProperty("migrateInviteChallenge", true);

                    // The payload carries server keys, so only the target network is logged
                    LogUtils.LOGD(TAG, "Migration payload prepared for " + network);
                    Response postResponse = client.post(URL_MIGRATE, request.toString());
                    if (postResponse.isSuccessful()) {
                        LogUtils.LOGI(TAG, "Successfully migrated");
                        // On success the new identity becomes the real login: silent state
                        // cleared, flag set, credentials stored, then listeners told.
                        logoutSilentLogin();
                        mLoggedIn = true;
                        saveNetworkFieldsOnLogin(userName, serverKey, network,
                                accessToken, secretToken, false);
                        dispatchOnMigrate(newSocialNetwork);
                    } else {
                        LogUtils.LOGI(TAG, "Could not perform migration");
                        // Both failure paths report code 10 with the target network as argument; a
                        // transport failure on the first request is only logged.
                        dispatchOnError(10, newSocialNetwork);
                    }
                } else {
                    LogUtils.LOGI(TAG, "Could not perform migration");
                    dispatchOnError(10, newSocialNetwork);
                }
            }
        });
    }


    public void linkIdentity(String fromNetwork, final String fromUserName, String fromServerKey, final String
            toNetwork, final String toUserName, String toServerKey) {
        // Only links from the anonymous network to a social network are accepted; any other pair
        // is logged and dropped before a request is made.
        if (toNetwork.equals(CommentsManager.NETWORK_ANONYMOUS) || !fromNetwork.equals(CommentsManager
                .NETWORK_ANONYMOUS)) {
            LogUtils.LOGW(TAG, "toNetwork must be social network and fromNetwork has to be anonymous");
            return;
        }

        JsonObject root = new JsonObject();
        JsonObject from = new JsonObject();
        from.addProperty("networkName", fromNetwork);
        from.addProperty("userName", fromUserName);
        from.addProperty("serverKey", fromServerKey);
        JsonObject to = new JsonObject();
        to.addProperty("networkName", toNetwork);
        to.addProperty("userName", toUserName);
        to.addProperty("serverKey", toServerKey);
        root.add("from", from);
        root.add("to", to);
        HTTPSConnection client = new HTTPSConnection(mCon);
        client.postDataAsync(URL_LINK_IDENTITY, root.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.LOGE(TAG, "Could not link identities");
                SharedPreference.writeBoolean("anonymous_linked", false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The anonymous_linked preference records the outcome, true only after the server
                // answers success true.
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    JsonParser parser = new JsonParser();
                    JsonObject root = parser.parse(responseBody).getAsJsonObject();
                    if (root.get("success").getAsBoolean()) {
                        LogUtils.LOGI(TAG, "Identities linked successfully");
                        SharedPreference.writeBoolean("anonymous_linked", true);
                        dispatchOnIdentityLinked(fromNetwork, toNetwork);
                        return;
                    }

                }
                // Error responses and success false both end here with code -1.
                dispatchOnError(-1);
                SharedPreference.writeBoolean("anonymous_linked", false);
                LogUtils.LOGE(TAG, "Could not link identities");
            }

        });
    }

    /**
     * Credential body without timezone or locale, used by migrate and linkAnonymousIdentity.
     */
    public JsonObject getNetworkFields(SocialNetwork social) {
        JsonObject obj = new JsonObject();
        String networkName = social.getNetworkName();
        String accessSecret = social.getAccessSecret();
        String accessToken = social.getAccessToken();

        obj.addProperty("networkName", networkName);
        obj.addProperty("accessToken", accessToken);
        obj.addProperty("accessSecret", accessSecret);
        return obj;
    }

    /**
     * Type 0 looks up the cluster model by clusterId, types 1 and 2 the soapbox model by data.id;
     * any other type or an unloaded model gives null.
     */
    public Comment getComment(CommentPostData data, long commentId) {
        Comment result = null;
        if (data.type == 0) {
            ClusterComments clusterComments = getClusterComments(data.clusterId);
            if (clusterComments != null) {
                result = clusterComments.getComment(commentId);
            }
        } else if (data.type == 2 || data.type == 1) {
            SoapboxComments soapboxComments = getSoapboxComments(data.id);
            if (soapboxComments != null) {
                result = soapboxComments.getComment(commentId);
            }
        }
        return result;
    }

    /**
     * Same type rule as getComment, but the caller supplies the ID, which must be a cluster ID for
     * type 0 and a soapbox ID for types 1 and 2.
     */
    public BaseCommentsModel getBaseCommentModel(int type, long id) {
        BaseCommentsModel model = null;
        if (type == 0) {
            model = getClusterComments(id);
        } else if (type == 2 || type == 1) {
            model = getSoapboxComments(id);
        }
        return model;
    }

    public void linkIdentity(LoginIdentity currentIdentity, LoginIdentity identity) {
        linkIdentity(currentIdentity.networkName, currentIdentity.userName, currentIdentity.serverKey,
                identity.networkName, identity.userName, identity.serverKey);
    }

    /**
     * @param fromNetwork linked from which network (fb/twitter/google). might be empty
     */
    public void setLoginIdentity(final LoginIdentity identity, String fromNetwork, final boolean usingSmartLock) {
        LogUtils.LOGD(TAG, "Setting logging identity %s",
                identity.networkName);
        // Choosing the anonymous identity marks it as linked and remembers the social network it
        // came from, which logout later reads to delete that network's stored credential.
        if (identity.isAnonymous()) {
            SharedPreference.writeBoolean("anonymous_linked", true);
            if (!TextUtils.isEmpty(fromNetwork)) {
                SharedPreference.writeString("linked_network_name", fromNetwork);
            }
        }
        // Anonymous identities use their display name as token and the device ID as secret; social
        // ones read both from their integration.
        String fromAccessToken = getAccessToken(identity);
        String fromSecretToken = getAccessSecret(identity);
        saveNetworkFieldsOnLogin(identity.userName, identity.serverKey, identity.networkName, fromAccessToken,
                fromSecretToken, false);
        // Actions parked while logged out run now, both the one here and those in the soapbox
        // manager.
        executePendingRetries();
        ElnoVikApplication.getApp(mCon).getAppComponent().provideManagersProvider().getSoapboxManager()
                .executePendingRetries();
        AdsRemovalHelper.getInstance(mCon).checkAdRemovalStatus();
        UserProfileManager.getInstance(mCon).updateFollowing(identity);
        dispatchOnIdentityChosen(identity, usingSmartLock);
    }

    /**
     * Posting / voting / reporting retry mechanism
     */
    public void executePendingRetries() {
        // The runnable is posted to the main thread and cleared, so it runs at most once; if the
        // login is still missing when it runs, it parks itself again.
        if (retryRunnable != null) {
            mHandler.post(retryRunnable);
            retryRunnable = null;
        }
    }

    private String getAccessSecret(LoginIdentity identity) {
        SocialManager manager = SocialManager.getInstance();
        if (NETWORK_GOOGLE.equals(identity.networkName)) {
            return manager.getGoogleSocial().getAccessSecret();
        } else if (NETWORK_FACEBOOK.equals(identity.networkName)) {
            return manager.getFacebookSocial().getAccessSecret();
        } else if (NETWORK_TWITTER.equals(identity.networkName)) {
            return manager.getTwitterSocial().getAccessSecret();
        } else if (NETWORK_ANONYMOUS.equals(identity.networkName)) {
            // Our Android ID for anonymous login
            return CommonUtilities.getAndroidUniqueID(mCon);
        }
        return "";
    }

    /**
     * Pairs with getAccessSecret; an unknown network gives empty strings for both.
     */
    private String getAccessToken(LoginIdentity identity) {
        SocialManager manager = SocialManager.getInstance();
        if (NETWORK_GOOGLE.equals(identity.networkName)) {
            return manager.getGoogleSocial().getAccessToken();
        } else if (NETWORK_FACEBOOK.equals(identity.networkName)) {
            return manager.getFacebookSocial().getAccessToken();
        } else if (NETWORK_TWITTER.equals(identity.networkName)) {
            return manager.getTwitterSocial().getAccessToken();
        } else if (NETWORK_ANONYMOUS.equals(identity.networkName)) {
            return identity.displayName;
        }
        return "";
    }


    /**
     * True for a real login through a social network; false for anonymous and silent logins.
     */
    public static boolean isLoggedInToSocialNetwork() {
        return mLoggedIn && !isLoggedInAnonymously();
    }

    public static boolean isAnonymousLinkedToSocial() {
        return SharedPreference.readBoolean("anonymous_linked", false);
    }

    /**
     * Reports whether any comment has been filtered from the model; a missing model gives false.
     */
    public boolean hasAnyFilteredComments(int type, long id, int category) {
        BaseCommentsModel model = getBaseCommentModel(type, id);
        if (model == null) {
            return false;
        }
        return model.didFilter;
    }

    /**
     * After a fresh token, the stored token is replaced only if the current network is the Google
     * one, then the stored credentials are replayed as a temporary login. A refresh error logs out
     * of that network and reports code 11.
     */
    public void reviveGoogleLogin() {
        final GoogleSocial gSocial = SocialManager.getInstance().getGoogleSocial();
        LogUtils.LOGI(TAG, "Reviving google login");
        gSocial.refreshToken(mCon, new TaskListener<String>() {
            @Override
            public void onSuccess(final String token) {
                LogUtils.LOGI(TAG, "Google login got new token, doing re-login");

                if (CommentsManager.getNetworkName().equals(CommentsManager.NETWORK_GOOGLE)) {
                    SharedPreference.writeString("comments_at", token);
                }
                reLogin(false);
            }

            @Override
            public void onError() {
                gSocial.logout(mCon);
                dispatchBadCredentials();
            }
        });
    }

    /**
     * Needs both a logged-in social network and a real anonymous login. It first logs into the
     * social network to learn its server identity, then links the anonymous account to it through
     * linkIdentity.
     */
    public void linkAnonymousIdentity(final SocialNetwork social) {
        if (!social.isLoggedIn()) {
            LogUtils.LOGW(TAG, "Trying to link with non logged in social network, aborting anonymous link");
            return;
        }
        if (!CommentsManager.isLoggedInAnonymously()) {
            LogUtils.LOGW(TAG, "Must be logged in anonymously, aborting anonymous link");
            return;
        }
        LogUtils.LOGI(TAG, String.format("Linking anonymous identity to %s", social.getNetworkName()));
        LogUtils.LOGI(TAG, String.format("Logging in to %s", social.getNetworkName()));
        JsonObject networkFields = getNetworkFields(social);
        client.postDataAsync(URL_LOGIN, networkFields.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error response has no identity to parse, so the link fails as linkIdentity's
                // failures do.
                if (!response.isSuccessful()) {
                    dispatchOnError(-1);
                    return;
                }
                String responseBody = response.body().string();
                JsonParser parser = new JsonParser();
                JsonObject root = parser.parse(responseBody).getAsJsonObject();
                final String userName = root.get("userName").getAsString();
                final String serverKey = root.get("serverKey").getAsString();
                LoginIdentity to = new LoginIdentity();
                to.userName = userName;
                to.serverKey = serverKey;
                to.networkName = social.getNetworkName();
                LoginIdentity from = new LoginIdentity();
                // from is built from the stored anonymous identity and nickname.
                from.displayName = CommentsManager.getAnonymousNickname();
                from.userName = CommentsManager.getUserName();
                from.serverKey = CommentsManager.getServerKey();
                from.networkName = CommentsManager.NETWORK_ANONYMOUS;
                linkIdentity(from, to);
            }
        });
    }

    /**
     * Code 11 is what login and reviveGoogleLogin report for rejected social credentials.
     */
    public void dispatchBadCredentials() {
        dispatchOnError(11);
    }

    /**
     * Runs the silent login task on the thread-pool executor, so it does not wait behind tasks on
     * the default serial executor.
     */
    public void doInitialSilentLogin(Activity activity) {
        SilentLoginTask task = new SilentLoginTask(activity);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Wires one click handler to the four action views and sets their visibility. Edit has no
     * action and is hidden in both branches.
     */
    public void updateBottomSheetVisibilities(LinearLayout sheet, final Comment comment, final CommentViewActionListener
            actionListener) {
        View reportView = sheet.findViewById(R.id.action_report);
        View editView = sheet.findViewById(R.id.action_edit);
        View deleteView = sheet.findViewById(R.id.action_delete);
        View blockView = sheet.findViewById(R.id.action_block);

        View.OnClickListener clickListener = v -> {
            int id = v.getId();
            if (id == R.id.action_report) {
                actionListener.onReportPressed(comment);
            } else if (id == R.id.action_delete) {
                actionListener.onDeletePressed(comment);
            } else if (id == R.id.action_edit) {
                // edit
            } else if (id == R.id.action_block) {
                actionListener.onBlockPressed(comment);
            }
        };
        reportView.setOnClickListener(clickListener);
        deleteView.setOnClickListener(clickListener);
        editView.setOnClickListener(clickListener);
        blockView.setOnClickListener(clickListener);

        // Update visibilites
        if (isCurrentUser(comment.authorNetworkID)) {
            // Own comments from any stored identity show delete only; delete itself checks only
            // the current user name, so for a comment from another network it returns false.
            deleteView.setVisibility(View.VISIBLE);
            editView.setVisibility(View.GONE);
            reportView.setVisibility(View.GONE);
            blockView.setVisibility(View.GONE);
        } else {
            // Comments by others show report and block.
            deleteView.setVisibility(View.GONE);
            editView.setVisibility(View.GONE);
            reportView.setVisibility(View.VISIBLE);
            blockView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same length rule as isValidComment, without the article check and with null treated as
     * invalid.
     */
    public boolean isValidCommentContent(String text) {
        return !TextUtils.isEmpty(text) && text.length() < 1024;
    }

    /**
     * Null when no real login exists, including during a silent login.
     */
    public static LoginIdentity getCurrentUserIdentity() {
        if (CommentsManager.isLoggedIn()) {
            LoginIdentity identity = new LoginIdentity();
            identity.serverKey = CommentsManager.getServerKey();
            identity.networkName = CommentsManager.getNetworkName();
            identity.userName = CommentsManager.getUserName();
            identity.displayName = CommentsManager.getCurrentDisplayName();
            return identity;
        }
        return null;
    }

    public boolean isCommentReported(Comment c, int type) {
        CommentMetadata md = metadatas.get(type).get(c.getId());
        return md != null && md.isReported();
    }

    /**
     * A null or empty list blocks no one; matching is by exact author network ID.
     */
    public boolean isCommentingUserBlocked(String authorNetworkId) {
        if (blockedUsers == null || blockedUsers.isEmpty()) {
            return false;
        }
        return blockedUsers.contains(authorNetworkId);
    }

    /**
     * Removes every comment by the author from the loaded model before recording the block, and
     * returns the result of the two-argument form.
     */
    public boolean blockUser(String authorNetworkId, long id, int type, String by) {
        BaseCommentsModel model = getBaseCommentModel(type, id);
        if (model != null) {
            List<Comment> filtered = model.filterWithAuthorNetworkId(authorNetworkId);
            for (Comment comment : filtered) {
                model.remove(comment);
            }
            model.didFilter = model.didFilter || filtered.size() > 0;
        }
        return blockUser(authorNetworkId, by);
    }

    /**
     * Returns false only when the blocked list is unavailable. The list and preference change only
     * for a new author, but analytics and the listener callback run every time.
     */
    public boolean blockUser(String authorNetworkId, String by) {
        if (blockedUsers == null) {
            return false;
        }
        if (!blockedUsers.contains(authorNetworkId)) {
            blockedUsers.add(authorNetworkId);
            SharedPreference.writeStringList("blocked_commenting_users",
                    blockedUsers);
        }
        AnalyticsManager.log("User blocked a user",
                EventParameter.from("Name", by),
                EventParameter.from("By", CommentsManager.getCurrentDisplayName()));
        dispatchOnUserBlocked(authorNetworkId);
        return true;
    }

    /**
     * Clears blocked users list
     */
    public void clearBlockedUsersList() {
        // Affects later checks only; comments already removed from loaded models are not put back.
        if (blockedUsers == null) {
            return;
        }
        blockedUsers.clear();
        SharedPreference.removeKey("blocked_commenting_users");
    }


    /**
     * Filters off reported, blocked and deleted comments, together with their replies
     *
     * @param list input list [whole clusters, soapboxes]
     * @param type comments model type
     * @return true if any comment was filtered, to update UI
     */
    public boolean filterComments(List<Comment> list, int type) {
        // Each comment is checked against reported metadata first; a reported one adds its whole
        // flattened thread and skips the other checks. Blocked authors and deleted comments add
        // their threads too, possibly twice, which removeAll handles. Example: [A, A1, B] where A1
        // replies to A and A is reported gives [B] and true.
        Iterator<Comment> iterator = list.iterator();
        List<Comment> toRemove = new ArrayList<>();

        while (iterator.hasNext()) {
            Comment current = iterator.next();
            CommentMetadata md = metadatas.get(type).get(current.getId());
            if (md != null && md.isReported()) {
                toRemove.addAll(current.flatten());
                continue;
            }
            if (isCommentingUserBlocked(current.getAuthorNetworkID())) {
                toRemove.addAll(current.flatten());
            }
            if (isDeleted(current)) {
                toRemove.addAll(current.flatten());
            }
        }
        list.removeAll(toRemove);
        return (toRemove.size() > 0);
    }

    /**
     * Uses Comment equality against the deleted list.
     */
    private boolean isDeleted(Comment current) {
        return mRemovedComments.contains(current);
    }

    /**
     * Generates user comment
     *
     * @return dummy comment
     */
    public Comment getDebugComment(CommentPostData data) {
        // Builds a local comment from the post data under the current identity, with a random ID
        // below 1000000; it is not sent to the server.
        Comment comment = new Comment();
        comment.setTime(System.currentTimeMillis());
        comment.setDisplayName("debuguser");
        comment.setParent(data.parent);
        comment.setClusterId(data.clusterId);
        comment.setBody(data.comment);
        comment.setArticleId(data.id);
        comment.setAuthorNetwork(getNetworkName());
        comment.setAuthorNetworkID(getUserName());
        comment.setId(new Random().nextInt(1000000));
        return comment;
    }


    /**
     * Empty implementation of every callback, so a listener overrides only the ones it needs.
     */
    public static class BaseCommentListener implements CommentsListener {

        @Override
        public void onLogin(boolean isSilent, boolean isRealLogin, ArrayList<LoginIdentity> identity) {

        }

        @Override
        public void onMigrate(SocialNetwork newSocialNetwork) {

        }

        @Override
        public void onDisplayNameChanged(String name) {

        }

        @Override
        public void onPosted(Comment comment, int position, long id) {

        }

        @Override
        public void onReplied(Comment comment, int parentPosition, long articleId) {

        }

        @Override
        public void onVoted(Comment comment, boolean isUpvote, long articleId) {

        }

        @Override
        public void onReported(Comment comment, long articleId) {

        }

        @Override
        public void onLogout() {

        }

        @Override
        public void onError(int errorCode, Object... objects) {

        }

        @Override
        public void onIdentityLinked(String fromNetwork, String toNetwork) {

        }

        @Override
        public void onUserBlocked(String authorNetworkId) {

        }

        @Override
        public void onLoginIdentityChosen(LoginIdentity loginIdentity, boolean usingSmartLock) {

        }
    }

    /**
     * Callbacks arrive on the main thread through mHandler.
     */
    public interface CommentsListener {

        /**
         * identities is null for silent logins.
         */
        void onLogin(boolean isSilent, boolean isRealLogin, ArrayList<LoginIdentity> identities);

        void onDisplayNameChanged(String displayName);

        /**
         * position is what the model's addUserComment returned, or 0 when the cluster was not
         * loaded; id is the post data's ID.
         */
        void onPosted(Comment comment, int position, long id);

        void onReplied(Comment comment, int parentPosition, long articleId);

        void onVoted(Comment comment, boolean isUpvote, long articleId);

        void onReported(Comment comment, long articleId);

        void onLogout();

        /**
         * errorCode -1 is generic. Some codes carry args: the rejected name for 3, the ban value
         * for 5 and the target network for 10.
         */
        void onError(int errorCode, Object... objects);

        void onIdentityLinked(String fromNetwork, String toNetwork);

        void onUserBlocked(String authorNetworkId);

        void onLoginIdentityChosen(LoginIdentity loginIdentity, boolean usingSmartLock);

        void onMigrate(SocialNetwork newSocialNetwork);
    }
}
