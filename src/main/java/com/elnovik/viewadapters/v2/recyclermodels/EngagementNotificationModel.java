/*
 * Binds one user-engagement notification row. onBindViewHolder picks a bind routine from the
 * engagement-type string. Each routine sets the row's points, divider, image, relative time and
 * message text, then installs a click listener that opens either the item view screen or a soapbox
 * screen. Each click listener records the engagement as clicked through UserProfileManager, and
 * setContainerBackground reads that record on later binds to choose the seen or unseen background.
 * getId picks which id the soapbox screens receive, based on the same type string.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.elnovik.BaseActivity;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.model.Photo;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.elnovik.utilities.strings.IStringHelper;

/**
 * The context is cast to Activity or BaseActivity when a soapbox-routed row is clicked, so for
 * those rows it must be an instance of the matching class or the click throws ClassCastException.
 */
public class EngagementNotificationModel extends NotificationRecyclerViewModel<UserEngagement, EngagementNotificationModel.EngagementViewHolder> {
    private final IStringHelper stringsHelper;
    private final ImageLoader imageLoader;
    private final UserProfileManager userProfileManager;

    public EngagementNotificationModel(Context context, UserEngagement model, IStringHelper stringsHelper) {
        super(context, model);
        // A new ImageLoader is built for each model instance; it is used for both user avatars and
        // tagged-item photos.
        this.imageLoader= new ImageLoader(context);
        this.stringsHelper = stringsHelper;
        userProfileManager = UserProfileManager.getInstance(context);
    }

    @Override
    public int getItemType() {
        return 1;
    }

    @Override
    public void onBindViewHolder(EngagementViewHolder holder, int position) {
        // Comparisons put the constant first, so a null type matches no branch and the row is
        // hidden instead of throwing.
        String type = model.getEngagementType();
        // The background is set before branching, so even rows hidden by the final else get one.
        setContainerBackground(holder.container,model);
        // Holders are recycled, and an earlier bind of an unknown type may have left the container
        // GONE, so it is made visible again before the type-specific routine runs.
        holder.container.setVisibility(View.VISIBLE);
        if("GOT-REPLIES-ON-COMMENT".equals(type)){
            bindCommentReplied(holder);
        }else if("GOT-VOTES-ON-COMMENT".equals(type)){
            bindCommentVoted(holder);
        }else if("TAGGED-AN-ITEM".equals(type)){
            bindItemTagged(holder);
        }else if("POLL-VOTES".equals(type)){
            bindPollVoted(holder);
        }else if("UGC-ENTRY-DISCUSSION".equals(type)){
            bindUGCEntryDiscussion(holder);
        }else if("UGC-ENTRY-VOTES".equals(type)){
            bindUGCEntryVoted(holder);
        }else{
            // Any type string not listed above, including null, collapses the row to zero height.
            holder.container.setVisibility(View.GONE);
        }
    }

