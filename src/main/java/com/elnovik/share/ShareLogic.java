/*
 * Builds Android share-sheet intents for the app itself or for a single item. Message text comes
 * from format strings in the app config, with the item title and URL as a fallback. The public
 * entry points build an e-mail style message and a separate message for com.twitter.android.
 * getIntent then finds every activity that accepts a plain-text ACTION_SEND, makes one targeted
 * intent per activity with a fixed group of packages placed first, and wraps them in a chooser.
 * The item methods need the four-argument constructor; the context-only constructor leaves uri and
 * title null and itemId zero.
 */
package com.elnovik.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.utilities.AppIndexUtils;
import com.elnovik.utilities.CommonUtilities;

import java.util.ArrayList;
import java.util.List;

public final class ShareLogic {

    /**
     * Returned by getURL only when the locale is multi-language and foreign; otherwise the link is
     * built from itemId.
     */
    private String uri;
    private String title;
    private long itemId;
    private Context context;
    private ElnovikConfig config;

    public ShareLogic(Context context, String uri, String title, long itemId) {
        this.context = context;
        this.uri = uri;
        this.title = title;
        this.itemId = itemId;
        config = ElnoVikApplication.getinstance().config;
    }

    public ShareLogic(Context context) {
        this.context = context;
        this.config = ElnoVikApplication.getinstance().config;
    }

    private String getString(int id, Object... params) {
        return context.getString(id, params);
    }

    /**
     * Unlike the other builders, this has no placeholder substitution and no empty-format
     * fallback: the format is appended as-is, then two newline-space pairs, then the landing page.
     */
    private String getTwitterShareAppMessage() {
        StringBuilder twitter = new StringBuilder();
        twitter.append(config.getAppConfig()
                .getTwitterAppShareMessageFormat())
                .append("\n ")
                .append("\n ")
                .append(CommonUtilities.getLandingPage(context));
        return twitter.toString();
    }

    private String getAppShareMessage() {
        String format = config.getAppConfig().getEmailAppShareMessageFormat();

        if (!TextUtils.isEmpty(format)) {
            try {
                // Example: the format "Try it: {appURL}" becomes "Try it: " followed by the
                // landing page. If the format is empty or replace throws, only the landing page is
                // returned.
                return format.replace("{appURL}", CommonUtilities.getLandingPage(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return CommonUtilities.getLandingPage(context).toString();
    }

    private String getTwitterItemShareMessage() {
        String format = config.getAppConfig().getTwitterShareMessageFormat();

        if (!TextUtils.isEmpty(format)) {
            try {
                // Example: the format "Reading {itemTitle}" with the title "News" gives "Reading
                // News", a newline, and the item URL. If replace throws, for instance on a null
                // title, control falls through to the title-space-URL fallback.
                return format.replace("{itemTitle}", title).concat("\n").concat(getURL(itemId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return title + " " + getURL(itemId);
    }

    private String getURL(long itemId) {
        LocaleManager manager = LocaleManager.getInstance();
        // A foreign language in a multi-language setup uses the uri passed to the constructor,
        // because the index URI is built only from itemId.
        if (manager.isMultiLanguage() && manager.isForeignLanguage()) {
            return uri;
        }
        return AppIndexUtils.getUri(itemId).toString();
    }

    private String getShareItemMessage() {
        String format = config.getAppConfig().getDefaultShareFormat();

        if (!TextUtils.isEmpty(format)) {
            try {
                // Only "<app>" is substituted, so the title appears only in the fallback, never in
                // a configured format.
                return format.replace("<app>", context.getString(R.string.app_name))
                        .concat("\n").concat(getURL(itemId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return title + " " + getURL(itemId);
    }

    public void showShareAppList() {
        // No analytics params are passed, so getIntent logs nothing and sends no request, and the
        // item fields are never read; this path works with the context-only constructor.
        share(getString(R.string.app_name), getAppShareMessage(), getTwitterShareAppMessage());
    }

    /**
     * Show list of social share apps
     *
     * @param params passes analytics params
     */
    public void share(EventParameter... params) {
        String emailMessage = getShareItemMessage();
        String twitterMessage = getTwitterItemShareMessage();
        share(title, emailMessage, twitterMessage, params);
    }

    public Intent getShareItemIntent(boolean isOutOfSession, EventParameter... params) {
        String emailMessage = getShareItemMessage();
        String twitterMessage = getTwitterItemShareMessage();
        return getIntent(title, emailMessage, twitterMessage, params, isOutOfSession);
    }

    public Intent getShareItemIntent(EventParameter... params) {
        return getShareItemIntent(false, params);
    }

    /**
     * startActivity can take a non-activity context because getIntent adds FLAG_ACTIVITY_NEW_TASK
     * to the chooser.
     */
    public void share(String subject, String emailMessage, String twitterMessage, EventParameter... params) {
        Intent intent = getIntent(subject, emailMessage, twitterMessage, params, false);
        context.startActivity(intent);
    }

    public Intent getIntent(String subject, String emailMessage, String twitterMessage, EventParameter[] params, boolean isOutOfSession) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Logging and the async request to the item's index URI happen only when at least one
        // param is given; an itemId of zero skips the request but still logs.
        if (params != null && params.length > 0) {
            if (itemId != 0) {
                new HTTPSConnection(context).putAsync(AppIndexUtils.getUri(itemId).toString());
            }
            if (isOutOfSession) {
                AnalyticsManager.logOutOfSession("User shared an item", params);
            } else {
                AnalyticsManager.log("User shared an item", params);
            }
        }

        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> resInfo = manager.queryIntentActivities(shareIntent, 0);

        List<Intent> targetedShareIntents = new ArrayList<>();

        for (ResolveInfo info : resInfo) {
            String packageName = info.activityInfo.packageName;
            Intent targetedShare = new Intent(Intent.ACTION_SEND);
            targetedShare.setComponent(new ComponentName(packageName, info.activityInfo.name));

            boolean importantApp = isImportantApp(packageName);

            targetedShare.setType("text/plain");
            targetedShare.putExtra(Intent.EXTRA_SUBJECT, subject);
            // Only this exact package gets twitterMessage; every other target, including the other
            // important apps, gets emailMessage.
            if (TextUtils.equals(packageName, "com.twitter.android")) {
                targetedShare.putExtra(Intent.EXTRA_TEXT, twitterMessage);
            } else {
                targetedShare.putExtra(Intent.EXTRA_TEXT, emailMessage);
            }

            targetedShare.setPackage(packageName);

            if (importantApp) {
                // Each important app is inserted at index 0, so these apps end up ahead of the
                // rest in reverse order of resolution.
                targetedShareIntents.add(0, targetedShare);
            } else {
                targetedShareIntents.add(targetedShare);
            }
        }

        // Create chooser to display other apps
        Intent firstTarget = targetedShareIntents.isEmpty() ? shareIntent : targetedShareIntents.remove(0);
        // The first list entry becomes the chooser's main target and is removed so it is not
        // listed twice; the remaining entries go in EXTRA_INITIAL_INTENTS. If no activity
        // resolved, the generic shareIntent is the target.
        Intent chooserIntent = Intent.createChooser(firstTarget, getString(R.string.share_article_with));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooserIntent;
    }

    private boolean isImportantApp(String packageName) {
        return (!TextUtils.isEmpty(packageName) && packageName.equals("com.twitter.android"))
                || packageName.equals("com.facebook.katana")
                || packageName.equals("com.facebook.orca")
                || packageName.equals("com.whatsapp")
                || packageName.equals("com.google.android.apps.inbox")
                || packageName.equals("com.google.android.gm");
    }
}
