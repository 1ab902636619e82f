/*
 * Binds the action strip under a soapbox item: comments, vote count, up and down vote buttons, a
 * question action and a divider. Binding is delegated entirely to
 * BindingHelper.bindSoapboxOptions, which receives the holder, the view model and the listener.
 * The row's id comes from the wrapped entry, and its item type, SOAPBOX_OPTIONS, tells it apart
 * from other rows built for that entry.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.v2.BindingHelper;

public class SoapboxOptionsListModel extends RecyclerViewModel<SoapboxViewModel, SoapboxOptionsListModel.ViewHolder> {
    protected final BindingHelper bindingHelper;

    protected final SoapboxActionListener listener;

    public SoapboxOptionsListModel(
        final Context context,
        final SoapboxViewModel model,
        ManagersProvider managerProvider,
        final SoapboxActionListener listener
    ) {
        super(context, model);
        this.listener = listener;
        this.bindingHelper = new BindingHelper(managerProvider);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // All view state and click handling for this row lives in BindingHelper, so the holder
        // exposes its views as public fields for it.
        bindingHelper.bindSoapboxOptions(holder, model, listener);
    }

    @Override
    public long getItemId() {
        // The id is read through the view model's entry field rather than from the view model
        // itself.
        return model.entry.getID();
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SOAPBOX_OPTIONS;
    }

    /**
     * Holds the strip's views, looked up once by id when the holder is created; the layout must
     * provide them for BindingHelper to fill.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView comments;
        public TextView voteCount;
        public ImageView upVote, downVote;
        public TextView questionAction;
        public View divider;

        public ViewHolder(View itemView) {
            super(itemView);

            this.comments = itemView.findViewById(R.id.action_comments);
            this.voteCount = itemView.findViewById(R.id.action_vote_count);
            this.upVote = itemView.findViewById(R.id.action_up_vote);
            this.downVote = itemView.findViewById(R.id.action_down_vote);
            this.questionAction = itemView.findViewById(R.id.action_for_question);
            this.divider = itemView.findViewById(R.id.divider);
        }
    }
}
