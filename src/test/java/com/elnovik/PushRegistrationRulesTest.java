/*
 * Checks push-token registration around the device's first login. A token FCM hands over before
 * the device has an identity stays off the server until the home screen launches. The server's
 * hash for that token is then kept under noti_dev_hash. Unregistering reply notifications deletes
 * the token and clears the hash, and a second unregister sends no further delete request.
 */
package com.elnovik;

import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.SharedPreference;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elnovik.PushJobsTest.app;
import static com.elnovik.PushJobsTest.tokens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Registration waits for the device's identity and keeps the token FCM handed over till then;
 * unregistering reply notifications needs the hash the server gave.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationRulesTest {

    @Test
    public void aTokenBeforeTheFirstLoginIsRegisteredByItAndUnregisteredOnce() throws Exception {
        new PushJobsTest().device();
        LocalBackend.start();
        // settle lets the token's handling finish, so the check below shows the token was held
        // back and not merely still in flight.
        PushJobsTest.service().onNewToken("early-token");
        AppHarness.settle();
        assertFalse("no identity yet", tokens().contains("early-token"));

        AppHarness.launchHome();
        AppHarness.waitFor(() -> tokens().contains("early-token"));
        long hash = LocalBackend.start().state().deviceTokens.stream().filter(d -> d.token().equals("early-token"))
                .findFirst().get().hash();
        assertEquals(String.valueOf(hash), SharedPreference.readString("noti_dev_hash", ""));

        CommentsManager.getInstance(app()).unregisterForReplyNotification();
        AppHarness.waitFor(() -> !tokens().contains("early-token") && SharedPreference.readString("noti_dev_hash", "x").isEmpty());
        // Requests counted here mark where the second unregister starts, so the check below looks
        // only at what that call sends.
        int sent = LocalBackend.start().state().requests.size();
        CommentsManager.getInstance(app()).unregisterForReplyNotification();
        AppHarness.settle();
        assertFalse(LocalBackend.start().state().requests.subList(sent, LocalBackend.start().state().requests.size())
                .stream().anyMatch(r -> r.contains("delete_android_device_token")));
    }
}
