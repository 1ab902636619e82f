/*
 * Every request goes through call, which uses the shared client from HTTPSConnection. Only
 * connection failures (IOException) are retried. Any HTTP answer, successful or not, ends the loop
 * at once.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.LogUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Base of the app's network tasks: a GET or a JSON POST from doInBackground, tried again when the
 * connection fails. Gives the body of a successful answer, otherwise null.
 */
public abstract class RetryNetworkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final String TAG = "RetryNetworkTask";
    /**
     * The limit counts tries in total, not retries: at most three requests per call.
     */
    private static final int MAX_ATTEMPTS = 3;

    protected Context context;

    public RetryNetworkTask(Context context) {
        this.context = context;
    }

    /**
     * This overload sends a plain GET.
     */
    protected String execute(String url) {
        return call(new Request.Builder().url(url).build());
    }

    /**
     * This overload sends a POST whose body is the JsonObject serialized with the JSON media type.
     */
    protected String execute(String url, JsonObject body) {
        return call(new Request.Builder().url(url).post(RequestBody.create(HTTPSConnection.JSON, body.toString())).build());
    }

    private String call(Request request) {
        OkHttpClient client = HTTPSConnection.getClient(context);
        // A cancelled task makes no further attempts and returns null. After three IOExceptions
        // the method also returns null.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS && !isCancelled(); attempt++) {
            try (Response response = client.newCall(request).execute()) {
                // A non-2xx status is not retried, because repeating the request would most likely
                // get the same answer.
                if (response.isSuccessful()) {
                    return response.body().string();
                }
                LogUtils.LOGW(TAG, request.url() + " answered " + response.code());
                return null;
            } catch (IOException e) {
                LogUtils.LOGW(TAG, request.url() + " attempt " + attempt + " failed: " + e.getMessage());
            }
        }
        return null;
    }
}
