package com.elnovik;

import android.os.Bundle;
import android.view.View;

import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxQuestion;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxAnswerListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxAutoAnswerListModel;

import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail screen of a question with its answers. The question's comments open in the comments
 * screen, so none are listed here. For its owner's fresh question the bot's auto answer is
 * searched for.
 */
public class SoapboxQuestionActivity extends SoapboxItemActivity {

    private static final String TAG = SoapboxQuestionActivity.class.getCanonicalName();

    // The auto answer row while it is searching, or after nothing was found.
    private SoapboxAutoAnswerListModel searchRow;
    private boolean autoAnswerRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        findViewById(R.id.bottom_input).setVisibility(View.GONE);
    }

    @Override
    protected void show(SoapboxViewModel model) {
        QuestionViewModel question = (QuestionViewModel) model;
        adapter.clear();
        adapter.setModels(listModelFactory.createSoapboxDetail(question, soapboxActionListener, null));
        showAnswers(question);
        maybeFetchAutoAnswer(question);
    }

    private void showAnswers(QuestionViewModel question) {
        // setAnswers replaces the answer rows but not the auto answer rows (item type 9110).
        adapter.removeEntries(model -> model.getItemType() == Constants.ViewTypes.SOAPBOX_AUTO_ANSWER);
        List<RecyclerViewModel> rows = new ArrayList<>();
        if (question.answers != null) {
            boolean isOwner = CommentsManager.isCurrentUser(question.entry.authorNetworkID);
            for (SoapboxAnswer answer : question.answers) {
                SoapboxViewModel answerModel = SoapboxViewModel.create(answer);
                answerModel.parentModel = question;
                if (!soapboxManager.canDisplayViewModel(answerModel)) continue;
                RecyclerViewModel row = listModelFactory.createSoapbox(answerModel, soapboxActionListener, true);
                if (row instanceof SoapboxAnswerListModel) ((SoapboxAnswerListModel) row).setQuestionOwner(isOwner);
                rows.add(row);
            }
        }
        adapter.setAnswers(rows);
        if (searchRow != null) adapter.addModel(searchRow, adapter.getItemCount());
    }

    private void maybeFetchAutoAnswer(QuestionViewModel question) {
        if (autoAnswerRequested || !soapboxManager.shouldFetchAutoAnswer(question)) return;
        autoAnswerRequested = true;
        SoapboxAnswer placeholder = new SoapboxAnswer();
        placeholder.questionID = itemID;
        placeholder.mailbox = question.entry.mailbox;
        searchRow = (SoapboxAutoAnswerListModel) SoapboxAutoAnswerListModel.create(this, placeholder, managersProvider, soapboxActionListener, imageLoader);
        searchRow.setLoading(true);
        adapter.addModel(searchRow, adapter.getItemCount());
        disposables.add(soapboxManager.fetchAutoAnswer(question)
                .subscribeWith(new DisposableObserver<SoapboxAnswer>() {
                    @Override
                    public void onNext(SoapboxAnswer answer) {
                        searchRow = null;
                        QuestionViewModel current = (QuestionViewModel) viewModel;
                        current.addAnswer(answer);
                        showAnswers(current);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.LOGIP(TAG, "Auto answer not found: %s", e.getMessage());
                        if (searchRow == null) return;
                        searchRow.setLoading(false);
                        int index = adapter.indexOf(searchRow);
                        if (index != -1) adapter.notifyItemChanged(index);
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    @Override
    protected void onEntryCreated(SoapboxEntry entry) {
        if (entry.getType() == 4 && ((SoapboxAnswer) entry).questionID == itemID && viewModel != null) {
            QuestionViewModel question = (QuestionViewModel) viewModel;
            // Adding is skipped when the manager already put the answer in this cached model.
            question.addAnswer((SoapboxAnswer) entry);
            showAnswers(question);
            rebindAll();
        }
    }

    @Override
    protected void onAccepted(SoapboxAnswer answer, SoapboxQuestion question) {
        if (question.getID() == itemID && viewModel != null) {
            ((QuestionViewModel) viewModel).setAcceptedAnswer(answer);
            showAnswers((QuestionViewModel) viewModel);
            rebindAll();
        }
    }
}
