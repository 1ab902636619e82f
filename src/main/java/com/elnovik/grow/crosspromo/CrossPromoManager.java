/*
 * Fetches a list of apps to cross-promote from a locale-dependent URL and keeps only those whose
 * Google Play page yields an icon URL. The constructor starts the fetch: parsing and page scraping
 * run in doInBackground, then onPostExecute stores the list and sets fetchFinished on the main
 * thread. setListener covers both orders, since a listener set before the fetch ends is called
 * from onPostExecute and one set after is called at once with the stored result. A null list means
 * the fetch or parse failed, and getAppWithTitle looks up entries by display name.
 */
package com.elnovik.grow.crosspromo;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.CrossPromoApp;
import com.elnovik.tasks.TaskListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import static com.elnovik.utilities.LogUtils.LOGI;

public class CrossPromoManager {
    private final Context context;
    private static final String TAG = CrossPromoManager.class.getCanonicalName();

    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static CrossPromoManager instance;

    public static CrossPromoManager getInstance(Context context) {
        if (instance == null) {
            instance = new CrossPromoManager(context, LocaleManager.getInstance());
        }

        return instance;
    }

    private final HTTPSConnection client;
    private final LocaleManager localeManager;
    private List<CrossPromoApp> crossPromoApps;
    private boolean fetchFinished;

    private TaskListener<List<CrossPromoApp>> listener;

    public CrossPromoManager(Context context, LocaleManager localeManager) {
        super();
        // Keeps the application context, since this object can live as long as the static
        // instance.
        this.context = context.getApplicationContext();
        this.client = new HTTPSConnection(context);
        this.localeManager = localeManager;
        // The fetch starts here, so the first getInstance call already triggers network work.
        fetchRecommendedApps();
    }

    /**
     * Returns null for empty input or any exception, which drops entries already parsed. Returns
     * an empty list when apps_v2 is missing or every entry is filtered. For example, an entry with
     * an empty androidPackage is skipped and the rest are kept.
     */
    public List<CrossPromoApp> parseRecommendations(String raw) {
        if (!TextUtils.isEmpty(raw)) {
            try {
                List<CrossPromoApp> crossPromoApps = new ArrayList<>();
                final JsonObject jsonObject = new JsonParser().parse(raw).getAsJsonObject();
                final JsonArray recommendations = jsonObject.getAsJsonArray("apps_v2");
                if (recommendations != null) {
                    Iterator<JsonElement> it = recommendations.iterator();
                    while (it.hasNext()) {
                        final JsonObject app = it.next().getAsJsonObject();

                        // A missing key makes get return null and getAsString throw, which the
                        // catch turns into a null result for the whole response.
                        final String title = app.get("displayName").getAsString();
                        final String packageName = app.get("androidPackage").getAsString();
                        final String downloadLink = app.get("androidDownloadLink").getAsString();

                        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(downloadLink)) {
                            crossPromoApps.add(new CrossPromoApp(title, packageName, downloadLink));
                        }
                    }
                }


                return crossPromoApps;
            } catch (Exception e) {
                LOGI(TAG, String.format("Could could not parse response %1$s", raw));
            }
        }

        return null;
    }

    /**
     * Loads the app's Google Play details page and reads the absolute src of the cover image found
     * by a fixed CSS path. It returns null on IOException and an empty string when the selector
     * matches nothing; the caller treats both as no icon.
     */
    private String extractIconURL(CrossPromoApp crossPromoApp) {
        String iconURL = null;
        try {
            Document appDetailsPage = Jsoup.connect(String.format("https://play.google.com/store/apps/details?id=%s", crossPromoApp.packageName)).get();
            iconURL = appDetailsPage.select("div[class=details-info] > div[class=cover-container] > img[class=cover-image]").attr("abs:src");
        } catch (IOException e) {
            LOGI(TAG, String.format("Could not extract icon for %1$s", crossPromoApp.displayName));
            e.printStackTrace();
        }

        return iconURL;
    }

    /**
     * Fetch the content on background thread
     */
    public void fetchRecommendedApps() {
        // Runs on the thread pool so it does not queue behind other AsyncTasks on the default
        // serial executor.
        new AsyncTask<Object, Object, List<CrossPromoApp>>() {
            @Override
            protected List<CrossPromoApp> doInBackground(Object... params) {
                // Blocking calls on this background thread: one request for the list, then one
                // page load for each app.
                final String url = localeManager.getRecommendationsURL();
                final String data = client.getDataFromServer(url);
                List<CrossPromoApp> crossPromoApps = parseRecommendations(data);
                if (crossPromoApps != null) {
                    Iterator<CrossPromoApp> iterator = crossPromoApps.iterator();
                    while (iterator.hasNext()) {
                        final CrossPromoApp crossPromoApp = iterator.next();
                        crossPromoApp.iconURL = extractIconURL(crossPromoApp);
                        // Apps without an icon are removed through the iterator so the loop can
                        // keep going over the same list.
                        if (TextUtils.isEmpty(crossPromoApp.iconURL)) {
                            iterator.remove();
                        } else {
                            LOGI(TAG,
                                    String.format("Parsed successfully cross-promo app %1$s %2$s %3$s %4$s",
                                            crossPromoApp.displayName,
                                            crossPromoApp.downloadLink,
                                            crossPromoApp.packageName,
                                            crossPromoApp.iconURL));

                        }
                    }

                }


                return crossPromoApps;
            }

            @Override
            protected void onPostExecute(List<CrossPromoApp> crossPromoApps) {
                // A null result is stored too, so a listener set later gets onError.
                CrossPromoManager.this.crossPromoApps = crossPromoApps;
                fetchFinished = true;
                if (listener != null) {
                    if (crossPromoApps != null) {
                        // An empty list still counts as success here, as it does in setListener.
                        listener.onSuccess(CrossPromoManager.this.crossPromoApps);
                    } else {
                        listener.onError();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hands over the result of a finished fetch right away; otherwise the listener waits for
     * onPostExecute.
     */
    public void setListener(TaskListener<List<CrossPromoApp>> listener) {
        // Only one listener is held and a new one replaces the old. After a finished fetch the
        // argument must not be null, since it is called at once.
        this.listener = listener;
        LOGI(TAG, "Setting listener");
        if (fetchFinished) {
            if (crossPromoApps != null) {
                listener.onSuccess(crossPromoApps);
            } else {
                listener.onError();
            }
        }
    }

    /**
     * Only drops the listener: a fetch still running completes and stores its list, and a later
     * setListener receives it.
     */
    public void destroy() {
        LOGI(TAG, "Removing listener");
        this.listener = null;
    }

    public CrossPromoApp getAppWithTitle(CharSequence title) {
        // The list stays null until a fetch succeeds
        if (!TextUtils.isEmpty(title) && crossPromoApps != null) {
            for (CrossPromoApp crossPromoApp : crossPromoApps) {
                // contentEquals compares with any CharSequence, such as a TextView's text,
                // case-sensitively; the first match wins.
                if (crossPromoApp.displayName.contentEquals(title)) {
                    return crossPromoApp;
                }
            }
        }

        return null;


    }
}
