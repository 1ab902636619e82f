/*
 * Calls UserProfileManager directly against LocalBackend to pin down rules the profile job tests
 * depend on. These cover parsing profile and engagement answers, which engagements count as unread
 * and how seen state persists, refused and empty taglines, following only when the server agrees,
 * and badge naming and grouping. Before each test, reflection clears the singleton fields of three
 * managers so each test builds new instances. Calling fresh() inside a test therefore acts as a
 * later app start with the same stored data.
 */
package com.elnovik;

import android.content.Context;

import com.elnovik.database.EngagementsDBAdapter;
import com.elnovik.model.Badge;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;

import elnovik.backend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the profile jobs rest on, called directly against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    private Context app;

    /** Each test's application gets its own managers (they are process singletons). */
    @Before
    public void fresh() throws Exception {
        for (Class<?> c : new Class<?>[]{UserProfileManager.class, EngagementsDBAdapter.class, CommentsManager.class}) {
            // EngagementsDBAdapter keeps its singleton in a field named instance and the other two
            // in mInstance. Nulling it makes the next getInstance build a new object.
            Field f = c.getDeclaredField(c == EngagementsDBAdapter.class ? "instance" : "mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        LocalBackend.start();
        ProfileSteps.device();
        app = RuntimeEnvironment.getApplication();
    }

    private UserProfileManager manager() {
        return UserProfileManager.getInstance(app);
    }

    /**
     * Builds one engagement JSON object. details is inserted as written, so callers pass
     * already-quoted key-value pairs.
     */
    private static String engagement(String type, long time, String details) {
        return "{\"engagementType\":\"" + type + "\",\"time\":" + time + ",\"details\":{" + details + "}}";
    }

    @Test
    public void profileAnswerGetsAllFourBadgeTypesOrderedByLevelElseNull() {
        UserProfile profile = manager().parseUserProfileResponse("{\"success\":true,\"details\":{\"displayName\":\"Omer Lavi\","
                + "\"badges\":[{\"badgeType\":\"editor\",\"ownedLevel\":1},{\"badgeType\":\"reader\",\"ownedLevel\":2,\"subsystem\":\"en\"}]}}");
        // The answer holds two badges; the other two types are added at level 0. The list is
        // ordered by owned level, highest first, so reader 2 comes before editor 1 and then the
        // missing types.
        assertEquals(Arrays.asList("reader", "editor", "commenter", "superfan"),
                profile.badges.stream().map(b -> b.badgeType).collect(Collectors.toList()));
        assertEquals(Arrays.asList(2, 1, 0, 0), profile.badges.stream().map(b -> b.ownedLevel).collect(Collectors.toList()));
        // A false success flag gives null, and so does truncated JSON, so the caller gets no
        // exception for either.
        assertNull(manager().parseUserProfileResponse("{\"success\":false,\"error\":\"No such user\"}"));
        assertNull(manager().parseUserProfileResponse("{\"success\":true,\"details\":[1,"));
    }

    @Test
    public void unreadCountSkipsUnagreedTagsOldAndSeenEngagementsAndSeenStateIsKept() throws Exception {
        long now = System.currentTimeMillis();
        // The four engagements are 15 days, 3 s, 2 s and 1 s old.
        List<UserEngagement> list = manager().parseUserEngagementResponse("{\"success\":true,\"engagements\":["
                + engagement("GOT-VOTES-ON-COMMENT", now - TimeUnit.DAYS.toMillis(15), "\"itemId\":1,\"commentId\":8") + ","
                + engagement("TAGGED-AN-ITEM", now - 3000, "\"itemId\":2,\"upvotesAfterMe\":0") + ","
                + engagement("TAGGED-AN-ITEM", now - 2000, "\"itemId\":3,\"upvotesAfterMe\":1") + ","
                + engagement("BADGE-OBTAINED", now - 1000, "\"badgeType\":\"commenter\",\"ownedLevel\":1") + "]}");
        // Newest first.
        assertEquals("BADGE-OBTAINED", list.get(0).getEngagementType());
        // Newest first, the order is badge, upvoted tag, unagreed tag, old vote. Only the badge
        // and the tag with one upvote after it count towards unread.
        assertEquals(Arrays.asList(true, true, false, false),
                list.stream().map(manager()::shouldIncreaseNotificationCount).collect(Collectors.toList()));

        manager().markEngagementsAsSeen();
        // markEngagementsAsSeen marks the whole list seen, so none of the four counts any longer.
        assertTrue(list.stream().noneMatch(manager()::shouldIncreaseNotificationCount));
        // A later start reads the seen state back, and drops rows two weeks old.
        fresh();
        assertFalse(manager().shouldIncreaseNotificationCount(list.get(1)));
        // Four rows were stored; the 15-day-old one is past two weeks and is dropped, leaving 3.
        assertEquals(3, EngagementsDBAdapter.getInstance(app).getAll().size());
        // Seen and clicked are kept apart: marking as seen does not make an engagement clicked.
        assertFalse(manager().isEngagementClicked(list.get(1)));
    }

    @Test
    public void refusedTaglineReportsAnErrorAndKeepsTheOldOne() {
        ProfileSteps.signInDana();
        AtomicReference<String> answer = new AtomicReference<>();
        TaskListener<String> listener = new TaskListener<String>() {
            @Override
            public void onSuccess(String result) {
                answer.set("saved " + result);
            }

            @Override
            public void onError() {
                answer.set("error");
            }
        };
        String before = ProfileSteps.user(ProfileSteps.DANA).tagline();
        // The backend refuses this text, so the listener gets onError and Dana's stored tagline is
        // left unchanged.
        manager().updateUserTagline("Reads zarg first", listener);
        AppHarness.waitFor(() -> answer.get() != null);
        assertEquals("error", answer.get());
        assertEquals(before, ProfileSteps.user(ProfileSteps.DANA).tagline());

        // The request count is taken first, so the check below shows an empty tagline sends no
        // request at all.
        long sent = ProfileSteps.requests("update_personal_profile");
        manager().updateUserTagline("", listener);
        AppHarness.settle();
        assertEquals(sent, ProfileSteps.requests("update_personal_profile"));
    }

    @Test
    public void followStateChangesOnlyWhenTheServerAgrees() {
        ProfileSteps.signInDana();
        LoginIdentity maya = new LoginIdentity("g3003", "Google", "Maya Rosen");
        LoginIdentity nobody = new LoginIdentity("g9999", "Google", "Nobody");
        assertFalse(manager().isFollowingUser(maya));

        manager().followUser(maya).blockingGet();
        assertTrue(manager().isFollowingUser(maya));
        assertTrue(ProfileSteps.user(ProfileSteps.DANA).following().contains("Google:g3003"));
        // The follower list must hold Dana, whose user name on the backend is "100001".
        assertTrue(manager().getFollowers(maya).blockingFirst().stream().anyMatch(u -> u.userName.equals("100001")));

        // Completable.blockingGet returns the error instead of throwing, so non-null means the
        // follow of an unknown user failed.
        assertTrue(manager().followUser(nobody).ignoreElement().blockingGet() != null);
        assertFalse(manager().isFollowingUser(nobody));

        manager().unfollowUser(maya).blockingGet();
        // After the unfollow, the local follow state and the backend's follower list must both be
        // empty of Dana.
        assertFalse(manager().isFollowingUser(maya));
        assertTrue(manager().getFollowers(maya).blockingFirst().isEmpty());
    }

    @Test
    public void badgeNamesComeFromTheConfigAndThisEditionsBadgesComeFirst() {
        Badge reader = new Badge();
        reader.badgeType = Badge.TYPE_READER;
        reader.ownedLevel = 2;
        reader.subsystem = "en";
        Badge rootReader = new Badge();
        rootReader.badgeType = Badge.TYPE_READER;
        rootReader.ownedLevel = 1;
        Badge tagger = new Badge();
        tagger.badgeType = Badge.TYPE_EDITOR;
        tagger.ownedLevel = 3;
        // The names and levels come from the config, with level 2 read as Silver and 3 as Gold.
        // The reader with subsystem "en" gets its edition's badge name, and getBadgeName leaves
        // the level off.
        assertEquals("World News Scholar Silver", manager().getBadgeNameAndLevel(reader));
        assertEquals("News Scholar", manager().getBadgeName(rootReader));
        assertEquals("Tagger Gold", manager().getBadgeNameAndLevel(tagger));

        List<Badge> readers = UserProfileManager.groupBadgesByType(Badge.TYPE_READER, new ArrayList<>(Arrays.asList(rootReader, tagger, reader)));
        // groupBadgesByType keeps only the reader badges, drops the editor one, and puts the badge
        // with a subsystem before the one without.
        assertEquals(Arrays.asList(reader, rootReader), readers);
    }
}
