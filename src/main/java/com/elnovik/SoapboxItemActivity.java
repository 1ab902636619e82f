package com.elnovik;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.features.comments.BaseCommentViewActionListener;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.features.comments.CommentsAdapterListener;
import com.elnovik.features.soapbox.BaseSoapboxViewActionListener;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxActionListenerProvider;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxQuestion;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.CommentActionListenerProvider;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.DetailedSoapboxAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxOptionsListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollListModel;
import com.elnovik.views.BottomInputView;

import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail screen of one soapbox entry (0 poll, 1 post, 4 answer) with its comments and an input
 * for a new comment. Extras: itemID, bundle_sp_entry_type, bundle_scroll_comments and
 * bundle_comment_id (-1 for none).
 */
public class SoapboxItemActivity extends BaseActivity implements SoapboxActionListenerProvider, CommentActionListenerProvider {

    private static final String TAG = SoapboxItemActivity.class.getCanonicalName();

    protected long itemID;
    protected int entryType;
    protected SoapboxViewModel viewModel;
    protected SoapboxManager soapboxManager;
    protected DetailedSoapboxAdapter adapter;
    protected ListModelFactory listModelFactory;
    protected SoapboxActionListener soapboxActionListener;
    protected RecyclerView recyclerView;
    protected ImageLoader imageLoader;
    private ProgressBar progressBar;
    private BottomInputView bottomInputView;
    private CommentViewActionListener commentViewActionListener;
    private CommentsManager commentsManager;
    private BaseErrorHandler errorHandler;
    private CommentsAdapterListener commentsAdapterListener;
    private List<Class<?>> updateModels;

    private final SoapboxManager.SoapboxListener soapboxListener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onEntryVoted(SoapboxEntry entry, boolean up) {
            rebindAll();
        }

        @Override
        public void onPollResultReceived(SoapboxEntry entry) {
            rebindAll();
        }

        @Override
        public void onEntryEdited(SoapboxEntry entry) {
            load(false);
        }

        @Override
        public void onSoapboxEntryCreated(SoapboxEntry entry) {
            onEntryCreated(entry);
        }

        @Override
        public void onAnswerAccepted(SoapboxAnswer answer, SoapboxQuestion question) {
            onAccepted(answer, question);
        }

        @Override
        public void onError(int errorCode, Object... args) {
            errorHandler.onError(errorCode, args);
            rebindAll();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soapbox_item);
        itemID = getIntent().getLongExtra("itemID", -1L);
        entryType = getIntent().getIntExtra("bundle_sp_entry_type", SoapboxEntry.TYPE_POST);
        if (itemID == -1L) {
            LogUtils.LOGW(TAG, "Started activity without itemID");
            finish();
            return;
        }
        UIUtils.initToolbar(this, getToolbar(), entryType == SoapboxEntry.TYPE_POLL ? R.string.community_option_poll
                : entryType == SoapboxEntry.TYPE_QUESTION ? R.string.community_option_question : entryType == SoapboxEntry.TYPE_POST ? R.string.community_option_post : 0, true);

        soapboxManager = managersProvider.getSoapboxManager();
        commentsManager = CommentsManager.getInstance(this);
        imageLoader = new ImageLoader(this);
        listModelFactory = new ListModelFactory(this, imageLoader);
        recyclerView = findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.progress);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DetailedSoapboxAdapter(this, managersProvider);
        recyclerView.setAdapter(adapter);
        errorHandler = new BaseErrorHandler(this, recyclerView);
        soapboxActionListener = new BaseSoapboxViewActionListener(adapter, this, getSupportFragmentManager(), errorHandler, true);

        // Rows showing the comment count, refreshed when comments change.
        updateModels = new ArrayList<>();
        updateModels.add(SoapboxOptionsListModel.class);
        updateModels.add(SoapboxPollListModel.class);
        // A posted comment is already in the cached comments, so the list is rebuilt and scrolled
        // to it.
        commentsAdapterListener = new CommentsAdapterListener(adapter, commentsManager, comment -> {
            bottomInputView.showProgress(false);
            bottomInputView.clearInput();
            UIUtils.hideKeyboard(bottomInputView.getInputEditText());
            if (viewModel != null) show(viewModel);
            int index = adapter.indexOfID(comment.id);
            if (index != -1) recyclerView.scrollToPosition(index);
        }, updateModels, itemID);

        bottomInputView = findViewById(R.id.bottom_input);
        bottomInputView.init(imageLoader);
        bottomInputView.setListener(() -> {
            String body = bottomInputView.getInput();
            if (viewModel != null && commentsManager.isValidCommentContent(body)) {
                bottomInputView.showProgress(true);
                commentsManager.post(body, viewModel.entry);
            }
        });

        load(true);
    }

    protected void load(boolean forceRefresh) {
        if (viewModel == null) progressBar.setVisibility(View.VISIBLE);
        disposables.add(soapboxManager.getViewModel(SoapboxViewModel.class, entryType, itemID, -1, forceRefresh)
                .subscribeWith(new DisposableObserver<SoapboxViewModel>() {
                    @Override
                    public void onNext(SoapboxViewModel model) {
                        progressBar.setVisibility(View.GONE);
                        viewModel = model;
                        if (commentViewActionListener == null) {
                            commentViewActionListener = new BaseCommentViewActionListener(adapter, SoapboxItemActivity.this,
                                    getSupportFragmentManager(), updateModels, itemID, model.entry.getCommentType());
                        }
                        show(model);
                        maybeScroll();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                        LogUtils.LOGIP(TAG, "Error fetching soapbox entry: %s", e.getMessage());
                        if (viewModel == null)
                            Snackbar.make(recyclerView, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete() {
                        progressBar.setVisibility(View.GONE);
                    }
                }));
    }

    /**
     * Rebuilds the rows of the entry: its detail models followed by its cached comments.
     */
    protected void show(SoapboxViewModel model) {
        adapter.clear();
        adapter.setModels(listModelFactory.createSoapboxDetail(model, soapboxActionListener, commentViewActionListener));
    }

    /**
     * The entry is edited in place by the manager, so the rows only need binding again.
     */
    protected void rebindAll() {
        if (adapter != null) adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    protected void onEntryCreated(SoapboxEntry entry) {
    }

    protected void onAccepted(SoapboxAnswer answer, SoapboxQuestion question) {
    }

    /**
     * Scrolls once: to the comment named by bundle_comment_id, else to the first comment when
     * bundle_scroll_comments is set.
     */
    private void maybeScroll() {
        long commentId = getIntent().getLongExtra("bundle_comment_id", -1L);
        boolean scrollToComments = getIntent().getBooleanExtra("bundle_scroll_comments", false);
        int position = -1;
        if (commentId != -1L) {
            position = adapter.getCommentIndex(commentId);
            if (position != -1) {
                RecyclerViewModel model = adapter.getModelAt(position);
                if (model instanceof CommentModel) ((CommentModel) model).animateBackground();
            }
        } else if (scrollToComments) {
            position = adapter.getFirstCommentPosition();
        }
        if (position != -1) {
            getIntent().removeExtra("bundle_comment_id");
            getIntent().removeExtra("bundle_scroll_comments");
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        soapboxManager.addListener(soapboxListener);
        commentsManager.addListener(commentsAdapterListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        soapboxManager.removeListener(soapboxListener);
        commentsManager.removeListener(commentsAdapterListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public SoapboxActionListener providerSoapboxListener() {
        return soapboxActionListener;
    }

    @Override
    public CommentViewActionListener provideCommentsListener() {
        return commentViewActionListener;
    }
}
