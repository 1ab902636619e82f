/*
 * Lists the sources that SourceDBAdapter returns, using BlockedSourceListAdapter, and shows an
 * empty-state view when there are none. A data observer watches the adapter for removals. Any
 * removal marks the list as changed and switches to the empty view once the last item is gone. On
 * every pause after such a change, the activity sends a local "event_sources_changed" broadcast so
 * other screens can refresh.
 */
package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.database.SourceDBAdapter;
import com.elnovik.model.Source;
import com.elnovik.viewadapters.BlockedSourceListAdapter;

import java.util.List;

public class ManageSourceActivity extends AppCompatActivity{
    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SourceDBAdapter sourceDBAdapter;
    private View mEmpty;
    /**
     * Set by the adapter observer on the first removal and never reset, so every later pause
     * re-sends the broadcast.
     */
    private boolean notifySoucesChanges;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_sources);
        mRecyclerView = findViewById(R.id.recycler_view);
        mEmpty = findViewById(R.id.txtEmpty);
        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sourceDBAdapter = SourceDBAdapter.getInstance(this);
        List<Source> sources = sourceDBAdapter.getAllSources();
        // With no sources the RecyclerView gets no layout manager or adapter; it is simply hidden.
        if (sources.isEmpty())
            showEmptyView();
        else {
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(mLayoutManager);

            final BlockedSourceListAdapter mAdapter = new BlockedSourceListAdapter(this, sources);
            // Only removals are observed; inserts or changes do not mark the list as changed.
            mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    notifySoucesChanges = true;
                    // Item count is read after the removal, so deleting the last of one source
                    // gives 0 and swaps in the empty view.
                    if (mAdapter.getItemCount() == 0)
                        showEmptyView();
                }
            });
            mRecyclerView.setAdapter(mAdapter);
        }
    }
    private void showEmptyView(){
        mRecyclerView.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
    }

    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            mToolbar = findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The broadcast goes out on pause rather than on each removal, so several removals in one
        // visit send one event. Its "blocked_source" extra is always false here.
        if (notifySoucesChanges) {
            Intent intent = new Intent("event_sources_changed");
            intent.putExtra("blocked_source",false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow is routed to back, so it leaves the screen the same way the hardware
            // back button does.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
