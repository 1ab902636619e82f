package com.elnovik;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.SearchArticleModel;
import com.elnovik.tasks.GetSearchedArticleTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Article search, opened from the main screen's menu: the query typed in the toolbar runs
 * GetSearchedArticleTask, and the found items are listed in search mode; a tap opens the article as
 * in the feed.
 */
public class SearchActivity extends ActionBarFragmentActivity implements SummaryViewAdapter.SummaryClickListener,
        GetSearchedArticleTask.GetSearchArticles {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private SummaryViewAdapter adapter;
    private GetSearchedArticleTask task;
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        UIUtils.initToolbar(this, getToolbar(), 0, true);
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SummaryViewAdapter(this, null, this, null, SummaryViewAdapter.MODE_SEARCH);
        recyclerView.setAdapter(adapter);

        SearchView searchView = findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                search(text);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                return false;
            }
        });
    }

    private void search(String text) {
        if (task != null) {
            task.cancel(true);
        }
        query = text;
        task = new GetSearchedArticleTask(this, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text);
    }

    @Override
    public void onReceiveResult(SearchArticleModel result) {
        adapter.clear();
        List<RelatedItems> items = result.getItems() == null ? new ArrayList<RelatedItems>() : result.getItems();
        List<Clusters> rows = new ArrayList<>();
        for (RelatedItems item : items) {
            Clusters row = new Clusters();
            row.setRelatedItems(items);
            row.setItemToShow(item.itemID);
            rows.add(row);
        }
        adapter.addClusters(rows);
        showEmpty(rows.isEmpty() ? getString(R.string.no_search_results, query) : null);
    }

    @Override
    public void onReceiveError() {
        adapter.clear();
        showEmpty(getString(R.string.unknown_error));
    }

    private void showEmpty(String text) {
        emptyView.setText(text);
        emptyView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(text == null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRelatedItemClicked(RelatedItems relatedItem, Clusters cluster) {
        CommonUtilities.onRelatedItemClicked(this, relatedItem, cluster, getItemViewsIds(), adapter.isShowingCluster());
    }

    @Override
    public void onRelatedItemLongClickListener(RelatedItems relatedItem, Clusters cluster) {
    }

    @Override
    public void onLatestCommentClick(RelatedItems item, long commentId) {
    }

    /**
     * The found articles' ids, videos left out, for the article pager.
     */
    private long[] getItemViewsIds() {
        List<Long> ids = new ArrayList<>();
        for (Clusters row : adapter.getClusters()) {
            if (!row.getShowedItem().isVideo()) {
                ids.add(row.getShowedItem().getItemID());
            }
        }
        return CommonUtilities.listToPrimitive(ids);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }
}
