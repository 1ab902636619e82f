/*
 * Shows popular topics, each with its name and three choices: block, favorite and default, coded
 * as 1, 0 and -1. Binding selects the choice given by the topic's getTopicType. A tap tells the
 * listener and reselects the choice in the same holder at once. The adapter never changes the
 * Topic itself, so a later rebind shows getTopicType again unless the listener's handling changes
 * it.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.model.Topic;

import java.util.List;

public class PopularTopicsAdapter extends RecyclerView.Adapter<PopularTopicsAdapter.ViewHolder> {

    private final Context context;
    /**
     * Held as given; null gives zero rows.
     */
    private final List<Topic> topics;
    /**
     * May be null; every tap checks it and still updates the row.
     */
    private OnTopicStateChangeListener listener;

    public PopularTopicsAdapter(Context context, List<Topic> topics, OnTopicStateChangeListener listener) {
        this.context = context;
        this.topics = topics;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        final View viewLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_popular_topic, parent, false);
        return new PopularTopicsAdapter.ViewHolder(viewLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull PopularTopicsAdapter.ViewHolder holder, int position) {
        // The click handlers capture this topic and holder. They are replaced on each bind, so a
        // recycled holder reports the topic it now shows.
        final Topic topic = topics.get(position);
        holder.topicNameText.setText(topic.getTopicName());
        updateImageSelection(holder, topic.getTopicType());

        holder.blockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) { listener.onTopicStateChanged(topic, 1); }
                updateImageSelection(holder, 1);
            }
        });

        holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) { listener.onTopicStateChanged(topic, 0); }
                updateImageSelection(holder, 0);
            }
        });

        holder.defaultText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) { listener.onTopicStateChanged(topic, -1); }
                updateImageSelection(holder, -1);
            }
        });
    }

    /**
     * Example: state 0 selects only the favorite icon and paints the default text gray, while -1
     * selects the default text and paints it in the secondary color. Any value other than -1, 0 or
     * 1 selects nothing.
     */
    private void updateImageSelection(@NonNull PopularTopicsAdapter.ViewHolder holder, int topicState) {
        holder.blockIcon.setSelected(topicState == 1);
        holder.favoriteIcon.setSelected(topicState == 0);
        holder.defaultText.setSelected(topicState == -1);

        if (holder.defaultText.isSelected()) {
            holder.defaultText.setTextColor(context.getResources().getColor(R.color.secondary));
        } else {
            holder.defaultText.setTextColor(context.getResources().getColor(R.color.gray_1));
        }
    }

    @Override
    public int getItemCount() {
        return topics == null ? 0 : topics.size();
    }

    /**
     * Looks up its four views once when created, so binds don't search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView topicNameText;
        public TextView defaultText;
        public ImageButton blockIcon;
        public ImageButton favoriteIcon;

        public ViewHolder(View view) {
            super(view);
            topicNameText = view.findViewById(R.id.text_topic_name);
            defaultText = view.findViewById(R.id.text_default);
            blockIcon = view.findViewById(R.id.image_blocked);
            favoriteIcon = view.findViewById(R.id.image_fav);
        }
    }

    public interface OnTopicStateChangeListener {

        /**
         * This method is called when user changes state of a topic.
         * @param topic the topic whose state has changed
         * @param topicState the new state: -1 for default, 0 for favorite, 1 for blocked
         */
        void onTopicStateChanged(Topic topic, int topicState);

    }
}
