/*
 * Declares the app's HTTP API as a Retrofit interface, and Retrofit builds the implementation at
 * runtime; each method maps to one endpoint path relative to the base URL of the Retrofit instance
 * that creates it. Methods only return a Call, so no request is sent until the caller enqueues or
 * executes it, and each Call runs once. Request objects and maps go out as the body through the
 * configured converter, @Query values become URL parameters, and @Path values are substituted into
 * the path. ReportRepository, OnlineScoreManager and PoemHistoryRepository call these methods and
 * enqueue the results.
 */
package ir.selterex.beyteshekasteh.sync;

import ir.selterex.beyteshekasteh.data.VerseChallenge;
import ir.selterex.beyteshekasteh.forum.LikesListResponse;
import ir.selterex.beyteshekasteh.forum.MessageLikeResponse;
import ir.selterex.beyteshekasteh.forum.MessageRequest;
import ir.selterex.beyteshekasteh.forum.MessageSendResult;
import ir.selterex.beyteshekasteh.forum.MessagesResponse;
import ir.selterex.beyteshekasteh.match.InvitationStatusResponse;
import ir.selterex.beyteshekasteh.match.MatchLeaderboardResponse;
import ir.selterex.beyteshekasteh.match.MatchStatsResponse;
import ir.selterex.beyteshekasteh.model.AnswerCheckRequest;
import ir.selterex.beyteshekasteh.model.CheckAnswerResponse;
import ir.selterex.beyteshekasteh.model.EmailLoginRequest;
import ir.selterex.beyteshekasteh.model.GoogleLoginRequest;
import ir.selterex.beyteshekasteh.model.InvitationResponse;
import ir.selterex.beyteshekasteh.model.LampPackage;
import ir.selterex.beyteshekasteh.model.LeaderboardResponse;
import ir.selterex.beyteshekasteh.model.LoginResponse;
import ir.selterex.beyteshekasteh.model.MarkForumSeenResponse;
import ir.selterex.beyteshekasteh.model.MatchCountsResponse;
import ir.selterex.beyteshekasteh.model.MatchModels;
import ir.selterex.beyteshekasteh.model.PoemHistoryResponse;
import ir.selterex.beyteshekasteh.model.PoetCategoriesResponse;
import ir.selterex.beyteshekasteh.model.ProfileResponse;
import ir.selterex.beyteshekasteh.model.ProfileUpdateRequest;
import ir.selterex.beyteshekasteh.model.PurchaseRecord;
import ir.selterex.beyteshekasteh.model.PurchaseResponse;
import ir.selterex.beyteshekasteh.model.ReferralCountResponse;
import ir.selterex.beyteshekasteh.model.ScoreResponse;
import ir.selterex.beyteshekasteh.model.SpinnerResultResponse;
import ir.selterex.beyteshekasteh.model.SpinnerRewardsResponse;
import ir.selterex.beyteshekasteh.model.UnseenForumResponse;
import ir.selterex.beyteshekasteh.privatemessage.BlockUserResponse;
import ir.selterex.beyteshekasteh.privatemessage.MarkSeenResponse;
import ir.selterex.beyteshekasteh.privatemessage.PrivateConversationDetailResponse;
import ir.selterex.beyteshekasteh.privatemessage.PrivateConversationsResponse;
import ir.selterex.beyteshekasteh.privatemessage.SendPrivateMessageResult;
import ir.selterex.beyteshekasteh.privatemessage.UnreadCountResponse;
import ir.selterex.beyteshekasteh.privatemessage.UnreadIdsResponse;
import ir.selterex.beyteshekasteh.privatemessage.UnreadIdsWithParentResponse;
import ir.selterex.beyteshekasteh.privatemessage.UsersResponse;
import ir.selterex.beyteshekasteh.report.ReportableRequest;
import ir.selterex.beyteshekasteh.report.ReportableResponse;
import ir.selterex.beyteshekasteh.report.VerseReportModel;
import ir.selterex.beyteshekasteh.report.VerseReportResponse;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    // ------------------------------------------------------------ Auth & Google Auth
    @POST("auth/google")
    Call<LoginResponse> loginWithGoogle(
            @Body GoogleLoginRequest body
    );

    /**
     * Shares LoginResponse with the Google login, so both sign-in paths yield the same result
     * shape.
     */
    @POST("auth/email")
    Call<LoginResponse> loginWithEmail(
            @Body EmailLoginRequest body
    );

    /**
     * Pairs with resetPasswordVerify; both send nested EmailLoginRequest types and get back
     * LoginResponse.ResetPassword rather than a full LoginResponse.
     */
    @POST("auth/reset-password")
    Call<LoginResponse.ResetPassword> resetPassword(
            @Body EmailLoginRequest.ResetPasswordRequest body
    );

    @POST("auth/reset-password-verify")
    Call<LoginResponse.ResetPassword> resetPasswordVerify(
            @Body EmailLoginRequest.ResetPasswordVerifyRequest body
    );

    /**
     * Email sign-up returns a full LoginResponse, the same type as the login calls.
     */
    @POST("auth/email-signup")
    Call<LoginResponse> signupWithEmail(
            @Body EmailLoginRequest.EmailRegisterRequest body
    );

    // ------------------------------------------------------------ Profile
    @GET("get-profile")
    Call<ProfileResponse> getProfile();

    /**
     * Returns a ProfileResponse, the same type getProfile reads.
     */
    @POST("update-profile")
    Call<ProfileResponse> updateProfile(@Body ProfileUpdateRequest data);

    @Multipart
    @POST("update-profile-image")
    Call<ProfileResponse> updateProfileImage(
            @Part MultipartBody.Part image
    );

    /**
     * MessagesResponse comes from the forum package; page and limit are primitive ints, so both
     * are always sent as query parameters.
     */
    @GET("get-messages")
    Call<MessagesResponse> getMessages(
            @Query("page") int page,
            @Query("limit") int limit
    );

    @POST("send-message")
    Call<MessageSendResult> sendMessage(
            @Body MessageRequest message
    );

    // Poem ------------------------------------------------------------

    @GET("get-new-verse")
    Call<VerseChallenge> getNewVerse(@Query("cat_id") int catId);


    // Score ------------------------------------------------------------
    @GET("get-score")
    Call<ScoreResponse> getScore();

    /**
     * OnlineScoreManager.checkAnswer posts the verse id, challenge id, selected text and timing
     * value here.
     */
    @POST("score/check-answer")
    Call<CheckAnswerResponse> checkAnswer(
            @Body AnswerCheckRequest request
    );

    // InApp Purchase  ------------------------------------------------------------
    @POST("purchase/save")
    Call<PurchaseResponse> savePurchase(
            @Body PurchaseRecord request
    );

    // Poet Categories ------------------------------------------------------------
    @GET("poets-categories")
    Call<PoetCategoriesResponse> getPoetsCategories();

    // Poem Historey ------------------------------------------------------------
    @GET("get-my-challenges")
    Call<PoemHistoryResponse> getPoemHistory(
            @Query("page") int page,
            @Query("limit") int limit,
            @Query("date_from") String dateFrom,
            @Query("date_to") String dateTo,
            @Query("cate") int cate
    );


    // Refer ------------------------------------------------------------
    @GET("get-ref-count")
    Call<ReferralCountResponse> getInviteCount();

    // Forum mark seen ------------------------------------------------------------
    @POST("forum/mark-seen")
    Call<MarkForumSeenResponse> markForumSeen();

    /**
     * A GET for the unread count, while markForumSeen above is a POST with no body.
     */
    @GET("forum/unseen-count")
    Call<UnseenForumResponse> getForumUnseenCount();

    // Leaderboard ------------------------------------------------------------
    @GET("leaderboard")
    Call<LeaderboardResponse> getLeaderboard(@Query("page") int page, @Query("limit") int limit, @Query("search") String search);
    /**
     * Same page, limit and search parameters as getLeaderboard; Retrofit leaves search out of the
     * URL when it is null.
     */
    @GET("matches/leaderboard")
    Call<MatchLeaderboardResponse> getMatchLeaderboard(@Query("page") int page, @Query("limit") int limit, @Query("search") String search);


    /**
     * Returns a bare JSON list rather than a wrapper object; the store value is sent as a query
     * parameter and is dropped when null.
     */
    @GET("lamp-packages")
    Call<List<LampPackage>> getLampPackages(@Query("store") String store);


    /**
     * Call<Void> means no response body is read; only the status code tells the caller whether the
     * call succeeded.
     */
    @POST("logout")
    Call<Void> logout();

    /**
     * Reached through ReportRepository.sendUserReport with reportable_type "user".
     */
    @POST("users/report")
    Call<ReportableResponse> reportUserProfile(@Body ReportableRequest body);

    /**
     * Verse reports use their own VerseReportModel body instead of ReportableRequest.
     */
    @POST("verse/report")
    Call<VerseReportResponse> submitReportVerse(@Body VerseReportModel body);

    /**
     * Reached through ReportRepository.reportForumMessage with reportable_type "mahfel".
     */
    @POST("forum/report")
    Call<ReportableResponse> reportForumMessage(@Body ReportableRequest body);

    /**
     * Posts with no body and returns a SpinnerResultResponse; getSpinnerRewards below is the
     * matching GET.
     */
    @POST("score/spinner-reward")
    Call<SpinnerResultResponse> addSpinnerReward();

    @GET("score/spinner-rewards")
    Call<SpinnerRewardsResponse> getSpinnerRewards();


    // Match ------------------------------------------------------------
    @GET("matches/invites/poll")
    Call<InvitationResponse> pollMatchInvite();

    @GET("matches/summary")
    Call<MatchCountsResponse> getMatchCounts();

    @GET("matches/user/match-stats")
    Call<MatchStatsResponse> getUserMatchStats();

    /**
     * joinMatch and sendMatchInvite take untyped maps, so the JSON keys are whatever the caller
     * puts in the map, and the converter serializes them as given.
     */
    @POST("matches/join")
    Call<MatchModels.JoinMatchResponse> joinMatch(@Body Map<String, Object> body);

    /**
     * The {matchId} placeholder is replaced by the int argument; the per-match calls below all
     * address one match this way.
     */
    @GET("matches/{matchId}/status")
    Call<MatchModels.MatchStatusResponse> getMatchStatus(@Path("matchId") int matchId);

    @GET("matches/{matchId}/verses")
    Call<MatchModels.MatchVersesResponse> getMatchVerses(@Path("matchId") int matchId);

    /**
     * Needs both the match id in the path and a typed answer body.
     */
    @POST("matches/{matchId}/answer")
    Call<MatchModels.SubmitAnswerResponse> submitMatchAnswer(
            @Path("matchId") int matchId,
            @Body MatchModels.SubmitAnswerRequest body
    );

    /**
     * finishMatch and cancelMatch both post to one match without a body.
     */
    @POST("matches/{matchId}/finish")
    Call<MatchModels.FinishMatchResponse> finishMatch(@Path("matchId") int matchId);

    @GET("matches/{matchId}/result")
    Call<MatchModels.MatchResultResponse> getMatchResult(@Path("matchId") int matchId);

    @GET("matches/history")
    Call<MatchModels.MatchHistoryResponse> getMatchHistory(
            @Query("page") int page,
            @Query("limit") int limit
    );

    /**
     * invitationId fills the {invitationId} segment; cancelMatchInvite and respondMatchInvite call
     * the same segment {id}.
     */
    @GET("matches/invites/{invitationId}/status")
    Call<InvitationStatusResponse> checkInviteStatus(@Path("invitationId") int invitationId);

    /**
     * The two cancel calls return different map types: String values here, Object values for the
     * invite cancel.
     */
    @POST("matches/{matchId}/cancel")
    Call<Map<String, String>> cancelMatch(@Path("matchId") int matchId);

    @POST("matches/invites/{id}/cancel")
    Call<Map<String, Object>> cancelMatchInvite(@Path("id") int invitationId);

    /**
     * page and limit are boxed Integers here, so passing null makes Retrofit omit them from the
     * URL, as it does for a null q.
     */
    @GET("matches/invites/users")
    Call<MatchModels.InviteListResponse> getMatchInviteUsers(
            @Query("q") String query,
            @Query("page") Integer page,
            @Query("limit") Integer limit
    );

    @POST("matches/invites/send")
    Call<MatchModels.SendInviteResponse> sendMatchInvite(@Body Map<String, Object> body);

    /**
     * The invite id goes in the path and the reply goes in a string-to-string map body.
     */
    @POST("matches/invites/{id}/respond")
    Call<Map<String, Object>> respondMatchInvite(@Path("id") int invitationId, @Body Map<String, String> body);


    //Private Chat ---------------------------------------------------------------
    @GET("private-messages/unread-count")
    Call<UnreadCountResponse> getPrivateUnreadCount();

    /**
     * Both unread-id lookups use POST with no request body.
     */
    @POST("private-messages/unread-ids")
    Call<UnreadIdsResponse> getPrivateUnreadIds();

    @POST("private-messages/unread-ids-with-parent")
    Call<UnreadIdsWithParentResponse> getPrivateUnreadIdsWithParent();


    @GET("private-messages/conversations")
    Call<PrivateConversationsResponse> getPrivateConversations(
            @Query("page") int page,
            @Query("limit") int limit
    );

    /**
     * Unlike getMatchInviteUsers, page and limit are primitive ints and always sent; a null q is
     * omitted.
     */
    @GET("private-messages/users")
    Call<UsersResponse> searchUsers(
            @Query("q") String query,
            @Query("page") int page,
            @Query("limit") int limit
    );
    /**
     * Fills the {conversation_user_id} segment; deletePrivateConversations uses the same segment.
     */
    @GET("private-messages/conversation/{conversation_user_id}")
    Call<PrivateConversationDetailResponse> getPrivateConversation(@Path("conversation_user_id") int conversationUserId);

    /**
     * The message body is a free-form map, so its keys are set by the caller.
     */
    @POST("private-messages/send")
    Call<SendPrivateMessageResult> sendPrivateMessage(@Body java.util.Map<String, Object> body);


    /**
     * Reached through ReportRepository.reportMessage with reportable_type "message".
     */
    @POST("private-messages/report")
    Call<ReportableResponse> reportPrivateMessage(@Body ReportableRequest body);

    /**
     * The message id goes in the path and delete_for_everyone is always sent in the query string
     * as true or false.
     */
    @DELETE("private-messages/message/{message_id}")
    Call<BlockUserResponse> deletePrivateMessage(@Path("message_id") int messageId, @Query("delete_for_everyone") boolean
            deleteForEveryone);

    @DELETE("private-messages/conversation/{conversation_user_id}")
    Call<BlockUserResponse> deletePrivateConversations(@Path("conversation_user_id") int conversationId);

    /**
     * Blocking posts a map body, while unblockUserForMessage below sends the id in the path of a
     * DELETE; both return BlockUserResponse.
     */
    @POST("private-messages/block")
    Call<BlockUserResponse> blockUserForMessage(@Body java.util.Map<String, Object> body);

    @DELETE("private-messages/unblock/{blocked_user_id}")
    Call<BlockUserResponse> unblockUserForMessage(@Path("blocked_user_id") int blockedUserId);

    /**
     * Marks one message by its path id; markMultipleMessagesAsRead takes its ids inside a map body
     * instead.
     */
    @POST("private-messages/mark-read/{message_id}")
    Call<MarkSeenResponse> markPrivateMessageAsRead(@Path("message_id") int messageId);

    @POST("private-messages/mark-multiple-read")
    Call<MarkSeenResponse> markMultipleMessagesAsRead(@Body java.util.Map<String, Object> body);


    /**
     * Posts to messages/{id}/like with no body, while getMessageLikes reads from the
     * forum/messages path.
     */
    @POST("messages/{message_id}/like")
    Call<MessageLikeResponse> likeMessage(@Path("message_id") int messageId);

    @GET("forum/messages/{message_id}/likes")
    Call<LikesListResponse> getMessageLikes(
            @Path("message_id") int messageId,
            @Query("page") int page,
            @Query("limit") int limit
    );


}
