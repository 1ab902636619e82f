/*
 * Static helpers that screens call for five kinds of work: building styled text for news and
 * comment metadata, opening articles, videos and profiles through intents, saving read and
 * read-later state, and answering device, version and URL questions. The text builders all follow
 * one right-to-left switch, isRTL. That switch comes from ElnoVikApplication.isHebrewApp, not
 * from the device locale. Each piece of text is wrapped in direction marks so names, counts and
 * dates stay in order in mixed scripts. Read-state helpers update the in-memory model first, then
 * the cluster, related-item and item-metadata database adapters, and read-later changes end with a
 * local EVENT_READ_ITEM_CHANGED broadcast. Stored preferences decide whether an item opens in an
 * external browser, a custom tab, WebViewActivity or ItemViewActivity.
 */
package com.elnovik.utilities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.elnovik.CoverageVideoFeedActivity;
import com.elnovik.CreateUserProfileActivity;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.WebViewActivity;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.share.ShareLogic;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.ReportItemOpenedTask;
import com.elnovik.tasks.ReportItemSharedTask;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;
import com.elnovik.video.VideoPlayerActivity;
import com.elnovik.views.NoUnderlineClickableSpan;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;

import okhttp3.HttpUrl;

/**
 * Holds only static members; TAG is the log tag passed to LogUtils by the GCM, read-later and
 * video-id helpers.
 */
public final class CommonUtilities {
    public static String TAG =
            "CommonUtils";

    /**
     * Starts a new ReportItemSharedTask with the uri as its only argument; nothing is returned, so
     * the caller never learns whether the report succeeded.
     */
    public static void notifyShareToServer(Context context, String uri) {
        ReportItemSharedTask reportShareTask = new ReportItemSharedTask(context);
        reportShareTask.execute(uri);
    }

    /**
     * Reports only when ReportItemOpenedTask.canReportItem allows this item id; otherwise the call
     * does nothing. updateRelatedItem calls it the first time an item is marked read.
     */
    public static void notifyItemWasReadToServer(Context context, String uri, long itemId) {
        if (ReportItemOpenedTask.canReportItem(itemId)) {
            ReportItemOpenedTask reportItemOpenedTask = new ReportItemOpenedTask(context);
            reportItemOpenedTask.execute(uri);
        }
    }

