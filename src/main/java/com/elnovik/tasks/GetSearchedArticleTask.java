/*
 * Searches articles for a query passed as the first execute parameter and reports the parsed
 * SearchArticleModel to a GetSearchArticles callback. The result travels through the mResultModel
 * field rather than the AsyncTask result. onPostExecute therefore chooses between onReceiveResult
 * and onReceiveError by whether that field was set.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.google.gson.Gson;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.SearchArticleModel;
import com.elnovik.utilities.UrlEncoder;

public class GetSearchedArticleTask extends RetryNetworkTask<String, Void, Void> {

	private Context mContext;

	private GetSearchArticles mResult;

	private SearchArticleModel mResultModel;

	private boolean isCanceled = false;

	public GetSearchedArticleTask(Context context, GetSearchArticles result) {
		super(context);
		mContext = context;
		mResult = result;
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		if (!isCanceled) {
			SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
			String url = locale.getStaticContentHost() + "api3/" + locale.getSubsystem() + "/search/"
				+ UrlEncoder.encode(params[0]) + ".json";
			String response = execute(url);

			try {
				// Gson returns null for a null response, and a parse exception leaves the field
				// unset; both cases end in onReceiveError.
				mResultModel = new Gson().fromJson(response, SearchArticleModel.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// mResult is called without a null check, so the constructor must receive a non-null
		// callback.
		if (mResultModel != null) {
			mResult.onReceiveResult(mResultModel);
		} else {
			mResult.onReceiveError();
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		isCanceled = true;
		super.onCancelled();
	}

	public interface GetSearchArticles {
		void onReceiveResult(SearchArticleModel result);

		void onReceiveError();
	}
}
