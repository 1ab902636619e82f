/*
 * Lists the items the user saved for reading later, loading them from the item metadata database
 * when the fragment resumes or is unhidden. Each saved item is wrapped in a Clusters entry so the
 * cluster display inherited from BasicFragment can show it, and the adapter reports back when an
 * item is no longer marked for later so it can be removed in place. Pull to refresh is turned off
 * for this list.
 */
package com.elnovik.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.elnovik.R;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.viewadapters.ArticleOptionsListener;

import java.util.ArrayList;
import java.util.List;

public class SavedItemsFragment extends BasicFragment implements ArticleOptionsListener.OnReadLaterChangedListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_show_clusters,container,false);
        // Dropping the previous adapter makes the first fetchData build a new one for this view.
        adapter = null;
        initViews(view,null);
        mSwipeToRefresh.setEnabled(false);
        resizeFont();
        // Replays the stored visibility through setUserVisibleHint now that the views exist.
        setUserVisibleHint(isVisible);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchData();
    }

    @Override
    public void refresh(boolean shouldRefresh) {
        super.refresh(shouldRefresh);
    }

    @Override
    public String getEmptyTextTitle() {
        return getString(R.string.no_results_read_later);
    }

    @Override
    public String getEmptyTextSubtitle() {
        return "";
    }

    @Override
    public Drawable getEmptyDrawable() {
        return ContextCompat.getDrawable(getActivity(),R.drawable.ic_saved_empty_state);
    }

    @Override
    public void fetchData(){
        List<Clusters> clusters = new ArrayList<>();
        List<RelatedItems> items = ItemMetaDataDbAdapter.getInstance(getActivity()).getReadLaterItems();
        if(items != null && items.size()>0){
            for (RelatedItems item : items){
                // An item with no cluster gets a new one holding only itself; setItemToShow then
                // marks which item of the cluster is displayed.
                if(item.clusters == null){
                    item.clusters = new Clusters();
                    item.clusters.getRelatedItems().add(item);
                }
                item.clusters.setItemToShow(item.getItemID());
                clusters.add(item.clusters);
            }
            hideEmptyText();
            recyclerView.setVisibility(View.VISIBLE);
            // showClusterData sets up the adapter, so the read-later listener is registered only
            // after it.
            showClusterData(clusters,true);
            adapter.setOnReadLaterChangedListener(this);
        }else{
            showEmptyText();
        }
        // Reported with the cluster count, which is 0 when the empty state is shown.
        setupFlurryEvent(clusters.size());
    }

    @Override
    public void onChanged(boolean readLater, long itemID) {
        // Only unsaving matters here; the item is removed from the adapter, and the empty state
        // appears once the last one is gone.
        if(!readLater){
            adapter.removeRelatedItem(itemID);
            if(adapter.getItemCount() == 0){
                showEmptyText();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Coming back into view hides the perspectives and reloads, so items saved or unsaved
        // elsewhere show up.
        if(!hidden){
            if(activity!=null) {
                activity.hidePerspectives();
            }
            fetchData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            if(activity!=null) {
                activity.hidePerspectives();
            }
        }
    }
}
