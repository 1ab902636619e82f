/*
 * Checks CommentsManager's rules against a new singleton in each test. Sign-in is faked by writing
 * the manager's preference keys and rebuilding the instance. The tests cover posting
 * preconditions, comment length, vote counting and its storage, and filtering of reported threads
 * and blocked authors. They also cover the cooldown between networks and SmartLockHelper's id
 * joining. A restart is imitated by nulling mInstance, so whatever is checked after that must come
 * from storage rather than from the old object in memory.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Context;

import com.elnovik.database.CommentDBAdapter;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SmartLockHelper;
import com.elnovik.utilities.SharedPreference;
import com.google.android.gms.auth.api.credentials.Credential;

import elnovik.backend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SocialRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The backend is started, then mInstance is nulled so getInstance builds a new manager instead
     * of reusing one left by an earlier test.
     */
    @Before
    public void freshManager() {
        LocalBackend.start();
        CommentsManager.mInstance = null;
    }

    /**
     * Writes network, user names, server key ("key-" plus the name) and the terms flag, then drops
     * the instance so the next getInstance works from these values.
     */
    private CommentsManager signedIn(String userName, boolean termsAccepted) {
        SharedPreference.writeString("comments_nn", CommentsManager.NETWORK_TWITTER);
        SharedPreference.writeString("comments_un", userName);
        SharedPreference.writeString("comments_un_tw", userName);
        SharedPreference.writeString("comments_sk", "key-" + userName);
        SharedPreference.writeBoolean("comments_tos", termsAccepted);
        CommentsManager.mInstance = null;
        return CommentsManager.getInstance(context);
    }

    private static Comment comment(long id, String author, int upVotes, Comment... replies) {
        Comment c = new Comment();
        c.setId(id);
        c.setAuthorNetworkID(author);
        c.setUpVotes(upVotes);
        c.replies = new ArrayList<>(Arrays.asList(replies));
        return c;
    }

    @Test
    public void postingNeedsSignInThenTermsThenAValidText() {
        // Expected codes: 2 with nobody signed in, 4 when signed in without accepted terms, 0 once
        // both hold.
        assertEquals(2, CommentsManager.getLoginErrorCode());
        CommentsManager manager = signedIn("100", false);
        assertEquals(4, CommentsManager.getLoginErrorCode());
        // Only the preference changes here, yet the static getLoginErrorCode sees it without a
        // rebuilt manager.
        SharedPreference.writeBoolean("comments_tos", true);
        assertEquals(0, CommentsManager.getLoginErrorCode());

        // 1023 characters is accepted and 1024 is not; an empty text or a second argument of 0 is
        // also rejected, and null content is invalid.
        String longest = String.join("", Collections.nCopies(1023, "a"));
        assertTrue(manager.isValidComment(longest, 50001));
        assertFalse(manager.isValidComment(longest + "a", 50001));
        assertFalse(manager.isValidComment("", 50001));
        assertFalse(manager.isValidComment("fine", 0));
        assertFalse(manager.isValidCommentContent(null));
    }

    @Test
    public void aVoteCountsOncePerSideAndNeverOnTheOwnComment() {
        CommentsManager manager = signedIn("100", true);
        Comment other = comment(501, "200", 3);
        // The repeated up-vote is ignored, so 3 becomes 4, not 5; switching sides takes the
        // up-vote back (4 to 3) and adds one down-vote.
        manager.vote(other, 0, true, 50001);
        manager.vote(other, 0, true, 50001);
        assertEquals(4, other.getUpVotes());
        manager.vote(other, 0, false, 50001);
        assertEquals(3, other.getUpVotes());
        assertEquals(1, other.getDownVotes());

        Comment own = comment(502, "100", 2);
        // Author "100" is the signed-in user, so the vote on the own comment leaves 2 up-votes and
        // stores no metadata.
        manager.vote(own, 0, true, 50001);
        assertEquals(2, own.getUpVotes());

        // The vote is kept across a restart
        CommentsManager.mInstance = null;
        // After the rebuild, comment 501 still holds the last vote (down) and comment 502 has
        // none.
        assertTrue(CommentsManager.getInstance(context).getMetadata(0, 501).isDownVoted());
        assertNull(CommentsManager.getInstance(context).getMetadata(0, 502));
    }

    @Test
    public void reportedAndBlockedThreadsAreFilteredWithTheirReplies() {
        // Comment 30 is marked reported in the database before any manager exists.
        CommentDBAdapter.getInstance(context).updateOrInsert(new CommentMetadata(30, 0, CommentMetadata.STATUS_REPORTED));
        CommentsManager manager = CommentsManager.getInstance(context);
        assertTrue(manager.blockUser("Twitter:troll", "me"));

        Comment keptReply = comment(11, "b", 0);
        Comment kept = comment(10, "a", 0, keptReply);
        List<Comment> all = new ArrayList<>();
        for (Comment top : Arrays.asList(kept, comment(20, "Twitter:troll", 0, comment(21, "c", 0)),
                comment(30, "d", 0, comment(31, "e", 0)))) {
            // flatten gives each top comment followed by its replies, the flat shape
            // filterComments works on.
            all.addAll(top.flatten());
        }
        // The list is changed in place and true means something was removed: thread 20 (blocked
        // author) and thread 30 (reported) go with replies 21 and 31, leaving 10 then 11.
        assertTrue(manager.filterComments(all, 0));
        assertEquals(Arrays.asList(kept, keptReply), all);

        // The block list outlives the session until it is cleared
        CommentsManager.mInstance = null;
        manager = CommentsManager.getInstance(context);
        assertTrue(manager.isCommentingUserBlocked("Twitter:troll"));
        manager.clearBlockedUsersList();
        assertFalse(manager.isCommentingUserBlocked("Twitter:troll"));
        // With the block list cleared, the same author's comment stays and the call returns false.
        assertFalse(manager.filterComments(new ArrayList<>(comment(20, "Twitter:troll", 0).flatten()), 0));
    }

    @Test
    public void anotherNetworkMayOnlySignInAQuarterHourAfterLogout() {
        // With the last logout just now, the same network may sign in again at once, another one
        // is refused, and a logout 16 minutes back lets it through.
        CommentsManager manager = CommentsManager.getInstance(context);
        SharedPreference.writeString("last_network", CommentsManager.NETWORK_TWITTER);
        SharedPreference.writeLong("last_logout", System.currentTimeMillis());
        assertTrue(manager.canLoginToNetwork(CommentsManager.NETWORK_TWITTER));
        assertFalse(manager.canLoginToNetwork(CommentsManager.NETWORK_GOOGLE));
        SharedPreference.writeLong("last_logout", System.currentTimeMillis() - 16 * 60_000L);
        assertTrue(manager.canLoginToNetwork(CommentsManager.NETWORK_GOOGLE));
    }

    @Test
    public void smartLockIdsRoundTripAndARequestWithoutPlayServicesAnswersNull() throws Exception {
        // getFinalId joins the two ids into one string that splitIds parts again; an empty string
        // gives null.
        String id = SmartLockHelper.getFinalId("maya@example.org", "g3003");
        assertArrayEquals(new String[]{"maya@example.org", "g3003"}, SmartLockHelper.splitIds(id));
        assertNull(SmartLockHelper.splitIds(""));

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The request runs on its own thread because its answer is handed over on the main thread;
        // without Play services that answer is null.
        Future<Credential> request = Executors.newSingleThreadExecutor().submit(() -> SmartLockHelper.request(activity));
        // The connection's failure is handed over on the main thread
        AppHarness.waitFor(request::isDone);
        assertNull(request.get());
    }
}
