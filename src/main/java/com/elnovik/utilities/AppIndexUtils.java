/*
 * Reports the start and end of a user's view of an item to the Google Play services App Indexing
 * API, and builds the item's web URI. Both reporting methods build the same view Action from the
 * item's title, its web URI and a matching android-app URI made from the package name, app name
 * and item id. Each then blocks on await for the status, so calls belong on a background thread. A
 * call is skipped with a warning when the item or client is null or the client is disconnected.
 * indexEnd sends the same Action values as indexStart for the same item.
 */
package com.elnovik.utilities;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.RelatedItems;

public class AppIndexUtils {
    /**
     * Built once when the class loads, from the app name at that time; every web URI here appends
     * the item id as a path segment, so id 42 ends in item/42.
     */
    private static Uri BASE_URL = Uri.parse(String.format("http://go.portal.example/%1$s/item",
            ElnoVikApplication.getAppName()));

    public static void indexStart(GoogleApiClient client, RelatedItems items) {
        if(null != items && null != client && client.isConnected()) {
            Action viewAction = Action.newAction(Action.TYPE_VIEW, items.getTitle(), BASE_URL.buildUpon()
                    .appendPath(String.valueOf(items.getItemID())).build(),
                    Uri.parse(String.format("android-app://%1$s/http/go.portal.example/%2$s/item/%3$d",
                            client.getContext().getPackageName(),
                            ElnoVikApplication.getAppName(),items.getItemID())));
            PendingResult<Status> result = AppIndex.AppIndexApi.start(client,viewAction);
            // Blocks until the API answers; the outcome is only logged, never returned to the
            // caller.
            Status status = result.await();
            if(status.isSuccess()) {
                Log.d("AppIndex", "App Indexing API: Indexed recipe " + items.getTitle() + " view successfully.");
            }else {
                Log.e("AppIndex", "App Indexing API: There was an error indexing the recipe view.");
            }
        }else LogUtils.LOGW("AppIndex","Can not call indexStart");
    }

    public static void indexEnd(GoogleApiClient client, RelatedItems items) {
        if(null != items && null != client && client.isConnected()) {
            Action viewAction = Action.newAction(Action.TYPE_VIEW, items.getTitle(), BASE_URL.buildUpon()
                            .appendPath(String.valueOf(items.getItemID())).build(),
                    Uri.parse(String.format("android-app://%1$s/http/go.portal.example/%2$s/item/%3$d",
                            client.getContext().getPackageName(),
                            ElnoVikApplication.getAppName(),items.getItemID())));
            PendingResult<Status> result = AppIndex.AppIndexApi.end(client,viewAction);
            Status status = result.await();
            if(status.isSuccess()) {
                Log.d("AppIndex", "App Indexing API: Indexed recipe " + items.getTitle() + " view end successfully.");
            }else {
                Log.e("AppIndex", "App Indexing API: There was an error indexing the recipe view.");
            }
        }else LogUtils.LOGW("AppIndex","Can not call indexEnd");
    }

    /**
     * Gives the same web URI used in the Actions above, without needing a client.
     */
    public static Uri getUri(long itemID) {
        return BASE_URL
                .buildUpon()
                .appendPath(String.valueOf(itemID)).build();
    }
}
