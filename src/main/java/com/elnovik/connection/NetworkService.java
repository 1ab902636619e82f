/*
 * Declares the backend's follow, poll, community entry, question and comment calls as a Retrofit
 * interface. Each method maps to one relative path, resolved against the service's base URL, with
 * {name} segments filled from @Path arguments and @Body JsonObjects written as JSON. Calls return
 * RxJava Observable or Single, so no request is sent until something subscribes. The DI component
 * builds one shared instance over its Retrofit and client.
 */
package com.elnovik.connection;

import com.google.gson.JsonObject;
import com.elnovik.features.comments.api.CommentsResponse;
import com.elnovik.features.follow.GetFollowingFollowersResponse;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.api.CastPollVoteResponse;
import com.elnovik.features.soapbox.api.CreateEntryResponse;
import com.elnovik.features.soapbox.api.GetPostResponse;
import com.elnovik.features.soapbox.api.GetQuestionResponse;
import com.elnovik.features.soapbox.api.PollResultResponse;
import com.elnovik.features.soapbox.api.UserGeneratedContentResponse;
import com.elnovik.features.soapbox.api.VoteResponse;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend's community and follow calls, relative to the current locale's content host.
 */
public interface NetworkService {

    /**
     * A request carrying this header is sent to the static content host (see LocaleManager.interceptURL).
     */
    String HOST_NAME_STATIC_NAME = "Elnovik-Static-Host";

    /**
     * userName is marked encoded, so Retrofit inserts it as given: the caller must pass it already
     * percent-encoded, and a raw "/" would become an extra path segment. Retrofit escapes
     * networkName itself.
     */
    @GET("api/get_following/{networkName}/{userName}.json")
    Observable<GetFollowingFollowersResponse> getFollowing(@Path("networkName") String networkName,
                                                           @Path(value = "userName", encoded = true) String userName);

    @GET("api/get_followers/{networkName}/{userName}.json")
    Observable<GetFollowingFollowersResponse> getFollowers(@Path("networkName") String networkName,
                                                           @Path(value = "userName", encoded = true) String userName);

    /**
     * Returns the raw ResponseBody, which the subscriber has to read or close.
     */
    @POST("api/follow_user.json")
    Single<ResponseBody> followUser(@Body JsonObject body);

    @POST("api/unfollow_user.json")
    Single<ResponseBody> unfollowUser(@Body JsonObject body);

    /**
     * Sent as ?readToken=...; Retrofit leaves out a null query value altogether.
     */
    @GET("api/community/poll/{id}/results.json")
    Single<PollResultResponse> getPollResult(@Path("id") long pollId, @Query("readToken") String readToken);

    /**
     * Placeholders are matched by name, not by argument order. For example, subsystem "news", type
     * "post" and mailbox "general" give api/news/community/post/create/general.json.
     */
    @POST("api/{subsystem}/community/{type}/create/{mailbox}.json")
    Single<CreateEntryResponse> communityCreate(@Body JsonObject body, @Path("subsystem") String subsystem,
                                                @Path("type") String namedType, @Path("mailbox") String mailbox);

    @POST("api/community/{type}/edit/{id}.json")
    Single<BaseResponse> communityEdit(@Body JsonObject body, @Path("type") String namedType, @Path("id") long id);

    @POST("api/community/poll/cast_vote.json")
    Single<CastPollVoteResponse> castPollVote(@Body JsonObject body);

    /**
     * The action segment selects the kind of vote. topic becomes ?topic=..., which is dropped when
     * null.
     */
    @POST("api/community/{type}/{action}/{id}.json")
    Single<VoteResponse> communityVote(@Body JsonObject voter, @Path("type") String namedType,
                                       @Path("action") String action, @Path("id") long id, @Query("topic") String topic);

    @POST("api/community/{type}/delete/{id}.json")
    Single<BaseResponse> communityDelete(@Body JsonObject voter, @Path("type") String namedType, @Path("id") long id);

    @POST("api/community/{type}/report_abuse/{id}.json")
    Single<BaseResponse> communityReport(@Body JsonObject voter, @Path("type") String namedType, @Path("id") long id);

    /**
     * The answer is parsed as a bare JSON array, not a wrapper object.
     */
    @POST("api/{subsystem}/community/user_content.json")
    Single<List<SoapboxEntry>> getUserGeneratedContentForUser(@Body JsonObject voter, @Path("subsystem") String subsystem);

    /**
     * An overload with no mailbox segment; it asks for the subsystem's mailboxes path.
     */
    @GET("api/{subsystem}/community/mailboxes.json")
    Observable<UserGeneratedContentResponse> getUserGeneratedContent(@Path("subsystem") String subsystem);

    @GET("api/{subsystem}/community/feed/{mailbox}.json")
    Observable<UserGeneratedContentResponse> getUserGeneratedContent(@Path("subsystem") String subsystem,
                                                                     @Path("mailbox") String mailbox);

    /**
     * Same feed path and response type as the overload above, but under the api3 prefix.
     */
    @GET("api3/{subsystem}/community/feed/{mailbox}.json")
    Observable<UserGeneratedContentResponse> getUserGeneratedContentV3(@Path("subsystem") String subsystem,
                                                                       @Path("mailbox") String mailbox);

    @POST("api/community/question/{questionId}/answer.json")
    Single<CreateEntryResponse> createQuestionAnswer(@Body JsonObject body, @Path("questionId") long questionId);

    /**
     * answerId is declared before questionId, which is harmless because the names bind them:
     * question 7 and answer 12 give api/community/question/7/accept/12.json.
     */
    @POST("api/community/question/{questionId}/accept/{answerId}.json")
    Single<BaseResponse> acceptQuestionAnswer(@Body JsonObject body, @Path("answerId") long answerId,
                                              @Path("questionId") long questionId);

    /**
     * A POST whose answer comes back as an Observable rather than a Single.
     */
    @POST("api/community/question/{questionId}/auto_answer.json")
    Observable<GetQuestionResponse> getQuestionAutoAnswer(@Body JsonObject body, @Path("questionId") long questionId);

    @GET("api/community/question/{id}.json")
    Single<GetQuestionResponse> getQuestion(@Path("id") long id);

    @GET("api/community/post/{id}.json")
    Single<GetPostResponse> getPost(@Path("id") long id);

    /**
     * Comments come from the api3 prefix, not api.
     */
    @GET("api3/get_community_comments/{type}/{id}.json")
    Single<CommentsResponse> communityGetComments(@Path("type") String namedType, @Path("id") long id);
}
