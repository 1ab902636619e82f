/*
 * Screen for composing a new soapbox poll, post or question, or editing an existing post or
 * question, with the input kept as a draft. A map of Delegate objects keyed by mode (0 poll, 1
 * post, 2 question) supplies hints, validation, draft JSON and the create and edit calls, and the
 * activity always routes through delegates.get(currentMode). onCreate reads the mailbox, item ID
 * and entry type extras, builds the views, then either loads the entry to edit or restores a
 * stored draft. Sends go to the injected SoapboxManager, whose listener records the result and
 * finishes the screen. finish then either returns the entry to the caller or saves the input under
 * the sp_draft preference.
 */
package com.elnovik;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.features.soapbox.SoapboxQuestion;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.fragments.PollDurationPickerDialog;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class ComposeSoapboxEntryActivity extends BaseActivity implements PollDurationPickerDialog.OnPollLengthValueSet {
    /**
     * Delegates keyed by mode: 0 poll, 1 post, 2 question. The map is filled in onCreate before
     * initViews reads it for the toolbar title.
     */
    private ArrayMap<Integer, Delegate> delegates;

    private static final String TAG = ComposeSoapboxEntryActivity.class.getCanonicalName();

    /**
     * Checked by addPollOption and by the add-option click handler; at Integer.MAX_VALUE the child
     * count does not reach it in practice.
     */
    private static final int MAX_POLL_OPTIONS = Integer.MAX_VALUE;

    private Toolbar toolbar;
    private ImageView pollIcon;
    private ImageView postIcon;
    private ImageView questionIcon;
    private ViewGroup optionsContainer;
    private EditText editTitle;
    private EditText editBody;
    private EditText editLink;
    private TextView pollLengthTitle;
    private TextView pollLength;
    private ViewGroup pollLengthContainer;
    /**
     * Poll duration in milliseconds. It defaults to three days (259,200,000 ms), survives
     * recreation through the "duration" state key, and is changed by the picker dialog or by a
     * restored poll draft.
     */
    private long pollLengthValue;
    private TextView buttonPost;
    private ViewGroup pollContainer;
    private ImageView iconAddOption;
    private Spinner mailboxSpinner;
    private String[] mailboxes;
    /**
     * True when a non-empty draft string was stored at launch. initDraft sets it to false when the
     * draft's type differs from the requested mode, and onCreate adds the two blank poll options
     * only when it ends up false.
     */
    private boolean isDraft;

    /**
     * Set only when no entry type was passed in, so the user picks the type with the icons;
     * otherwise updateIcons hides them.
     */
    private boolean showTypeIcons;

    //entry that was created or edited, used to set the activity result
    private SoapboxEntry createdEntry;
    /**
     * Entry loaded by initEdit; the post and question delegates cast it to their own type when
     * sending an edit.
     */
    private SoapboxEntry editedEntry;
    /**
     * Active mode (0 poll, 1 post, 2 question), or -1 when the intent carried no type.
     */
    private int currentMode;

    //soapbox id we're currently editing
    private long editedId;
    /**
     * Set by initEdit when an item ID was passed; it makes the post button call editEntry instead
     * of createEntry.
     */
    private boolean isEditMode;

    private List<ImageView> icons;
    private TextWatcher textWatcher;

    @Inject
    SoapboxManager mgr;

    /**
     * Manager callbacks; they reach this screen only while registered, between onStart and onStop.
     */
    private SoapboxManager.SoapboxListener listener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onSoapboxEntryCreated(SoapboxEntry entry) {
            super.onSoapboxEntryCreated(entry);
            // Storing the entry makes setActivityResult return its ID and type and clear the
            // draft, instead of saving one.
            createdEntry = entry;
            // A newly created question (type 2) also opens its detail screen before this one
            // closes.
            if (entry.getType() == 2) {
                AppNavigator.startDetailedSoapbox(ComposeSoapboxEntryActivity.this, entry, false);
            }
            finish();
        }

        @Override
        public void onEntryEdited(SoapboxEntry entry) {
            createdEntry = entry;
            finish();
        }

        @Override
        public void onError(int errorCode, Object... data) {
            // Error code 2 leads to the profile prompt and code 6 to the bad-words message; every
            // other code shows a generic error. Both messages are anchored on the post button.
            if (errorCode == 2) {
                showCreateUserProfileDialog();
            } else if (errorCode == 6) {
                Snackbar.make(buttonPost, getString(R.string.error_soapbox_bad_words), Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(buttonPost, R.string.unknown_error, Snackbar.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to run before anything touches mgr.
        ElnoVikApplication.getinstance().getAppComponent().inject(this);
        setContentView(R.layout.activity_create_soapbox_entry);
        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#dbdbdb"));

        delegates = new ArrayMap<>();
        delegates.put(0, new PollDelegate());
        delegates.put(1, new PostDelegate());
        delegates.put(2, new QuestionDelegate());

        // Three days, 259,200,000 ms, unless the saved state holds a "duration" value.
        pollLengthValue = TimeUnit.DAYS.toMillis(3);
        if (savedInstanceState != null) {
            pollLengthValue = savedInstanceState.getLong("duration", TimeUnit.DAYS.toMillis(3));
        }
        isDraft = hasDraft();
        //mailboxes come either as an array or as a single string
        mailboxes = getIntent().getExtras().getStringArray("mailbox");
        if (mailboxes == null) {
            mailboxes = new String[1];
            mailboxes[0] = getIntent().getStringExtra("mailbox");
        }

        // -1 means compose a new entry; any other value leads to initEdit below.
        editedId = getIntent().getLongExtra("itemID", -1);
        currentMode = getIntent().getIntExtra("bundle_sp_entry_type", -1);
        if (currentMode == -1) {
            showTypeIcons = true;
            // No delegate exists for -1: the screen starts as a post and the icons switch the type.
            currentMode = 1;
        }

        // Views must exist before initEdit or initDraft fill them and before updateIcons applies
        // the mode.
        initViews();
        if (editedId != -1) {
            initEdit();
        } else if (isDraft) {
            initDraft();
        }
        // Runs after a draft may have changed currentMode, so the active icon and the visible
        // fields follow the restored type.
        updateIcons();
        // A restored poll draft adds its own rows and pads them to two, so the two blank options
        // are added here only when no draft was restored.
        if (!isDraft) {
            addPollOption(false);
            addPollOption(false);
        }
    }

    /**
     * This method initializes the draft if it exists
     */
    private void initDraft() {
        try {
            // The stored string is parsed back into a SoapboxEntry with the app's Gson instance.
            // Malformed text throws, and the catch below handles it.
            SoapboxEntry e = ElnoVikApplication.getApp(this).getAppComponent().provideGson().fromJson(SharedPreference.readString("sp_draft", ""), SoapboxEntry.class);
            // Only a draft of the requested mode is restored. On a mismatch the stored string
            // stays in preferences and isDraft becomes false.
            if (currentMode != e.getType()) {
                //draft type and mode doesn't match, no draft yet
                isDraft = false;
                return;
            }
            currentMode = e.getType();
            // The map is raw-typed, so the entry reaches the typed restoreDraft unchecked. A class
            // mismatch surfaces as a RuntimeException, which the catch below handles.
            delegates.get(currentMode).restoreDraft(e);
            updateUi();
            // Marks the screen as showing a restored draft; the clear menu item removes this
            // subtitle again.
            getSupportActionBar().setSubtitle(R.string.saved_draft);
            updatePostButtonEnableState();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            LogUtils.LOGI(TAG, "Could not parse draft from SharedPreference");
            SharedPreference.writeString("sp_draft", "");
        }
    }

    private void initEdit() {
        getSupportActionBar().setTitle(R.string.edit_post);
        isEditMode = true;
        // The current mode's delegate supplies the load. It runs on the io scheduler and delivers
        // on the main thread, and the subscription is added to the activity's disposables.
        disposables.add((Disposable) delegates.get(currentMode).fetchEntry()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<SoapboxViewModel>() {
                    @Override
                    public void onNext(SoapboxViewModel soapboxViewModel) {
                        // Kept so editEntry can later hand the original entry to the manager.
                        editedEntry = soapboxViewModel.entry;
                        delegates.get(currentMode).updateUI(editedEntry);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed load is only logged; the fields stay as they are.
                        LogUtils.LOGI(TAG, String.format("Error fetching entry: %s", e.getMessage()));
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * The spinner is filled only when there is more than one mailbox, and its adapter lists them
     * in array order, so its position indexes mailboxes directly.
     */
    private String getSelectedMailbox() {
        if (mailboxes.length > 1) {
            return mailboxes[mailboxSpinner.getSelectedItemPosition()];
        }
        return mailboxes[0];
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        mailboxSpinner = findViewById(R.id.spinner_mailbox);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            // Reads the delegate for currentMode, so the delegate map has to be filled before this
            // runs.
            getSupportActionBar().setTitle(delegates.get(currentMode).getToolbarTitle());
        }
        pollIcon = findViewById(R.id.icon_poll);
        postIcon = findViewById(R.id.icon_post);
        questionIcon = findViewById(R.id.icon_question);

        // Tags carry the mode numbers that the shared click listener and updateIcons compare with
        // currentMode.
        pollIcon.setTag(0);
        postIcon.setTag(1);
        questionIcon.setTag(2);

        editTitle = findViewById(R.id.edit_title);
        editBody = findViewById(R.id.edit_body);
        editLink = findViewById(R.id.edit_link);
        editLink.setAutoLinkMask(Linkify.WEB_URLS);

        UIUtils.tintDrawables(editLink, ContextCompat.getColor(this, R.color.comment_actions_default)); //color drawableLeft

        // Has to be found before the icon loop below, because a simulated click runs updateUi,
        // which enables or disables this button.
        buttonPost = findViewById(R.id.button_post);
        pollLengthContainer = findViewById(R.id.container_poll_duration);
        pollLengthTitle = findViewById(R.id.text_poll_length_title);

        //add the icons to the list so that we can handle their tint color depending on which of them is active
        icons = Arrays.asList(pollIcon, postIcon, questionIcon);

        UIUtils.tintDrawables(pollLengthTitle, ContextCompat.getColor(this, R.color.comment_actions_default));
        pollLength = findViewById(R.id.text_poll_length);
        pollLength.setText(DateTimeUtil.formatDuration(pollLengthValue));
        // The picker reports the chosen duration back through onPollLengthSet.
        pollLengthContainer.setOnClickListener(view -> new PollDurationPickerDialog().show(getSupportFragmentManager(), PollDurationPickerDialog.TAG));
        pollContainer = findViewById(R.id.container_poll);
        optionsContainer = findViewById(R.id.options_container);


        if (mailboxes != null && mailboxes.length > 1) {
            //populate spinner with mailboxes in case you have more than 1
            ArrayList<String> mailboxList = new ArrayList<>(Arrays.asList(mailboxes));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mailboxList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mailboxSpinner.setAdapter(adapter);
            mailboxSpinner.setVisibility(View.VISIBLE);
        } else {
            mailboxSpinner.setVisibility(View.GONE);
        }

        // Tapping an icon switches the mode, then tints that icon blue and the others in the
        // disabled colour.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int tag = (int) view.getTag();
                setMode(tag);
                for (ImageView i : icons) {
                    if ((int) i.getTag() == tag) {
                        UIUtils.tintImageView(i, ContextCompat.getColor(view.getContext(), R.color.blue));
                    } else {
                        UIUtils.tintImageView(i, ContextCompat.getColor(view.getContext(), R.color.widget_disabled));
                    }
                }
            }
        };

        // Clicking the icon whose tag matches currentMode applies that mode's layout once at
        // startup.
        for (View v : icons) {
            int tag = (int) v.getTag();
            v.setOnClickListener(clickListener);
            if (tag == currentMode) {
                v.callOnClick();
            }
        }

        // Shared by the title, the body and every poll option field, so any edit re-evaluates
        // whether posting is allowed. It must exist before addPollOption runs.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updatePostButtonEnableState();
            }
        };

        iconAddOption = findViewById(R.id.icon_add_option);

        iconAddOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPollOption(true);

                // Hides the add icon once the cap is reached; onClearClicked shows it again.
                if (optionsContainer.getChildCount() == MAX_POLL_OPTIONS) {
                    iconAddOption.setVisibility(View.INVISIBLE);
                }
            }
        });


        editBody.addTextChangedListener(textWatcher);
        editTitle.addTextChangedListener(textWatcher);

        buttonPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validity is checked again at tap time. A successful send finishes the screen
                // through the manager listener, and the same listener reports errors.
                if (isInputValid()) {
                    if (CommentsManager.isLoggedIn()) {
                        // The wait message is shown only to logged-in users, but the delegate call
                        // below runs either way.
                        Snackbar.make(buttonPost, R.string.please_wait, Snackbar.LENGTH_LONG).show();
                    }
                    if (isEditMode) {
                        delegates.get(currentMode).editEntry();
                    } else {
                        delegates.get(currentMode).createEntry();
                    }
                }
            }
        });
    }

    /**
     * Shows or hides all type icons, then clicks the active one so its tint and the field layout
     * match currentMode.
     */
    private void updateIcons() {
        for (ImageView icon : icons) {
            icon.setVisibility(showTypeIcons ? View.VISIBLE : View.GONE);
            if ((int) icon.getTag() == currentMode) {
                icon.callOnClick();
            }
        }
    }

    private void setMode(int mode) {
        currentMode = mode;
        updateUi();
    }

    @SuppressWarnings("unchecked")
    public void updatePostButtonEnableState() {
        Delegate delegate = delegates.get(currentMode);
        boolean isValid = delegate.isInputValid();
        buttonPost.setEnabled(isValid);
    }

    /**
     * Reads each option row in order and drops empty ones, so rows "A", "", "B" give [A, B]. Poll
     * validity, the poll draft and the created poll all use only this filtered list.
     */
    public ArrayList<String> getOptionsStrings() {
        ArrayList<String> options = new ArrayList<>();
        for (int i = 0; i < optionsContainer.getChildCount(); i++) {
            View optionItem = optionsContainer.getChildAt(i);
            EditText optionEdit = optionItem.findViewById(R.id.edit_option);
            if (optionEdit != null) {
                String text = optionEdit.getText().toString();
                if (!TextUtils.isEmpty(text)) options.add(text);
            }
        }
        return options;
    }

    @SuppressWarnings("unchecked")
    private void updateUi() {
        //show the poll container instead of the body in poll mode
        if (currentMode == 0) {
            editBody.setVisibility(View.GONE);
            pollContainer.setVisibility(View.VISIBLE);
        } else {
            pollContainer.setVisibility(View.GONE);
            editBody.setVisibility(View.VISIBLE);
        }
        Delegate delegate = delegates.get(currentMode);
        editBody.setHint(delegate.getBodyHint());
        editTitle.setHint(delegate.getTitleHint());
        editLink.setVisibility(!delegate.supportsLinks() ? View.GONE : View.VISIBLE);
        getSupportActionBar().setTitle(delegate.getToolbarTitle());
        updatePostButtonEnableState();
    }

    private boolean isInputValid() {
        return delegates.get(currentMode).isInputValid();
    }

    @Override
    public void onPollLengthSet(long ms) {
        pollLengthValue = ms;
        pollLength.setText(DateTimeUtil.formatDuration(ms));
    }

    @Override
    public void finish() {
        setActivityResult();
        hideKeyboard();
        super.finish();
    }

    /**
     * When an entry was created or edited, returns RESULT_OK with its ID and type on the launching
     * intent; a created one clears the draft. Otherwise, unless an existing entry is being edited,
     * it tries to keep the input as a draft.
     */
    public void setActivityResult() {
        if (createdEntry != null) {
            getIntent().putExtra("itemID", createdEntry.getID());
            getIntent().putExtra("bundle_sp_entry_type", createdEntry.getType());
            setResult(RESULT_OK, getIntent());
            //we're sending a new entry so clear the draft; an edit leaves it alone
            if (!isEditMode) {
                SharedPreference.writeString("sp_draft", "");
            }
        } else if (!isEditMode) {
            saveAsDraft();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        setActivityResult();
        hideKeyboard();
        return super.onSupportNavigateUp();
    }

    private void hideKeyboard() {
        editBody.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editBody.getWindowToken(), 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the poll duration is stored here.
        outState.putLong("duration", pollLengthValue);
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        super.onBackPressed();
    }

    /**
     * The view passed in is the clear icon, whose parent is the whole option row that gets
     * removed.
     */
    public void onClearClicked(View view) {
        ViewGroup v = (ViewGroup) view.getParent();
        optionsContainer.removeView(v);

        // The remaining rows are renumbered in order. For example, removing the second of four
        // rows leaves hints for options 1, 2 and 3.
        for (int i = 0; i < optionsContainer.getChildCount(); i++) {
            final int size = optionsContainer.getChildCount();
            EditText optionEdit = optionsContainer.getChildAt(i).findViewById(R.id.edit_option);
            optionEdit.setHint(getString(R.string.option, i + 1));
            ImageView clearOptionIcon = optionsContainer.getChildAt(i).findViewById(R.id.icon_clear_option);

            // With more than two rows, every row can be cleared. With two left, both clear icons
            // are hidden, so a poll always keeps at least two rows.
            if (size > 2) {
                //we need to show on all children
                clearOptionIcon.setVisibility(View.VISIBLE);
            } else if (i < 2) {
                //we just need to hide on the first 2
                clearOptionIcon.setVisibility(View.INVISIBLE);
            } else {
                clearOptionIcon.setVisibility(View.VISIBLE);
            }
        }

        // A row was just removed, so the count is below the cap again.
        iconAddOption.setVisibility(View.VISIBLE);
        // Removing a row fires no TextWatcher, so validity is checked here directly.
        buttonPost.setEnabled(isInputValid());
    }

    /**
     * Add poll options while ignoring the optional text we can pass to pre-populate the option
     *
     * @param shouldFocus indicates whether we focus or not
     * @see #addPollOption(String, boolean) for the internal logic of this method and see parameter details
     * Calling this method will cause {@link #addPollOption(String, boolean)} to be called with the {@code text} parameter
     * set to {@code null}
     */
    private void addPollOption(boolean shouldFocus) {
        addPollOption(null, shouldFocus);
    }

    /**
     * Add poll options with the given {@code text} if specified and focus on that specific option based on whether
     * the {@code shouldFocus} parameter is set to true
     *
     * @param text        text to use when initializing the item
     * @param shouldFocus indicates whether we focus or not
     */
    public void addPollOption(String text, boolean shouldFocus) {
        // At the cap the call does nothing.
        if (optionsContainer.getChildCount() == MAX_POLL_OPTIONS)
            return;
        // Inflated with the container as parent for its layout params but not attached, so text
        // and listener are set before addView.
        final ViewGroup pollOption = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.create_poll_option_layout, optionsContainer, false);
        EditText pollOptionEdit = pollOption.findViewById(R.id.edit_option);

        if (!TextUtils.isEmpty(text))
            pollOptionEdit.setText(text);

        pollOptionEdit.addTextChangedListener(textWatcher);
        optionsContainer.addView(pollOption);
        final int size = optionsContainer.getChildCount();
        int pollEditPosition = size;
        // The hint number is the row count after adding; for example, the third row reads as
        // option 3.
        pollOptionEdit.setHint(getString(R.string.option, pollEditPosition));

        if (shouldFocus) {
            // Only rows the user adds take focus; the initial blank rows do not.
            pollOptionEdit.requestFocusFromTouch();
        }
        if (size > 2) {
            //we need to show on the one that we're adding
            pollOption.findViewById(R.id.icon_clear_option).setVisibility(View.VISIBLE);
        }
        //once there are more than 2 options, show the clear icon on all of them
        if (optionsContainer.getChildCount() > 2) {
            // Earlier rows had their clear icon hidden while only two existed, so every row is
            // updated, not just the new one.
            for (int i = 0; i < optionsContainer.getChildCount(); i++) {
                ImageView icon = optionsContainer.getChildAt(i).findViewById(R.id.icon_clear_option);
                icon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Results that arrive after onStop are not delivered to this screen.
        mgr.addListener(listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mgr.removeListener(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the current input as a draft, unless the current delegate reports
     * that there is nothing to save
     */
    @SuppressWarnings("unchecked")
    private void saveAsDraft() {
        // For empty input the delegate returns null and also clears the stored draft, so leaving
        // with empty fields erases an older draft.
        JsonObject jsonObject = delegates.get(currentMode).getDraftObject();
        if (jsonObject == null) {
            return; //nothing to save on empty data
        }
        // The savedDraft flag with RESULT_CANCELED tells the caller that the input was kept but
        // nothing was sent.
        getIntent().putExtra("savedDraft", true);
        setResult(RESULT_CANCELED, getIntent());
        SharedPreference.writeString("sp_draft", jsonObject.toString());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compose_soapbox, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clear drops the stored draft and the subtitle, empties title and body, and rebuilds two
        // blank poll option rows.
        if (item.getItemId() == R.id.menu_clear) {
            SharedPreference.writeString("sp_draft", "");
            getSupportActionBar().setSubtitle("");
            editBody.setText("");
            editTitle.setText("");
            optionsContainer.removeAllViews();
            addPollOption(false);
            addPollOption(false);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // The toolbar home item goes through the back path.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean hasDraft() {
        // An empty string is the no-draft marker that every discard path writes.
        return !TextUtils.isEmpty(SharedPreference.readString("sp_draft", ""));
    }

    /**
     * Will be called whenever the user is trying to post but he doesn't have a soapbox profile
     * and we need to redirect him
     */
    private void showCreateUserProfileDialog() {
        //todo redirect here
    }

    /**
     * {@link #getDraftObject()} should return {@code null} in case the implementation detects that the draft
     * is empty
     */
    public abstract class Delegate<T extends SoapboxEntry> {
        /**
         * Implement in order to create the soapbox entry
         */
        public abstract void createEntry();

        /**
         * Implement in order to edit the soapbox entry
         */
        public abstract void editEntry();

        /**
         * Implement in order to fetch the soapbox entry with the given {@link #editedId}
         *
         * @return an Observable emitting the result
         */
        public abstract Observable<? extends SoapboxViewModel> fetchEntry();

        /**
         * Implement in order to return whatever information you wish to save as JSON
         * so that you can later restore the draft
         *
         * @return a JSON object representing the draft
         */
        public abstract JsonObject getDraftObject();

        /**
         * Shown as the title field's hint by updateUi.
         */
        public abstract String getTitleHint();

        public abstract String getBodyHint();

        public abstract String getToolbarTitle();

        /**
         * Called to check whether the current input for the soapbox we're trying to send
         * is valid or not.
         *
         * @return true if pre-conditions to send are OK false otherwise
         */
        public abstract boolean isInputValid();

        /**
         * Called when we're editing information
         *
         * @param entry the entry we're editing
         */
        public void updateUI(T entry) {
            // Default fill for edit mode, called by initEdit once the entry loads.
            editTitle.setText(entry.getTitle());
            editBody.setText(entry.getBody());
        }

        /**
         * Called when a soapbox is restored from a given draft
         *
         * @param entry the entry that represents the draft that we're restoring the information from
         */
        public abstract void restoreDraft(T entry);

        /**
         * Returns the trimmed link text only when the mode supports links and the whole text
         * matches Patterns.WEB_URL. Otherwise it returns an empty string, which createEntry treats
         * as no link.
         */
        public String getInputLink() {
            if (supportsLinks()) {
                String text = editLink.getText().toString().trim();
                if (!TextUtils.isEmpty(text) && Patterns.WEB_URL.matcher(text).matches()) {
                    return text;
                }
            }
            return "";
        }

        /**
         * Controls whether updateUi shows the link field; only the poll delegate overrides it to
         * false.
         */
        public boolean supportsLinks() {
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    public class PollDelegate extends Delegate<SoapboxPoll> {
        @Override
        public void createEntry() {
            // Only non-empty options are sent, in row order, together with the current duration
            // and the selected mailbox.
            ArrayList<String> options = getOptionsStrings();
            String title = editTitle.getText().toString();
            mgr.createPoll(title, options, pollLengthValue, getSelectedMailbox());
        }

        @Override
        public void editEntry() {
            //NO-OP polls can't be edited
        }

        @Override
        public Observable<SoapboxViewModel> fetchEntry() {
            // Edit mode loads through fetchEntry, so starting an edit in poll mode ends in this
            // exception.
            throw new IllegalStateException("Shouldn't call this method on poll");
        }

        @Override
        public JsonObject getDraftObject() {
            // A poll draft counts as empty only when the title is blank and no option has text.
            if (TextUtils.isEmpty(ComposeSoapboxEntryActivity.this.editTitle.getText().toString()) && getOptionsStrings().isEmpty()) {
                //empty draft, return null
                SharedPreference.writeString("sp_draft", "");
                return null;
            }
            JsonObject o = new JsonObject();

            JsonArray array = new JsonArray();
            for (String s : getOptionsStrings()) {
                array.add(s);
            }
            o.addProperty("pollID", 1);
            o.addProperty("title", ComposeSoapboxEntryActivity.this.editTitle.getText().toString());
            o.add("options", array);
            // This key holds the poll duration in milliseconds, which restoreDraft reads back into
            // pollLengthValue.
            o.addProperty("expirationDate", pollLengthValue);
            return o;
        }

        @Override
        public String getTitleHint() {
            return getString(R.string.title);
        }

        @Override
        public String getBodyHint() {
            return "";
        }

        @Override
        public String getToolbarTitle() {
            return getString(R.string.community_option_poll);
        }

        @Override
        public boolean supportsLinks() {
            return false;
        }

        @Override
        public boolean isInputValid() {
            // Requires a title, at least two non-empty options and a duration that the manager
            // accepts.
            return !TextUtils.isEmpty(editTitle.getText().toString())
                    && getOptionsStrings().size() >= 2
                    && SoapboxManager.isValidPollLength(pollLengthValue);
        }

        @Override
        public void updateUI(SoapboxPoll entry) {

        }

        @Override
        public void restoreDraft(SoapboxPoll entry) {
            editTitle.setText(entry.title);
            if (entry.options != null) {
                for (String option : entry.options) {
                    // Each saved option becomes its own filled row, added after any rows already
                    // present.
                    addPollOption(option, false);
                }
            }
            pollLengthValue = entry.expirationDate;
            pollLength.setText(DateTimeUtil.formatDuration(entry.expirationDate));

            // Pads the list up to two rows. The bound is fixed before the loop, so one saved
            // option adds one blank row, and three or more add none.
            int currentOptions = optionsContainer.getChildCount();
            for (int i = 0; i < 2 - currentOptions; i++) {
                addPollOption(false);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public class PostDelegate extends Delegate<SoapboxPost> {

        @Override
        public void createEntry() {
            String title = ComposeSoapboxEntryActivity.this.editTitle.getText().toString();
            String body = ComposeSoapboxEntryActivity.this.editBody.getText().toString();
            String link = getInputLink();
            // A valid link is appended on its own line after the body, because createPost takes
            // only title and body.
            if (!TextUtils.isEmpty(link)) {
                body = body.concat("\n").concat(link);
            }
            mgr.createPost(title, body, getSelectedMailbox());
        }

        @Override
        public void editEntry() {
            String title = ComposeSoapboxEntryActivity.this.editTitle.getText().toString();
            String body = ComposeSoapboxEntryActivity.this.editBody.getText().toString();
            // Edits send only title and body; the link field is not read here.
            mgr.editPost((SoapboxPost) editedEntry, title, body);
        }

        @Override
        public Observable<SoapboxViewModel> fetchEntry() {
            // Loads the entry with type 1 and the edited ID.
            return mgr.getViewModel(SoapboxViewModel.class, 1, ComposeSoapboxEntryActivity.this.editedId, 0L, false);
        }

        @Override
        public JsonObject getDraftObject() {
            // Empty only when both title and body are blank.
            if (TextUtils.isEmpty(ComposeSoapboxEntryActivity.this.editTitle.getText().toString()) && TextUtils.isEmpty(ComposeSoapboxEntryActivity.this.editBody.getText().toString())) {
                //empty draft, return null
                SharedPreference.writeString("sp_draft", "");
                return null;
            }
            JsonObject o = new JsonObject();

            o.addProperty("postID", 1);
            o.addProperty("type", 1);
            o.addProperty("title", ComposeSoapboxEntryActivity.this.editTitle.getText().toString());
            o.addProperty("body", ComposeSoapboxEntryActivity.this.editBody.getText().toString());
            return o;
        }

        @Override
        public String getTitleHint() {
            return getString(R.string.title);
        }

        @Override
        public String getBodyHint() {
            return getString(R.string.your_text_here);
        }

        @Override
        public String getToolbarTitle() {
            return getString(R.string.community_option_post);
        }

        @Override
        public boolean isInputValid() {
            // A post needs both a body and a title.
            return !TextUtils.isEmpty(editBody.getText().toString())
                    && !TextUtils.isEmpty(editTitle.getText().toString());
        }

        @Override
        public void restoreDraft(SoapboxPost entry) {
            editTitle.setText(entry.title);
            editBody.setText(entry.body);
        }
    }

    /**
     * {@inheritDoc}
     */
    public class QuestionDelegate extends Delegate<SoapboxQuestion> {

        @Override
        public void createEntry() {
            String title = ComposeSoapboxEntryActivity.this.editTitle.getText().toString();
            String body = ComposeSoapboxEntryActivity.this.editBody.getText().toString();
            String link = getInputLink();
            if (!TextUtils.isEmpty(link)) {
                // As with posts, a valid link is appended on a new line after the body.
                body = body.concat("\n").concat(link);
            }
            mgr.createQuestion(title, body, getSelectedMailbox());
        }

        @Override
        public void editEntry() {
            String title = ComposeSoapboxEntryActivity.this.editTitle.getText().toString();
            String body = ComposeSoapboxEntryActivity.this.editBody.getText().toString();
            mgr.editQuestion((SoapboxQuestion) editedEntry, title, body);
        }

        @Override
        public Observable<SoapboxViewModel> fetchEntry() {
            // Loads the entry with type 2 and the edited ID.
            return mgr.getViewModel(SoapboxViewModel.class, 2, ComposeSoapboxEntryActivity.this.editedId, 0L, false);
        }

        @Override
        public JsonObject getDraftObject() {
            // Empty only when both title and body are blank.
            if (TextUtils.isEmpty(ComposeSoapboxEntryActivity.this.editTitle.getText().toString()) && TextUtils.isEmpty(ComposeSoapboxEntryActivity.this.editBody.getText().toString())) {
                //empty draft, return null
                SharedPreference.writeString("sp_draft", "");
                return null;
            }
            JsonObject o = new JsonObject();

            o.addProperty("questionID", 1);
            o.addProperty("type", 2);
            o.addProperty("title", ComposeSoapboxEntryActivity.this.editTitle.getText().toString());
            o.addProperty("body", ComposeSoapboxEntryActivity.this.editBody.getText().toString());
            return o;
        }

        @Override
        public String getTitleHint() {
            return getString(R.string.whats_your_question);
        }

        @Override
        public String getBodyHint() {
            return getString(R.string.question_compose_body_hint);
        }

        @Override
        public String getToolbarTitle() {
            return getString(R.string.community_option_question);
        }

        @Override
        public boolean isInputValid() {
            // A question needs only a title; the body is optional.
            return !TextUtils.isEmpty(editTitle.getText().toString());
        }

        @Override
        public void restoreDraft(SoapboxQuestion entry) {
            editTitle.setText(entry.title);
            editBody.setText(entry.body);
        }
    }
}