    private void bindUGCEntryDiscussion(EngagementViewHolder holder) {
        setOnClickListenerForSoapbox(holder);
        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);
        String relTime = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(relTime);
        // A soapbox type of 0 selects the poll-entry string; any other value selects the
        // post-entry string.
        final int soapboxtype = model.getDetails().getSoapboxType(model.getEngagementType());
        UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;
        // Without a first user, neither the avatar nor the message text is set by this routine.
        if(firstUser!=null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(),firstUser.getNetworkUserId());
            int text;
            if(soapboxtype==0){
                text = R.string.engagement_discussion_poll_entry;
            }else{
                text = R.string.engagement_discussion_post_entry;
            }
            // The string resource is formatted with the first user's display name and the
            // headline, and Html.fromHtml turns any markup in it into styled text.
            holder.text.setText(Html.fromHtml(context.getString(text,firstUser.getDisplayName(),model.getDetails().headline)));
        }
    }

    private void bindUGCEntryVoted(EngagementViewHolder holder) {
        setOnClickListenerForSoapbox(holder);
        holder.points.setVisibility(View.GONE);
        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);
        String relTime = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(relTime);
        // The avatar is styled with a 60dp corner radius and a 1dp border; bindItemTagged resets
        // these to zero because the same RoundedImageView may be reused for a photo.
        holder.image.setCornerRadius(CommonUtilities.getSizeInDp(context,60));
        holder.image.setBorderWidth((float) CommonUtilities.getSizeInDp(context,1));
        UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;
        int count = 0;
        String voteType = "";
        // Ties count as upvotes: 3 up and 3 down gives count 3 with the up_voted label, while 2 up
        // and 5 down gives count 5 with down_voted.
        if(model.getDetails().upvotes>=model.getDetails().downvotes){
            count = model.getDetails().upvotes;
            voteType = context.getString(R.string.up_voted);
        }else{
            count = model.getDetails().downvotes;
            voteType = context.getString(R.string.down_voted);
        }
        final int soapboxtype = model.getDetails().getSoapboxType(model.engagementType);
        if(firstUser!=null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(),firstUser.getNetworkUserId());
            holder.text.setText(stringsHelper.getSoapboxVotesText(model,count,voteType,soapboxtype));
        }
    }

    private void bindPollVoted(EngagementViewHolder holder) {
        setOnClickListenerForSoapbox(holder);
        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        holder.image.setVisibility(View.GONE);
        // Poll rows show no image; the text is formatted from the poll headline and its total vote
        // count.
        holder.text.setText(Html.fromHtml(context.getString(R.string.engagement_poll_votes,model.getDetails().headline,model.getDetails().totalVotes)));
        String relTime = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(relTime);
    }

    /**
     * Article comments open the item view screen; all other comments go through the soapbox
     * navigation.
     */
    public void bindCommentReplied(EngagementViewHolder holder){
        if(model.getDetails().isArticleComment())
            setOnClickListenerForItemView(holder);
        else
            setOnClickListenerForSoapbox(holder);
        int points = model.getDetails().points;

        // The points text is filled here even though the points view is hidden a few steps later
        // for reply rows.
        holder.points.setText(UIUtils.getCountAndTextSpannable(context,points, R.string.points,true, 1.75F));
        String relTime = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(relTime);
        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);
        UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;
        if(firstUser!=null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(),firstUser.getNetworkUserId());
            holder.text.setText(stringsHelper.getCommentRepliesText(model));
        }
    }

    public void bindCommentVoted(EngagementViewHolder holder){
        if(model.getDetails().isArticleComment())
            setOnClickListenerForItemView(holder);
        else
            setOnClickListenerForSoapbox(holder);
        holder.points.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.VISIBLE);
        holder.image.setVisibility(View.VISIBLE);
        int points = model.getDetails().points;
        String relTime = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(relTime);
        holder.image.setCornerRadius(CommonUtilities.getSizeInDp(context,60));
        holder.image.setBorderWidth((float) CommonUtilities.getSizeInDp(context,1));
        UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;
        int count = 0;
        String voteType = "";
        // Same tie rule as UGC votes, but the points label also follows the winner. With 4 up and
        // 1 down it shows the stored points value; with 1 up and 4 down it shows 0 points.
        if(model.getDetails().upvotes>=model.getDetails().downvotes){
            count = model.getDetails().upvotes;
            voteType = context.getString(R.string.up_voted);
            holder.points.setText(UIUtils.getCountAndTextSpannable(context,points, R.string.points,true, 1.75F));
        }else{
            count = model.getDetails().downvotes;
            voteType = context.getString(R.string.down_voted);
            holder.points.setText(UIUtils.getCountAndTextSpannable(context,0, R.string.points,true, 1.75F));
        }

        if(firstUser!=null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(),firstUser.getNetworkUserId());
            holder.text.setText(stringsHelper.getCommentVotesText(model,count,voteType));
        }
    }

    public void bindItemTagged(EngagementViewHolder holder){
        setOnClickListenerForItemView(holder);
        holder.points.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.VISIBLE);
        holder.text.setText(stringsHelper.getItemTaggedText(model));
        int points = model.getDetails().points;
        holder.points.setText(UIUtils.getCountAndTextSpannable(context,points, R.string.points,true, 1.75F));
        String relTime = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(relTime);
        Photo photo = model.getDetails().getPhoto();
        // Photo rows show the image square and unbordered, undoing the avatar styling a recycled
        // holder may carry; with no photo, or a photo without an image, the image view is hidden.
        if(photo!=null&&photo.hasImage()) {
            holder.image.setCornerRadius(0);
            holder.image.setBorderWidth(0f);
            holder.image.setOval(false);
            holder.image.setVisibility(View.VISIBLE);
            imageLoader.loadImage(photo,holder.image,false,null);
        }
        else
            holder.image.setVisibility(View.GONE);
    }

    public void setOnClickListenerForItemView(EngagementViewHolder holder){
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking the engagement as clicked makes the next bind of a high-priority row use
                // the seen background.
                UserProfileManager.getInstance(context).markEngagementAsClicked(model);
                Intent i = new Intent(v.getContext(), ItemViewActivity.class);
                // The item view receives a single-element id array with index 0, the same id as
                // the related item, and the cluster flag set.
                i.putExtra("bundle_key_id", new long[]{model.getDetails().itemId});
                i.putExtra("bundle_index", 0);
                i.putExtra("bundle_rel_item_id", model.getDetails().itemId);
                i.putExtra("bundle_showing_cluster", true);
                long commentId = model.getDetails().commentId;
                // A commentId of -1 leaves out the comment extra, so the item view opens without a
                // target comment.
                if(commentId!=-1){
                    i.putExtra("bundle_comment_id",commentId);
                }
                v.getContext().startActivity(i);
            }
        });
    }

    public void setOnClickListenerForSoapbox(EngagementViewHolder holder){
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileManager.getInstance(context).markEngagementAsClicked(model);
                long commentId = model.getDetails().commentId;
                // The soapbox type is recomputed from the model at click time, not captured at
                // bind time.
                final int soapboxtype = model.getDetails().getSoapboxType(model.getEngagementType());
                // Only a positive commentId with soapbox type 2 opens the comments screen (passing
                // -1 as its third argument). Every other case, including commentId 0 or -1, opens
                // the detailed soapbox with the commentId as given.
                if(commentId > 0){
                    if(soapboxtype == 2)
                        AppNavigator.startCommentsActivity((Activity)context,getId(model),-1,SoapboxEntry.toCommentType(soapboxtype));
                    else
                        AppNavigator.startDetailedSoapbox((BaseActivity) context,getId(model),soapboxtype,commentId,false,"");
                }
                else{
                    AppNavigator.startDetailedSoapbox((BaseActivity) context,getId(model),soapboxtype,commentId,false,"");
                }
            }
        });
    }

    /**
     * Comment reply and vote types resolve to the item id, POLL-VOTES to the poll id, and every
     * other type (for example the UGC entry types) to the object id.
     */
    private long getId(UserEngagement model){
        if("GOT-REPLIES-ON-COMMENT".equals(model.engagementType)
                || "GOT-VOTES-ON-COMMENT".equals(model.engagementType)){
            return model.getDetails().itemId;
        }else if("POLL-VOTES".equals(model.engagementType)){
            return model.details.pollID;
        }else{
            return model.details.objectID;
        }
    }

    /**
     * Rows that are not high priority always get the seen background; high-priority rows stay
     * unseen until clicked.
     */
    private void setContainerBackground(View container, UserEngagement engagement) {
        if(UserProfileManager.isHighPriority(engagement)){
            if(userProfileManager.isEngagementClicked(engagement))
                container.setBackgroundResource(R.drawable.engagement_container_seen);
            else
                container.setBackgroundResource(R.drawable.engagement_container_unseen);
        }else{
            container.setBackgroundResource(R.drawable.engagement_container_seen);
        }
    }

    /**
     * Looks up the row's views once per holder so that binds only reassign content.
     */
    public static class EngagementViewHolder extends RecyclerView.ViewHolder{
        public ViewGroup container;
        public RoundedImageView image;
        public TextView text;
        public TextView metadata;
        public TextView points;
        public View divider;

        public EngagementViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            image = view.findViewById(R.id.image);
            text = view.findViewById(R.id.engagement_text);
            metadata = view.findViewById(R.id.engagement_metadata);
            points = view.findViewById(R.id.points);
            divider = view.findViewById(R.id.divider);
        }
    }
}
