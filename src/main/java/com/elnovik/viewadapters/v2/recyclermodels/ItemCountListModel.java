/*
 * Reuses all of SimpleTextModel's binding for a TextProvider and differs only in reporting
 * Constants.ViewTypes.ITEM_COUNT as its view type.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import com.elnovik.utilities.Constants;
import android.content.Context;

public class ItemCountListModel extends SimpleTextModel {

    public ItemCountListModel(Context context, TextProvider model) {
        super(context, model);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEM_COUNT;
    }

}
