package com.elnovik;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.elnovik.fragments.SummaryViewFragment;
import com.elnovik.menu.SettingsFragmentActivity;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** Starts the app on a device that has an ANDROID_ID (the anonymous login's secret); Robolectric's has none. */
    static MainActivity launchHome() {
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5e771265de71ce01");
        return AppHarness.launchHome();
    }

    /** Opens Settings from the home screen's overflow menu. */
    static Activity openSettings(MainActivity home) {
        shadowOf(home).clickMenuItem(R.id.action_settings);
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SettingsFragmentActivity);
        AppHarness.settle();
        return AppHarness.foreground();
    }

    static void selectTab(Activity settings, int index) {
        ((TabLayout) settings.findViewById(R.id.tab_layout)).getTabAt(index).view.performClick();
        AppHarness.settle();
    }

    /** The view showing the text, or the nearest ancestor that takes clicks. */
    static View clickableWith(View root, String text) {
        View view = find(root, text);
        while (view != null && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Scrolls the All News list until a story with the text is shown; returns its clickable view. */
    static View clickableInFeed(MainActivity home, String text) {
        SummaryViewFragment feed = (SummaryViewFragment) home.getSupportFragmentManager()
                .findFragmentByTag(home.getString(R.string.all_news));
        RecyclerView list = feed.getView().findViewById(R.id.recycler_view);
        AppHarness.waitFor(() -> list.getAdapter().getItemCount() > 0);
        for (int position = 0; find(list, text) == null && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            AppHarness.settle();
        }
        return clickableWith(list, text);
    }

    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private static int newsPushShown() {
        Context app = AppHarness.foreground().getApplicationContext();
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage.Builder("sender")
                .addData("alert", "Budget passed").addData("item_id", "50011").build());
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void settingsTabsChangeWhatTheAppDoes() {
        MainActivity home = launchHome();
        Activity settings = openSettings(home);
        TabLayout tabs = settings.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals(Arrays.asList("Social", "Notifications", "General"), titles);

        selectTab(settings, 1);
        settings.findViewById(R.id.toggleSwitchPushNotification).performClick();
        assertEquals(0, newsPushShown());
        settings.findViewById(R.id.toggleSwitchPushNotification).performClick();
        assertEquals(1, newsPushShown());

        selectTab(settings, 2);
        settings.findViewById(R.id.toggleSwitchSkipToSite).performClick();
        settings.onBackPressed();
        clickableInFeed(home, "Chip maker").performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://dailycircuit.example/article/50004", opened.getStringExtra("uri"));
    }

    private static List<String> requests() {
        return LocalBackend.start().state().requests;
    }

    @Test
    public void switchingTheEditionSwitchesHostsAndFeed() {
        MainActivity home = launchHome();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Robolectric.setupService(FCMMessagingService.class).onNewToken("token-1");
        AppHarness.waitFor(() -> !LocalBackend.start().state().deviceTokens.isEmpty());
        System.out.println("TOKENS " + LocalBackend.start().state().deviceTokens);
        Activity settings = openSettings(home);
        selectTab(settings, 2);
        settings.findViewById(R.id.change_lang).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ManageLocaleActivity);
        Activity picker = AppHarness.foreground();
        find(picker.getWindow().getDecorView(), "Deutsch").performClick();
        int before = requests().size();
        picker.onBackPressed();
        settings.onBackPressed();
        AppHarness.settle();
        System.out.println("AFTER " + requests().subList(before, requests().size()));
        System.out.println("TOKENS " + LocalBackend.start().state().deviceTokens);
        assertTrue(clickableInFeed(home, "Bundestag") != null);
    }
}
