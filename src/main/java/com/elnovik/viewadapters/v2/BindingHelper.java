/*
 * Binds soapbox entries (posts, polls and questions) to views. It builds the styled
 * author-and-time line, wires the comment, vote and question-action controls, fills the Open Graph
 * link card and styles a follow button. The two public bindSoapboxOptions overloads only pick
 * views out of their holder type and pass them to one private method, so both holder kinds behave
 * the same. Vote state is read from the SoapboxManager reached through the ManagersProvider given
 * to the constructor, and user actions go out through the SoapboxActionListener instead of being
 * handled here. Each bind sets visibility, text and tint in every branch, because the views may be
 * recycled from another entry.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.OpenGraphModel;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.recyclermodels.BaseSoapboxViewHolder;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxOptionsListModel;
import com.elnovik.views.NoUnderlineClickableSpan;

public class BindingHelper {

    /**
     * Source of the SoapboxManager that every options bind reads; it is set once in the
     * constructor.
     */
    private ManagersProvider managersProvider;

    public BindingHelper(ManagersProvider provider) {
        managersProvider = provider;
    }

    /**
     * Returns a "name • time" line in which only the name is bold, colored and clickable, and the
     * time has its own color. A null or empty displayName becomes an empty string. Both pieces go
     * through CommonUtilities.markAs before any span offsets are taken, so the spans cover the
     * marked text and not the raw text.
     */
    public Spannable getSoapboxMetadata(SoapboxEntry entry, Context context) {
        String displayName = entry.displayName;
        if(TextUtils.isEmpty(displayName))
            displayName = "";

        // The time carries its own bullet separator, so with the single space appended after the
        // name the line reads as name, space, bullet, time.
        String time = " \u2022  " + DateTimeUtil.getFormattedTime(entry.postTime);

        if(CommonUtilities.isRTL()) {
            displayName = CommonUtilities.markAs(displayName, Constants.RLM_STRING);
            time = CommonUtilities.markAs(time, Constants.RLM_STRING);
        } else {
            displayName = CommonUtilities.markAs(displayName, Constants.LRM_STRING);
            time = CommonUtilities.markAs(time, Constants.LRM_STRING);
        }

        int colorDisplayName = ContextCompat.getColor(context, R.color.comment_metadata_display_name);
        int colorTime = ContextCompat.getColor(context, R.color.comment_metadata_time);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        // The builder is still empty here, so the name starts at offset 0; that is why the
        // clickable span below can use 0 as its start.
        int nameStartOffset = builder.length();
        builder.append(displayName);
        // EXCLUSIVE_EXCLUSIVE keeps these spans from growing over text appended later, so the
        // space and the time stay unbolded and unclickable.
        builder.setSpan(new StyleSpan(Typeface.BOLD), nameStartOffset, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(colorDisplayName), nameStartOffset, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Tapping the name opens the author's profile, but only when UserProfileManager reports
        // support. A ClickableSpan only gets taps if the TextView showing this text dispatches
        // link clicks.
        builder.setSpan(new NoUnderlineClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                if(!UserProfileManager.isSupported())
                    return;

                Intent intent = CommonUtilities.generateUserProfileIntent(context, entry);
                context.startActivity(intent);
            }
        }, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(" ");

        int timeStartOffset = builder.length();
        builder.append(time);
        builder.setSpan(new ForegroundColorSpan(colorTime), timeStartOffset, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }


    /**
     * Avatar taps use the same support check and the same profile intent as the name span in
     * getSoapboxMetadata, so both entry points behave alike.
     */
    public void handleAvatarClick(Context context, SoapboxEntry entry) {
        if(!UserProfileManager.isSupported())
            return;

        Intent intent = CommonUtilities.generateUserProfileIntent(context, entry);
        context.startActivity(intent);
    }

    /**
     * Variant for holders whose question button field is customQuestionAction.
     */
    public <T extends SoapboxViewModel> void bindSoapboxOptions(BaseSoapboxViewHolder holder,
                                                                T model,
                                                                SoapboxActionListener listener) {
        bindSoapboxOptions(model, listener,
                holder.comments,
                holder.voteCount,
                holder.upVote,
                holder.downVote,
                holder.customQuestionAction);
    }

    /**
     * Variant for the options-list holder, whose question button field is questionAction.
     */
    public <T extends SoapboxViewModel> void bindSoapboxOptions(SoapboxOptionsListModel.ViewHolder holder,
                                                                T model,
                                                                SoapboxActionListener listener) {
        bindSoapboxOptions(model, listener,
                holder.comments,
                holder.voteCount,
                holder.upVote,
                holder.downVote,
                holder.questionAction);
    }

    /**
     * Shared binding for the comment, vote and question controls. The SoapboxMetadata is fetched
     * once per bind, and both the tints and the click guards use that snapshot. They therefore
     * show the vote state as of this bind, and only a rebind refreshes them. questionAction may be
     * null; then only comments and votes are bound.
     */
    private <T extends SoapboxViewModel> void bindSoapboxOptions(T model,
                                                                 final SoapboxActionListener listener,
                                                                 TextView comments,
                                                                 TextView voteCount,
                                                                 ImageView upVote, ImageView downVote,
                                                                 TextView questionAction) {

        final SoapboxEntry entry = model.entry;
        Context context = comments.getContext();
        SoapboxManager soapboxManager = managersProvider.getSoapboxManager();

        // The count comes from the view model, not the entry, and picks the label. For example, 3
        // gives "3" plus the comments_plurals form for 3. A count of 0 or less shows the single
        // "comment" string in upper case instead.
        int commentsCount = model.getCommentsCount(context);

        UIUtils.tintDrawables(comments, ContextCompat.getColor(context, R.color.comment_actions_default));
        if(commentsCount > 0) {
            comments.setText(String.valueOf(commentsCount).concat(" ").concat(context.getResources().getQuantityString(R.plurals.comments_plurals, commentsCount)));
        } else {
            comments.setText(context.getString(R.string.comment).toUpperCase());
        }
        // Shows the net score: 10 up votes and 3 down votes give "7", and a negative net keeps its
        // minus sign.
        voteCount.setText(String.valueOf(entry.upVotes - entry.downVotes));

        final SoapboxMetadata metadata = soapboxManager.getMetadata(entry.getID());

        int colorDownVoted = ContextCompat.getColor(upVote.getContext(), R.color.comment_downvoted);
        int colorUpVoted = ContextCompat.getColor(upVote.getContext(), R.color.comment_upvoted);
        int defaultIconsColor = ContextCompat.getColor(upVote.getContext(), R.color.comment_actions_default);
        // If metadata exists but neither vote is set, both icons get the default tint.
        if(metadata != null) {
            // Both icons are tinted in every branch, so a recycled view never keeps the tint of a
            // previous entry.
            if(metadata.isUpVoted()) {
                UIUtils.tintImageView(downVote, defaultIconsColor);
                UIUtils.tintImageView(upVote, colorUpVoted);
            } else if(metadata.isDownVoted()) {
                UIUtils.tintImageView(upVote, defaultIconsColor);
                UIUtils.tintImageView(downVote, colorDownVoted);
            } else {
                UIUtils.tintImageView(upVote, defaultIconsColor);
                UIUtils.tintImageView(downVote, defaultIconsColor);
            }
        } else {
            UIUtils.tintImageView(upVote, defaultIconsColor);
            UIUtils.tintImageView(downVote, defaultIconsColor);
        }

        comments.setOnClickListener(v -> {
            if(listener != null) {
                listener.onCommentsPressed(entry);
            }
        });

        upVote.setOnClickListener(view -> {
            //Don't allow voting multiple times
            if(metadata != null && metadata.isUpVoted())
                return;

            if(listener != null) {
                listener.onSoapboxEntryVotePressed(entry, true);
            }
        });

        // Only a repeat of the same vote is blocked: an up-voted entry still sends a down vote to
        // the listener, and the reverse also holds.
        downVote.setOnClickListener(view -> {
            //Don't allow voting multiple times
            if(metadata != null && metadata.isDownVoted())
                return;

            if(listener != null) {
                listener.onSoapboxEntryVotePressed(entry, false);
            }
        });

        // Holders without a question button pass null here.
        if(questionAction != null) {
            questionAction.setOnClickListener(v -> {
                if(listener != null) {
                    listener.onQuestionCustomActionPressed(entry);
                }
            });

            // type 2 is a question
            if(model.entry.getType() == 2) {
                questionAction.setVisibility(View.VISIBLE);
            } else {
                questionAction.setVisibility(View.GONE);
            }

            UIUtils.resizeRightDrawable(questionAction, 12, R.drawable.ic_create);
        }
    }


    // type: 0 = poll, 1 = post, 2 = question
    public int getSoapboxImageSourceId(int type) {
        // Any type outside 0 to 2 returns 0, which is not a valid resource id, so callers must
        // treat 0 as no icon.
        if(type == 0) {
            return R.drawable.ic_fab_poll;
        } else if(type == 1) {
            return R.drawable.ic_fab_post;
        } else if(type == 2) {
            return R.drawable.ic_question;
        }
        return 0;
    }

    /**
     * Returns a color resource id, not a color value, so callers resolve it with
     * ContextCompat.getColor. Unlike the icon lookup, an unknown type falls back to the post color
     * instead of 0.
     */
    public int getSoapboxTintColor(int type) {
        if(type == 0) {
            return R.color.community_poll;
        } else if(type == 1) {
            return R.color.community_post;
        } else if(type == 2) {
            return R.color.community_question;
        }
        return R.color.community_post;
    }

    /**
     * Shows the link preview card only for a non-null model that passes isValid(); otherwise the
     * card is hidden. Holders without an ogCard are left untouched. The title is always set, and
     * the body and source lines are each hidden when their text is empty, so no stale text
     * survives recycling.
     */
    public void bindOpenGraphModel(OpenGraphModel model,
                            BaseSoapboxViewHolder viewHolder) {

        final Context context = viewHolder.itemView.getContext();
        if(viewHolder.ogCard != null) {
            if(model != null && model.isValid()) {
                viewHolder.ogCard.setOnClickListener(v -> {
                    // A tap hands the url to the video or article handler.
                    if(model.isYouTube()) {
                        CommonUtilities.playVideo(context, model.url);
                    } else {
                        CommonUtilities.readArticle(context, model.url);
                    }
                });

                viewHolder.ogCard.setVisibility(View.VISIBLE);
                // Loads the preview image center-cropped into ogCover and caches the downloaded
                // source data on disk.
                Glide.with(viewHolder.itemView.getContext())
                        .load(model.getImageUrl())
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(viewHolder.ogCover);

                if(!TextUtils.isEmpty(model.description)) {
                    viewHolder.ogBody.setText(UIUtils.trimToReadMore(model.description, viewHolder.itemView.getContext()));
                    viewHolder.ogBody.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.ogBody.setVisibility(View.GONE);
                }

                viewHolder.ogTitle.setText(model.title);
                // The site name line depends on siteName being present.
                if(!TextUtils.isEmpty(model.siteName)) {
                    viewHolder.ogSource.setText(model.siteName);
                    viewHolder.ogSource.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.ogSource.setVisibility(View.GONE);
                }
            } else {
                viewHolder.ogCard.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Static, so it needs no helper instance. When following, it shows the accent background and
     * the "following" label and clears the compound drawables. When not following, it shows the
     * accent2 background, an add icon at the end tinted white, and the "follow" label. The
     * clearing lets a toggle from not-following remove the icon.
     */
    public static void updateFollowCTA(TextView cta, boolean isFollowing) {
        String text;
        Drawable background;

        Context context = cta.getContext();

        if(isFollowing) {
            background = UIUtils.getRoundedCornerDrawable(context, R.color.accent, 4);
            text = context.getString(R.string.following);
            cta.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        } else {
            background = UIUtils.getRoundedCornerDrawable(context, R.color.accent2, 4);
            cta.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(context, R.drawable.ic_add),
                    null);
            UIUtils.tintDrawables(cta, Color.WHITE);

            text = context.getString(R.string.follow);
        }

        cta.setBackground(background);
        cta.setText(text);
    }
}