    /**
     * Converts a dp value to whole pixels, whatever the name says: size 20 on a screen with
     * density 2.0 gives 40.0, rounded to 40.
     */
    public static int getSizeInDp(Context context, int size) {
        int sizeInDp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
                context.getResources().getDisplayMetrics()));
        return sizeInDp;
    }

    /**
     * Converts an sp value to whole pixels using the scaled density, so the user's font scale is
     * included: size 14 with scaledDensity 3.0 gives 42.
     */
    public static int getSizeInSp(Context context, int size) {
        int sizeInDp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                context.getResources().getDisplayMetrics()));
        return sizeInDp;
    }

    /**
     * Returns a pseudo-random number between min and max, inclusive.
     *
     * @param min Minimum value
     * @param max Maximum value. Must not be less than min.
     * @return Integer between min and max, inclusive.
     * @see java.util.Random#nextInt(int)
     */
    public static int randInt(int min, int max) {
        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        // Example: randInt(3, 5) calls nextInt(3), which yields 0 to 2, so the result is 3 to 5.
        // If max is below min, or max - min + 1 overflows int, the bound is not positive and
        // nextInt throws IllegalArgumentException.
        return randomNum;
    }

    /**
     * Builds a two-line label with the count on top and the localized comments word below, with
     * only the digits drawn twice as large. For a count of 42 the text is "42\ncomments" and the
     * size span covers characters 0 to 2. INCLUSIVE_EXCLUSIVE lets the span grow if text is
     * inserted at its start.
     */
    public static Spannable getCommentsCountText(Context context, LatestComment latestComment) {
        String commentsCount = String.valueOf(latestComment.getMaxCommentsInCluster());
        String commentsCountWithLabel = commentsCount + "\n"
                + context.getString(R.string.comments);
        Spannable wordToSpan = new SpannableString(commentsCountWithLabel);
        wordToSpan.setSpan(new RelativeSizeSpan(2f), 0, commentsCount.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return wordToSpan;
    }

    /**
     * Builds the expanded "primary source and N others" line. The suffix is assembled as a format
     * pattern with a %d placeholder, and String.format fills it with the number of extra items.
     * Mode 1 hands off to the collapsed form instead.
     */
    public static String getSourcesString(Context context, Clusters clusters, int sourcesMode) {
        // mode 1 is the collapsed display
        if (sourcesMode == 1)
            return getSourcesStringCollapsed(clusters);

        // In the Hebrew app the line starts with U+200F (right-to-left mark) so the whole label
        // runs right to left; the suffixes below end with U+202C (pop directional formatting).
        boolean isHebApp = ElnoVikApplication.isHebrewApp();
        StringBuilder sourceStringBuilder = new StringBuilder();

        if (isHebApp)
            sourceStringBuilder.append('\u200F');

        String primarySourceName = clusters.getShowedItem().getAssociatedSource();
        sourceStringBuilder.append(String.valueOf(primarySourceName).replace("%", "%%"));

        // A single-item cluster gets no suffix and returns the bare source name; the format
        // argument 0 is then ignored because the pattern has no placeholder.
        if (clusters.getMaxItemsCount() > 1) {
            String and = context.getString(R.string.and);
            String andOthersString = "";

            // Exactly two items use singular wording. The Hebrew form spells out "one" and has no
            // %d, so the number is never inserted; the other form gives e.g. "and 1 other".
            if (clusters.getMaxItemsCount() == 2) {
                String other = context.getString(R.string.other);
                String one = context.getString(R.string.one);
                andOthersString = isHebApp
                        ? "\u200F " + and + " " + other + " " + one + "\u202C"
                        : " " + and + " %d " + other;
            } else {
                // Three or more items use the number and the plural label, e.g. a cluster of 4
                // becomes "Name and 3 others".
                andOthersString = isHebApp
                        ? "\u200F " + and + " %d" + '\u202C'
                        : " " + and + " %d";
                andOthersString += " " + context.getString(R.string.others);
            }

            sourceStringBuilder.append(andOthersString);
        }

        // getMaxItemsCount() - 1 counts the sources beyond the one shown: 4 items give 3.
        return String.format(sourceStringBuilder.toString(), clusters.getMaxItemsCount() - 1);
    }

    /**
     * Short form "Name + N": 4 items give "Name + 3" and one item gives just the name. In the
     * Hebrew app the result is wrapped with toRTL.
     */
    public static String getSourcesStringCollapsed(Clusters clusters) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(clusters.getShowedItem().getAssociatedSource()).replace("%", "%%"));
        if (clusters.getMaxItemsCount() > 1)
            sb.append(" + %d");

        String res = String.format(sb.toString(), clusters.getMaxItemsCount() - 1);

        if (isRTL()) {
            res = toRTL(res);
        }
        return res;
    }

    /**
     * Wraps s in Constants.RLM_STRING and Constants.PDF_STRING only when isRTL is true; otherwise
     * s comes back unchanged.
     */
    public static String safeMark(String s) {
        return isRTL() ? markAs(s, Constants.RLM_STRING) : s;
    }

    /**
     * Returns mark + s + Constants.PDF_STRING. A null mark or a null s throws
     * NullPointerException, because String.concat does not accept null.
     */
    @NonNull
    public static String markAs(String s, String mark) {
        return mark.concat(s).concat(Constants.PDF_STRING);
    }

    /**
     * Builds the "source • time" line under an item, with the source in colorPrimary and the
     * bullet plus time in colorNeutral. If the source part is 8 characters long, the first span
     * covers 0 to 8 and the second runs from 8 to the end.
     */
    public static Spannable getMetadataText(Context context, boolean showAssociatedSource, RelatedItems relItem, int colorPrimary, int colorNeutral, int sourcesViewMode) {
        boolean isHebApp = ElnoVikApplication.isHebrewApp();

        // The 2022 is a bullet char
        String date = "  \u2022  " + DateTimeUtil.getFormattedTime(relItem.getPublicationDate());
        // When showAssociatedSource is false, the cluster summary from getSourcesString is used,
        // so relItem.clusters must be non-null on that path.
        String primarySource = showAssociatedSource
                ? relItem.getAssociatedSource()
                : getSourcesString(context, relItem.clusters, sourcesViewMode);
        // The direction marks are added before the span offsets are computed, so each colored span
        // includes its own marks.
        if (isHebApp) {
            date = "\u200F" + date + "\u202C";
            primarySource = "\u200F" + primarySource + "\u202C";
        }

        Spannable spanText = new SpannableString(primarySource + date);
        spanText.setSpan(new ForegroundColorSpan(colorPrimary), 0, primarySource.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(colorNeutral), primarySource.length(),
                primarySource.length() + date.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return spanText;
    }


    /**
     * Builds the header line of a soapbox post: a bold, colored and clickable display name, an
     * optional badge image, then the time. Tapping the name opens the author's profile if the
     * author has a reader badge or the post is the current user's own; otherwise it shows the
     * no-profile dialog.
     */
    @NonNull
    public static Spannable getSoapboxMetadata(SoapboxEntry entry, Context context) {
        String displayName = entry.displayName;
        // A null or empty name becomes "", so markAs never receives null here.
        if (TextUtils.isEmpty(displayName)) {
            displayName = "";
        }
        String date = " \u2022  " + DateTimeUtil.getFormattedTime(entry.postTime);

        // Both pieces get a direction mark matching the app's direction, so a name in the other
        // script does not reorder the time around it.
        if (isRTL()) {
            displayName = markAs(displayName, Constants.RLM_STRING);
            date = markAs(date, Constants.RLM_STRING);
        } else {
            displayName = markAs(displayName, Constants.LRM_STRING);
            date = markAs(date, Constants.LRM_STRING);
        }

        Drawable badge = null;

        // A badge image is looked up only when profiles are supported and the entry has at least
        // one badge; otherwise no image is added.
        if (UserProfileManager.isSupported() && entry.badges != null && !entry.badges.isEmpty()) {
            badge = UserProfileManager.getInstance(context).getCommentBadgeDrawable(entry.badges);
        }

        // Both flags are computed while the text is built and captured by the click span, so they
        // reflect the entry's state at build time, not at tap time.
        final boolean commenterHasProfile = UserProfileManager.hasBadgeOfType(entry.badges, Badge.TYPE_READER);
        final boolean isMyComment = CommentsManager.isCurrentUser(entry.authorNetworkID);

        int mainCommentNameColor = ContextCompat.getColor(context, R.color.comment_metadata_display_name);
        int mainCommentTimeColor = ContextCompat.getColor(context, R.color.comment_metadata_time);

        SpannableStringBuilder ss = new SpannableStringBuilder();
        int from, to;

        // display name
        from = ss.length();
        ss.append(displayName);
        to = ss.length();
        ss.setSpan(new StyleSpan(Typeface.BOLD), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(mainCommentNameColor), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The builder started empty, so 0 to ss.length() at this point covers exactly the display
        // name.
        ss.setSpan(new NoUnderlineClickableSpan() {
            @Override
            public void onClick(View view) {

                // Support is checked again at tap time; when profiles are unsupported, the tap
                // does nothing.
                if (!UserProfileManager.isSupported()) {
                    return;
                }

                if (!commenterHasProfile && !isMyComment) {
                    createAndShowNoProfileDialog(context);
                } else {
                    Intent intent = generateUserProfileIntent(context, entry);
                    context.startActivity(intent);
                }
            }
        }, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.append(" ");

        // The badge sits on a single space that the ImageSpan replaces, with a space on each side
        // for padding. 20 dp becomes e.g. 60 px at density 3, and setBounds must be called before
        // the span can draw the badge.
        if (badge != null) {
            ss.append(" ");
            from = ss.length();
            ss.append(" ");
            int size = getSizeInDp(context, 20);
            badge.setBounds(0, 0, size, size);
            ss.setSpan(new ImageSpan(badge, DynamicDrawableSpan.ALIGN_BASELINE), from, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.append(" ");
        }

        // The time is appended last in its own color and is not clickable.
        from = ss.length();
        ss.append(date);
        to = ss.length();
        ss.setSpan(new ForegroundColorSpan(mainCommentTimeColor), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }

    /**
     * Same layout as getSoapboxMetadata, plus an optional " > parent name" part for replies that
     * opens the parent author's profile. Tapping the main name opens a profile only when the
     * commenter has a reader badge; unlike the soapbox version, the current user's own comment is
     * not an exception.
     */
    @NonNull
    public static Spannable getCommentMetadataText(final Comment comment, final Context context) {
        String date = " \u2022  " + DateTimeUtil.getFormattedTime(comment.getTime());
        String displayName = comment.getDisplayName();
        String replyToName = "";
        // When isReply() is true, getParent() must be non-null, because its display name is read
        // here without a check.
        if (comment.isReply()) {
            replyToName = " > ".concat(comment.getParent().getDisplayName());
        }
        if (isRTL()) {
            displayName = markAs(displayName, Constants.RLM_STRING);
            date = markAs(date, Constants.RLM_STRING);
            replyToName = markAs(replyToName, Constants.RLM_STRING);
        } else {
            displayName = markAs(displayName, Constants.LRM_STRING);
            date = markAs(date, Constants.LRM_STRING);
            replyToName = markAs(replyToName, Constants.LRM_STRING);
        }

        Drawable badge = null;

        if (UserProfileManager.isSupported() && comment.badges != null && !comment.badges.isEmpty()) {
            badge = UserProfileManager.getInstance(context).getCommentBadgeDrawable(comment.badges);
        }

        final boolean commenterHasProfile = UserProfileManager.hasBadgeOfType(comment.badges, Badge.TYPE_READER);
        // The parent's profile flag is guarded against a missing parent, so it is false for
        // top-level comments.
        final boolean replyCommenterHasProfile = comment.getParent() != null
                && UserProfileManager.hasBadgeOfType(comment.getParent().badges, Badge.TYPE_READER);

        int mainCommentNameColor = ContextCompat.getColor(context, R.color.comment_metadata_display_name);
        int mainCommentTimeColor = ContextCompat.getColor(context, R.color.comment_metadata_time);

        SpannableStringBuilder ss = new SpannableStringBuilder();
        int from, to;

        // display name
        from = ss.length();
        ss.append(displayName);
        to = ss.length();
        ss.setSpan(new StyleSpan(Typeface.BOLD), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(mainCommentNameColor), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(new NoUnderlineClickableSpan() {
            @Override
            public void onClick(View view) {

                if (!UserProfileManager.isSupported()) {
                    return;
                }

                // Without a reader badge the dialog is shown even for the current user's own
                // comment.
                if (commenterHasProfile) {
                    Intent intent = generateUserProfileIntent(context, comment);
                    context.startActivity(intent);
                } else {
                    createAndShowNoProfileDialog(context);
                }
            }
        }, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.append(" ");

        if (badge != null) {
            ss.append(" ");
            from = ss.length();
            ss.append(" ");
            int size = getSizeInDp(context, 20);
            badge.setBounds(0, 0, size, size);
            ss.setSpan(new ImageSpan(badge, DynamicDrawableSpan.ALIGN_BASELINE), from, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.append(" ");
        }

        // reply name
        if (!TextUtils.isEmpty(replyToName) && comment.getParent() != null) {
            from = ss.length();
            ss.append(replyToName);
            to = ss.length();
            ss.setSpan(new StyleSpan(Typeface.BOLD), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(mainCommentNameColor), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // This span runs from the start of the reply text to its end, so it does not overlap
            // the name span set earlier.
            ss.setSpan(new NoUnderlineClickableSpan() {
                @Override
                public void onClick(View view) {

                    if (!UserProfileManager.isSupported()) {
                        return;
                    }

                    if (replyCommenterHasProfile) {
                        Intent intent = generateUserProfileIntent(context, comment.getParent());
                        context.startActivity(intent);
                    } else {
                        createAndShowNoProfileDialog(context);
                    }
                }
            }, from, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ss.append(" ");
        }

        // The time always ends the line, after the badge and after any reply target.
        from = ss.length();
        ss.append(date);
        to = ss.length();
        ss.setSpan(new ForegroundColorSpan(mainCommentTimeColor), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }

    /**
     * Shows a message-only dialog whose OK button simply dismisses it. The context must be able to
     * host a dialog, such as an Activity.
     */
    private static void createAndShowNoProfileDialog(Context context) {
        new AlertDialog.Builder(context)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setMessage(R.string.no_profile)
                .create()
                .show();
    }

    /**
     * Divides by scaledDensity, the reverse of getSizeInSp before rounding: 42 px at scaledDensity
     * 3.0 gives 14 sp.
     */
    public static float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    /**
     * Reverses an array of integers.
     *
     * @param a The array to be reversed.
     */
    public static void reverse(int[] a) {
        // The indices start at both ends and move inward, swapping as they go. With an odd length
        // the middle element stays put; an empty array never enters the loop because j starts at
        // -1. A null array throws NullPointerException.
        int i = 0;
        int j = a.length - 1;
        int tmp;
        while (j > i) {
            tmp = a[j];
            a[j] = a[i];
            a[i] = tmp;
            j--;
            i++;
        }
    }

    /**
     * Reverses an array of longs.
     *
     * @param a The array to be reversed.
     */
    public static void reverse(long[] a) {
        // Same inward two-index swap as the int version, applied to longs.
        int i = 0;
        int j = a.length - 1;
        long tmp;
        while (j > i) {
            tmp = a[j];
            a[j] = a[i];
            a[i] = tmp;
            j--;
            i++;
        }
    }

    /**
     * Reverses an array of objects.
     *
     * @param a The array to be reversed.
     */
    public static <T> void reverse(T[] a) {
        // Same inward swap for object arrays; elements are moved by reference and are not copied.
        int i = 0;
        int j = a.length - 1;
        T tmp;
        while (j > i) {
            tmp = a[j];
            a[j] = a[i];
            a[i] = tmp;
            j--;
            i++;
        }
    }

    /**
     * Opens the item's page without marking it read. Offline, it shows a toast and logs a network
     * error, and nothing opens. Online, the "externalBrowserEnabled" preference chooses between a
     * plain ACTION_VIEW on the uri and WebViewActivity, which gets title, uri and source extras.
     */
    public static void redirectToSite(RelatedItems relatedItem, Context context) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            boolean shouldUseExternalBrowser = SharedPreference.readBoolean("externalBrowserEnabled", false);
            Intent browserIntent = null;
            if (shouldUseExternalBrowser) {
                String uri = relatedItem.getUri();
                browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(uri));
            } else {
                browserIntent = new Intent(context, WebViewActivity.class);
                browserIntent.putExtra("title", relatedItem.getTitle());
                browserIntent.putExtra("uri", relatedItem.getUri());
                browserIntent.putExtra("associatedSource", relatedItem.getAssociatedSource());
            }
            // The event is logged before the activity starts, using the raw associatedSource
            // field.
            AnalyticsManager.log("Item opened from summary view directly redirect to site",
                    EventParameter.from("Source", relatedItem.associatedSource));
            context.startActivity(browserIntent);
        } else {
            String message = context.getString(R.string.check_internet_connection_);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            AnalyticsManager.log("Network error reported");

        }
    }

    /**
     * Passes the uri (articleStrings[1]), the title (articleStrings[0]) and the item id to
     * ShareLogic, tagging the event as Video or Article. getPhoto() must be non-null.
     */
    public static void shareArticle(Context context, RelatedItems relatedItem, String orientation) {
        String[] articleStrings = new String[]{relatedItem.getTitle(), relatedItem.getUri(), relatedItem.getAssociatedSource()};

        EventParameter itemTypeParam;

        AnalyticsManager.log("User tapped the 'share' button in the summary view");

        // photo type 4 marks a video item
        if (relatedItem.getPhoto().getType() == 4) {
            itemTypeParam = EventParameter.from("Item type", "Video");
        } else {
            itemTypeParam = EventParameter.from("Item type", "Article");
        }

        EventParameter sharedFrom = EventParameter.from("Shared from", orientation);

        final ShareLogic shareLogic = new ShareLogic(context, articleStrings[1], articleStrings[0], relatedItem.itemID);
        shareLogic.share(itemTypeParam, sharedFrom);
    }

    /**
     * Opens a bare uri. With the external-browser preference it uses ACTION_VIEW; otherwise it
     * uses a custom tab, which needs the context to be an Activity or the cast throws
     * ClassCastException. Only the custom-tab path logs an analytics event.
     */
    public static void readArticle(Context context, String uri) {
        boolean shouldUseExternalBrowser = SharedPreference.readBoolean("externalBrowserEnabled", false);
        if (shouldUseExternalBrowser) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(uri)));
        } else {
            CustomTabActivityHelper
                    .readArticle(((Activity) context), uri);
            AnalyticsManager.log("Item opened in web view");
        }
    }

    /**
     * Opens the item in browser.
     */
    public static void readArticle(Context context, RelatedItems relatedItem) {
        // Same choice as the uri overload, but the whole item is handed to
        // CustomTabActivityHelper. Neither overload marks the item read.
        boolean shouldUseExternalBrowser = SharedPreference.readBoolean("externalBrowserEnabled", false);
        if (shouldUseExternalBrowser) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(relatedItem.getUri())));
        } else {
            CustomTabActivityHelper.readArticle(((Activity) context),
                    relatedItem);
            AnalyticsManager.log("Item opened in web view");
        }
    }

    /**
     * Only builds the intent; the caller must start it. The extras carry the cluster id, the shown
     * item's id and the video flag, and the analytics tap is logged when the intent is built.
     */
    public static Intent goToMoreCoverage(Context context, boolean isMoreCoverageVideoView, Clusters clusters) {
        Intent intent = new Intent(context, CoverageVideoFeedActivity.class);
        intent.putExtra("bundle_cluster_id", clusters.getId());
        intent.putExtra("bundle_rel_item_id", clusters.getShowedItem().getItemID());

        if (isMoreCoverageVideoView) {
            AnalyticsManager.log("User tapped on the videos button");
        } else {
            AnalyticsManager.log("User tapped on more coverage");
        }
        intent.putExtra("bundle_key_is_video", isMoreCoverageVideoView);
        return intent;
    }

    /**
     * The analytics event is logged even when videoUrl is null; in that case no player is started.
     */
    public static void playVideo(Context context, String videoUrl) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        AnalyticsManager.log("Video item opened");

        if (videoUrl != null) {
            intent.putExtra("VIDEO_URL", videoUrl);
            context.startActivity(intent);
        }
    }

    /**
     * Marks the item, and its cluster if needed, as read. A null item or a null cluster is
     * recorded in the Crashlytics log, and the method returns without changing anything.
     */
    public static void markArticleAsRead(Context context, RelatedItems relatedItem) {
        if (relatedItem == null) {
            FirebaseCrashlytics.getInstance().log("relatedItem is null while marking article as read");
            return;
        }
        if (relatedItem.clusters == null) {
            FirebaseCrashlytics.getInstance().log("cluster is null while marking article as read");
            return;
        }

        final Clusters associatedCluster = relatedItem.clusters;
        long clusterId = associatedCluster.getClusterID();

        // The cluster is written to the database only on its first transition to read, so repeated
        // calls cost no extra cluster writes.
        if (!associatedCluster.isClusterRead()) {
            associatedCluster.setClusterRead(true);
            ClusterDBAdapter.getInstance(context).updateCluster(clusterId);
        }
        // The item is still processed when the cluster was already read, because other items in a
        // read cluster can be unread.
        updateRelatedItem(context, clusterId, relatedItem);
    }

    /**
     * The first time an item is read, it sets the flag, saves the item, reports it to the server
     * and records an ItemMetadata row with the current locale. Once isSourceRead() is true, later
     * calls do nothing, so the server report is sent at most once per item state.
     */
    private static void updateRelatedItem(Context context, long clusterId, RelatedItems relatedItem) {
        if (relatedItem == null) {
            FirebaseCrashlytics.getInstance().log("relatedItem is null with cluster id "
                    + clusterId);
            return;
        }
        if (!relatedItem.isSourceRead()) {
            relatedItem.setSourceRead(true);
            RelatedItemDBAdapter.getInstance(context).updateRelatedItem(relatedItem);
            notifyItemWasReadToServer(context, relatedItem.getUri(), relatedItem.itemID);
            ItemMetadata itemMetadata = new ItemMetadata();
            itemMetadata.setClusterID(clusterId);
            itemMetadata.setItemId(relatedItem.getItemID());
            itemMetadata.setRead(true);
            // The existing read-later flag is copied into the metadata, so recording a read does
            // not clear a saved state.
            itemMetadata.setReadLater(relatedItem.isReadLater());
            // send the locale with the data
            String currentLang = LocaleManager.getInstance().getCurrentLocale().getLang();
            itemMetadata.setLocale(currentLang);
            ItemMetaDataDbAdapter.getInstance(context).addReadItem(itemMetadata, false);
        }
    }

    /**
     * Saves an item for later without touching its cluster and without analytics. The metadata
     * carries no cluster id and no read flag, and listeners are told through the local
     * EVENT_READ_ITEM_CHANGED broadcast keyed by itemID.
     */
    public static void saveReadLater(Context context, RelatedItems relatedItems) {
        ItemMetadata itemMetadata = new ItemMetadata();

        itemMetadata.setItemId(relatedItems.getItemID());
        String currentLang = LocaleManager.getInstance().getCurrentLocale().getLang();
        itemMetadata.setLocale(currentLang);
        itemMetadata.setReadLater(true);
        relatedItems.setReadLater(true);
        RelatedItemDBAdapter.getInstance(context).updateRelatedItem(relatedItems);

        ItemMetaDataDbAdapter.getInstance(context).addReadItem(itemMetadata, true);
        // Broadcast that the item's read state changed
        Intent intent = new Intent("EVENT_READ_ITEM_CHANGED");
        intent.putExtra("itemID", relatedItems.itemID);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                intent);
    }

    /**
     * Toggles read-later from a list screen: true for isReadLaterView means the item is being
     * removed from the saved list, false means it is being saved. relatedItem.clusters must be
     * non-null, because its id is read immediately.
     */
    public static void saveReadLater(Context context, boolean isReadLaterView, RelatedItems relatedItem) {
        ItemMetadata itemMetadata = new ItemMetadata();

        final Clusters clusters = relatedItem.clusters;
        itemMetadata.setClusterID(clusters.clusterID);
        itemMetadata.setItemId(relatedItem.getItemID());
        itemMetadata.setRead(false);
        String currentLang = LocaleManager.getInstance().getCurrentLocale().getLang();
        itemMetadata.setLocale(currentLang);

        if (isReadLaterView) {
            itemMetadata.setReadLater(false);
            // The item's flag is cleared before readLaterCount() is asked, so the cluster's own
            // flag is cleared only once the count reaches 0.
            relatedItem.setReadLater(false);
            LogUtils.LOGI(TAG, "Number of read later items " + clusters.readLaterCount());
            if (clusters.readLaterCount() == 0) {
                clusters.setReadLater(false);
            }
        } else {
            // Saving always marks the cluster as read-later too and logs the item's source and the
            // cluster's topic.
            relatedItem.setReadLater(true);
            itemMetadata.setReadLater(true);
            clusters.setReadLater(true);

            AnalyticsManager.log("Used saved an item",
                    EventParameter.from("Source", relatedItem.associatedSource), EventParameter.from("Primary topic of item", clusters.getTopicName()));
        }

        // The order is item, cluster, metadata, then the broadcast, so receivers that reload from
        // the database see the new state.
        RelatedItemDBAdapter.getInstance(context).updateRelatedItem(relatedItem);
        ClusterDBAdapter.getInstance(context).updateCluster(relatedItem.clusters);
        ItemMetaDataDbAdapter.getInstance(context).addReadItem(itemMetadata, true);
        // Broadcast that the item's read state changed
        Intent intent = new Intent("EVENT_READ_ITEM_CHANGED");
        intent.putExtra("itemID", relatedItem.itemID);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                intent);
    }

    /**
     * Returns the versionCode. The GCM helpers compare it with the stored "registered_app_ver". A
     * missing own package is turned into a RuntimeException.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Same lookup as getAppVersion, returning the human-readable versionName.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Gets the last index of the selected id, or 0 if it is not found.
     */
    public static int getIndex(int selectedId, int[] ids) {
        // Every match overwrites index, so the last one wins: ids {5, 7, 5} with 5 give 2. A
        // missing id gives 0, which cannot be told apart from a match at position 0.
        int index = 0;
        for (int i = 0; i < ids.length; i++) {
            if (selectedId == ids[i]) {
                index = i;
            }

        }
        return index;
    }

    /**
     * Gets the registered GCM device id.
     */
    public static String getRegistrationId(Context context) {
        // An empty stored id means the device is not registered, and "" is returned.
        String registrationId = SharedPreference.readString("gcm_reg_id", "");
        if (registrationId.isEmpty()) {
            LogUtils.LOGI("GCM", "Registration not found.");
            return "";
        }
        // A registration stored by another app version is treated as missing
        int registeredVersion = SharedPreference.readInteger("registered_app_ver", Integer.MIN_VALUE);
        // The stored version defaults to Integer.MIN_VALUE, so a registration saved without a
        // version is also treated as missing.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            LogUtils.LOGI("GCM", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Gets the last index of the selected id, or 0 if it is not found.
     */
    public static int getIndex(long selectedId, long[] ids) {
        // Same last-match rule as the int overload. startItemViewActivity relies on it to find the
        // item's position in the id array.
        int index = 0;
        for (int i = 0; i < ids.length; i++) {
            if (selectedId == ids[i]) {
                index = i;
            }

        }
        return index;
    }


    /**
     * Builds a path from the topic names: they are sorted ignoring case, each is encoded with
     * UrlEncoder, and they are joined by "/". ["sports", "Business"] gives "Business/sports", so
     * the same topic set in any order gives the same path. An empty list gives "".
     */
    public static String getMyTopicUrl(List<Topic> selectedTopics) {
        List<String> topicsURLEncoded = new ArrayList<String>();
        for (Topic topic : selectedTopics) {
            topicsURLEncoded.add(topic.getTopicName());
        }

        Collections.sort(topicsURLEncoded, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });

        String urlFromTopics = "";
        int size = topicsURLEncoded.size();
        for (int i = 0; i < size; i++) {
            String topic = topicsURLEncoded.get(i);
            urlFromTopics += UrlEncoder.encode(topic);
            if (i < size - 1) {
                urlFromTopics += "/";
            }
        }
        return urlFromTopics;
    }

    /**
     * Wraps s in U+200F (right-to-left mark) and U+202C (pop directional formatting);
     * getSourcesString inlines the same pair.
     */
    public static String toRTL(String s) {
        return "\u200F" + s + "\u202C";
    }

    /**
     * Direction is fixed by which app is running (the Hebrew app or not), not by the device
     * locale.
     */
    public static boolean isRTL() {
        return ElnoVikApplication.isHebrewApp();
    }

    /**
     * Activity.isDestroyed exists only from API 17, so older devices always report false.
     */
    public static boolean isActivityDestroyed(Activity activity) {
        return Build.VERSION.SDK_INT >= 17 ? activity.isDestroyed() : false;
    }

    /**
     * Collects item ids in the same order as the cluster's items. A null cluster or item list
     * gives Collections.emptyList(), which callers must not modify.
     */
    public static List<Long> generateItemsIds(Clusters cluster) {
        if (cluster == null || cluster.getRelatedItems() == null)
            return Collections.emptyList();

        final List<RelatedItems> items = cluster.getRelatedItems();
        final List<Long> ids = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            final RelatedItems item = items.get(i);
            ids.add(item.itemID);
        }

        return ids;
    }

    /**
     * The result holds all of a followed by all of b; a null array throws NullPointerException.
     */
    public static long[] concatArrays(long[] a, long[] b) {
        long[] r = new long[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @NonNull
    public static Intent generateUserProfileIntent(@NonNull Context context, @NonNull SoapboxEntry entry) {
        // Uses the entry's author network id as the profile username.
        return generateUserProfileIntent(context, entry.authorNetworkID, entry.authorNetwork, entry.displayName);
    }

    @NonNull
    public static Intent generateUserProfileIntent(@NonNull Context context, @NonNull Comment comment) {
        // Same as the soapbox overload, using the comment's author fields.
        return generateUserProfileIntent(context, comment.getAuthorNetworkID(), comment.getAuthorNetwork(), comment.getDisplayName());
    }

    /**
     * The "User profile opened" event is logged with From=Comments when the intent is built, even
     * if the caller never starts it.
     */
    public static Intent generateUserProfileIntent(Context context, String username, String networkName, String displayName) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra("bundle_username", username);
        intent.putExtra("bundle_network_name", networkName);
        intent.putExtra("bundle_display_name", displayName);
        boolean isSelf = CommentsManager.isCurrentUser(username);
        AnalyticsManager.log("User profile opened", EventParameter.from("From", "Comments"), EventParameter.from("Self", isSelf));

        return intent;
    }

    /**
     * Opens the current user's own profile only when the profile tutorial was already seen and the
     * user is logged in. Otherwise the tutorial is marked seen and the create-profile screen is
     * returned, so a logged-in user's first call still gets the create screen and the next call
     * gets the profile.
     */
    public static Intent generateUserProfileIntent(Activity activity) {
        boolean isLoggedIn = CommentsManager.isLoggedIn();
        CommentsManager.getInstance(activity);
        CommentsManager.isLoggedInAnonymously();
        Intent intent;
        boolean userProfileTutorialSeen = SharedPreference.readBoolean("seen_up_tut", false);

        // logged in as me or open on the up screen
        if (userProfileTutorialSeen && isLoggedIn) {
            intent = new Intent(activity, UserProfileActivity.class);
            intent.putExtra("bundle_display_name", CommentsManager.getCurrentDisplayName());
            intent.putExtra("bundle_username", CommentsManager.getUserName());
            intent.putExtra("bundle_network_name", CommentsManager.getNetworkName());
            intent.putExtra("bundle_server_key", CommentsManager.getServerKey());
            boolean isSelf = CommentsManager.isCurrentUser(CommentsManager.getUserName());
            AnalyticsManager.log("User profile opened", EventParameter.from("From", "Summary"), EventParameter.from("Self", isSelf));
        } else {
            // The seen flag is written before the caller starts the intent, so it stays set even
            // if the screen is never shown.
            SharedPreference.writeBoolean("seen_up_tut", true);
            intent = new Intent(activity, CreateUserProfileActivity.class);
        }
        return intent;
    }

    /**
     * Returns Settings.Secure.ANDROID_ID for this device and user.
     */
    public static String getAndroidUniqueID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Removes every occurrence of " News" from the app name, e.g. "World News" becomes "World".
     */
    public static String getShortAppName(Context context) {
        String appShortName = context.getResources().getString(R.string.app_name);
        appShortName = appShortName.replace(" News", "");
        return appShortName;
    }

    /**
     * Sets equal left and right padding and keeps the current top and bottom values.
     */
    public static void setSidePadding(View view, int padding) {
        view.setPadding(padding, view.getPaddingTop(), padding, view.getPaddingBottom());
    }

    /**
     * Get app's store page
     *
     * @return the store page url for the app
     */
    public static String getAppURL(Context context) {
        // The package name fills the positional %1$s placeholder in the store page pattern.
        final String format = "https://market.android.com/details?id=%1$s";
        return String.format(format, context.getPackageName());
    }

    /**
     * Prefers the URL from the app config and falls back to the stored "IOS_CONFIG_LADNING_PAGE"
     * preference, then to "". The application context must be a ElnoVikApplication or the cast
     * throws.
     */
    public static CharSequence getLandingPage(Context context) {
        String writeVal = "";
        ElnoVikApplication app = (ElnoVikApplication) context.getApplicationContext();

        writeVal = app.getAppConfig().getAppURL();

        if (TextUtils.isEmpty(writeVal)) {
            writeVal = SharedPreference.readString("IOS_CONFIG_LADNING_PAGE", "");
        }

        return writeVal;
    }

    /**
     * Reads the whole asset into a buffer sized from available() with a single read and decodes it
     * as UTF-8. Any IOException returns null, so callers must check for null.
     */
    public static String loadFromAsset(Context context, String file) {
        String json = null;
        try {

            InputStream is = context.getAssets().open(file);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Always writes to the same cache file, images/shared_image.png, replacing the previous image.
     * The PNG quality value has no effect because PNG is lossless. Failures are only printed, and
     * the caller gets no signal.
     */
    public static void saveBitmapToInternalCache(Context context, Bitmap imageBitmap) {
        try {
            File cachePath = new File(context.getCacheDir(), "images");
            cachePath.mkdirs();

            FileOutputStream stream = new FileOutputStream(cachePath + "/shared_image.png");// overwrites this image every time
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the app name into a tag: "My App" becomes "#my_app". toLowerCase uses the default
     * locale.
     */
    public static String getAppNameHashTag(Context context) {
        return "#" + context.getString(R.string.app_name).toLowerCase().replace(" ", "_");
    }

    public static Uri ResourceToUri(Context context, int resID) {

        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getResources().getResourcePackageName(resID) + '/' +
                context.getResources().getResourceTypeName(resID) + '/' +
                context.getResources().getResourceEntryName(resID));
    }


    /**
     * Checks run in a fixed order, and the first failure decides: Play services must be available,
     * the user must be logged in normally or silently, and then a re-registration is needed only
     * after a version change or a stored invalid device hash.
     */
    public static boolean shouldRegisterForGCM(Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            LogUtils.LOGI("GCM", "Should not register for GCM ");
            return false;
        }
        boolean userLoggedInSilently = CommentsManager.isLoggedIn() || CommentsManager.isLoggedInSilently();
        if (!userLoggedInSilently) {
            return false;
        }


        final int currentVersion = getAppVersion(context);

        // Unlike getRegistrationId, a missing stored version defaults to the current version, so
        // it alone does not trigger re-registration.
        if (currentVersion != SharedPreference.readInteger("registered_app_ver", currentVersion)) {
            LogUtils.LOGI("GCM", "New app version detected, re-registering for gcm");
            return true;
        }

        // The default -2 keeps a missing value from matching; only an explicitly stored -1 forces
        // re-registration.
        if (SharedPreference.readLong("dev_hash", -2L) == -1L) {
            LogUtils.LOGI("GCM", "Invalid deviceHash, re-registering for gcm");
            return true;
        }

        LogUtils.LOGI("GCM", "Already registered with a register id (regid)");
        return false;
    }

    /**
     * Routes a tap on an item. Video items (photo type 4) are marked read and played. With
     * skip-to-site enabled and non-proprietary content, the page opens directly without being
     * marked read. Everything else is marked read, then opens either in a custom tab or in
     * ItemViewActivity.
     */
    public static void onRelatedItemClicked(Context context, RelatedItems relatedItems, Clusters cluster, long[] itemIds, boolean isCluster) {
        RelatedItems relatedItem = relatedItems;

        // photo type 4 marks a video item
        if (relatedItems.getPhoto().getType() == 4) {
            String videoUrl = relatedItems.getUri();
            markArticleAsRead(context, relatedItem);
            playVideo(context, videoUrl);
        } else {
            boolean isSkipToSiteEnabled =
                    SharedPreference.readBoolean("skipToSiteEnabled", false);
            final boolean canUseSkipToSite = isSkipToSiteEnabled && !relatedItems.proprietaryContent;
            if (canUseSkipToSite) {
                readArticle(context, relatedItem);
            } else {
                markArticleAsRead(context, relatedItem);
                boolean shouldNavigateToUrl = shouldNavigateToUrl(relatedItems);
                if (shouldNavigateToUrl) {
                    CustomTabActivityHelper.readArticle(((Activity) context),
                            relatedItem);
                } else {
                    startItemViewActivity(context, relatedItem, -1L, itemIds, isCluster);
                }
            }
        }

    }

    /**
     * True for saved items published at least 30 days ago: a saved item 45 days old opens its URL,
     * while an unsaved one of any age does not.
     */
    private static boolean shouldNavigateToUrl(RelatedItems relatedItems) {
        boolean shouldNavigateToUrl = relatedItems.isReadLater()
                && DateTimeUtil.daysSince(relatedItems.publicationDate) >= 30.0;
        return shouldNavigateToUrl;
    }

    /**
     * A commentId of -1 adds no comment extra. The position comes from getIndex, so an item
     * missing from the array opens at position 0. The context must be an Activity, and the result
     * comes back with request code 4.
     */
    public static void startItemViewActivity(Context context, RelatedItems relatedItem, long commentId, long[] relatedItems, boolean showingCluster) {
        Intent intent = new Intent(context, ItemViewActivity.class);

        if (commentId != -1L) {
            intent.putExtra("bundle_comment_id", commentId);
        }
        intent.putExtra("bundle_key_id", relatedItems);
        intent.putExtra("bundle_index", getIndex(relatedItem.getItemID(), relatedItems));
        intent.putExtra("bundle_rel_item_id", relatedItem.getItemID());
        intent.putExtra("bundle_showing_cluster", showingCluster);
        ((Activity) context).startActivityForResult(intent, Constants.ITEMVIEW_REQ_CODE);
    }

    /**
     * Checks whether the view type is in Constants.adViewTypes; the int is boxed for the lookup.
     */
    public static boolean isAdType(int itemViewType) {
        return Constants.adViewTypes.contains(itemViewType);
    }

    /**
     * Applies the same rule as the soapbox name span: a reader badge or the current user's own
     * post opens the profile, anything else shows the no-profile dialog.
     */
    public static void handleAvatarClick(Context context, SoapboxEntry entry) {
        if (!UserProfileManager.isSupported()) {
            return;
        }

        final boolean commenterHasProfile = UserProfileManager.hasBadgeOfType(entry.badges, Badge.TYPE_READER);
        final boolean isMyComment = CommentsManager.isCurrentUser(entry.authorNetworkID);

        if (!commenterHasProfile && !isMyComment) {
            new AlertDialog.Builder(context)
                    .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setMessage(R.string.no_profile).show();
        } else {
            context.startActivity(generateUserProfileIntent(context, entry));
        }
    }


    /**
     * A null list gives an empty array. A null element throws NullPointerException when it is
     * unboxed.
     */
    public static long[] listToPrimitive(final List<Long> longList) {
        if (longList == null) {
            return new long[0];
        }

        final long[] longArray = new long[longList.size()];
        for (int i = 0; i < longList.size(); i++) {
            longArray[i] = longList.get(i);
        }

        return longArray;
    }

    /**
     * Maps the two known installer package names to labels. Any other installer, a null installer,
     * or an exception gives "".
     */
    public static String getInstallerName(Context context) {
        try {
            final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

            if ("com.android.vending".equals(installer)) {
                return "PlayStore";
            }

            if ("com.amazon.venezia".equals(installer)) {
                return "Amazon Appstore";
            }
        } catch (Exception ignore) {

        }

        return "";
    }

    /**
     * Strips leading and trailing Character.isWhitespace characters without copying into a String,
     * so a Spanned input keeps its spans through subSequence. "  ab " gives "ab", and
     * all-whitespace input gives an empty sequence.
     */
    public static CharSequence trim(CharSequence s) {
        int start = 0;
        int end = s.length();
        while (start < end && Character.isWhitespace(s.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.subSequence(start, end);
    }

    /**
     * Prefers the SIM country, then the network country on non-CDMA phones, accepting only
     * two-letter codes lowercased with Locale.US. Any other case or exception gives "Unknown".
     */
    public static String getUserCountryCode(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }

        return "Unknown";
    }

    /**
     * HttpUrl.parse returns null for anything that is not a valid http or https URL, and
     * newBuilder then throws. The parameter is added, and encoded by the builder, only when both
     * name and value are non-empty; the output is OkHttp's normalized form of the URL.
     */
    public static String addURLParameter(String url, String paramName, String value) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        final HttpUrl.Builder builder = httpUrl.newBuilder();

        if (!TextUtils.isEmpty(paramName) && !TextUtils.isEmpty(value)) {
            builder.addQueryParameter(paramName, value);
        }

        return builder.build().toString();
    }

    /**
     * Any failure while querying the sensor service is treated as having no gyroscope.
     */
    public static boolean hasGyroscope(Context context) {
        boolean hasGyroscope = false;
        try {
            SensorManager sensorManager = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
            Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            hasGyroscope = gyroscope != null;
        } catch (Exception e) {
        }

        return hasGyroscope;
    }

    /**
     * Finds every URL in the text with Patterns.WEB_URL and keeps those whose match ends in a
     * lowercase image extension. ".PNG", or an extension followed by a query string, is dropped,
     * so "a.com/x.jpg?w=1" is not kept.
     */
    public static List<String> extractAllImages(String html) {
        if (TextUtils.isEmpty(html)) {
            return Collections.emptyList();
        }

        List<String> imgList = new ArrayList<>();
        Matcher m = Patterns.WEB_URL.matcher(html);
        while (m.find()) {
            String url = m.group();

            // keep only URLs ending with an image extension
            if (url.matches(".*\\.(jpeg|jpg|gif|png)$")) {
                imgList.add(url);
            }
        }

        return imgList;
    }

    /**
     * Returns a new default-configured Gson on every call.
     */
    public static Gson getGson() {
        return new Gson();
    }

    /**
     * Returns the "v" query value. An unparsable URL throws inside the try, is logged, and gives
     * "". A valid URL without "v" gives null, because queryParameter returns null then.
     */
    public static String extractYoutubeVideoID(String url) {
        String videoId = "";

        try {
            final HttpUrl httpUrl = HttpUrl.parse(url);
            videoId = httpUrl.queryParameter("v");
        } catch (Exception e) {
            LogUtils.LOGIP(TAG, "Could not extract youtube id for %s : %s", url, e.getMessage());
        }

        return videoId;
    }


    /**
     * Form-encodes the value's string form, so a space becomes "+". UTF-8 is always available, so
     * the catch branch just returns the raw text; a null param throws NullPointerException.
     */
    public static String encodeParam(Object param) {
        try {
            return URLEncoder.encode(param.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            return param.toString();
        }
    }

    /**
     * Null or empty input gives a one-element array holding "", not an empty array; otherwise each
     * element is encoded in order and the length is kept.
     */
    public static String[] encodeParams(Object[] params) {
        if (params == null || params.length == 0) {
            return new String[]{""};
        }

        final String[] encodedParams = new String[params.length];

        for (int i = 0; i < params.length; i++) {
            encodedParams[i] = encodeParam(params[i]);
        }

        return encodedParams;
    }


    /**
     * No arguments, or a null array, gives false. Any null or "" argument gives true, so
     * isAnyEmpty("a", "") is true.
     */
    public static boolean isAnyEmpty(String... params) {
        if (params == null) {
            return false;
        }

        if (params.length == 0) {
            return false;
        }

        for (String param : params) {
            if (TextUtils.isEmpty(param)) {
                return true;
            }
        }

        return false;
    }


}
