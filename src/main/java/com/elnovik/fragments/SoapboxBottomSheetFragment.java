/*
 * Shows a bottom sheet dialog of actions for one soapbox entry that is passed in through the
 * fragment arguments. newInstance stores the entry, onCreate fetches the SoapboxManager from the
 * application component, and setupDialog builds the sheet. setupDialog inflates the layout, tints
 * its text, and makes a swipe to the hidden state dismiss the dialog. When the host activity or
 * parent fragment supplies a SoapboxActionListener, setupDialog hands the layout, the entry and a
 * wrapping listener to the manager. That wrapper forwards block, delete, report and edit to the
 * host and then closes the sheet, and it ignores every other callback.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxActionListenerProvider;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.utilities.UIUtils;

public class SoapboxBottomSheetFragment extends BottomSheetDialogFragment {

    @NonNull
    public static final String TAG = SoapboxBottomSheetFragment.class.getCanonicalName();

    @Nullable
    private SoapboxManager soapboxManager;

    /* To hide the bottom sheet when swipe down */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Only the hidden state triggers dismiss, so collapsed, expanded or dragging states
            // leave the dialog open.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    @NonNull
    public static SoapboxBottomSheetFragment newInstance(@NonNull SoapboxEntry entry) {
        Bundle bundle = new Bundle();
        // The key "entry" must match the one read in setupDialog, and the entry travels as a
        // Parcelable so it survives fragment recreation.
        bundle.putParcelable("entry", entry);
        final SoapboxBottomSheetFragment fragment = new SoapboxBottomSheetFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager must be set here because setupDialog, which runs after onCreate in the
        // dialog fragment lifecycle, calls it without a null check.
        soapboxManager = ElnoVikApplication.getApp(getContext()).getAppComponent().provideManagersProvider().getSoapboxManager();
    }

    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {

        // This requires the fragment to have been built through newInstance, since otherwise there
        // are no arguments to read the entry from.
        final SoapboxEntry soapboxEntry = getArguments().getParcelable("entry");
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.soapbox_bottom_sheet, null);
        dialog.setContentView(contentView);
        LinearLayout bottomSheetLayout = contentView.findViewById(R.id.bottom_sheet);

        // Every TextView under the sheet layout gets the same default comment-action color.
        UIUtils.tintAllTextViews(bottomSheetLayout, ContextCompat.getColor(getContext(), R.color.comment_actions_default));
        
        // The content view's parent is the sheet container whose CoordinatorLayout params hold the
        // behavior, and that parent only exists after setContentView, so this step must follow it.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        // The swipe callback is attached only when the container's behavior really is a
        // BottomSheetBehavior.
        if (null != behavior && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        // Without a host listener the manager is never called, so the sheet shows the inflated
        // layout exactly as it was inflated.
        final SoapboxActionListener listener = getListener();
        if (null != listener) {
            soapboxManager.updateBottomSheetVisibilities(bottomSheetLayout, soapboxEntry, new SoapboxActionListener() {
                @Override
                public void onEntryBlockPressed(@NonNull SoapboxEntry soapboxEntry) {
                    if (null != listener) {
                        listener.onEntryBlockPressed(soapboxEntry);
                    }
                    // Dismissing after forwarding means each of the four entry actions closes the
                    // sheet once the host has handled it.
                    SoapboxBottomSheetFragment.this.dismiss();
                }

                @Override
                public void onEntryDeletePressed(@NonNull SoapboxEntry soapboxEntry) {
                    if (null != listener) {
                        listener.onEntryDeletePressed(soapboxEntry);
                    }
                    SoapboxBottomSheetFragment.this.dismiss();
                }

                @Override
                public void onEntryReportPressed(@NonNull SoapboxEntry soapboxEntry) {
                    if (null != listener) {
                        listener.onEntryReportPressed(soapboxEntry);
                    }
                    SoapboxBottomSheetFragment.this.dismiss();
                }

                @Override
                public void onEntryEditPressed(@NonNull SoapboxEntry soapboxEntry) {
                    if (null != listener) {
                        listener.onEntryEditPressed(soapboxEntry);
                    }
                    SoapboxBottomSheetFragment.this.dismiss();
                }

                // The remaining callbacks are deliberately empty, because this sheet only reacts
                // to block, delete, report and edit.
                @Override
                public void onAutoAnswerStateChanged(@NonNull SoapboxAnswer answer, boolean accepted) {

                }

                @Override
                public void onSoapboxEntryActionExpand(@NonNull SoapboxEntry soapboxEntry) {

                }

                @Override
                public void onSoapboxEntryPressed(@NonNull SoapboxEntry soapboxEntry) {

                }

                @Override
                public void onCommentsPressed(@NonNull SoapboxEntry soapboxEntry) {

                }

                @Override
                public void onBestAnswerPressed(@NonNull SoapboxAnswer soapboxAnswer, long entryId) {

                }

                @Override
                public void onQuestionCustomActionPressed(@NonNull SoapboxEntry soapboxEntry) {

                }

                @Override
                public void onSoapboxEntryVotePressed(@NonNull SoapboxEntry soapboxEntry, boolean isUpvote) {

                }

                @Override
                public void onPollOptionPressed(@NonNull SoapboxPoll poll, @NonNull String optionTitle) {

                }
            });
        }
    }

    /**
     * The activity is checked first, so when both the activity and the parent fragment are
     * providers, the activity's listener wins. The method returns null when neither one is a
     * provider.
     */
    private SoapboxActionListener getListener() {
        if (getActivity() instanceof SoapboxActionListenerProvider) {
            return ((SoapboxActionListenerProvider) getActivity()).providerSoapboxListener();
        }
        if (getParentFragment() instanceof SoapboxActionListenerProvider) {
            return ((SoapboxActionListenerProvider) getParentFragment()).providerSoapboxListener();
        }
        return null;
    }
}
