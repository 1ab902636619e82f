/*
 * Drives the app through the shared Robolectric steps to the community feed, checks the three
 * mailbox tabs and that switching to the last one loads its own entries, then taps the compose
 * button while signed out and expects the login screen.
 */
package com.elnovik;

import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elnovik.SoapboxSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoapboxFeedJobTest {

    @Test
    public void communityFeedShowsAMailboxPerTabAndComposingAsksForLogin() {
        MainActivity home = openCommunity();
        // The tab strip is taken as the app bar's second child, so a change in the app bar's child
        // order breaks this cast.
        TabLayout tabs = (TabLayout) ((ViewGroup) home.findViewById(R.id.appbar)).getChildAt(1);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Questions", tabs.getTabAt(2).getText().toString());
        assertTrue(shows(home, "How do you get to work?"));
        tap(home, "Questions");
        AppHarness.waitFor(() -> shows(home, "When does the common charger rule start?"));

        home.findViewById(R.id.fab).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof LoginActivity);
        // getIntExtra falls back to 0, so a login screen started without the extra fails this
        // check.
        assertEquals(2, AppHarness.foreground().getIntent().getIntExtra("login_activity_action_type", 0));
    }
}
