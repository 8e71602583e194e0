/*
 * Wraps the match and invitation endpoints of ApiService as asynchronous Retrofit calls that
 * report through MatchCallback. Each public method builds any request body, enqueues the call, and
 * sends the outcome to one of three places. A successful HTTP status with a non-null body goes to
 * onSuccess. Any other HTTP response goes to onError with a message from
 * UtilityMethods.getErrorMsgFromResponse and the HTTP status. A transport failure goes to onError
 * with code -1. The class keeps no match state beyond the ApiService and Context shared by all
 * calls, so callers must carry match and invite ids between requests, and nothing here enforces an
 * order between calls.
 */
package ir.selterex.beyteshekasteh.match;

import android.content.Context;
import android.util.Log;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.model.InvitationResponse;
import ir.selterex.beyteshekasteh.model.MatchModels;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MatchRepository {

    /**
     * Log tag used by every failure handler and by the verse-count debug line in getMatchVerses.
     */
    private static final String TAG = "MatchRepository";

    /**
     * Per enqueued request, exactly one of these methods runs, because each onResponse or
     * onFailure branch calls one of them once. The code argument is the HTTP status for
     * server-side errors and -1 when no HTTP response exists.
     */
    public interface MatchCallback<T> {
        void onSuccess(T data);
        void onError(String msg, int code);
    }

    /**
     * Shared by all methods; each method creates a fresh Call from it, so concurrent requests
     * don't interfere through this class.
     */
    private final ApiService apiService;
    /**
     * Used only to turn failed responses into messages, through UtilityMethods and, in the
     * invite-status and respond methods, string resources.
     */
    private final Context context;

    public MatchRepository(ApiService apiService, Context context) {
        this.apiService = apiService;
        this.context = context;
    }
    /**
     * Fetches the user's aggregate stats into MatchStatsResponse. Unlike the other methods, its
     * failure branch logs nothing before reporting.
     */
    public void getUserMatchStats(MatchCallback<MatchStatsResponse> callback) {
        apiService.getUserMatchStats().enqueue(new Callback<MatchStatsResponse>() {
            @Override
            public void onResponse(Call<MatchStatsResponse> call,
                                   Response<MatchStatsResponse> response) {

                // A 2xx status with a null body is routed to onError, so onSuccess never receives
                // null. The same check appears in every method below.
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    // The message is derived from the failed response itself. The HTTP status is
                    // passed separately, so callers can branch on codes such as 401 or 404 without
                    // parsing text.
                    String error = UtilityMethods.getErrorMsgFromResponse(response, context);
                    callback.onError(error, response.code());
                }
            }

            @Override
            public void onFailure(Call<MatchStatsResponse> call, Throwable t) {
                // Code -1 marks a failure with no HTTP response at all, such as no network, a
                // timeout, or a body that could not be converted. A real status is never negative,
                // so it cannot be confused with one.
                callback.onError("خطا در ارتباط با سرور", -1);
            }
        });
    }
    // ==============================
    // start match
    // ==============================
    public void joinMatch(Integer catId, MatchCallback<MatchModels.JoinMatchResponse> callback) {
        // The key cat_id is added only for a non-null catId. joinMatch(5, cb) sends {cat_id=5},
        // while joinMatch(null, cb) sends an empty map.
        Map<String, Object> body = new HashMap<>();
        if (catId != null) {
            body.put("cat_id", catId);
        }
        // The body map is handed to ApiService.joinMatch, and the JoinMatchResponse it returns is
        // passed straight to the caller. The response's contents are not inspected here.
        apiService.joinMatch(body).enqueue(new Callback<MatchModels.JoinMatchResponse>() {
            @Override
            public void onResponse(Call<MatchModels.JoinMatchResponse> call, Response<MatchModels.JoinMatchResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    String error = UtilityMethods.getErrorMsgFromResponse(response, context);
                    callback.onError(error, response.code());
                }
            }

            @Override
            public void onFailure(Call<MatchModels.JoinMatchResponse> call, Throwable t) {
                Log.e(TAG, "joinMatch failed", t);
                callback.onError("خطا در ارتباط با سرور", -1);
            }
        });
    }
    // ==============================
    // MATCH STATUS
    // ==============================

    public void getMatchStatus(int matchId, MatchCallback<MatchModels.MatchStatusResponse> callback) {
        // The matchId is passed through unchanged. A status poll is a single request, and
        // repeating it to track progress is left to the caller.
        apiService.getMatchStatus(matchId).enqueue(new Callback<MatchModels.MatchStatusResponse>() {
            @Override
            public void onResponse(Call<MatchModels.MatchStatusResponse> call,
                                   Response<MatchModels.MatchStatusResponse> response) {
                if (response.isSuccessful() && response.body() != null) {

                    callback.onSuccess(response.body());
                } else {

                    String error = UtilityMethods.getErrorMsgFromResponse(response, context);
                    callback.onError(error, response.code());
                }
            }

            @Override
            public void onFailure(Call<MatchModels.MatchStatusResponse> call, Throwable t) {
                Log.e(TAG, "getMatchStatus failed", t);
                callback.onError("خطا در ارتباط با سرور", -1);
            }
        });
    }

    // ==============================
    // GET MATCH VERSES
    // ==============================

    public void getMatchVerses(int matchId, MatchCallback<MatchModels.MatchVersesResponse> callback) {
        // Loads the verse list for a match. This is the only method here that checks the body's
        // contents before reporting success.
        apiService.getMatchVerses(matchId).enqueue(new Callback<MatchModels.MatchVersesResponse>() {
            @Override
            public void onResponse(Call<MatchModels.MatchVersesResponse> call,
                                   Response<MatchModels.MatchVersesResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // A successful response whose verses list is null or empty is reported through
                    // onError with the success status, for example 200. A code of 200 in onError
                    // therefore means "no questions", not a server failure. The early return stops
                    // onSuccess from also being called.
                    if (response.body().verses == null || response.body().verses.isEmpty()) {
                        callback.onError("لیست سوالات خالی است", response.code());
                        return;
                    }
                    // This debug line is reached only with a non-empty list, so size() is at least
                    // 1 here.
                    Log.d(TAG, "getMatchVerses success count=" + response.body().verses.size());
                    callback.onSuccess(response.body());
                } else {
                    String error = UtilityMethods.getErrorMsgFromResponse(response, context);
                    callback.onError(error, response.code());
                }
            }

            @Override
            public void onFailure(Call<MatchModels.MatchVersesResponse> call, Throwable t) {
                Log.e(TAG, "getMatchVerses failed", t);
                callback.onError("خطا در ارتباط با سرور", -1);
            }
        });
    }
    // ==============================
    // SUBMIT ANSWER
    // ==============================

    public void submitAnswer(int matchId,
                             int questionId,
                             String answer,
                             int timeTakenSeconds,
                             MatchCallback<MatchModels.SubmitAnswerResponse> callback) {

        // Question id, answer text and elapsed seconds travel in the request object. The matchId
        // goes to submitMatchAnswer as a separate argument. Values are packed as given, with no
        // check of the answer string or the time range.
        MatchModels.SubmitAnswerRequest body = new MatchModels.SubmitAnswerRequest(
                questionId,
                answer,
                timeTakenSeconds
        );


        // The SubmitAnswerResponse is forwarded untouched. Whether the answer was correct has to
        // be read by the caller from that object.
        apiService.submitMatchAnswer(matchId, body).enqueue(new Callback<MatchModels.SubmitAnswerResponse>() {
            @Override
            public void onResponse(Call<MatchModels.SubmitAnswerResponse> call,
                                   Response<MatchModels.SubmitAnswerResponse> response) {
                if (response.isSuccessful() && response.body() != null) {

                    callback.onSuccess(response.body());
                } else {

                    String error = UtilityMethods.getErrorMsgFromResponse(response, context);
                    callback.onError(error, response.code());
                }
            }

            @Override
            public void onFailure(Call<MatchModels.SubmitAnswerResponse> call, Throwable t) {
                Log.e(TAG, "submitAnswer failed", t);
                callback.onError("خطا در ارتباط با سرور", -1);
            }
        });
    }

    // ==============================
    // FINISH MATCH
    // ==============================

    public void finishMatch(int matchId,
                            MatchCallback<MatchModels.FinishMatchResponse> callback) {
        // Sends only the matchId; the finish request has no body.
        apiService.finishMatch(matchId).enqueue(new Callback<MatchModels.FinishMatchResponse>() {
            @Override
            public void onResponse(Call<MatchModels.FinishMatchResponse> call, Response<MatchModels.FinishMatchResponse> response) {
                if (response.isSuccessful() && response.body() != null) {

                    callback.onSuccess(response.body());
                } else {

                    String error = UtilityMethods.getErrorMsgFromResponse(response, context);
                    callback.onError(error, response.code());
                }
            }

            @Override
            public void onFailure(Call<MatchModels.FinishMatchResponse> call, Throwable t) {
                Log.e(TAG, "finishMatch failed", t);
                callback.onError("خطا در ارتباط با سرور", -1);
            }
        });
    }

    // ==============================
    // GET MATCH RESULT
    // ==============================

    public void getMatchResult(int matchId,
                               MatchCallback<MatchModels.MatchResultResponse> callback) {

        // Fetches the result for a matchId. Nothing here requires finishMatch to have succeeded
        // first, so any ordering between the two is up to the caller and server.
        apiService.getMatchResult(matchId).enqueue(new Callback<MatchModels.MatchResultResponse>() {
            @Override
            public void onResponse(Call<MatchModels.MatchResultResponse> call,
                                   Response<MatchModels.MatchResultResponse> response) {
                if (response.isSuccessful() && response.body() != null) {

                    callback.onSuccess(response.body());
                } else {

                    String error = UtilityMethods.getErrorMsgFromResponse(response, context);
                    callback.onError(error, response.code());
                }
            }

            @Override
            public void onFailure(Call<MatchModels.MatchResultResponse> call, Throwable t) {
                Log.e(TAG, "getMatchResult failed", t);
                callback.onError("خطا در ارتباط با سرور", -1);
            }
        });
    }

    // ==============================
    // CANCEL MATCH
    // ==============================

    public void cancelMatch(int matchId,
                            MatchCallback<Map<String, String>> callback) {

        // The cancel response is typed as a plain String-to-String map rather than a model class.
        // The caller receives whatever keys the server returns.
        apiService.cancelMatch(matchId).enqueue(new Callback<Map<String, String>>() {
            @Override
            public void onResponse(Call<Map<String, String>> call,
                                   Response<Map<String, String>> response) {
                if (response.isSuccessful() && response.body() != null) {

                    callback.onSuccess(response.body());
                } else {

                    String error = UtilityMethods.getErrorMsgFromResponse(response, context);
                    callback.onError(error, response.code());
                }
            }

            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {
                Log.e(TAG, "cancelMatch failed", t);
                callback.onError("خطا در ارتباط با سرور", -1);
            }
        });
    }
    // ==============================
    // INVITE
    // ==============================

    public void getInviteUsers(String search,
                               Integer page,
                               Integer pageSize,
                               MatchCallback<MatchModels.InviteListResponse> callback) {

        // The search, page and pageSize values are boxed types and are passed through as given,
        // nulls included. Paging state is not tracked here, so the caller must advance the page
        // itself.
        apiService.getMatchInviteUsers(search, page, pageSize)
                .enqueue(new Callback<MatchModels.InviteListResponse>() {

                    @Override
                    public void onResponse(Call<MatchModels.InviteListResponse> call,
                                           Response<MatchModels.InviteListResponse> response) {

                        if (response.isSuccessful() && response.body() != null) {
                            callback.onSuccess(response.body());
                        } else {
                            String error = UtilityMethods.getErrorMsgFromResponse(response, context);
                            callback.onError(error, response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<MatchModels.InviteListResponse> call, Throwable t) {
                        Log.e(TAG, "getInviteUsers failed", t);
                        callback.onError("خطا در ارتباط با سرور", -1);
                    }
                });
    }

    public void sendInvite(int toUserId,
                           Integer catId,
                           MatchCallback<MatchModels.SendInviteResponse> callback) {

        // The body is built the same way as in joinMatch, except that to_user_id is always
        // present. sendInvite(7, null, cb) sends {to_user_id=7}, and sendInvite(7, 3, cb) sends
        // {to_user_id=7, cat_id=3}.
        Map<String, Object> body = new HashMap<>();
        body.put("to_user_id", toUserId);
        if (catId != null) {
            body.put("cat_id", catId);
        }

        apiService.sendMatchInvite(body)
                .enqueue(new Callback<MatchModels.SendInviteResponse>() {

                    @Override
                    public void onResponse(Call<MatchModels.SendInviteResponse> call,
                                           Response<MatchModels.SendInviteResponse> response) {

                        if (response.isSuccessful() && response.body() != null) {
                              callback.onSuccess(response.body());
                        } else {
                            String error = UtilityMethods.getErrorMsgFromResponse(response, context);
                            callback.onError(error, response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<MatchModels.SendInviteResponse> call, Throwable t) {
                        Log.e(TAG, "sendInvite failed", t);
                        callback.onError("خطا در ارتباط با سرور", -1);
                    }
                });
    }
    /**
     * Makes one poll request with no parameters and forwards the InvitationResponse. Any repeat
     * interval is the caller's responsibility.
     */
    public void pollInvite(MatchCallback<InvitationResponse> callback) {
        apiService.pollMatchInvite().enqueue(new Callback<InvitationResponse>() {
            @Override
            public void onResponse(Call<InvitationResponse> call,
                                   Response<InvitationResponse> response) {

                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {

                    String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, context);
                     callback.onError(errorMsg, response.code());
                }
            }

            @Override
            public void onFailure(Call<InvitationResponse> call, Throwable t) {
                Log.e(TAG, "pollInvite failed", t);
                callback.onError("خطا در ارتباط با سرور", -1);
            }
        });
    }

    /**
     * Looks up one invite by id, typically after sendInvite, so the sender can learn the outcome.
     * Its failure message comes from a string resource, not the literal used by the earlier
     * methods.
     */
    public void checkInviteStatus(int inviteId, MatchCallback<InvitationStatusResponse> callback) {
        apiService.checkInviteStatus(inviteId).enqueue(new Callback<InvitationStatusResponse>() {
            @Override
            public void onResponse(Call<InvitationStatusResponse> call, Response<InvitationStatusResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, context);
                    callback.onError(errorMsg, response.code());
                }
            }
            @Override
            public void onFailure(Call<InvitationStatusResponse> call, Throwable t) {
                Log.e(TAG, "pollInvite failed", t);
                // Loading the message from R.string.error_server_conn means it follows the app's
                // resources and locale. The code is still -1, as in the other failure branches.
                callback.onError(context.getString(R.string.error_server_conn), -1);
            }
        });
    }

    /**
     * Responds to the invite given by inviteId. The response body is an untyped String-to-Object
     * map, so any typed reading of it is left to the caller.
     */
    public void respondInvite(int inviteId,
                              String action,
                              MatchCallback<Map<String, Object>> callback) {

        // The action string is sent verbatim under the key action. Which values the server accepts
        // is not checked here.
        Map<String, String> body = new HashMap<>();
        body.put("action", action);

        apiService.respondMatchInvite(inviteId, body)
                .enqueue(new Callback<Map<String, Object>>() {

                    @Override
                    public void onResponse(Call<Map<String, Object>> call,
                                           Response<Map<String, Object>> response) {

                        if (response.isSuccessful() && response.body() != null) {
                            callback.onSuccess(response.body());
                        } else {
                            String error = UtilityMethods.getErrorMsgFromResponse(response, context);
                            callback.onError(error, response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                        Log.e(TAG, "respondInvite failed", t);
                        callback.onError(context.getString(R.string.error_server_conn), -1);
                    }
                });
    }
}
