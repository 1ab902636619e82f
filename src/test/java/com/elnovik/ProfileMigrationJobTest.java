/*
 * Checks that a signed-in user of this package gets no subsystem data migration. After the
 * notifications tab opens, UserProfileManager must not count the package as a gaming package, and
 * the backend must have logged no migrate_user_data_from_subsystem request. The per-user migration
 * flag must also stay false.
 */
package com.elnovik;

import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ProfileMigrationJobTest {

    /** This build is not one of the gaming packages: a signed-in user's data stays where it is. */
    @Test
    public void noSubsystemMigrationOutsideTheGamingPackages() {
        ProfileSteps.device();
        AppHarness.launchHome();
        ProfileSteps.signInDana();
        UserProfileManager manager = UserProfileManager.getInstance(RuntimeEnvironment.getApplication());
        ProfileSteps.notificationsTab((MainActivity) AppHarness.foreground());
        assertFalse(manager.isGamingSystemPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // ProfileSteps.requests counts the backend's logged requests for that action, so 0 means
        // none was ever sent.
        assertEquals(0, ProfileSteps.requests("migrate_user_data_from_subsystem"));
        // readBoolean falls back to false, so this holds whether the flag was never written or was
        // written false.
        assertFalse(SharedPreference.readBoolean("subsys_migrate_100001", false));
    }
}
