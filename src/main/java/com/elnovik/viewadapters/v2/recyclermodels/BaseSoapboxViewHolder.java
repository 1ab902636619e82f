/*
 * Holds the views a soapbox row can contain, looked up by id once when the holder is made so
 * binding code can reach them directly. Subclasses supply the layouts; any id missing from a
 * layout leaves the matching field null, which is why binding checks several fields before use.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;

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

	/**
	 * The og-prefixed card views are looked up the same way and are null in layouts without them.
	 */
	public CardView ogCard;
	public ViewGroup ogContainer;
	public TextView ogTitle, ogBody;
	public TextView ogSource;
	public ImageView ogCover;

	public BaseSoapboxViewHolder(View itemView) {
		super(itemView);

		// Container, metadata, vote, comment and divider views are used without null checks in
		// binding, so every layout for this holder must include them.
		container = itemView.findViewById(R.id.container);
		avatar = itemView.findViewById(R.id.image_avatar);
		title = itemView.findViewById(R.id.text_title);
		expand = itemView.findViewById(R.id.action_expand);
		metadata = itemView.findViewById(R.id.text_metadata);
		extrasCount = itemView.findViewById(R.id.text_extras_count);
		comments = itemView.findViewById(R.id.action_comments);
		voteCount = itemView.findViewById(R.id.action_vote_count);
		upVote = itemView.findViewById(R.id.action_up_vote);
		downVote = itemView.findViewById(R.id.action_down_vote);
		customQuestionAction = itemView.findViewById(R.id.action_for_question);
		divider = itemView.findViewById(R.id.divider);
		mailbox = itemView.findViewById(R.id.text_mailbox);
		image = itemView.findViewById(R.id.link_image);
		typeIcon = itemView.findViewById(R.id.image_type);

		ogCard = itemView.findViewById(R.id.og_card);
		ogContainer = itemView.findViewById(R.id.og_container);
		ogTitle = itemView.findViewById(R.id.og_title);
		ogBody = itemView.findViewById(R.id.og_body);
		ogSource = itemView.findViewById(R.id.og_source);
		ogCover = itemView.findViewById(R.id.og_cover);
	}
}
