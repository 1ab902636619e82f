package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.LogUtils;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Tells the server an item was shared: an empty PUT to each uri given, the same ping ShareLogic
 * sends to an item's link. The result is whether every ping was accepted.
 */
public class ReportItemSharedTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "ReportItemSharedTask";

    private final Context context;

    public ReportItemSharedTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(String... uris) {
        boolean reported = uris.length > 0;
        for (String uri : uris) {
            Request request = new Request.Builder().url(uri).put(RequestBody.create(null, new byte[0])).build();
            try (Response response = HTTPSConnection.getClient(context).newCall(request).execute()) {
                reported &= response.isSuccessful();
            } catch (IOException | IllegalArgumentException e) {
                LogUtils.LOGW(TAG, "share report for " + uri + " failed: " + e.getMessage());
                reported = false;
            }
        }
        return reported;
    }
}
