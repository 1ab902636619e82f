/*
 * Renders a soapbox poll as a recycler row in one of three states: the open options for voting,
 * the results, or a progress bar. onBindViewHolder clears and re-inflates one option row per poll
 * option. It then picks the state from whether the poll has expired, whether the user has voted,
 * and whether a pollResult is present. bindPollResults and bindPollOptions both use
 * fillOptionsCollections to collect the child views by index, so option i always maps to inflated
 * row i. animateOnPollVoted marks the item as having transient state and fades the options, and
 * bindPollResults clears that state again.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.views.PollOptionTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The entry type is SoapboxPoll, wrapped in a SoapboxViewModel. The fields listener,
 * soapboxManager, bindingHelper, imageLoader, context and isDetailedView come from the base class.
 */
public class SoapboxPollListModel extends BaseSoapboxListModel<SoapboxPoll, SoapboxPollListModel.PollViewHolder> {
    /**
     * Used on every bind to inflate the option rows, so it must stay valid for the model's
     * lifetime.
     */
    private final LayoutInflater inflater;

    public SoapboxPollListModel(
            Context context,
            SoapboxViewModel<SoapboxPoll> model,
            ManagersProvider managerProvider,
            SoapboxActionListener listener,
            LayoutInflater inflater, ImageLoader imageLoader) {
        super(context, model, listener, managerProvider, imageLoader);
        this.inflater = inflater;
    }

