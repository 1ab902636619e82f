package com.elnovik;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.UserFollowListModel;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Lists the users that the identity in "bundle_id" follows ("bundle_isfollowing" true) or the
 * users that follow it (false). Each row's button follows or unfollows that user.
 */
public class FollowersFollowingActivity extends BaseActivity implements UserFollowListModel.ActionListener {

    private static final String TAG = FollowersFollowingActivity.class.getCanonicalName();

    private BaseRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private View progress;
    private UserProfileManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ElnoVikApplication.getApp(this).getAppComponent().inject(this);
        setContentView(R.layout.activity_followers_following);

        boolean isFollowing = getIntent().getBooleanExtra("bundle_isfollowing", false);
        LoginIdentity identity = getIntent().getParcelableExtra("bundle_id");
        manager = UserProfileManager.getInstance(this);

        setSupportActionBar(getToolbar());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setTitle(isFollowing ? R.string.following : R.string.followers);

        progress = findViewById(R.id.progress);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BaseRecyclerViewAdapter(this);
        adapter.initEmptyModel(new EmptyViewData(this, R.string.nothing_here, 0));
        recyclerView.setAdapter(adapter);

        ImageLoader imageLoader = new ImageLoader(this);
        disposables.add((isFollowing ? manager.getFollowing(identity) : manager.getFollowers(identity))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(users -> {
                    progress.setVisibility(View.GONE);
                    List<RecyclerViewModel> models = new ArrayList<>();
                    if (users != null) {
                        for (LoginIdentity user : users) {
                            models.add(new UserFollowListModel(this, user, this, imageLoader));
                        }
                    }
                    adapter.setModels(models);
                }, e -> {
                    LogUtils.LOGW(TAG, "Error fetching follow list");
                    progress.setVisibility(View.GONE);
                    Snackbar.make(recyclerView, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                }));
    }

    @Override
    public void onFollow(LoginIdentity loginIdentity) {
        onFollowChange(manager.followUser(loginIdentity));
    }

    @Override
    public void onUnfollow(LoginIdentity loginIdentity) {
        onFollowChange(manager.unfollowUser(loginIdentity));
    }

    /**
     * Rows draw the follow state only when bound, so all rows are bound again once the server
     * answers.
     */
    private void onFollowChange(Single<ResponseBody> request) {
        disposables.add(request
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(body -> adapter.notifyDataSetChanged(),
                        e -> Snackbar.make(recyclerView, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
