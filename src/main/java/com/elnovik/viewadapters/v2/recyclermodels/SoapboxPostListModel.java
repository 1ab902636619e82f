/*
 * Renders a soapbox post as a recycler row. The base class binds the shared fields, and this class
 * adds a body showing the preview text shortened by UIUtils.trimToReadMore, or hides the body when
 * there is no preview. create trims the preview, title and body strings in place on the entry
 * before building the model. Item identity follows the entry ID, and posts contribute no extra
 * metadata strings.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

import java.util.ArrayList;

/**
 * The entry type is SoapboxPost, wrapped in a SoapboxViewModel; context, model and the other
 * helpers come from the base class.
 */
public class SoapboxPostListModel extends BaseSoapboxListModel<SoapboxPost, SoapboxPostListModel.PostViewHolder> {

    public SoapboxPostListModel(Context context,
        SoapboxViewModel<SoapboxPost> entry,
        ManagersProvider managerProvider,
        final SoapboxActionListener listener,
        final ImageLoader imageLoader
    ) {
        super(context, entry, listener, managerProvider, imageLoader);
    }

    @Override
    public void onBindViewHolder(PostViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // The field is checked for emptiness, while the displayed text comes from getPreviewText
        // through UIUtils.
        if (!TextUtils.isEmpty(model.entry.previewText)) {
            holder.body.setText(getPreviewText());
            holder.body.setVisibility(View.VISIBLE);
        } else {
            // Hiding the body keeps a recycled holder from showing a previous post's preview.
            holder.body.setVisibility(View.GONE);
        }
    }

    private Spannable getPreviewText() {
        // Builds the displayed Spannable from the entry's preview text using the model's context.
        return UIUtils.trimToReadMore(
            model.entry.getPreviewText(),
            context
        );
    }

    @Override
    public boolean isSameItem(RecyclerViewModel newModel) {
        // Same rule as polls: matching model and view type plus equal entry ID.
        return isSameModelAndViewType(newModel) &&
            (model.entry.getID() == newModel.getItemId());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel newModel) {
        // Defers entirely to the base class comparison; no post-specific fields are compared.
        return super.isSameContent(newModel);
    }

    @Override
    public long getItemId() {
        return model.entry.getID();
    }

    /**
     * Posts add no extras.
     */
    @Override
    protected void appendExtras(ArrayList<String> extras) {
    }

    public static SoapboxPostListModel create(
        BaseActivity activity,
        SoapboxViewModel<SoapboxPost> model,
        SoapboxActionListener listener,
        ImageLoader imageLoader
    ) {
        SoapboxPost soapbox = model.entry;
        // Trimming mutates the shared entry, so every later reader of these fields sees the
        // trimmed text; null or empty fields are skipped.
        if (!TextUtils.isEmpty(soapbox.previewText)) {
            soapbox.previewText = soapbox.previewText.trim();
        }
        if (!TextUtils.isEmpty(soapbox.title)) {
            soapbox.title = soapbox.title.trim();
        }
        if (!TextUtils.isEmpty(soapbox.body)) {
            soapbox.body = soapbox.body.trim();
        }

        // The managers provider comes from the activity, which is also passed as the context.
        return new SoapboxPostListModel(activity, model, activity.getManagerProvider(), listener, imageLoader);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SOAPBOX_POST;
    }

    /**
     * Adds the body text view to the base holder; it is looked up once by id.
     */
    public static class PostViewHolder extends BaseSoapboxViewHolder {
        public TextView body;

        public PostViewHolder(View itemView) {
            super(itemView);

            this.body = itemView.findViewById(R.id.text_body);
        }
    }
}
