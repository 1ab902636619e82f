/*
 * Wires a RecyclerView to a BaseRecyclerViewAdapter, a layout manager and a vertical spacing
 * decoration, then forwards model lists to that adapter. Builder.build fills in any piece the
 * caller left out, attaches the layout manager and adapter to the view, and hands that same
 * adapter, view and decoration to the FeedBundle it returns. setModels and addModels delegate to
 * that adapter, and setDecorations toggles the stored decoration on the stored view.
 */
package com.elnovik.utilities;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public class FeedBundle {
    private BaseRecyclerViewAdapter baseAdapter;
    private RecyclerView recyclerView;
    private VerticalSpaceItemDecoration spaceDecoration;

    /**
     * Delegates to the adapter set by Builder.build; a FeedBundle created with new instead of
     * through the builder holds a null adapter.
     */
    public void setModels(List<RecyclerViewModel> models) {
        baseAdapter.setModels(models);
    }

    public void addModels(List<RecyclerViewModel> models) {
        baseAdapter.addModels(models);
    }

    public BaseRecyclerViewAdapter getAdapter() {
        return baseAdapter;
    }

    /**
     * Removing before adding means repeated calls with true leave at most one copy of the
     * decoration on the view, and false leaves none. Nothing happens when no view is held.
     */
    public void setDecorations(boolean listDecorations, boolean verticalSpaceNeeded) {
        if (recyclerView != null) {
            recyclerView.removeItemDecoration(spaceDecoration);
            if (listDecorations) {
                recyclerView.addItemDecoration(spaceDecoration);
            }
        }
    }

    public static final class Builder {
        private Context context;
        private RecyclerView recyclerView;
        private BaseRecyclerViewAdapter baseAdapter;
        private RecyclerView.LayoutManager layoutManager;
        private EmptyViewData emptyViewData;
        private VerticalSpaceItemDecoration spaceDecoration;

        public Builder() {
        }

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder withRecyclerView(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            return this;
        }

        public Builder withBaseAdapter(BaseRecyclerViewAdapter baseAdapter) {
            this.baseAdapter = baseAdapter;
            return this;
        }

        public Builder withEmptyViewData(EmptyViewData data) {
            this.emptyViewData = data;
            return this;
        }

        public Builder withSpaceDecoration(VerticalSpaceItemDecoration spaceDecoration) {
            this.spaceDecoration = spaceDecoration;
            return this;
        }

        public Builder withLayoutManager(RecyclerView.LayoutManager layoutManager) {
            this.layoutManager = layoutManager;
            return this;
        }

        public FeedBundle build() {
            FeedBundle feedBundle = new FeedBundle();

            // recyclerView is required: it supplies the context when none was given and receives
            // the layout manager and adapter below, so build throws NullPointerException without
            // it.
            if (context == null) {
                context = recyclerView.getContext();
            }

            // The default spacing is whatever CommonUtilities.getSizeInDp returns for 16 in this
            // context.
            if (spaceDecoration == null) {
                spaceDecoration = new VerticalSpaceItemDecoration(CommonUtilities.getSizeInDp(context, 16));
            }
            if (baseAdapter == null) {
                baseAdapter = new BaseRecyclerViewAdapter(context);
            }

            feedBundle.spaceDecoration = this.spaceDecoration;
            feedBundle.baseAdapter = this.baseAdapter;
            feedBundle.recyclerView = this.recyclerView;
            // With no supplied layout manager the list gets a LinearLayoutManager, which is
            // vertical by default.
            if (layoutManager != null) {
                feedBundle.recyclerView.setLayoutManager(layoutManager);
            } else {
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                feedBundle.recyclerView.setLayoutManager(linearLayoutManager);
            }
            feedBundle.recyclerView.setAdapter(baseAdapter);
            // The empty-view model is set up only after the adapter is attached to the view.
            if (emptyViewData != null) {
                baseAdapter.initEmptyModel(emptyViewData);
            }

            return feedBundle;
        }
    }
}
