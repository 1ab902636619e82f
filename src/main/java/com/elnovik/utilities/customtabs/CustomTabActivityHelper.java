/*
 * Sends the user to an article, either in a custom tab of the browser that CustomTabsClient picks
 * or, when it picks none, in WebViewActivity with the title, URI and source as extras. The static
 * readArticle methods need no instance. An instance binds separately to that browser's custom tabs
 * service, and its session, set once the service connects, backs mayLaunchUrl. Call
 * bindCustomTabsService before expecting mayLaunchUrl to return true, and unbind on the activity
 * that bound.
 */
package com.elnovik.utilities.customtabs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;

import com.elnovik.R;
import com.elnovik.WebViewActivity;
import com.elnovik.model.RelatedItems;

import java.util.List;

/**
 * Opens articles in a custom tab of the user's browser, or in WebViewActivity when no browser
 * offers custom tabs. An instance bound to an activity keeps a session, so a page the user is
 * likely to open can be warmed up.
 */
public class CustomTabActivityHelper {

    /**
     * Non-null from bind until unbind, so it also marks the helper as bound and makes a second
     * bind call do nothing.
     */
    private CustomTabsServiceConnection connection;
    /**
     * Set only when the service reports a connection, so it stays null for some time after bind
     * returns.
     */
    private CustomTabsSession session;

    public static void readArticle(Activity activity, RelatedItems item) {
        open(activity, item.getUri(), item.getTitle(), item.getAssociatedSource());
    }

    public static void readArticle(Activity activity, String uri) {
        // Without an item there is no title or source, so the WebView fallback receives null for
        // both extras.
        open(activity, uri, null, null);
    }

    private static void open(Activity activity, String uri, String title, String source) {
        // Null means no installed browser offers custom tabs; bindCustomTabsService repeats the
        // same lookup.
        String browser = CustomTabsClient.getPackageName(activity, null);
        if (browser == null) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("uri", uri);
            intent.putExtra("associatedSource", source);
            activity.startActivity(intent);
            return;
        }
        CustomTabsIntent tab = new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(activity, R.color.primary))
                .setShowTitle(true)
                .build();
        // Pinning the package makes the browser found above handle the tab rather than leaving the
        // choice to the system.
        tab.intent.setPackage(browser);
        tab.launchUrl(activity, Uri.parse(uri));
    }

    public void bindCustomTabsService(Activity activity) {
        String browser = CustomTabsClient.getPackageName(activity, null);
        if (connection != null || browser == null) {
            return;
        }
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // Warm-up and a session are requested as soon as the connection exists; the
                // session stays null if newSession returns null.
                client.warmup(0L);
                session = client.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the session makes mayLaunchUrl return false until the service connects
                // again.
                session = null;
            }
        };
        CustomTabsClient.bindCustomTabsService(activity, browser, connection);
    }

    public void unbindCustomTabsService(Activity activity) {
        if (connection != null) {
            activity.unbindService(connection);
            // Clearing both fields lets a later bind start a fresh connection.
            connection = null;
            session = null;
        }
    }

    /**
     * Tells the browser the page may open soon; false while no service is connected.
     */
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        return session != null && session.mayLaunchUrl(uri, extras, otherLikelyBundles);
    }
}
