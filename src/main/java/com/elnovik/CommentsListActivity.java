/*
 * Shows the comments of one soapbox item in a list with a count header, and lets the user post a
 * new comment from a bottom input bar. onCreate reads the item id, parent id and comment type from
 * the intent, and finishes at once when the item id is missing. onStart loads comments through the
 * Delegate, whose observable yields a soapbox view model; that model is turned into the item's
 * filtered comments and also fills the header panel above the list. handleComments builds the
 * adapter models, and maybeScroll jumps once to a comment id passed in the intent. Posted comments
 * come back through commentsAdapterListener, which re-reads the cached comments and scrolls to the
 * new one; both manager listeners are attached only between onStart and onStop.
 */
package com.elnovik;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.features.comments.BaseCommentViewActionListener;
import com.elnovik.features.comments.BaseCommentsListener;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.features.comments.CommentsAdapterListener;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.Comment;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Action;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.CommentActionListenerProvider;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.FeedBundle;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.BindingHelper;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.TextProvider;
import com.elnovik.views.BottomInputView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

public class CommentsListActivity extends BaseActivity implements CommentActionListenerProvider {

    private static final String TAG = CommentsListActivity.class.getCanonicalName();

    /**
     * Last comment list delivered by a fetch. It stays null until the first fetch succeeds, and
     * onStart uses that to choose between fetching and only rebinding rows.
     */
    private List<Comment> comments;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private BottomInputView bottomInputView;
    private String topic;
    private Delegate delegate;
    private BaseRecyclerViewAdapter adapter;
    private ImageLoader imageLoader;
    private ListModelFactory listModelFactory;
    private CommentsManager commentsManager;
    /**
     * Id of the soapbox item whose comments are listed. It is -1 when the intent lacks it, which
     * makes onCreate finish.
     */
    private long itemID;
    private BaseErrorHandler baseErrorHandler;
    /**
     * Parent id passed along to the view model request; -1 when the intent lacks it.
     */
    private long parentID;
    /**
     * Comment type from the intent, defaulting to 0. It is used to filter comments, build models,
     * pick the entry type for the fetch and tag posted comments.
     */
    private int commentType;
    private CommentViewActionListener commentViewActionListener;
    /**
     * Forwards every manager error to baseErrorHandler; it is registered in onStart and removed in
     * onStop.
     */
    private CommentsManager.CommentsListener commentErrorListener = new BaseCommentsListener() {
        @Override
        public void onError(int errorCode, Object... args) {
            baseErrorHandler.onError(errorCode, args);
        }
    };
    private Comment repliedComment;
    private long commentID;
    private CommentsAdapterListener commentsAdapterListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments_list);
        imageLoader = new ImageLoader(this);
        commentsManager = CommentsManager.getInstance(this);
        baseErrorHandler = new BaseErrorHandler(this);
        listModelFactory = new ListModelFactory(this, imageLoader);
        itemID = getIntent().getLongExtra("itemID", -1);
        parentID = getIntent().getLongExtra("parent_id", -1L);
        commentType = getIntent().getIntExtra("bundle_comment_type", 0);
        commentID = getIntent().getLongExtra("bundle_comment_id", -1L);
        delegate = createDelegate();

        // Bails out before any view lookup; the null check on recyclerView in onDestroy covers
        // this early exit.
        if (itemID == -1 || delegate == null) {
            LogUtils.LOGI(TAG, "Must provide itemID || delegate was null");
            finish();
            return;
        }

        UIUtils.initToolbar(this, getToolbar(), R.string.comments, true);

        recyclerView = findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.progress);
        adapter = new BaseRecyclerViewAdapter(this);

        // Hooks the adapter and an empty view with the nothing_here text to the recycler view,
        // with both decoration flags off.
        FeedBundle.Builder builder = new FeedBundle.Builder();
        builder.withRecyclerView(recyclerView)
                .withEmptyViewData(new EmptyViewData(this, R.string.nothing_here, 0))
                .withBaseAdapter(adapter)
                .build()
                .setDecorations(false, false);

        // Model classes given to both listeners below; only SimpleTextModel is listed.
        List<Class<?>> modelClasses = new ArrayList<>();
        modelClasses.add(SimpleTextModel.class);
        delegate = createDelegate();
        // Sets bottomInputView, which the post-completion action below relies on.
        initBottomInputView();
        commentViewActionListener = new BaseCommentViewActionListener(adapter, this, getSupportFragmentManager(), modelClasses, itemID, commentType);

        // Callback for a finished post. It stops the input spinner, empties the input and hides
        // the keyboard, reloads the item's comments from the manager's cache into the list, then
        // scrolls to the new comment if its id is in the adapter.
        commentsAdapterListener = new CommentsAdapterListener(adapter, commentsManager, new Action<Comment>() {
            @Override
            public void act(Comment newComment) {
                bottomInputView.showProgress(false);
                bottomInputView.clearInput();
                UIUtils.hideKeyboard(bottomInputView.getInputEditText());
                SoapboxComments soapboxComments = commentsManager.getSoapboxComments(itemID);
                if (soapboxComments != null) {
                    comments = soapboxComments.getAllCommentsFiltered();
                    showComments(comments);
                }
                // Runs after showComments has rebuilt the models. If the cache was null or the new
                // comment is not among the rows, indexOfID gives -1 and no scroll happens.
                int index = adapter.indexOfID(newComment.id);
                if (index != -1) {
                    recyclerView.scrollToPosition(index);
                }
            }
        }, modelClasses, itemID);
    }

    /**
     * Returns a new SoapboxCommentsDelegate, the only Delegate subclass here.
     */
    private Delegate createDelegate() {
        return new SoapboxCommentsDelegate();
    }

    /**
     * Builds the adapter's models: one header row with the comment count at position 0, then one
     * CommentModel per comment left after filtering by commentType. When the list is null or
     * CommentsManager reports comments disabled, it does nothing and the adapter keeps its old
     * models.
     */
    private void handleComments(List<Comment> __comments) {

        if (__comments == null || !CommentsManager.isEnabled()) {
            return;
        }

        // Filters a copy, so whatever filterComments does to its list never touches __comments,
        // which the header's provider reads again later.
        final List<Comment> comments = new ArrayList<>(__comments);
        commentsManager.filterComments(comments, commentType);
        List<CommentModel> commentModels = listModelFactory.createCommentModels(comments, commentViewActionListener, commentType);

        // The count is worked out each time provide() is called, by filtering __comments again by
        // commentType. For example, 3 comments left after filtering give "3 " followed by the
        // comments_plurals string for 3.
        SimpleTextModel headerModel = new SimpleTextModel(this, new TextProvider() {
            @Override
            public CharSequence provide() {
                List<Comment> filtered = new ArrayList<>(__comments);
                commentsManager.filterComments(filtered, commentType);
                int size = filtered.size();
                return String.valueOf(size).concat(" ").concat(
                        getResources().getQuantityString(R.plurals.comments_plurals, size));
            }
        });
        headerModel.setBackgroundColor(R.color.transparent);
        headerModel.setTextColor(R.color.default_text_color_lighter);
        headerModel.setPadding(CommonUtilities.getSizeInDp(this, 8));
        headerModel.setTextSize(14f);

        List<RecyclerViewModel> models = new ArrayList<>();
        models.add(headerModel);
        models.addAll(commentModels);
        // The header goes first, so comment rows start at position 1; the rebind in onStart
        // depends on this.
        adapter.setModels(models);

        // Runs after setModels so that indexOfID can see the new rows.
        maybeScroll();
    }

    /**
     * Scrolls to and highlights the comment whose id came in the intent, at most once. The extra
     * is removed before the lookup, so later rebuilds of the list never scroll again, even when
     * the id was not found.
     */
    private void maybeScroll() {
        long commentId = getIntent().getLongExtra("bundle_comment_id", -1);
        if (commentId != -1) {
            getIntent().removeExtra("bundle_comment_id");
            int positionInList = adapter.indexOfID(commentId);
            if (positionInList != -1) {
                RecyclerViewModel model = adapter.getModelAt(positionInList);
                // 20 is the item type of comment rows
                if (20 == model.getItemType()) {
                    recyclerView.scrollToPosition(positionInList);
                    // The item type check above is what allows this cast.
                    CommentModel commentModel = (CommentModel) model;
                    commentModel.animateBackground();
                }
            }
        }
    }

    /**
     * Hides the list behind the spinner, then subscribes to the delegate's observable on the main
     * thread, because every callback touches views. The subscription is kept in disposables.
     */
    private void fetchComments() {
        showProgressBar();
        disposables.add(delegate.fetchComments()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<Comment>>() {
                    @Override
                    public void onNext(List<Comment> list) {
                        // Kept so that later starts do not fetch again.
                        comments = list;
                        showComments(list);
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgressBar();
                        // On failure the list shows its empty view and comments stays null, so the
                        // next onStart fetches again.
                        adapter.showEmptyView();
                        LogUtils.LOGW(TAG, String.format("Error fetching comments: %s", e.getMessage()));
                    }

                    @Override
                    public void onComplete() {
                        // The spinner is hidden only on completion or error, not on each emission.
                        hideProgressBar();
                    }
                }));
    }

    /**
     * An empty list shows the empty view. A non-empty one goes to handleComments, which can still
     * skip it when comments are disabled.
     */
    public void showComments(List<Comment> commentsList) {
        if (!commentsList.isEmpty()) {
            handleComments(commentsList);
        } else {
            adapter.showEmptyView();
        }
    }

    private void showProgressBar() {
        // INVISIBLE keeps the list's layout space while the spinner is shown.
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void hideKeyboard() {
        UIUtils.hideKeyboard(bottomInputView.getInputEditText());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loads comments on the first start, and on every start until a fetch succeeds; later
        // starts only rebind the existing rows.
        if (comments == null) {
            fetchComments();
        } else {
            if (this.adapter.getItemCount() > 1) {
                // Rebinds the rows from 1 to the end and skips the header at 0; for example, 5
                // items give start 1 and count 4. Nothing is rebound when only the header is
                // present.
                adapter.notifyItemRangeChanged(1, adapter.getItemCount() - 1);
            }
        }
        // Added here and removed in onStop, so manager callbacks reach this screen only while it
        // is started.
        commentsManager.addListener(commentErrorListener);
        commentsManager.addListener(commentsAdapterListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        commentsManager.removeListener(commentErrorListener);
        commentsManager.removeListener(commentsAdapterListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished early, before the views were looked up.
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
    }

    /**
     * Wires the send action. If isValidCommentContent accepts the text, the spinner turns on and a
     * soapbox post for this item and commentType is sent with null as its second argument;
     * otherwise nothing happens. The commentsAdapterListener action turns the spinner off when the
     * post comes back.
     */
    private void initBottomInputView() {
        bottomInputView = findViewById(R.id.bottom_input);
        bottomInputView.init(imageLoader);
        bottomInputView.setListener(() -> {
            String body = bottomInputView.getInput();
            if (commentsManager.isValidCommentContent(body)) {
                bottomInputView.showProgress(true);
                Comment reply = new Comment();
                reply.body = body;
                commentsManager.post(CommentPostData.createForSoapbox(body, null, commentType, itemID));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the keyboard for any menu item, before the home check.
        hideKeyboard();
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands out the listener built in onCreate; it is null if onCreate finished early.
     */
    @Override
    public CommentViewActionListener provideCommentsListener() {
        return commentViewActionListener;
    }

    /**
     * Source of the comment list; each emission of fetchComments is a full list for showComments.
     */
    private abstract class Delegate {
        public abstract Observable<List<Comment>> fetchComments();
    }

    private class SoapboxCommentsDelegate extends Delegate {

        SoapboxViewModel viewModel = null;

        /**
         * Asks the soapbox manager for a view model of this item, passing the entry type from
         * getType, the parent id and true. Each emission is mapped to the filtered comments cached
         * for the view model's own item id. With nothing cached it yields an empty list and leaves
         * the header hidden; otherwise it fills the header first.
         */
        @Override
        public Observable<List<Comment>> fetchComments() {
            int type = getType(CommentsListActivity.this.commentType);
            return managersProvider.getSoapboxManager().getViewModel(SoapboxViewModel.class, type, itemID, parentID, true)
                    .map(soapboxViewModel -> {
                        SoapboxComments question = commentsManager.getSoapboxComments(soapboxViewModel.getItemId());
                        if (question == null) {
                            return new ArrayList<>();
                        }
                        initHeader(soapboxViewModel);
                        return question.getAllCommentsFiltered();
                    });
        }

        /**
         * Fills the header panel above the list from the view model, and does nothing when the
         * layout has no such panel.
         */
        public void initHeader(SoapboxViewModel viewModel) {
            ViewGroup viewGroup = findViewById(R.id.comments_list_header);
            if (viewGroup != null) {
                viewGroup.setVisibility(View.VISIBLE);
                Context context = viewGroup.getContext();
                TextView title = viewGroup.findViewById(R.id.text_title);
                TextView body = viewGroup.findViewById(R.id.text_body);
                TextView metadata = viewGroup.findViewById(R.id.text_metadata);
                ImageView avatar = viewGroup.findViewById(R.id.user_avatar);
                SoapboxEntry entry = viewModel.entry;

                // Entry type 4 gets the answer prefix and type 2 the question prefix, each built
                // with the entry's display name; other types get no prefix.
                String answerPrefix = "";
                if (viewModel.entry.getType() == 4) {
                    answerPrefix = getString(R.string.comments_header_answer_prefix, viewModel.entry.displayName);
                } else if (entry.getType() == 2) {
                    answerPrefix = getString(R.string.comments_header_question_prefix, viewModel.entry.displayName);
                }

                // Type 2 uses its own title; other types take the parent model's title, or stay
                // empty when there is no parent.
                String titleText = "";
                if (viewModel.entry.getType() == 2) {
                    titleText = entry.getTitle();
                } else if (viewModel.parentModel != null) {
                    titleText = viewModel.parentModel.entry.getTitle();
                }
                // The text is coloured light blue from the end of the prefix onward. For example,
                // a 12-character prefix colours index 12 to the end, the leading space included;
                // with no prefix the whole " title" is coloured.
                SpannableStringBuilder spannableString = new SpannableStringBuilder(answerPrefix.concat(" " + titleText));
                int color = ContextCompat.getColor(context, R.color.light_blue);
                spannableString.setSpan(new ForegroundColorSpan(color), answerPrefix.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(spannableString);
                metadata.setText(new BindingHelper(managersProvider).getSoapboxMetadata(entry, context));
                // The body line is hidden when the entry's body is null or empty.
                if (!TextUtils.isEmpty(viewModel.entry.getBody())) {
                    body.setVisibility(View.VISIBLE);
                    body.setText(viewModel.entry.getBody());
                } else {
                    body.setVisibility(View.GONE);
                }
                imageLoader.loadUserAvatar(avatar, entry.authorNetwork, entry.authorNetworkID);
            }
        }

        // Maps a comment type to the soapbox entry type used to fetch the view model
        private int getType(int commentType) {
            // For example, commentType 3 gives 2, 2 gives 0, and 0 or any value not listed gives
            // 1.
            if (commentType == 4) {
                return 4;
            } else if (commentType == 3) {
                return 2;
            } else if (commentType == 2) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
