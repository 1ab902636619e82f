/*
 * Checks three app-wide jobs: the foreground flag follows the UI-hidden trim signal, an item link
 * resolves to ItemViewActivity and gets indexed, and a caught error reaches the crash files on
 * disk.
 */
package com.elnovik;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;

import com.elnovik.grow.SessionManager;
import com.elnovik.utilities.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    @Test
    public void foregroundFollowsTheScreens() {
        AppHarness.launchHome();
        assertTrue(SessionManager.isAppOnForeground());
        // TRIM_MEMORY_UI_HIDDEN is the signal sent when all of the app's UI leaves view; the app
        // must then drop the foreground flag and store a last-foreground time.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertFalse(SessionManager.isAppOnForeground());
        assertTrue(SharedPreference.readLong("session_last_foreground", 0) > 0);
    }

    @Test
    public void itemLinkOpensItsArticle() {
        AppHarness.launchHome();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://go.portal.example/elnovik/item/50001"));
        // Resolving through the package manager checks that the manifest's intent filters send
        // this link to the item screen.
        link.setComponent(link.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        assertEquals(ItemViewActivity.class.getName(), link.getComponent().getClassName());

        AppHarness.launch(link);
        // The screen must show item 50001, whose headline mentions fishing limits.
        AppHarness.waitFor(() -> AppHarness.screenTexts().stream().anyMatch(t -> t.contains("fishing limits")));
        // The log line holds the title between a fixed start and end, so each end is matched on
        // its own.
        AppHarness.waitFor(() -> ShadowLog.getLogsForTag("AppIndex").stream().anyMatch(log ->
                log.msg.startsWith("App Indexing API: Indexed recipe Coastal nations agree on shared fishing limits")
                        && log.msg.endsWith(" view successfully.")));
    }

    @Test
    public void caughtFaultsReachCrashlytics() {
        AppHarness.launchHome();
        // Passing null makes the app report the caught error whose message the search below looks
        // for.
        com.elnovik.utilities.CommonUtilities.markArticleAsRead(RuntimeEnvironment.getApplication(), null);
        AppHarness.waitFor(() -> filesContaining(RuntimeEnvironment.getApplication().getFilesDir(),
                "relatedItem is null while marking article as read"));
    }

    private static boolean filesContaining(File dir, String text) {
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            try {
                // Files are decoded as ISO-8859-1 so that any byte sequence decodes and an ASCII
                // message can be found even inside binary files.
                if (file.isDirectory() ? filesContaining(file, text)
                        : new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1).contains(text)) {
                    return true;
                }
            } catch (java.io.IOException e) {
                // unreadable: not it
            }
        }
        return false;
    }
}
