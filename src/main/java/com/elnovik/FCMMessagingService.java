/*
 * Turns Firebase Cloud Messaging data messages into Android system notifications, or into an
 * in-app broadcast when a badge event arrives while the app is in the foreground.
 * onMessageReceived copies the collapse key into the data map, and getNotificationType probes
 * payload keys in a fixed priority order to pick one TYPE_ constant. The matching generate method
 * then checks preferences, locale or login, validates the fields it needs and builds the Intent to
 * open. Every generator ends in the shared getNotification/getBuilder chain, which adds the back
 * stack, PendingIntent, channel, style, actions and vibration. Numeric fields are parsed
 * leniently, so a missing or malformed value becomes a default. createNotificationChannel creates
 * CHANNEL_ID on API 26+, and onNewToken stores and re-registers refreshed tokens.
 */
package com.elnovik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.text.BidiFormatter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.SessionManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Comment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.share.ShareLogic;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.TopCrop;

import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Most generators pass a TYPE_ constant to notify() as the notification id, so a new message of
 * that type replaces the one already shown rather than adding another.
 */
public class FCMMessagingService extends FirebaseMessagingService {
    /**
     * Used as the log tag by every LogUtils call in this service.
     */
    public static final String TAG = "GcmIntentService";
    /**
     * Must match the id used by createNotificationChannel, because getBuilder attaches every
     * notification to this channel.
     */
    private static final String CHANNEL_ID = "channel_main";

