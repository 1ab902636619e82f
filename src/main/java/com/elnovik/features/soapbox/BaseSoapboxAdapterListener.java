/*
 * Keeps a SoapboxAdapter list in step with SoapboxManager events. New entries are inserted at the
 * top or have their row refreshed; answers refresh the row of their question; deletions drop the
 * row; edits, votes and poll results rebind it. Creation and deletion are filtered by mailbox,
 * where an empty or null mailbox accepts every entry. After a non-answer entry is created, a fresh
 * view model is fetched five seconds later and the row is rebound again. Errors reach the error
 * handler only while the fragment is resumed and visible.
 */
package com.elnovik.features.soapbox;

import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.BaseActivity;
import com.elnovik.fragments.BaseFragment;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.SoapboxAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.BaseSoapboxListModel;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.concurrent.TimeUnit;

public class BaseSoapboxAdapterListener extends SoapboxManager.SoapboxListener {
    private final SoapboxManager soapboxManager;
    private final SoapboxAdapter soapboxAdapter;
    private final BaseFragment baseFragment;
    private final RecyclerView recyclerView;
    private final SoapboxActionListener soapboxActionListener;
    private final BaseErrorHandler errorHandler;
    private final ListModelFactory listModelFactory;
    /**
     * Mailbox filter; setMailbox can change it after construction.
     */
    private String mailbox;

    /**
     * baseFragment must implement SoapboxActionListenerProvider and its activity must be a
     * BaseActivity, or the casts below throw ClassCastException.
     */
    public BaseSoapboxAdapterListener(String mailbox, SoapboxAdapter soapboxAdapter, BaseFragment baseFragment, RecyclerView recyclerView) {
        this.mailbox = mailbox;
        TextUtils.isEmpty(mailbox);
        this.soapboxAdapter = soapboxAdapter;
        this.baseFragment = baseFragment;
        this.soapboxManager = baseFragment.getManagersProvider().getSoapboxManager();
        this.recyclerView = recyclerView;
        this.listModelFactory = new ListModelFactory((BaseActivity) baseFragment.getActivity(), new ImageLoader(baseFragment.getActivity()));
        this.errorHandler = new BaseErrorHandler(baseFragment.getActivity(), recyclerView);
        this.soapboxActionListener = ((SoapboxActionListenerProvider) baseFragment).providerSoapboxListener();
    }

    @Override
    public void onSoapboxEntryCreated(SoapboxEntry entry) {
        if (TextUtils.isEmpty(mailbox) || mailbox.equals(entry.mailbox)) {
            // type 4 is an answer: refresh the question it belongs to
            if (entry.getType() == 4) {
                SoapboxAnswer answer = (SoapboxAnswer) entry;
                rebind(answer.mailbox, answer.questionID);
            } else {
                // Non-answer entries get a view model; if a row with the same id exists, it is
                // refreshed with payload 1 instead of a second row being added.
                SoapboxViewModel soapboxViewModel = soapboxManager.createViewModel(entry);
                int index = soapboxAdapter.indexOfID(soapboxViewModel.entry.getID());
                if (index == -1) {
                    // New rows go to position 0, and the list scrolls there so the new entry is
                    // visible.
                    soapboxAdapter.addModel(listModelFactory.createSoapbox(soapboxViewModel, soapboxActionListener), 0);
                    recyclerView.scrollToPosition(0);
                } else {
                    soapboxAdapter.notifyItemChanged(index, 1);
                }
            }
        }

        // Runs whatever the mailbox filter decided, for every type except answers.
        if (entry.getType() != 4) {
            Observable<SoapboxViewModel> observer = soapboxManager.getViewModel(SoapboxViewModel.class, entry.getType(), entry.getID(), -1, true);
            // Waits five seconds, then takes the first view model the observable emits; if the
            // observable completes empty, firstOrError fails and onError only logs. The result is
            // observed on the main thread because rebind touches the adapter. The subscription
            // joins the fragment's disposables so it is cleared along with them.
            baseFragment.getDisposables().add(Single.just("")
                    .delay(5, TimeUnit.SECONDS)
                    .flatMap(s -> observer.firstOrError())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSingleObserver<SoapboxViewModel>() {
                        @Override
                        public void onSuccess(SoapboxViewModel soapboxViewModel) {
                            rebind(soapboxViewModel.entry);
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogUtils.LOGIP(SoapboxManager.TAG, "Error fetching view model for updating open graph");
                        }
                    }));
        }
    }

    @Override
    public void onAnswerAccepted(SoapboxAnswer answer, SoapboxQuestion question) {
        super.onAnswerAccepted(answer, question);
        // The question is rebound only when its row is in this adapter.
        if (soapboxAdapter.indexOfID(question.getID()) != -1)
            rebind(question);
    }

    @Override
    public void onEntryDeleted(SoapboxEntry entry) {
        super.onEntryDeleted(entry);
        // Removal follows the same mailbox filter as creation; an id with no row is ignored.
        if (TextUtils.isEmpty(mailbox) || mailbox.equals(entry.mailbox)) {
            final int indexToRemove = soapboxAdapter.indexOfID(entry.getID());
            if (indexToRemove != -1)
                soapboxAdapter.removeModel(soapboxAdapter.getModelAt(indexToRemove));
        }
    }

    @Override
    public void onEntryEdited(SoapboxEntry entry) {
        super.onEntryEdited(entry);
        rebind(entry);
    }

    @Override
    public void onEntryVoted(SoapboxEntry entry, boolean upVote) {
        super.onEntryVoted(entry, upVote);
        rebind(entry);
    }

    @Override
    public void onPollResultReceived(SoapboxEntry entry) {
        super.onPollResultReceived(entry);
        rebind(entry);
    }

    /**
     * Delegates with the entry's own mailbox and id.
     */
    public void rebind(SoapboxEntry entry) {
        rebind(entry.mailbox, entry.getID());
    }

    public void rebind(String mailbox, long id) {
        if (TextUtils.isEmpty(mailbox) || mailbox.equals(mailbox)) {
            // Finds the row by id. Absent rows, and rows that are not BaseSoapboxListModel, are
            // left alone; otherwise the model rebinds itself before the adapter is notified.
            int index = soapboxAdapter.indexOfID(id);
            if (index != -1) {
                final RecyclerViewModel viewModel = soapboxAdapter.getModelAt(index);
                if (viewModel != null && viewModel instanceof BaseSoapboxListModel) {
                    BaseSoapboxListModel listModel = (BaseSoapboxListModel) viewModel;
                    listModel.doRebind();
                    soapboxAdapter.notifyItemChanged(index);
                }
            }
        }
    }

    @Override
    public void onError(int type, Object... args) {
        // getUserVisibleHint keeps fragments that are resumed but not shown from surfacing errors.
        if (baseFragment.isResumed() && baseFragment.getUserVisibleHint())
            errorHandler.onError(type, args);
        // When the first argument is a SoapboxEntry, its row is redrawn even if no error was
        // shown; null or empty args skip this.
        if (args != null && args.length > 0 && args[0] instanceof SoapboxEntry) {
            SoapboxEntry entry = (SoapboxEntry) args[0];
            int index = soapboxAdapter.indexOfID(entry.getID());
            if (index != -1) {
                soapboxAdapter.notifyItemChanged(index);
            }
        }
    }

    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }
}
