/*
 * Base for screen fragments: it tracks whether the fragment is shown, forwards local broadcasts to
 * subclasses and bundles Rx subscriptions with the view's lifetime. In onCreate it injects
 * dependencies, builds the broadcast filter from addEventActions and registers a receiver, which
 * onDestroy unregisters. Visibility comes from two paths, the user-visible hint for pagers and
 * show/hide for transactions; both update isVisible and call onVisibilityChanged only once a view
 * exists, and onViewCreated always calls it once. isVisible also survives recreation through the
 * saved state, and snack bars and getUserVisibleHint depend on it.
 */
package com.elnovik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.di.ManagersProvider;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import io.reactivex.disposables.CompositeDisposable;

import javax.inject.Inject;

public abstract class BaseFragment extends Fragment {

    protected CompositeDisposable disposables;
    /**
     * Shared visibility flag written by setUserVisibleHint, onHiddenChanged and the saved-state
     * restore; read by showSnackBar and getUserVisibleHint.
     */
    protected boolean isVisible = true;

    private BroadcastReceiver eventsReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive after the fragment has left its activity; they are dropped so
            // subclasses never handle events without a host.
            if (!isAdded() || CommonUtilities.isActivityDestroyed(getActivity())) {
                LogUtils.LOGW("BaseFragment", "BroadcastReceiver while fragment detached");
                return;
            }
            String action = intent.getAction();
            handleEvent(action, intent);
        }
    };

    @Inject protected ManagersProvider managersProvider;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disposables = new CompositeDisposable();

        // Injection runs before the receiver is registered, so managersProvider is set before any
        // event can reach handleEvent.
        ElnoVikApplication.getApp(getContext()).getAppComponent().inject(this);

        IntentFilter eventFilter = new IntentFilter();
        // Subclasses add their actions here; with none added the filter matches nothing and
        // handleEvent is never called.
        addEventActions(eventFilter);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(eventsReceiver, eventFilter);

        if (savedInstanceState != null) {
            // Restores the flag under the same key written in onSaveInstanceState, so a recreated
            // fragment keeps its last visibility.
            isVisible = savedInstanceState.getBoolean("isActive");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.clear();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fires once for every new view, even with no visibility change, so subclasses can apply
        // the current state to fresh views.
        onVisibilityChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only a real change counts: a hint equal to the current flag is stored but no callback is
        // sent.
        boolean hasUserHintChanged = isVisible != isVisibleToUser;
        isVisible = isVisibleToUser;
        boolean created = getView() != null;
        // Before the view exists the flag is only stored; onViewCreated reports it later.
        if (hasUserHintChanged && created) onVisibilityChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // hidden is the opposite of visible, so equality means a change: isVisible true and hidden
        // true gives true, while isVisible false and hidden true gives false.
        boolean hasShowHideChanged = isVisible == hidden;
        isVisible = !hidden;

        boolean created = getView() != null;
        if (hasShowHideChanged && created) onVisibilityChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver lives exactly as long as the
        // fragment instance.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(eventsReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isActive", isVisible);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Zero is the default from getMenuResId and means no menu is inflated.
        if (getMenuResId() != 0) inflater.inflate((getMenuResId()), menu);
    }

    protected void addEventActions(IntentFilter eventFilter) {
        // overridden by subclasses
    }

    /**
     * if you override this method, make sure you handle any additional actions you added in addEventActions()
     */
    protected void handleEvent(String action, Intent intent) {
        // overridden by subclasses
    }

    protected int getMenuResId() {
        return 0;
    }

    protected void onVisibilityChanged() {
        // overridden by subclasses
    }

    protected void showSnackBar(String text, String actionName, View.OnClickListener listener) {
        // A snack bar is shown only while a view exists and the fragment counts as visible;
        // otherwise the call does nothing.
        if (getView() != null && isVisible) {
            Snackbar snackbar = Snackbar.make(getView(), text, Snackbar.LENGTH_INDEFINITE);
            // The action button needs both a non-empty name and a listener; missing either gives a
            // plain message.
            if (!TextUtils.isEmpty(actionName) && listener != null) {
                snackbar.setAction(actionName, listener);
            }
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.show();
        }
    }

    @Override
    public boolean getUserVisibleHint() {
        // Both the framework hint and this class's flag must be true, so a hidden fragment reports
        // false even when the hint is true.
        return isVisible && super.getUserVisibleHint();
    }

    public ManagersProvider getManagersProvider() {
        return managersProvider;
    }

    public CompositeDisposable getDisposables() {
        return disposables;
    }
}
