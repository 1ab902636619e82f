package com.elnovik;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheHomeFeed() {
        MainActivity home = AppHarness.launchHome();
        AppHarness.waitFor(() -> AppHarness.screenTexts().stream().anyMatch(t -> t.contains("fishing limits")));
        assertTrue(home.shouldShowPerspectives());
    }
}
