/*
 * Start-up checks. The launcher shows the home feed with perspectives and no edition picker on an
 * English device. The bottom navigation switches between community and all news, hiding and then
 * showing the perspectives view, and picking a perspective sends a new summary request. On a
 * German device the first run offers a two-choice edition picker; once German is picked and
 * confirmed, the language switches and the picker is gone.
 */
package com.elnovik;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.elnovik.fragments.CommunityFragment;
import com.elnovik.fragments.PickLocaleFragment;
import com.elnovik.locale.LocaleManager;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheHomeFeed() {
        MainActivity home = AppHarness.launchHome();
        // Waits for a feed item's text to show before checking the home screen's state.
        AppHarness.waitFor(() -> AppHarness.screenTexts().stream().anyMatch(t -> t.contains("fishing limits")));
        assertTrue(home.shouldShowPerspectives());
        assertNull("no edition picker for an English device",
                home.getSupportFragmentManager().findFragmentByTag("locale_frag"));
    }

    @Test
    public void bottomNavigationAndPerspectivesDriveTheFeeds() {
        MainActivity home = AppHarness.launchHome();
        BottomNavigationView navigation = home.findViewById(R.id.bottom_navigation);

        navigation.setSelectedItemId(R.id.nav_community);
        AppHarness.settle();
        // Selecting the community item makes it the selected tab, puts a CommunityFragment under
        // that tab's name and hides the perspectives.
        assertEquals(home.getString(R.string.community), home.getSelectedTab());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.community)) instanceof CommunityFragment);
        assertTrue(!home.getPerspectivesView().isShown());

        navigation.setSelectedItemId(R.id.nav_all_news);
        AppHarness.settle();
        assertTrue(home.getPerspectivesView().isShown());
        // The count taken first lets the wait look only at requests sent after the perspective
        // changes.
        int before = LocalBackend.start().state().requests.size();
        home.getPerspectivesView().setPerspective(103, true);
        AppHarness.waitFor(() -> LocalBackend.start().state().requests.stream().skip(before)
                .anyMatch(r -> r.contains("get_mixed_summary_global/168/") && r.contains("sortBy=discussed")));
        assertEquals(103, home.getSelectedPerspective());
    }

    @Test
    @Config(qualifiers = "de")
    public void firstRunOnAForeignDeviceOffersTheEdition() {
        // Both the resource qualifier and the JVM default locale are German before the launch.
        Locale.setDefault(Locale.GERMAN);
        MainActivity home = AppHarness.launchHome();
        PickLocaleFragment picker = (PickLocaleFragment) home.getSupportFragmentManager().findFragmentByTag("locale_frag");
        RadioGroup group = picker.getView().findViewById(R.id.radio_group);
        // Exactly two editions are offered.
        assertEquals(2, group.getChildCount());
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            // Picks the button whose text starts with "German"; the hint then says English is one
            // switch away in settings.
            if (button.getText().toString().startsWith("German")) {
                button.performClick();
            }
        }
        assertEquals("You can switch to English in the settings",
                ((TextView) picker.getView().findViewById(R.id.revert_text)).getText().toString());
        picker.getView().findViewById(R.id.all_done).performClick();
        AppHarness.settle();
        // After Done, the current language is "de" and the picker fragment is removed.
        assertEquals("de", LocaleManager.getInstance().getCurrentLocale().getLang());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("locale_frag"));
    }
}
