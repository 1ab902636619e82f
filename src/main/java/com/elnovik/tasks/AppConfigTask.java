/*
 * Downloads the body at the URL passed as the first execute argument on a background thread and
 * hands it to an AppConfigResult callback on the main thread.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.LogUtils;

public class AppConfigTask extends AsyncTask<String, String, String> {

	private AppConfigResult result;
    private Context mContext;

public interface AppConfigResult {
		void onReceiveResult(final String result);
		void onReceiveError();
	}
public AppConfigTask(AppConfigResult result, Context ctx) {
		this.result = result;
        this.mContext = ctx;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			String url = params[0];
			LogUtils.LOGI("Api url :", params[0]);
			return new HTTPSConnection(mContext).getDataFromServer(url);
		} catch (Exception e) {
			// Any failure, including a missing or null parameter array, becomes null, so
			// onPostExecute routes it to onReceiveError.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String data) {
		if (data != null) {
			result.onReceiveResult(data);
		} else{
			result.onReceiveError();
		}
		super.onPostExecute(data);
	}
}
