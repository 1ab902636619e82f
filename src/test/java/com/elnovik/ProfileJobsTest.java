package com.elnovik;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.facebook.AccessToken;
import com.facebook.Profile;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /** What the Facebook SDK holds after its own sign-in screen (test shortcut). */
    static void facebookSignedIn(String id, String name, String token) {
        AccessToken.setCurrentAccessToken(new AccessToken(token, "app", id, Collections.singleton("public_profile"), null, null,
                null, new Date(System.currentTimeMillis() + 3600_000L), new Date(), null));
        Profile.setCurrentProfile(new Profile(id, name, null, null, name, null));
        com.elnovik.utilities.SharedPreference.writeString("facebookAccessToken", token);
    }

    static View find(View root, int id) {
        for (View v : root.getTouchables()) {
            if (v.getId() == id && v.isShown()) return v;
        }
        return null;
    }

    @Test
    public void explore() {
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "profile-test-device");
        MainActivity home = AppHarness.launchHome();
        home.findViewById(R.id.nav_community).performClick();
        AppHarness.waitFor(() -> AppHarness.screenTexts().contains("The new river path is open"));
        View up = find(home.getWindow().getDecorView(), R.id.action_up_vote);
        System.out.println("UP " + up);
        up.performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof CreateUserProfileActivity);
        Activity tut = AppHarness.foreground();
        ViewPager pager = tut.findViewById(R.id.pager);
        System.out.println("PAGES " + pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        AppHarness.settle();
        System.out.println("FG " + AppHarness.foreground() + " " + AppHarness.screenTexts());
        ((android.widget.CheckBox) tut.findViewById(R.id.checkbox)).setChecked(true);
        facebookSignedIn("100001", "Dana Keller", "fb-token-dana");
        tut.findViewById(R.id.login_facebook_container).performClick();
        AppHarness.settle();
        System.out.println("FG " + AppHarness.foreground() + " " + AppHarness.screenTexts() + " " + CommentsManager.isLoggedIn());
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) tut).getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
        AppHarness.settle();
        System.out.println("FG " + AppHarness.foreground() + " " + AppHarness.screenTexts() + " " + CommentsManager.isLoggedIn());
    }
}
