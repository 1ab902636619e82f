/*
 * Wraps one process-wide OkHttpClient for plain synchronous and asynchronous GET, POST, PUT and
 * DELETE calls to any full URL. getClient builds that client the first time anyone asks for it,
 * and every HTTPSConnection made afterwards copies the same reference, so all of them share one
 * connection pool, one disk cache and the key-recovery interceptor. The synchronous methods block
 * the calling thread. The async ones hand their callback to OkHttp's dispatcher threads.
 */
package com.elnovik.connection;

import android.content.Context;

import com.elnovik.utilities.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Plain calls to the backend and other hosts over the app's shared OkHttpClient.
 */
public class HTTPSConnection {

    private static final String TAG = "HTTPSConnection";

    /**
     * Media type for every body built by postDataAsync, post and delete, so each JSON string is
     * sent as UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Null until the first getClient call; it is read and written only under the class lock.
     */
    private static OkHttpClient sharedClient;

    private final OkHttpClient client;

    public HTTPSConnection(Context context) {
        client = getClient(context);
    }

    /**
     * Synchronized so that two first calls at once cannot build two clients, each with its own
     * Cache over the same HttpsCache directory. Only the first caller's context is used, and only
     * its application context, so the static client holds no activity.
     */
    public static synchronized OkHttpClient getClient(Context context) {
        if (sharedClient == null) {
            File cacheDir = new File(context.getApplicationContext().getCacheDir(), "HttpsCache");
            sharedClient = new OkHttpClient.Builder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .cache(new Cache(cacheDir, 4 * 1024 * 1024))
                    .addInterceptor(new ServerKeyRecoveryInterceptor())
                    .build();
        }
        return sharedClient;
    }

    /**
     * Synchronous GET; the body of a successful answer, otherwise null.
     */
    public String getDataFromServer(String url) {
        Request request = new Request.Builder().url(url).build();
        // Try-with-resources closes the response on every path, which frees the connection; the
        // body is read inside the block, before the close.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                LogUtils.LOGW(TAG, "GET " + url + " answered " + response.code());
                return null;
            }
            // Reads the whole body into memory as one string.
            return response.body().string();
        } catch (IOException e) {
            LogUtils.LOGW(TAG, "GET " + url + " failed: " + e.getMessage());
            return null;
        }
    }

    public void getDataAsync(String url, Callback callback) {
        // The callback runs on an OkHttp worker thread, not the main thread, and must close the
        // response it gets.
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    public void postDataAsync(String url, String json, Callback callback) {
        client.newCall(new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build()).enqueue(callback);
    }

    /**
     * The caller owns the returned Response and must close it; an IOException reaches the caller
     * unchanged.
     */
    public Response post(String url, String json) throws IOException {
        return client.newCall(new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build()).execute();
    }

    /**
     * Synchronous DELETE with a JSON body; null when the request itself failed.
     */
    public Response delete(String url, String json) {
        try {
            // Error codes still give a non-null Response, which the caller must close.
            return client.newCall(new Request.Builder().url(url).delete(RequestBody.create(JSON, json)).build()).execute();
        } catch (IOException e) {
            LogUtils.LOGW(TAG, "DELETE " + url + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Fire-and-forget PUT with an empty body.
     */
    public void putAsync(String url) {
        // OkHttp refuses a PUT without a body, so an empty byte array is sent.
        client.newCall(new Request.Builder().url(url).put(RequestBody.create(null, new byte[0])).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        LogUtils.LOGW(TAG, "PUT " + url + " failed: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) {
                        // Closing frees the connection; the status code is not checked, so an
                        // error answer is neither logged nor retried.
                        response.close();
                    }
                });
    }
}
