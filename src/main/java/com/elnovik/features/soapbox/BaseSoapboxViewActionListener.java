/*
 * Turns user actions on soapbox rows into SoapboxManager calls, navigation and adapter updates.
 * isItemView selects between two modes. In a list, tapping opens the detail screen and removed
 * entries lose their rows; on a detail screen, delete or report closes the activity and comments
 * open directly. Delete and report change the UI only when the manager call returns true. The
 * context is always the BaseActivity given to a constructor, which the navigation casts and finish
 * rely on.
 */
package com.elnovik.features.soapbox;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.elnovik.BaseActivity;
import com.elnovik.di.ManagersProvider;
import com.elnovik.fragments.SoapboxBottomSheetFragment;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

public class BaseSoapboxViewActionListener implements SoapboxActionListener {
    private final BaseRecyclerViewAdapter adapter;
    private final Context context;
    private final ManagersProvider managersProvider;
    private final SoapboxManager soapboxManager;
    private final FragmentManager fragmentManager;
    private final boolean isItemView;
    private final BaseErrorHandler errorHandler;


    public BaseSoapboxViewActionListener(BaseRecyclerViewAdapter adapter,
                                         BaseActivity activity,
                                         FragmentManager fragmentManager,
                                         BaseErrorHandler errorHandler) {
        // Defaults to list mode.
        this(adapter, activity, fragmentManager, errorHandler, false);
    }

    public BaseSoapboxViewActionListener(BaseRecyclerViewAdapter adapter,
                                         BaseActivity activity,
                                         FragmentManager fragmentManager,
                                         BaseErrorHandler errorHandler,
                                         boolean isItemView) {
        this.adapter = adapter;
        this.context = activity;
        this.fragmentManager = fragmentManager;
        // The manager is resolved once from the activity and reused for every action.
        this.managersProvider = activity.getManagerProvider();
        this.soapboxManager = managersProvider.getSoapboxManager();
        this.isItemView = isItemView;
        this.errorHandler = errorHandler;
    }

    @Override
    public void onSoapboxEntryPressed(SoapboxEntry entry) {
        // On the detail screen the entry is already shown, so the tap is ignored.
        if (!isItemView) AppNavigator.startDetailedSoapbox((BaseActivity) context, entry, false);
    }

    @Override
    public void onPollOptionPressed(SoapboxPoll poll, String option) {
        soapboxManager.castPollVote(poll, option);
    }

    @Override
    public void onSoapboxEntryVotePressed(SoapboxEntry entry, boolean upVote) {
        soapboxManager.vote(entry, upVote);
        // Rebinds only the first row whose view model item id equals the entry id; index -1 means
        // there is no such row.
        int index = adapter.indexOfModel(model -> (model.getModel() instanceof SoapboxViewModel) && (((SoapboxViewModel) model.getModel()).getItemId() == entry.getID()));
        if(index > -1) adapter.notifyItemChanged(index);
    }

    @Override
    public void onSoapboxEntryActionExpand(SoapboxEntry entry) {
        SoapboxBottomSheetFragment fragment = SoapboxBottomSheetFragment.newInstance(entry);
        fragment.show(fragmentManager, SoapboxBottomSheetFragment.class.getCanonicalName());
    }

    @Override
    public void onEntryBlockPressed(SoapboxEntry entry) {
        // Only the manager is called; no row is removed here.
        soapboxManager.block(entry);
    }

    @Override
    public void onEntryDeletePressed(SoapboxEntry entry) {
        if (soapboxManager.delete(entry)) {
            // On the detail screen the deleted entry is the one shown, so the activity finishes
            // instead of the list being edited.
            if (isItemView)
                ((Activity) context).finish();
            else
                removeEntry(entry);
        }
    }

    @Override
    public void onEntryReportPressed(SoapboxEntry entry) {
        if (soapboxManager.report(entry)) {
            if (isItemView)
                ((Activity) context).finish();
            else
                removeEntry(entry);
        }
    }

    @Override
    public void onQuestionCustomActionPressed(SoapboxEntry entry) {
        // type 4 is an answer, type 2 a question
        if (entry.getType() == 4) {
            SoapboxAnswer answer = (SoapboxAnswer) entry;
            // Accepts only when isQuestionOwner returns true for the answer's mailbox and
            // question; otherwise nothing happens.
            if (soapboxManager.isQuestionOwner(answer.mailbox, answer.questionID)) soapboxManager.acceptAnswer(answer, answer.questionID);
        } else if(entry.getType() == 2) {
            // Opens answer composing for the question id, passing -1 as the second id.
            AppNavigator.startAnswerComposeActivity((BaseActivity) context, entry.getID(), -1);
        }
    }

    private void removeEntry(SoapboxEntry entry) {
        // Removes every row whose view model item id equals the entry id, not only the first.
        adapter.removeEntries(model -> (model.getModel() instanceof SoapboxViewModel) && (((SoapboxViewModel) model.getModel()).getItemId() == entry.getID()));
    }

    @Override
    public void onCommentsPressed(SoapboxEntry entry) {
        if (!isItemView) {
            // In list mode, questions and answers start nothing here; any other type opens the
            // detail screen with the flag set to true.
            if (entry.getType() != 2) {
                if (entry.getType() == 4) {
                    SoapboxAnswer answer = (SoapboxAnswer) entry;
                } else
                    AppNavigator.startDetailedSoapbox((BaseActivity) context, entry, true);
            }
        } else {
            // the last argument is the comment content type: 3 for a question, 4 for an answer
            if (entry.getType() == 2) {
                AppNavigator.startCommentsActivity((BaseActivity) context, entry.getID(), -1, 3);
            } else if (entry.getType() == 4) {
                SoapboxAnswer answer = (SoapboxAnswer) entry;
                // An answer opens by its answerID with its questionID alongside: answer 12 of
                // question 5 gives startCommentsActivity(context, 12, 5, 4).
                AppNavigator.startCommentsActivity((BaseActivity) context, answer.answerID, answer.questionID, 4);
            }
        }
    }

    @Override
    public void onEntryEditPressed(SoapboxEntry entry) {
        // The compose screen gets the entry and a one-element array holding its mailbox.
        AppNavigator.startSoapboxCompose((BaseActivity) context, entry, new String[]{entry.mailbox});
    }

    @Override
    public void onBestAnswerPressed(SoapboxAnswer answer, long questionID) {
        // Accepts directly, without the ownership check done in onQuestionCustomActionPressed.
        soapboxManager.acceptAnswer(answer, questionID);
    }

    @Override
    public void onAutoAnswerStateChanged(SoapboxAnswer answer, boolean accepted) {
        soapboxManager.onAutoAnswerEngaged(answer, accepted);
        // Logs the mailbox and the decision as Accepted or Rejected.
        AnalyticsManager.log("User interacted with bot answer", EventParameter.from("mailbox", answer.mailbox), EventParameter.from("decision", accepted ? "Accepted" : "Rejected"));
        // 9110 is the item type of the bot answer row
        Predicate<RecyclerViewModel> predicate = (RecyclerViewModel model) -> model.getItemType() == Constants.ViewTypes.SOAPBOX_AUTO_ANSWER;
        // On rejection every auto-answer row goes, not only the one for this answer; acceptance
        // leaves the rows.
        if (!accepted)
            adapter.removeEntries(predicate);
    }
}
