/*
 * Fetches one leaderboard page, optionally narrowed by a search string, through ApiService and
 * reports the result to a LeaderboardCallback. Only one request is tracked in currentCall, so each
 * new fetch cancels the previous one and cancelSearch cancels the latest. A successful response
 * with a body goes to onSuccess. Any other HTTP response goes to onError with a message from
 * UtilityMethods and its status code, and a transport failure goes to onError with code -1.
 */
package ir.selterex.beyteshekasteh.leaderboard;

import android.content.Context;

import ir.selterex.beyteshekasteh.model.LeaderboardResponse;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LeaderboardRepository {

    private final ApiService apiService;
    private final Context context;
    private Call<LeaderboardResponse> currentCall; // برای ذخیره Call فعلی

    public LeaderboardRepository(ApiService apiService, Context context) {
        this.apiService = apiService;
        this.context = context;
    }

    public void fetchLeaderboard(int page, int pageSize,String search, LeaderboardCallback callback) {
        // لغو درخواست قبلی
        if (currentCall != null && currentCall.isExecuted()) {
            // Only an already enqueued call is cancelled, so a slow earlier page cannot reach the
            // callback as an error.
            currentCall.cancel();
        }

        // ایجاد درخواست جدید
        currentCall = apiService.getLeaderboard(page, pageSize,search);

        currentCall.enqueue(new Callback<LeaderboardResponse>() {
            @Override
            public void onResponse(Call<LeaderboardResponse> call, Response<LeaderboardResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, context);
                    callback.onError(errorMsg, response.code());
                }

            }

            @Override
            public void onFailure(Call<LeaderboardResponse> call, Throwable t) {
                // Cancelled calls end up here and are dropped without any callback.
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

    public interface LeaderboardCallback {
        void onSuccess(LeaderboardResponse response);
        void onError(String message, int code);
    }


}