    @Override
    public void onBindViewHolder(PollViewHolder holder, int position) {
        // The base class binds its shared fields before the poll-specific state is applied.
        super.onBindViewHolder(holder, position);

        // This avatar is not null-checked, so the poll layout must contain the avatar view.
        imageLoader.loadUserAvatar(holder.avatar, model.entry.authorNetwork, model.entry.authorNetworkID);

        //open authors profile
        holder.avatar.setOnClickListener((view) ->
            bindingHelper.handleAvatarClick(view.getContext(), model.entry)
        );
        // Holders are recycled: the progress bar and all option rows from an earlier poll are
        // reset before anything new is added.
        LogUtils.LOGD("POLL RES", "Reset progress");
        holder.pollProgressBar.setVisibility(View.GONE);
        holder.pollOptionsContainer.removeAllViews();

        //inflate one row per option
        if (model.entry.options != null) {
            for (int i = 0; i < model.entry.options.size(); i++) {
                // Passing true attaches each row directly to the container, so after the loop the
                // container has exactly options.size() children in option order.
                inflater.inflate(R.layout.poll_option_row, holder.pollOptionsContainer, true);
            }
        }

        //bind poll results
        if (model.entry.isPollExpired()) {
            // For an expired poll, results are shown if a pollResult exists and it either has
            // votes or this is the detailed view; otherwise only the progress bar is shown.
            if (model.entry.pollResult != null && (model.entry.pollResult.votes != null || isDetailedView)) {
                bindPollResults(holder);
            } else {
                //start progress bar
                holder.pollProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            // For an open poll, a user who has voted sees results, or the progress bar until
            // pollResult arrives. Everyone else gets clickable options.
            boolean hasVoted = soapboxManager.hasUserCastedVote(model.entry);
            if (hasVoted) {
                LogUtils.LOGD("POLL RES", "Casted poll");
                if (model.entry.pollResult != null) {
                    LogUtils.LOGD("POLL RES", "binding poll results");
                    bindPollResults(holder);
                } else {
                    LogUtils.LOGD("POLL RES", "polLResult is null, showing progrssbar");
                    holder.pollProgressBar.setVisibility(View.VISIBLE);
                }

            } else {
                bindPollOptions(holder);
            }
        }
        // Expand always reports the wrapped entry, not the view model, and does nothing without a
        // listener.
        holder.expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {

                    listener.onSoapboxEntryActionExpand(model.entry);
                }
            }
        });
    }

    /**
     * Switches the rows into result mode: each option shows its vote share, its percentage label
     * and whether the current user chose it.
     */
    private void bindPollResults(final PollViewHolder holder) {
        // Both option labels and result counts are needed; with either missing the rows stay as
        // inflated.
        if (model.entry.options == null || model.entry.pollResult == null) {
            LogUtils.LOGD("POLL RES", "Cant' bind null values.");
            return;
        }
        // animateOnPollVoted sets transient state so the row is not recycled mid-animation.
        // Clearing it here lets the holder be recycled normally once results arrive.
        if (ViewCompat.hasTransientState(holder.itemView)) {
            ViewCompat.setHasTransientState(holder.itemView, false);
        }
        holder.pollOptionsContainer.setVisibility(View.VISIBLE);
        // Restores full opacity after the vote animation faded the options to 0.3.
        if (holder.pollOptionsContainer.getAlpha() < 1) {
            holder.pollOptionsContainer.animate()
                .alpha(1f)
                .setDuration(200)
                .start();
        }
        // One shared listener for all result rows. The expiry check runs at tap time, so a poll
        // that closes after binding shows the closed message.
        final View.OnClickListener clickListener = v -> {
            if (model.entry.isPollExpired()) {
                //poll is over
                Snackbar.make(holder.itemView, R.string.poll_closed, Snackbar.LENGTH_LONG).show();
            } else { //already voted
                Snackbar.make(holder.itemView, R.string.already_voted, Snackbar.LENGTH_LONG).show();
            }
        };

        List<PollOptionTextView> options = new ArrayList<>();
        List<TextView> optionsPercents = new ArrayList<>();
        List<ViewGroup> optionsContainers = new ArrayList<>(); //parents for PollOptionTextView for easier selection

        // Collects the views of each inflated row by position; the three lists share the same
        // index.
        fillOptionsCollections(holder.pollOptionsContainer, options, optionsPercents, optionsContainers);

        for (int i = 0; i < model.entry.options.size(); i++) {
            String option = model.entry.options.get(i);
            // Blank option labels are skipped, and their inflated rows keep the layout's default
            // state.
            if (TextUtils.isEmpty(option)) {
                continue;
            }

            PollOptionTextView optionView = options.get(i);
            TextView percentView = optionsPercents.get(i);
            ViewGroup optionContainer = optionsContainers.get(i);

            optionView.setVisibility(View.VISIBLE);
            optionView.setPollOption(option);
            optionView.setTag(option);
            // Passes this option's vote count, the total vote count and whether the current user
            // picked this option.
            optionView.initPostVote(
                model.entry.pollResult.countOf(option),
                model.entry.pollResult.getTotalVotes(),
                soapboxManager.hasUserVotedOption(model.entry, option)
            );
            optionView.setOnClickListener(clickListener);

            //move text in options to the left to display percentage
            UIUtils.setEndPadding(optionView, 52);
            // The detailed view shows full wrapped option text; the list view clips it to one line
            // with an ellipsis.
            if (isDetailedView) {
                optionView.setEllipsize(null);
                optionView.setSingleLine(false);
            } else { //single line by default
                optionView.setEllipsize(TextUtils.TruncateAt.END);
                optionView.setMaxLines(1);
            }

            percentView.setVisibility(View.VISIBLE);

            // With percentOf returning 42 the label reads "42%"; the doubled percent sign is a
            // literal percent in the format.
            percentView.setText(
                    String.format("%1$d%%", model.entry.pollResult.percentOf(option))
            );
            optionContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the rows into pre-vote mode: percentages are hidden and each option can be tapped to
     * vote.
     */
    private void bindPollOptions(final PollViewHolder holder) {
        if (model.entry.options == null) {
            return;
        }

        List<PollOptionTextView> options = new ArrayList<>();
        ArrayList<TextView> optionsPercents = new ArrayList<>();
        List<ViewGroup> optionsContainers = new ArrayList<>(); //parents for PollOptionTextView for easier selection
        fillOptionsCollections(holder.pollOptionsContainer, options, optionsPercents, optionsContainers);

        for (int i = 0; i < model.entry.options.size(); i++) {
            String option = model.entry.options.get(i);
            if (TextUtils.isEmpty(option)) {
                continue;
            }

            PollOptionTextView optionView = options.get(i);
            TextView optionPercent = optionsPercents.get(i);
            ViewGroup optionContainer = optionsContainers.get(i);

            optionPercent.setVisibility(View.GONE);
            optionContainer.setVisibility(View.VISIBLE);

            optionView.setVisibility(View.VISIBLE);
            optionView.setTag(option);
            optionView.setPollOption(option);
            optionView.initPreVote();
            optionView.setClickable(true);

            // Only a small end padding is needed here because the percentage label is hidden,
            // whereas the result layout reserves 52.
            UIUtils.setEndPadding(optionView, 8);
            if (isDetailedView) {
                optionView.setEllipsize(null);
                optionView.setSingleLine(false);
            } else { //single line by default
                optionView.setEllipsize(TextUtils.TruncateAt.END);
                optionView.setMaxLines(1);
            }

            optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Eligibility is checked again at tap time, so a stale row for a poll already
                    // voted on, expired or with results ignores the tap.
                    if (canCastVote()) {

                        if (CommentsManager.isLoggedIn()) {  //animate only for logged in user
                            animateOnPollVoted(holder);
                        }
                        // The tag was set to the option string during binding; it tells the
                        // listener which option was chosen.
                        if (listener != null && v.getTag() instanceof String) { //cast the vote
                            listener.onPollOptionPressed(model.entry, (String) v.getTag());
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean isSameItem(RecyclerViewModel newModel) {
        // Two rows are the same item when isSameModelAndViewType holds and both carry the same
        // entry ID.
        return isSameModelAndViewType(newModel)
            && (model.entry.getID() == newModel.getItemId());
    }

    @Override
    public long getItemId() {
        return model.entry.getID();
    }

    /**
     * Walks the first options.size() children of the parent and casts each to ViewGroup. It
     * therefore relies on the bind step having inflated one row per option just before.
     */
    private void fillOptionsCollections(
            ViewGroup optionsParent,
            List<PollOptionTextView> options,
            List<TextView> optionsPercents,
            List<ViewGroup> optionsContainers
    ) {
        if (model.entry.options == null) {
            return;
        }

        PollOptionTextView optionView;
        TextView optionPercent;
        ViewGroup optionContainer;
        ViewGroup container;

        for (int i = 0; i < model.entry.options.size(); i++) {

            // Each inflated row is itself the container and is used as the unit for visibility.
            container = (ViewGroup) optionsParent.getChildAt(i);

            optionView = container.findViewById(R.id.text_option);
            optionPercent = container.findViewById(R.id.text_option_percent);
            optionContainer = container;

            options.add(optionView);
            optionsPercents.add(optionPercent);
            optionsContainers.add(optionContainer);
        }
    }

    private void animateOnPollVoted(final PollViewHolder holder) {
        // Transient state keeps RecyclerView from recycling this holder while the animations run.
        if (!ViewCompat.hasTransientState(holder.itemView)) {
            ViewCompat.setHasTransientState(holder.itemView, true);
        }

        // Dims the options to 30% opacity over 600 ms while the vote is being sent.
        ViewPropertyAnimator opacityAnimation = holder.pollOptionsContainer.animate()
            .alpha(0.3f)
            .setDuration(600);

        // The progress bar grows from alpha 0 and scale 0.3 to full size over 800 ms. The start
        // values are applied below, before either animation is started.
        ViewPropertyAnimator scaleAnimation = holder.pollProgressBar.animate()
            .alpha(1.0f)
            .scaleX(1.0f)
            .scaleY(1.0f)
            .setDuration(800);
        ViewCompat.setAlpha(holder.pollProgressBar, 0f);
        ViewCompat.setScaleX(holder.pollProgressBar, 0.3f);
        ViewCompat.setScaleY(holder.pollProgressBar, 0.3f);

        //show progress bar
        holder.pollProgressBar.setVisibility(View.VISIBLE);

        opacityAnimation.start();
        scaleAnimation.start();
    }

    /**
     * A vote is allowed only if the user has not voted, the poll has not expired and no results
     * are attached yet.
     */
    private boolean canCastVote() {
        return !soapboxManager.hasUserCastedVote(model.entry) &&
            !model.entry.isPollExpired() &&
            !model.entry.hasPollResults();
    }

    @Override
    protected void appendExtras(ArrayList<String> extras) {
        super.appendExtras(extras);

        // Expired polls say "final results". Otherwise expirationDate is treated as seconds and
        // turned into milliseconds, so 90 becomes 90000, before it is formatted as the time left.
        extras.add(model.entry.isPollExpired()
            ? context.getString(R.string.final_results)
            : context.getString(R.string.time_left, DateTimeUtil.formatDuration(TimeUnit.SECONDS.toMillis(model.entry.expirationDate)))
        );

        // totalVotes is used both to pick the plural form and as the number shown, so 1 and 5
        // select different strings.
        extras.add(
            context.getResources().getQuantityString(
                R.plurals.votes_plurals,
                model.entry.totalVotes,
                model.entry.totalVotes
            )
        );
    }

    /**
     * Trims the poll title in place on the shared entry, then builds the model with the activity's
     * managers provider.
     */
    public static SoapboxPollListModel create(
        BaseActivity activity,
        SoapboxViewModel<SoapboxPoll> model,
        SoapboxActionListener listener,
        LayoutInflater inflater,
        ImageLoader imageLoader
    ) {
        SoapboxPoll soapbox = model.entry;
        // TextUtils.isEmpty is true for null and "", so a missing title is left as is.
        if (!TextUtils.isEmpty(soapbox.title)) {
            soapbox.title = soapbox.title.trim();
        }

        return new SoapboxPollListModel(activity, model, activity.getManagerProvider(), listener, inflater, imageLoader);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SOAPBOX_POLL;
    }

    /**
     * Adds the progress bar and the option container to the base holder's views; the option rows
     * are inflated into the container on each bind.
     */
    public static class PollViewHolder extends BaseSoapboxViewHolder {
        public ProgressBar pollProgressBar;
        public ViewGroup pollOptionsContainer;

        public PollViewHolder(View itemView) {
            super(itemView);

            this.pollProgressBar = itemView.findViewById(R.id.progress_poll);
            this.pollOptionsContainer = itemView.findViewById(R.id.container_poll_options);
        }
    }
}
