/*
 * Formats engagement notification texts. Each method reads the engagement's details, turns the
 * first user and a count into a users phrase, escapes the headline, and passes them as format
 * arguments to a string resource. The formatted result is then parsed as HTML. The badge text is
 * the exception: it is returned as a plain formatted string holding the name and level from
 * UserProfileManager.
 */
package com.elnovik.utilities.strings;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;
import com.elnovik.social.UserProfileManager;

/**
 * Engagement texts from the app's string resources. The first user is named, and a count above
 * one adds "and N others"; user names and headlines are HTML-escaped before bold markup is applied.
 */
public class DefaultStringsHelper implements IStringHelper {

    private final Context context;

    /**
     * Instances come only from create, which returns them typed as the interface.
     */
    private DefaultStringsHelper(Context context) {
        this.context = context;
    }

    public static IStringHelper create(Context context) {
        return new DefaultStringsHelper(context);
    }

    @Override
    public CharSequence getBadgeObtainedString(Badge badge) {
        return context.getString(R.string.engagement_badge_obtained,
                UserProfileManager.getInstance(context).getBadgeNameAndLevel(badge));
    }

    @Override
    public CharSequence getCommentRepliesText(UserEngagement engagement) {
        UserEngagementsDetails details = engagement.getDetails();
        // The reply count drives the users phrase, so a single reply names only the first user.
        return html(R.string.engagement_comment_replies, users(details, details.numReplies), encode(details.headline));
    }

    @Override
    public CharSequence getCommentVotesText(UserEngagement engagement, int count, String voteType) {
        UserEngagementsDetails details = engagement.getDetails();
        return html(R.string.engagement_comment_votes, users(details, count), voteType, encode(details.headline));
    }

    @Override
    public CharSequence getItemTaggedText(UserEngagement engagement) {
        UserEngagementsDetails details = engagement.getDetails();
        // The tagged text has no users phrase, and the upvote count is passed as the raw number.
        return html(R.string.engagement_item_tagged, encode(details.headline), details.upvotesAfterMe);
    }

    @Override
    public CharSequence getSoapboxVotesText(UserEngagement engagement, int count, String voteType, int soapboxType) {
        UserEngagementsDetails details = engagement.getDetails();
        // voteType goes into the format as given, while the headline is escaped.
        return html(soapboxType == 0 ? R.string.engagement_poll_entry_votes : R.string.engagement_post_entry_votes,
                users(details, count), voteType, encode(details.headline));
    }

    private String users(UserEngagementsDetails details, int count) {
        String name = details.firstUser == null ? "" : encode(details.firstUser.getDisplayName());
        // Example: a count of 3 formats engagement_user_and_others with the escaped name and 2. A
        // count of 1, 0 or less gives just the name, and a missing first user gives an empty name.
        return count > 1 ? context.getString(R.string.engagement_user_and_others, name, count - 1) : name;
    }

    private static String encode(String text) {
        // Null becomes an empty string, so the text never shows "null". Escaping keeps characters
        // such as < and & in names and headlines from being read as markup by fromHtml.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    private CharSequence html(int resId, Object... args) {
        // Formatting runs before parsing, so markup in the resource takes effect while the escaped
        // arguments stay plain text.
        return Html.fromHtml(context.getString(resId, args));
    }
}
