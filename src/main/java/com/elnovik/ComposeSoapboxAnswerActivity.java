/*
 * Lets the user write a new answer to a soapbox question or edit an existing one. onCreate reads
 * the question and answer ids from the intent and finishes when the question id is missing. It
 * picks edit mode when the answer id is positive and create mode otherwise; initEdit or initCreate
 * then load the view model asynchronously and fill the title and body, preferring a saved draft.
 * Publish clears the draft and sends through doCreate or doEdit, which need the loaded view model.
 * The listener, attached only between onStart and onStop, closes the screen on success or shows a
 * snackbar on error.
 */
package com.elnovik;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxQuestion;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.fragments.DismissAnswerComposeDialog;
import com.elnovik.utilities.LengthValidatorTextWatcher;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;

import io.reactivex.observers.DisposableSingleObserver;

public class ComposeSoapboxAnswerActivity extends BaseActivity {

    private static final String TAG = ComposeSoapboxAnswerActivity.class.getCanonicalName();

    View actionClose;
    EditText editBody;
    TextView textTitle;
    View buttonPublish;

    SoapboxManager soapboxManager;
    /**
     * Set only by initEdit; doEdit refuses to send while it is null.
     */
    SoapboxViewModel answerViewModel;
    /**
     * Set by initCreate, or by initEdit from the answer's parent; doCreate refuses to send while
     * it is null.
     */
    QuestionViewModel questionViewModel;

    long questionID;
    long answerID;
    /**
     * MODE_CREATE or MODE_EDIT, fixed once in onCreate.
     */
    int mode;

    private static final int MODE_CREATE = 0;
    private static final int MODE_EDIT = 1;

