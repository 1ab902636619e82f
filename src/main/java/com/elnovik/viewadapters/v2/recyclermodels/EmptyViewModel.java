/*
 * Binds placeholder data into a row with a title and a subtitle: the title text, an optional HTML
 * subtitle, an optional drawable above the title with 32dp padding, and an optional color applied
 * to both texts and their drawables. The item check and the content check both depend on the two
 * titles being non-empty and equal.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.EmptyViewData;

public class EmptyViewModel extends RecyclerViewModel<EmptyViewData, EmptyViewModel.ViewHolder> {

    public EmptyViewModel(Context context, EmptyViewData emptyViewData) {
        super(context, emptyViewData);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Resources are resolved with the holder view's own context.
        final Context context = holder.itemView.getContext();

        holder.title.setText(model.title);

        // An empty subtitle clears any previous text on a recycled holder.
        if (!TextUtils.isEmpty(model.subtitle)) {
            holder.subtitle.setText(UIUtils.fromHtml(model.subtitle));
        } else {
            holder.subtitle.setText(null);
        }

        // A drawablesRes of 0 means no image; the else branch clears the drawables, so a recycled
        // holder does not show a previous row's image.
        if (model.drawablesRes != 0) {
            Drawable drawable = ContextCompat.getDrawable(context, model.drawablesRes);
            holder.title.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            holder.title.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(context, 32));
        } else {
            holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // A color of 0 leaves the current text and drawable colors as they are.
        if (model.color != 0) {
            holder.title.setTextColor(model.color);
            holder.subtitle.setTextColor(model.color);
            // Tinting runs after the drawable is set, so the new top drawable gets the color too.
            UIUtils.tintDrawables(holder.title, model.color);
        }
    }

    @Override
    public boolean isSameItem(RecyclerViewModel model) {
        if (!isSameModelAndViewType(model)) {
            return false;
        }
        EmptyViewData emptyViewData = (EmptyViewData) model.getModel();

        // An empty title on either side never matches, so untitled placeholders are always treated
        // as different items.
        if (TextUtils.isEmpty(this.model.title) || TextUtils.isEmpty(emptyViewData.title)) {
            return false;
        }

        return getModel().title.equals(emptyViewData.title);
    }

    @Override
    public boolean isSameContent(RecyclerViewModel model) {
        if (!isSameModelAndViewType(model)) {
            return false;
        }

        // Content equality is the same title comparison that isSameItem uses.
        return isSameItem(model);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.EMPTY_VIEW;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subtitle;

        public ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.text_empty_title);
            subtitle = itemView.findViewById(R.id.text_empty_subtitle);
        }
    }
}
