/*
 * Checks that logged events reach Amplitude's local event store, and that none are added once the
 * disable_amplitude flag is set and the manager is initialised again. Events are counted straight
 * from the SDK's SQLite database in the app's database directory.
 */
package com.elnovik;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.utilities.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * Alone in its class: Amplitude keeps the first Application's database for the process.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAmplitudeTest {

    @Test
    public void eventsReachAmplitudeUnlessItIsDisabled() {
        AppHarness.launchHome();
        // A baseline is taken because the launch itself may already have logged events.
        long before = amplitudeEvents();
        AnalyticsManager.log("Test event after start");
        AppHarness.waitFor(() -> amplitudeEvents() > before);

        SharedPreference.writeBoolean("disable_amplitude", true);
        // Runs init again so the stored flag is read.
        AnalyticsManager.init();
        AppHarness.settle();
        // Counted after the settle, so events queued before disabling fall into the baseline.
        long whileDisabled = amplitudeEvents();
        AnalyticsManager.log("Test event while disabled");
        AppHarness.settle();
        assertEquals(whileDisabled, amplitudeEvents());
    }

    private static long amplitudeEvents() {
        File file = ElnoVikApplication.getinstance().getDatabasePath("com.amplitude.api");
        if (!file.exists()) {
            // No database file yet means nothing has been stored.
            return 0;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "events");
        } finally {
            db.close();
        }
    }
}
