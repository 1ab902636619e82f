/*
 * Loads metadata for one item id, given as the first parameter, from the locale's item URL and
 * reports it to the listener. Preview text is trimmed, and for proprietary content a second
 * request fetches the item's HTML, which FullContentItemProviderImpl turns into fullContentItems.
 * An empty body, a null parse or any exception gives null and therefore onError; onPostExecute
 * does not check for cancellation.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.fullcontent.FullContentItemProviderImpl;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ItemMetadata;

public class GetItemExtrasTask extends RetryNetworkTask<Long, Void, ItemMetadata> {
	private final TaskListener<ItemMetadata> listener;
	private final boolean isProprietaryContent;

	public GetItemExtrasTask(final TaskListener<ItemMetadata> listener,
							 Context ctx,
							 boolean isProprietaryContent) {
		super(ctx);
		this.listener = listener;
		this.isProprietaryContent = isProprietaryContent;
	}

	@Override
	protected ItemMetadata doInBackground(final Long... params) {
		try {
			final String url = LocaleManager.getInstance().getItemUrl(params[0], isProprietaryContent);
			final String data = execute(url);

			if (TextUtils.isEmpty(data))
				return null;
			else {
				final ItemMetadata metadata = new Gson().fromJson(data, ItemMetadata.class);
				if (metadata != null) {
					if (!TextUtils.isEmpty(metadata.previewText)) {
						metadata.previewText = metadata.previewText.trim();
					}

					// The same id builds the HTML URL, so both requests refer to the same item.
					if (isProprietaryContent) {
						String fullContentItemsHTML = execute(LocaleManager.getInstance().getItemHTMLUrl(params[0]));
						metadata.fullContentItems = new FullContentItemProviderImpl().provideItems(fullContentItemsHTML);
					}
					return metadata;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(ItemMetadata data) {
		super.onPostExecute(data);
		if(listener != null) {
			if(data == null)
				listener.onError();
			else
				listener.onSuccess(data);
		}
	}
}
