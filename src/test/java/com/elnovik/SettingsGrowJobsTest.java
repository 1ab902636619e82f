package com.elnovik;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.fragments.SummaryViewFragment;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsGrowJobsTest {

    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        MainActivity home = SettingsJobsTest.launchHome();
        AppHarness.settle();
        MassiveInviteManager m = MassiveInviteManager.getInstance(home);
        System.out.println("EXPL1 " + m.getConfig() + " " + m.getStatus());
        home = SettingsJobsTest.launchHome();
        AppHarness.settle();
        System.out.println("EXPL2 " + m.getConfig() + " " + m.getStatus());
        SummaryViewFragment feed = (SummaryViewFragment) home.getSupportFragmentManager()
                .findFragmentByTag(home.getString(R.string.all_news));
        RecyclerView list = feed.getView().findViewById(R.id.recycler_view);
        list.scrollToPosition(0);
        AppHarness.settle();
        System.out.println("EXPL texts " + AppHarness.texts(list));
        System.out.println("EXPL req " + LocalBackend.start().state().requests);
    }
}
