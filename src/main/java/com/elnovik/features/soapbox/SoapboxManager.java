/*
 * Runs the community feature for posts, tips, polls, questions and answers. It creates, edits,
 * votes on, deletes and reports entries, and it fetches feeds and single view models through
 * NetworkService. The user's own state for each entry (vote status, reported flag, poll read token
 * and chosen option) lives in an in-memory LongSparseArray keyed by server ID. That map is seeded
 * once from SoapboxStore and written back to it for some changes. Successful responses update the
 * view models cached in DataManager, then notify SoapboxListener instances through a main-looper
 * Handler. Create, vote, delete and report calls that fail the login check park one retry action
 * that executePendingRetries later runs.
 */
package com.elnovik.features.soapbox;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.collection.LongSparseArray;
import androidx.core.util.Pair;

import com.google.gson.JsonObject;
import com.elnovik.R;
import com.elnovik.connection.BaseResponse;
import com.elnovik.connection.NetworkService;
import com.elnovik.data.DataManager;
import com.elnovik.data.ViewModelApiRequest;
import com.elnovik.data.cache.CachedDataWrapper;
import com.elnovik.database.SoapboxStore;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.api.CastPollVoteResponse;
import com.elnovik.features.soapbox.api.CreateEntryResponse;
import com.elnovik.features.soapbox.api.ErrorCodeMapper;
import com.elnovik.features.soapbox.api.GetAnswerApi;
import com.elnovik.features.soapbox.api.GetPollApi;
import com.elnovik.features.soapbox.api.GetPostApi;
import com.elnovik.features.soapbox.api.GetQuestionApi;
import com.elnovik.features.soapbox.api.GetQuestionResponse;
import com.elnovik.features.soapbox.api.PollModelApiRequest;
import com.elnovik.features.soapbox.api.PollResultResponse;
import com.elnovik.features.soapbox.api.SoapboxApiHelper;
import com.elnovik.features.soapbox.api.UserGeneratedContentResponse;
import com.elnovik.features.soapbox.api.VoteResponse;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Action;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogCompletableSubscriber;
import com.elnovik.utilities.SharedPreference;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGIP;
import static com.elnovik.utilities.LogUtils.LOGW;

public class SoapboxManager {
    public static final String TAG = SoapboxManager.class.getCanonicalName();
    private final SoapboxStore store;
    private final NetworkService networkService;
    /**
     * Keyed by server ID. The constructor fills it asynchronously, so a lookup made soon after
     * construction can return null even when the store holds a row for that ID.
     */
    private final LongSparseArray<SoapboxMetadata> metadatas;
    /**
     * Bound to the main looper. Every listener add, remove and dispatch is posted here, so
     * listener callbacks run on the main thread in the order they were posted.
     */
    private Handler handler;

    /**
     * Holds at most one deferred action. Each new login failure overwrites it, so only the most
     * recent action is retried.
     */
    private Runnable retryRunnable;
    /**
     * Changed only inside runnables posted to the handler and read under its own lock. A listener
     * added after a dispatch was posted will not receive that dispatch.
     */
    private final List<SoapboxListener> listeners;

    /**
     * An ID is added as soon as the delete request is built, before any response arrives. Nothing
     * in this class removes an ID, so isDeleted stays true for that entry whatever the server
     * answers.
     */
    private List<Long> deletedIds;
    private final CommentsManager commentsManager;
    private final ElnoVikApplication context;
    /**
     * Filled on the first call to isSupported. It holds language code strings even though it is
     * typed as Object.
     */
    private static ArrayList<Object> supportedLanguages;

    GetPostApi getPostApi;
    GetPollApi getPollApi;
    GetQuestionApi getQuestionApi;
    GetAnswerApi getAnswerApi;
    /**
     * Holds question IDs for which no further auto-answer fetch should run. It is a synchronized
     * set because fetchAutoAnswer's filter adds to it on an io thread while the other methods use
     * it from their callers' threads.
     */
    private Set<Long> skipAutoAnswerIds;

