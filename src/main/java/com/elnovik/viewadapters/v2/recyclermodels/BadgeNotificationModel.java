/*
 * Notification list row for a badge engagement. Binding sets the background from priority and
 * clicked state, picks the text by engagement type, draws the badge image on a background thread
 * and shows the formatted time. A tap marks the engagement as clicked and opens the user profile
 * with badges shown.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.strings.IStringHelper;

public class BadgeNotificationModel extends NotificationRecyclerViewModel<UserEngagement, BadgeNotificationModel.BadgeEngagementViewHolder> {

	private final IStringHelper stringsHelper;
	private final UserProfile userProfile;
	/**
	 * Shared instance fetched once and used for the clicked-state check when choosing the
	 * background.
	 */
	private final UserProfileManager userProfileManager;

	public BadgeNotificationModel(Context context, UserEngagement item, IStringHelper stringsHelper,
								  UserProfile userProfile) {
		super(context, item);

		this.stringsHelper = stringsHelper;
		this.userProfile = userProfile;
		this.userProfileManager = UserProfileManager.getInstance(context);
	}

	@Override
	public void onBindViewHolder(BadgeEngagementViewHolder viewHolder, int position) {
		viewHolder.container.setVisibility(View.VISIBLE);

		viewHolder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marking before navigating means the row gets the seen background the next time
				// it is bound.
				UserProfileManager.getInstance(context).markEngagementAsClicked(model);

				// The view's context is cast to Activity, so the row must be inflated with an
				// Activity context or the tap throws ClassCastException.
				Intent intent = CommonUtilities.generateUserProfileIntent((Activity) v.getContext());
				intent.putExtra("showBadges", true);

				v.getContext().startActivity(intent);
			}
		});

		setContainerBackground(viewHolder.container, model);

		// A fresh Badge copies owned level, type and subsystem from the engagement details; it
		// feeds both the obtained text and the image task.
		Badge badge = new Badge();
		badge.ownedLevel = model.getDetails().ownedLevel;
		badge.badgeType = model.getDetails().badgeType;
		badge.subsystem = model.getDetails().subsystem;

		// Only these three engagement types set the text; for any other type the text view keeps
		// whatever it held before.
		if ("BADGE-OBTAINED".equals(model.getEngagementType())) {
			viewHolder.text.setText(stringsHelper.getBadgeObtainedString(badge));
		} else if ("BADGE-GOT-DUSTY".equals(model.getEngagementType())) {
			viewHolder.text.setText(context.getString(R.string.badge_got_dusty));
		} else if ("BADGE-CLEAN-AGAIN".equals(model.getEngagementType())) {
			viewHolder.text.setText(context.getString(R.string.badge_cleaned_title));
		}

		// A new task on each bind draws the badge into the image view off the main thread, on the
		// shared thread pool.
		CreateBadgeTask task = new CreateBadgeTask();
		task.init(viewHolder.image, userProfile, badge, false);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		String timeText = DateTimeUtil.getFormattedTime(model.getTime());

		viewHolder.metadata.setText(timeText);
	}

	private void setContainerBackground(View v, UserEngagement item) {
		// Only a high-priority engagement that hasn't been clicked gets the unseen background;
		// every other case gets the seen one.
		if (UserProfileManager.isHighPriority(item)) {
			if (userProfileManager.isEngagementClicked(item)) {
				v.setBackgroundResource(R.drawable.engagement_container_seen);
			} else {
				v.setBackgroundResource(R.drawable.engagement_container_unseen);
			}
		} else {
			v.setBackgroundResource(R.drawable.engagement_container_seen);
		}
	}

	@Override
	public int getItemType() {
		return 2;
	}

	public static class BadgeEngagementViewHolder extends RecyclerView.ViewHolder {

		public ViewGroup container;
		public ImageView image;
		public TextView text, metadata;

		public BadgeEngagementViewHolder(View itemView) {
			super(itemView);

			container = itemView.findViewById(R.id.container);
			image = itemView.findViewById(R.id.image);
			text = itemView.findViewById(R.id.engagement_text);
			metadata = itemView.findViewById(R.id.engagement_metadata);
		}
	}
}