    /**
     * Returned by getNotificationType when no rule matches, which lands in the dispatcher's final
     * else branch and drops the message after logging.
     */
    private static int TYPE_UNKNOWN = -1;
    /**
     * Values run from 0 to 15 with 13 absent. Besides dispatch, they serve as notification ids and
     * as the "type" or "notification_type" extras read by the opened screens.
     */
    public static final int TYPE_ARTICLE = 0;                       // 0
    public static final int TYPE_COMMENT_REPLY = 1;                // 1
    public static final int TYPE_COMMENT_VOTES = 2;                // 2
    public static final int TYPE_POPULAR_TAG = 3;                      // 3
    public static final int TYPE_BADGE = 4;                            // 4
    public static final int TYPE_MASSIVEINVITE_FRIEND_INSTALLED = 5;   // 5
    public static final int TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED = 6;// 6
    public static final int TYPE_POST_UPVOTED = 7;                     // 7
    public static final int TYPE_POLL_OPTION_VOTED = 8;                // 8
    public static final int TYPE_POLL_CLOSED = 9;                      // 9
    public static final int TYPE_POST_COMMENTED = 10;                  // 10
    public static final int TYPE_USER_FOLLOWED_ME = 11;                // 11
    public static final int TYPE_FOLLOWED_USER_POSTED = 12;            // 12
    public static final int TYPE_QUESTION_ANSWERED = 14;               // 14
    public static final int TYPE_ANSWER_SELECTED = 15;                 // 15

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The base implementation runs first, and only then is the payload inspected.
        super.onMessageReceived(message);
        // FCM keeps the collapse key out of getData(); the type checks below read it from there.
        if (message.getCollapseKey() != null) {
            // This must happen before getNotificationType runs, because every collapse-key rule
            // there, and the analytics call below, read the key from this same map.
            message.getData().put("collapse_key", message.getCollapseKey());
        }
        // Messages with an empty data map are ignored entirely, so a notification-only payload
        // never reaches the dispatcher.
        if (message.getData().size() > 0) {
            LogUtils.LOGD(TAG, "Message data payload: " + message.getData());
            try {
                // Logged before classification, so every data message is counted, including
                // unknown types and those a generator later skips.
                AnalyticsManager.logOutOfSession("Push notification received", EventParameter.from("collapse_key", message.getData().get("collapse_key")));
                // The first matching rule in getNotificationType wins, so a payload that fits
                // several types is handled only by the earliest one.
                int tag = getNotificationType(message.getData());
                if (tag == TYPE_ARTICLE) {
                    generateArticleNotification(message);
                } else if (tag == TYPE_COMMENT_REPLY) {
                    generateCommentReplyNotification(message);
                } else if (tag == TYPE_COMMENT_VOTES) {
                    generateCommentVotedNotification(message);
                } else if (tag == TYPE_POPULAR_TAG) {
                    generateItemTaggedNotification(message);
                } else if (tag == TYPE_BADGE) {
                    generateBadgeNotification(message);
                } else if (tag == TYPE_MASSIVEINVITE_FRIEND_INSTALLED) {
                    // Both invite types share one generator, which picks the text and analytics
                    // from the tag passed in.
                    generateMassiveInviteNotification(message, tag);
                } else if (tag == TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED) {
                    generateMassiveInviteNotification(message, tag);
                } else if (tag == TYPE_POST_UPVOTED) {
                    generatePostVotedNotification(message);
                } else if (tag == TYPE_POLL_OPTION_VOTED) {
                    generatePollOptionVotedNotification(message);
                } else if (tag == TYPE_POLL_CLOSED) {
                    generatePollClosedNotification(message);
                } else if (tag == TYPE_POST_COMMENTED) {
                    generatePostCommentedNotification(message);
                } else if (tag == TYPE_USER_FOLLOWED_ME) {
                    generateUserFollowedMeNotification(message);
                } else if(tag == TYPE_QUESTION_ANSWERED) {
                    generateQuestionAnsweredNotification(message);
                } else if(tag == TYPE_FOLLOWED_USER_POSTED) {
                    generateFollowedUserPostedNotification(message);
                } else if(tag == TYPE_ANSWER_SELECTED) {
                    generateAnsweredSelectedNotification(message);
                } else {
                    LogUtils.LOGI(TAG, "Unknown notification type");
                }
            } catch (Exception e) {
                LogUtils.LOGI(TAG, "Error generating notification");
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks run in priority order. Alert keys beat all collapse-key rules, so a payload with
     * "alert" and collapse_key "post_vote" becomes TYPE_ARTICLE. Answer-selected is tested before
     * question-answered, but their collapse keys differ, so at most one of the two can match.
     */
    private int getNotificationType(Map<String, String> data) {
        // TextUtils.isEmpty treats a missing key and an empty value alike, so "alert":"" does not
        // select the article type.
        if (!TextUtils.isEmpty(data.get("alert")) || !TextUtils.isEmpty(data.get("personal_alert")))
            return TYPE_ARTICLE;
        if (!TextUtils.isEmpty(data.get("comments_alert")))
            return TYPE_COMMENT_REPLY;
        if (!TextUtils.isEmpty(data.get("comment_voted_alert")))
            return TYPE_COMMENT_VOTES;
        if (!TextUtils.isEmpty(data.get("item_tagged_alert")))
            return TYPE_POPULAR_TAG;
        // Badge types are recognised by collapse key alone; isBadgeNotification lists the three
        // accepted keys.
        if (isBadgeNotification(data))
            return TYPE_BADGE;
        // The constant is on the left of equals, so a payload with no collapse key simply fails
        // each of these tests.
        if ("invitee_has_installed".equals(data.get("collapse_key")))
            return TYPE_MASSIVEINVITE_FRIEND_INSTALLED;
        if ("won_invite_challenge".equals(data.get("collapse_key")))
            return TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED;
        if ("post_vote".equals(data.get("collapse_key")))
            return TYPE_POST_UPVOTED;
        if ("poll_vote".equals(data.get("collapse_key")))
            return TYPE_POLL_OPTION_VOTED;
        if ("poll_closed".equals(data.get("collapse_key")))
            return TYPE_POLL_CLOSED;
        if ("post_commented".equals(data.get("collapse_key")))
            return TYPE_POST_COMMENTED;
        // The follow and question rules also require their identity or id fields to be non-empty,
        // so a bare collapse key is not enough to select them.
        if (isUserFollowedMeType(data))
            return TYPE_USER_FOLLOWED_ME;
        if (isFollowedUserPostedType(data))
            return TYPE_FOLLOWED_USER_POSTED;
        if (isAnswerSelectedType(data)) {
            return TYPE_ANSWER_SELECTED;
        }
        if (isQuestionAnsweredType(data)) {
            return TYPE_QUESTION_ANSWERED;
        }
        return TYPE_UNKNOWN;
    }

    /**
     * Installs must be positive; a missing, zero or unparsable installs_obtained skips the
     * notification.
     */
    private void generateMassiveInviteNotification(RemoteMessage message, int notificationType) {
        Map<String, String> data = message.getData();

        // A missing time, an unparsable time and a literal 0 all fall back to the current clock.
        long time = getNotificationLong("time", data, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        int obtained = getNotificationInt("installs_obtained", data, 0);
        // For example "installs_obtained":"abc" parses to the default 0 and returns here.
        if (obtained <= 0) {
            LogUtils.LOGI(TAG, "Number of installations has to be positive, skipping notification");
            return;
        }

        String message_str;
        // Only the challenge-completed case logs an analytics event; the friend-installed text is
        // formatted with the install count and the app name.
        if (notificationType == TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED) {
            message_str = getString(R.string.notification_massive_invite_complete);
            AnalyticsManager.logOutOfSession("User Won Challenge", EventParameter.from("Installs obtained", obtained));
        } else {
            message_str = getString(R.string.notification_massive_invite_friend_installed, obtained, getString(R.string.app_name));
        }
        // The target is MainActivity itself, so getNotification will not put a second MainActivity
        // beneath it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("from_notification", true);
        intent.putExtra("installs_obtained", obtained);
        intent.putExtra("type", notificationType);
        Notification notification = getNotification(data, intent, message_str, time);
        // The id is the type value (5 or 6), so each invite kind keeps a single slot that later
        // messages overwrite.
        getNotificationManager().notify(notificationType, notification);
    }


    /**
     * Builds the article notification, downloading an optional image for an expanded picture with
     * Share and Read later actions.
     */
    private void generateArticleNotification(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // The preference defaults to true, so notifications stay on until the user turns them off.
        boolean notificationsEnabled = SharedPreference.readBoolean("notificationsEnabled", true);
        if (!notificationsEnabled) {
            // Notifications are disabled in preferences.
            return;
        }

        // "alert" wins over "personal_alert"; classification accepted either key, so one of them
        // is non-empty here.
        String messageAlert = message.getData().get("alert");
        if (TextUtils.isEmpty(messageAlert)) {
            messageAlert = message.getData().get("personal_alert");
        }

        LogUtils.LOGI(TAG, "Received Notification Message : " + messageAlert);
        long time = getNotificationLong("time", data, 0);
        long summaryId = getNotificationLong("summary_id", data, 0);
        // item_id becomes the notification id here and, inside getBuilder, the PendingIntent
        // request code; a missing id gives 0 for both.
        long itemId = getNotificationLong("item_id", data, 0);
        String imageURL = data.get("imageURL");

        if (time == 0) {
            // No time supplied, we make it current.
            time = System.currentTimeMillis();
        }

        LogUtils.LOGI(TAG, "at " + time + " summaryID = " + summaryId + " itemID = " + itemId);

        Intent intent = new Intent(this, ItemViewActivity.class);
        intent.putExtra("NOTIFICATION", messageAlert);
        intent.putExtra("summaryID", summaryId);
        intent.putExtra("itemID", itemId);
        intent.putExtra("from_notification", true);
        // The same id is also sent as a one-element array and as the related item id, in the forms
        // ItemViewActivity reads.
        intent.putExtra("bundle_key_id", new long[]{itemId});
        intent.putExtra("bundle_rel_item_id", itemId);

        // The app logo is always the large icon; the downloaded image, if any, only feeds the
        // expanded picture.
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        boolean largeIconAdded = false;
        Bitmap notificationImage = null;
        if (!TextUtils.isEmpty(imageURL)) {
            String url = ImageLoader.getImageUrl(imageURL);
            try {
                // get() blocks the calling thread until the download and TopCrop transform finish.
                // Integer.MIN_VALUE for both sides asks Glide for the image at its original size.
                notificationImage = Glide.with(getApplicationContext())
                        .load(url)
                        .asBitmap()
                        .transform(new TopCrop(this))
                        .into(Integer.MIN_VALUE, Integer.MIN_VALUE)
                        .get();
                // Set only after a successful load. On failure the flag stays false and the
                // notification falls back to the plain text style.
                largeIconAdded = true;
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        // The nine-argument overload is the only path that passes an image, so only articles can
        // get the big-picture style.
        final Notification notification = getNotification(data, intent, getString(R.string.app_name), messageAlert, time,
                R.drawable.ic_notification_small, largeIcon, notificationImage, largeIconAdded);

        // The cast keeps the low 32 bits of the item id, so 4294967297 becomes 1. Each article
        // normally replaces only an earlier notification for the same item.
        getNotificationManager().notify((int) itemId, notification);
    }

    /**
     * Reply notifications have their own preference, "comments_reply_not", and ignore the global
     * "notificationsEnabled" switch.
     */
    private void generateCommentReplyNotification(RemoteMessage message) {
        Map<String, String> data = message.getData();

        boolean replyNotificationsEnabled = SharedPreference.readBoolean("comments_reply_not", true);
        if(!replyNotificationsEnabled) {
            // Reply notifications are disabled in preferences.
            return;
        }

        long itemID = getNotificationLong("item_id", data, 0);
        long commentID = getNotificationLong("comment_id", data, 0);
        long replyEntityID = getNotificationLong("in_reply_to", data, 0);
        String commentType = data.get("comment_type");
        String authorName = data.get("author");
        String commentText = data.get("comments_alert");
        // Both values are formatted into the message, so a reply without author or text is dropped
        // rather than shown half-filled.
        if (TextUtils.isEmpty(commentText) || TextUtils.isEmpty(authorName)) {
            LogUtils.LOGW(TAG, "Cant display comment reply notification");
            return;
        }
        long time = getNotificationLong("time", data, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        Intent intent;
        // Routing by comment_type: post or poll opens SoapboxItemActivity with entry type 1 or 0.
        // Question or answer opens CommentsListActivity with 3 or 4 plus the parent question id.
        // Anything else, including a missing type, opens ItemViewActivity.
        if ("post".equals(commentType) || "poll".equals(commentType)) {
            intent = new Intent(this, SoapboxItemActivity.class);
            int entryType = "post".equals(commentType) ? 1 : 0;
            intent.putExtra("bundle_sp_entry_type", entryType);
            intent.putExtra("itemID", itemID);
        } else if("question".equals(commentType) || "answer".equals(commentType)) {
            intent = new Intent(this, CommentsListActivity.class);
            int entryType = "question".equals(commentType) ? 3 : 4;
            intent.putExtra("bundle_comment_type", entryType);
            intent.putExtra("itemID", itemID);
            // A missing question_id sends 0 as the parent id.
            long parentID = getNotificationLong("question_id", data, 0);
            intent.putExtra("parent_id", parentID);
        } else {
            // item type
            intent = new Intent(this, ItemViewActivity.class);
            intent.putExtra("bundle_key_id", new long[] { itemID });
            intent.putExtra("bundle_rel_item_id", itemID);
        }
        // Set for every branch; in the first two it rewrites the value already put there.
        intent.putExtra("itemID", itemID);
        // Reply and comment ids both default to 0 when absent or unparsable.
        intent.putExtra("bundle_in_reply_to_id", replyEntityID);
        intent.putExtra("bundle_comment_id", commentID);
        intent.putExtra("bundle_scroll_comments", true);
        intent.putExtra("bundle_ug_type", "GOT-REPLIES-ON-COMMENT");
        intent.putExtra("bundle_time", time);
        Notification notification = getNotification(data, intent,
                getResources().getString(R.string.comment_reply_notification, authorName, commentText), time);
        // All replies share the TYPE_COMMENT_REPLY id, so only the latest reply is visible at a
        // time.
        getNotificationManager().notify(TYPE_COMMENT_REPLY, notification);
    }

    /**
     * True only for the three badge collapse keys; any other key, or none, returns false.
     */
    private boolean isBadgeNotification(Map<String, String> data) {
        String collapseKey = data.get("collapse_key");
        return !TextUtils.isEmpty(collapseKey)
                && ("badge_obtained".equals(collapseKey)
                || "badge_got_dusty".equals(collapseKey)
                || "badge_got_clean".equals(collapseKey)
        );
    }

    /**
     * Dispatches a badge event either to running UI or to the notification shade, after validating
     * the badge fields.
     */
    private void generateBadgeNotification(RemoteMessage message) {
        final Map<String, String> data  = message.getData();

        // When user profiles are unsupported, badge events are dropped before the payload is even
        // checked.
        if(!UserProfileManager.isSupported()) {
            LogUtils.LOGI(TAG, "User profile not supported, skipping notification");
            return;
        }

        String badgeType = data.get("user_badge_type");
        // A non-numeric level parses to 0 and is rejected by the range check below; only levels 1
        // to 3 pass.
        int badgeLevel = getNotificationInt("user_badge_level", data, 0);
        if(TextUtils.isEmpty(badgeType) || badgeLevel < 1 || badgeLevel > 3) {
            LogUtils.LOGI(TAG, "Could not generate badge won notification");
            return;
        }

        // The event name serves both as the local broadcast action and as the selector for the
        // notification text.
        String badgeEvent = getEventName(data);
        // In the foreground no system notification is posted; the event goes only to local
        // receivers registered for that action, with the badge type and level as extras.
        if(SessionManager.isAppOnForeground()) {
            final Intent bagdeWonIntent = new Intent(badgeEvent);
            bagdeWonIntent.putExtra("badgeType", badgeType);
            bagdeWonIntent.putExtra("badgeLevel", badgeLevel);
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.sendBroadcast(bagdeWonIntent);
        } else {
            // In the background the user sees a system notification instead.
            showBadgeNotification(data, badgeEvent, badgeType, badgeLevel);
        }
    }

    /**
     * The destination starts as MainActivity, becomes the user's profile when logged in, and is
     * finally replaced by WonBadgeActivity for a won badge, whatever the login state.
     */
    private void showBadgeNotification(Map<String, String> data, String badgeEvent, String badgeType, int badgeLevel) {
        final NotificationManager notificationManager = getNotificationManager();
        Intent backIntent = new Intent(this, MainActivity.class);
        final String badgeTitle;
        final String badgeMessage;

        if(CommentsManager.isLoggedIn()) {
            backIntent = new Intent(this, UserProfileActivity.class);
            backIntent.putExtra("bundle_display_name", CommentsManager.getCurrentDisplayName());
            backIntent.putExtra("bundle_username", CommentsManager.getUserName());
            backIntent.putExtra("bundle_network_name", CommentsManager.getNetworkName());
            backIntent.putExtra("bundle_server_key", CommentsManager.getServerKey());
        }

        // Level 1 uses the new-badge text; levels 2 and 3 use the upgrade text.
        if(badgeEvent.equals("EVENT_WON_BADGE")) {
            backIntent = new Intent(this, WonBadgeActivity.class);
            backIntent.putExtra("badgeType", badgeType);
            backIntent.putExtra("badgeLevel", badgeLevel);

            //Construct badge won notification
            badgeTitle = getString(R.string.congratulations);
            badgeMessage = (badgeLevel == 1) ? getString(R.string.notification_new_badge) : getString(R.string.notification_badge_upgrade);
        } else if(badgeEvent.equals("EVENT_DUSTY_BADGE")) {
            //Construct badge dusty notification
            badgeTitle = getString(R.string.notification_badge_dusty_title);
            badgeMessage = getString(R.string.notification_badge_dusty_desc);
        } else {
            //Badge clean again notification
            badgeTitle = getString(R.string.notification_badge_cleaned);
            // The clean-again case has a title but an empty body.
            badgeMessage = "";
        }

        // The current clock is used, not the payload time, and the large icon is the empty-badge
        // drawable.
        final Notification notification = getNotification(data, backIntent, badgeTitle, badgeMessage, System.currentTimeMillis(),
                R.drawable.ic_notification_small, BitmapFactory.decodeResource(getResources(), R.drawable.ic_empty_badge));
        // All badge kinds share the TYPE_BADGE id, so a newer badge event replaces the previous
        // one.
        notificationManager.notify(TYPE_BADGE, notification);
    }

    /**
     * Maps the collapse key to an event name. It is reached only after isBadgeNotification, so the
     * final else covers "badge_got_clean".
     */
    private String getEventName(Map<String, String> data) {
        final String collapseKey = data.get("collapse_key");
        if ("badge_obtained".equals(collapseKey)) {
            return "EVENT_WON_BADGE";
        } else if ("badge_got_dusty".equals(collapseKey)) {
            return "EVENT_DUSTY_BADGE";
        } else {
            return "EVENT_CLEAN_AGAIN_BADGE";
        }
    }

    /**
     * Builds the notification for a tagged item; the shown text is a fixed string resource, and
     * the item id drives the activity extras.
     */
    private void generateItemTaggedNotification(RemoteMessage message) {
        Map<String, String> data = message.getData();
        boolean notificationsEnabled = SharedPreference.readBoolean("notificationsEnabled", true);
        if (!notificationsEnabled) {
            // Notifications are disabled in preferences.
            return;
        }

        String messageAlert = data.get("item_tagged_alert");

        long time = getNotificationLong("time", data, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        // A missing item id yields 0 for every id extra below.
        long itemId = getNotificationLong("item_id", data, 0);
        int votes = getNotificationInt("upvotes", data, 0);
        String tag = data.get("tag");

        Intent intent = new Intent(this, ItemViewActivity.class);
        intent.putExtra("itemID", itemId);
        intent.putExtra("bundle_key_id", new long[]{itemId});
        intent.putExtra("bundle_rel_item_id", itemId);
        intent.putExtra("bundle_ug_type", "TAGGED-AN-ITEM");
        intent.putExtra("bundle_time", time);
        Notification notification = getNotification(data, intent, getResources().getString(R.string.item_tagged_notification), time);
        // Tagged-item notifications share one slot keyed by TYPE_POPULAR_TAG.
        getNotificationManager().notify(TYPE_POPULAR_TAG, notification);
    }

    /**
     * Builds the comment-votes notification, which opens the entry holding the comment.
     */
    private void generateCommentVotedNotification(RemoteMessage message) {
        Map<String, String> data = message.getData();
        boolean notificationsEnabled = SharedPreference.readBoolean("notificationsEnabled", true);
        if (!notificationsEnabled) {
            // Notifications are disabled in preferences.
            return;
        }

        // The alert value is the comment text, later formatted together with the vote count.
        String commentText = data.get("comment_voted_alert");
        if (TextUtils.isEmpty(commentText)) {
            LogUtils.LOGW(TAG, "Cant display comment votes notification");
            return;
        }

        long time = getNotificationLong("time", data, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        String authorName = data.get("author");
        long itemID = getNotificationLong("item_id", data, 0);
        long commentID = getNotificationLong("comment_id", data, 0);
        // A missing or malformed upvotes value shows as 0 in the message.
        int votes = getNotificationInt("upvotes", data, 0);
        String commentType = data.get("comment_type");

        Intent intent;
        // The routing matches the reply case with the branches swapped; the values compared are
        // disjoint, so the order does not change the outcome.
        if("question".equals(commentType) || "answer".equals(commentType)) {
            intent = new Intent(this, CommentsListActivity.class);
            int entryType = "question".equals(commentType) ? 3 : 4;
            intent.putExtra("bundle_comment_type", entryType);
            intent.putExtra("itemID", itemID);
            long parentID = getNotificationLong("question_id", data, 0);
            intent.putExtra("parent_id", parentID);
        } else if ("post".equals(commentType) || "poll".equals(commentType)) {
            int entryType = "post".equals(commentType) ? 1 : 0;
            intent = new Intent(this, SoapboxItemActivity.class);
            intent.putExtra("bundle_sp_entry_type", entryType);
            intent.putExtra("itemID", itemID);
        } else {
            // Item type
            intent = new Intent(this, ItemViewActivity.class);
            intent.putExtra("bundle_key_id", new long[] { itemID });
            intent.putExtra("bundle_rel_item_id", itemID);
        }
        intent.putExtra("itemID", itemID);
        intent.putExtra("bundle_comment_id", commentID);
        intent.putExtra("bundle_ug_type", "GOT-VOTES-ON-COMMENT");
        intent.putExtra("bundle_time", time);
        // For example, upvotes "5" and comment "Nice" produce the resource string formatted with 5
        // and "Nice".
        String alertMsg = getResources().getString(R.string.upvotes_notification, votes, commentText);
        // unicodeWrap adds direction marks when the text's direction differs from the context, so
        // right-to-left comment text renders correctly in the notification.
        alertMsg = BidiFormatter.getInstance().unicodeWrap(alertMsg);
        Notification notification = getNotification(data, intent, alertMsg, time);
        getNotificationManager().notify(TYPE_COMMENT_VOTES, notification);
    }


    /**
     * Builds the post-upvoted notification. The post title travels in the intent, while the text
     * shows only the vote count.
     */
    private void generatePostVotedNotification(RemoteMessage message) {
        final Map<String, String> data = message.getData();
        boolean notificationsEnabled = SharedPreference.readBoolean("notificationsEnabled", true);
        if (!notificationsEnabled) {
            // Notifications are disabled in preferences.
            return;
        }

        final String postTitle = data.get("post_vote");
        // -1 is the missing-id sentinel, so an absent or unparsable post_id is rejected below.
        final long postId = getNotificationLong("post_id", data, -1);
        // The int is widened to long, so the format string below receives a Long.
        final long votes    = getNotificationInt("upvotes", data, 0);

        if(TextUtils.isEmpty(postTitle) || postId == -1) {
            LogUtils.LOGW(TAG, "Cant display post vote notification");
            return;
        }

        long time = getNotificationLong("time", data, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        Intent intent = new Intent(this, SoapboxItemActivity.class);
        final SoapboxPost soapboxEntry = new SoapboxPost();
        soapboxEntry.postID = postId;
        soapboxEntry.title = postTitle;
        intent.putExtra("itemID", postId);
        intent.putExtra("title", postTitle);
        // Entry type 1 means post, the same code used for posts in the reply and follow routing.
        intent.putExtra("bundle_sp_entry_type", 1);

        // The title stays the app name, set by the four-argument getNotification.
        String alertMsg = getResources().getString(R.string.notification_post_upvotes, votes);
        alertMsg = BidiFormatter.getInstance().unicodeWrap(alertMsg);

        Notification notification = getNotification(data, intent, alertMsg, time);
        getNotificationManager().notify(TYPE_POST_UPVOTED, notification);
    }


    /**
     * Builds the poll-vote notification. The "poll_vote" value is the poll title sent to the
     * activity, and the shown text is the total vote count.
     */
    private void generatePollOptionVotedNotification(RemoteMessage message) {
        final Map<String, String> data = message.getData();
        boolean notificationsEnabled = SharedPreference.readBoolean("notificationsEnabled", true);
        if (!notificationsEnabled) {
            // Notifications are disabled in preferences.
            return;
        }

        // -1 marks a missing or unparsable poll id, which is rejected below.
        final long pollID = getNotificationLong("poll_id", data, -1);
        final long totalVotes    = getNotificationInt("total_votes", data, 0);
        final String alertMsg = data.get("poll_vote");

        if(TextUtils.isEmpty(alertMsg) || pollID == -1) {
            LogUtils.LOGW(TAG, "Cant display poll option vote notification");
            return;
        }

        long time = getNotificationLong("time", data, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        Intent intent = new Intent(this, SoapboxItemActivity.class);
        final SoapboxPoll soapboxEntry = new SoapboxPoll();
        soapboxEntry.pollID = pollID;
        soapboxEntry.title = alertMsg;
        intent.putExtra("itemID", pollID);
        intent.putExtra("title", alertMsg);
        // Entry type 0 means poll.
        intent.putExtra("bundle_sp_entry_type", 0);

        String notificationTitle = getResources().getString(R.string.notification_poll_votes, totalVotes);
        notificationTitle = BidiFormatter.getInstance().unicodeWrap(notificationTitle);

        Notification notification = getNotification(data, intent, notificationTitle, time);
        getNotificationManager().notify(TYPE_POLL_OPTION_VOTED, notification);
    }

    /**
     * Builds the poll-closed notification, whose shown text is a fixed resource, while the payload
     * title goes to the activity.
     */
    private void generatePollClosedNotification(RemoteMessage message) {
        final Map<String, String> data = message.getData();
        boolean notificationsEnabled = SharedPreference.readBoolean("notificationsEnabled", true);
        if (!notificationsEnabled) {
            // Notifications are disabled in preferences.
            return;
        }

        final long pollID = getNotificationLong("poll_id", data, -1);
        final long totalVotes    = getNotificationInt("total_votes", data, 0);
        final String alertMsg = data.get("poll_closed");

        if(TextUtils.isEmpty(alertMsg) || pollID == -1) {
            LogUtils.LOGW(TAG, "Cant display poll closed notification");
            return;
        }

        long time = getNotificationLong("time", data, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        Intent intent = new Intent(this, SoapboxItemActivity.class);
        final SoapboxPoll soapboxEntry = new SoapboxPoll();
        soapboxEntry.pollID = pollID;
        soapboxEntry.title = alertMsg;
        intent.putExtra("itemID", pollID);
        intent.putExtra("title", alertMsg);
        intent.putExtra("bundle_sp_entry_type", 0);

        String notificationTitle = getResources().getString(R.string.notification_poll_closed);
        notificationTitle = BidiFormatter.getInstance().unicodeWrap(notificationTitle);

        Notification notification = getNotification(data, intent, notificationTitle, time);
        // Closed polls share one slot keyed by TYPE_POLL_CLOSED.
        getNotificationManager().notify(TYPE_POLL_CLOSED, notification);
    }


    /**
     * Builds the post-commented notification; the shown text is formatted with comment_count,
     * which becomes 0 when missing.
     */
    private void generatePostCommentedNotification(RemoteMessage message) {
        final Map<String, String> data = message.getData();
        boolean notificationsEnabled = SharedPreference.readBoolean("notificationsEnabled", true);
        if (!notificationsEnabled) {
            // Notifications are disabled in preferences.
            return;
        }

        final long postId = getNotificationLong("post_id", data, -1);
        final long votes    = getNotificationInt("upvotes", data, 0);
        final int commentCount = getNotificationInt("comment_count", data, 0);
        final String postTitle = data.get("post_commented");

        if(TextUtils.isEmpty(postTitle) || postId == -1) {
            LogUtils.LOGW(TAG, "Cant display post commented notification");
            return;
        }

        long time = getNotificationLong("time", data, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        Intent intent = new Intent(this, SoapboxItemActivity.class);
        intent.putExtra("bundle_sp_entry_type", 1);
        intent.putExtra("itemID", postId);
        intent.putExtra("title", postTitle);

        String alertMsg = getResources().getString(R.string.notification_post_commented, commentCount);
        alertMsg = BidiFormatter.getInstance().unicodeWrap(alertMsg);

        Notification notification = getNotification(data, intent, alertMsg, time);
        getNotificationManager().notify(TYPE_POST_COMMENTED, notification);
    }

    /**
     * Shortest overload: app name as title, the default small icon and the logo as large icon,
     * ending in the text style.
     */
    private Notification getNotification(Map<String, String> data, Intent intent, String message, long time) {
        return getNotification(data, intent, getString(R.string.app_name), message, time, R.drawable.ic_notification_small,
                BitmapFactory.decodeResource(getResources(), R.drawable.logo));
    }

    /**
     * Passes no picture and a false flag, so getBuilder always picks the text style for these
     * callers.
     */
    private Notification getNotification(Map<String, String> data, Intent intent,
                                         String title, String message, long time, int smallIcon, Bitmap largeIcon) {
        return getNotification(data, intent, title, message, time, smallIcon, largeIcon, null, false);
    }

    /**
     * Full builder path: adds a back stack, builds, then applies auto-cancel and the vibration
     * preference.
     */
    private Notification getNotification(Map<String, String> data, Intent intent,
                                         String title, String message, long time, int smallIcon, Bitmap largeIcon, Bitmap notificationImage, boolean largeIconUsed) {
        Intent mainActivityIntent = null;
        // getComponent() is set because every caller builds its Intent from a class. A target
        // other than MainActivity gets MainActivity beneath it, so Back from the opened screen
        // lands on the main screen.
        if (!intent.getComponent().toShortString().contains(MainActivity.class.getCanonicalName())) {
            mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        NotificationCompat.Builder builder = getBuilder(data, intent, title, message, time, smallIcon, largeIcon,
                notificationImage, mainActivityIntent, largeIconUsed);
        final Notification notification = builder.build();
        // OR-ing keeps whatever flags build() produced and adds auto-cancel, so a tap dismisses
        // the notification.
        final int flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        notification.flags = flags;
        // Vibration defaults to on when the preference was never written.
        if (SharedPreference.readBoolean("notificationsVibrateEnabled", true)) {
            notification.defaults =  notification.defaults | Notification.DEFAULT_VIBRATE;
        }
        return notification;
    }

    /**
     * The caller's intent is modified in place (action and extras) before it is wrapped.
     */
    private NotificationCompat.Builder getBuilder(Map<String, String> data, Intent intent,
                                                  String title, String message, long time, int smallIcon, Bitmap largeIcon, Bitmap notificationImage, Intent mainActivityIntent,
                                                  boolean largeIconUsed) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // The fixed action makes the intents match in PendingIntent terms. Together with
        // FLAG_UPDATE_CURRENT, notifications with the same request code reuse one PendingIntent,
        // and its extras are replaced by the newest message's.
        intent.setAction("com.elnovik.notification");
        intent.putExtra("from_notification", true);

        // An empty string is used when the payload has no collapse key, so the extra is never
        // null.
        final String collapseKey = getString(data, "collapse_key", "");
        intent.putExtra("collapse_key", collapseKey);
        // Only item_id feeds the request code. Payloads keyed by post_id, poll_id or question_id
        // without item_id all use code 0.
        long requestCode = parseLong(data.get("item_id") , 0);

        Intent[] intents;
        // getActivities starts the array in order, with the last intent on top, so the target
        // opens above MainActivity.
        if(mainActivityIntent != null)
            intents = new Intent[]{mainActivityIntent, intent};
        else
            intents = new Intent[]{intent};

        // The cast keeps the low 32 bits, the same truncation the article id gets in notify().
        PendingIntent pendingIntent = PendingIntent.getActivities(this, (int) requestCode,
                intents, PendingIntent.FLAG_UPDATE_CURRENT);

        String app_name = getResources().getString(R.string.app_name);

        // The ticker puts the app name and the message on separate lines, whatever title was
        // passed.
        builder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setChannelId(CHANNEL_ID)
                .setTicker(app_name + "\n" + message)
                .setContentIntent(pendingIntent)
                .setWhen(time)
                .setAutoCancel(true);

        // Both conditions hold only for articles whose image downloaded; every other path goes to
        // the text style.
        if(largeIconUsed && notificationImage != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(notificationImage)
                    .bigLargeIcon(largeIcon)
                    .setBigContentTitle(title)
                    .setSummaryText(message));

            // Share is offered only when the payload carries a uri.
            final String uri = data.get("uri");
            if(!TextUtils.isEmpty(uri)) {
                EventParameter.from("Shared from", "Notification");
                EventParameter.from("Item type", "Article");
                EventParameter.from("Social Network", "By Share List(Uncertain)");
                // The share intent comes from ShareLogic for the uri, message and request code,
                // wrapped as an activity PendingIntent.
                PendingIntent sharePendingIntent = PendingIntent.getActivity(this, (int) requestCode, new ShareLogic(this, uri,
                        message, requestCode).getShareItemIntent(true), PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_share, getString(R.string.action_share), sharePendingIntent);
            }

            // Read later is added to every big-picture notification, even when uri is absent; the
            // extras then carry a null uri.
            final String imageURL = getString(data, "imageURL", "");
            final Intent readLaterIntent = new Intent(this, SaveReadLaterService.class);
            readLaterIntent.putExtra("title", message);
            readLaterIntent.putExtra("uri", uri);
            readLaterIntent.putExtra("itemID", requestCode);
            readLaterIntent.putExtra("imageURL", imageURL);
            readLaterIntent.putExtra("when", time);
            // A service PendingIntent, so tapping Read later starts SaveReadLaterService without
            // opening any screen.
            PendingIntent readLaterPendingIntent = PendingIntent.getService(this, (int) requestCode, readLaterIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_read_later_notification, getString(R.string.action_read_later), readLaterPendingIntent);
        } else {
            // BigTextStyle lets a long message expand past the one-line content text.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        return builder;
    }

    /**
     * Returns the default only when the key is absent or mapped to null; an empty value is
     * returned as is.
     */
    private String getString(Map<String, String> data, String key, String defaultValue) {
        final String value = data.get(key);
        return (value == null) ? defaultValue : value;
    }


    /**
     * Generates user followed me notification
     * @param message the notification message
     */
    private void generateUserFollowedMeNotification(RemoteMessage message) {
        final Map<String, String> data = message.getData();
        // Follow notifications are skipped when LocaleManager reports a foreign language.
        if(LocaleManager.getInstance().isForeignLanguage()) {
            LogUtils.LOGIP(TAG, "Not supported for current language", 15);
            return;
        }

        final String networkName    = data.get("networkName");
        final String userName       = data.get("userName");
        final String displayName    = data.get("displayName");

        // Read event parameters
        if(CommonUtilities.isAnyEmpty(networkName, userName, displayName)) {
            LogUtils.LOGIP(TAG, "Invalid notification payload for type %d, skipping notification", TYPE_USER_FOLLOWED_ME);
            return;
        }

        // A login is required because the intent carries the current user's identity.
        if(!CommentsManager.isLoggedIn()) {
            LogUtils.LOGIP(TAG, "User not logged in skipping notification of type %d", TYPE_USER_FOLLOWED_ME);
            return;
        }

        // Read only after the login check above has passed.
        final LoginIdentity selfIdentity = CommentsManager.getCurrentUserIdentity();

        //Read event parameters
        long time = getNotificationLong("time", data, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        String title = getString(R.string.notification_user_followed_me_title);
        String text = getString(R.string.notification_user_followed_me, displayName);

        Intent intent = new Intent(this, FollowersFollowingActivity.class);
        intent.putExtra("from_notification", true);
        intent.putExtra("notification_type", TYPE_USER_FOLLOWED_ME);
        intent.putExtra("bundle_isfollowing", false);
        // The viewer's own identity is sent as bundle_id, while the follower's identity is used
        // only for the avatar.
        intent.putExtra("bundle_id", selfIdentity);

        final LoginIdentity followerIdentity = new LoginIdentity(userName, networkName, displayName);
        // Blocks until the avatar loads or fails; on failure the empty-avatar drawable is used.
        final Bitmap largeIcon = getUserAvatarBitmap(followerIdentity);

        // The id comes from the follower's user name, so each follower gets a separate
        // notification. A repeat follow from the same name replaces it, and equal names on
        // different networks share one id.
        int notifyId = userName.hashCode();

        Notification notification = getNotification(data, intent, title, text, time, R.drawable.ic_notification_small, largeIcon);
        getNotificationManager().notify(notifyId, notification);
    }

    /**
     * Glide is given a Comment carrying the identity; which image it resolves to depends on the
     * loaders Glide has for that model. The result is center-cropped to 256 by 256.
     */
    private Bitmap getUserAvatarBitmap(LoginIdentity loginIdentity) {
        final Comment commentObj = new Comment();
        commentObj.setAuthorNetwork(loginIdentity.networkName);
        commentObj.setAuthorNetworkID(loginIdentity.userName);
        commentObj.setDisplayName(loginIdentity.displayName);

        // The placeholder is decoded first, so any exception during the load still leaves a usable
        // icon.
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.empty_avatar);
        try {
            // get() blocks the calling thread until the request finishes.
            largeIcon = Glide.with(this)
                    .load(commentObj)
                    .asBitmap()
                    .centerCrop()
                    .into(256, 256)
                    .get();
        } catch (Exception e) {
            LogUtils.LOGI(TAG, "Error fetching follower avatar");
        }
        return largeIcon;
    }

    /**
     * Generates notication for followed user posting new entry
     * @param message the notification message
     */
    private void generateFollowedUserPostedNotification(RemoteMessage message) {
        final Map<String, String> data = message.getData();
        // Skipped under the same foreign-language check as follow notifications.
        if(LocaleManager.getInstance().isForeignLanguage()) {
            LogUtils.LOGIP(TAG, "Not supported for current language", 15);
            return;
        }

        // Read event parameters
        final String networkName    = data.get("networkName");
        final String userName       = data.get("userName");
        final String displayName    = data.get("displayName");
        final String commentType    = data.get("comment_type");
        // For this type "mailbox" carries the entry's text, used in the title below.
        final String entryText      = data.get("mailbox");

        // All five fields must be non-empty; classification already checked four of them but not
        // the mailbox text.
        if(CommonUtilities.isAnyEmpty(entryText, networkName, userName, displayName, commentType)) {
            LogUtils.LOGIP(TAG, "Invalid notification payload for type %d, skipping notification", TYPE_FOLLOWED_USER_POSTED);
            return;
        }

        // Classification only required item_id to exist, so a non-numeric value is caught here
        // through the -1 sentinel.
        final long itemID = getNotificationLong("item_id", data, -1);
        if(itemID == -1) {
            LogUtils.LOGIP(TAG, "Invalid soapbox entry id");
            return;
        }

        // Codes poll 0, post 1 and question 2 match those used by the other generators and by
        // SoapboxQuestionActivity extras.
        final int sbEntryType;
        if("poll".equals(commentType)) {
            sbEntryType = 0;
        } else if("question".equals(commentType)) {
            sbEntryType = 2;
        } else if("post".equals(commentType)) {
            sbEntryType = 1;
        } else {
            sbEntryType = -1;
        }

        // Any other comment_type, such as "answer", is dropped here.
        if(sbEntryType == -1) {
            LogUtils.LOGIP(TAG, "Unknown soapbox entry type for notification type %d", TYPE_FOLLOWED_USER_POSTED);
            return;
        }

        //Read other event parameters
        long time = getNotificationLong("time", data, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        // The title holds the entry text; the body names the author and the raw comment_type
        // string.
        String title = getString(R.string.notification_followed_user_posted_title, entryText);
        String text = getString(R.string.notification_followed_user_posted, displayName, commentType);

        Intent intent = new Intent(this, SoapboxItemActivity.class);
        // Questions open their own activity, but it receives the same extras as the item activity.
        if(sbEntryType == 2) {
            intent = new Intent(this, SoapboxQuestionActivity.class);
        }
        intent.putExtra("from_notification", true);
        intent.putExtra("notification_type", TYPE_FOLLOWED_USER_POSTED);
        intent.putExtra("bundle_sp_entry_type", sbEntryType);
        intent.putExtra("itemID", itemID);

        final LoginIdentity loginIdentity = new LoginIdentity(userName, networkName, displayName);
        final Bitmap largeIcon = getUserAvatarBitmap(loginIdentity);
        // Long.hashCode folds the two halves together, (int)(id ^ (id >>> 32)), so item 5 gives id
        // 5. Each followed entry has its own notification.
        int notifyId = Long.valueOf(itemID).hashCode();

        Notification notification = getNotification(data, intent, title, text, time, R.drawable.ic_notification_small, largeIcon);
        getNotificationManager().notify(notifyId, notification);
    }

    /**
     * Builds the notification that a question has been answered, opening the question screen.
     */
    private void generateQuestionAnsweredNotification(RemoteMessage message) {
        final Map<String, String> data = message.getData();
        // Skipped under the same foreign-language check as the other social types.
        if (LocaleManager.getInstance().isForeignLanguage()) {
            LogUtils.LOGIP(TAG, "Not supported for current language", 15);
            return;
        }

        // "question_answered" holds the question title and "mailbox" the name used in the title.
        final String qTitle = data.get("question_answered");
        final String qOwnerName = data.get("mailbox");

        // Read event parameters
        if (CommonUtilities.isAnyEmpty(qTitle, qOwnerName)) {
            LogUtils.LOGIP(TAG, "Invalid notification payload for type %d, skipping notification", TYPE_QUESTION_ANSWERED);
            return;
        }

        //Read other event parameters
        long time = getNotificationLong("time", data, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        // Classification checked question_id only for emptiness, so a non-numeric value reaches
        // this -1 check.
        final long qID = getNotificationLong("question_id", data, -1);
        if (qID == -1) {
            LogUtils.LOGIP(TAG, "Invalid soapbox question id");
            return;
        }

        String title = getString(R.string.notification_question_answered_title, qOwnerName);
        String text = getString(R.string.notification_question_answered_content, qTitle);

        Intent intent = new Intent(this, SoapboxQuestionActivity.class);
        intent.putExtra("from_notification", true);
        intent.putExtra("notification_type", TYPE_QUESTION_ANSWERED);
        intent.putExtra("bundle_sp_entry_type", 2);
        intent.putExtra("itemID", qID);

        // A null large icon means the notification shows no large image.
        final Bitmap largeIcon = null;

        // Notification id built from the question id and the notification type
        int notifyId = (String.valueOf(qID + "_" + TYPE_QUESTION_ANSWERED)).hashCode();

        final Notification notification = getNotification(data, intent, title, text, time, R.drawable.ic_notification_small, largeIcon);
        getNotificationManager().notify(notifyId, notification);
    }

    /**
     * Builds the answer-selected notification. Only the title is checked here, since
     * classification already required a non-empty mailbox and question_id.
     */
    private void generateAnsweredSelectedNotification(RemoteMessage message) {
        final Map<String, String> data = message.getData();
        if (LocaleManager.getInstance().isForeignLanguage()) {
            LogUtils.LOGIP(TAG, "Not supported for current language", TYPE_ANSWER_SELECTED);
            return;
        }

        final String qTitle = data.get("answer_selected");
        final String qOwnerName = data.get("mailbox");

        // Read event parameters
        if (CommonUtilities.isAnyEmpty(qTitle)) {
            LogUtils.LOGIP(TAG, "Invalid notification payload for type %d, skipping notification", TYPE_ANSWER_SELECTED);
            return;
        }

        //Read other event parameters
        long time = getNotificationLong("time", data, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
        }

        final long qID = getNotificationLong("question_id", data, -1);
        if (qID == -1) {
            LogUtils.LOGIP(TAG, "Invalid soapbox question id");
            return;
        }

        // The "mailbox" value fills the title; it is non-empty because classification required it.
        String title = getString(R.string.notification_answer_selected_title, qOwnerName);
        String text = getString(R.string.notification_answer_selected_content, qTitle);

        Intent intent = new Intent(this, SoapboxQuestionActivity.class);
        intent.putExtra("from_notification", true);
        intent.putExtra("notification_type", TYPE_ANSWER_SELECTED);
        intent.putExtra("bundle_sp_entry_type", 2);
        intent.putExtra("itemID", qID);

        final Bitmap largeIcon = null;
        // Notification id built from the question id and the notification type
        int notifyId = (String.valueOf(qID + "_" + TYPE_ANSWER_SELECTED)).hashCode();

        final Notification notification = getNotification(data, intent, title, text, time, R.drawable.ic_notification_small, largeIcon);
        getNotificationManager().notify(notifyId, notification);
    }

    /**
     * Looked up on each call; callers use the result immediately.
     */
    private NotificationManager getNotificationManager() {
        return ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Missing values, non-integers such as "3.5", and numbers beyond int range all return the
     * default.
     */
    private static int getNotificationInt(String key, Map<String, String> data, int defaultValue) {
        String timeStr = data.get(key);
        if (timeStr != null) {
            try {
                return Integer.parseInt(timeStr);
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    /**
     * Same lenient parsing for long values, delegated to parseLong.
     */
    private static long getNotificationLong(String key, Map<String, String> data, long defaultLongValue) {
        return parseLong(data.get(key), defaultLongValue);
    }

    /**
     * Also called directly by getBuilder for item_id; null or unparsable text returns the default.
     */
    private static long parseLong(String timeStr, long defaultLongValue) {
        if (timeStr != null) {
            try {
                return Long.parseLong(timeStr);
            } catch (NumberFormatException e) {
            }
        }
        return defaultLongValue;
    }

    /**
     * Requires all three identity fields and the event key, so
     * generateUserFollowedMeNotification's own empty check passes for any payload routed to it.
     */
    private boolean isUserFollowedMeType(Map<String, String> data) {
        return !TextUtils.isEmpty(data.get("networkName"))
                && !TextUtils.isEmpty(data.get("userName"))
                && !TextUtils.isEmpty(data.get("displayName"))
                && "user_followed_me".equals(data.get("collapse_key")); //Colapse key is used for event name
    }

    /**
     * item_id only has to be present, not numeric; the generator rejects non-numeric ids with its
     * -1 sentinel.
     */
    private boolean isFollowedUserPostedType(Map<String, String> data) {
        return !TextUtils.isEmpty(data.get("networkName"))
                && !TextUtils.isEmpty(data.get("userName"))
                && !TextUtils.isEmpty(data.get("displayName"))
                && !TextUtils.isEmpty(data.get("comment_type"))
                && data.containsKey("item_id")
                && "followed_user_posted".equals(data.get("collapse_key")); //Colapse key is used for event name
    }

    /**
     * The same three non-empty fields are later read by generateQuestionAnsweredNotification,
     * which still parses question_id itself.
     */
    private boolean isQuestionAnsweredType(Map<String, String> data) {
        return !TextUtils.isEmpty(data.get("question_answered"))
                && !TextUtils.isEmpty(data.get("mailbox"))
                && !TextUtils.isEmpty(data.get("question_id"))
                && "question_answered".equals(data.get("collapse_key"));
    }

    /**
     * Tested before isQuestionAnsweredType in getNotificationType, though the differing collapse
     * keys mean both can never match the same payload.
     */
    private boolean isAnswerSelectedType(Map<String, String> data) {
        return !TextUtils.isEmpty(data.get("question_id"))
                && !TextUtils.isEmpty(data.get("mailbox"))
                && !TextUtils.isEmpty(data.get("answer_selected"))
                && "answer_selected".equals(data.get("collapse_key"));
    }

    /**
     * Static, so it can be called with any Context; below API 26 it does nothing, and there
     * notifications ignore the channel id set in getBuilder.
     */
    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.fcm_channel_name);
            String description = context.getString(R.string.fcm_channel_description);
            // Default importance lets notifications make sound without the higher heads-up level.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // getSystemService may return null, in which case no channel is created.
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onNewToken(String s) {
        // The token passed in is stored under "gcm_reg_id" before the registration task starts.
        super.onNewToken(s);
        // Kept for the registrations to come: one may wait for the device's first login.
        SharedPreference.writeString("gcm_reg_id", s);
        // The task gets the application context rather than the service, so it does not hold on to
        // the service instance.
        new RegisterNotificationIdTaskV7(getApplicationContext()).execute();
    }
}
