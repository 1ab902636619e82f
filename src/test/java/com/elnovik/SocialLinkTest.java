/*
 * Signs in anonymously under a nickname with the device's ANDROID_ID, then opens login from the
 * community compose button and links that identity to Twitter. Before linking, an anonymous user
 * may not compose; the login screen shows the link title with the nickname and no terms box. After
 * linking, the user stays anonymous, is marked linked, one link_identity request was sent and
 * composing is allowed.
 */
package com.elnovik;

import android.provider.Settings;
import android.widget.TextView;

import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.social.CommentsManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elnovik.AppHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SocialLinkTest {

    @Test
    public void anonymousCommenterLinksTheDeviceIdentityToTwitter() {
        MainActivity home = AppHarness.launchHome();
        // This device signed in earlier under its nickname; the stored login is repeated
        CommentsManager.getInstance(home).login(CommentsManager.NETWORK_ANONYMOUS, "Harbour Fan",
                Settings.Secure.getString(home.getContentResolver(), Settings.Secure.ANDROID_ID));
        AppHarness.waitFor(CommentsManager::isLoggedInAnonymously);
        assertFalse(SoapboxManager.isAllowedToCompose());

        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_community);
        // The compose button is only tapped once the community tab has shown it.
        AppHarness.waitFor(() -> home.findViewById(R.id.fab).isShown());
        tap(home.findViewById(R.id.fab));
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof LoginActivity);
        LoginActivity link = (LoginActivity) AppHarness.foreground();
        assertEquals(link.getString(R.string.account_link_title, "Harbour Fan"), ((TextView) link.findViewById(R.id.title)).getText().toString());
        assertFalse(link.findViewById(R.id.tos_container).isShown());

        tap(link.findViewById(R.id.twitter_container));
        SocialSteps.twitterAnswers(link, "tw-token-kai", 5005, "kai_t");
        AppHarness.waitFor(link::isFinishing);
        assertTrue(CommentsManager.isAnonymousLinkedToSocial());
        // Linking keeps the anonymous login rather than replacing it with a Twitter one.
        assertTrue(CommentsManager.isLoggedInAnonymously());
        assertEquals(1, SocialSteps.requests("api/link_identity.json").size());
        assertTrue(SoapboxManager.isAllowedToCompose());
    }
}
