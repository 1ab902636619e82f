/*
 * Base binding for soapbox entry rows shared by several row kinds, each supplying its own holder
 * subclass and item type. The full bind fills title, metadata, avatar, expand, mailbox, vote and
 * comment actions, image, type icon and an extras line, skipping optional views a layout lacks;
 * subclasses add extras through appendExtras. A partial bind carrying PAYLOAD_REBIND first swaps
 * in the latest model from DataManager and then runs the full bind again. Flags set through
 * setDetailedView, showMailbox and showActions change what the next bind shows.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elnovik.data.DataManager;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.Photo;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.BindingHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Show the soapbox entries
 */
public abstract class BaseSoapboxListModel<T extends SoapboxEntry, S extends BaseSoapboxViewHolder> extends RecyclerViewModel<SoapboxViewModel<T>, S> {
	/**
	 * Payload value a caller passes with an item change notification to ask for a fresh model and
	 * a complete rebind.
	 */
	public static final int PAYLOAD_REBIND = 1;
	protected final SoapboxActionListener listener;
	protected final ImageLoader imageLoader;
	protected final CommentsManager commentsManager;
	protected SoapboxManager soapboxManager;

	/**
	 * isDetailedView and showMailbox start false, while showOptions is set true in the
	 * constructor.
	 */
	protected boolean isDetailedView;
	protected boolean showMailbox;
	protected boolean showOptions;
	protected BindingHelper bindingHelper;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position,
								 List<Object> payloads) {
		// The superclass bind runs first; the rebind below then runs once per matching payload, so
		// two PAYLOAD_REBIND entries bind twice.
		super.onBindViewHolder(viewHolder, position, payloads);

		if (payloads != null) {
			for (int i = 0; i < payloads.size(); i++) {
				Object object = payloads.get(i);

				if (object instanceof Integer) {
					if (PAYLOAD_REBIND == (Integer) object) {
						doRebind();
						onBindViewHolder((S) viewHolder, position);
					}
				}
			}
		}
	}

	// Get the latest view model from DM
	public void doRebind() {
		// Looked up by entry type, mailbox and item id; a null result leaves the current model in
		// place.
		SoapboxViewModel soapboxViewModel = DataManager.getInstance().getSoapboxViewModel(model.entry.getType(),
			model.entry.mailbox, model.getItemId());

		if (soapboxViewModel != null) {
			model = soapboxViewModel;
		}
	}

	public BaseSoapboxListModel(Context context, SoapboxViewModel<T> item,
								SoapboxActionListener listener, ManagersProvider managersProvider,
								ImageLoader imageLoader) {
		super(context, item);
		this.listener = listener;
		this.imageLoader = imageLoader;
		soapboxManager = managersProvider.getSoapboxManager();
		this.commentsManager = CommentsManager.getInstance(context);

		// Vote and comment actions are shown unless showActions(false) is called.
		showOptions = true;

		bindingHelper = new BindingHelper(managersProvider);
	}

	@Override
	public void onBindViewHolder(final S viewHolder, int position) {
		if (viewHolder.title != null) {
			viewHolder.title.setText(model.entry.getTitle());
		}

		// A post time of 0 hides the metadata line.
		if (model.entry.postTime != 0) {
			viewHolder.metadata.setVisibility(View.VISIBLE);

			viewHolder.metadata.setText(bindingHelper
				.getSoapboxMetadata(model.entry, viewHolder.metadata.getContext()));

			// Needed so links inside the metadata text respond to taps.
			viewHolder.metadata.setMovementMethod(LinkMovementMethod.getInstance());

		} else {
			viewHolder.metadata.setVisibility(View.GONE);
		}

		if (viewHolder.avatar != null) {
			imageLoader.loadUserAvatar(viewHolder.avatar, model.entry.authorNetwork, model.entry.authorNetworkID);

			viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bindingHelper.handleAvatarClick(v.getContext(), model.entry);
				}
			});
		}

		viewHolder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSoapboxEntryPressed(model.entry);
				}
			}
		});

		// The expand action appears only when a listener exists to receive it.
		if (listener != null) {
			if (viewHolder.expand != null) {
				viewHolder.expand.setVisibility(View.VISIBLE);

				viewHolder.expand.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onSoapboxEntryActionExpand(model.entry);
					}
				});
			}
		} else if (viewHolder.expand != null) {
			viewHolder.expand.setVisibility(View.GONE);
		}

		if (viewHolder.mailbox != null) {
			// The mailbox label needs both a non-empty mailbox and showMailbox set; if either is
			// missing it is hidden.
			if (!TextUtils.isEmpty(model.entry.mailbox) && showMailbox) {
				viewHolder.mailbox.setText(model.entry.mailbox);
				viewHolder.mailbox.setVisibility(View.VISIBLE);
			} else {
				viewHolder.mailbox.setVisibility(View.GONE);
			}
		}

		if (showOptions) {
			bindingHelper.bindSoapboxOptions(viewHolder, model, listener);
			showActions(viewHolder);
		} else {
			hideActions(viewHolder);
		}

		if (viewHolder.image != null) {
			Photo photo = model.entry.getMainPhoto();

			if (photo != null) {
				viewHolder.image.setVisibility(View.VISIBLE);

				// Glide uses the context given at construction, not the holder's, and caches the
				// source image on disk.
				Glide.with(context).load(photo.getUrl())
					.centerCrop()
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.into(viewHolder.image);
			} else {
				viewHolder.image.setVisibility(View.GONE);
			}
		}

		if (viewHolder.typeIcon != null) {
			viewHolder.typeIcon.setImageResource(bindingHelper.getSoapboxImageSourceId(model.entry.getType()));

			int imageTintColor = bindingHelper.getSoapboxTintColor(model.entry.getType());
			UIUtils.tintImageView(viewHolder.typeIcon,
				ContextCompat.getColor(context, imageTintColor));
		}

		if (viewHolder.customQuestionAction != null) {
			// Always hidden here; a subclass that binds after this call can show it again.
			viewHolder.customQuestionAction.setVisibility(View.GONE);
		}

		// Now show extras
		if (viewHolder.extrasCount != null) {
			ArrayList<String> extras = new ArrayList<>();
			// Subclasses fill the list through appendExtras, and the collected strings are joined
			// with a divider into one line.
			appendExtras(extras);

			viewHolder.extrasCount.setText(UIUtils.concatWithDivider(extras));
		}
	}

	/**
	 * Hidden together, so a row with showActions(false) shows no vote or comment controls and no
	 * divider.
	 */
	protected void hideActions(BaseSoapboxViewHolder viewHolder) {
		viewHolder.upVote.setVisibility(View.GONE);
		viewHolder.downVote.setVisibility(View.GONE);
		viewHolder.voteCount.setVisibility(View.GONE);
		viewHolder.comments.setVisibility(View.GONE);
		viewHolder.divider.setVisibility(View.GONE);
	}

	protected void showActions(BaseSoapboxViewHolder viewHolder) {
		viewHolder.upVote.setVisibility(View.VISIBLE);
		viewHolder.downVote.setVisibility(View.VISIBLE);
		viewHolder.voteCount.setVisibility(View.VISIBLE);
		viewHolder.divider.setVisibility(View.VISIBLE);

		// Outside the detailed view, comments are hidden for type 2 and otherwise left at whatever
		// visibility they already had.
		if (isDetailedView) {
			viewHolder.comments.setVisibility(View.VISIBLE);
		} else {
			// Entries of type 2 hide the comments action in the list
			if (model.entry.getType() == 2) {
				viewHolder.comments.setVisibility(View.GONE);
			}
		}
	}

	public void setDetailedView(boolean detailedView) {
		this.isDetailedView = detailedView;
	}

	public void showMailbox(boolean show) {
		this.showMailbox = show;
	}

	/**
	 * Sets the flag only; the overload taking a holder does the actual showing on the next bind.
	 */
	public void showActions(boolean show) {
		this.showOptions = show;
	}

	@Override
	public long getItemId() {
		// The entry's id serves as the row's item id.
		return model.entry.getID();
	}

	/**
	 * Hook for subclasses to add strings to the extras line; does nothing by default.
	 */
	protected void appendExtras(ArrayList<String> extras) {
	}

	@Override
	public abstract int getItemType();
}
