/*
 * Renders a TextProvider's text as HTML in a row whose root is a TextView. Color, background,
 * padding, size and web-link detection are configured through setters before binding. Each
 * optional style uses a sentinel (0 for text color, -1 for background and size) that leaves the
 * view's current value untouched. Empty text hides the row, and two rows match as the same item
 * and the same content only when both hold equal, non-empty text.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;

public class SimpleTextModel extends RecyclerViewModel<TextProvider, SimpleTextModel.ViewHolder> {
    /**
     * Holds a color resource id, not a color value; 0 means no text color is applied.
     */
    private int textColor;
    /**
     * Also a color resource id; -1 means no background is applied.
     */
    private int backgroundColor = -1;
    private int paddingTop = 0;
    private int paddingSides = 0;
    private int paddingBottom = 0;
    /**
     * Size in sp; -1 keeps whatever size the view already has.
     */
    private float textSize = -1;
    private boolean supportsLinks;

    public SimpleTextModel(Context context, TextProvider model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Unset styles are not reset, so a recycled view keeps any color an earlier row applied.
        if (textColor != 0) {
            viewHolder.textView.setTextColor(ContextCompat.getColor(context, textColor));
        }

        if (backgroundColor != -1) {
            viewHolder.textView.setBackgroundColor(ContextCompat.getColor(context, backgroundColor));
        }

        // Padding is always applied, so any side that was never set becomes 0 rather than the
        // layout's padding.
        viewHolder.textView.setPadding(paddingSides, paddingTop, paddingSides, paddingBottom);
        if (textSize != -1) {
            viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        CharSequence data = model.provide();
        if (TextUtils.isEmpty(data)) {
            viewHolder.textView.setVisibility(View.GONE);
        } else {
            // The mask is set in both branches so a recycled view does not keep link detection
            // from an earlier row.
            if (supportsLinks) {
                viewHolder.textView.setAutoLinkMask(Linkify.WEB_URLS);
            } else {
                viewHolder.textView.setAutoLinkMask(0);
            }
            viewHolder.textView.setVisibility(View.VISIBLE);
            // The text is parsed as HTML, so tags become spans and entities are decoded before
            // trimming.
            CharSequence trimmed = CommonUtilities.trim(Html.fromHtml(data.toString()));
            viewHolder.textView.setText(trimmed);
        }
    }

    public boolean isSameItem(RecyclerViewModel model) {
        if (!isSameModelAndViewType(model)) {
            return false;
        }
        TextProvider unwrapped = (TextProvider) model.getModel();
        // Two empty texts count as different, so rows with no text never match each other; provide
        // is called up to four times per comparison.
        return (!(TextUtils.isEmpty(this.model.provide()) || TextUtils.isEmpty(unwrapped.provide()))
                && getModel().provide().equals((unwrapped.provide())));
    }

    public boolean isSameContent(RecyclerViewModel model) {
        if (!isSameModelAndViewType(model)) {
            return false;
        }
        TextProvider unwrapped = (TextProvider) model.getModel();
        // Uses the same test as isSameItem, so any text change is treated as a new item rather
        // than as changed content.
        return (!(TextUtils.isEmpty(this.model.provide()) || TextUtils.isEmpty(unwrapped.provide()))
                && getModel().provide().equals((unwrapped.provide())));
    }

    public void setPadding(int padding) {
        // Sets all sides at once; later single-side setters override it, so order matters. For
        // example, setPadding(16) then setTopPadding(0) gives top 0 with sides and bottom at 16.
        this.paddingBottom = this.paddingTop = this.paddingSides = padding;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTopPadding(int topPadding) {
        this.paddingTop = topPadding;
    }

    public void setBottomPadding(int bottomPadding) {
        this.paddingBottom = bottomPadding;
    }

    public void setSidePadding(int sidePadding) {
        this.paddingSides = sidePadding;
    }

    public int getItemType() {
        return Constants.ViewTypes.SIMPLE_TEXT;
    }

    public void supportsLink(boolean supportsLink) {
        // Read at bind time to switch Linkify WEB_URLS detection on or off.
        this.supportsLinks = supportsLink;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            // The cast requires the layout's root to be a TextView.
            this.textView = (TextView) itemView;
        }
    }
}
