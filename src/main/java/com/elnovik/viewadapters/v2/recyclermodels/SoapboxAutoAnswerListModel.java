/*
 * Binds an automatically suggested answer in one of three states. While searching, progress is
 * shown and the actions are hidden. When nothing is found, a message and visibility info are shown
 * and the container is disabled. When an answer is found, a link preview appears with accept and
 * remove actions until the user engages. Clicking accept or remove hides those actions, sets
 * wasEngaged so later binds keep them hidden, and reports the choice to the listener. setLoading
 * chooses the searching state for the next bind.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.OpenGraphModel;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

public class SoapboxAutoAnswerListModel extends BaseSoapboxListModel<SoapboxAnswer, SoapboxAutoAnswerListModel.ViewHolder> {

    /**
     * Read only at bind time, so a change shows up only after the row is rebound.
     */
    public boolean isLoading;
    /**
     * Set on the first accept or remove click; it lives on the model rather than the holder, so it
     * survives view recycling.
     */
    boolean wasEngaged;

    public SoapboxAutoAnswerListModel(Context context, ManagersProvider provider, SoapboxActionListener listener,
                                      SoapboxAnswer entry, ImageLoader imageLoader) {
        super(context, SoapboxViewModel.create(entry), listener, provider, imageLoader);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (isLoading) {
            holder.body.setVisibility(View.VISIBLE);
            holder.body.setText(context.getString(R.string.auto_answer_body_searching));
            setAnswerActionsVisibility(holder, View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            hideActions(holder);
        } else {
            // An answer counts as found only when answerID is positive; 0 or a negative value
            // means none.
            boolean answerFound = model.entry.answerID > 0;
            if (!answerFound) {
                holder.body.setVisibility(View.VISIBLE);
                holder.visibilityInfo.setVisibility(View.VISIBLE);
                holder.body.setText(context.getString(R.string.auto_answer_not_found));
                // Disabled only in the not-found state; the found branch enables it again so a
                // recycled holder recovers.
                holder.container.setEnabled(false);
                setAnswerActionsVisibility(holder, View.GONE);
            } else {
                holder.visibilityInfo.setVisibility(View.GONE);
                holder.container.setEnabled(true);
                // After engagement the actions stay hidden; for example, after accept, a rebind
                // shows the preview without the buttons.
                setAnswerActionsVisibility(holder, wasEngaged ? View.GONE : View.VISIBLE);
                holder.body.setVisibility(View.GONE);
                showActions(holder);
                // With no extras, the body is treated as a YouTube link: it becomes both title and
                // URL, and the thumbnail URL is built from the extracted video id.
                if (model.entry.extras == null) {
                    OpenGraphModel youTubeModel = new OpenGraphModel();
                    youTubeModel.title = model.entry.getBody();
                    youTubeModel.url = model.entry.getBody();
                    youTubeModel.image = ImageLoader.getYoutubeImageUrl(CommonUtilities.extractYoutubeVideoID(model.entry.getBody()));
                    bindingHelper.bindOpenGraphModel(youTubeModel, holder);
                } else {
                    bindingHelper.bindOpenGraphModel(model.entry.extras, holder);
                }
            }
            // The progress bar is hidden in both loaded states.
            holder.progressBar.setVisibility(View.GONE);
        }

        // Tints are applied on every bind, whatever the state.
        UIUtils.tintDrawables(holder.acceptAnswer, ContextCompat.getColor(context, R.color.green));
        UIUtils.tintDrawables(holder.removeAnswer, ContextCompat.getColor(context, R.color.red));

        // One listener serves both actions and tells them apart by the id of the clicked view.
        View.OnClickListener listener = view -> {
            setAnswerActionsVisibility(holder, View.GONE);
            // Set before the listener check so the actions stay hidden even when no listener
            // receives the choice.
            wasEngaged = true;
            if (this.listener != null) {
                // Any view other than text_accept_answer, here the remove action, counts as a
                // rejection.
                boolean accepted = view.getId() == R.id.text_accept_answer;

                if (accepted) {
                    // The visibility info is hidden only on accept; a remove leaves it as it was.
                    holder.visibilityInfo.setVisibility(View.GONE);
                }
                this.listener.onAutoAnswerStateChanged(model.entry, accepted);
            }
        };

        // handle answer actions like remove and accept
        holder.acceptAnswer.setOnClickListener(listener);
        holder.removeAnswer.setOnClickListener(listener);

        // the expand control is not used for auto answers
        if (holder.expand != null) {
            holder.expand.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by all three states; the divider is toggled together with both actions.
     */
    private void setAnswerActionsVisibility(ViewHolder holder, int visibility) {
        // shows or hides the accept and remove actions
        holder.acceptAnswer.setVisibility(visibility);
        holder.removeAnswer.setVisibility(visibility);
        holder.acceptDivider.setVisibility(visibility);
    }

    public static BaseSoapboxListModel<SoapboxAnswer, ViewHolder> create(Context context, SoapboxAnswer entry, ManagersProvider provider,
                                                                         SoapboxActionListener listener, ImageLoader imageLoader) {
        // Factory that wraps the entry through the constructor and returns it as the base type.
        return new SoapboxAutoAnswerListModel(context, provider, listener, entry, imageLoader);
    }

    public boolean isSameItem(RecyclerViewModel model) {
        if (!isSameModelAndViewType(model)) {
            return false;
        }
        // The cast is applied to the row itself, so it relies on every row with the
        // SOAPBOX_AUTO_ANSWER view type being this class.
        SoapboxAutoAnswerListModel unwrapped = (SoapboxAutoAnswerListModel) model;
        return this.model.entry.getID() == unwrapped.model.entry.getID();
    }

    public boolean isSameContent(RecyclerViewModel model) {
        if (!isSameModelAndViewType(model)) {
            return false;
        }
        SoapboxAutoAnswerListModel unwrapped = (SoapboxAutoAnswerListModel) model;
        // Only the body text is compared; isLoading and wasEngaged do not affect content equality.
        return this.model.entry.getBody().equals(unwrapped.model.entry.getBody());
    }

    public int getItemType() {
        return Constants.ViewTypes.SOAPBOX_AUTO_ANSWER;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public static class ViewHolder extends BaseSoapboxViewHolder {
        public ProgressBar progressBar;
        public TextView body;
        public TextView visibilityInfo;
        public TextView acceptAnswer;
        public TextView removeAnswer;
        public View acceptDivider;

        public ViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progress_bar);
            body = itemView.findViewById(R.id.text_body);
            visibilityInfo = itemView.findViewById(R.id.text_visibility_info);
            acceptAnswer = itemView.findViewById(R.id.text_accept_answer);
            removeAnswer = itemView.findViewById(R.id.text_remove_answer);
            acceptDivider = itemView.findViewById(R.id.accept_divider);
        }
    }
}