    public SoapboxManager(ElnoVikApplication context, NetworkService networkService, SoapboxStore store) {
        this.context = context;
        this.commentsManager = CommentsManager.getInstance(context);
        this.networkService = networkService;
        metadatas = new LongSparseArray<>();

        listeners = new ArrayList<>();
        deletedIds = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
        this.store = store;

        // Each fetch API starts from an empty template view model. getAnswerApi takes
        // getQuestionApi as an argument, so getQuestionApi must be built first, or getAnswerApi
        // would receive null.
        getPostApi = new GetPostApi(this.context, SoapboxViewModel.create(new SoapboxPost()), networkService);
        getPollApi = new GetPollApi(this.context, SoapboxViewModel.create(new SoapboxPoll()), networkService,
                this);
        getQuestionApi = new GetQuestionApi(this.context, new QuestionViewModel(new SoapboxQuestion()),
                networkService, this);
        getAnswerApi = new GetAnswerApi(this.context, SoapboxViewModel.create(new SoapboxAnswer()),
                networkService, getQuestionApi);
        skipAutoAnswerIds = Collections.synchronizedSet(new HashSet<>());

        // firstOrError takes only the first list the store emits. Items are put into the map on
        // the main thread, so a stored row replaces any metadata that vote or report placed under
        // the same ID before the load finished.
        store.getMetadatas().subscribeOn(Schedulers.io()).firstOrError().observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver<List<SoapboxMetadata>>() {
            @Override
            public void onSuccess(List<SoapboxMetadata> soapboxMetadata) {
                for (SoapboxMetadata metadata : soapboxMetadata) {
                    metadatas.put(metadata.serverId, metadata);
                }
            }

            @Override
            public void onError(Throwable e) {
                LOGIP(TAG, "Error loading metadatas: %s", e.getMessage());
            }
        });
    }

    /**
     * Returns null when nothing is known for the ID, which includes the time before the store load
     * completes.
     */
    public SoapboxMetadata getMetadata(long serverId) {
        return metadatas.get(serverId);
    }

    /**
     * Returns true only when metadata exists for the entry and records a cast poll vote. With no
     * metadata the answer is false.
     */
    public boolean hasUserCastedVote(SoapboxEntry post) {
        SoapboxMetadata metadata = metadatas.get(post.getID());
        return metadata != null && metadata.userCastedPollVote();
    }

    /**
     * Also requires the stored votedOption to equal option. equals is called on the argument, so
     * option must not be null.
     */
    public boolean hasUserVotedOption(SoapboxEntry post, String option) {
        SoapboxMetadata metadata = metadatas.get(post.getID());
        return hasUserCastedVote(post) && metadata != null && option.equals(metadata.votedOption);
    }

    /**
     * Returns false once a result is attached. Otherwise a fetch is needed if the user voted or
     * the poll has expired. Example: no result, no vote and not expired gives false, so the
     * results stay hidden.
     */
    public boolean shouldFetchPollResults(SoapboxPoll poll) {
        if (poll.pollResult != null) {
            return false;
        } else {
            if (hasUserCastedVote(poll)) {
                return true;
            } else {
                return poll.isPollExpired();
            }
        }
    }

    /**
     * Precondition: an unexpired poll needs a non-empty read token in its metadata, or the method
     * returns without a request. An expired poll is fetched with a null token when no metadata
     * exists.
     */
    public void fetchPollResultsWithCallback(final SoapboxPoll pollEntry) {
        SoapboxMetadata metadata = metadatas.get(pollEntry.getID());
        if (!pollEntry.isPollExpired() && (metadata == null || TextUtils.isEmpty(metadata.readToken))) {
            LOGIP(TAG, "Must have valid readToken for using get_poll_results api");
            return;
        }
        String readToken = metadata != null ? metadata.readToken : null;
        // On success the result is merged into the poll, the cached copy is refreshed, and then
        // listeners are notified. A transport failure is only logged, and no listener error is
        // dispatched.
        networkService.getPollResult(pollEntry.getID(), readToken).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(new ErrorCodeMapper<>()).subscribe(new DisposableSingleObserver<PollResultResponse>() {
            @Override
            public void onSuccess(PollResultResponse pollResultResponse) {
                if (pollResultResponse.success) {
                    LOGI(TAG, "dispatching onPollResultsReceived");
                    pollEntry.setFromResult(pollResultResponse);
                    updateCacheEntry(SoapboxViewModel.create(pollEntry));
                    dispatchOnPollResultReceived(pollEntry);
                } else {
                    dispatchOnError(pollResultResponse.errorCode);
                }
            }

            @Override
            public void onError(Throwable e) {
                LOGIP(TAG, "Couldn't get poll results: %s", e.getMessage());
            }
        });
    }

    /**
     * On login failure the error is dispatched and a retry with the same arguments is stored. That
     * retry clears retryRunnable after it re-calls this method.
     */
    public void createPoll(String title, ArrayList<String> options, long expirationDate, String mailbox) {
        int errorCode = CommentsManager.getLoginErrorCode();
        if (errorCode != 0) {
            dispatchOnError(errorCode);
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying poll creation");
                    createPoll(title, options, expirationDate, mailbox);
                    retryRunnable = null;
                }
            };
            return;
        }
        AnalyticsManager.log("User posted", EventParameter.from("mailbox", mailbox), EventParameter.from("Type", "Poll"),
                EventParameter.from("Options count", options.size()), EventParameter.from("Duration", expirationDate));

        JsonObject voter = CommentsManager.getBaseJsonObject();
        // The server expects seconds. Example: 86,400,000 ms becomes 86,400, and the same value is
        // copied onto the local poll.
        long expiationInSeconds = TimeUnit.MILLISECONDS.toSeconds(expirationDate);
        SoapboxApiHelper apiHelper = SoapboxApiHelper.createPoll(voter, title, options, expiationInSeconds);
        // The action copies the caller's inputs onto the new poll and takes pollID from the create
        // response.
        postCommunityCreate(apiHelper, new Action<Pair<SoapboxPoll, CreateEntryResponse>>() {
            @Override
            public void act(Pair<SoapboxPoll, CreateEntryResponse> pair) {
                pair.first.title = title;
                pair.first.options = options;
                pair.first.expirationDate = expiationInSeconds;
                pair.first.pollID = pair.second.pollID;
            }
        }, mailbox, new SoapboxPoll());

    }

    /**
     * The title is sent with a "[TIP]" prefix, while the local entry keeps the unprefixed title.
     * Example: "Hint" is sent as "[TIP]Hint", and entry.title stays "Hint".
     */
    public void createTip(final String title, final String body, final String mailbox) {
        int errorCode = CommentsManager.getLoginErrorCode();
        if (errorCode != 0) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying tip create");
                    createTip(title, body, mailbox);
                    retryRunnable = null;
                }
            };
            dispatchOnError(errorCode);
            return;
        }
        AnalyticsManager.log("User posted", EventParameter.from("mailbox", mailbox), EventParameter.from("Type", "Tip"));
        String replacedTitle = "[TIP]" + title;
        SoapboxApiHelper apiHelper = SoapboxApiHelper.createPost(CommentsManager.getBaseJsonObject(), replacedTitle, body);
        // The tip body serves both as previewText and as the full body of the local entry.
        postCommunityCreate(apiHelper, new Action<Pair<SoapboxTip, CreateEntryResponse>>() {
            @Override
            public void act(Pair<SoapboxTip, CreateEntryResponse> pair) {
                pair.first.title = title;
                pair.first.previewText = body;
                pair.first.body = body;
                pair.first.postID = pair.second.postID;
            }
        }, mailbox, new SoapboxTip());
    }

    /**
     * Returns false without sending anything when the login check fails or the user does not own
     * the tip. A true result only means the request was sent. The action stores the prefixed
     * title, for example "[TIP]Hint", on the entry.
     */
    public boolean editTip(final SoapboxTip tip, final String title, final String body) {
        if (!assertLoginAndCurrentUser(tip)) {
            return false;
        }
        JsonObject voter = CommentsManager.getBaseJsonObject();
        String replacedTitle = "[TIP]" + title;
        SoapboxApiHelper apiHelper = SoapboxApiHelper.editPost(voter, replacedTitle, body);
        Action<SoapboxTip> action = new Action<SoapboxTip>() {
            @Override
            public void act(SoapboxTip entry) {
                entry.title = replacedTitle;
                entry.body = body;
            }
        };
        postCommunityEdit(apiHelper, action, tip);
        return true;
    }

    /**
     * Uses the same helper as createTip but without the title prefix, and builds a SoapboxPost
     * entry.
     */
    public void createPost(final String title, final String body, final String mailbox) {
        int errorCode = CommentsManager.getLoginErrorCode();
        if (errorCode != 0) {
            dispatchOnError(errorCode);
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying post create");
                    createPost(title, body, mailbox);
                    retryRunnable = null;
                }
            };
            return;
        }
        AnalyticsManager.log("User posted", EventParameter.from("mailbox", mailbox), EventParameter.from("Type", "Post"));
        SoapboxApiHelper apiHelper = SoapboxApiHelper.createPost(CommentsManager.getBaseJsonObject(), title, body);
        // Only previewText receives the body here. body is left as the new SoapboxPost set it.
        postCommunityCreate(apiHelper, new Action<Pair<SoapboxPost, CreateEntryResponse>>() {
            @Override
            public void act(Pair<SoapboxPost, CreateEntryResponse> pair) {
                pair.first.title = title;
                pair.first.previewText = body;
                pair.first.postID = pair.second.postID;
            }
        }, mailbox, new SoapboxPost());
    }

    /**
     * Same flow as createPost. The question's questionID comes from the create response.
     */
    public void createQuestion(final String title, final String body, final String mailbox) {
        int errorCode = CommentsManager.getLoginErrorCode();
        if (errorCode != 0) {
            dispatchOnError(errorCode);
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying question create");
                    createQuestion(title, body, mailbox);
                    retryRunnable = null;
                }
            };
            return;
        }
        AnalyticsManager.log("User posted", EventParameter.from("mailbox", mailbox), EventParameter.from("Type", "Question"));
        SoapboxApiHelper apiHelper = SoapboxApiHelper.createQuestion(CommentsManager.getBaseJsonObject(), title, body);
        postCommunityCreate(apiHelper, new Action<Pair<SoapboxQuestion, CreateEntryResponse>>() {
            @Override
            public void act(Pair<SoapboxQuestion, CreateEntryResponse> pair) {
                pair.first.title = title;
                pair.first.body = body;
                pair.first.questionID = pair.second.questionID;
            }
        }, mailbox, new SoapboxQuestion());
    }

    /**
     * On success the entry is filled with local author data, given its server ID through the
     * action, and then cached before listeners are told. Listeners are therefore always notified with
     * the ID set.
     */
    private <T extends SoapboxEntry> void postCommunityCreate(final SoapboxApiHelper apiHelper, final Action<Pair<T, CreateEntryResponse>> action, final String mailbox, final T entry) {
        // The subsystem is read when the call is made, so a later locale change does not affect a
        // request already in flight.
        String currentSubsystem = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
        networkService.communityCreate(apiHelper.getJsonObject(), currentSubsystem, apiHelper.getNamedType(), mailbox)
                .subscribeOn(Schedulers.io())
                .map(new ErrorCodeMapper<>())
                .subscribe(new DisposableSingleObserver<CreateEntryResponse>() {
                    @Override
                    public void onSuccess(CreateEntryResponse createEntryResponse) {
                        if (createEntryResponse.success) {
                            LOGIP(TAG, "Create %s successfully", apiHelper.getNamedType());
                            // The local entry is built from the current user's data and the device
                            // clock, not from fields in the response.
                            entry.displayName = CommentsManager.getCurrentDisplayName();
                            entry.updateTime = System.currentTimeMillis();
                            entry.postTime = System.currentTimeMillis();
                            entry.authorNetwork = CommentsManager.getNetworkName();
                            entry.authorNetworkID = CommentsManager.getUserName();
                            entry.mailbox = mailbox;
                            entry.extractImages();
                            // The action sets the server ID first, so the entry is cached under
                            // that ID.
                            action.act(Pair.create(entry, createEntryResponse));
                            putEntryInCache(mailbox, SoapboxViewModel.create(entry));
                            dispatchOnEntryCreated(entry);
                        } else {
                            LOGIP(TAG, "Create %s error %s", apiHelper.getNamedType(), createEntryResponse.error);
                            dispatchOnError(createEntryResponse.errorCode);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOGIP(TAG, "Couldn't create %s: %s", apiHelper.getNamedType(), e.getMessage());
                        // Transport failures are reported to listeners with code 1, the same code
                        // the other network failure handlers here use.
                        dispatchOnError(1);
                    }
                });
    }

    /**
     * Returns false without a request when the login check fails or the user is not the author.
     * Title and body are applied locally only after the server confirms.
     */
    public boolean editPost(final SoapboxPost post, final String title, final String body) {
        if (!assertLoginAndCurrentUser(post)) {
            return false;
        }
        JsonObject voter = CommentsManager.getBaseJsonObject();
        SoapboxApiHelper apiHelper = SoapboxApiHelper.editPost(voter, title, body);
        Action<SoapboxPost> action = new Action<SoapboxPost>() {
            @Override
            public void act(SoapboxPost entry) {
                entry.title = title;
                entry.body = body;
            }
        };
        postCommunityEdit(apiHelper, action, post);
        return true;
    }

    /**
     * Same contract as editPost, but the request is built by editQuestion.
     */
    public boolean editQuestion(final SoapboxQuestion post, final String title, final String body) {
        if (!assertLoginAndCurrentUser(post)) {
            return false;
        }
        JsonObject voter = CommentsManager.getBaseJsonObject();
        SoapboxApiHelper apiHelper = SoapboxApiHelper.editQuestion(voter, title, body);
        Action<SoapboxQuestion> action = new Action<SoapboxQuestion>() {
            @Override
            public void act(SoapboxQuestion entry) {
                entry.title = title;
                entry.body = body;
            }
        };
        postCommunityEdit(apiHelper, action, post);
        return true;
    }

    /**
     * The request carries only the new body. The server call is keyed by answer.getID(), and the
     * action sets the body through setBody.
     */
    public boolean editQuestionAnswer(final SoapboxAnswer answer, final String body, final long questionID) {
        if (!assertLoginAndCurrentUser(answer)) {
            return false;
        }
        JsonObject voter = CommentsManager.getBaseJsonObject();
        SoapboxApiHelper apiHelper = SoapboxApiHelper.editAnswer(voter, body);
        Action<SoapboxAnswer> action = new Action<SoapboxAnswer>() {
            @Override
            public void act(SoapboxAnswer entry) {
                entry.setBody(body);
            }
        };
        postCommunityEdit(apiHelper, action, answer);
        return true;
    }

    /**
     * When the login check fails, an error is dispatched and this returns false. It also returns
     * false for a logged-in user who does not own the entry.
     */
    public boolean assertLoginAndCurrentUser(final SoapboxEntry entry) {
        int errorCode = CommentsManager.getLoginErrorCode();
        if (errorCode != 0) {
            dispatchOnError(errorCode);
            return false;
        }
        if (!CommentsManager.isCurrentUser(entry.authorNetworkID)) {
            LOGW(TAG, "Called edit while without ownership of the post");
            return false;
        }
        return true;
    }

    /**
     * The analytics event is logged before the request, whatever the outcome. The entry is changed
     * only on success, so a rejected edit leaves it untouched. Images are re-extracted after the
     * text changes, because they come from the new content.
     */
    private <T extends SoapboxEntry> void postCommunityEdit(final SoapboxApiHelper apiHelper, final Action<T> action, final T entry) {
        AnalyticsManager.log("User edited his post", EventParameter.from("mailbox", entry.mailbox) ,EventParameter.from("Type", apiHelper.getNamedType()));
        networkService.communityEdit(apiHelper.getJsonObject(), apiHelper.getNamedType(), entry.getID())
                .subscribeOn(Schedulers.io())
                .map(new ErrorCodeMapper<>())
                .subscribe(new DisposableSingleObserver<BaseResponse>() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        if (response.success) {
                            action.act(entry);
                            entry.extractImages();
                            updateCacheEntry(SoapboxViewModel.create(entry));
                            dispatchOnPostEdited(entry);
                            LOGI(TAG, "Entry edited successfully");
                        } else {
                            dispatchOnError(response.errorCode);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOGIP(TAG, "Couldn't edit %s: %s", apiHelper.getNamedType(), e.getMessage());
                        dispatchOnError(1);
                    }
                });
    }

    /**
     * Returns false when the login check fails (a retry is stored, but no error is dispatched) or
     * when a vote is already recorded. Otherwise it sends the vote and returns true.
     */
    public boolean castPollVote(final SoapboxPoll pollEntry, final String option) {
        if (CommentsManager.getLoginErrorCode() != 0) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGIP(TAG, "Retrying castPollVote for poll %d with option %s", pollEntry.getID(), option);
                    castPollVote(pollEntry, option);
                }
            };
            return false;
        }
        SoapboxMetadata metadata = metadatas.get(pollEntry.getID());
        if (metadata != null && metadata.userCastedPollVote()) {
            return false;
        }
        if (metadata == null) {
            metadata = new SoapboxMetadata(pollEntry.getID(), 0);
        }
        // The metadata is placed in the map before the request, so getPollReadToken can see the
        // token once it is stored.
        metadatas.put(pollEntry.getID(), metadata);
        AnalyticsManager.log("User voted in a poll");
        // Body shape: {"voter": base user object, "vote": {"forPoll": poll ID, "option": chosen
        // option}}.
        JsonObject castVoteObj = new JsonObject();
        JsonObject voterObj = CommentsManager.getBaseJsonObject();
        JsonObject voteObj = new JsonObject();
        voteObj.addProperty("forPoll", pollEntry.getID());
        voteObj.addProperty("option", option);
        castVoteObj.add("voter", voterObj);
        castVoteObj.add("vote", voteObj);
        networkService.castPollVote(castVoteObj)
                .subscribeOn(Schedulers.io())
                .map(new ErrorCodeMapper<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<CastPollVoteResponse>() {
                    @Override
                    public void onSuccess(CastPollVoteResponse pollResultResponse) {
                        // On success the returned votes and read token replace pollResult, and
                        // totalVotes rises by one locally. On a server rejection a returned token
                        // is still stored, and the error is dispatched with the poll as an
                        // argument.
                        if (pollResultResponse.success) {
                            storePollOptionVote(pollResultResponse);
                            pollEntry.totalVotes++;
                            PollResult result = new PollResult();
                            result.votes = pollResultResponse.votes;
                            result.readToken = pollResultResponse.readToken;
                            pollEntry.pollResult = result;
                            updateCacheEntry(SoapboxViewModel.create(pollEntry));
                            dispatchOnPollResultReceived(pollEntry);
                        } else {
                            storePollOptionVote(pollResultResponse);
                            dispatchOnError(pollResultResponse.errorCode, pollEntry);
                        }
                    }

                    // Does nothing unless the response carries a non-empty read token. It changes
                    // the mapped metadata in place, so hasUserVotedOption and later poll fetches
                    // see the option and token. Both store writes run without waiting and only log
                    // their outcome.
                    public void storePollOptionVote(CastPollVoteResponse response) {
                        if (response != null && !TextUtils.isEmpty(response.readToken)) {
                            SoapboxMetadata metadata = metadatas.get(pollEntry.getID());
                            if (metadata == null) {
                                metadata = new SoapboxMetadata(pollEntry.getID(), 0);
                            }
                            metadata.readToken = response.readToken;
                            metadata.votedOption = option;
                            store.setReadToken(metadata).subscribe(new LogCompletableSubscriber("readToken"));
                            store.setVotedOption(metadata).subscribe(new LogCompletableSubscriber("metadata"));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOGIP(TAG, "Couldn't cast poll vote: %s", e.getMessage());
                        dispatchOnError(1);
                    }
                });
        return true;
    }

    /**
     * Updates the counts locally before the request and rolls them back on failure. It returns
     * false for a failed login check (a retry is stored and an error dispatched), for the user's
     * own entry (code 7), and for repeating the current vote direction.
     */
    public boolean vote(final SoapboxEntry entry, final boolean up) {
        int errorCode = CommentsManager.getLoginErrorCode();
        if (errorCode != 0) {
            retryRunnable = () -> {
                LOGI(TAG, "Retrying vote");
                vote(entry, up);
            };
            dispatchOnError(errorCode);
            return false;
        }
        if (CommentsManager.isCurrentUser(entry.authorNetworkID)) {
            dispatchOnError(7);
            return false;
        }
        SoapboxMetadata metadata = metadatas.get(entry.getID());
        if (metadata != null) {
            if (metadata.isUpVoted() && up) {
                return false;
            } else if (metadata.isDownVoted() && !up) {
                return false;
            }
        }
        // These counts are captured before any change, for undo.
        final int oldUpVotes = entry.upVotes;
        final int oldDownVotes = entry.downVotes;

        // The copy is taken because upVote and downVote below change the mapped object. undo
        // restores this copy.
        final SoapboxMetadata copyMetadata = new SoapboxMetadata(metadata);

        int status = up ? SoapboxMetadata.STATUS_UPVOTED : SoapboxMetadata.STATUS_DOWNVOTED;

        // Switching direction removes the old vote first. Example: up 10 and down 3, already
        // upvoted, then vote(down): upVotes becomes 9, then downVotes becomes 4. A first vote only
        // adds one to its side.
        if (metadata == null) {
            metadata = new SoapboxMetadata(entry.getID(), status, entry.getType());
        } else {
            if (metadata.isUpVoted() && !up) {
                entry.upVotes--;
            } else if (metadata.isDownVoted() && up) {
                entry.downVotes--;
            }
        }
        metadatas.put(entry.getID(), metadata);
        if (up) {
            metadata.upVote();
            entry.upVotes++;
        } else {
            metadata.downVote();
            entry.downVotes++;
        }

        AnalyticsManager.log(String.format("User %s a post", up ? "upvoted" : "downvoted") , new EventParameter[] {EventParameter.from("Type", entry.getNamedType())});
        final JsonObject voter = CommentsManager.getBaseJsonObject();
        SoapboxApiHelper apiHelper = SoapboxApiHelper.vote(entry.getType(), up, entry.mailbox);
        networkService.communityVote(voter, apiHelper.getNamedType(), apiHelper.getAction(), entry.getID(), apiHelper.getTopic())
                .subscribeOn(Schedulers.io())
                .map(new ErrorCodeMapper<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<VoteResponse>() {
                    @Override
                    public void onSuccess(VoteResponse voteResponse) {
                        if (voteResponse.success) {
                            LOGI(TAG, "Voted soapbox entry successfully");

                            // The server's counts replace the local estimates. The status is
                            // written to the store only after the server accepts the vote.
                            entry.upVotes = voteResponse.upVotes;
                            entry.downVotes = voteResponse.downVotes;

                            store.setStatus(entry.getID(), entry.getType(), status).subscribe(new LogCompletableSubscriber("Status"));
                            dispatchOnVoted(entry, up);
                        } else {
                            undo();
                            dispatchOnError(voteResponse.errorCode, entry);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOGIP(TAG, "Couldn't create post %s", e.getMessage());
                        undo();
                        dispatchOnError(1);
                    }

                    // Puts back the counts and metadata from before the local change. The store
                    // was not written on the failure paths, so nothing there needs undoing.
                    private void undo() {
                        entry.upVotes = oldUpVotes;
                        entry.downVotes = oldDownVotes;
                        metadatas.put(entry.getID(), copyMetadata);
                    }
                });
        return true;
    }

    /**
     * Returns false for a null entry or an empty author ID. Otherwise the result comes from
     * CommentsManager.blockUser.
     */
    public boolean block(SoapboxEntry entry) {
        if (entry == null || TextUtils.isEmpty(entry.authorNetworkID))
            return false;
        return blockUser(entry.authorNetworkID, entry.getID(), entry.getCommentType(), entry.displayName);
    }

    /**
     * A failed login check stores a retry without dispatching an error. A non-owner gets false and
     * no request. true means the request was sent.
     */
    public boolean delete(final SoapboxEntry entry) {
        if (CommentsManager.getLoginErrorCode() != 0) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying delete");
                    delete(entry);
                }
            };
            return false;
        }
        if (!CommentsManager.isCurrentUser(entry.authorNetworkID)) {
            LOGW(TAG, "Called delete while without ownership of the post");
            return false;
        }
        JsonObject voter = CommentsManager.getBaseJsonObject();
        SoapboxApiHelper apiHelper = SoapboxApiHelper.delete(entry.getType());
        AnalyticsManager.log("User deleted his post", EventParameter.from("mailbox", entry.mailbox), EventParameter.from("Type", apiHelper.getNamedType()));
        Single<BaseResponse> single = networkService.communityDelete(voter, apiHelper.getNamedType(), entry.getID());
        // The ID is recorded before the request is subscribed, so canDisplayViewModel hides the
        // entry at once.
        deletedIds.add(entry.getID());
        single.subscribeOn(Schedulers.io()).map(new ErrorCodeMapper<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<BaseResponse>() {
                    @Override
                    public void onSuccess(BaseResponse baseResponse) {
                        if (baseResponse.success) {
                            dispatchOnEntryDeleted(entry);
                            LOGI(TAG, "Deleted soapbox entry");
                        } else {
                            dispatchOnError(baseResponse.errorCode);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOGIP(TAG, "Error report " + e.getMessage());
                        dispatchOnError(1);
                    }
                });
        return true;
    }

    /**
     * The reported status is set in memory and in the store before the request and is kept
     * whatever the server says. A server rejection is only logged, while a transport failure
     * dispatches code 1.
     */
    public boolean report(final SoapboxEntry entry) {
        if (CommentsManager.getLoginErrorCode() != 0) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying delete");
                    report(entry);
                }
            };
            return false;
        }
        SoapboxMetadata metadata = metadatas.get(entry.getID());
        if (metadata == null) {
            metadata = new SoapboxMetadata(entry.getID(), entry.getType());
        }
        metadata.report();
        metadatas.put(entry.getID(), metadata);
        store.setStatus(metadata.serverId, metadata.type, metadata.status).subscribe(new LogCompletableSubscriber("Status"));
        JsonObject voter = CommentsManager.getBaseJsonObject();
        SoapboxApiHelper apiHelper = SoapboxApiHelper.report(entry.getType());
        Single<BaseResponse> single = networkService.communityReport(voter, apiHelper.getNamedType(), entry.getID());
        AnalyticsManager.log("User reported abuse for a post", EventParameter.from("Name", entry.displayName), EventParameter.from("By", CommentsManager.getCurrentDisplayName()));
        single.subscribeOn(Schedulers.io()).map(new ErrorCodeMapper<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<BaseResponse>() {
                    @Override
                    public void onSuccess(BaseResponse baseResponse) {
                        if (baseResponse.success) {
                            LOGI(TAG, "Reported soapbox entry");
                        } else {
                            LOGI(TAG, "Error reporting soapbox entry");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOGIP(TAG, "Error report " + e.getMessage());
                        dispatchOnError(1);
                    }
                });
        return true;
    }

    /**
     * The duration is in milliseconds. Example: 7 days is 604,800,000 ms, which is allowed, while
     * 604,800,001 ms, 0 and negative values are rejected.
     */
    public static boolean isValidPollLength(long duration) {
        return duration > 0 && duration <= TimeUnit.DAYS.toMillis(7);
    }

    /**
     * One click listener serves all four buttons and branches on the view ID. The owner sees
     * delete, and edit when the entry is editable. Everyone else sees report and block. The layout
     * must contain all four IDs, because each lookup is dereferenced.
     */
    public void updateBottomSheetVisibilities(LinearLayout view, final SoapboxEntry entry, final SoapboxActionListener listener) {
        View reportButton = view.findViewById(R.id.action_report);
        View editButton = view.findViewById(R.id.action_edit);
        View deleteButton = view.findViewById(R.id.action_delete);
        View blockButton = view.findViewById(R.id.action_block);
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.action_report) {
                    listener.onEntryReportPressed(entry);
                } else if (id == R.id.action_delete) {
                    listener.onEntryDeletePressed(entry);
                } else if (id == R.id.action_edit) {
                    listener.onEntryEditPressed(entry);
                } else if (id == R.id.action_block) {
                    listener.onEntryBlockPressed(entry);
                }
            }
        };
        reportButton.setOnClickListener(l);
        deleteButton.setOnClickListener(l);
        editButton.setOnClickListener(l);
        blockButton.setOnClickListener(l);
        if (CommentsManager.isCurrentUser(entry.authorNetworkID)) {
            deleteButton.setVisibility(View.VISIBLE);
            if (entry.isEditable()) {
                editButton.setVisibility(View.VISIBLE);
            } else {
                editButton.setVisibility(View.GONE);
            }
            reportButton.setVisibility(View.GONE);
            blockButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            reportButton.setVisibility(View.VISIBLE);
            blockButton.setVisibility(View.VISIBLE);
        }
    }

    private boolean blockUser(final String userName, final long entryID, int postType, final String displayName) {
        return commentsManager.blockUser(userName, entryID, postType, displayName);
    }

    /**
     * Composing is allowed for a social-network login, or for an anonymous login that is linked to
     * a social account.
     */
    public static boolean isAllowedToCompose() {
        return CommentsManager.isLoggedInToSocialNetwork() || (CommentsManager.isLoggedInAnonymously() && CommentsManager.isAnonymousLinkedToSocial());
    }

    /**
     * Returns false when no metadata exists for the entry.
     */
    public boolean isReported(SoapboxEntry entry) {
        SoapboxMetadata metadata = getMetadata(entry.getID());
        return metadata != null && metadata.isReported();
    }

    public boolean isDeleted(SoapboxEntry entry) {
        return deletedIds.contains(entry.getID());
    }

    /**
     * Returns false when the feature is disabled. In multi-language mode it returns false when the
     * device's foreign locale is supported but its language is missing from the list, and
     * otherwise requires the app's current language to be in the list. Example: device language
     * "pt" with foreign locales supported gives false. Outside multi-language mode the answer is
     * true.
     */
    public static boolean isSupported() {
        if (supportedLanguages == null) {
            supportedLanguages = new ArrayList<>();
            supportedLanguages.add("en");
            supportedLanguages.add("ru");
            supportedLanguages.add("fr");
            supportedLanguages.add("it");
            supportedLanguages.add("es");
            supportedLanguages.add("de");
        }
        if (ElnoVikApplication.isSoapboxDisabled()) {
            return false;
        }
        LocaleManager manager = LocaleManager.getInstance();
        if (manager.isMultiLanguage() && manager.isMultiLanguage()) {
            Locale locale = Locale.getDefault();
            if (manager.isDeviceForeignLocaleSupported() && !supportedLanguages.contains(locale.getLanguage())) {
                return false;
            }
            String lang = manager.getCurrentLocale().getLang();
            return supportedLanguages.contains(lang);
        }
        return true;
    }

    // Entry types: 0 poll, 1 post, 2 question, 4 answer
    public void updateCacheEntry(SoapboxViewModel viewModel) {
        // Looks up the cached model by type, mailbox and item ID and copies the fresh entry into
        // it in place, so every holder of the cached object sees the change. Nothing happens when
        // no cached model exists, and other types are ignored.
        int type = viewModel.entry.getType();
        if (type == 0) {
            SoapboxViewModel model = DataManager.getInstance().getSoapboxViewModel(0, viewModel.entry.mailbox, viewModel.getItemId());
            if (model != null) {
                model.entry.copy(viewModel.entry);
            }
        } else if (type == 1) {
            SoapboxViewModel model = DataManager.getInstance().getSoapboxViewModel(1, viewModel.entry.mailbox, viewModel.getItemId());
            if (model != null) {
                model.entry.copy(viewModel.entry);
            }
        } else if (type == 2) {
            // Both casts require that a type-2 entry come with a QuestionViewModel. The cached
            // answer list is replaced by the incoming model's list.
            QuestionViewModel dbModel = (QuestionViewModel) DataManager.getInstance().getSoapboxViewModel(2, viewModel.entry.mailbox, viewModel.getItemId());

            QuestionViewModel newModel = (QuestionViewModel) viewModel;
            if (dbModel != null) {
                dbModel.entry.copy(viewModel.entry);
                dbModel.answers = newModel.answers;
            }
        }
        // Besides the cached answer model, the copy of the answer inside its parent question's
        // list is updated, so both views stay consistent.
        if (type == 4) {
            SoapboxViewModel model = DataManager.getInstance().getSoapboxViewModel(4, viewModel.entry.mailbox, viewModel.getItemId());
            if (model != null) {
                model.entry.copy(viewModel.entry);
            }
            if (viewModel.parentModel != null) {
                QuestionViewModel question = (QuestionViewModel) DataManager.getInstance().getSoapboxViewModel(2, viewModel.entry.mailbox, viewModel.parentModel.getItemId());
                if (question != null) {
                    SoapboxAnswer answer = question.getAnswer(viewModel.entry.getID());
                    if (answer != null) {
                        answer.copy(viewModel.entry);
                    }
                }
            }
        }
    }

    /**
     * Returns null when no metadata exists. getPollApi then receives a null token.
     */
    private String getPollReadToken(long entryId) {
        SoapboxMetadata metadata = metadatas.get(entryId);
        if (metadata != null) {
            return metadata.readToken;
        }
        return null;
    }

    /**
     * Subscribes on io with no observeOn, so the caller receives results on an io thread unless it
     * switches threads.
     */
    public Single<List<SoapboxEntry>> getUserGeneratedContentForUser(JsonObject voter) {
        return networkService
                .getUserGeneratedContentForUser(voter, getCurrentSubSystem())
                .subscribeOn(Schedulers.io());
    }

    /**
     * A null or empty mailbox list becomes a new empty list. Otherwise the response's own list is
     * returned. Only the first response is taken, and it is delivered on the main thread.
     */
    public Single<List<String>> getMailBoxes() {
        return networkService
                .getUserGeneratedContent(getCurrentSubSystem())
                .subscribeOn(Schedulers.io())
                .map(new Function<UserGeneratedContentResponse, List<String>>() {
                    @Override
                    public List<String> apply(UserGeneratedContentResponse userGeneratedContentResponse) {
                        List<String> mailboxes;
                        if (userGeneratedContentResponse.mailboxes == null || userGeneratedContentResponse.mailboxes.isEmpty()) {
                            mailboxes = new ArrayList<>();
                        } else {
                            String firstMailbox = userGeneratedContentResponse.mailboxes.get(0);
                            mailboxes = userGeneratedContentResponse.mailboxes;
                        }
                        return mailboxes;
                    }
                })
                .firstOrError()
                .observeOn(AndroidSchedulers.mainThread());
    }

    private String getCurrentSubSystem() {
        return LocaleManager.getInstance().getCurrentLocale().getSubsystem();
    }

    /**
     * The stored action runs later on the main looper. The field is cleared right after posting,
     * so an action that fails login again can store a fresh retry.
     */
    public void executePendingRetries() {
        if (retryRunnable != null) {
            handler.post(retryRunnable);
            retryRunnable = null;
        }
    }

    /**
     * All callbacks are empty, so subclasses override only what they need. The manager invokes
     * them on the main thread.
     */
    public static class SoapboxListener {

        public void onEntryVoted(SoapboxEntry entry, boolean up) {

        }

        public void onEntryEdited(SoapboxEntry entry) {

        }

        public void onError(int errorCode, Object... args) {

        }

        public void onSoapboxEntryCreated(SoapboxEntry entry) {

        }

        public void onEntryDeleted(SoapboxEntry entry) {

        }

        public void onPollResultReceived(SoapboxEntry entry) {

        }

        public void onAnswerAccepted(SoapboxAnswer answer, SoapboxQuestion question) {

        }
    }

    /**
     * Posted rather than applied at once, so the listener is added after any dispatches already
     * queued. Null is ignored, and adding the same listener twice delivers every callback to it
     * twice.
     */
    public void addListener(final SoapboxListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    synchronized (SoapboxManager.this.listeners) {
                        SoapboxManager.this.listeners.add(listener);
                    }
                }
            }
        });
    }

    /**
     * A dispatch queued before this removal still reaches the listener.
     */
    public void removeListener(final SoapboxListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    synchronized (SoapboxManager.this.listeners) {
                        SoapboxManager.this.listeners.remove(listener);
                    }
                }
            }
        });
    }

    /**
     * The arguments are captured now and delivered when the handler runs. Null slots are skipped.
     */
    private void dispatchOnVoted(final SoapboxEntry entry, final boolean up) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (SoapboxManager.this.listeners) {
                    for (int i = 0; i < SoapboxManager.this.listeners.size(); i++) {
                        if (SoapboxManager.this.listeners.get(i) != null) {
                            SoapboxManager.this.listeners.get(i).onEntryVoted(entry, up);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnPollResultReceived(final SoapboxEntry entry) {
        handler.post(() -> {
            synchronized (SoapboxManager.this.listeners) {
                for (int i = 0; i < SoapboxManager.this.listeners.size(); i++) {
                    if (SoapboxManager.this.listeners.get(i) != null) {
                        SoapboxManager.this.listeners.get(i).onPollResultReceived(entry);
                    }
                }
            }
        });
    }

    private void dispatchOnEntryCreated(final SoapboxEntry entry) {
        handler.post(() -> {
            synchronized (SoapboxManager.this.listeners) {
                for (int i = 0; i < SoapboxManager.this.listeners.size(); i++) {
                    if (SoapboxManager.this.listeners.get(i) != null) {
                        SoapboxManager.this.listeners.get(i).onSoapboxEntryCreated(entry);
                    }
                }
            }
        });
    }

    private void dispatchOnAnswerAccepted(final SoapboxAnswer answer, final SoapboxQuestion question) {
        handler.post(() -> {
            synchronized (SoapboxManager.this.listeners) {
                for (int i = 0; i < SoapboxManager.this.listeners.size(); i++) {
                    if (SoapboxManager.this.listeners.get(i) != null) {
                        SoapboxManager.this.listeners.get(i).onAnswerAccepted(answer, question);
                    }
                }
            }
        });
    }

    /**
     * Logs at once on the calling thread, but delivery happens later on the main thread. params is
     * passed through as given, for example the entry from vote and castPollVote.
     */
    private void dispatchOnError(final int errorType, final Object... params) {
        LOGIP(TAG, "Dispatching error %d", errorType);
        handler.post(() -> {
            synchronized (SoapboxManager.this.listeners) {
                for (int i = 0; i < SoapboxManager.this.listeners.size(); i++) {
                    if (SoapboxManager.this.listeners.get(i) != null) {
                        SoapboxManager.this.listeners.get(i).onError(errorType, params);
                    }
                }
            }
        });
    }

    private void dispatchOnEntryDeleted(final SoapboxEntry entry) {
        handler.post(() -> {
            synchronized (SoapboxManager.this.listeners) {
                for (int i = 0; i < SoapboxManager.this.listeners.size(); i++) {
                    if (SoapboxManager.this.listeners.get(i) != null) {
                        SoapboxManager.this.listeners.get(i).onEntryDeleted(entry);
                    }
                }
            }
        });
    }

    private void dispatchOnPostEdited(final SoapboxEntry entry) {
        handler.post(() -> {
            synchronized (SoapboxManager.this.listeners) {
                for (int i = 0; i < SoapboxManager.this.listeners.size(); i++) {
                    if (SoapboxManager.this.listeners.get(i) != null) {
                        SoapboxManager.this.listeners.get(i).onEntryEdited(entry);
                    }
                }
            }
        });
    }

    /**
     * Unlike the other create methods, a failed login check stores no retry. The answer entry is
     * built locally, and its answerID comes from the response. The callbacks run on an io thread.
     */
    public void createQuestionAnswer(final String mailbox, final SoapboxQuestion question, String answer) {
        int errorCode = CommentsManager.getLoginErrorCode();
        if (errorCode != 0) {
            dispatchOnError(errorCode);
            return;
        }
        AnalyticsManager.log("User posted", EventParameter.from("mailbox", mailbox), EventParameter.from("Type", "Answer"));
        SoapboxApiHelper apiHelper = SoapboxApiHelper.createQuestionAnswer(CommentsManager.getBaseJsonObject(), answer);
        networkService.createQuestionAnswer(apiHelper.getJsonObject(), question.questionID)
                .subscribeOn(Schedulers.io())
                .map(new ErrorCodeMapper<>()).subscribe(new DisposableSingleObserver<CreateEntryResponse>() {
            @Override
            public void onSuccess(CreateEntryResponse createEntryResponse) {
                if (createEntryResponse.success) {
                    LOGIP(TAG, "Create %s successfully", apiHelper.getNamedType());
                    SoapboxAnswer entry = new SoapboxAnswer();
                    entry.displayName = CommentsManager.getCurrentDisplayName();
                    entry.updateTime = System.currentTimeMillis();
                    entry.postTime = System.currentTimeMillis();
                    entry.authorNetwork = CommentsManager.getNetworkName();
                    entry.authorNetworkID = CommentsManager.getUserName();
                    entry.questionID = question.questionID;
                    entry.mailbox = mailbox;
                    entry.setBody(answer);
                    entry.answerID = createEntryResponse.answerID;
                    // If the question is not cached, the answer is stored nowhere, but listeners
                    // are still told it was created.
                    QuestionViewModel model = (QuestionViewModel) DataManager.getInstance().getSoapboxViewModel(2, mailbox, question.getID());
                    if (model != null) {
                        model.addAnswer(entry);
                        updateCacheEntry(model);
                    }
                    dispatchOnEntryCreated(entry);
                } else {
                    LOGIP(TAG, "Create %s error %s", apiHelper.getNamedType(), createEntryResponse.error);
                    dispatchOnError(createEntryResponse.errorCode);
                }
            }

            @Override
            public void onError(Throwable e) {
                LOGIP(TAG, "Couldn't create %s: %s", apiHelper.getNamedType(), e.getMessage());
                dispatchOnError(1);
            }
        });
    }

    /**
     * Requires a cached question model and passes only for its owner, after the login check.
     * Returns true once the request is sent. The request uses the answer's ID and the question's
     * questionID.
     */
    public boolean acceptAnswer(SoapboxAnswer answer, long questionID) {
        QuestionViewModel viewModel  = (QuestionViewModel) DataManager.getInstance().getSoapboxViewModel(2, answer.mailbox, questionID);
        if (viewModel == null) {
            LOGW(TAG, "can't find QuestionViewModel");
            return false;
        }
        SoapboxQuestion question = (SoapboxQuestion) viewModel.entry;
        if (question != null && assertLoginAndCurrentUser(question)) {
            networkService.acceptQuestionAnswer(CommentsManager.getBaseJsonObject(), answer.getID(), question.questionID)
                    .subscribeOn(Schedulers.io())
                    .map(new ErrorCodeMapper<>()).subscribe(new DisposableSingleObserver<BaseResponse>() {
                @Override
                public void onSuccess(BaseResponse baseResponse) {
                    if (baseResponse.success) {
                        // The model is looked up again on success, so the accepted answer is set
                        // on whatever model is cached at that moment.
                        QuestionViewModel model = (QuestionViewModel) DataManager.getInstance().getSoapboxViewModel(2, question.mailbox, questionID);
                        if (model != null) {
                            model.setAcceptedAnswer(answer);
                        }
                        AnalyticsManager.log("User selected the best answer", EventParameter.from("mailbox", question.mailbox),
                                EventParameter.from("Answers count", question.answers));
                        LOGI(TAG, "Answer accepted");
                        dispatchOnAnswerAccepted(answer, question);
                    } else {
                        LOGIP(TAG, "Accept answer error %s", baseResponse.error);
                        dispatchOnError(baseResponse.errorCode);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    LOGIP(TAG, "Couldn't accept answer %s: %s", e.getMessage());
                    dispatchOnError(1);
                }
            });
            return true;
        } else {
            LOGW(TAG, "acceptAnswer Called with invalid questionID");
        }
        return false;
    }

    /**
     * Returns false when the question is not cached or has no entry.
     */
    public boolean isQuestionOwner(String mailbox, long questionID) {
        QuestionViewModel viewModel = (QuestionViewModel) DataManager.getInstance().getSoapboxViewModel(2, mailbox, questionID);
        if (viewModel != null && viewModel.entry != null) {
            return CommentsManager.isCurrentUser(((SoapboxQuestion)viewModel.entry).authorNetworkID);
        }
        return false;
    }

    /**
     * Storing the model in DataManager lets later updateCacheEntry and question lookups find it.
     */
    public SoapboxViewModel createViewModel(SoapboxEntry entry) {
        SoapboxViewModel viewModel = SoapboxViewModel.create(entry);
        putEntryInCache(entry.mailbox, viewModel);
        return viewModel;
    }

    private void putEntryInCache(String mailbox, SoapboxViewModel viewModel) {
        DataManager.getInstance().storeSoapboxViewModel(viewModel);
    }

    /**
     * The key joins the two IDs without a separator. Example: question 12 and answer 3 give
     * "sp_ans_draft_123".
     */
    public void saveAnswerDraft(String answer, long questionId, long answerId) {
        SharedPreference.writeString("sp_ans_draft" + "_" + String.valueOf(questionId) + String.valueOf(answerId), answer);
    }

    /**
     * Returns an empty string when no draft was saved under the key.
     */
    public String getAnswerDraft(long questionId, long answerId) {
        return SharedPreference.readString("sp_ans_draft" + "_" + String.valueOf(questionId) + String.valueOf(answerId), "");
    }

    /**
     * Unless forceRefresh is set, a cached list is returned directly if it exists, is not expired
     * and is not empty. Otherwise the endpoint depends on whether the locale is foreign. Entries
     * without a mailbox get the requested one, and the mapped list is stored in memory.
     */
    public Single<List<SoapboxViewModel>> getFeed(final String mailbox, boolean forceRefresh) {
        final String subsystem = getCurrentSubSystem();
        if (!forceRefresh) {
            CachedDataWrapper<List<SoapboxViewModel>> cachedResult = DataManager.getInstance().getSoapboxFeedEntries(mailbox);
            if (cachedResult != null && !cachedResult.isExpired()) {
                List<SoapboxViewModel> data = cachedResult.getData();
                if (data != null && !data.isEmpty()) {
                    return Single.just(data);
                }
            }
        }
        Observable<UserGeneratedContentResponse> userGeneratedContent;
        if (LocaleManager.getInstance().isForeignLanguage()) {
            userGeneratedContent = networkService.getUserGeneratedContent(subsystem, mailbox);
        } else {
            userGeneratedContent = networkService.getUserGeneratedContentV3(subsystem, mailbox);
        }
        // Only the first response is used. The mapping and in-memory store run on the main thread,
        // after observeOn.
        return userGeneratedContent.firstOrError().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).map(new Function<UserGeneratedContentResponse, List<SoapboxViewModel>>() {
                    @Override
                    public List<SoapboxViewModel> apply(UserGeneratedContentResponse response) {
                        List<SoapboxViewModel> models = new ArrayList<>();
                        for (SoapboxEntry e : response.result) {
                            if (TextUtils.isEmpty(e.mailbox)) {
                                e.mailbox = mailbox;
                            }
                            SoapboxViewModel vm = SoapboxViewModel.create(e);
                            models.add(vm);
                        }
                        return models;
                    }
                }).doOnSuccess(new Consumer<List<SoapboxViewModel>>() {
                    @Override
                    public void accept(List<SoapboxViewModel> models) {
                        storeOnMemory(models, mailbox);
                    }
                });
    }


    private void storeOnMemory(List<SoapboxViewModel> models, String mailbox) {
        DataManager.getInstance().storeSoapboxEntries(mailbox, models);
    }

    /**
     * The type picks the fetch API, and any other type yields an empty Observable. Polls also pass
     * the stored read token. The unchecked casts assume the caller's expectedModel matches the
     * type.
     */
    public <T extends SoapboxViewModel> Observable<T> getViewModel(Class<T> expectedModel, int type, long entryId, long parentId, boolean forceRefresh) {
        if (type == 1) {
            return (Observable<T>) (Observable) getPostApi.getAsMerge(new ViewModelApiRequest(entryId, parentId, forceRefresh));
        } else if (type == 2) {
            return (Observable<T>) (Observable) getQuestionApi.getAsMerge(new ViewModelApiRequest(entryId, parentId, forceRefresh));
        } else if (type == 4) {
            return (Observable<T>) (Observable) getAnswerApi.getAsMerge(new ViewModelApiRequest(entryId, parentId, forceRefresh));
        } else if (type == 0) {
            String readToken = getPollReadToken(entryId);
            return (Observable<T>) (Observable) getPollApi.getAsMerge(new PollModelApiRequest(readToken, entryId, forceRefresh));
        }
        return Observable.empty();
    }

    /**
     * An answer counts as automatic only when its author ID equals the fixed bot ID.
     */
    public static boolean isAutoAnswer(SoapboxAnswer answer) {
        return "Elnovik_AnswerBot".equals(answer.authorNetworkID);
    }

    /**
     * A rejected bot answer is removed from the cached question. An accepted one goes through
     * acceptAnswer, with its login and ownership checks. Either way the question is marked so no
     * further auto-answer fetch runs.
     */
    public void onAutoAnswerEngaged(SoapboxAnswer answer, boolean accepted) {
        QuestionViewModel model = (QuestionViewModel) DataManager.getInstance().getSoapboxViewModel(2, answer.mailbox, answer.questionID);
        if (!accepted) {
            if (model != null) {
                model.removeAnswer(answer.answerID);
            }
        } else {
            acceptAnswer(answer, answer.questionID);
        }
        skipAutoAnswerIds.add(answer.questionID);
    }

    /**
     * The filter passes only responses that contain a bot answer, and tags it with the question's
     * mailbox. Otherwise it marks the question as skipped and drops the response. The first
     * request starts after 5 seconds on io. If it yields nothing, switchIfEmpty subscribes the
     * filtered request again at once.
     */
    public Observable<SoapboxAnswer> fetchAutoAnswer(final QuestionViewModel model) {
        Observable<GetQuestionResponse> observable = networkService.getQuestionAutoAnswer(CommentsManager.getBaseJsonObject(), model.getItemId())
                .filter(new Predicate<GetQuestionResponse>() {
                    @Override
                    public boolean test(GetQuestionResponse questionResponse) {
                        if (questionResponse.answers != null) {
                            for (SoapboxAnswer a : questionResponse.answers) {
                                if (SoapboxManager.isAutoAnswer(a)) {
                                    a.mailbox = model.entry.mailbox;
                                    LOGI(TAG, "Found auto answer");
                                    return true;
                                }
                            }
                        }
                        skipAutoAnswerIds.add(model.getItemId());
                        LOGI(TAG, "Auto answer not found");
                        return false;
                    }
                });
        return observable
                .subscribeOn(Schedulers.io()).delaySubscription(5, TimeUnit.SECONDS)
                .switchIfEmpty(observable)
                .map(new Function<GetQuestionResponse, SoapboxAnswer>() {
                    @Override
                    public SoapboxAnswer apply(GetQuestionResponse questionResponse) {
                        if (questionResponse.answers != null) {
                            for (SoapboxAnswer a : questionResponse.answers) {
                                // Every answer scanned up to the bot answer gets the question ID
                                // stamped on it. Finding the bot answer clears the skip mark set
                                // by a first, empty attempt.
                                a.questionID = model.getItemId();
                                if (SoapboxManager.isAutoAnswer(a)) {
                                    skipAutoAnswerIds.remove(model.getItemId());
                                    return a;
                                }
                            }
                        }
                        throw new RuntimeException("Could not find auto answer");
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Only the question's author gets a fetch, and only within one hour of posting. Example:
     * posted 90 minutes ago gives hoursSince of 1.5, which is above 1.0, so the answer is false. A
     * skip mark, an accepted answer or an existing bot answer also returns false.
     */
    public boolean shouldFetchAutoAnswer(QuestionViewModel model) {
        if (!CommentsManager.isCurrentUser(((SoapboxQuestion) model.entry).authorNetworkID)) {
            return false;
        }
        if (skipAutoAnswerIds.contains(model.getItemId())) {
            return false;
        }
        if (DateTimeUtil.hoursSince(((SoapboxQuestion)model.entry).postTime) > 1.0) {
            return false;
        }
        if (((SoapboxQuestion) model.entry).acceptedAnswer != null) {
            return false;
        }
        if (model.answers == null) {
            return true;
        } else {
            for (SoapboxAnswer a : model.answers) {
                if (isAutoAnswer(a)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Hides entries this user deleted or reported, and entries whose author is blocked.
     */
    public boolean canDisplayViewModel(SoapboxViewModel viewModel) {
        return !(isDeleted(viewModel.entry) || isReported(viewModel.entry) || CommentsManager.getInstance(context).isCommentingUserBlocked(viewModel.entry.authorNetworkID));
    }

}
