/*
 * Sends the feedback text in the background and hands the outcome to a listener once the task
 * completes. doInBackground returns the answer body, or null on a non-2xx status or any exception.
 * onPostExecute turns that null into onReceiveError.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;

import okhttp3.Response;

/**
 * Posts a feedback report (params[0], the text with the app and device details) with the user's
 * identity to the server, and reports the answer's body or an error on the main thread.
 */
public class SendFeedbackTask extends AsyncTask<String, Void, String> {

    /**
     * Both callbacks are called from onPostExecute, so they run on the main thread. Exactly one of
     * them is called per task.
     */
    public interface SendFeedbackResult {
        void onReceiveResult(String result);

        void onReceiveError();
    }

    private final HTTPSConnection client;
    private final SendFeedbackResult listener;

    public SendFeedbackTask(Context context, SendFeedbackResult listener) {
        this.client = new HTTPSConnection(context);
        this.listener = listener;
    }

    /**
     * The feedback is added to CommentsManager's base object, so the server receives the user's
     * identity along with the text.
     */
    @Override
    protected String doInBackground(String... params) {
        String url = LocaleManager.getInstance().getCurrentLocale().getContentHost()
                .replace("http", "https") + "api/send_feedback.json";
        JsonObject json = CommentsManager.getBaseJsonObject();
        json.addProperty("feedback", params[0]);
        try (Response response = client.post(url, json.toString())) {
            // A successful answer with an empty body still returns "" rather than null, so it
            // reaches onReceiveResult.
            return response.isSuccessful() ? response.body().string() : null;
        } catch (Exception e) {
            LogUtils.LOGE("SendFeedbackTask", "Feedback failed " + e.getMessage());
            return null;
        }
    }

    /**
     * The listener is called without a null check, so it must be given to the constructor.
     */
    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            listener.onReceiveError();
        } else {
            listener.onReceiveResult(result);
        }
    }
}
