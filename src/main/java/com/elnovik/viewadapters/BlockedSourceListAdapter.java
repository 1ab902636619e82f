/*
 * Shows each blocked source by name in a RecyclerView. Tapping unblock removes the source from the
 * shared list and deletes it from the blocked sources in SourceDBAdapter by name. It then tells
 * the adapter the row is gone and logs an analytics event. The list passed to the constructor is
 * modified in place.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Source;
import com.elnovik.utilities.Constants;

import java.util.List;

/**
 * Lists blocked sources; tapping a row's unblock button deletes the source from the database and
 * removes the row.
 */
public class BlockedSourceListAdapter extends RecyclerView.Adapter<BlockedSourceListAdapter.ViewHolder> {

    private final Context context;
    private final List<Source> sources;

    public BlockedSourceListAdapter(Context context, List<Source> sources) {
        this.context = context;
        this.sources = sources;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_blocked_source, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.sourceName.setText(sources.get(position).getName());
        holder.unblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because earlier removals shift rows, which
                // can make the position given to onBindViewHolder stale. Example: with sources A,
                // B and C, unblocking A makes C's holder report 1 instead of 2.
                int position = holder.getAdapterPosition();
                // NO_POSITION means the holder no longer maps to a row, for instance while its
                // removal is still in progress, so the tap is dropped.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Source source = sources.remove(position);
                SourceDBAdapter.getInstance(context).removeBlockedSource(source.getName());
                // The list shrinks before the notification, so the item count and the adapter's
                // rows agree.
                notifyItemRemoved(position);
                AnalyticsManager.log(Constants.EVENT_UNBLOCK_SOURCE, EventParameter.from("Source name", source.getName()),
                        EventParameter.from("Unblocked from", "manage sources"));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return sources == null ? 0 : sources.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView sourceName;
        public View unblock;

        public ViewHolder(View view) {
            super(view);
            sourceName = view.findViewById(R.id.source_name);
            unblock = view.findViewById(R.id.button_unblock);
        }
    }
}
