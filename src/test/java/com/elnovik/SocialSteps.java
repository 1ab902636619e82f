/*
 * Helpers the social tests share: reading recorded backend requests, locating views and list rows,
 * fetching dialogs by fragment tag, and opening an article from the feed. It also replays each
 * sign-in SDK's answer. Each answer helper builds what the SDK would hand over (token, profile,
 * account or result intent), delivers it by the same route, then settles the app before the test
 * looks.
 */
package com.elnovik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.fragments.SummaryViewFragment;
import com.elnovik.social.SocialManager;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import elnovik.backend.LocalBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static com.elnovik.AppHarness.tap;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the SOCIAL tests share: the device, finding and tapping views, and handing a sign-in
 * SDK's answer back the way the SDK does.
 */
final class SocialSteps {

    private SocialSteps() {
    }

    /**
     * Every request the backend recorded whose text contains part, kept in recorded order.
     */
    static List<String> requests(String part) {
        return LocalBackend.start().state().requests.stream().filter(r -> r.contains(part)).collect(Collectors.toList());
    }

    static View find(String text) {
        View v = AppHarness.find(AppHarness.foreground().getWindow().getDecorView(), text);
        // Unlike AppHarness.find, a missing view fails the test here rather than returning null.
        assertNotNull("no view shows " + text, v);
        return v;
    }

    /** The list row (direct child of the RecyclerView) that shows the text. */
    static View row(RecyclerView list, String text) {
        // Rows are bound only near the screen, so each position is scrolled to and the main looper
        // idled 20 ms before searching the list.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            View v = AppHarness.find(list, text);
            if (v != null) {
                // Climbs from the matching view to the list's direct child, so callers get the
                // whole row.
                while (v.getParent() != list) {
                    v = (View) v.getParent();
                }
                return v;
            }
        }
        // Null when no position shows the text, which lets waitFor poll on it.
        return null;
    }

    static Dialog dialog(FragmentActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null both when no fragment has the tag and when the fragment has no dialog yet.
        return f == null ? null : f.getDialog();
    }

    /** Opens the article with the given title from the home feed, as a tap on it does. */
    static ItemViewActivity openArticle(MainActivity home, String title) {
        AppHarness.waitFor(() -> AppHarness.screenTexts().stream().anyMatch(t -> t.contains(title)));
        // The feed fragment is tagged with the all_news string; the search stays inside its view
        // so the same title elsewhere is not tapped.
        SummaryViewFragment feed = (SummaryViewFragment) home.getSupportFragmentManager()
                .findFragmentByTag(home.getString(R.string.all_news));
        View v = AppHarness.find(feed.getView(), title);
        tap(v);
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ItemViewActivity);
        return (ItemViewActivity) AppHarness.foreground();
    }

    /**
     * Facebook's login answers: the SDK sets the current token and profile, then tells the
     * callback registered with its LoginManager (FacebookSocial).
     */
    static void facebookAnswers(String token, String userId, String name) {
        // The token is valid for one hour from now and carries the app id from the app's
        // resources.
        AccessToken accessToken = new AccessToken(token, RuntimeEnvironment.getApplication().getString(R.string.facebook_app_id),
                userId, Collections.singleton("public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600_000L), new Date(), null);
        // The name is split on spaces into first and last word, so it must have at least two
        // words.
        Profile.setCurrentProfile(new Profile(userId, name.split(" ")[0], null, name.split(" ")[1], name, null));
        AccessToken.setCurrentAccessToken(accessToken);
        // FacebookSocial is the registered callback, so its onSuccess is called directly with a
        // result holding the token's permissions.
        SocialManager.getInstance().getFacebookSocial().onSuccess(new LoginResult(accessToken,
                accessToken.getPermissions(), Collections.emptySet()));
        AppHarness.settle();
    }

    /** Google's sign-in screen answers the activity with the account and its id token. */
    static void googleAnswers(Activity activity, Intent asked, String subject, String name, String email) throws Exception {
        // The claims JSON holds only the subject, URL-safe Base64 without padding, and becomes the
        // middle part of a three-part id token.
        String claims = Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"sub\":\"" + subject + "\"}").getBytes(StandardCharsets.UTF_8));
        // The account is built from a JSON string with id, token, email, name, expiry an hour
        // ahead in seconds, and the profile and email scopes.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject()
                .put("id", subject).put("tokenId", "eyJhbGciOiJSUzI1NiJ9." + claims + ".c2ln").put("email", email)
                .put("displayName", name).put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", subject).put("grantedScopes", new JSONArray().put("profile").put("email")).toString());
        // Handed back as the result of the very intent the app started, under the extra
        // "googleSignInAccount".
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        AppHarness.settle();
    }

    /** Twitter's sign-in answers the activity that asked, with the user's token and name. */
    static void twitterAnswers(Activity activity, String token, long userId, String screenName) {
        // Takes the intent the activity last started for result, so this must come after the tap
        // that began the Twitter sign-in.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The token secret is the token with "-secret" appended.
        Intent data = new Intent()
                .putExtra(TwitterAuthClient.EXTRA_TOKEN, token)
                .putExtra(TwitterAuthClient.EXTRA_TOKEN_SECRET, token + "-secret")
                .putExtra(TwitterAuthClient.EXTRA_USER_ID, userId)
                .putExtra(TwitterAuthClient.EXTRA_SCREEN_NAME, screenName);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data);
        AppHarness.settle();
    }
}
