/*
 * Feed adapter on top of AdsAdapter that keeps bound rows in step with a SoapboxManager. onResume
 * registers a listener whose callbacks find a changed entry by id and rebind only that row, and
 * onPause removes it, so the owning screen must call the two in pairs. Poll rows ask the manager
 * for fresh results when they are attached, and the results come back through the same listener.
 * Entries can also be dropped by author, or for being deleted, reported or from a blocked user,
 * through the base adapter's removeEntries.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollListModel;

import java.util.List;

public class SoapboxAdapter extends AdsAdapter {

    private static final String TAG = SoapboxAdapter.class.getCanonicalName();

    private SoapboxManager soapboxManager;

    /**
     * Created once in the constructor, so the same instance is both added in onResume and removed
     * in onPause.
     */
    private SoapboxManager.SoapboxListener soapboxListener;

    public SoapboxAdapter(Context context, ManagersProvider provider, List<AdConsumerV2> adConsumers) {
        super(context, adConsumers);

        soapboxManager = provider.getSoapboxManager();

        soapboxListener = new SoapboxManager.SoapboxListener() {
            @Override
            public void onPollResultReceived(SoapboxEntry entry) {
                // An entry that is not in this adapter gives -1 and causes no update.
                int idx = indexOfID(entry.getID());
                if(idx != -1)
                    notifyItemChanged(idx);

                LogUtils.LOGIP(TAG, "idx of is %d on list with %d ", idx, models.size());
            }

            @Override
            public void onEntryVoted(SoapboxEntry entry, boolean upVoted) {
                int idx = indexOfID(entry.getID());
                if(idx != -1)
                    notifyItemChanged(idx);
            }

            @Override
            public void onEntryEdited(SoapboxEntry entry) {
                int idx = indexOfID(entry.getID());
                if(idx != -1)
                    notifyItemChanged(idx);
            }
        };
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions with view type -1 are bound by collapsing the row instead of asking the model.
        if(getItemViewType(position) == -1) {
            bindUnknown(holder, position);
        } else {
            models.get(position).onBindViewHolder(holder, position);
        }
    }

    /**
     * Sets the row height to 0 so an unrecognized item takes no space; a holder without layout
     * params is left as it is.
     */
    private void bindUnknown(RecyclerView.ViewHolder holder, int position) {
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if(params != null) {
            params.height = 0;
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Attaching a poll row starts a results fetch when the manager says one is needed. The
        // result reaches the row through onPollResultReceived and notifyItemChanged.
        if(holder instanceof SoapboxPollListModel.PollViewHolder) {
            //Update poll entry on attach if necessary
            SoapboxPoll entry = (SoapboxPoll) getSoapboxEntry(holder);
            if(entry != null && soapboxManager.shouldFetchPollResults(entry)) {
                soapboxManager.fetchPollResultsWithCallback(entry);
            }
        }
    }

    private SoapboxEntry getSoapboxEntry(RecyclerView.ViewHolder holder) {
        // The adapter position is used as a list index; there is no entry while it is unknown.
        int idx = holder.getAdapterPosition();
        if(idx == RecyclerView.NO_POSITION) {
            return null;
        }
        // Assumes the model at that index wraps a SoapboxViewModel; in this adapter the only
        // caller is the poll-holder branch of onViewAttachedToWindow.
        SoapboxViewModel model = (SoapboxViewModel) models.get(idx).getModel();
        return model.entry;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if(holder instanceof SoapboxPollListModel.PollViewHolder) {
            SoapboxPollListModel.PollViewHolder pollViewHolder = (SoapboxPollListModel.PollViewHolder) holder;
            // Cancelling the running animations on detach stops them from continuing on a view
            // that may be recycled for another entry.
            pollViewHolder.pollOptionsContainer.animate().cancel();
            pollViewHolder.pollProgressBar.animate().cancel();
        }
    }

    public void onResume() {
        //Refresh all items on the next looper iteration
        new Handler(Looper.myLooper()).post(
                () -> notifyItemRangeChanged(0, getItemCount()));

        // The listener only exists between onResume and onPause, so changes made while paused are
        // caught up by the posted full refresh. This must run on a thread with a Looper, such as
        // the main thread, or the Handler cannot be created.
        soapboxManager.addListener(soapboxListener);
    }

    public void onPause() {
        soapboxManager.removeListener(soapboxListener);
    }

    /**
     * Removes each SoapboxViewModel row by the given author. authorNetworkId must not be null,
     * since equals is called on it.
     */
    public void removeEntriesWithAuthor(final String authorNetworkId) {
        removeEntries(entry -> entry.getModel() instanceof SoapboxViewModel
                && authorNetworkId.equals(((SoapboxViewModel) entry.getModel()).entry.authorNetworkID));
    }

    /**
     * Drops soapbox rows that the manager marks deleted or reported, or whose author
     * CommentsManager reports as blocked; rows of other model types are kept.
     */
    public void filterBlocked() {

        removeEntries(new Predicate<RecyclerViewModel>() {

            // Fetched once per filterBlocked call, when the predicate is created, not once per
            // row.
            public CommentsManager commentsManager = CommentsManager.getInstance(context);

            @Override
            public boolean apply(RecyclerViewModel recyclerViewModel) {
                if(recyclerViewModel.getModel() instanceof SoapboxViewModel) {
                    SoapboxEntry entry = ((SoapboxViewModel) recyclerViewModel.getModel()).entry;
                    return soapboxManager.isDeleted(entry)
                            || soapboxManager.isReported(entry)
                            || commentsManager.isCommentingUserBlocked(entry.authorNetworkID);
                }

                return false;
            }
        });
    }

}
