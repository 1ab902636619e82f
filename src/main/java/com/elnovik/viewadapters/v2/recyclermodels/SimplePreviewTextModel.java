/*
 * Shows text from a TextProvider in a description TextView. The size comes from a medium dimension
 * plus a user correction that is read from shared preferences on every bind. Empty text hides the
 * view; other text passes through safeMark and trim before it is displayed.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.font.TextViewPlus;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

public class SimplePreviewTextModel extends RecyclerViewModel<TextProvider, SimplePreviewTextModel.ViewHolder> {

    public SimplePreviewTextModel(Context context, TextProvider model) {
        super(context, model);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        // Size is updated before the emptiness check, so even a row that ends up hidden gets the
        // current preference.
        updateTextSize(holder);
        CharSequence textToDisplay = model.provide();
        if (TextUtils.isEmpty(textToDisplay)) {
            holder.textView.setVisibility(View.GONE);
        } else {
            holder.textView.setVisibility(View.VISIBLE);
            CharSequence trimmed = CommonUtilities.trim(CommonUtilities.safeMark(textToDisplay.toString()));
            holder.textView.setText(trimmed);
        }
    }

    private void updateTextSize(ViewHolder holder) {
        // The correction defaults to 0 when the preference is absent, which leaves the base size.
        int textSizeCorr = SharedPreference.readInteger("font_size_item", 0);
        float textSizeBase = context.getResources().getDimensionPixelSize(R.dimen.text_size_medium);
        // base size in sp plus the user's font size correction
        float textSizeAdjusted = CommonUtilities.pixelsToSp(context, textSizeBase) + textSizeCorr;
        // Example: if pixelsToSp turns the base into 16 sp and the stored correction is 2, the
        // view is set to 18 sp.
        if (holder.textView != null) {
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeAdjusted);
        }
    }

    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_SIMPLE_PREVIEW_TEXT;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextViewPlus textView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textViewArticleDesc);
        }
    }
}
