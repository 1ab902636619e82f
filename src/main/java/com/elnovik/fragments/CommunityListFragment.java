/*
 * Shows one mailbox's community feed as a scrolling list inside a parent community fragment, with
 * native ads mixed into the rows. onCreate reads the mailbox argument and any restored state, then
 * registers for local broadcasts. onCreateView builds the adapter, ad consumer and action
 * listeners, starts a feed load and subscribes to manager updates. Each load asks the soapbox
 * manager for the feed, turns displayable entries into list rows and hands them to the adapter,
 * and ends by hiding the progress indicators. The isVisible flag decides whether ads are active,
 * whether scrolling toggles the parent's button and whether a stale feed is reloaded.
 */
package com.elnovik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elnovik.BaseActivity;
import com.elnovik.LoginActivity;
import com.elnovik.R;
import com.elnovik.features.soapbox.BaseSoapboxAdapterListener;
import com.elnovik.features.soapbox.BaseSoapboxViewActionListener;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxActionListenerProvider;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.LoginIdentity;
import com.elnovik.nfa.DefaultFeedConsumer;
import com.elnovik.nfa.SoapboxAdConsumer;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.SoapboxAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Also acts as the SoapboxActionListenerProvider, returning the action listener built in
 * onCreateView.
 */
public class CommunityListFragment extends BaseFragment implements SoapboxActionListenerProvider {

    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeToRefresh;
    private RecyclerView recyclerView;

