/*
 * Checks the notifications tab for a signed-in Dana. It must list the grouped engagement texts and
 * the badge win, followed by the notification news, and show unseen rows with the unseen
 * background. Leaving the tab must bring the unread count to zero and mark every stored engagement
 * seen. unread() is shared with other tests: it asks UserProfileManager for the count and waits
 * until the listener answers.
 */
package com.elnovik;

import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.database.EngagementsDBAdapter;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileNotificationsJobTest {

    static final String FISHING = "Coastal nations agree on shared fishing limits after all-night talks";

    /** The unread count UserProfileManager works out for the signed-in user. */
    static int unread() {
        // -1 means no answer yet and -2 means onError, so a failed count can be told apart from a
        // real count of zero or more.
        AtomicInteger count = new AtomicInteger(-1);
        UserProfileManager.getInstance(RuntimeEnvironment.getApplication()).getNotificationsCount(new TaskListener<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                count.set(result);
            }

            @Override
            public void onError() {
                count.set(-2);
            }
        });
        // Blocks until either listener method has run, so the returned value is always an answer.
        AppHarness.waitFor(() -> count.get() != -1);
        return count.get();
    }

    @Test
    public void tabListsTheEngagementsAndMarksThemSeenOnLeaving() {
        ProfileSteps.device();
        MainActivity home = AppHarness.launchHome();
        ProfileSteps.signInDana();
        assertTrue(unread() > 0);

        RecyclerView list = ProfileSteps.notificationsTab(home);
        List<String> texts = AppHarness.texts(list);
        assertTrue(texts.contains("Maya Rosen and 1 others replied to your comment on " + FISHING));
        assertTrue(texts.contains("Omer Lavi and 1 others upvoted your comment on " + FISHING));
        assertTrue(texts.contains("You won the Debater Bronze badge"));
        // The notification news follow the engagements.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppHarness.waitFor(() -> AppHarness.texts(list).contains("Storm brings the heaviest rain in a decade to the northern valleys"));
        list.scrollToPosition(0);
        AppHarness.settle();
        Drawable unseen = home.getDrawable(R.drawable.engagement_container_unseen);
        // Drawables are compared by the resource they were created from, since two loads of the
        // same resource are different objects.
        assertEquals(shadowOf(unseen).getCreatedFromResId(),
                shadowOf(ProfileSteps.row(list, "You won the Debater Bronze badge").findViewById(R.id.container).getBackground()).getCreatedFromResId());

        // Leaving the tab marks what it listed as seen.
        home.findViewById(R.id.nav_all_news).performClick();
        AppHarness.settle();
        assertEquals(0, unread());
        List<EngagementMetadata> stored = EngagementsDBAdapter.getInstance(home).getAll();
        // The four engagements checked above must be stored, and every stored row must be seen.
        assertTrue(stored.size() >= 4 && stored.stream().allMatch(EngagementMetadata::isSeen));
    }
}
