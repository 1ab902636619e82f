/*
 * Dialog fragment shown for a long-pressed summary cluster. It lists up to three of the cluster's
 * topics as TopicRowView rows and has a toggle that blocks or unblocks the shown item's source.
 * The cluster must be passed in through newInstance or setCluster before onCreate, which turns its
 * filed-under entries into topics. onCreateView looks up each topic's type in the topic database,
 * builds the rows, and records their starting types and the source's starting status. The toggle
 * writes to the source database at once, and after the view exists the has* methods let the caller
 * compare rows and source against those starting values.
 */
package com.elnovik.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.elnovik.ManageSourceActivity;
import com.elnovik.R;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.font.TextViewPlus;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.menu.TopicRowView;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Source;
import com.elnovik.model.Topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LongTapOnSummaryItemDialog extends DialogFragment {
    /**
     * Loaded by name in onCreateView and reloaded by sourceChanged. The toggle updates its status
     * in memory, so hasChangedSource can compare without a database read.
     */
    private Source mSource;

    private List<Topic> mTopicsList;

    private Clusters mClusters;

    /**
     * Topic type of each displayed row, in row order. Slots for rows that were never created stay
     * 0, which matches the zeros getTypes leaves for them.
     */
    private int[] initialBlockedState;
    private int initialSourceStatus;

    private LinearLayout mlinearLayoutTopics;

    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    /**
     * Forwarded both from onDismiss and from the dialog itself. It must be set before
     * onCreateDialog to be registered on the dialog.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * The cluster is kept in a field rather than in fragment arguments. A fragment the framework
     * recreates therefore has none, and onCreate dismisses it.
     */
    public static LongTapOnSummaryItemDialog newInstance(Clusters itemModel) {
        LongTapOnSummaryItemDialog longTapOnSummaryItemDialog = new LongTapOnSummaryItemDialog();
        longTapOnSummaryItemDialog.setCluster(itemModel);
        return longTapOnSummaryItemDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mClusters, which is not saved in any bundle, across
        // configuration changes.
        setRetainInstance(true);
        mTopicsList = new ArrayList<>();
        if (mClusters == null) {
            dismiss();
        } else {
            setupTopicList();
            initialBlockedState = new int[3];
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnDismissListener(onDismissListener);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.long_tap_dialog_layout, container, false);
        if (mClusters == null) {
            return view;
        }

        final RelatedItems relatedItems = mClusters.getShowedItem();

        view.findViewById(R.id.btnDone).setOnClickListener(doneListener);

        mlinearLayoutTopics = view.findViewById(R.id.linearLayoutTopics);
        int count = 0;
        final int maxRowsCount = 3;

        // Name-to-type map built from all stored topics. If two stored topics share a name, the
        // later one in the list wins.
        List<Topic> allFetchedTopicsList = TopicDBAdapter.getInstance(getActivity()).getAllTopics();

        int topicType;
        HashMap<String, Integer> topictypemap = new HashMap<>();
        int arraysize = allFetchedTopicsList.size();
        for (int i = 0; i < arraysize; i++) {
            Topic topic = allFetchedTopicsList.get(i);
            topictypemap.put(topic.getTopicName(), topic.getTopicType());
        }

        // Rows are built from the end of mTopicsList backwards and stop after maxRowsCount. With
        // five topics, the rows show indexes 4, 3 and 2, and each row's view id is its list index.
        int lastFilledTopicIndex = mTopicsList.size() - 1;
        while (lastFilledTopicIndex >= 0) {
            if (topictypemap.containsKey(mTopicsList.get(lastFilledTopicIndex).getTopicName())) {
                topicType = topictypemap.get(mTopicsList.get(lastFilledTopicIndex).getTopicName());
            } else {
                // unknown topic type
                topicType = -1;
            }

            if (count >= maxRowsCount) {
                break;
            }

            TopicRowView topicRowView = new TopicRowView(getActivity(), mTopicsList.get(lastFilledTopicIndex).getTopicName(), topicType);
            topicRowView.setId(lastFilledTopicIndex);
            mlinearLayoutTopics.addView(topicRowView);
            // count is below 3 here, so this write stays inside the three-slot array.
            initialBlockedState[count] = topicType;
            count++;
            lastFilledTopicIndex--;
        }
        /**
         * Initialize and set block/unblock button
         */
        final SourceDBAdapter mSourceDBAdapter = SourceDBAdapter.getInstance(getActivity());
        mSource = mSourceDBAdapter.getSourceByName(relatedItems.associatedSource);
        ToggleButton mToggleButtonBlack = view.findViewById(R.id.block_source);
        // Set before the listener is attached, so showing the stored state neither writes to the
        // database nor logs an event.
        mToggleButtonBlack.setChecked(mSource.isBlocked());

        initialSourceStatus = mSource.getStatus();

        mToggleButtonBlack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Each change updates the database immediately and mirrors the new status on
                // mSource. Closing the dialog does not undo it.
                if (isChecked) {
                    mSourceDBAdapter.addBlockedSource(relatedItems.associatedSource);
                    mSource.setStatus(Source.STATUS_BLOCKED);
                    AnalyticsManager.log("Source blocked", EventParameter.from("Source name", mSource.getName()));

                } else {
                    mSourceDBAdapter.removeBlockedSource(relatedItems.associatedSource);
                    mSource.setStatus(Source.STATUS_DEFAULT);
                    AnalyticsManager.log("unblock_source", EventParameter.from("Source name", mSource.getName()), EventParameter.from("Unblocked from", "long-tap"));
                }
            }
        });

        TextViewPlus sourceName = view.findViewById(R.id.source_name);
        sourceName.setText(relatedItems.associatedSource);

        TextViewPlus manageSource = view.findViewById(R.id.manage_sources);
        manageSource.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), ManageSourceActivity.class));
            }
        });

        return view;
    }

    /**
     * Initialize and set topics
     */
    private void setupTopicList() {
        // Only the topic name is filled from each entry; the type is looked up later by name. A
        // null list leaves mTopicsList empty, so no rows are shown.
        List<Clusters.FileUnder> mFileUnderList = mClusters.getFiledUnder();
        if (mFileUnderList != null) {
            for (Clusters.FileUnder filedUnder : mFileUnderList) {
                Topic topic = new Topic();
                topic.setTopicName(filedUnder.get_1());
                mTopicsList.add(topic);
            }
        }
    }

    /**
     * Reads each row's current type by its position in the layout, which matches the order used
     * for initialBlockedState. Needs onCreateView to have run.
     */
    private int[] getTypes() {
        int[] currentTopicTypes = new int[3];
        for (int i = 0; i < mlinearLayoutTopics.getChildCount(); i++) {
            View child = mlinearLayoutTopics.getChildAt(i);
            if (child instanceof TopicRowView) {
                currentTopicTypes[i] = ((TopicRowView) child).getCurrentType();
            }
        }
        return currentTopicTypes;
    }

    /**
     * Unused slots are 0 in both arrays, so only real rows can report a change.
     */
    public boolean hasChangedTopics() {
        int[] currentTopicTypes = getTypes();
        for (int i = 0 ; i < 3 ; i++) {
            if (initialBlockedState[i] != currentTopicTypes[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires mSource, which is only set once onCreateView has run.
     */
    public boolean hasChangedSource() {
        return mSource.getStatus() != initialSourceStatus;
    }

    public boolean hasBlockedTopics() {
        int[] currentTopicTypes = getTypes();
        for (int i = 0 ; i < 3 ; i++) {
            // 1 marks a blocked topic
            if (currentTopicTypes[i] == 1) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBlockedSource() {
        return mSource.isBlocked();
    }

    /**
     * Reloads the source after it was changed elsewhere, and needs the view to exist. If the
     * stored blocked state differs from the toggle, setChecked fires the listener, which writes
     * that same state back and logs an event.
     */
    public void sourceChanged() {
        final RelatedItems relatedItems = mClusters.getShowedItem();
        mSource = SourceDBAdapter.getInstance(getActivity()).getSourceByName(relatedItems.associatedSource);
        ToggleButton toggleButton = getView().findViewById(R.id.block_source);
        toggleButton.setChecked(mSource.isBlocked());
    }

    public void setCluster(Clusters itemModel) {
        this.mClusters = itemModel;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message stops the view teardown of a
        // configuration change from being delivered as a dismissal.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
