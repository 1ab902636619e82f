/*
 * Builds explicit intents that open the app's screens for composing entries and answers, comments,
 * entry details, user profiles and follower lists. Each method copies its arguments into
 * string-keyed extras and starts the target activity at once. Compose and detail screens use
 * startActivityForResult with request codes from Constants, so the caller's onActivityResult
 * receives their outcome; the other screens use plain startActivity. Overloads that take a
 * SoapboxEntry unpack its ID, type and mailbox and delegate to the overload that takes raw values.
 */
package com.elnovik.utilities;

import android.app.Activity;
import android.content.Intent;

import com.elnovik.BaseActivity;
import com.elnovik.CommentsListActivity;
import com.elnovik.ComposeSoapboxAnswerActivity;
import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.FollowersFollowingActivity;
import com.elnovik.SoapboxItemActivity;
import com.elnovik.SoapboxQuestionActivity;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.fragments.BaseFragment;
import com.elnovik.model.LoginIdentity;

public class AppNavigator
{
    /**
     * Answers go to the answer composer with the answer's question ID and its own ID, and the
     * mailbox is dropped on that path; every other type goes through the raw-value overload.
     */
    public static void startSoapboxCompose(BaseActivity activity, SoapboxEntry item, String... mailbox)
    {
        // type 4 is an answer, which is composed in its own activity
        if (item.getType() != SoapboxEntry.TYPE_ANSWER)
            startSoapboxCompose(activity, item.getType(), item.getID(), mailbox);
        else
        {
            // The cast relies on every entry of the answer type being a SoapboxAnswer instance.
            SoapboxAnswer answer = (SoapboxAnswer)item;
            startAnswerComposeActivity(activity, answer.questionID, answer.answerID);
        }
    }

    public static void startSoapboxCompose(BaseActivity activity, int postType, long parentItemID, String... mailbox)
    {
        Intent intent = new Intent(activity, ComposeSoapboxEntryActivity.class);
        intent.putExtra("itemID", parentItemID);
        intent.putExtra("bundle_sp_entry_type", postType);
        // The varargs arrive as a String array, so the "mailbox" extra here is an array, while
        // startComposeActivity and startDetailedSoapbox store a single String under the same key.
        intent.putExtra("mailbox", mailbox);
        activity.startActivityForResult(intent, Constants.COMPOSE_SOAPBOX_REQ_CODE);
    }

    public static void startComposeActivity(BaseFragment fragment, String mailbox)
    {
        Intent intent = new Intent(fragment.getContext(), ComposeSoapboxEntryActivity.class);
        intent.putExtra("mailbox", mailbox);
        // Started from the fragment, so the result with COMPOSE_SOAPBOX_REQ_CODE is delivered to
        // the fragment rather than to its activity.
        fragment.startActivityForResult(intent, Constants.COMPOSE_SOAPBOX_REQ_CODE);
    }

    public static void startAnswerComposeActivity(BaseActivity activity, long questionID, long parentAnswerID)
    {
        Intent intent = new Intent(activity, ComposeSoapboxAnswerActivity.class);
        intent.putExtra("parent_id", questionID);
        // With an ID of zero or less no itemID extra is added, so the composer receives only
        // parent_id.
        if(parentAnswerID > 0)
            intent.putExtra("itemID", parentAnswerID);
        // Unlike the entry composer, this one is started without a request code, so no result
        // comes back.
        activity.startActivity(intent);
    }

    public static void startCommentsActivity(Activity activity, long itemID, long parentID, int parentType)
    {
        Intent commentsIntent = new Intent(activity, CommentsListActivity.class);
        commentsIntent.putExtra("itemID", itemID);
        commentsIntent.putExtra("parent_id", parentID);
        commentsIntent.putExtra("bundle_comment_type", parentType);
        activity.startActivity(commentsIntent);
    }

    public static void startDetailedSoapbox(BaseActivity activity, SoapboxEntry entry, boolean scrollToComments)
    {
        // The scrollToComments argument is passed through, with a comment ID of
        // -1.
        startDetailedSoapbox(activity, entry.getID(), entry.getType(), -1L, scrollToComments, entry.mailbox);
    }

    /**
     * Every extra is sent to whichever of the two activities is chosen.
     */
    public static void startDetailedSoapbox(BaseActivity activity, long itemID, int itemType, long commentID, boolean isScrollToComments, String mailbox)
    {
        // type 2 is a question
        Class<?> activityClass = (itemType == SoapboxEntry.TYPE_QUESTION) ? SoapboxQuestionActivity.class : SoapboxItemActivity.class;
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("itemID", itemID);
        intent.putExtra("mailbox", mailbox);
        intent.putExtra("bundle_sp_entry_type", itemType);
        intent.putExtra("bundle_scroll_comments", isScrollToComments);
        intent.putExtra("bundle_comment_id", commentID);
        activity.startActivityForResult(intent, Constants.SOAPBOX_REQ_CODE);
    }

    public static void startUserProfile(BaseActivity activity)
    {
        activity.startActivity(CommonUtilities.generateUserProfileIntent(activity));
    }

    public static void startUserProfile(BaseActivity activity, LoginIdentity identity)
    {
        activity.startActivity(CommonUtilities.generateUserProfileIntent(activity, identity.userName, identity.networkName, identity.displayName));
    }

    public static void startFollowersActivity(BaseActivity activity, LoginIdentity identity)
    {
        Intent intent = new Intent(activity, FollowersFollowingActivity.class);
        intent.putExtra("bundle_isfollowing", false);
        // The whole LoginIdentity object goes in as the extra; only bundle_isfollowing differs
        // from startFollowingActivity.
        intent.putExtra("bundle_id", identity);
        activity.startActivity(intent);
    }

    public static void startFollowingActivity(BaseActivity activity, LoginIdentity identity)
    {
        Intent intent = new Intent(activity, FollowersFollowingActivity.class);
        intent.putExtra("bundle_isfollowing", true);
        intent.putExtra("bundle_id", identity);
        activity.startActivity(intent);
    }
}
