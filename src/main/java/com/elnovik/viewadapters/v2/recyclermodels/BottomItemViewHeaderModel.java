/*
 * Styles a simple text row as a bottom header, with a list-item background, lighter text, 8dp
 * padding and 14-size text, and reports the ITEMVIEW_HEADER_BOTTOM view type.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;

public class BottomItemViewHeaderModel extends SimpleTextModel {


    public BottomItemViewHeaderModel(Context context, TextProvider textProvider) {
        super(context, textProvider);
        setBackgroundColor(R.color.list_item_background);
        setTextColor(R.color.default_text_color_lighter);
        setPadding(CommonUtilities.getSizeInDp(context, 8));
        setTextSize(14f);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_HEADER_BOTTOM;
    }
}
