/*
 * Shows a list of topics, each with a remove button and, for topics of type 0, a notification
 * toggle. A remove tap deletes the topic from the list passed to the constructor, which the
 * adapter holds by reference, so the caller's list shrinks too, and the listener is told. A toggle
 * tap flips the topic's followed flag, redraws the icon, logs an analytics event, saves the topic
 * through TopicDBAdapter, starts RegisterNotificationIdTaskV7 and confirms with a Snackbar.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Topic;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.UIUtils;

import java.util.List;

public class TopicsAdapter extends RecyclerView.Adapter<TopicsAdapter.ViewHolder> {

	private final Context context;
	private final List<Topic> topics;
	/**
	 * May be null, in which case removals are not reported to anyone.
	 */
	private PopularTopicsAdapter.OnTopicStateChangeListener listener;

	public TopicsAdapter(Context context, List<Topic> topics, PopularTopicsAdapter.OnTopicStateChangeListener listener) {
		this.context = context;
		this.topics = topics;
		this.listener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.list_item_topic, parent, false);

		return new ViewHolder(view);

	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final Topic topic = topics.get(position);
		holder.topicNameText.setText(topic.getTopicName());
		holder.removeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The holder's current adapter position is read at tap time rather than the bound
				// position, because earlier removals shift rows after binding. For example, a row
				// bound at 3 sits at 2 once row 0 is removed.
				final int position = holder.getAdapterPosition();
				final Topic topic = topics.get(position);
				topics.remove(topic);
				// Detaches the handler from the removed row's button so further taps on it do
				// nothing.
				holder.removeIcon.setOnClickListener(null);
				notifyItemRemoved(position);
				if (listener != null) {
					// Removal is reported with -1 as the state value.
					listener.onTopicStateChanged(topic, -1);
				}
			}
		});
		// only topics of type 0 get the notification toggle
		if (topic.getTopicType() == 0) {
			holder.toggleIcon.setVisibility(View.VISIBLE);
			updateDrawable(holder.toggleIcon, topic);
			UIUtils.tintImageView(holder.toggleIcon, ContextCompat.getColor(context, R.color.notification_toggle_tint));
			// Each toggle is tagged with its topic name, so the view can be matched to a topic by
			// name.
			holder.toggleIcon.setTag(topic.getTopicName());
			holder.toggleIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The in-memory Topic is flipped first, so the icon, the log entry, the saved
					// row and the Snackbar all use the new state.
					boolean followed = !topic.isFollowed();
					topic.setFollowed(followed);
					updateDrawable((ImageView) v, topic);
					if (followed) {
						AnalyticsManager.log("Topic followed from drawer", EventParameter.from("topic", topic.getTopicName()));
					} else {
						AnalyticsManager.log("Topic unfollowed from drawer", EventParameter.from("topic", topic.getTopicName()));
					}
					// The database write comes before the registration task is started.
					TopicDBAdapter.getInstance(context).updateTopic(topic);
					new RegisterNotificationIdTaskV7(context).execute();
					if (followed) {
						Snackbar.make(holder.itemView, context.getString(R.string.notify_topic_followed, topic.getTopicName()), Snackbar.LENGTH_LONG).show();
					} else {
						Snackbar.make(holder.itemView, context.getString(R.string.notify_topic_unfollowed, topic.getTopicName()), Snackbar.LENGTH_LONG).show();
					}
				}
			});
		} else {
			// Holders are recycled, so the toggle must be hidden explicitly. Otherwise a holder
			// that last showed a type-0 topic would keep its visible toggle.
			holder.toggleIcon.setVisibility(View.GONE);
		}
	}

	public void updateDrawable(ImageView toggle, Topic topic) {
		// The on icon is used while the topic is followed and the off icon otherwise.
		int icon = topic.isFollowed() ? R.drawable.ic_favorites_notifications_on : R.drawable.ic_favorites_notifications_off;
		toggle.setImageResource(icon);
	}

	@Override
	public int getItemCount() {
		// A null topic list is shown as zero rows.
		return topics == null ? 0 : topics.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView topicNameText;
		public ImageView removeIcon;
		public ImageView toggleIcon;

		public ViewHolder(View view) {
			super(view);
			topicNameText = view.findViewById(R.id.text_name);
			removeIcon = view.findViewById(R.id.button_remove);
			toggleIcon = view.findViewById(R.id.toggle_notification);
		}
	}

}
