package com.elnovik;

import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.utilities.SharedPreference;
import com.facebook.AccessToken;
import com.facebook.Profile;

import elnovik.backend.LocalBackend;
import elnovik.backend.Store;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;

import static com.elnovik.AppHarness.find;
import static com.elnovik.AppHarness.tap;
import static org.junit.Assert.assertNotNull;

/**
 * Steps the PROFILE tests share: the device, the signed-in user (test shortcut), the ways to the
 * profile screens, and finding and tapping views.
 */
final class ProfileSteps {

    static final String DANA = "Facebook:100001";

    private ProfileSteps() {
    }

    /** A device has an ANDROID_ID, the anonymous login's secret; Robolectric's has none. */
    static void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "profile-device-1");
    }

    /** What the Facebook SDK holds after its own sign-in screen. */
    static void facebookHasDana() {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-dana", "app", "100001", Collections.singleton("public_profile"),
                null, null, null, new Date(System.currentTimeMillis() + 3600_000L), new Date(), null));
        Profile.setCurrentProfile(new Profile("100001", "Dana", null, "Keller", "Dana Keller", null));
        SharedPreference.writeString("facebookAccessToken", "fb-token-dana");
    }

    /** Test sign-in shortcut: Dana's Facebook login to the server, then her choice of that identity. */
    static void signInDana() {
        facebookHasDana();
        CommentsManager comments = CommentsManager.getInstance(RuntimeEnvironment.getApplication());
        comments.login(SocialManager.getInstance().getFacebookSocial());
        AppHarness.waitFor(CommentsManager::isLoggedIn);
        LoginIdentity identity = new LoginIdentity(CommentsManager.getUserName(), CommentsManager.getNetworkName(), "Dana Keller");
        identity.serverKey = CommentsManager.getServerKey();
        identity.rootIdentity = true;
        comments.setLoginIdentity(identity, identity.networkName, false);
        AppHarness.settle();
    }

    static Store.UserView user(String key) {
        return LocalBackend.start().state().users.stream().filter(u -> u.key().equals(key)).findFirst().orElse(null);
    }

    static int followers(String key) {
        return (int) LocalBackend.start().state().users.stream().filter(u -> u.following().contains(key)).count();
    }

    static long requests(String part) {
        return LocalBackend.start().state().requests.stream().filter(r -> r.contains(part)).count();
    }

    /** Opens the bottom navigation's notifications tab and returns its list once it has rows. */
    static RecyclerView notificationsTab(MainActivity home) {
        home.findViewById(R.id.nav_notifications).performClick();
        AppHarness.settle();
        View page = home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.notifications)).getView();
        RecyclerView list = page.findViewById(R.id.recycler_view);
        AppHarness.waitFor(() -> list.isShown() && list.getChildCount() > 0);
        return list;
    }

    /** Taps the badge row of the notifications tab, then goes through the tutorial to the profile. */
    static UserProfileActivity ownProfileFromTheBadgeRow(MainActivity home) {
        tap(find(notificationsTab(home), "badge"));
        return throughTheTutorial();
    }

    /** On the tutorial, pages to its end and takes the way to the profile. */
    static UserProfileActivity throughTheTutorial() {
        if (AppHarness.foreground() instanceof CreateUserProfileActivity) {
            ViewPager pager = AppHarness.foreground().findViewById(R.id.pager);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            AppHarness.settle();
            tap(find(AppHarness.foreground().getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.take_me_to_user_profile)));
        }
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof UserProfileActivity);
        return (UserProfileActivity) AppHarness.foreground();
    }

    static boolean shows(String text) {
        return AppHarness.screenTexts().stream().anyMatch(t -> t.contains(text));
    }

    /** The text of a count line in the profile header or its tabs, e.g. "1\nFollowers". */
    static String count(int n, int label) {
        return n + "\n" + RuntimeEnvironment.getApplication().getString(label);
    }

    /** The list row (direct child of the list) that shows the text. */
    static View row(RecyclerView list, String text) {
        View v = find(list, text);
        assertNotNull("no row shows " + text, v);
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The list that holds the view. */
    static RecyclerView listOf(View v) {
        while (!(v instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return (RecyclerView) v;
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
