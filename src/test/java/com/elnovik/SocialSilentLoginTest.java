/*
 * Checks that launching the app by itself logs the device in anonymously: once a silent server key
 * appears, the silent state is set while the full login is not. It also checks that the device
 * user exists in the backend, that unsigned requests carry that key, and that no thread is left
 * running SilentLoginTask.
 */
package com.elnovik;

import com.elnovik.social.CommentsManager;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SocialSilentLoginTest {

    @Test
    public void startLogsTheDeviceInAnonymouslyAndKeepsItsServerKey() {
        AppHarness.launchHome();
        // An empty key means the silent login has not finished yet.
        AppHarness.waitFor(() -> !CommentsManager.getSilentServerKey().isEmpty());

        assertTrue(CommentsManager.isLoggedInSilently());
        assertFalse(CommentsManager.isLoggedIn());
        assertEquals(CommentsManager.NETWORK_ANONYMOUS, CommentsManager.getSilentNetworkName());
        assertTrue(LocalBackend.start().state().users.stream()
                .anyMatch(u -> u.key().equals("AndroidDevice:" + CommentsManager.getSilentUserName())));
        // Unsigned requests go out with the device's key
        assertEquals(CommentsManager.getSilentServerKey(), CommentsManager.getBaseJsonObject().get("serverKey").getAsString());
        // Smart Lock, without Play services here, left no task waiting
        assertFalse(Thread.getAllStackTraces().values().stream()
                .anyMatch(stack -> Arrays.toString(stack).contains("SilentLoginTask")));
    }
}
