/*
 * Wraps the match history API call: it runs the request asynchronously, logs any failure, and
 * forwards the outcome to the caller's callback. Successful replies with a body pass through
 * untouched.
 */
package ir.selterex.beyteshekasteh.match;

import android.util.Log;

import androidx.annotation.NonNull;

import ir.selterex.beyteshekasteh.model.MatchModels;
import ir.selterex.beyteshekasteh.sync.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public record MatchHistoryRepository(ApiService apiService) {
    static final String TAG = "MatchHistoryRepository";

    public void fetchMatchHistory(int page, int perPage, Callback<MatchModels.MatchHistoryResponse> callback) {
        // enqueue does not block, and the caller's callback is invoked once, with either
        // onResponse or onFailure.
        apiService.getMatchHistory(page, perPage).enqueue(new Callback<>() {
            @Override
            public void onResponse(@NonNull Call<MatchModels.MatchHistoryResponse> call, @NonNull Response<MatchModels.MatchHistoryResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onResponse(call, response);
                } else {
                    Log.e(TAG, "fetchMatchHistory error code=" + response.code());
                    // A non-2xx reply is rebuilt as an error Response with the same code; a 2xx with an
                    // empty body, which Response.error refuses, is passed on as it is.
                    callback.onResponse(call, response.isSuccessful() ? response : Response.error(response.code(), response.errorBody()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<MatchModels.MatchHistoryResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "fetchMatchHistory failed", t);
                // Network and conversion errors are forwarded with the same call and throwable.
                callback.onFailure(call, t);
            }
        });
    }
}
