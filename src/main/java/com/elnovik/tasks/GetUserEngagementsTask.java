/*
 * Fetches one item's JSON by the id passed as the first execute parameter and returns its preview
 * text from doInBackground. It uses HTTPSConnection directly instead of the retrying base class.
 * It returns null when the body is empty or any exception occurs.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.UserEngagement;

import java.util.List;

public class GetUserEngagementsTask extends AsyncTask<Long, Void, String> {

	private final GetUserEngagementsListener listener;
	private Context mContext;

	public GetUserEngagementsTask(GetUserEngagementsListener listener, Context context) {
		this.listener = listener;
		mContext = context;
	}

	@Override
	protected String doInBackground(Long... params) {

		String jsonData = null;
		try {
			// This changes the priority of the worker thread itself, and nothing here restores it
			// after the task ends.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			// For id 42 this yields the host followed by api2/get_item/42.json, so the host string
			// must supply its own trailing slash.
			String url = String.format("%1$sapi2/get_item/%2$d.json",
				LocaleManager.getInstance().getCurrentLocale().getStaticContentHost(), params[0]);
			jsonData = new HTTPSConnection(mContext).getDataFromServer(url);

			if (jsonData != null && jsonData.length() > 0) {
				Gson gson = new Gson();
				RelatedItems item = gson.fromJson(jsonData, RelatedItems.class);
				return item.getPreviewText();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {

	}

	public interface GetUserEngagementsListener {
		void onSuccess(List<UserEngagement> result);

		void onError();
	}
}
