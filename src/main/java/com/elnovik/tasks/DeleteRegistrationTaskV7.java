/*
 * Asks the content server to delete this device's push registration, using the device hash and
 * registration id stored in SharedPreference. The caller must pass exactly two parameters, the
 * content host and the subsystem. The JSON body carries deviceHash and deviceToken, and outcomes
 * are only logged; each return yields an empty string.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import okhttp3.Response;

public class DeleteRegistrationTaskV7 extends AsyncTask<String, String, String> {

    private HTTPSConnection client;

    public DeleteRegistrationTaskV7(Context ctx) {
        client = new HTTPSConnection(ctx);
    }

    @Override
    protected String doInBackground(String... params) {

        long hash = SharedPreference.readLong("dev_hash", -1L);
        String regid = SharedPreference.readString("gcm_reg_id", "");

        // Without a stored registration id, or with the -1 default hash, there is nothing to
        // identify on the server, so no request is made.
        if (TextUtils.isEmpty(regid) || hash == -1L) {
            LogUtils.LOGI("GCM DelTask", "regId and hash must be valid, deletion wont be executed");
            return "";
        }

        if (params !=null && params.length == 2) {
            String contentHost = params[0];
            String subsystem = params[1];
            // The host is concatenated directly, so it needs its own trailing slash; subsystem s
            // gives <host>api7/s/delete_android_device_token.do.
            String url = contentHost + (String.format("api7/%s/delete_android_device_token.do", subsystem));

            JsonObject json = new JsonObject();
            json.add("deviceHash", new JsonPrimitive(hash));
            json.add("deviceToken", new JsonPrimitive(regid));

            String jsonStr = new Gson().toJson(json);
            Response response = client.delete(url, jsonStr);

            if (response == null) {
                LogUtils.LOGI("GCM DelTask", "Error occurred");
                return "";
            }

            // Only a 200 clears the stored noti_dev_hash value; a 404 is treated as already
            // deleted and changes nothing.
            if (response.code() == 200) {
                LogUtils.LOGI("GCM DelTask", "Deleted successfully");
                SharedPreference.writeString("noti_dev_hash", "");
            } else if (response.code() == 404) {
                LogUtils.LOGI("GCM DelTask", "Already deleted...");
            } else {
                LogUtils.LOGI("GCM DelTask", "boom something else went wrong");
            }
        }else {
            LogUtils.LOGE("GCM DelTask", "wrong usage\n param#0 = contentHost , param#1 = subsystem");
            return "";
        }

        return "";
    }
}
