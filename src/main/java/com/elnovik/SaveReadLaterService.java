package com.elnovik;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;

/**
 * Runs the "Read later" action of an article notification: saves the item (stored first from the
 * notification's extras when the app does not hold it yet) and removes the notification, whose
 * id is the item id.
 */
public class SaveReadLaterService extends IntentService {

    public SaveReadLaterService() {
        super("SaveReadLaterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        long itemId = intent.getLongExtra("itemID", 0);
        RelatedItemDBAdapter adapter = RelatedItemDBAdapter.getInstance(this);
        RelatedItems item = adapter.getRelatedItemsWithServerId((int) itemId);
        if (item == null) {
            item = new RelatedItems();
            item.itemID = itemId;
            item.title = intent.getStringExtra("title");
            item.uri = intent.getStringExtra("uri");
            item.thumbnailUrl = intent.getStringExtra("imageURL");
            item.publicationDate = intent.getLongExtra("when", System.currentTimeMillis());
            adapter.addRelatedItem(item);
        }
        CommonUtilities.saveReadLater(this, item);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) itemId);
    }
}
