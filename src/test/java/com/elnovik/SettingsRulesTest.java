/*
 * Tests the rules behind the settings screens: mirrored tabs for right-to-left builds, the comment
 * switches on the Social tab, ignored edition choices, feedback validation and the source
 * suggestion form. Screens are launched directly by intent, without going through the menu.
 * installMailApp and selectTab come from SettingsJobsTest.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.menu.SendFeedbackActivity;
import com.elnovik.menu.SettingsFragmentActivity;
import com.elnovik.menu.SocialSettingsFragment;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.SharedPreference;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /** The app's right-to-left switch, a setting of the app build (assets/settings.json). */
    private static void setHebrewApp(boolean hebrew) throws Exception {
        // Reaches the application's private settings object by reflection and sets its hebrewApp
        // flag in place. The object is shared app-wide, so the flag affects every screen built
        // after this call.
        Field settings = ElnoVikApplication.class.getDeclaredField("settings");
        settings.setAccessible(true);
        Object value = settings.get(ElnoVikApplication.getinstance());
        Field flag = value.getClass().getDeclaredField("hebrewApp");
        flag.setAccessible(true);
        flag.setBoolean(value, hebrew);
    }

    @Test
    public void rightToLeftSettingsMirrorTabsAndOpenOnSocial() throws Exception {
        MainActivity home = AppHarness.launchHome();
        // Set after home is up but before settings is launched, because the tabs are built when
        // that screen is created.
        setHebrewApp(true);
        try {
            AppCompatActivity settings = (AppCompatActivity) AppHarness.launch(new Intent(home, SettingsFragmentActivity.class));
            TabLayout tabs = settings.findViewById(R.id.tab_layout);
            // The titles are mirrored: General comes first and Social last.
            assertEquals("General", tabs.getTabAt(0).getText().toString());
            assertEquals("Social", tabs.getTabAt(2).getText().toString());
            ViewPager pager = settings.findViewById(R.id.view_pager);
            // The pager opens on the last position, which is Social, the first tab in
            // right-to-left reading order.
            assertEquals(2, pager.getCurrentItem());
            // The pages are reversed along with the titles, not only the labels.
            assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(2) instanceof SocialSettingsFragment);
        } finally {
            // Restores the flag even if an assertion above fails.
            setHebrewApp(false);
        }
    }

    @Test
    public void socialTabTurnsCommentsOffClearsBlockedUsersAndOffersSignIn() {
        MainActivity home = AppHarness.launchHome();
        // Seeds one blocked user, so clearing has something to remove.
        SharedPreference.writeStringList("blocked_commenting_users", Collections.singletonList("Twitter:troll"));
        // Social is the first tab in the default direction, so its switches are on screen without
        // selecting a tab.
        AppCompatActivity settings = (AppCompatActivity) AppHarness.launch(new Intent(home, SettingsFragmentActivity.class));
        // Both switches start on; one click each turns comments off and writes false to the
        // reply-notification preference.
        settings.findViewById(R.id.enable_comments).performClick();
        settings.findViewById(R.id.reply_notifications).performClick();
        assertFalse(CommentsManager.isEnabled());
        assertFalse(SharedPreference.readBoolean("comments_reply_not", true));
        settings.findViewById(R.id.clear_blocked_users).performClick();
        assertTrue(SharedPreference.readStringList("blocked_commenting_users").isEmpty());

        // The anonymous device login is not a sign-in: the button offers one.
        settings.findViewById(R.id.login_button).performClick();
        AppHarness.settle();
        // Settling commits the fragment transaction; the sign-in dialog is added under the tag
        // "CommentLogin".
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("CommentLogin"));
    }

    @Test
    public void choosingTheSameOrAnUnknownEditionChangesNothing() {
        MainActivity home = AppHarness.launchHome();
        int before = LocalBackend.start().state().requests.size();
        // "en" is already the current edition and "xx" is not a known one; neither call may change
        // the locale, the preference or the device token.
        LocaleManager.getInstance().setLocale("en", home);
        LocaleManager.getInstance().setLocale("xx", home);
        // Lets any asynchronous work the calls queued run before anything is checked.
        AppHarness.settle();
        assertEquals("en", LocaleManager.getInstance().getCurrentLocale().getLang());
        assertEquals("en", SharedPreference.readString("current_locale", null));
        assertTrue(LocalBackend.start().state().requests.subList(before, LocalBackend.start().state().requests.size())
                .stream().noneMatch(r -> r.contains("delete_android_device_token")));
    }

    @Test
    public void feedbackNeedsTextUnlessItIsPraise() {
        // A mail app is present, so no mail in the first half comes only from the validation rule.
        SettingsJobsTest.installMailApp();
        MainActivity home = AppHarness.launchHome();
        Activity feedback = AppHarness.launch(new Intent(home, SendFeedbackActivity.class));
        // Whitespace-only text counts as empty for the Idea category: nothing is started and an
        // alert dialog appears.
        feedback.findViewById(R.id.chkboxIdea).performClick();
        ((EditText) feedback.findViewById(R.id.edtFeedback)).setText("   ");
        feedback.findViewById(R.id.btnSend).performClick();
        assertNull(shadowOf(feedback).getNextStartedActivity());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        // With Simply awesome the same blank text is accepted. It is trimmed away, so the body is
        // just "Simply awesome - ".
        feedback.findViewById(R.id.chkboxSimplyAwesome).performClick();
        feedback.findViewById(R.id.btnSend).performClick();
        Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Simply awesome - ", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void suggestingASourceMailsTheFilledFields() {
        MainActivity home = AppHarness.launchHome();
        Activity settings = AppHarness.launch(new Intent(home, SettingsFragmentActivity.class));
        // Tab 2, General, holds the suggest-a-source form.
        SettingsJobsTest.selectTab(settings, 2);
        settings.findViewById(R.id.buttonSend).performClick();
        // With the URL field empty, Send starts nothing.
        assertNull(shadowOf(settings).getNextStartedActivity());

        ((EditText) settings.findViewById(R.id.edtRssUrl)).setText("http://news.example/rss");
        settings.findViewById(R.id.buttonSend).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail goes to the support address as a mailto URI, and the typed feed URL is in its
        // body.
        assertEquals("mailto:support@mail.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("http://news.example/rss"));
    }
}
