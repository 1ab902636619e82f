/*
 * Gives dialog fragments a CompositeDisposable that is created in onCreate and emptied when the
 * view is torn down.
 */
package com.elnovik.fragments;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import io.reactivex.disposables.CompositeDisposable;

public class BaseDialogFragment extends DialogFragment {

    protected CompositeDisposable disposables;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disposables = new CompositeDisposable();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() disposes every subscription but leaves the container usable, so a recreated view
        // can add to the same instance.
        disposables.clear();
    }

}
