/*
 * Calls the score, purchase and answer-check endpoints and turns each Retrofit outcome into one of
 * three small callbacks, where onSuccess carries the parsed body and onError carries a display
 * message and a code. All three calls sort errors the same way: HTTP 401 gets the auth string
 * resource, other HTTP errors get a message pulled from the response by UtilityMethods, and
 * network failures get the server-connection string with code 0. The Context passed in is used to
 * read string resources and is handed to UtilityMethods. calculateScore is a standalone helper for
 * time-weighted points.
 */
package ir.selterex.beyteshekasteh.sync;

import android.content.Context;
import android.util.Log;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.model.AnswerCheckRequest;
import ir.selterex.beyteshekasteh.model.CheckAnswerResponse;
import ir.selterex.beyteshekasteh.model.PurchaseRecord;
import ir.selterex.beyteshekasteh.model.PurchaseResponse;
import ir.selterex.beyteshekasteh.model.ScoreResponse;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnlineScoreManager {

    private final ApiService api;

    public OnlineScoreManager(ApiService api) {
        this.api = api;
    }

    /** Callback برای اسکور */
    public interface ScoreCallback {
        void onSuccess(ScoreResponse response);
        /**
         * code is the HTTP status, or 0 when the request never got a response.
         */
        void onError(String message, int code);
    }

    public interface PurchaseCallback {
        void onSuccess(PurchaseResponse response);
        void onError(String message, int code);
    }

    public interface AnswerCallback {
        void onSuccess(CheckAnswerResponse response);

        void onError(String message, int code);
    }

    /** گرفتن امتیاز فعلی */
    public void fetchCurrentScore(ScoreCallback callback,Context context) {
        api.getScore().enqueue(new Callback<ScoreResponse>() {
            @Override
            public void onResponse(Call<ScoreResponse> call, Response<ScoreResponse> response) {
                // A 2xx with a null body falls into the error branch, where its status code is
                // passed on as-is.
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    Log.e("API_ERROR", "Error code: " + response.code());
                    if (response.code()==401) {
                        callback.onError(context.getString(R.string.error_auth_des),response.code());
                    }else {
                        String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, context);
                        callback.onError(errorMsg, response.code());
                    }
                }

            }

            @Override
            public void onFailure(Call<ScoreResponse> call, Throwable t) {

                Log.d("API_ERROR", "onFailure: " + t.getMessage());
                // Passing 0 as the code lets callers tell a connection failure from any HTTP
                // status.
                callback.onError(context.getString(R.string.error_server_conn),0);
            }
        });
    }

    public void submitPurchase(PurchaseCallback callback, PurchaseRecord record, Context context) {
        api.savePurchase(record).enqueue(new Callback<PurchaseResponse>() {
            @Override
            public void onResponse(Call<PurchaseResponse> call, Response<PurchaseResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    PurchaseResponse res = response.body();
                    // Only 200 counts as success; another 2xx, such as 201, is reported through
                    // onError with the body's own message.
                    if (response.code()!=200) {

                        callback.onError(response.body().message, response.code());
                    }
                 else {
                    callback.onSuccess(response.body());
                    }

                    // Logs the server message after either callback has run; res is the same
                    // object as response.body().
                    Log.d("Purchase", res.message);
                } else {
                    Log.e("Purchase_API_ERROR", "msg: " + response.message() + " | code: " + response.code());
                    if (response.code()==401) {
                        callback.onError(context.getString(R.string.error_auth_des),response.code());
                    }else {
                        String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, context);
                        callback.onError(errorMsg, response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<PurchaseResponse> call, Throwable t) {
                callback.onError(context.getString(R.string.error_server_conn),0);

                Log.d("API_ERROR", "submitPurchase onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * responseMeta is sent to the server with the answer as its response_meta, the encoded time
     * the answer took.
     */
    public void checkAnswer(AnswerCallback callback, Context context, int verseId, int challengeId, String selectedText, int responseMeta) {
        AnswerCheckRequest request=new AnswerCheckRequest(verseId,challengeId,selectedText,responseMeta);
        api.checkAnswer(request).enqueue(new Callback<CheckAnswerResponse>() {
            @Override
            public void onResponse(Call<CheckAnswerResponse> call, Response<CheckAnswerResponse> response) {
                if (response.isSuccessful() && (response.body() != null)) {
                    callback.onSuccess(response.body());
                } else {
                    if (response.code()== 401) {
                        callback.onError(context.getString(R.string.error_auth_des),response.code());
                    } else {
                        // A body with a non-empty message supplies the shown text; otherwise
                        // UtilityMethods extracts one from the response.
                        if (response.body() != null && !response.body().message.isEmpty()) {
                            callback.onError(response.body().message, response.code());
                        } else {
                            String errorMsg = UtilityMethods.getErrorMsgFromResponse(response, context);
                            callback.onError(errorMsg, response.code());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<CheckAnswerResponse> call, Throwable t) {
                callback.onError(context.getString(R.string.error_server_conn),0);

                Log.d("API_ERROR", "increaseScore onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * Adds up to one extra base score in proportion to the time already spent: with base 10, total
     * 30 and remaining 10, spent is 20, the share is 0.667, and 16.67 rounds to 17. Remaining time
     * above the total clamps spent to 0 and returns the base, while negative remaining pushes the
     * share past 1. With a total of 0 and non-negative remaining, 0.0 / 0 is NaN and Math.round
     * returns 0.
     */
    public static int calculateScore(int baseScore, int totalTimeSeconds, int remainingSeconds) {
        // اطمینان از عدد غیر منفی
        int spent = Math.max(totalTimeSeconds - remainingSeconds, 0);

        // محاسبه درصد زمان سپری شده
        double percentSpent = (double) spent / totalTimeSeconds;

        // محاسبه امتیاز: امتیاز پایه + امتیاز پایه ضرب در درصد زمان سپری شده
        double finalScore = baseScore + (baseScore * percentSpent);

        // گرد کردن به عدد صحیح
        return (int) Math.round(finalScore);
    }

}
