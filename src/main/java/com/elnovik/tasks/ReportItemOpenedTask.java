package com.elnovik.tasks;

import android.content.Context;

import com.google.gson.JsonObject;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells the server that an article was opened: POSTs {url} to api/{subsystem}/item_opened.json on
 * the content host. Each item is reported once while the app runs.
 */
public class ReportItemOpenedTask extends RetryNetworkTask<String, Void, Void> {

    private static final Set<Long> reportedItems = new HashSet<>();

    public ReportItemOpenedTask(Context context) {
        super(context);
    }

    /**
     * True the first time an item id is asked about; the item then counts as reported.
     */
    public static synchronized boolean canReportItem(long itemId) {
        return reportedItems.add(itemId);
    }

    @Override
    protected Void doInBackground(String... params) {
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        JsonObject body = new JsonObject();
        body.addProperty("url", params[0]);
        execute(locale.getContentHost() + "api/" + locale.getSubsystem() + "/item_opened.json", body);
        return null;
    }
}