    private SoapboxManager.SoapboxListener listener = new SoapboxManager.SoapboxListener() {
        // A successful create or edit closes the screen through onBackPressed, which also hides
        // the keyboard.
        @Override
        public void onSoapboxEntryCreated(SoapboxEntry entry) {
            onBackPressed();
        }

        @Override
        public void onEntryEdited(SoapboxEntry entry) {
            onBackPressed();
        }

        @Override
        public void onError(int errorCode, Object... args) {
            // 6: the entry was rejected for bad words
            if (errorCode == 6) {
                Snackbar.make(buttonPublish,
                        getString(R.string.error_soapbox_bad_words), Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(buttonPublish, R.string.unknown_error, Snackbar.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_answer);
        soapboxManager = managersProvider.getSoapboxManager();
        actionClose = findViewById(R.id.action_close);
        editBody = findViewById(R.id.edit_body);
        textTitle = findViewById(R.id.text_title);
        buttonPublish = findViewById(R.id.text_publish);
        // Both ids default to -1; only the question id is required.
        questionID = getIntent().getLongExtra("parent_id", -1L);
        answerID = getIntent().getLongExtra("itemID", -1L);
        if (questionID == -1L) {
            LogUtils.LOGW(ComposeSoapboxAnswerActivity.class.getCanonicalName(), "Started activity without questionID");
            finish();
            return;
        }

        // Publish starts disabled; the watcher is given the bounds 0 and 4000 and the button to
        // control as the body changes.
        buttonPublish.setEnabled(false);
        editBody.addTextChangedListener(new LengthValidatorTextWatcher(0,
                4000, buttonPublish));

        // A missing answer id (-1) or 0 means create mode.
        if (answerID > 0) {
            mode = MODE_EDIT;
            initEdit();
        } else {
            mode = MODE_CREATE;
            initCreate();
        }

        actionClose.setOnClickListener(view -> {
            // With text in the body, closing opens DismissAnswerComposeDialog with both ids
            // instead of leaving directly.
            if (!TextUtils.isEmpty(editBody.getText().toString())) {
                DismissAnswerComposeDialog dialogFragment =
                        DismissAnswerComposeDialog.newInstance(questionID, answerID);
                dialogFragment.show(getSupportFragmentManager(), DismissAnswerComposeDialog.class.getCanonicalName());
            } else {
                onBackPressed();
            }
        });

        buttonPublish.setOnClickListener(view -> {
            String text = editBody.getText().toString();
            UIUtils.hideKeyboard(buttonPublish);
            // The draft is emptied before sending, whatever the outcome of the send.
            soapboxManager.saveAnswerDraft("", questionID, answerID);
            if (mode == MODE_CREATE) {
                doCreate(text);
            } else if (mode == MODE_EDIT) {
                doEdit(text);
            }
        });
    }

    /**
     * Sends a new answer to the question's mailbox; empty text is ignored without a message. The
     * outcome arrives through listener.
     */
    public void doCreate(String answerText) {
        if (!TextUtils.isEmpty(answerText)) {
            // Relies on questionViewModel having been loaded by initCreate. If that load failed or
            // has not finished, nothing is sent.
            if (questionViewModel == null) {
                Snackbar.make(actionClose, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                return;
            }
            soapboxManager.createQuestionAnswer(((SoapboxQuestion) questionViewModel.entry).mailbox,
                    questionViewModel.entry, answerText);
            // Shown right after the request, before any reply arrives.
            Snackbar.make(actionClose, R.string.please_wait, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as doCreate for an existing answer, using the entry of answerViewModel and the
     * question id. It needs initEdit to have finished.
     */
    public void doEdit(String answerText) {
        if (!TextUtils.isEmpty(answerText)) {
            if (answerViewModel == null) {
                Snackbar.make(actionClose, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                return;
            }
            soapboxManager.editQuestionAnswer(((SoapboxAnswer) answerViewModel.entry), answerText, questionID);
            Snackbar.make(actionClose, R.string.please_wait, Snackbar.LENGTH_LONG).show();
        }
    }

    private void initEdit() {
        // Requests the answer view model (type 4, answer id, question id, true) and takes only its
        // first emission; if the source ends with no emission, firstOrError reports an error.
        disposables.add(soapboxManager.getViewModel(SoapboxViewModel.class, 4, answerID, questionID, true)
                .firstOrError()
                .subscribeWith(new DisposableSingleObserver<SoapboxViewModel>() {
                    @Override
                    public void onSuccess(SoapboxViewModel soapboxViewModel) {
                        // The parent may be null; in that case the title is left unchanged.
                        questionViewModel = (QuestionViewModel) soapboxViewModel.parentModel;
                        answerViewModel = soapboxViewModel;
                        if (questionViewModel != null) {
                            textTitle.setText(questionViewModel.entry.getTitle());
                        }
                        // A stored draft wins over the answer's saved body.
                        String draft = soapboxManager.getAnswerDraft(questionID, answerID);
                        if (!TextUtils.isEmpty(draft)) {
                            editBody.setText(draft);
                        } else {
                            editBody.setText(answerViewModel.entry.getBody());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Snackbar.make(actionClose, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                    }
                }));
    }

    private void initCreate() {
        // Requests the question view model by its id, with parent 0 and false, first emission
        // only. On failure questionViewModel stays null, so doCreate will not send.
        disposables.add(soapboxManager.getViewModel(QuestionViewModel.class, 2, questionID, 0, false)
                .firstOrError()
                .subscribeWith(new DisposableSingleObserver<QuestionViewModel>() {
                    @Override
                    public void onSuccess(QuestionViewModel question) {
                        ComposeSoapboxAnswerActivity.this.questionViewModel = question;
                        textTitle.setText(question.entry.getTitle());
                        String draft = soapboxManager.getAnswerDraft(questionID, answerID);
                        // Without a draft the body keeps its current text.
                        if (!TextUtils.isEmpty(draft)) {
                            editBody.setText(draft);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Snackbar.make(actionClose, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                        LogUtils.LOGIP(TAG, String.format("Error fetching question view model : %s", e.getMessage()));
                    }
                }));
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before the screen closes.
        UIUtils.hideKeyboard(actionClose);
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so manager callbacks reach this screen only while it
        // is started.
        soapboxManager.addListener(listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        soapboxManager.removeListener(listener);
    }
}
