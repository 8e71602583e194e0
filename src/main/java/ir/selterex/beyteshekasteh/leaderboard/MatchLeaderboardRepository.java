/*
 * Fetches one page of match leaderboard results, optionally filtered by search, through ApiService
 * and hands the outcome to a MatchLeaderboardCallback. currentCall tracks the latest request, so a
 * new fetch cancels the previous executed call and cancelSearch stops the current one. Responses
 * that succeed with a body reach onSuccess. Other HTTP responses reach onError with a message
 * built by UtilityMethods and the HTTP code, and network failures reach onError with -1.
 */
package ir.selterex.beyteshekasteh.leaderboard;

import android.content.Context;

import ir.selterex.beyteshekasteh.match.MatchLeaderboardResponse;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MatchLeaderboardRepository {

    private final ApiService apiService;
    private final Context context;
    /**
     * Holds the latest request only; it is replaced on every fetch.
     */
    private Call<MatchLeaderboardResponse> currentCall;

    public MatchLeaderboardRepository(ApiService apiService, Context context) {
        this.apiService = apiService;
        this.context = context;
    }

    public void fetchMatchLeaderboard(int page, int pageSize,String search, MatchLeaderboardCallback callback) {
        // لغو درخواست قبلی در صورت وجود
        if (currentCall != null && currentCall.isExecuted()) {
            currentCall.cancel();
        }

        // ایجاد درخواست جدید
        currentCall = apiService.getMatchLeaderboard(page, pageSize,search);
        currentCall.enqueue(new Callback<MatchLeaderboardResponse>() {
            @Override
            public void onResponse(Call<MatchLeaderboardResponse> call, Response<MatchLeaderboardResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, context);
                    callback.onError(errorMsg, response.code());
                }
            }

            @Override
            public void onFailure(Call<MatchLeaderboardResponse> call, Throwable t) {
                // A call cancelled by a newer fetch or by cancelSearch fails here and is ignored,
                // so no error reaches the caller.
                if (!call.isCanceled()) {
                    callback.onError("خطا در ارتباط با سرور", -1);
                }
            }
        });
    }

    public void cancelSearch() {
        if (currentCall != null && !currentCall.isCanceled()) {
            currentCall.cancel();
        }
    }

    public interface MatchLeaderboardCallback {
        void onSuccess(MatchLeaderboardResponse response);
        void onError(String message, int code);
    }


}
