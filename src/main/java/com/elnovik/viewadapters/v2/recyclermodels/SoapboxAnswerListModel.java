/*
 * Binds one soapbox answer row on top of the superclass bind: the body text, a link preview from
 * the entry's extras, and a best-answer control. An accepted answer shows the control highlighted
 * and not clickable. An unaccepted answer shows it muted and clickable for the question owner, and
 * hides it for everyone else. The owner flag is false unless setQuestionOwner is called before
 * binding.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;

public class SoapboxAnswerListModel extends BaseSoapboxListModel<SoapboxAnswer, SoapboxAnswerListModel.AnswerViewHolder> {

    private boolean isQuestionOwner;

    public SoapboxAnswerListModel(Context context, SoapboxViewModel<SoapboxAnswer> entry, ManagersProvider provider,
                                  SoapboxActionListener actionListener, ImageLoader imageLoader) {
        super(context, entry, actionListener, provider, imageLoader);
    }

    public void onBindViewHolder(AnswerViewHolder holder, int position) {
        // The superclass bind runs first, and the lines below then set this type's own views.
        super.onBindViewHolder(holder, position);
        holder.body.setText(model.entry.getBody());
        bindingHelper.bindOpenGraphModel(model.entry.extras, holder);

        if (holder.bestAnswer != null) {
            // Made visible up front because the branch for a non-owner on an unaccepted answer
            // hides it, and a recycled holder may arrive hidden.
            holder.bestAnswer.setVisibility(View.VISIBLE);
            holder.bestAnswer.setText(context.getString(R.string.cta_best_answer));
            if (model.entry.isAccepted) {
                // Clearing the listener matters for recycled holders, which may still carry the
                // click action of an unaccepted answer.
                holder.bestAnswer.setOnClickListener(null);
                holder.bestAnswer.setTextColor(Color.WHITE);
                holder.bestAnswer.setBackgroundColor(ContextCompat.getColor(context, R.color.best_answer_selected));
            } else {
                holder.bestAnswer.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
                holder.bestAnswer.setBackgroundColor(ContextCompat.getColor(context, R.color.best_answer_not_selected));
                // only the question owner can pick the best answer
                if (isQuestionOwner) {
                    holder.bestAnswer.setVisibility(View.VISIBLE);
                    // The lambda reads model when the click happens and passes the entry together
                    // with its question id.
                    holder.bestAnswer.setOnClickListener(view -> {
                        if (listener != null) {
                            listener.onBestAnswerPressed(model.entry, model.entry.questionID);
                        }
                    });
                } else {
                    holder.bestAnswer.setVisibility(View.GONE);
                }
            }
        }
    }

    public static SoapboxAnswerListModel create(BaseActivity activity, SoapboxViewModel<SoapboxAnswer> entry,
                                                SoapboxActionListener actionListener, ImageLoader imageLoader) {
        // Convenience factory that takes the ManagersProvider from the activity.
        return new SoapboxAnswerListModel(activity, entry, activity.getManagerProvider(), actionListener, imageLoader);
    }

    public boolean isSameItem(RecyclerViewModel model) {
        if (!isSameModelAndViewType(model)) {
            return false;
        }
        // The cast is applied to the row itself, not its model, so it relies on every row with the
        // SOAPBOX_ANSWER view type being this class.
        SoapboxAnswerListModel unwrapped = (SoapboxAnswerListModel) model;
        // Two rows are the same item exactly when their entry ids match.
        return this.model.entry.getID() == unwrapped.model.entry.getID();
    }

    public boolean isSameContent(RecyclerViewModel model) {
        if (!isSameModelAndViewType(model)) {
            return false;
        }
        SoapboxAnswerListModel unwrapped = (SoapboxAnswerListModel) model;
        // Only the body text is compared, so a change in acceptance alone does not count as
        // changed content.
        return this.model.entry.getBody().equals(unwrapped.model.entry.getBody());
    }

    public int getItemType() {
        return Constants.ViewTypes.SOAPBOX_ANSWER;
    }

    public void setQuestionOwner(boolean isQuestionOwner) {
        this.isQuestionOwner = isQuestionOwner;
    }

    public static class AnswerViewHolder extends BaseSoapboxViewHolder {
        public TextView body;
        public TextView bestAnswer;

        /**
         * Missing ids leave fields null; bestAnswer is null-checked during binding, but body is
         * not.
         */
        public AnswerViewHolder(View itemView) {
            super(itemView);
            body = itemView.findViewById(R.id.text_body);
            bestAnswer = itemView.findViewById(R.id.action_best_answer);
        }
    }
}
