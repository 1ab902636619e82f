/*
 * Shows one user's profile screen: a header with name, avatar and tagline, a tabbed pager,
 * follower and following counts and a follow button. onCreate reads the user's identity from
 * intent extras, wires the views and starts the follow-count query; onStart then runs
 * UserProfileAndPostsTask unless a profile was already restored from saved state. On success the
 * profile and posts are stored, sent out as local broadcasts, and used to fill the tab titles and
 * tagline. Follow and unfollow calls change the shown follower count locally once counts have
 * arrived, or fetch them again otherwise. Rx subscriptions go into the inherited disposables, and
 * the task is cancelled in onStop.
 */
package com.elnovik;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.fragments.EditTaglineDialog;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.userprofile.UserProfilePagerAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;
import com.elnovik.tasks.UserProfileAndPostsTask;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.BindingHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;

import okhttp3.ResponseBody;

public class UserProfileActivity extends BaseActivity implements TaskListener<UserProfileAndPostsTask.Response> {

    /**
     * Used only as the tag for the follow-related error logs.
     */
    private static final String TAG = UserProfileActivity.class.getCanonicalName();
    private ContentLoadingProgressBar mProgressBar;
    private Toolbar mToolbar;
    private ViewPager viewPager;
    private String userName;
    private String displayName;
    private String networkName;
    private String serverKey;
    private boolean isCurrentUser;
    private TabLayout tabLayout;
    /**
     * Latest profile task; each fetchDataAsync call replaces it, and onStop cancels whichever one
     * is held.
     */
    private UserProfileAndPostsTask task;
    private ArrayList<SoapboxEntry> userPosts;
    /**
     * Null until the task succeeds or a saved copy is restored; onStart fetches only while it is
     * null.
     */
    private UserProfile userProfile;
    private TextView tagline;
    private ImageView mAvatar;
    private ImageView mProfileBackground;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    protected TextView followersText;
    protected TextView followingText;
    protected TextView followTextCTA;
    private int followingCount;
    private int followersCount;
    /**
     * Set only in fetchFollowCount's onNext; follow and unfollow check it to choose between
     * adjusting the counts and fetching them again.
     */
    private boolean followCountsLoaded;
    /**
     * Built once in onCreate and passed to every follow query, follow and unfollow call.
     */
    private LoginIdentity loginIdentity;
    private UserProfileManager manager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile);
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.default_bg));

        displayName = getIntent().getStringExtra("bundle_display_name");
        networkName = getIntent().getStringExtra("bundle_network_name");
        userName = getIntent().getStringExtra("bundle_username");
        serverKey = getIntent().getStringExtra("bundle_server_key");
        // Drives tagline editing, follow button visibility, whether dusty badges count, and the
        // "Self" analytics parameter.
        isCurrentUser = CommentsManager.isCurrentUser(userName);

        loginIdentity = new LoginIdentity();
        loginIdentity.userName = userName;
        loginIdentity.networkName = networkName;
        loginIdentity.displayName = displayName;
        loginIdentity.serverKey = serverKey;

        manager = UserProfileManager.getInstance(this);

        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // mini back button
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new UserProfilePagerAdapter(this, getSupportFragmentManager(), this.displayName, this.isCurrentUser));
        // Keeps up to two pages on each side of the current one alive instead of destroying them
        // when swiping away.
        viewPager.setOffscreenPageLimit(2);

        if (getIntent().getBooleanExtra("showBadges", false)) {
            // Remove it so view pager adapter will remember last selected item
            getIntent().removeExtra("showBadges");
            viewPager.setCurrentItem(1);
        } else if (CommonUtilities.isRTL()) {
            // In right-to-left layouts the tabs are mirrored, so the last index is the first
            // logical tab; updateTabsTexts uses the same mirroring.
            viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page 1 is logged as "points" and any higher page as "badges"; page 0 is not
                // logged, but every selection sends ACTION_PAGE_SELECT.
                if (position > 0) {
                    AnalyticsManager.log(String.format("User profile %1$s opened", position == 1 ? "points" : "badges"),
                            new EventParameter[]{EventParameter.from("Self", isCurrentUser)});
                }
                Intent intent = new Intent("ACTION_PAGE_SELECT");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        });

        this.tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#FFFFFF"));

        this.tagline = findViewById(R.id.text_user_tagline);
        tagline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the profile's owner may edit; the dialog starts with the loaded tagline, or
                // an empty one if the profile has not arrived yet.
                if (!isCurrentUser) {
                    return;
                }

                EditTaglineDialog
                        .newInstance(userProfile != null ? userProfile.tagline : "")
                        .show(getSupportFragmentManager(), "EditTaglineDialog");
            }
        });

        ((TextView) findViewById(R.id.text_display_name)).setText(displayName);
        mAvatar = findViewById(R.id.user_avatar);
        // The avatar is loaded from the network and user name alone, so it does not wait for the
        // profile task.
        new ImageLoader(this).loadUserAvatar(mAvatar, networkName, userName);

        mProfileBackground = findViewById(R.id.profile_bg);
        mProfileBackground.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.OVERLAY);

        mProgressBar = findViewById(R.id.progress);
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setScrimsShown(true);
        collapsingToolbarLayout.setTitleEnabled(false);

        // Starts the follow-count query at once, separately from the profile task.
        initFollowTexts();

        // Only the profile is saved, not the posts, so after a restore the posts tab keeps its
        // plain title and onStart skips the fetch because userProfile is set.
        if (savedInstanceState != null) {
            userProfile = savedInstanceState.getParcelable("bundle_up");
            if (userProfile != null) {
                updateTagline(userProfile.tagline);
            }
            updateTabsTexts();
        }
    }

    @Override
    protected Toolbar getToolbar() {
        // Finds the toolbar lazily on the first call; the snackbars also anchor to it.
        if (mToolbar == null) {
            mToolbar = findViewById(R.id.toolbar);
            if (mToolbar != null)
                setSupportActionBar(mToolbar); // call getToolbar() and set it as app bar
        }
        return mToolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar acts the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void fetchDataAsync() {
        // Called from onStart and from the retry action in onError; this activity is the task's
        // listener for onSuccess and onError.
        mProgressBar.show();
        task = new UserProfileAndPostsTask(this, networkName, serverKey, userName, this);
        // The thread pool executor keeps the task from queuing behind other AsyncTasks on the
        // default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onCreate under the same "bundle_up" key.
        if (userProfile != null)
            outState.putParcelable("bundle_up", userProfile);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (task != null) {
            // Cancelling with interruption drops a load in progress; if the profile never arrived,
            // the next onStart starts a new task.
            task.cancel(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A profile that is already held, loaded or restored, only needs the spinner hidden.
        if (userProfile == null) {
            fetchDataAsync();
        } else {
            mProgressBar.hide();
        }
    }

    public void broadcastValues() {
        // Sends two local broadcasts: the profile under action "EVENT_UP_DATA", and the posts
        // under action "bundle_sp_entries" with an extra of the same name; either value may be
        // null.
        Intent intent = new Intent("EVENT_UP_DATA");
        intent.putExtra("bundle_up", userProfile);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        Intent intent2 = new Intent("bundle_sp_entries");
        intent2.putParcelableArrayListExtra("bundle_sp_entries", userPosts);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
    }

    /**
     * Shows reputation, badge count and post count in the tab titles
     */
    public void updateTabsTexts() {

        // Runs after a restore in onCreate and after each successful fetch; it returns early only
        // before onCreate has found the tabs.
        if (tabLayout == null) {
            return;
        }

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            // Maps the logical index to the mirrored tab, so with three tabs i = 0 fills tab 2 and
            // i = 2 fills tab 0.
            if (CommonUtilities.isRTL()) {
                // placing reputation tab to right side in RTL mode
                tab = tabLayout.getTabAt(tabLayout.getTabCount() - 1 - i);
            }

            if (tab == null) {
                continue;
            }

            // Logical tab 0 shows total points over the reputation label, in the big-text tab
            // layout at 1.5× size.
            if (i == 0 && userProfile != null) {
                Spannable span = UIUtils.getTitleSubtitleSpannable(String.valueOf(userProfile.totalPoints), getString(R.string.reputation), true, 1.5f);
                tab.setCustomView(R.layout.tab_layout_big_text);
                tab.setText(span);
            }

            if (i == 1 && userProfile != null && userProfile.badges != null) {
                // Counts badges with at least level 1, skipping superfan badges the manager won't
                // show for that subsystem, and skipping dusty ones on other users' profiles; for
                // example, 4 owned badges with one dusty give 3 for a visitor and 4 for the owner.
                int countBadgesGot = 0;
                for (Badge badge : userProfile.badges) {
                    if (badge.ownedLevel >= 1) {
                        if (!badge.isSuperFan() || manager.canShowSuperfanBadge(badge.getSubsystem())) {
                            if (isCurrentUser || !badge.dusty) { // hide dusty badges for other users
                                countBadgesGot++;
                            }
                        }
                    }
                }
                Spannable span = UIUtils.getTitleSubtitleSpannable(String.valueOf(countBadgesGot), getString(R.string.badges), true, 1.5f);
                tab.setCustomView(R.layout.tab_layout_big_text);
                tab.setText(span);
            }

            // Logical tab 2 shows the number of posts and needs userPosts, which only onSuccess
            // sets.
            if (i == 2 && userPosts != null) {
                Spannable span = UIUtils.getTitleSubtitleSpannable(String.valueOf(userPosts.size()), getString(R.string.posts), true, 1.5f);
                tab.setCustomView(R.layout.tab_layout_big_text);
                tab.setText(span);
            }
        }
    }

    @Override
    public void onSuccess(UserProfileAndPostsTask.Response response) {
        this.userProfile = response.userProfile;
        // The cast requires the task to return an ArrayList, the same type
        // putParcelableArrayListExtra needs in broadcastValues.
        this.userPosts = (ArrayList<SoapboxEntry>) response.posts;

        // The values are broadcast before the titles and tagline here are refreshed.
        broadcastValues();
        updateTabsTexts();

        mProgressBar.hide();

        updateTagline(this.userProfile.tagline);
    }

    public void updateTagline(String tagline) {
        // Writing the value into the profile means the saved state and the edit dialog's prefill
        // see the latest tagline.
        if (this.userProfile != null) {
            this.userProfile.tagline = tagline;
        }

        // An empty tagline shows a hint to the owner, but hides the view for visitors; INVISIBLE
        // still keeps its space in the header.
        if (isCurrentUser) {
            if (!TextUtils.isEmpty(tagline)) {
                this.tagline.setText(tagline);
            } else {
                this.tagline.setText("");
                this.tagline.setHint(getString(R.string.tagline_hint));
            }
        } else {
            if (!TextUtils.isEmpty(tagline)) {
                this.tagline.setText(tagline);
            } else {
                this.tagline.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void initFollowTexts() {
        followersText = findViewById(R.id.text_followers);
        followingText = findViewById(R.id.text_following);
        followTextCTA = findViewById(R.id.text_follow);

        // In a foreign language all three follow views are hidden and no counts are fetched, so
        // followCountsLoaded stays false and no click listeners are attached.
        if (LocaleManager.getInstance().isForeignLanguage()) {
            followersText.setVisibility(View.GONE);
            followingText.setVisibility(View.GONE);
            followTextCTA.setVisibility(View.GONE);
            return;
        } else {
            followersText.setVisibility(View.VISIBLE);
            followingText.setVisibility(View.VISIBLE);
            followTextCTA.setVisibility(View.VISIBLE);
        }

        // "-" is a placeholder until fetchFollowCount delivers. If that call fails, the
        // placeholder stays until a follow or unfollow fetches the counts again.
        Spannable span = UIUtils.getTitleSubtitleSpannable("-", getString(R.string.followers), true, 1.5f);
        followersText.setText(span);

        span = UIUtils.getTitleSubtitleSpannable("-", getString(R.string.following), true, 1.5f);
        followingText.setText(span);

        fetchFollowCount();

        // Both identities carry the same four fields; the followers click builds a fresh copy each
        // time, while the following click passes the shared one.
        followersText.setOnClickListener(view -> AppNavigator.startFollowersActivity(UserProfileActivity.this, createLoginIdentity()));
        followingText.setOnClickListener(view -> AppNavigator.startFollowingActivity(this, loginIdentity));

        if (isCurrentUser) {
            followTextCTA.setVisibility(View.GONE);
        } else {

            followTextCTA.setVisibility(View.VISIBLE);
            UIUtils.tintDrawables(followTextCTA, Color.WHITE);

            // A snapshot used only for the first button state; the click handler asks the manager
            // again on every tap, so it follows later changes.
            boolean isFollowing = manager.isFollowingUser(loginIdentity);

            followTextCTA.setOnClickListener(view -> {
                // The tapped button gets a dark gray rounded background before the request is
                // sent; the follow or unfollow result then sets its final state.
                followTextCTA.setBackground(UIUtils.getRoundedCornerDrawable(this, R.color.dark_gray, 4));

                if (manager.isFollowingUser(loginIdentity)) {
                    doUnfollow();
                } else {
                    doFollow();
                }
            });

            BindingHelper.updateFollowCTA(followTextCTA, isFollowing);
        }
    }

    private LoginIdentity createLoginIdentity() {
        // Copies the same four intent values that onCreate put into loginIdentity.
        LoginIdentity identity = new LoginIdentity();
        identity.networkName = networkName;
        identity.displayName = displayName;
        identity.userName = userName;
        identity.serverKey = serverKey;
        return identity;
    }

    private void fetchFollowCount() {
        // zip pairs the first following list with the first followers list and keeps only their
        // sizes; observeOn moves the result to the main thread because it updates views.
        disposables.add(Observable
                .zip(manager.getFollowing(loginIdentity), manager.getFollowers(loginIdentity), (following, follower) -> Pair.create(following.size(), follower.size()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Pair<Integer, Integer>>() {
                    @Override
                    public void onNext(Pair<Integer, Integer> countsPair) {
                        // Null sizes fall back to 0; for example, 12 following and 30 followers
                        // show as "12" and "30" in place of the "-" placeholders.
                        followingCount = countsPair.first == null ? 0 : countsPair.first;
                        followersCount = countsPair.second == null ? 0 : countsPair.second;
                        followCountsLoaded = true;

                        Spannable span = UIUtils.getTitleSubtitleSpannable(String.valueOf(followingCount), getString(R.string.following), true, 1.5f);
                        followingText.setText(span);

                        span = UIUtils.getTitleSubtitleSpannable(String.valueOf(followersCount), getString(R.string.followers), true, 1.5f);
                        followersText.setText(span);

                        // Analytics user properties are set only from the user's own profile,
                        // never from another user's counts.
                        if (isCurrentUser) {
                            // Update user properties
                            AnalyticsManager.setUserProperty("Followers count", String.valueOf(followersCount));
                            AnalyticsManager.setUserProperty("Following count", String.valueOf(followingCount));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only the message is logged; followCountsLoaded stays false.
                        LogUtils.LOGIP(TAG, "Error fetching follow counts %s", e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                })
        );
    }

    public void doFollow() {
        // The button changes to "following" only after the server call succeeds; on failure it is
        // set back to not following and a snackbar asks the user to try later.
        disposables.add(manager.followUser(loginIdentity)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<ResponseBody>() {
                    @Override
                    public void onSuccess(ResponseBody responseBody) {
                        BindingHelper.updateFollowCTA(followTextCTA, true);
                        // Counts that never arrived are fetched afresh rather than counted from 0.
                        if (!followCountsLoaded) {
                            fetchFollowCount();
                            return;
                        }
                        // The count is raised locally, not reloaded: 10 followers become 11.
                        followersCount++;
                        Spannable span = UIUtils.getTitleSubtitleSpannable(String.valueOf(followersCount), getString(R.string.followers), true, 1.5f);
                        followersText.setText(span);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.LOGIP(TAG, "Error following user %s", e.getMessage());
                        BindingHelper.updateFollowCTA(followTextCTA, false);
                        Snackbar.make(getToolbar(), R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                    }
                }));
    }

    public void doUnfollow() {
        // Mirrors doFollow: the button switches to not following on success, and returns to
        // following on error.
        disposables.add(manager.unfollowUser(loginIdentity)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<ResponseBody>() {
                    @Override
                    public void onSuccess(ResponseBody responseBody) {
                        BindingHelper.updateFollowCTA(followTextCTA, false);
                        if (!followCountsLoaded) {
                            fetchFollowCount();
                            return;
                        }

                        // The count never goes below zero.
                        followersCount--;
                        if (followersCount < 0) {
                            followersCount = 0;
                        }
                        Spannable span = UIUtils.getTitleSubtitleSpannable(String.valueOf(followersCount), getString(R.string.followers), true, 1.5f);
                        followersText.setText(span);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.LOGIP(TAG, "Error un-following user %s", e.getMessage());
                        BindingHelper.updateFollowCTA(followTextCTA, true);
                        Snackbar.make(getToolbar(), R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                    }
                }));
    }

    @Override
    public void onError() {
        // Failure of the profile task hides the spinner and offers a retry that runs
        // fetchDataAsync again, replacing task.
        mProgressBar.hide();
        Snackbar.make(getToolbar(), R.string.unknown_error, Snackbar.LENGTH_LONG)
                .setAction(R.string.retry, view -> fetchDataAsync())
                .setActionTextColor(Color.WHITE)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also handed, with this activity, to the SocialManager singleton after
        // the base class sees it.
        SocialManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
