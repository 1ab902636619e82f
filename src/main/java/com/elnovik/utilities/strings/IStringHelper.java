package com.elnovik.utilities.strings;

import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;

/**
 * Builds the texts of the notification rows for user engagements.
 */
public interface IStringHelper {

    CharSequence getBadgeObtainedString(Badge badge);

    CharSequence getCommentRepliesText(UserEngagement engagement);

    CharSequence getCommentVotesText(UserEngagement engagement, int count, String voteType);

    CharSequence getItemTaggedText(UserEngagement engagement);

    /**
     * soapboxType 0 is a poll; any other value is worded as a post.
     */
    CharSequence getSoapboxVotesText(UserEngagement engagement, int count, String voteType, int soapboxType);
}