    /**
     * onCreate reads the mailbox back under the same "mailbox" key, so the two key strings must
     * match.
     */
    public static CommunityListFragment getInstance(String mailbox) {
        CommunityListFragment fragment = new CommunityListFragment();
        Bundle args = new Bundle();
        args.putString("mailbox", mailbox);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Holds the last value passed to setUserVisibleHint and starts false; it gates the identity
     * dialog, scroll handling and the reload choice in onVisibilityChanged.
     */
    private boolean isVisible;
    /**
     * Set when fillAdsRunnable is queued and cleared when it runs, so at most one fill is pending
     * however many scroll events arrive.
     */
    private boolean postedFillRunnable;
    private DefaultFeedConsumer adConsumer;

    SoapboxManager soapboxManager;
    private SoapboxManager.SoapboxListener soapboxListener;
    private SoapboxAdapter soapboxAdapter;
    private SoapboxActionListener soapboxActionListener;
    private ListModelFactory listModelFactory;
    private CommentsManager commentsManager;

    private CommunityFragment parentFragment;
    /**
     * Epoch milliseconds of the last successful load; it is 0 until one succeeds and survives
     * recreation through the saved state.
     */
    private long fetchTime;
    private LinearLayoutManager linearLayoutManager;
    private String mailbox;

    /**
     * Added in onResume and removed in onPause, so it only hears comment events while this
     * fragment is resumed.
     */
    private CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onLogin(boolean isSilent, boolean isRealLogin, ArrayList<LoginIdentity> allIdentities) {
            // The identity picker is shown only for a real login with a non-empty list,
            // and only while this page is visible, so a hidden page doesn't open a dialog.
            if (isRealLogin && allIdentities != null && !allIdentities.isEmpty() && isVisible) {
                ChooseIdentityDialog.newInstance(allIdentities)
                        .show(getFragmentManager(), "choose_identity");
            }
        }

        @Override
        public void onUserBlocked(String authorNetworkId) {
            // Removes the blocked author's rows from the current list in place instead of
            // reloading the feed.
            super.onUserBlocked(authorNetworkId);
            if (soapboxAdapter != null) {
                soapboxAdapter.removeEntriesWithAuthor(authorNetworkId);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both managers are fetched before any view exists because onCreateView and the listeners
        // depend on them.
        soapboxManager = managersProvider.getSoapboxManager();
        commentsManager = CommentsManager.getInstance(getContext());

        // On recreation, the fragment is hidden again if it was hidden when saved. The fetch time
        // is restored so the one-hour staleness check keeps counting from the earlier load.
        if (savedInstanceState != null) {
            boolean hidden = savedInstanceState.getBoolean("hidden", false);
            if (hidden) {
                getFragmentManager().beginTransaction().hide(this).commit();
            }
            fetchTime = savedInstanceState.getLong("fetchTime", 0L);
        }

        // The receiver registered here is unregistered in onDestroy, so it lives as long as the
        // fragment.
        IntentFilter filter = new IntentFilter("event_font");
        filter.addAction("event_language_changed");
        filter.addAction("event_new_community_entry");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver,filter);

        // Instances made through getInstance always carry arguments, so getArguments is non-null
        // on that path.
        Bundle args = getArguments();
        mailbox = args.getString("mailbox");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_live, container, false);
        swipeToRefresh = root.findViewById(R.id.swipe_view);
        swipeToRefresh.setColorSchemeColors(getResources().getColor(R.color.primary), getResources().getColor(R.color.secondary));

        progressBar = root.findViewById(R.id.progress_bar_fragment);
        // The cast yields null when there is no parent fragment, and the scroll listener checks
        // for that case.
        parentFragment = (CommunityFragment) getParentFragment();

        recyclerView = root.findViewById(R.id.recycler_view);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(!isVisible) return;

                if(parentFragment != null){
                    // A positive dy (scrolling down) hides the parent's button and a negative dy
                    // shows it; a dy of 0 changes nothing.
                    if(dy > 0){
                        parentFragment.hideFAB();
                    }else if(dy < 0){
                        parentFragment.showFAB();
                    }
                }

                // A fill is considered only when the last visible position is a multiple of five,
                // such as 0, 5 or 10; position 7 does nothing. An empty list reports -1, and -1 %
                // 5 is -1, so no fill is posted.
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                if (lastVisibleItemPosition % 5 == 0 && !postedFillRunnable && adConsumer != null &&
                        adConsumer.missingAdsCount() > 0) {
                    postedFillRunnable = true;
                    // The fill is posted, so it runs after this scroll callback returns rather
                    // than inside it.
                    recyclerView.post(fillAdsRunnable);
                }
            }
        });

        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The consumer and the adapter reference each other: the adapter gets the consumer in its
        // constructor and the consumer gets the adapter right after, before any fill can run.
        adConsumer = new SoapboxAdConsumer(getContext(), getAdManager());
        soapboxAdapter = new SoapboxAdapter(getActivity(), managersProvider, Collections.singletonList(adConsumer));
        soapboxAdapter.init();
        recyclerView.setAdapter(soapboxAdapter);
        adConsumer.setAdapter(soapboxAdapter);
        // The value 16 goes through getSizeInDp, and the result is the vertical gap between rows.
        int spaceInPixels = CommonUtilities.getSizeInDp(getContext(), 16);
        VerticalSpaceItemDecoration itemDecoration = new VerticalSpaceItemDecoration(spaceInPixels);
        recyclerView.addItemDecoration(itemDecoration);
        // Must exist before any load, because fetchDataAsync builds every row with this listener.
        soapboxActionListener = new BaseSoapboxViewActionListener(soapboxAdapter, (BaseActivity) getActivity(),
                getChildFragmentManager(), new BaseErrorHandler(getActivity(), recyclerView));
        listModelFactory = new ListModelFactory((BaseActivity) getActivity(), new ImageLoader(getContext()));
        // Registered with the manager at the end of onCreateView and removed in onDestroyView.
        soapboxListener = new BaseSoapboxAdapterListener(mailbox, soapboxAdapter, this,
                (RecyclerView) root.findViewById(R.id.recycler_view));

        swipeToRefresh.setOnRefreshListener(() -> {
            swipeToRefresh.setRefreshing(true);
            refresh();
        });

        // setUserVisibleHint may have run before this view existed, while adConsumer was still
        // null. Calling it again lets the new consumer receive the visibility and, when visible,
        // become the active ad consumer.
        setUserVisibleHint(isVisible);

        EmptyViewData emptyViewData = new EmptyViewData(getContext(), R.string.empty_state_live, R.drawable.ic_empty_state_live);
        soapboxAdapter.initEmptyModel(emptyViewData);

        // The first load passes false, so the adapter isn't cleared; refresh passes true for
        // pull-to-refresh, language changes and stale feeds.
        fetchDataAsync(false);
        soapboxManager.addListener(soapboxListener);

        return root;
    }

    /**
     * When withResult is true, the login result comes back to this fragment under
     * Constants.LOGIN_ACTIVITY_REQ_CODE; otherwise no result is delivered.
     */
    public void startSignInActivity(int actionType, boolean withResult) {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("login_activity_action_type", actionType);
        if(withResult) {
            startActivityForResult(intent, Constants.LOGIN_ACTIVITY_REQ_CODE);
        } else {
            startActivity(intent);
        }
    }

    private void refresh(){
        fetchDataAsync(true);
    }

    /**
     * Shows the progress bar and, on a reload, empties the list before subscribing. The
     * subscription is added to the inherited disposables container.
     */
    private void fetchDataAsync(boolean reFetch){
        progressBar.setVisibility(View.VISIBLE);
        if (reFetch) {
            soapboxAdapter.clear();
        }

        // doFinally runs stopRefresh after success, error or disposal, so both progress indicators
        // are cleared on every outcome.
        disposables.add(soapboxManager.getFeed(mailbox, reFetch)
                .doFinally(this::stopRefresh)
                .subscribeWith(new DisposableSingleObserver<List<SoapboxViewModel>>() {
                    @Override public void onSuccess(List<SoapboxViewModel> list) {
                        // The time is stamped only on success, so a failed load keeps the old time
                        // and the next stale check tries again.
                        fetchTime = System.currentTimeMillis();
                        ArrayList models = new ArrayList<>();
                        for (SoapboxViewModel model : list) {
                            // Models the manager won't display are dropped before building list
                            // rows.
                            // Types without a list model (tips, type 6) give null and are left out.
                            RecyclerViewModel row = soapboxManager.canDisplayViewModel(model) ? listModelFactory.createSoapbox(model, soapboxActionListener) : null;
                            if (row != null) {
                                models.add(row);
                            }
                        }
                        soapboxAdapter.setModels(models);
                        // The list becomes visible after a successful load; an error leaves its
                        // visibility as it was.
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    // Only a log line is written here; the progress indicators are still cleared
                    // by doFinally.
                    @Override public void onError(Throwable e) {
                        LogUtils.LOGD("Error fetching soapbox entries");
                    }
                }
        ));
    }

    /**
     * The progress bar hides at once, but the swipe spinner is cleared in a post to the list, so
     * that happens on a later pass of the main thread.
     */
    public void stopRefresh() {
        progressBar.setVisibility(View.GONE);

        recyclerView.post(() -> {
            if(swipeToRefresh.isRefreshing()){
                swipeToRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recyclerView.clearOnScrollListeners();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(eventReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addListener at the end of onCreateView, so the manager stops calling back
        // into a destroyed view.
        soapboxManager.removeListener(soapboxListener);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys match the ones onCreate reads when restoring.
        savedInstanceState.putBoolean("hidden", isHidden());
        savedInstanceState.putLong("fetchTime", fetchTime);
    }

    /**
     * Can run before onCreateView, when adConsumer is still null; then only isVisible is stored,
     * and onCreateView passes it on later. When visible, this page's consumer becomes the ad
     * manager's active one.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisible = isVisibleToUser;

        if (adConsumer != null) {
            adConsumer.setVisible(isVisible);

            if (isVisible) {
                NativeAdsManager nativeAdsManager = getAdManager();
                if (nativeAdsManager != null) {
                    nativeAdsManager.setActiveConsumer(adConsumer);
                }
            }
        }
    }

    @Override
    protected void onVisibilityChanged() {
        super.onVisibilityChanged();

        // Hiding the page marks engagements as seen. Showing it reloads only when the last load is
        // more than one hour old: hoursSince returning 2 reloads, while 1 does not, because the
        // test is strictly greater.
        if (!isVisible) {
            UserProfileManager.getInstance(getContext()).markEngagementsAsSeen();
        } else if (DateTimeUtil.hoursSince(fetchTime) > 1) {
            refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addListener in onResume.
        commentsManager.removeListener(commentsListener);
        soapboxAdapter.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        commentsManager.addListener(commentsListener);
        soapboxAdapter.onResume();
        // Runs on every resume, so blocks made while commentsListener was removed are still
        // applied to the list.
        soapboxAdapter.filterBlocked();
    }

    public NativeAdsManager getAdManager() {
        // The cast requires the host activity to implement NativeAdsManager.INativeAdActivity,
        // with its first manager being the NativeAdsManager; any other host throws
        // ClassCastException.
        return (NativeAdsManager) ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(0);
    }

    @Override
    public SoapboxActionListener providerSoapboxListener() {
        return soapboxActionListener;
    }

    /**
     * Ignores broadcasts once the fragment is detached or its activity is destroyed. A font event
     * rebinds every row so the text is drawn in the new font, and a language event reloads the
     * feed.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(!isAdded() || CommonUtilities.isActivityDestroyed(getActivity())) {
                LogUtils.LOGW("WARNING", "BroadcastReceiver while fragment detached");
                return;
            }
            if(intent.getAction().equals("event_font")) {
                if (soapboxAdapter != null) {
                    soapboxAdapter.notifyItemRangeChanged(0, soapboxAdapter.getItemCount());
                }
            }
            if(intent.getAction().equals("event_language_changed")){
                refresh();
            }

        }
    };

    /**
     * The activity check avoids asking for the ad manager after detach. The flag is cleared
     * whether or not a fill happens, so the next qualifying scroll can post again.
     */
    private Runnable fillAdsRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null && getAdManager() != null) {
                getAdManager().fillConsumer(adConsumer);
            }
            postedFillRunnable = false;
        }
    };
}
