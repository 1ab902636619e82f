package com.elnovik.viewadapters.v2.recyclermodels;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;

/**
 * Holds the views shared by soapbox rows. Views a layout lacks are left null, so binding code
 * checks the optional ones.
 */
public abstract class BaseSoapboxViewHolder extends RecyclerView.ViewHolder {

	public ViewGroup container;
	public ImageView avatar;
	public TextView title;
	public TextView metadata;
	public ImageView expand;
	public TextView extrasCount;
	public TextView comments;
	public TextView voteCount;
	public ImageView upVote;
	public ImageView downVote;
	public TextView customQuestionAction;
	public View divider;
	public TextView mailbox;
	public ImageView image;
	public ImageView typeIcon;

	public CardView ogCard;
	public ViewGroup ogContainer;
	public TextView ogTitle, ogBody;
	public TextView ogSource;
	public ImageView ogCover;

	public BaseSoapboxViewHolder(View itemView) {
		super(itemView);

		container = (ViewGroup) itemView.findViewById(R.id.container);
		avatar = (ImageView) itemView.findViewById(R.id.image_avatar);
		title = (TextView) itemView.findViewById(R.id.text_title);
		expand = (ImageView) itemView.findViewById(R.id.action_expand);
		metadata = (TextView) itemView.findViewById(R.id.text_metadata);
		extrasCount = (TextView) itemView.findViewById(R.id.text_extras_count);
		comments = (TextView) itemView.findViewById(R.id.action_comments);
		voteCount = (TextView) itemView.findViewById(R.id.action_vote_count);
		upVote = (ImageView) itemView.findViewById(R.id.action_up_vote);
		downVote = (ImageView) itemView.findViewById(R.id.action_down_vote);
		customQuestionAction = (TextView) itemView.findViewById(R.id.action_for_question);
		divider = itemView.findViewById(R.id.divider);
		mailbox = (TextView) itemView.findViewById(R.id.text_mailbox);
		image = (ImageView) itemView.findViewById(R.id.link_image);
		typeIcon = (ImageView) itemView.findViewById(R.id.image_type);

		// Views for the open graph preview card; null in layouts that do not have one.
		ogCard = (CardView) itemView.findViewById(R.id.og_card);
		ogContainer = (ViewGroup) itemView.findViewById(R.id.og_container);
		ogTitle = (TextView) itemView.findViewById(R.id.og_title);
		ogBody = (TextView) itemView.findViewById(R.id.og_body);
		ogSource = (TextView) itemView.findViewById(R.id.og_source);
		ogCover = (ImageView) itemView.findViewById(R.id.og_cover);
	}
}
