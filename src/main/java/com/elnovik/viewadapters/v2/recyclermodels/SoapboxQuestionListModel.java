/*
 * Binds one soapbox question row in a recycler list: the question body, a custom action button,
 * and an optional accepted-answer box with its text, metadata and author avatar. The base class
 * binds the shared parts first and builds the extras list, and this class adds a comment count and
 * an answer count to it. Clicks go to the SoapboxActionListener held by the base, and the static
 * create factory trims the question body on the shared entry before wrapping it.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxQuestion;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

import java.util.ArrayList;

public class SoapboxQuestionListModel extends BaseSoapboxListModel<SoapboxQuestion, SoapboxQuestionListModel.QuestionViewHolder> {

    /**
     * The base constructor takes the listener before the managers provider, so the arguments are
     * reordered on the way up.
     */
    public SoapboxQuestionListModel(Context context, QuestionViewModel model, ManagersProvider managersProvider, SoapboxActionListener actionListener, ImageLoader imageLoader) {
        super(context, model, actionListener, managersProvider, imageLoader);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SOAPBOX_QUESTION;
    }

    @Override
    protected void appendExtras(ArrayList<String> extraList) {
        // Base extras go first, so the two entries added here always follow them. With three
        // comments, the first entry reads "3 " plus the plural string chosen for quantity 3.
        super.appendExtras(extraList);
        int commentsCount = model.getCommentsCount(context);
        extraList.add(String.valueOf(commentsCount)
                .concat(" ")
                .concat(context.getResources().getQuantityString(R.plurals.comments_plurals, commentsCount)));
        extraList.add(context.getString(R.string.answers, model.entry.answers));
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        holder.imageType.setVisibility(View.VISIBLE);
        // Both branches set visibility because holders are recycled; without the GONE branch, an
        // empty body would keep showing an earlier row's text.
        if (!TextUtils.isEmpty(model.entry.getBody())) {
            holder.body.setVisibility(View.VISIBLE);
            holder.body.setText(model.entry.getBody());
        } else {
            holder.body.setVisibility(View.GONE);
        }

        // The listener is attached again on every bind, and the null check runs at click time, not
        // at bind time.
        holder.customQuestionAction.setOnClickListener(view -> {
            if (listener != null) {
                listener.onQuestionCustomActionPressed(model.entry);
            }
        });

        if (holder.customQuestionAction != null)
            holder.customQuestionAction.setVisibility(View.VISIBLE);

        // With no accepted answer the whole answer box is hidden, so a recycled holder drops an
        // earlier row's answer.
        if (model.entry.acceptedAnswer != null) {
            holder.bestAnswerContainer.setVisibility(View.VISIBLE);
            // A non-empty extras title wins over the answer body; a null extras object or an empty
            // title falls back to the body.
            String answerBody = model.entry.acceptedAnswer.extras != null && !TextUtils.isEmpty(model.entry.acceptedAnswer.extras.title) ? model.entry.acceptedAnswer.extras.title : model.entry.acceptedAnswer.getBody();
            holder.bestAnswerBody.setText(UIUtils.trimToReadMore(answerBody, context));
            // A postTime of zero hides the metadata line instead of formatting it.
            if (model.entry.acceptedAnswer.postTime != 0) {
                holder.bestAnswerMetadata.setVisibility(View.VISIBLE);
                holder.bestAnswerMetadata.setText(bindingHelper.getSoapboxMetadata(model.entry.acceptedAnswer, holder.bestAnswerMetadata.getContext()));
            } else {
                holder.bestAnswerMetadata.setVisibility(View.GONE);
            }
            // The avatar view is optional; layouts without it skip both the image load and the
            // click handler.
            if (holder.bestAnswerUserAvatar != null) {
                imageLoader.loadUserAvatar(holder.bestAnswerUserAvatar, model.entry.acceptedAnswer.authorNetwork, model.entry.acceptedAnswer.authorNetworkID);
                holder.bestAnswerUserAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bindingHelper.handleAvatarClick(view.getContext(), model.entry.acceptedAnswer);
                    }
                });
            }
        } else {
            holder.bestAnswerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isSameItem(RecyclerViewModel vModel) {
        // Matches only when the other model has the same model and view type and its item id
        // equals this question's ID.
        return isSameModelAndViewType(vModel) && model.entry.getID() == vModel.getItemId();
    }

    public static class QuestionViewHolder extends BaseSoapboxViewHolder {

        public TextView body;
        public ImageView imageType;
        ViewGroup bestAnswerContainer;
        ImageView bestAnswerUserAvatar;
        TextView bestAnswerBody;
        TextView bestAnswerMetadata;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            body = itemView.findViewById(R.id.text_body);
            imageType = itemView.findViewById(R.id.image_type);
            // best answer only
            bestAnswerContainer = itemView.findViewById(R.id.container_best_answer);
            // findViewById returns null when the layout lacks this id, which is why
            // onBindViewHolder checks the avatar for null.
            bestAnswerUserAvatar = itemView.findViewById(R.id.text_best_answer_avatar);
            bestAnswerBody = itemView.findViewById(R.id.text_best_answer_body);
            bestAnswerMetadata = itemView.findViewById(R.id.text_best_answer_metadata);
        }
    }

    /**
     * The activity serves both as the context and as the source of the managers provider.
     */
    public static SoapboxQuestionListModel create(BaseActivity activity, QuestionViewModel model, SoapboxActionListener actionListener, ImageLoader bindingHelper) {
        SoapboxQuestion soapboxQuestion = model.entry;

        // Trimming writes back to the shared entry itself, so every later reader of model.entry
        // sees the trimmed body.
        if (!TextUtils.isEmpty(soapboxQuestion.body))
            soapboxQuestion.body = soapboxQuestion.body.trim();
        return new SoapboxQuestionListModel(activity, model, activity.getManagerProvider(), actionListener, bindingHelper);
    }
}
