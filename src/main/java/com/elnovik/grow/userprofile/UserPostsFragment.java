/*
 * Shows a user's soapbox posts in a RecyclerView, filled from local broadcasts that carry a list
 * of SoapboxEntry objects. onCreateView builds the adapter, the action listener and the model
 * factory. Each list that is received or restored goes through onDataReady, which turns the
 * entries into row models and replaces the adapter's content. The latest list is kept in
 * soapboxEntries so it can be saved with the instance state. The comments listener and the
 * broadcast receiver are attached only while the fragment is resumed, and the soapbox manager
 * listener lasts as long as the view.
 */
package com.elnovik.grow.userprofile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.features.soapbox.BaseSoapboxAdapterListener;
import com.elnovik.features.soapbox.BaseSoapboxViewActionListener;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxActionListenerProvider;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.fragments.BaseFragment;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.SoapboxAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;

public class UserPostsFragment extends BaseFragment implements SoapboxActionListenerProvider {

    RecyclerView recyclerView;
    SoapboxAdapter soapboxAdapter;

    private SoapboxManager soapboxManager;
    private SoapboxManager.SoapboxListener soapboxListener;
    private CommentsManager commentsManager;
    /**
     * Holds the latest list, whether delivered by broadcast or restored from saved state. It stays
     * null until a list arrives, and only a non-null list is written to outState.
     */
    private ArrayList<SoapboxEntry> soapboxEntries;

    private ListModelFactory listModelFactory;
    private BaseSoapboxViewActionListener soapboxActionListener;
    private LinearLayout bottomSheetView;

    /**
     * Keeps the list in step when a user is blocked while this screen is resumed, and the adapter
     * drops every entry by that author. Blocks made while the fragment is paused are handled by
     * filterBlocked in onResume.
     */
    private CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onUserBlocked(String authorNetworkId) {
            super.onUserBlocked(authorNetworkId);
            if (soapboxAdapter != null) {
                soapboxAdapter.removeEntriesWithAuthor(authorNetworkId);
            }
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can still be delivered after the fragment has left its activity. Touching
            // the adapter or the activity at that point would fail, so the event is only logged.
            if (!isAdded() || CommonUtilities.isActivityDestroyed(getActivity())) {
                LogUtils.LOGW("WARNING", "BroadcastReceiver while fragment detached");
                return;
            }

            String action = intent.getAction();
            // Only the entries action is acted on, and any other action is ignored. The list is
            // stored before rendering so that onSaveInstanceState can save it later.
            if (action.equals("bundle_sp_entries")) {
                soapboxEntries = intent.getParcelableArrayListExtra("bundle_sp_entries");
                onDataReady(soapboxEntries);
            }
        }
    };

    /**
     * Rebuilds the whole row list instead of merging, so each call replaces what the adapter
     * showed. For example, three entries where one has no list model give setModels two rows. It
     * needs listModelFactory and soapboxActionListener from onCreateView, so it must not run
     * before the view exists.
     */
    private void onDataReady(ArrayList<SoapboxEntry> soapboxEntries) {
        ArrayList<RecyclerViewModel> viewModels = new ArrayList<RecyclerViewModel>();
        for (SoapboxEntry soapboxEntry : soapboxEntries) {
            // Types without a list model (tips, type 6) give null and are left out.
            RecyclerViewModel row = listModelFactory.createSoapbox(SoapboxViewModel.create(soapboxEntry), soapboxActionListener);
            if (row != null) {
                viewModels.add(row);
            }
        }
        soapboxAdapter.setModels(viewModels);
    }

    public UserPostsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        soapboxManager = managersProvider.getSoapboxManager();
        commentsManager = CommentsManager.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_posts, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter starts empty, and rows arrive only through onDataReady.
        soapboxAdapter = new SoapboxAdapter(getContext(), managersProvider, new ArrayList<>());
        soapboxAdapter.init();
        recyclerView.setAdapter(soapboxAdapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        int px = CommonUtilities.getSizeInDp(getContext(), 16);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(px));


        // The bottom sheet belongs to the host activity's layout, not this fragment's, so it is
        // looked up through getActivity() before its text views are tinted.
        bottomSheetView = getActivity().findViewById(R.id.bottom_sheet);
        UIUtils.tintAllTextViews(bottomSheetView, ContextCompat.getColor(getContext(), R.color.comment_actions_default));
        BaseErrorHandler errorHandler = new BaseErrorHandler(getActivity(), recyclerView);
        // Order matters here. The action listener wraps the adapter, so the adapter must exist
        // first, and both this listener and listModelFactory must be set before any call to
        // onDataReady.
        soapboxActionListener = new BaseSoapboxViewActionListener(soapboxAdapter, ((BaseActivity) getActivity()),
                getChildFragmentManager(), errorHandler);
        listModelFactory = new ListModelFactory((BaseActivity) getActivity(), new ImageLoader((getContext())));

        soapboxAdapter.initEmptyModel(new EmptyViewData(getContext(), R.string.empty_state_live, R.drawable.ic_empty_state_live));
        // This listener is registered with the soapbox manager here and removed in onDestroyView,
        // so it never outlives the RecyclerView it drives. soapboxListener keeps the reference
        // needed for that removal.
        BaseSoapboxAdapterListener adapterListener = new BaseSoapboxAdapterListener("",
                soapboxAdapter,
                this, recyclerView);
        soapboxListener = adapterListener;
        soapboxManager.addListener(adapterListener);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // filterBlocked drops authors who were blocked while the screen was paused, because
        // commentsListener only hears about blocks while the fragment is resumed.
        soapboxAdapter.onResume();
        soapboxAdapter.filterBlocked();
        commentsManager.addListener(commentsListener);

        // The receiver is attached only while resumed, so broadcasts sent during a pause do not
        // reach this fragment. The list shown is whatever was last delivered or restored.
        IntentFilter intentFilter = new IntentFilter("bundle_sp_entries");
        intentFilter.addAction("ACTION_PAGE_SELECT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
    }


    @Override
    public void onPause() {
        super.onPause();
        soapboxAdapter.onPause();
        commentsManager.removeListener(commentsListener);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after onCreateView, so the factory and listener that onDataReady needs are already
        // in place. A null bundle means a fresh start with nothing to restore.
        if (savedInstanceState != null) {

            soapboxEntries = savedInstanceState.getParcelableArrayList("bundle_sp_entries");
            if (soapboxEntries != null) {
                onDataReady(soapboxEntries);
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved until a list has arrived, and in that case the restore path in
        // onViewStateRestored does nothing.
        if (soapboxEntries != null) {
            outState.putParcelableArrayList("bundle_sp_entries", soapboxEntries);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats the unregistration done in onPause. LocalBroadcastManager ignores a receiver
        // that is no longer registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        soapboxManager.removeListener(soapboxListener);
    }

    private void showSnackbar(int textId) {
        Snackbar.make(recyclerView, textId, Snackbar.LENGTH_LONG).show();
    }


    @Override
    public SoapboxActionListener providerSoapboxListener() {
        return soapboxActionListener;
    }
}
